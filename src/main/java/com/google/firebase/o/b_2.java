package com.google.firebase.o;

/**
 * Holds no state, so one shared instance serves every container that asks for the factory.
 */
final class b_2 implements com.google.firebase.components.ComponentFactory {
    private static final b_2 a = new b_2();

    private b_2() {}

    public static com.google.firebase.components.ComponentFactory b() {
        return a;
    }

    /**
     * The set read from the container becomes the fixed part of the string that c_2 builds once.
     */
    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return new c_2(container.setOf(f_2.class), d_2.a());
    }
}

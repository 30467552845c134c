package com.google.firebase.o;

/**
 * Holds no state, so one shared instance serves every container that asks for the factory.
 */
final class b_2 implements com.google.firebase.components.h_2 {
    private static final b_2 a = new b_2();

    private b_2() {}

    public static com.google.firebase.components.h_2 b() {
        return a;
    }

    /**
     * The set read from the container becomes the fixed part of the string that c_2 builds once.
     */
    @Override
    public Object a(com.google.firebase.components.e_2 container) {
        return new c_2(container.b(f_2.class), d_2.a());
    }
}

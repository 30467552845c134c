package com.google.firebase.o;

import java.util.Objects;

/**
 * One library's name and version, as c_2 joins them into "name/version". Equal name and version
 * make equal entries, so a set holds each pair once.
 */
public final class f_2 {
    private final String a;
    private final String b;

    private f_2(String name, String version) {
        this.a = name;
        this.b = version;
    }

    public static f_2 a(String name, String version) {
        return new f_2(name, version);
    }

    public String b() {
        return this.a;
    }

    public String c() {
        return this.b;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof f_2 && Objects.equals(this.a, ((f_2) other).a) && Objects.equals(this.b, ((f_2) other).b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.a, this.b);
    }
}

// Stand-in for the new store's string helper.
package com.fenvedex.o;

public final class STH {

    /** The first n chars of s. */
    public static String e(String s, int n) {
        return s.substring(0, n);
    }

    /** The chars of s from n on. */
    public static String f(String s, int n) {
        return s.substring(n);
    }

    /** The chars of s from a to b. */
    public static String g(String s, int a, int b) {
        return s.substring(a, b);
    }
}

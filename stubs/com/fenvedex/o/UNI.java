// Stand-in for the new store's UNI: a plain holder of the shared value a.
package com.fenvedex.o;

public final class UNI {

    public static final UNI a = new UNI();
}

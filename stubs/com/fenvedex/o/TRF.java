// Stand-in for the new store's field type reference; each kind names itself by toString.
package com.fenvedex.o;

public abstract class TRF {

    /** The type reference of a plain class. */
    public static TRF b(Class<?> cls) {
        return new STR(cls, VUT.h(cls));
    }
}

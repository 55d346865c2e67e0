// Stand-in for the new store's reference to a plain (value) type.
package com.fenvedex.o;

public final class STR extends TRF {

    private final VUT m_valueType;

    /** The value type already holds the class, so only it is kept. */
    public STR(Class<?> cls, VUT valueType) {
        m_valueType = valueType;
    }

    public String toString() {
        return m_valueType.m_type.getSimpleName();
    }
}

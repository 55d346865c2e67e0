// Stand-in for the new store's reference to a collection type.
package com.fenvedex.o;

public final class CTR extends TRF {

    private final int m_kind;

    public CTR(int kind, Object elementType) {
        m_kind = kind;
    }

    public String toString() {
        return MTH.KINDS[m_kind];
    }
}

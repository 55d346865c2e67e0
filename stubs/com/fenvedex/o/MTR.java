// Stand-in for the new store's reference to a map type.
package com.fenvedex.o;

public final class MTR extends TRF {

    private final int m_kind;

    public MTR(int kind, Object keyType, Object valueType) {
        m_kind = kind;
    }

    public String toString() {
        return MTH.KINDS[m_kind];
    }
}

// Stand-in for the new store's long key.
package com.fenvedex.o;

public final class SLV {

    private final long m_value;

    public SLV(long value) {
        m_value = value;
    }

    public String toString() {
        return Long.toString(m_value);
    }
}

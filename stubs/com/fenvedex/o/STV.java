// Stand-in for the new store's string key.
package com.fenvedex.o;

public final class STV {

    private final String m_value;

    public STV(String value) {
        m_value = value;
    }

    public String toString() {
        return m_value;
    }
}

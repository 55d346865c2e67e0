// Stand-in for the new store's reference to a user class, by name.
package com.fenvedex.o;

public final class UTR extends TRF {

    private final String m_className;

    public UTR(String className) {
        m_className = className;
    }

    public String toString() {
        return m_className;
    }
}

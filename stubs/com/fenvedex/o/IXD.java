// Stand-in for the new store's index definition.
package com.fenvedex.o;

public final class IXD {

    private final String[] m_paths;
    private final boolean m_range;

    public IXD(Object a, String[] paths, boolean range) {
        m_paths = paths;
        m_range = range;
    }

    /** The paths joined by '+', a range index marked by a trailing '*'. */
    public String toString() {
        return String.join("+", m_paths) + (m_range ? "*" : "");
    }
}

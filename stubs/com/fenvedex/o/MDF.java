// Stand-in for the new store's field definition.
package com.fenvedex.o;

public final class MDF {

    private final String m_name;
    private final TRF m_type;
    private final int m_level;
    private final int m_options;

    public MDF(String name, TRF type, int level, int options, Object a, Object b) {
        m_name = name;
        m_type = type;
        m_level = level;
        m_options = options;
    }

    /** True for a persistent field (level 3). */
    public boolean u() {
        return m_level == 3;
    }

    /** name:type:level:options, the options in hex. */
    public String toString() {
        return m_name + ":" + m_type + ":" + m_level + ":" + Integer.toHexString(m_options);
    }
}

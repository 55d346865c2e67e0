// Stand-in for the new store's SCM: a plain holder of what it is given.
package com.fenvedex.o;

public final class SCM {

    private final CFG m_config;
    private final UNI m_unit;
    private final ClassLoader m_classLoader;

    public SCM(CFG config, UNI unit, ClassLoader classLoader) {
        m_config = config;
        m_unit = unit;
        m_classLoader = classLoader;
    }
}

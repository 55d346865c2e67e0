// Stand-in for the new store's JPE: a plain holder of the settings.
package com.fenvedex.o;

public final class JPE {

    private final CFG m_config;

    public JPE(CFG config) {
        m_config = config;
    }
}

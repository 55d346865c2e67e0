// Stand-in for the new store's settings: only the log section, with its logger.
package com.fenvedex.o;

public final class CFG {

    private final Log m_log = new Log();

    /** The settings read from source; null gives the defaults, which is all there is here. */
    public static CFG n(Object source) {
        return new CFG();
    }

    public Log B() {
        return m_log;
    }

    /** The log section of the settings. */
    public static final class Log {

        private final LGR m_logger = new LGR();

        public LGR m() {
            return m_logger;
        }
    }
}

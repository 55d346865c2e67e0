// Stand-in for the new store's map iterator: walks an HMP's entries in insertion order.
package com.fenvedex.o;

import java.util.Iterator;
import java.util.Map;

public final class HTI {

    private final Iterator<Map.Entry<Object, Object>> m_entries;

    public HTI(HMP map) {
        m_entries = map.m_map.entrySet().iterator();
    }

    /** The next entry, or null at the end. */
    public HMP.E d() {
        if (!m_entries.hasNext()) {
            return null;
        }
        Map.Entry<Object, Object> entry = m_entries.next();
        return new HMP.E(entry.getKey(), entry.getValue());
    }
}

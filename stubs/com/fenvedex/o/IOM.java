// Stand-in for the new store's int-keyed map: a java.util.HashMap underneath.
package com.fenvedex.o;

import java.util.HashMap;

public final class IOM {

    private final HashMap<Integer, Object> m_map;

    public IOM(int capacity, float loadFactor) {
        m_map = new HashMap<>(capacity, loadFactor);
    }

    public void v(int key, Object value) {
        m_map.put(key, value);
    }

    public Object y(int key) {
        return m_map.get(key);
    }
}

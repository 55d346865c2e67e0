// Stand-in for the new store's hash map: a java.util.LinkedHashMap underneath.
package com.fenvedex.o;

import java.util.LinkedHashMap;

public final class HMP {

    final LinkedHashMap<Object, Object> m_map;

    public HMP(int capacity, float loadFactor) {
        m_map = new LinkedHashMap<>(capacity, loadFactor);
    }

    public void v(Object key, Object value) {
        m_map.put(key, value);
    }

    public Object y(Object key) {
        return m_map.get(key);
    }

    public boolean j() {
        return m_map.isEmpty();
    }

    /** One entry of the map, as handed out by HTI. */
    public static final class E {

        public final Object _a;
        public final Object _b;

        E(Object key, Object value) {
            _a = key;
            _b = value;
        }
    }
}

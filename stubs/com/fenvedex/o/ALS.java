// Stand-in for the new store's list class: a java.util.ArrayList underneath.
package com.fenvedex.o;

import java.util.ArrayList;

public final class ALS {

    private final ArrayList<Object> m_items;

    public ALS(int capacity) {
        m_items = new ArrayList<>(capacity);
    }

    public void c(Object item) {
        m_items.add(item);
    }

    public void v(Object item) {
        m_items.add(item);
    }

    public void i() {
        m_items.remove(m_items.size() - 1);
    }

    public void j() {
        m_items.clear();
    }

    public int l() {
        return m_items.size();
    }

    public boolean m() {
        return m_items.isEmpty();
    }

    public Object n(int index) {
        return m_items.get(index);
    }
}

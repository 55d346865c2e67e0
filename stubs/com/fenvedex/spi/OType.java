// Stand-in for the new store's type: its id, and whether it is an entity.
package com.fenvedex.spi;

public final class OType {

    private final int m_id;
    private final boolean m_entity;

    public OType(int id, boolean entity) {
        m_id = id;
        m_entity = entity;
    }

    public int getId() {
        return m_id;
    }

    public boolean isEntity() {
        return m_entity;
    }
}

// Stand-in for the new store's value type: a class, and a value of it when there is one.
package com.fenvedex.o;

public final class VUT {

    final Class<?> m_type;
    private final Object m_value;

    private VUT(Class<?> type, Object value) {
        m_type = type;
        m_value = value;
    }

    /** The value type of a class. */
    public static VUT h(Class<?> cls) {
        return new VUT(cls, null);
    }

    /** A value with its type. */
    public static VUT e(Object value) {
        return new VUT(value.getClass(), value);
    }

    /** Writes the value as TYW.writeElement does. */
    public void E(TYW writer) {
        writer.writeElement(writer.m_types.af(), m_value);
    }
}

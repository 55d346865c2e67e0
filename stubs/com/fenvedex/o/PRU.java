// Stand-in for the new store's record update: a key (SLV or STV) and the record's bytes.
package com.fenvedex.o;

public final class PRU {

    final Object m_key;
    final byte[] m_record;

    public PRU(int kind, Object key, long version, byte[] record) {
        m_key = key;
        m_record = record;
    }
}

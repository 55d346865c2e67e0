// Stand-in for the new store's update collector: keeps the updates in memory until handed over.
package com.fenvedex.o;

public final class EVC {

    private VLS m_batch = new VLS();

    public EVC(CFG config, MST store, String prefix) {
    }

    public void l(int typeId, PRU update, boolean b) {
        m_batch.m_typeIds.add(typeId);
        m_batch.m_updates.add(update);
    }

    /** Hands the collected updates over and starts a new batch. */
    public VLS n() {
        VLS batch = m_batch;
        m_batch = new VLS();
        return batch;
    }

    /** Ends the collector. */
    public void o() {
        m_batch = null;
    }
}

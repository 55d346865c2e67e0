// Stand-in for the new store's batch of collected updates: each a type id and a PRU.
package com.fenvedex.o;

import java.util.ArrayList;

public final class VLS {

    final ArrayList<Integer> m_typeIds = new ArrayList<>();
    final ArrayList<PRU> m_updates = new ArrayList<>();

    /** Releases the batch. */
    public void f() {
        m_typeIds.clear();
        m_updates.clear();
    }
}

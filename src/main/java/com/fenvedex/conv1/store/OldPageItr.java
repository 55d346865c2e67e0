/*
 * Steps through the data store's pages in increasing id order, keeping only the pages whose type
 * is set in the filter (8 and 9 of 11 entries). The cursor starts at 0, so the first search begins
 * at id 1.
 */
package com.fenvedex.conv1.store;

public final class OldPageItr {

    private OldDataStore m_dataStore;

    private int m_lastPageId;
    private boolean[] m_pageTypeFilter;
    
    public OldPageItr(OldDataStore dataStore) {
        m_dataStore = dataStore;
        m_pageTypeFilter = new boolean[11];
        m_pageTypeFilter[8] = true;
        m_pageTypeFilter[9] = true;
    }

    public OldPage next() {
        OldPage page = m_dataStore.getNextPage(m_lastPageId + 1, m_pageTypeFilter);
        // On null the cursor stays where it was, so a later call searches from the same id again.
        if (page != null) {
            m_lastPageId = page.m_pageId;
        }

        return page;
    }
    
    public int getPageId() {
        return m_lastPageId;
    }
}

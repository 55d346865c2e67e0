/*
 * Presents a record that spans a chain of linked pages as one address space. When the page is read
 * or taken from cache, readContPages walks the openNextPage links and keeps the continuation pages
 * in order. getContent and the getExt accessors then map offsets past this page into the areas
 * after HEADER_SIZE on those pages. initVariables takes the page size from the data store and
 * derives the user size of each page from it.
 */
package com.fenvedex.conv1.store;

import java.util.ArrayList;

public abstract class OldMultiPage extends OldLinkedPage {

    private OldLinkedPage[] m_contPages;

    private int m_pageSize;

    private int m_userPageSize;

    @Override
    protected void init() {
        super.init();
        initVariables();
    }

    private void initVariables() {
        m_pageSize = m_dataStore.getPageSize();
        m_userPageSize = m_pageSize - HEADER_SIZE;
    }

    @Override
    protected void postRead() {
        readContPages();
        initVariables();
    }

    @Override
    protected void postCache() {
        readContPages();
    }

    /**
     * Collects every page reachable through openNextPage(false), starting from this one, until the
     * chain returns null. A page with no link yields an empty array.
     */
    private void readContPages() {
        ArrayList v_contPages = new ArrayList();
        OldLinkedPage cont = this;
        while ((cont = cont.openNextPage(false)) != null) {
            v_contPages.add(cont);
        }

        m_contPages = (OldLinkedPage[]) v_contPages.toArray(new OldLinkedPage[v_contPages.size()]);
    }

    public void reread() {
        super.reread();

        if (m_contPages != null) {
            for (int i = m_contPages.length; i-- > 0;) {
                m_contPages[i].reread();
            }
        }
    }

    public final void forgetContPages() {
        m_contPages = null;
    }

    /**
     * The length sits at offset 12 and the bytes start at 16, so this page holds m_userPageSize -
     * 4 bytes and each continuation page holds m_userPageSize. With m_userPageSize 100 and length
     * 250, 96 bytes come from here, 100 from continuation page 0 and 54 from page 1. m_contPages
     * must be filled whenever the length exceeds this page's share.
     */
    public final byte[] getContent() {
        int len = getInt(12);
        byte[] content = new byte[len];

        int contPageLen = m_userPageSize;
        int sLen = Math.min(len, contPageLen - 4);
        System.arraycopy(m_data, 16, content, 0, sLen);
        int startPos = 0;
        int contPageOff = 0;
        while (sLen < len) {
            startPos += sLen;

            len -= sLen;
            sLen = Math.min(len, contPageLen);

            System.arraycopy(m_contPages[contPageOff++].getData(), HEADER_SIZE, content, startPos, sLen);
        }

        return content;
    }

    /**
     * Offsets below m_pageSize index this page's whole buffer. Past it, the offset minus
     * m_pageSize is divided by m_userPageSize: the quotient picks the continuation page and the
     * remainder is the position after that page's header.
     */
    public final int getExtInt(int offset) {
        if (offset < m_pageSize) {
            return getInt(offset);
        }

        offset -= m_pageSize;

        OldLinkedPage contPage = m_contPages[offset / m_userPageSize];
        return contPage.getInt(HEADER_SIZE + (offset % m_userPageSize));
    }

    public final long getExtLong(int offset) {
        // The low word is masked so that its sign bit does not subtract from the high word.
        return (((long) getExtInt(offset)) << 32) + (((long) getExtInt(offset + 4)) & 0xFFFFFFFFl);
    }

    public final int getExtByte(int offset) {
        if (offset < m_pageSize) {
            return m_data[offset] & 255;
        }

        offset -= m_pageSize;

        OldLinkedPage contPage = m_contPages[offset / m_userPageSize];
        return contPage.getData()[HEADER_SIZE + (offset % m_userPageSize)] & 255;
    }
}

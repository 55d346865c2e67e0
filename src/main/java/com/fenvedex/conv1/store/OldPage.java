package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;

/**
 * The base of every page: a buffer over the page's bytes. Byte 0 holds the page type and bytes 2
 * to 5 the reserve position, the end of the used bytes.
 */
public abstract class OldPage extends OldBuffer {

	/** Offset of the reserve position. */
	private static final int RESERVE_POS_OFFSET = 2;

	protected OldDataStore m_dataStore;

	protected int m_pageId;

	private byte m_pageType;

	protected int m_reservePos;

	final void set(OldDataStore dataStore, int pageId, byte pageType, byte[] paper) {
		m_dataStore = dataStore;
		m_pageId = pageId;
		m_pageType = pageType;
		set(paper);
	}

	/** Initializes a new empty page. */
	protected void init() {
		m_data[0] = m_pageType;
	}

	/** Initializes the page object after its bytes are read from the file. */
	protected void postRead() {
		m_reservePos = getInt(RESERVE_POS_OFFSET);
	}

	/** Initializes the page object when it is taken from a cache; a single page has nothing to do. */
	protected void postCache() {
	}

	/** Reads the page's bytes from the file again. */
	public void reread() {
		System.arraycopy(m_dataStore.readPaper(m_pageId), 0, m_data, 0, m_data.length);
	}

	public final int getPageType() {
		return m_pageType;
	}

	public final int getPageId() {
		return m_pageId;
	}

	public final OldDataStore getDataStore() {
		return m_dataStore;
	}

	public final int getInt(int offset) {
		return readInt(m_data, offset);
	}

	public final void setInt(int offset, int value) {
		writeInt(m_data, offset, value);
	}

	/** Skips a length stored as readShortLength reads it. */
	public final void skipShortLength() {
		if (m_data[m_pos++] < 0) {
			m_pos++;
		}
	}
}

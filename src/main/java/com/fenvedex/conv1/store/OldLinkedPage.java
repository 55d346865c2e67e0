package com.fenvedex.conv1.store;

import java.util.Arrays;

/**
 * Manages the general pages header.
 */
public class OldLinkedPage extends OldPage {

	/** Current read/write position (called the base position in a multi-page portion) */
	private static final int POS = 6;

	// *****    Header contents of basic pages ****

	/** Offset of the id of next multi-page (used in linked lists). */
	private static final int NEXT_PAGE_ID_OFFSET = 6;

	/** Size of basic header. */
	protected static final int HEADER_SIZE = 12;

	@Override
	protected void init() {
		super.init();
		// Clears bytes 6 to 11, the next-page ID at 6 to 9 and the two bytes after it.
		Arrays.fill(m_data, NEXT_PAGE_ID_OFFSET, HEADER_SIZE, (byte) 0);
	}

	/** Returns the ID of the next page in a linked list of pages. */
	public final int getNextPageId() {
		return getInt(NEXT_PAGE_ID_OFFSET);
	}

	/** Set the ID of the next page in a linked list of pages. */
	public final void setNextPageId(int nextPageId) {
		setInt(NEXT_PAGE_ID_OFFSET, nextPageId);
	}

	/**
	 * Opens the next page in a linked list and returns an object of the right type.
	 * @param useCache Whether to open the page through openPage rather than
	 * openPageWithoutCache.
	 * @return The opened page or null if this is the last page.
	 */
	public final OldLinkedPage openNextPage(boolean useCache) {
		int nextId = getInt(NEXT_PAGE_ID_OFFSET);
		// Page 0 is the first page and can never be a link target, so 0 marks the end of the list.
		if (nextId == 0) return null;
		else if (useCache)
			return (OldLinkedPage) m_dataStore.openPage(nextId);
		else
			return (OldLinkedPage) m_dataStore.openPageWithoutCache(nextId);
	}

}

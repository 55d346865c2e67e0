package com.fenvedex.conv1.store;

/**
 * A single page of simple OID to location mappings (a leaf of the global mapper tree).
 */
public final class OldMapperDataPage extends OldPage {

	/** Current read/write position. */
	private static final int POS = 6;

	/** Offset of 32bit GROUP-HASH-MASK field */
	private static final int HASH_MASK_OFFSET = 6;

	/** Offset of 32bit GROUP-HASH-VALUE field */
	private static final int HASH_VALUE_OFFSET = 10;

	/** Offset of OBJECT-ID-SIZE field */
	private static final int OBJECT_ID_SIZE_OFFSET = 14;

	/** Offset of PAGE-ID-SIZE field */
	private static final int PAGE_ID_SIZE_OFFSET = 15;

	/** Size of extended header. */
	static final int HEADER_SIZE = 16;

	//********************************************************

	/** Size of object IDs contained in this page. */
	int m_objectIdSize;

	/** Size of page IDs contained in this page. */
	int m_pageIdSize;

	/** The size of a single entry (the sum of object-ID-Size and page-ID-Size). */
	int m_entrySize;

	//****** Overridden methods ****************************************************************

	/** Initializes a new empty mapper leaf. */
	@Override
	protected void init() {
		// Entries start right after the 16-byte header, and m_reservePos marks the end of the used
		// entries.
		super.init();
		m_reservePos = HEADER_SIZE;
		// Both fields start at the minimum width of 2 bytes, giving 4-byte entries.
		setObjectIdSize(2); //Initialize minimum sizes
		setPageIdSize(2);   
	}

	/** Set size of unique object IDs in this leaf. */
	private void setObjectIdSize(int size) {
		// The header byte and the cached size are kept in step, and the entry size is recomputed
		// from both.
		m_data[OBJECT_ID_SIZE_OFFSET] = (byte) size;
		m_objectIdSize = size;
		m_entrySize = m_objectIdSize + m_pageIdSize;
	}

	/** Set size of page IDs in this leaf. */
	private void setPageIdSize(int size) {
		m_data[PAGE_ID_SIZE_OFFSET] = (byte) size;
		m_pageIdSize = size;
		m_entrySize = m_objectIdSize + m_pageIdSize;
	}

	@Override
	protected void postRead() {
		super.postRead();
		m_objectIdSize = m_data[OBJECT_ID_SIZE_OFFSET];
		m_pageIdSize = m_data[PAGE_ID_SIZE_OFFSET];
		m_entrySize = m_objectIdSize + m_pageIdSize;
	}

	//****** Object mappings management *********************************************************

	/**
	 * Returns the page ID where the given object is located.
	 * @param objectId The target object’s ID.
	 * @return The location page-ID.
	 */
	int getLocation(long objectId) {
		int i = findEntry(objectId);
		if (i < 0) throw new RuntimeException("Object with ID #" + objectId + " " + "cannot be found.");
		// Within an entry, the page ID directly follows the object ID.
		return readPageId(i + m_objectIdSize);
	}

	/**
	 * Looks for the requested object entry in this mapper page (binary search).
	 * @param objectId The requested object ID.
	 * @return The absolute offset of that object's entry, or its negated
	 * insertion place if not found.
	 */
	private int findEntry(long objectId) {
		int entrySize = m_entrySize;
		// For example, m_reservePos 56 with a 16-byte header and 4-byte entries gives 10 entries.
		int count = (m_reservePos - HEADER_SIZE) / entrySize;
		int start = 0;
		int end = count - 1;
		while (start <= end) {
			int i = (start + end) >> 1, p = HEADER_SIZE + i * entrySize;
			long s = readObjectId(p);
			if (objectId < s)
				end = i - 1;
			else if (objectId > s)
				start = i + 1;
			else return p;
		}
		// The complement is negative even for offset 0. For example, an insertion point at offset
		// 16 returns -17.
		return ~(HEADER_SIZE + start * entrySize);
	}

	/** Returns the small object ID entry at the given position. */
	private long readObjectId(int pos) {
		// Values are big-endian and the first two bytes are always read, so sizes below 2 are not
		// supported. For example, 3 bytes 01 02 03 give 0x010203 = 66051.
		long s = (long) (m_data[pos++] & 255) << 8 | m_data[pos++] & 255;
		if (m_objectIdSize > 2) for (int i = pos + m_objectIdSize - 2; pos < i;)
			s = s << 8 | m_data[pos++] & 255;
		return s;
	}

	/** Returns the small page ID entry at the given position. */
	private int readPageId(int pos) {
		// Same layout as object IDs, but a page ID size above 4 bytes would overflow the int.
		int s = (m_data[pos++] & 255) << 8 | m_data[pos++] & 255;
		if (m_pageIdSize > 2) for (int i = pos + m_pageIdSize - 2; pos < i;)
			s = s << 8 | m_data[pos++] & 255;
		return s;
	}

	int getHashMask() {
		return getInt(HASH_MASK_OFFSET);
	}

	void setHashMask(int mask) {
		setInt(HASH_MASK_OFFSET, mask);
	}

	int getHashValue() {
		return getInt(HASH_VALUE_OFFSET);
	}

	void setHashValue(int value) {
		setInt(HASH_VALUE_OFFSET, value);
	}

}
/*
Mapper-Page Format

HEADER:         [HEADER_SIZE bytes]
PER-OBJECT:     ID              [ID-SIZE bytes]
                location-pageID [PAGE-ID-SIZE bytes]
(entries are sorted by object ID)
*/

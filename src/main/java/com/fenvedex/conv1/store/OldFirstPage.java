package com.fenvedex.conv1.store;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * First database page management class. First page contains file header,
 * global DB variables and allocation bitmaps.
 */
public final class OldFirstPage extends OldMultiPage {

	/** Offsets of fields of interest in the first page. */
	private static final int VERSION_OFFSET = 38;
	/**
	 * The long fields lie 8 bytes apart, from offset 56 to offset 96.
	 */
	private static final int PAGE_COUNT_OFFSET = 48;
	private static final int LAST_MODIFIED_OFFSET = 56;
	private static final int LAST_GC_OFFSET = 64;
	private static final int LAST_REORGANIZATION_OFFSET = 72;
	private static final int FREE_OBJECT_ID_OFFSET = 80;
	private static final int DELETED_COUNT_OFFSET = 88;
	private static final int TRANSACTION_COUNT_OFFSET = 96;
	private static final int BITMAP_REF_TABLE_OFFSET = 136;

	/** The signature of all ObjectDB files: "OBJECTDB X  F.MM" */
	private static final String SIGNATURE = "OBJECTDB X  1.00"; //$NON-NLS-1$

	private int m_pageCount;

	private long m_lastModifiedTime; // Timestamp of the last modification

	/** Timestamps of the last garbage collection and reorganization */
	private long m_garbageCollectionTime;
	private long m_reorganizationTime;

	/** Transaction counter */
	private long m_transactionCount;

	/** Linked list of freed object IDs. */
	private long m_freeObjectId;

	/**
	 * Checks the signature stored in the given file.
	 * @param dbRandomFile DB's file stream set to the beginning.
	 */
	static void checkSignature(RandomAccessFile dbRandomFile) {
		try {
			byte[] dbSignature = new byte[16];
			// The signature occupies bytes 28 to 43 of the file.
			dbRandomFile.seek(28);
			dbRandomFile.readFully(dbSignature);
			// Only the first 10 characters, "OBJECTDB X", are compared. The version part is
			// validated separately in postRead. The bytes are decoded with the platform default
			// charset.
			if (new String(dbSignature).regionMatches(0, SIGNATURE, 0, 10)) return;
		}
		catch (IOException e) {
		} // Has to end with an exception
		// An I/O error and a signature mismatch both end here with the same exception.
		throw new RuntimeException("Bad ODB file format");
	}

	/** Initializes the page object when created from extracted paper (file/cache). */
	@Override
	protected void postRead() {
		super.postRead();
		m_pageCount = getInt(PAGE_COUNT_OFFSET);
		float version = getFileVersion();
		// Only versions in the range [1, 2) are accepted. An unparsable version yields 0 and is
		// rejected as well.
		if (version < 1 || version >= 2) throw new RuntimeException("Invalid ODB file version"); //$NON-NLS-1$
		// Each field is read at an explicit offset by setting m_pos before calling readLong.
		m_pos = FREE_OBJECT_ID_OFFSET;
		m_freeObjectId = readLong();
		m_pos = DELETED_COUNT_OFFSET;
		readLong();	// The deleted count is skipped
		m_pos = TRANSACTION_COUNT_OFFSET;
		m_transactionCount = readLong();
	}

	/**
	 * Extracts the file version from its location in the header.
	 * @return The version number (1.00 for example), or 0 if it cannot be parsed.
	 */
	float getFileVersion() {
		try {
			// Six characters from offset 38 are parsed. Float.parseFloat ignores surrounding
			// whitespace, so padded text such as "1.00" followed by spaces still parses.
			return Float.parseFloat(new String(m_data, VERSION_OFFSET, 6));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Reads timestamps from first page. */
	long getLastModifiedTime() {
		// Zero marks the timestamps as not yet read, so a stored zero causes them to be re-read on
		// every call.
		if (m_lastModifiedTime == 0) readTimes();
		return m_lastModifiedTime;
	}

	long getGarbageCollectionTime() {
		// All three timestamps are loaded together, keyed on the same zero marker.
		if (m_lastModifiedTime == 0) readTimes();
		return m_garbageCollectionTime;
	}

	long getReorganizationTime() {
		if (m_lastModifiedTime == 0) readTimes();
		return m_reorganizationTime;
	}

	/** Reads transaction counter from first page. */
	public long getTransactionCount() {
		return m_transactionCount;
	}

	/** Reads timestamps from first page. */
	private void readTimes() {
		m_pos = LAST_MODIFIED_OFFSET;
		m_lastModifiedTime = readLong();
		m_pos = LAST_GC_OFFSET;
		m_garbageCollectionTime = readLong();
		m_pos = LAST_REORGANIZATION_OFFSET;
		m_reorganizationTime = readLong();
	}

	/** Returns the next object ID based on the Free Object IDs list. */
	public long getNextObjectId() {
		// The head of the free list is only returned, never advanced.
		return m_freeObjectId;
	}

	/** Returns the current number of pages in the database. */
	int getPageCount() {
		return m_pageCount;
	}

	/** Returns true if the page with the given ID is allocated. */
	boolean isAllocatedPageId(int pageId) {
		// Level 0 of the bitmap holds one bit per page, least significant bit first. For example,
		// page 19 is bit 3 of byte 2.
		int result = getFullNode(0, pageId >>> 3);
		result = result >>> (pageId & 7) & 1;
		return result != 0;
	}

	/** Returns one allocation bitmap node from the bitmap hierarchy. */
	private int getFullNode(int level, int offset) {
		// The table at offset 136 holds one int per level, at 136 + 4 * level. Each int is the
		// base offset of that level's bitmap.
		int ptr = getInt(BITMAP_REF_TABLE_OFFSET + (level << 2));
		return getExtByte(ptr + offset);
	}

}

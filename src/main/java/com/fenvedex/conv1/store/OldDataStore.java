package com.fenvedex.conv1.store;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Manages the functions of a single database file.
 * This class is responsible for all page-level actions, including recovery of
 * failures.
 * (This code supports only ReadWrite database access level)
 */
public final class OldDataStore implements OldPageTypes {

	/** The default page size. */
	private static final int PAGE_SIZE = 1024;

	/** The initial number of pages in the main database file. */
	private static final int INITIAL_PAGES = 10;

	/**
	 * Valid page sizes run from 512 to 65536 bytes inclusive. A size read from the file outside
	 * this range is rejected in open().
	 */
	private static final int MIN_PAGE_SIZE = 512;
	private static final int MAX_PAGE_SIZE = 65536;
	/**
	 * 1024 * 10 = 10240 bytes.
	 */
	public static final int INITIAL_VOLUME_SIZE = PAGE_SIZE * INITIAL_PAGES;

	/** Disables the use of the recovery file. */
	private boolean m_noRecoveryFile = Boolean.getBoolean("com.fenvedex.store.no-recovery");

	/** The database file. */
	private File m_dbFile;

	/** The random access version of database file. */
	private RandomAccessFile m_dbRandomFile;

	/** The undo recovery file. */
	private File m_recoveryFile;

	/** The random access version of recovery file. */
	private RandomAccessFile m_recoveryRandomFile;

	/** The first page of the database file. */
	private OldFirstPage m_firstPage;

	/** The size of pages in this database file. */
	private int m_pageSize;

	/** Enables synchronization of the database file after recovery. */
	private boolean m_sync = Boolean.getBoolean("com.fenvedex.sync");

	/** A page-sized buffer, reused during recovery. */
	public byte[] m_globalPaper;

	/**
	 * Creates a new data store instance and opens the associated database file.
	 * @param fileName The full name of the database file.
	 * @param readOnly Whether or not to open the database in read-only mode.
	 */
	public OldDataStore(String fileName, boolean readOnly) {
		// The recovery file is opened, and so created if absent, before the database file's
		// existence is checked.
		initFiles(fileName);
		try {
			if (!m_dbFile.exists()) throw new RuntimeException("Database is not found");
			else
				open();
		}
		catch (RuntimeException e) {
			// The files opened so far are closed before the failure is passed on.
			close();
			throw e;
		}
	}

	/**
	 * Initializes the database file and its associated recovery file.
	 * @param fileName The full name of the database file.
	 */
	private void initFiles(String fileName) {
		m_dbFile = new File(fileName);
		// Setting the system property com.fenvedex.store.no-recovery skips the recovery file
		// entirely, and recoverFromFailure is then never called.
		if (!m_noRecoveryFile) initRecoveryFile();
	}

	/** Initializes the undo recovery file. */
	private void initRecoveryFile() {
		// A directory given by this system property takes precedence. Otherwise the recovery file
		// sits next to the database file.
		String dirPath = System.getProperty("com.fenvedex.recovery.path");
		if (dirPath == null) dirPath = m_dbFile.getParent();
		// For a database file named data.odb the recovery file is named .$data.odb$.
		m_recoveryFile = new File(dirPath, ".$" + m_dbFile.getName() + "$");
		try {
			m_recoveryRandomFile = new RandomAccessFile(m_recoveryFile, "rw"); //$NON-NLS-1$
		}
		catch (IOException e) {
			// The first open can fail only because the directory is missing. The second attempt
			// runs after creating it.
			try { // Creates the missing parent directories and tries again
				m_recoveryFile.getParentFile().mkdirs();
				m_recoveryRandomFile = new RandomAccessFile(m_recoveryFile, "rw");
			}
			catch (IOException e2) {
				throw new RuntimeException("Failed to create database recovery file", e);
			}
		}
	}

	/**
	 * Must run only after m_pageSize has been read from the file, since the buffer is sized from
	 * it.
	 */
	private void initVariables() {
		m_globalPaper = new byte[m_pageSize];
	}

	/**
	 * Opens the underlying database file and initializes internal variables.
	 * Also, recovers the data store to overcome a failure of the previous
	 * writable session.
	 */
	private void open() {
		try {
			// The rename round trip probes whether another process holds the file. A failed rename
			// counts as a lock only when a directory of the same temporary name can be created and
			// removed, which shows that the directory itself is writable.
			File testFile = new File(m_dbFile.getAbsolutePath() + "$tmp"); //$NON-NLS-1$
			// Failed to rename the file although a dir with a similar name can be added
			if ((!m_dbFile.renameTo(testFile) || !testFile.renameTo(m_dbFile))
					&& testFile.mkdirs() && testFile.delete())
				throw new RuntimeException("Database is locked by another user");
			m_dbRandomFile = new RandomAccessFile(m_dbFile, "rw"); // $NON-NLS-1$
			// checkSignature reads bytes 28 to 43 and leaves the file pointer at 44, so the page
			// size is read from bytes 44 to 47.
			OldFirstPage.checkSignature(m_dbRandomFile);
			m_pageSize = m_dbRandomFile.readInt(); // Checks the size of pages
			// The range check precedes buffer allocation. Both must precede any page read, since
			// every offset is a multiple of m_pageSize.
			if (m_pageSize < MIN_PAGE_SIZE || m_pageSize > MAX_PAGE_SIZE) {
				throw new RuntimeException("Bad format for ODB file");

			}
			initVariables();
			//check if to recover the database before first read from page #0 (because of its page-size)
			if (!m_noRecoveryFile) recoverFromFailure();
			// Page 0 must carry type 1. Any other known type fails the cast.
			m_firstPage = (OldFirstPage) openPageWithoutCache(0);
		}
		catch (IOException e) {
			throw new RuntimeException("Failed to open database file", e);
		}
	}

	/** Closes the underlying database file and the recovery file. */
	public void close() {
		try {
			if (m_dbRandomFile != null) m_dbRandomFile.close();
			if (m_recoveryRandomFile != null) m_recoveryRandomFile.close();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Returns the first page of the data store. */
	public OldFirstPage getFirstPage() {
		return m_firstPage;
	}

	/** Returns the page size used in this data store. */
	public int getPageSize() {
		return m_pageSize;
	}

	/** Returns the code version of the file format. */
	public float getFileVersion() {
		return m_firstPage.getFileVersion();
	}

	/** Returns the number of pages in the data store. */
	public int getPageCount() {
		return m_firstPage.getPageCount();
	}

	/**
	 * Opens the page with a given ID (no cache is used).
	 * @param pageNo Zero-based page number in the data store.
	 * @return The page data or null for a page of unknown type.
	 */
	public OldPage openPage(int pageNo) {
		return openPageWithoutCache(pageNo);
	}

	/**
	 * Opens directly the page with a given ID.
	 * @param pageNo Zero-based page number in the data store.
	 * @return The page data or null for a page of unknown type.
	 */
	public OldPage openPageWithoutCache(int pageNo) {
		byte[] paper = readPaper(pageNo); // Reads page contents
		// Byte 0 of every page holds its type code. It is read as a signed byte, so values above
		// 127 arrive negative.
		byte pageType = paper[0]; // Gets page type
		OldPage page = constructPage(pageType);
		if (page != null) { // Initialize the page object properly
			page.set(this, pageNo, pageType, paper);
			page.postRead();
		}
		return page;
	}

	/**
	 * Reads the content of a single page in the data store into a buffer.
	 * @param pageNo Zero-based page number in the data store.
	 * @return Byte array with the page content.
	 */
	public byte[] readPaper(int pageNo) {
		byte[] paper = new byte[m_pageSize];
		try {
			RandomAccessFile dbr = m_dbRandomFile;
			// The long cast keeps the offset from overflowing. For example, page 40000 * 65536
			// exceeds the int range.
			dbr.seek(((long) pageNo) * m_pageSize);
			// Reading past the end of the file raises EOFException, which is reported as a page
			// read error.
			dbr.readFully(paper);
			return paper;
		}
		catch (IOException e) {
			throw new RuntimeException("Error reading database page #" + pageNo, e);
		}
	}

	/**
	 * Instantiates a new page based on its type.
	 * @param pageType The page type.
	 * @return A newly constructed page object, or null for an unknown type.
	 */
	private OldPage constructPage(int pageType) {
		// Type codes 1 to 10 are recognized. Any other value, including negative bytes, yields
		// null.
		OldPage page;
		switch (pageType) {
		case 1:
			page = new OldFirstPage();
			break;
		case 2:
			page = new OldClassManagerPage();
			break;
		case 3:
			page = new OldMapperPage();
			break;
		case 4:
			page = new OldMapperDataPage();
			break;
		case 5:
			page = new OldBTreePage();
			break;
		case 6:
			page = new OldExtentPage();
			break;
		case 7:
			page = new OldDataManagerPage();
			break;
		case 8:
			page = new OldDataSinglePage();
			break;
		case 9:
			page = new OldDataMultiPage();
			break;
		case 10:
			page = new OldLinkedPage();
			break;
		default:
			page = null;
		}
		return page;
	}

	/** Returns the first allocated page from the given position whose type matches the conditions. */
	OldPage getNextPage(int pos, boolean[] conditions) {
		// The caller's conditions array is indexed by page type. It must be long enough for every
		// type present, and it may be true only for known types; otherwise constructPage returns
		// null and the set call fails.
		int pageCount = m_firstPage.getPageCount();
		for (int i = pos; i < pageCount; i++)
			if (m_firstPage.isAllocatedPageId(i)) {
				byte[] paper = readPaper(i);
				byte pageType = paper[0]; // Gets page type
				if (conditions[pageType]) { // Check wanted condition
					OldPage page = constructPage(pageType);
					page.set(this, i, pageType, paper);
					page.postRead();
					return page;
				}
			}
		return null;
	}

	public boolean isAllocatedPageId(int pageId) {
		return m_firstPage.isAllocatedPageId(pageId);
	}

	/**
	 * Recovers page images from a failed session.
	 * The recovery file starts with the number of stored page images (int),
	 * followed by the page ID (int) and the contents of each page.
	 */
	private void recoverFromFailure() {
		try {
			RandomAccessFile rr = m_recoveryRandomFile;
			// Fewer than 4 bytes means no image count was ever written, as in a freshly created
			// recovery file.
			if (rr.length() < 4) {
				return;
			}
			rr.seek(0);
			int paperCount = 0;
			// A zero count means the previous session left nothing to undo.
			if ((paperCount = rr.readInt()) == 0) return; // No pages to recover - no recovery needed
			int pageId;
			// Each record is a 4-byte page ID followed by one page image. For 1024-byte pages that
			// is 1028 bytes per record.
			byte[] paper = m_globalPaper;
			while (paperCount-- > 0) {
				pageId = rr.readInt(); // Gets the page ID
				rr.readFully(paper); // Gets paper contents
				// Images are written in file order, so a later image of the same page wins.
				physWritePage(pageId, paper); // Recovers page contents immediately!
			}
			// If the count were cleared first and the process then crashed, unsynced page writes
			// could be lost with nothing left to replay.
			if (m_sync) m_dbRandomFile.getFD().sync(); //Sync db file before resetting the recovery file
			rr.seek(0);
			// Only the count is reset. The old images stay in the file but are ignored from then
			// on.
			rr.writeInt(0);
		}
		catch (Exception e) {
			throw new RuntimeException("Failed to recover database", e);
		}
	}

	private void physWritePage(int pageId, byte[] paper) throws IOException {
		RandomAccessFile dbr = m_dbRandomFile;
		// Uses the same long offset arithmetic as readPaper.
		dbr.seek(((long) pageId) * m_pageSize);
		dbr.write(paper);
	}

}

package com.fenvedex.conv1.store;

/**
 * The root page of a mapper hierarchy.
 */
public final class OldMapperPage extends OldMultiPage {

	/** Current read/write position. */
	private static final int POS = 12;

	/** Offset of the mapper page counter. */
	private static final int ENTRY_COUNT_OFFSET = 12;

	/** Size of basic header. */
	private static final int HEADER_SIZE = 16;

	/** Number of extra bits ignored in hash calculation of object-IDs */
	static final int IGNORED_BITS = 6;

//****** Fields *************************************

	/** The number of mapping leaves in this mapping tree. */
	private int m_entryCount;

	/** Array holding page IDs of all mapper leaves. */
	private int[] m_directory;

//****** Overridden methods ****************************************************************

	@Override
	protected void postRead() {
		super.postRead();
		m_entryCount = getInt(ENTRY_COUNT_OFFSET);
		m_directory = new int[m_entryCount];
		// The directory follows the 16-byte header at 4 bytes per leaf and is filled from its end
		// backward.
		int diskPos = HEADER_SIZE + (m_entryCount << 2);
		for (int i = m_entryCount; i-- > 0;) {
			diskPos -= 4;
			m_directory[i] = getExtInt(diskPos);
		}
	}

//****** Object mappings management *********************************************************

	/**
	 * Returns the location (page ID) of the given OID.
	 * @param objectId The target object’s OID.
	 * @return The target object’s location.
	 */
	public int getLocation( long objectId) {
		return getDataPage(objectId).getLocation(objectId);
	}

	/**
	 * Return one mapper-leaf by hashing its ID.
	 * @param objectId The OID of the searched object.
	 * @return Mapper-leaf page that should contain that object-ID.
	 */
	private OldMapperDataPage getDataPage( long objectId) {
		// Only the low 32 bits of the ID are used. The unsigned shift drops 6 bits, so each run of
		// 64 consecutive IDs maps to the same leaf and the index is never negative. For example,
		// ID 200 gives 3 % m_entryCount. A zero m_entryCount throws ArithmeticException.
		int i = ((int)objectId >>> IGNORED_BITS) % m_entryCount;
		return (OldMapperDataPage) m_dataStore.openPage(m_directory[i]);
	}


}

/*
 * Reads length-prefixed records that start at offset 6 of a single data page, each beginning with
 * a compressed object id. Class version records carry id 0 and a version int, while object records
 * carry a non-zero id. The locate methods set a begin and end range for one record, which retrieve
 * and retrieveCurrent then read. convertObjects passes each object record on to the
 * ConvertManager.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;

public final class OldDataSinglePage extends OldPage implements OldDataPage {
	private int m_beginPos;
	private int m_endPos;

	/**
	 * Scans every record and keeps the range of a record whose id is not less than objectId,
	 * returning true at an exact match. On a miss the begin is left at m_reservePos and the end at
	 * the end of the last record.
	 */
	public boolean locateObjectBuffer(final long objectId) {
		final int reservePos = m_reservePos;
		int pos = 6;
		int next = 6;
		while (pos < reservePos) {
			setPos(pos);
			next = pos + readShortLength();
			final long id = readCompressedULong2();
			if (id >= objectId) {
				m_beginPos = pos;
				m_endPos = next;
				if (id == objectId) {
					return true;
				}
			}
			pos = next;
		}
		m_beginPos = pos;
		m_endPos = next;		
		return false;
	}

	public void locateAtEnd() {
		m_beginPos = m_reservePos;
	}
	
	public boolean locateVersionBuffer(final int versionId) {
		final int reservePos = m_reservePos;
		int pos = 6;
		int next = 6;
		while (pos < reservePos) {
			setPos(pos);
			next = pos + readShortLength();
			final long id = readCompressedULong2();
			// Version records come first; the first record with a non-zero id ends the search.
			if (id != 0) { // No more class versions
				break;
			}
			final int currentVersionId = readInt();
			// The search stops at the first version not below versionId and reports success only
			// on an exact match.
			if (currentVersionId >= versionId) {
				m_beginPos = pos;
				m_endPos = next;
				return currentVersionId == versionId;
			}
			pos = next;
		}
		m_beginPos = pos;
		m_endPos = next;		
		return false;
	}

	public byte[] retrieve() {
		setPos(m_beginPos);
		skipShortLength();
		final int n = m_endPos - getPos();
		// The result is the 4-byte page id followed by the record body without its length; a
		// 10-byte body gives 14 bytes.
		final byte[] data = new byte[n + 4];
		writeInt(data, 0, m_pageId);
		System.arraycopy(getData(), getPos(), data, 4, n);
		return data;
	}

	public OldBuffer retrieveCurrent() {
		setPos(m_beginPos);
		return this;
	}

	public void convertObjects(final ConvertManager convertManager, final OldTypeManager typeManager) {
		final OldBuffer b = new OldBuffer(m_data, 0);
		final int reservePos = m_reservePos;		
		int currentPos = 6;
		while (currentPos < reservePos) {
			b.setPos(currentPos);
			currentPos += b.readShortLength();
			convertRecord(b, convertManager, typeManager);
		}
	}

	/** Converts the record at the buffer's position, given without its length. */
	static void convertRecord(final OldBuffer b, final ConvertManager convertManager, final OldTypeManager typeManager) {
		final long objectId = b.readCompressedULong2();
		// Records with id 0 are class versions and are skipped. A failed conversion is printed and
		// skipped so that the rest of the page is still converted.
		if (objectId != 0) {				
			final OldTypeInfo typeInfo = typeManager.getTypeInfo(b.readType());
			try {
				convertManager.convertObject(objectId, typeInfo, b);
			} catch (Exception e) {
				System.out.println("Failed to convert object " + typeInfo.getClassName() + ":" + objectId);					
				e.printStackTrace();
			}
		}
	}
}

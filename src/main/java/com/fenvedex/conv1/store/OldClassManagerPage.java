/*
 * Loads the class catalogue from a multi-page content buffer and keeps lookups from class name and
 * from version type id to OldClassInfo. postRead parses a header of free version id, class count
 * and ref count, skips a table of two ints per class, then reads one class record per class and
 * indexes every version ref. Object counts are read per class index from a fixed offset whose
 * value depends on a format byte. prepareIds uses the free version counter to assign new ids.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldIntToObjMap;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.type.OldTypeInfo;
import com.fenvedex.conv1.type.OldTypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class OldClassManagerPage extends OldMultiPage {
	private static final int OLD_OBJECT_COUNT_OFFSET = 29;
	/**
	 * Per-class object counts are 8-byte longs starting here; the older layout uses offset 29.
	 */
	private static final int OBJECT_COUNT_OFFSET = 32;

	private OldTypeManager m_typeManager;
	private int m_freeVersionId;
	private HashMap m_nameToClassInfo;
	private OldIntToObjMap m_typeIdToClassInfo;
	private OldClassInfo[] m_allClassInfo;
	OldMainStoreMgr m_tmpStoreManager;
	
	public void setTypeManager(final OldTypeManager typeManager) {
		m_typeManager = typeManager;
	}
	
	public OldTypeManager getTypeManager() {
		return m_typeManager;
	}
	
	@Override
	public void postRead() {
		super.postRead();
		final OldBuffer buffer = new OldBuffer().set(getContent(), 0);
		// The format byte selects how many leading bytes to skip before the header ints: 1 for the
		// older layout, 4 otherwise.
		if (m_data[1] == 0) {
			buffer.skip(1);
		} else {
			buffer.skip(4);
		}
		
		m_freeVersionId = buffer.readInt();
		final int classCount = buffer.readInt();
		final int refCount = buffer.readInt();
		// Skips classCount entries of two 4-byte ints each, for example 24 bytes for 3 classes.
		buffer.skip(classCount * 2 * 4);
		final HashMap nameToClassInfo = m_nameToClassInfo = new HashMap(classCount * 2 + 7, 0.5f);
		final OldIntToObjMap typeIdToClassInfo = m_typeIdToClassInfo = new OldIntToObjMap(refCount * 2 + 7, 0.5f);
		OldClassInfo classInfo;
		OldObjectRef[] refs;
		m_allClassInfo = new OldClassInfo[classCount];
		for (int i = 0; i < classCount; ++i) {
			m_allClassInfo[i] = classInfo = new OldClassInfo(this, i, buffer);
			nameToClassInfo.put(classInfo.getClassName(), classInfo);
			for (int j = 0, n = (refs = classInfo.getVersionRefs()).length; j < n; ++j) {
				typeIdToClassInfo.put((int)refs[j].getObjectId(), classInfo);
			}
		}
		for (int i = 0; i < classCount; ++i) {
			m_allClassInfo[i].init();
		}
		// Cleared so that the first getAllClassInfo call rebuilds the array in superclass-first
		// order from the name map.
		m_allClassInfo = null;
	}
	
	public OldClassInfo getClassInfo(final String className) {
		return (OldClassInfo)m_nameToClassInfo.get(className);
	}

	public OldClassInfo getClassInfo(final int typeId) {
		if (!OldTypeManager.isUserTypeId(typeId)) {
			return null;
		}
		// Only ids whose low 4 bits are zero are looked up, by id shifted right by 4; for example
		// 0x50 looks up 5. A missing entry for such an id throws.
		if ((typeId & 15) != 0) {
			return null;
		}
		final OldClassInfo classInfo = (OldClassInfo)m_typeIdToClassInfo.get(typeId >> 4);
		if (classInfo == null) {
			throw new RuntimeException("Internal Exception");
		}
		return classInfo;
	}
	
	public int getVersionPageId(final int typeId) {
		final OldClassInfo classInfo = (OldClassInfo)m_typeIdToClassInfo.get(typeId);
		return (classInfo != null) ? classInfo.getVersionPageId(typeId) : 0;
	}
	
	public OldClassInfo[] getAllClassInfo() {
		if (m_allClassInfo == null) {
			m_allClassInfo = new OldClassInfo[m_nameToClassInfo.size()];
			int count = 0;
			for (final Iterator iter = m_nameToClassInfo.values().iterator(); iter.hasNext();) {
				final OldClassInfo classInfo = (OldClassInfo)iter.next();
				// addClassInfo returns the new fill count, so each superclass is placed ahead of
				// its subclasses and is added only once.
				count = addClassInfo(classInfo, count);				
			}
		}
		return m_allClassInfo;
	}
	
	private int addClassInfo(final OldClassInfo classInfo, int count) {
		for (int i = 0; i < count; ++i) {
			if (m_allClassInfo[i] == classInfo) {
				return count;
			}
		}
		final OldClassInfo superClassInfo = classInfo.getSuperClassInfo();
		if (superClassInfo != null) {
			count = addClassInfo(superClassInfo, count);
		}
		m_allClassInfo[count++] = classInfo;
		return count;
	}
	
	long readObjectCount(final int i) {
		final int offset = (m_data[1] == (byte)0) ? OLD_OBJECT_COUNT_OFFSET : OBJECT_COUNT_OFFSET;
		// Each class takes 8 bytes, so index 2 in the newer layout reads offset 32 + 16 = 48.
		return getExtLong(offset + (i << 3));
	}
		
	// Assigns fresh ids to refs that have none yet
	public void prepareIds(final OldObjectRef[] refs, int from, final int to) {
		while (from < to) {
			final OldObjectRef ref = refs[from++];
			// Only refs whose object id is still 0 are given ids; each new id takes the current
			// counter value, which then goes up by one, and its page id is reset to 0.
			if (ref.getObjectId() == 0) {
				if (ref instanceof OldTypeInfo) {
					((OldTypeInfo)ref).setTypeId(m_freeVersionId++);
				} else {
					ref.setObjectId(m_freeVersionId++);
				}
				ref.setPageId(0);
			}
		}
	}
	
	public String[] getAllClassNames() {
		final ArrayList result = new ArrayList(m_nameToClassInfo.size());		
		for (final Iterator iter = m_nameToClassInfo.values().iterator(); iter.hasNext();) {
			final OldClassInfo classInfo = (OldClassInfo) iter.next();			
			// Hidden classes are left out of the names but still exist in the lookup maps.
			if (!classInfo.isHidden())	{	
				result.add(classInfo.getClassName());
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}	
}

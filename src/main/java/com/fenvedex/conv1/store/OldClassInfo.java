/*
 * Holds the persisted description of one stored class: its name, superclass name, hidden flag,
 * extent root page id, class version references and exclusive index info, plus an object count
 * taken from the class manager. Instances come either from a type info with no index yet, or from
 * the manager's buffer at a given index. The superclass and subclass links are resolved lazily
 * through the manager by name and cached until reset is called. writeIntoBuffer and readFromBuffer
 * use the same field order.
 */
package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.type.OldUserTypeInfo;

import java.util.ArrayList;

public final class OldClassInfo implements OldPageTypes {
	private OldClassManagerPage m_classManager;
	int m_classIndex;
	private OldClassInfo m_superClassInfo;
	private OldClassInfo[] m_subClassInfo;
	private String m_className;
	private String m_superClassName;
	private boolean m_isHidden;
	/**
	 * Element 0 is treated as the current version by the getLastVersion* accessors.
	 */
	private OldObjectRef[] m_versionRefs;
	private int m_extentRootId;	
	private OldExtentPage m_extentRoot;
	private OldIndexManager.SuperIndexInfo m_inclusiveIndexInfo;
	public OldIndexManager.SuperIndexInfo m_exclusiveIndexInfo;
	private long m_objectCount;

	OldClassInfo(OldClassManagerPage classManager, final OldUserTypeInfo typeInfo) {
		m_classManager = classManager;
		// -1 marks a class that has not yet been assigned a slot in the manager.
		m_classIndex = -1;
		m_className = typeInfo.getClassName();
		m_versionRefs = new OldObjectRef[] {typeInfo};
	}
	OldClassInfo(OldClassManagerPage classManager, int i, final OldBuffer buffer) {
		m_classManager = classManager;
		m_classIndex = i;
		readFromBuffer(buffer);
		// The count is read after readFromBuffer, using the same index as this class's slot in the
		// manager.
		m_objectCount = m_classManager.readObjectCount(i);
	}
	
	void init() {
	}
	
	public OldClassManagerPage getClassManager() {
		return m_classManager;
	}

	void setClassIndex(final int classIndex) {
		m_classIndex = classIndex;
	}

	public String getClassName() {
		return m_className;
	}

	public int getLastVersionTypeId() {
		return (int)m_versionRefs[0].getObjectId();
	}
	
	public int getLastVersionPageId() {
		return m_versionRefs[0].getPageId();
	}

	OldObjectRef[] getVersionRefs() {
		return m_versionRefs;
	}
	
	/**
	 * Looks for a version ref whose object id equals typeId and returns its page id, or 0 when
	 * there is none.
	 */
	int getVersionPageId(final int typeId) {
		final OldObjectRef[] refs = m_versionRefs;
		for (int i = 0, n = refs.length ; i < n ; ++i) {
			if ((int)refs[i].getObjectId() == typeId) {
				return refs[i].getPageId();
			}
		}
		return 0;
	}
	
	String getSuperClassName() {
		return m_superClassName;
	}

	public OldIndexManager.SuperIndexInfo getRootIndexInfo() {
		return m_inclusiveIndexInfo;
	}
	
	public boolean isHidden() {
		return m_isHidden;
	}
	
	void setSuperClassName(final String superClassName) {
		// A null name becomes "", which isSuperClassOf treats as having no superclass.
		m_superClassName = (superClassName != null) ? superClassName : "";
	}

	void setHidden(final boolean isHidden) {
		m_isHidden = isHidden;
	}
	
	public long getObjectCount() {
		return m_objectCount;
	}
		
	public boolean hasExtent() {
		return m_extentRootId != 0;
	}
	
	public OldExtentPage getExtent() {
		// The cached root is reopened when it is missing or its page id is negative; a stored root
		// id of 0 means the class has no extent.
		if (m_extentRoot == null  || m_extentRoot.getPageId() < 0) {
			if (m_extentRootId == 0) {
				return null;
			}
			m_extentRoot = (OldExtentPage) m_classManager.getDataStore().openPage(m_extentRootId);
		}
		return m_extentRoot;
	}
		
	public OldClassInfo getSuperClassInfo() {
		if (m_superClassInfo == null) {
			m_superClassInfo = m_classManager.getClassInfo(getSuperClassName());
		}
		return m_superClassInfo;
	}

	/**
	 * Collects every direct and indirect subclass across all classes the manager knows, and caches
	 * the result until reset.
	 */
	public OldClassInfo[] getSubClassInfo() {
		if (m_subClassInfo == null) {
			final ArrayList result = new ArrayList(4);
			final OldClassInfo[] all = m_classManager.getAllClassInfo();
			for (int i = all.length; i-- > 0;) {
				if (isSuperClassOf(all[i])) {
					result.add(all[i]);
				}
			}
			m_subClassInfo = (OldClassInfo[]) result.toArray(new OldClassInfo[result.size()]);
		}
		return m_subClassInfo;
	}

	/**
	 * Walks up the superclass chain of classInfo by name. For example, with C extends B extends A,
	 * A.isSuperClassOf(C) visits B and then A and returns true. The walk returns false at an empty
	 * name or a name the manager does not know.
	 */
	private boolean isSuperClassOf(OldClassInfo classInfo) {
				
		do {			
			final String superClassName = classInfo.getSuperClassName();
			if (superClassName == null || superClassName.length() == 0) {
				return false;
			} 
			classInfo = m_classManager.getClassInfo(superClassName);
			if (classInfo == null) {
				return false;
			}
		} while (classInfo != this);

		return true;
	}

	void reset() {
		m_superClassInfo = null;
		m_subClassInfo = null;
	}

	void writeIntoBuffer(final OldBuffer buffer) {
		// Record format version byte; readFromBuffer reads and ignores it.
		buffer.writeByte(1);
		buffer.writeString(m_className);
		buffer.writeString(m_superClassName);
		buffer.writeCompressedUInt(m_extentRootId);
		buffer.writeBoolean(m_isHidden);
		buffer.writeRefArray(m_versionRefs);
		if (m_exclusiveIndexInfo != null) {
			m_exclusiveIndexInfo.writeIntoBuffer(buffer);			 
		} else {
			// The INDEX_NONE marker stands in for the index info so the record keeps the same
			// field order when there is no index.
			buffer.writeByte(OldIndexManager.INDEX_NONE);
		}
		for (int i = 0; i < 4; ++i) { // reserved
			buffer.writeCompressedUInt(0);
		}
	}

	void readFromBuffer(final OldBuffer buffer) {			
		buffer.readByte();	
		m_className = buffer.readString();
		m_superClassName = buffer.readString();
		m_extentRootId = buffer.readCompressedUInt();
		m_isHidden = buffer.readBoolean();
		m_versionRefs = buffer.readRefArray();
		m_exclusiveIndexInfo = (OldIndexManager.SuperIndexInfo) OldIndexManager.constructFromBuffer(buffer, this);
		// Skips the four reserved bytes that follow the index info.
		buffer.skip(4); // reserved		
	}	
}

package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.value.OldValue;

import java.util.Collection;
import java.util.HashMap;

/**
 * Basic (helper) classes for index/registry management.
 */
public final class OldIndexManager {

	/**
	 * These codes are the first byte of each serialized index entry.
	 */
	public static final int INDEX_VALUE = 1;
	public static final int INDEX_ARRAY = 2;
	public static final int INDEX_SUPER = 3;
	/**
	 * For this code, constructFromBuffer returns null after consuming only the code byte.
	 */
	public static final int INDEX_NONE = 8; //Field is excluded from indexing

	/* Code of updates. */
	static final int UPDATE_ADD = 1;
	static final int UPDATE_REMOVE = 2;
	static final int UPDATE_REBUILD = 3;

	/**
	 * Reads the one-byte code, then the body for that type. An unknown code throws.
	 */
	public static IndexInfo constructFromBuffer(OldBuffer buffer, OldClassInfo classInfo) {
		IndexInfo indexInfo;
		switch (buffer.readByte()) {
		case INDEX_VALUE:
			indexInfo = new ValueIndexInfo(classInfo);
			break;
		case INDEX_ARRAY:
			indexInfo = new ArrayIndexInfo(classInfo);
			break;
		case INDEX_SUPER:
			indexInfo = new SuperIndexInfo(classInfo);
			break;
		case INDEX_NONE:
			return null;
		default:
			throw new RuntimeException("Internal Exception");
		}
		indexInfo.readFromBuffer(buffer);
		return indexInfo;
	}

	/** Information about an index for a single field. */
	public abstract static class IndexInfo {

		protected OldClassInfo m_classInfo;
		public String m_fullPath;
		String m_fieldName;
		String m_className;

		/** Constructor which stores the reference to class info */
		IndexInfo(OldClassInfo classInfo) {
			m_classInfo = classInfo;
			// readFromBuffer later replaces this with the class name stored in the entry.
			m_className = m_classInfo.getClassName();
		}

		public abstract int getCode();

		/** Stores information into buffer for saving in page */
		void writeIntoBuffer(OldBuffer buffer) {
			// The layout is the code byte, three strings, then a reserved zero. readFromBuffer
			// skips exactly one byte for that zero, so the zero must encode in a single byte.
			buffer.writeByte(getCode());
			buffer.writeString(m_fullPath);
			buffer.writeString(m_fieldName);
			buffer.writeString(m_className);
			buffer.writeCompressedUInt(0);
		}

		/** Reads index information from the buffer */
		void readFromBuffer(OldBuffer buffer) {
			m_fullPath = buffer.readString();
			m_fieldName = buffer.readString();
			m_className = buffer.readString();
			// Skips the reserved zero written by writeIntoBuffer.
			buffer.skip(1);
		}

	}

	public static class ArrayIndexInfo extends IndexInfo {

		private String m_elementType;

		/** Whether the elements are primitive */
		private boolean m_isPrimitive;

		/** Sub index information for this array/collection */
		public IndexInfo m_childIndex;

		public ArrayIndexInfo(OldClassInfo classInfo) {
			super(classInfo);
		}

		@Override
		public int getCode() {
			return INDEX_ARRAY;
		}

		/** Stores information into buffer for saving in page */
		@Override
		void writeIntoBuffer(OldBuffer buffer) {
			super.writeIntoBuffer(buffer);
			buffer.writeString(m_elementType);
			buffer.writeBoolean(m_isPrimitive);
			// A null child, read from an INDEX_NONE entry, is written back as that code.
			if (m_childIndex != null) {
				m_childIndex.writeIntoBuffer(buffer);
			} else {
				buffer.writeByte(INDEX_NONE);
			}
			buffer.writeCompressedUInt(0);
			buffer.writeCompressedUInt(0);
		}

		/** Reads index information from the buffer */
		@Override
		void readFromBuffer(OldBuffer buffer) {
			super.readFromBuffer(buffer);
			m_elementType = buffer.readString();
			m_isPrimitive = buffer.readBoolean();
			// The child entry is read recursively and is null if its field is excluded from
			// indexing.
			m_childIndex = OldIndexManager.constructFromBuffer(buffer, m_classInfo);
			// Two reserved zero values follow the child entry.
			buffer.skip(2);
		}
	}

	/** Information about an index for a simple value field. */
	public final static class ValueIndexInfo extends IndexInfo {

		/** Value-holder to be used for all index operations. */
		OldValue m_keyValue;

		/** Code of key types. */
		int m_typeCode;

		/** Root-node ID of the B-Tree holding this index. */
		private int m_indexRootId;

		/** The stored object-count at old version of the schema */
		long m_oldObjectCount;

		/** Constructor which stores the reference to class info */
		ValueIndexInfo(OldClassInfo classInfo) {
			super(classInfo);
		}

		/** Code of index type. */
		@Override
		public int getCode() {
			return INDEX_VALUE;
		}

		/** Stores information into buffer for saving in page */
		@Override
		void writeIntoBuffer(OldBuffer buffer) {
			super.writeIntoBuffer(buffer);
			// The type code is stored as a single byte, so codes must fit in one byte.
			buffer.writeByte((byte) m_typeCode);
			buffer.writeInt(m_indexRootId);
			buffer.writeLong(m_oldObjectCount);
			buffer.writeCompressedUInt(0);
			buffer.writeCompressedUInt(0);
		}

		/** Reads index information from the buffer */
		@Override
		void readFromBuffer(OldBuffer buffer) {
			super.readFromBuffer(buffer);
			m_typeCode = buffer.readByte();
			m_indexRootId = buffer.readInt();
			m_oldObjectCount = buffer.readLong();
			// The key holder is built only after its type code has been read.
			m_keyValue = OldValue.constructValue(m_typeCode);
			buffer.skip(2);
		}

	}

	/** Information about a super-index for a structural field. */
	public static class SuperIndexInfo extends IndexInfo {

		/** The class name associated with the current super-index */
		private String m_type;

		/** Sub index information, keyed by field name */
		public HashMap m_indexMap;

		/** Whether the field is of an embedded class */
		private boolean m_isEmbedded;

		/** Constructor which stores the reference to class info */
		SuperIndexInfo(OldClassInfo classInfo) {
			super(classInfo);
		}

		/** Code of index type. */
		@Override
		public int getCode() {
			return INDEX_SUPER;
		}

		/** Stores information into buffer for saving in page */
		@Override
		void writeIntoBuffer(OldBuffer buffer) {
			super.writeIntoBuffer(buffer);
			buffer.writeString(m_type);
			buffer.writeBoolean(m_isEmbedded);
			// Entries are written in HashMap iteration order. Reading rebuilds a map keyed by
			// field name, so the order does not matter.
			buffer.writeCompressedUInt(m_indexMap.size());
			for (IndexInfo indexInfo : (Collection<IndexInfo>) m_indexMap.values())
				indexInfo.writeIntoBuffer(buffer);
			buffer.writeCompressedUInt(0);
			buffer.writeCompressedUInt(0);
		}

		/** Reads index information from the buffer */
		@Override
		void readFromBuffer(OldBuffer buffer) {
			super.readFromBuffer(buffer);
			m_type = buffer.readString();
			m_isEmbedded = buffer.readBoolean();
			int sz = buffer.readCompressedUInt();
			// A capacity of 2 * sz + 1 keeps the map below the default 0.75 load factor, so no
			// rehash occurs while filling. For example, sz 3 gives capacity 7.
			HashMap<String,IndexInfo> hashMap = new HashMap<String,IndexInfo>((sz << 1) + 1);
			while (sz-- > 0) {
				IndexInfo i = OldIndexManager.constructFromBuffer(buffer, m_classInfo);
				// An entry whose field is excluded from indexing is null and is left out. If two
				// entries share a field name, the later one replaces the earlier.
				if (i != null) {
					hashMap.put(i.m_fieldName, i);
				}
			}
			m_indexMap = hashMap;
			buffer.skip(2);
		}
	}

}

/*
 * Resolves type-info objects for stored data by numeric type id, by Class or by class name, and
 * caches each one it builds. User types are parsed from class-definition bytes fetched through the
 * store manager; system types (wrappers, strings, dates, math, primitives, collections, maps,
 * Object) come from a fixed code table. Every built instance passes through keepTypeInCache, which
 * fills up to three maps, and the public lookups hold the store manager's monitor while they run.
 * Class loading tries several loaders in turn, and findClass remembers name lookups, including
 * misses.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldIntToObjMap;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.common.OldTypeCodes;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.conv1.store.OldMainStoreMgr;

import java.util.HashMap;

public final class OldTypeManager implements OldTypeIds, OldTypeCodes {
	/**
	 * Never null once the constructor returns, because setClassLoader replaces null with this
	 * class's own loader.
	 */
	private ClassLoader m_classLoader;
	/**
	 * Optional loader that loadPersistentClass tries first; null when unset.
	 */
	private ClassLoader m_tempClassLoader;
	private OldMainStoreMgr m_storeManager;
	/** Main solution for type lookup */
	private OldIntToObjMap m_typeIdToInfo = new OldIntToObjMap(101, 0.5f);
	/** Contains all known type-info instances by their Class. */
	private HashMap m_classToInfo = new HashMap(101, 0.5f);
	/** Contains all known type-info instances by their type name. */
	private HashMap m_nameToInfo = new HashMap(101, 0.5f);
	/** Pseudo system type-info for strings - fixed ASCII encoding */
	private OldTypeInfo m_stringTypeInfo;
	/** Pseudo system type-info for strings - dynamic ASCII/UTF encoding */
	private OldTypeInfo m_utfStringTypeInfo;
	/**
	 * Reused by installNewVersion for parsing, instead of allocating a buffer on each call.
	 */
	private OldBuffer m_assistantBuffer = new OldBuffer();

	/**
	 * The two string infos are built once, here, so that codes 9 and 10 in createSystemTypeInfo
	 * and getTypeInfoByObj always hand out these same instances.
	 */
	public OldTypeManager(OldMainStoreMgr storeManager, ClassLoader classLoader) {
		m_storeManager = storeManager;
		setClassLoader(classLoader);

		// create the 2 string sub-types
		m_stringTypeInfo = new OldStringTypeInfo(this, 9);
		m_utfStringTypeInfo = new OldStringTypeInfo(this, 10);
	} // ctor

	public OldMainStoreMgr getStoreManager() {
		return m_storeManager;
	}

	public void setClassLoader(ClassLoader classLoader) {
		if (classLoader == null) {
			classLoader = getClass().getClassLoader(); // special case: same as ObjectDB's classes
		}
		m_classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return m_classLoader;
	}

	/**
	 * Returns the previous temporary loader so the caller can restore it after a scoped use.
	 */
	public ClassLoader setTempClassLoader(ClassLoader classLoader) {
		ClassLoader saveClassLoader = m_tempClassLoader;
		m_tempClassLoader = classLoader;
		return saveClassLoader;
	} // setTempClassLoader(ClassLoader)

	public void resetTempContextClass() {
		m_tempClassLoader = null;
	} // resetTempContextClass()

	/**
	 * Tries the temporary loader (if set), then the thread context loader, the configured loader
	 * and this class's own loader, and returns null if none finds the class. Only
	 * ClassNotFoundException is caught, so other loading errors propagate. Passing true to
	 * Class.forName runs the class's static initializers.
	 */
	public Class loadPersistentClass(String clsName) {
		if (m_tempClassLoader != null) {
			try {
				return Class.forName(clsName, true, m_tempClassLoader);
			} catch (ClassNotFoundException ex) {
			}
		}
		try {
			return Class.forName(clsName, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException ex) {// not found
		}
		try {
			return Class.forName(clsName, true, m_classLoader);
		} catch (ClassNotFoundException ex) {// not found
		}
		try {
			return Class.forName(clsName, true, getClass().getClassLoader()); // same as ODB
		} catch (ClassNotFoundException ex) {// not found
		}
		return null;
	}

	/**
	 * Advances the buffer past one encoded element, driven by its leading type-code byte.
	 */
	public void skipElement(OldBuffer buffer) {
		int type;
		byte typeCode = buffer.readByte();
		// A negative code means an inline value. Its complement is passed to readType, e.g. -3
		// gives readType(2), and the resolved type info then skips the value itself.
		if (typeCode < 0) {
			// Code -1 carries one extra byte before the type, which is skipped first; its
			// complement is 0.
			if (typeCode == (byte) -1) {
				buffer.skip(1);
			}
			type = buffer.readType(~typeCode);
			if (type != 0) {
				getTypeInfo(type).skipElement(buffer);
			}
			return;
		}
		// A zero code marks a null reference, and nothing follows it.
		if (typeCode == 0) { // NULL ref
			return;
		}
		// A positive code is a reference: after the type, only a compressed object id follows,
		// which is skipped.
		type = buffer.readType(typeCode);
		buffer.skipCompressedUNum2(); // skip ID
	} // skipElement(OldBuffer)

	public OldTypeInfo getTypeInfo(int typeId) {
		return getTypeInfo(typeId, false);
	}

	/**
	 * Reentrant monitor shared with the other lookups, so the recursive array resolution below
	 * does not block itself.
	 */
	public OldTypeInfo getTypeInfo(int typeId, boolean isCreationOp) {
		synchronized (m_storeManager) {
			OldTypeInfo typeInfo = (OldTypeInfo) m_typeIdToInfo.get(typeId); // check if known
			if (typeInfo != null) {
				return typeInfo;
			}
			// An id packs a scheme id above the low four bits and an array dimension in them. For
			// example, 0x4A2 has scheme 0x4A and dimension 2: it resolves 0x4A1, which resolves
			// 0x4A0, and getArrayTypeInfo is applied once per level.
			int schmId = typeId >> 4;
			// handle sub-array of multi-dims or component type =====================
			if ((typeId & 0xF) != 0) {
				return getTypeInfo(typeId - 1).getArrayTypeInfo();
			}
			// User scheme definitions are stored bytes looked up by scheme id; a missing one is a
			// hard error rather than a null result.
			if (isUserTypeId(typeId)) {
				byte[] ver = m_storeManager.retrieveClassVersion(schmId);
				if (ver == null) {
					throw new RuntimeException("Class scheme #" + schmId + " cannot be found.");
				}
				OldBuffer buf = new OldBuffer(ver, 0);
				typeInfo = new OldUserTypeInfo(buf, this, isCreationOp);
			} else {
				// For system ids, the scheme id is the table code itself, so 0x160 maps to code 22
				// (int).
				typeInfo = createSystemTypeInfo(schmId);
				if (typeInfo == null) {
					System.out.println("Failed to convert type " + schmId);
					throw new RuntimeException();
				}
			}
			keepTypeInCache(typeInfo); // store it in all relevant maps
			return typeInfo;
		}
	} // getTypeInfo(int, boolean)

	/**
	 * obj must not be null, since getClass is called on it. Strings bypass the class caches: the
	 * ASCII check picks the fixed or the UTF string info for each value.
	 */
	public OldTypeInfo getTypeInfoByObj(Object obj) {
		if (obj instanceof String) {
			return OldBuffer.isAsciiString((String) obj) ? m_stringTypeInfo : m_utfStringTypeInfo;
		}
		return getTypeInfo(obj.getClass(), true);
	} // getTypeInfoByObj(Object)

	/**
	 * Arrays resolve their component first and return that component's array info. They return
	 * before keepTypeInCache, so array classes themselves never enter the class map and are
	 * resolved through the component on each call.
	 */
	public OldTypeInfo getTypeInfo(Class cls, boolean isStore) {
		synchronized (m_storeManager) {
			String type = cls.getName();
			OldTypeInfo typeInfo = (OldTypeInfo) m_classToInfo.get(cls);
			if (typeInfo != null) { // the requested info is cached
				return typeInfo;
			}

			if (cls.isArray()) { // create a new array type info ...
				Class eCls = cls.getComponentType();
				OldTypeInfo componentTypeInfo = getTypeInfo(eCls, isStore);
				// A component class missing from the system table gets a generic component info
				// with id 36.
				if (componentTypeInfo == null) {// unknown system component type
					componentTypeInfo = new OldComponentTypeInfo(this, eCls, 0);
					keepTypeInCache(componentTypeInfo); // create in cache
					componentTypeInfo.setTypeId(36);
				}
				return componentTypeInfo.getArrayTypeInfo();
			}

			// Primitives and java.* classes come only from the code table; a class not listed
			// there, such as java.util.Random, yields null rather than an error.
			if (cls.isPrimitive() || type.startsWith("java.")) { // system wrapper types
				typeInfo = createSystemTypeInfo(cls, type);
				if (typeInfo == null) {
					return null;
				}
			} else {
				// Any other class must have a stored, up-to-date definition under its name;
				// otherwise this throws.
				typeInfo = loadUserTypeVersion(type);
				if (typeInfo == null || !typeInfo.isUpToDate()) {
					throw new RuntimeException(); // should not be
				}
			}
			keepTypeInCache(typeInfo); // create in cache
			return typeInfo;
		}
	} // getTypeInfo(Class, boolean)

	/**
	 * Empty names give null. Primitive names go through their primitive Class. Loadable classes go
	 * through the Class lookup, with its RuntimeException turned into null. A name with no
	 * loadable class still resolves from its stored definition, so stored types can be read
	 * without their classes.
	 */
	public OldTypeInfo getTypeInfo(String type, boolean isStore) {
		synchronized (m_storeManager) {
			if (type.length() == 0) {
				return null;
			}

			OldTypeInfo typeInfo = (OldTypeInfo) m_nameToInfo.get(type);
			if (typeInfo != null) { // the requested info is cached
				return typeInfo;
			}

			// check primitive data type
			int typeCode = OldUtils.forName(type, false);
			if (typeCode != 0) {
				Class cls = OldUtils.getPrimitiveClass(typeCode);
				return getTypeInfo(cls, isStore);
			}

			Class cls = findClass(type);
			if (cls != null) {
				try { // throws RE if a user class has no up-to-date stored version
					return getTypeInfo(cls, isStore);
				} catch (RuntimeException ex) {
					return null;
				}
			}
			typeInfo = loadUserTypeVersion(type);
			if (typeInfo != null) {
				keepTypeInCache(typeInfo); // create in cache
			}
			return typeInfo;
		}
	} // getTypeInfo(String, boolean)

	/**
	 * Returns null for system types and for unknown names.
	 */
	public OldUserTypeInfo getPersistentTypeInfo(String type) {
		OldTypeInfo typeInfo = getTypeInfo(type, true);
		return typeInfo instanceof OldUserTypeInfo ? (OldUserTypeInfo) typeInfo : null;
	} // getPersistentTypeInfo(String)

	/**
	 * Returns null when the store has no definition under this name; the info is always built with
	 * the creation flag set.
	 */
	private OldUserTypeInfo loadUserTypeVersion(String type) {
		byte[] ver = m_storeManager.retrieveClassVersion(type);
		if (ver == null) {
			return null; // class is not in the db yet
		}
		OldBuffer buf = new OldBuffer(ver, 0);
		return new OldUserTypeInfo(buf, this, true);
	} // loadUserTypeVersion(String)

	/**
	 * 1039 is 0x40F, so with a zero dimension the user ids start at 1040 = 65 << 4, i.e. scheme
	 * ids from 65 up; lower ones are system codes.
	 */
	public static boolean isUserTypeId(int typeId) {
		return typeId > 1039;
	}

	public OldUserTypeInfo installNewVersion(OldObjectRef objRef, byte[] classDef, int offset) {
		// The definition is copied 4 bytes into a larger zero-filled array, and offset indexes
		// that enlarged array: offset 4 starts at the first byte of the original classDef.
		byte[] newDef = new byte[classDef.length + 4]; // use this buffer ...
		System.arraycopy(classDef, 0, newDef, 4, classDef.length);
		classDef = newDef;

		// An existing type info is only re-registered under its id and returned; the new
		// definition bytes are not parsed.
		if (objRef instanceof OldUserTypeInfo) {// not creation - return previous
			OldUserTypeInfo ti = (OldUserTypeInfo) objRef;
			m_typeIdToInfo.put(ti.getTypeIdAndDim(), ti);
			return ti;
		}
		// create a new type info
		OldUserTypeInfo typeInfo = new OldUserTypeInfo(m_assistantBuffer.set(classDef, offset), this, true);
		// The allocated object id, narrowed to int, becomes the type id that keys the id map.
		typeInfo.setTypeId((int) objRef.getObjectId()); // set allocated object id 
		keepTypeInCache(typeInfo); // create in cache
		return typeInfo;
	} // installNewVersion(OldObjectRef, byte[], int)

	/**
	 * The name and class maps take only up-to-date infos, and the id map takes only infos whose id
	 * is nonzero. A later entry under the same key replaces the earlier one.
	 */
	void keepTypeInCache(OldTypeInfo typeInfo) {
		if (typeInfo.isUpToDate()) {
			m_nameToInfo.put(typeInfo.getClassName(), typeInfo); // keep in name and class caches
			m_classToInfo.put(typeInfo.getTypeClass(), typeInfo);
		}
		if (typeInfo.getTypeId() != 0) {
			m_typeIdToInfo.put(typeInfo.getTypeIdAndDim(), typeInfo);
		}
	}

	/**
	 * Maps a system code to a new info. Codes outside the listed cases, such as 34 and 35, give
	 * null. For wrappers and primitives the second argument is a value-kind code shared by each
	 * pair: Integer (5) and int (22) both pass 4, and boolean is 12.
	 */
	private OldTypeInfo createSystemTypeInfo(int typeCode) {
		switch (typeCode) {
		case 1 : // java.lang.Boolean
			return new OldWrapperTypeInfo(this, 12, typeCode); // wrappers are mapped
		case 2 : // java.lang.Byte
			return new OldWrapperTypeInfo(this, 1, typeCode);
		case 3 : // java.lang.Character
			return new OldWrapperTypeInfo(this, 2, typeCode);
		case 4 : // java.lang.Short
			return new OldWrapperTypeInfo(this, 3, typeCode);
		case 5 : // java.lang.Integer
			return new OldWrapperTypeInfo(this, 4, typeCode);
		case 6 : // java.lang.Long
			return new OldWrapperTypeInfo(this, 5, typeCode);
		case 7 : // java.lang.Float
			return new OldWrapperTypeInfo(this, 6, typeCode);
		case 8 : // java.lang.Double
			return new OldWrapperTypeInfo(this, 7, typeCode);

		// Returns the shared instances built in the constructor rather than new ones.
		case 9 :
			return m_stringTypeInfo;
		case 10 :
			return m_utfStringTypeInfo;
		case 11 : // Locale
			return new OldLocaleTypeInfo(this);

		// Date java.util & sql
		case 12 :
			return new OldDateTypeInfo(this, "java.util.Date", typeCode);
		case 13 :
			return new OldDateTypeInfo(this, "java.sql.Date", typeCode);
		case 14 :
			return new OldDateTypeInfo(this, "java.sql.Time", typeCode);
		case 15 :
			return new OldDateTypeInfo(this, "java.sql.Timestamp", typeCode);

		// Math data types
		case 16 :
			return new OldMathTypeInfo(this, "java.math.BigInteger", typeCode);
		case 17 :
			return new OldMathTypeInfo(this, "java.math.BigDecimal", typeCode);

		case 18 : // boolean
			return new OldPrimitiveTypeInfo(this, 12, typeCode); // primitives are mapped
		case 19 : // byte
			return new OldPrimitiveTypeInfo(this, 1, typeCode);
		case 20 : // char
			return new OldPrimitiveTypeInfo(this, 2, typeCode);
		case 21 : // short
			return new OldPrimitiveTypeInfo(this, 3, typeCode);
		case 22 : // int
			return new OldPrimitiveTypeInfo(this, 4, typeCode);
		case 23 : // long
			return new OldPrimitiveTypeInfo(this, 5, typeCode);
		case 24 : // float
			return new OldPrimitiveTypeInfo(this, 6, typeCode);
		case 25 : // double
			return new OldPrimitiveTypeInfo(this, 7, typeCode);

		// collection java.util classes
		case 26 :
			return new OldCollectionTypeInfo(this, "java.util.Vector", typeCode);
		case 27 :
			return new OldCollectionTypeInfo(this, "java.util.ArrayList", typeCode);
		case 28 :
			return new OldCollectionTypeInfo(this, "java.util.LinkedList", typeCode);
		case 29 :
			return new OldCollectionTypeInfo(this, "java.util.HashSet", typeCode);
		case 30 :
			return new OldCollectionTypeInfo(this, "java.util.TreeSet", typeCode);

		// map java.util classes 
		case 31 :
			return new OldMapTypeInfo(this, "java.util.Hashtable", typeCode);
		case 32 :
			return new OldMapTypeInfo(this, "java.util.HashMap", typeCode);
		case 33 :
			return new OldMapTypeInfo(this, "java.util.TreeMap", typeCode);

		// array of components (Object[])
		case 36 :
			return new OldComponentTypeInfo(this, "java.lang.Object", typeCode);
		default :
		}
		return null;
	} // createSystemTypeInfo(int )

	/**
	 * Translates a system Class or name to its table code and builds through the code overload.
	 * java.util.Arrays$ArrayList shares code 27 with ArrayList, and java.lang.Object yields the
	 * Object[] component code 36. Unlisted classes, including the primitive void, give null.
	 */
	private OldTypeInfo createSystemTypeInfo(Class cls, String type) {
		// check primitive data type
		if (cls.isPrimitive()) {
			if (cls == boolean.class) {
				return createSystemTypeInfo(18);
			}
			if (cls == byte.class) {
				return createSystemTypeInfo(19);
			}
			if (cls == char.class) {
				return createSystemTypeInfo(20);
			}
			if (cls == short.class) {
				return createSystemTypeInfo(21);
			}
			if (cls == int.class) {
				return createSystemTypeInfo(22);
			}
			if (cls == long.class) {
				return createSystemTypeInfo(23);
			}
			if (cls == float.class) {
				return createSystemTypeInfo(24);
			}
			if (cls == double.class) {
				return createSystemTypeInfo(25);
			}
		} else if (type.startsWith("java.lang.")) {
			if (type.equals("java.lang.Boolean")) {
				return createSystemTypeInfo(1);
			}
			if (type.equals("java.lang.Byte")) {
				return createSystemTypeInfo(2);
			}
			if (type.equals("java.lang.Character")) {
				return createSystemTypeInfo(3);
			}
			if (type.equals("java.lang.Short")) {
				return createSystemTypeInfo(4);
			}
			if (type.equals("java.lang.Integer")) {
				return createSystemTypeInfo(5);
			}
			if (type.equals("java.lang.Long")) {
				return createSystemTypeInfo(6);
			}
			if (type.equals("java.lang.Float")) {
				return createSystemTypeInfo(7);
			}
			if (type.equals("java.lang.Double")) {
				return createSystemTypeInfo(8);
			}
			if (type.equals("java.lang.Object")) {
				return createSystemTypeInfo(36); // Object[]
			}
			if (type.equals("java.lang.String")) {
				return createSystemTypeInfo(9);
			}
			if (type.equals("java.lang.Locale")) {
				return createSystemTypeInfo(11);
			}
		} else if (type.startsWith("java.util.")) {
			if (type.equals("java.util.Date")) {
				return createSystemTypeInfo(12);
			}
			if (type.equals("java.util.Locale")) {
				return createSystemTypeInfo(11);
			}
			if (type.equals("java.util.Vector")) {
				return createSystemTypeInfo(26);
			}
			if (type.equals("java.util.ArrayList")) {
				return createSystemTypeInfo(27);
			}
			if (type.equals("java.util.Arrays$ArrayList")) {
				return createSystemTypeInfo(27);
			}
			if (type.equals("java.util.LinkedList")) {
				return createSystemTypeInfo(28);
			}
			if (type.equals("java.util.HashSet")) {
				return createSystemTypeInfo(29);
			}
			if (type.equals("java.util.TreeSet")) {
				return createSystemTypeInfo(30);
			}
			if (type.equals("java.util.Hashtable")) {
				return createSystemTypeInfo(31);
			}
			if (type.equals("java.util.HashMap")) {
				return createSystemTypeInfo(32);
			}
			if (type.equals("java.util.TreeMap")) {
				return createSystemTypeInfo(33);
			}
		} else if (type.startsWith("java.math.")) {
			if (type.equals("java.math.BigInteger")) {
				return createSystemTypeInfo(16);
			}
			if (type.equals("java.math.BigDecimal")) {
				return createSystemTypeInfo(17);
			}
		} else if (type.startsWith("java.sql.")) {
			if (type.equals("java.sql.Date")) {
				return createSystemTypeInfo(13);
			}
			if (type.equals("java.sql.Time")) {
				return createSystemTypeInfo(14);
			}
			if (type.equals("java.sql.Timestamp")) {
				return createSystemTypeInfo(15);
			}
		}
		return null;
	} // createSystemTypeInfo(java.lang.Class, String)

	/**
	 * A cached Class is a hit, while a cached String (the name itself) records an earlier miss.
	 * java.* names use only the configured loader, and any Throwable is recorded as a miss.
	 * loadPersistentClass returns null without throwing, so that null is stored as is; the next
	 * get cannot tell it from an absent entry, and such names are searched again.
	 */
	public Class findClass(String className) {
		Object foundClass = m_classCache.get(className);
		if (foundClass != null) {
			if (foundClass instanceof Class) {
				return (Class) foundClass;
			}
			return null; // class was already searched but not found
		}
		try {
			Class cls;
			if (className.startsWith("java.")) {
				cls = Class.forName(className, true, m_classLoader);
			} else { 
				cls = loadPersistentClass(className);
			}
			m_classCache.put(className, cls);
			return cls;
		} catch (Throwable t) {
			m_classCache.put(className, className); // mark as not found
		}
		return null;
	} // findClass(String)

	/** Class lookup cache by class name */
	private HashMap m_classCache = new HashMap(101);
} // class OldTypeManager

package com.fenvedex.conv1.store;

import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.type.OldTypeManager;
import com.fenvedex.conv1.value.OldObjRefValue;
import com.fenvedex.conv1.value.OldStringValue;

/**
 * Opens the data store and the main structures, which live at fixed page IDs.
 */
public final class OldMainStoreMgr implements OldPageTypes {

	protected OldDataStore m_dataStore;
	private OldTypeManager m_typeManager;

	public OldFirstPage m_firstPage;

	private OldClassManagerPage m_classManager;
	private OldMapperPage m_objectMapper;
	private OldBTreePage m_objectNames;
	private OldDataManagerPage m_dataManager;

	public OldMapperPage getObjectMapper() {
		return m_objectMapper;
	}
	public OldMainStoreMgr(String fileName, String userName, ClassLoader classLoader, boolean readOnly, boolean explicitIndexing, boolean detached) {
		m_dataStore = new OldDataStore(fileName,readOnly);
		m_firstPage = m_dataStore.getFirstPage();
		// Fixed page IDs of the main structures
		m_classManager = (OldClassManagerPage) m_dataStore.openPageWithoutCache(1);
		m_dataManager = (OldDataManagerPage) m_dataStore.openPageWithoutCache(2);
		m_objectNames = (OldBTreePage) m_dataStore.openPageWithoutCache(3);
		m_objectMapper = (OldMapperPage) m_dataStore.openPageWithoutCache(4);
		m_typeManager = new OldTypeManager(this, classLoader);
		// The class manager receives the type manager only after the type manager exists, and that
		// in turn needs this object.
		m_classManager.setTypeManager(m_typeManager);
		return;
	}

	/**
	 * Retrieves a stored version of one class by its class ID.
	 * @param typeId  The type identifier of the requested version.
	 * It cannot contain any component number.
	 */
	public byte[] retrieveClassVersion( int typeId) {
		int pageId = m_classManager.getVersionPageId(typeId);
		// A page ID of 0 means no version is stored, since page 0 is always the first page.
		return pageId==0 ? null : m_dataManager.retrieveVersion(typeId,pageId);
	}

	/**
	 * Retrieves a stored version of one class. The version is loaded
	 * based on its data-page ID and representative type-info.
	 * @param className Name of the requested JDK Class.
	 */
	public byte[] retrieveClassVersion( String className) {
		OldClassInfo classInfo = m_classManager.getClassInfo(className);
		// Only the last version of the class is loaded.
		return classInfo==null ? null : m_dataManager.retrieveVersion(classInfo.getLastVersionTypeId(), classInfo.getLastVersionPageId());
	}

	/**
	 * Return the type-id of the last version of the indicated JDK-class.
	 * @param className Name of the JDK-class whose type-id is requested.
	 * @return The type-id of the last version of that class or 0 if that class is
	 * unknown.
	 */
	public int getClassVersionId( String className) {
		OldClassInfo classInfo = m_classManager.getClassInfo(className);
		return classInfo==null ? 0 : classInfo.getLastVersionTypeId();
	}

	/**
	 * Retrieves the encoding of the object with a given OID from the database.
	 * @param objId The object’s OID.
	 * @return The object’s encoding.
	 */
	public byte[] retrieveObject( long objId) {
		// No page hint is passed (0), whereas a root-name lookup passes the page ID held in its
		// reference.
		return m_dataManager.retrieveObject( objId, 0, m_objectMapper, m_typeManager);
	}

	/**
	 * Retrieves the encoding of a root object by its name.
	 * @return The object’s encoding or null if the name is not found.
	 */
	public byte[] retrieveObject(String name) {
		OldStringValue keyDelegate = (OldStringValue) m_objectNames.getKeyDelegate();
		// The key is set on the tree's key delegate before the lookup.
		keyDelegate.set(name);
		OldObjRefValue delegate = (OldObjRefValue) m_objectNames.retrieveFirstValue( keyDelegate, true);
		if (delegate==null) return null;
		OldObjectRef ref = (OldObjectRef) delegate.get();
		return m_dataManager.retrieveObject( ref.getObjectId(), ref.getPageId(), m_objectMapper, m_typeManager);
	}

	/**
	 * Return an array holding all root-names known at the time of the call.
	 */
	public String[] getRootNames() {
		return m_objectNames.getAllStringKeys();
	}

	public void close() {
	    // Repeated calls are ignored. After closing, getDataStore returns null.
	    if (m_dataStore!=null) {
	    	m_dataStore.close();
	    	m_dataStore = null;
	    }
	}

	public OldTypeManager getTypeManager() {
		return m_typeManager;
	}

	public OldClassManagerPage getClassManager() {
		return m_classManager;
	}
	public OldDataStore getDataStore() {
		return m_dataStore;
	}
}

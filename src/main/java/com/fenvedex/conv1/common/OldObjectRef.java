package com.fenvedex.conv1.common;

/**
 * A reference to a stored object: its object id and the id of the data page that holds it.
 */
public class OldObjectRef {

	private long m_objectId;

	private int m_pageId;

	public OldObjectRef() {
	}

	public OldObjectRef(long objectId, int pageId) {
		m_objectId = objectId;
		m_pageId = pageId;
	}

	public final long getObjectId() {
		return m_objectId;
	}

	public final void setObjectId(long objectId) {
		m_objectId = objectId;
	}

	public final int getPageId() {
		return m_pageId;
	}

	public final void setPageId(int pageId) {
		m_pageId = pageId;
	}
}

package com.fenvedex.conv1.store;

import com.fenvedex.conv1.type.OldTypeManager;

public final class OldDataManagerPage extends OldBTreePage {

	byte[] retrieveObject(final long objectId, final int pageId,
			final OldMapperPage mapperPage, final OldTypeManager typeManager) {
		final OldDataPage p;
		if ((p = locateObjectBuffer(objectId, pageId, mapperPage)) == null) {
			return null;
		}
		return p.retrieve();
	}

	/**
	 * The hinted page is tried first, then the mapper page location. Returns null when neither
	 * holds the object.
	 */
	OldDataPage locateObjectBuffer(final long objectId, final int pageId,
			final OldMapperPage mapperPage) {
		OldDataPage p = null;

		// Find the object data using the referenced page id
		if (pageId != 0) {
			try {
				p = (OldDataPage) m_dataStore.openPage(pageId);
			} catch (RuntimeException e) {
				// nothing
			}
		}

		// Try the referenced data page
		if (p == null || !p.locateObjectBuffer(objectId)) {
			// fall back to the mapper page location when
			// 1. The data page is corrupted
			// 2. The object is in a different data page

			if (mapperPage == null) {
				return null;
			} else {
				final int sourcePageId = mapperPage
						.getLocation(objectId);

				try {
					final OldPage page = m_dataStore.openPage(sourcePageId);
					// A mapper location that is not a data page yields null.
					if (page instanceof OldDataPage) {
						p = (OldDataPage) page;
						if (p.locateObjectBuffer(objectId)) {
							return p;
						}
					}
				} catch (ClassCastException e) {					
					// nothing					
				}
			}

			return null;
		}

		return p;
	}

	public byte[] retrieveVersion(final int versionId, final int pageId) {
		// Unlike object lookup, a missing class version throws instead of returning null.
		return locateVersionBuffer(versionId, pageId).retrieve();
	}

	private OldDataPage locateVersionBuffer(final int versionId, final int pageId) {
		final OldDataPage p = (OldDataPage) m_dataStore.openPage(pageId);
		if (p == null || !p.locateVersionBuffer(versionId)) {
			throw new RuntimeException("Class Version #" + versionId + " cannot be found.");
		}
		return p;
	}
}

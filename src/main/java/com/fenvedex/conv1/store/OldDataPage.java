package com.fenvedex.conv1.store;

/**
 * A page that holds stored records: class versions and objects.
 */
public interface OldDataPage {

	/** Returns true if the page holds the object, which then becomes the current record. */
	boolean locateObjectBuffer(long objectId);

	/** Returns true if the page holds the class version, which then becomes the current record. */
	boolean locateVersionBuffer(int versionId);

	/** Returns the page id (4 bytes) followed by the current record without its length. */
	byte[] retrieve();
}

package com.fenvedex.conv1.store;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.type.OldTypeManager;

/**
 * A data page holding one record too large for a single page (page type 9). Its content is the
 * record without a length: the object id followed by the body.
 */
public final class OldDataMultiPage extends OldMultiPage implements OldDataPage {

	public boolean locateObjectBuffer(final long objectId) {
		return new OldBuffer(getContent(), 0).readCompressedULong2() == objectId;
	}

	public boolean locateVersionBuffer(final int versionId) {
		// A class version record has object id 0, followed by its version id.
		final OldBuffer b = new OldBuffer(getContent(), 0);
		return b.readCompressedULong2() == 0 && b.readInt() == versionId;
	}

	public byte[] retrieve() {
		final byte[] content = getContent();
		final byte[] data = new byte[content.length + 4];
		writeInt(data, 0, m_pageId);
		System.arraycopy(content, 0, data, 4, content.length);
		return data;
	}

	public void convertObjects(final ConvertManager convertManager, final OldTypeManager typeManager) {
		OldDataSinglePage.convertRecord(new OldBuffer(getContent(), 0), convertManager, typeManager);
	}
}

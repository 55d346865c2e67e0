/*
 * Skips or converts a stored collection: a compressed element count, an extra byte array for type
 * id 30, then that many elements, each handled in turn by the type manager or the convert manager.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

public final class OldCollectionTypeInfo extends OldMutableTypeInfo {

    public OldCollectionTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        super(typeManager, className, typeId);
    }

    public void skipElement(OldBuffer buffer) {
        int iLen = buffer.readCompressedUInt();

        if (m_typeId == 30) {
            buffer.skipByteArray();
        }

        while (iLen-- > 0) {
            m_typeManager.skipElement(buffer);
        }
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {

        int iLength = buffer.readCompressedUInt();

        if (m_typeId == 30) {
            buffer.skipByteArray();
        }

        // An empty collection is written in the short form when tryWritingEmpty can encode the new
        // type id. Otherwise it falls through to the full form with a count of 0.
        if (iLength == 0 && tryWritingEmpty(conv, writer)) {
            return;
        }

        // The position returned by k() is passed back to ac once all the elements have been
        // written.
        int sPos = writer.k();

        writer.w(0);
        writer.H(conv.getNewType(getClassName()).getId());
        writer.F(iLength);

        while (iLength-- > 0) {
            conv.convertElement(buffer, false, writer);
        }

        writer.ac(sPos);
    }
}

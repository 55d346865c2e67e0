/*
 * Skips or converts a stored map: a compressed entry count, an extra byte array for type id 33,
 * then a key element followed by a value element for each entry.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

public final class OldMapTypeInfo extends OldMutableTypeInfo {

    public OldMapTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        super(typeManager, className, typeId);
    }

    public void skipElement(OldBuffer buffer) {
        // The count is doubled because each entry stores two elements, so 3 entries mean 6 skips.
        int iLen = buffer.readCompressedUInt() << 1;

        if (m_typeId == 33) {
            buffer.skipByteArray();
        }

        while (iLen-- > 0) {
            m_typeManager.skipElement(buffer);
        }
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {

        int iLength = buffer.readCompressedUInt();

        if (m_typeId == 33) {
            buffer.skipByteArray();
        }

        if (iLength == 0 && tryWritingEmpty(conv, writer)) {
            return;
        }

        int sPos = writer.k();

        writer.w(0);
        writer.H(conv.getNewType(getClassName()).getId());
        // The count written here is the number of entries, not elements; the loop below converts
        // two elements per entry.
        writer.F(iLength);

        while (iLength-- > 0) {
            conv.convertElement(buffer, false, writer);
            conv.convertElement(buffer, false, writer);
        }

        writer.ac(sPos);
    }
}

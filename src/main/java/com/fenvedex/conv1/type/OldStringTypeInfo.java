package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

/**
 * Type information of java.lang.String, for both the ASCII (9) and the ASCII/UTF (10) type ids.
 */
public final class OldStringTypeInfo extends OldTypeInfo {

    public OldStringTypeInfo(OldTypeManager typeManager, int typeId) {
        super(typeManager, String.class, typeId);
    }

    public void skipElement(OldBuffer buffer) {
        buffer.skipString();
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        writer.writeStringValue(buffer.readString());
    }
}

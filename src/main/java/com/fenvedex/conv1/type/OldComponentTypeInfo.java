package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

/**
 * Type information of the component of an object array, java.lang.Object (36), or of a system
 * class that has no type id of its own. Only its arrays hold values.
 */
public final class OldComponentTypeInfo extends OldTypeInfo {

    public OldComponentTypeInfo(OldTypeManager typeManager, Class cls, int typeId) {
        super(typeManager, cls, typeId);
    }

    public OldComponentTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        super(typeManager, className, typeId);
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        throw new RuntimeException("Internal Exception");
    }
}

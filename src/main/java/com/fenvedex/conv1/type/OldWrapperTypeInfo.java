package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.o.TYW;

import java.lang.reflect.Array;

/**
 * Type information of a primitive wrapper class, such as java.lang.Integer. A value is stored as
 * its primitive field is.
 */
public final class OldWrapperTypeInfo extends OldTypeInfo {

    public OldWrapperTypeInfo(OldTypeManager typeManager, int primitiveCode, int typeId) {
        // The element of a new primitive array, boxed by Array.get, is of the wrapper class.
        super(typeManager, Array.get(Array.newInstance(OldUtils.getPrimitiveClass(primitiveCode), 1), 0).getClass(),
                typeId);
        m_primitiveCode = primitiveCode;
    }

    public void skipElement(OldBuffer buffer) {
        skipPrimitive(m_primitiveCode, buffer);
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        convertPrimitive(m_primitiveCode, buffer, conv, writer);
    }
}

package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.o.TYW;

import java.lang.reflect.Array;

/**
 * Type information of a primitive type, such as int.
 */
public final class OldPrimitiveTypeInfo extends OldTypeInfo {

    public OldPrimitiveTypeInfo(OldTypeManager typeManager, int primitiveCode, int typeId) {
        super(typeManager, OldUtils.getPrimitiveClass(primitiveCode), typeId);
        m_primitiveCode = primitiveCode;
    }

    public void skipElement(OldBuffer buffer) {
        skipPrimitive(m_primitiveCode, buffer);
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        convertPrimitive(m_primitiveCode, buffer, conv, writer);
    }

    protected OldArrayTypeInfo createArrayTypeInfo() {
        // The array is named as the JVM names it, e.g. [I for int.
        String name = Array.newInstance(getTypeClass(), 0).getClass().getName();
        return new OldPrmArrayTypeInfo(m_typeManager, name, m_primitiveCode, this);
    }
}

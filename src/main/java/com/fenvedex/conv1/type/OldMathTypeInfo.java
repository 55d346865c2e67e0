package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Type information of java.math.BigInteger (16), stored as a byte array, and java.math.BigDecimal
 * (17), stored as the byte array of its unscaled value and then its scale.
 */
public final class OldMathTypeInfo extends OldTypeInfo {

    public OldMathTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        super(typeManager, className, typeId);
    }

    public void skipElement(OldBuffer buffer) {
        buffer.skipByteArray();
        if (m_typeId == 17) {
            buffer.skipCompressedUNum();
        }
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        BigInteger unscaled = new BigInteger(buffer.readByteArray());
        Object value = (m_typeId == 17) ? new BigDecimal(unscaled, buffer.readCompressedUInt()) : unscaled;
        writer.writeElement(conv.getNewTypeManager().af(), value);
    }
}

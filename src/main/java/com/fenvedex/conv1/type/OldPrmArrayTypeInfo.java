/*
 * Converts arrays of primitives. The primitive code fixed at construction decides how each element
 * is read, so the count, the skip widths in skipPrimitive and the read calls must all agree. The
 * whole array is rebuilt in memory and written as one element.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.TYW;
import com.fenvedex.o.UTY;

public final class OldPrmArrayTypeInfo extends OldArrayTypeInfo {

    public OldPrmArrayTypeInfo(OldTypeManager typeManager, String className, int primitiveCode,
            OldTypeInfo componentTypeInfo) {
        super(typeManager, className, componentTypeInfo);

        // Set after super, which needs only the component type info. Both skipElement and
        // convertObject switch on this code.
        m_primitiveCode = primitiveCode;
    }

    public void skipElement(OldBuffer oldBuffer) {
        int iLen = oldBuffer.readCompressedUInt();
        while (iLen-- > 0) {
            skipPrimitive(m_primitiveCode, oldBuffer);
        }
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        int iLen = buffer.readCompressedUInt();

        if (iLen == 0 && tryWritingEmpty(conv, writer)) {
            return;
        }

        UTY primArrayType = conv.getNewTypeManager().af();
        // Code 4 is a compressed int and 5 a compressed long; 1 is byte, 2 char, 3 short, 6 float,
        // 7 double and 12 boolean. Any other code throws. These match the widths in skipPrimitive,
        // so skipping and converting consume the same bytes.
        switch (m_primitiveCode) {
        case 4: {
            int[] integers = new int[iLen];
            for (int i = 0; i < iLen; i++) {
                integers[i] = buffer.readCompressedInt();
            }
            writer.writeElement(primArrayType, integers);
            break;
        }

        case 5: {
            long[] longs = new long[iLen];
            for (int i = 0; i < iLen; i++) {
                longs[i] = buffer.readCompressedLong();
            }
            writer.writeElement(primArrayType, longs);
            break;
        }

        case 1: {
            byte[] bytes = new byte[iLen];
            for (int i = 0; i < iLen; i++) {
                bytes[i] = buffer.readByte();
            }
            writer.writeElement(primArrayType, bytes);
            break;
        }

        case 2: {
            char[] chars = new char[iLen];
            for (int i = 0; i < iLen; i++) {
                chars[i] = buffer.readChar();
            }
            writer.writeElement(primArrayType, chars);
            break;
        }

        case 3: {
            short[] shorts = new short[iLen];
            for (int i = 0; i < iLen; i++) {
                // The value is narrowed to short, which drops any bits above the low 16.
                shorts[i] = (short) buffer.readShort();
            }
            writer.writeElement(primArrayType, shorts);
            break;
        }

        case 6: {
            float[] floats = new float[iLen];
            for (int i = 0; i < iLen; i++) {
                floats[i] = buffer.readFloat();
            }
            writer.writeElement(primArrayType, floats);
            break;
        }

        case 7: {
            double[] doubles = new double[iLen];
            for (int i = 0; i < iLen; i++) {
                doubles[i] = buffer.readDouble();
            }
            writer.writeElement(primArrayType, doubles);
            break;
        }

        case 12: {
            boolean[] booleans = new boolean[iLen];
            for (int i = 0; i < iLen; i++) {
                booleans[i] = buffer.readBoolean();
            }
            writer.writeElement(primArrayType, booleans);
            break;
        }

        default:
            throw new RuntimeException("Internal Exception");
        }
    }
}

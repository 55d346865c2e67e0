/*
 * Converts arrays whose elements are objects or nested arrays. A compressed length gives the
 * element count, and the managers skip or convert each element. The array type that is written is
 * rebuilt as a Class from this type info's descriptor-style class name.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.InternalException;
import com.fenvedex.o.STH;
import com.fenvedex.o.TYM;
import com.fenvedex.o.TYW;

import java.lang.reflect.Array;

public final class OldObjArrayTypeInfo extends OldArrayTypeInfo {

    public OldObjArrayTypeInfo(OldTypeManager typeManager, String className, OldTypeInfo componentTypeInfo) {
        super(typeManager, className, componentTypeInfo);
    }

    public void skipElement(OldBuffer buffer) {
        int iLen = buffer.readCompressedUInt();
        while (iLen-- > 0) {
            m_typeManager.skipElement(buffer);
        }
    }

    public void convertObject(OldBuffer buffer, boolean isUserField, ConvertManager conv, TYW writer) {
        int iLength = buffer.readCompressedUInt();

        if (iLength == 0 && tryWritingEmpty(conv, writer)) {
            return;
        }

        int sPos = writer.k();

        writer.w(0);

        TYM types = conv.getNewTypeManager();
        
        // Leading '[' marks are stripped and counted. The element class is then found and wrapped
        // once per mark. For "[[I", dim is 2 and 'I' gives int, which becomes int[] and then
        // int[][].
        String name = getClassName();
        int dim = 0;
        while (name.startsWith("[")) {
            name = STH.f(name, 1);
            dim++;
        }
        
        Class cls;
        if (name.startsWith("L")) {
            // Drops the leading 'L' and the trailing ';' to leave the plain class name.
            name = STH.g(name, 1, name.length() - 1);
            cls = types.at(name);
        } else {
            char sCh = name.charAt(0);
            cls = getPrimitiveType(sCh);
        }
        
        while (dim-- > 0) {
            cls = Array.newInstance(cls, 0).getClass();
        }
        
        writer.H(types.ak(cls).getId());
        writer.F(iLength);

        while (iLength-- > 0) {
            conv.convertElement(buffer, false, writer);
        }

        writer.ac(sPos);
    }

    /**
     * Maps a JVM descriptor letter to its primitive class; any other letter throws
     * InternalException.
     */
    private Class getPrimitiveType(char sCh) {
        switch (sCh) {
        case 'I':
            return int.class;
            
        case 'J':
            return long.class;
            
        case 'Z':
            return boolean.class;
            
        case 'B':
            return byte.class;
            
        case 'C':
            return char.class;
            
        case 'S':
            return short.class;
            
        case 'F':
            return float.class;
            
        case 'D':
            return double.class;
        }
        
        throw new InternalException();
    }
}

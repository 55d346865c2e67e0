/*
 * Reads one persistent field's metadata record from an OldBuffer and maps it to an MDF field
 * descriptor for the converted schema. The constructor reads the record in a fixed order and
 * discards the parts it does not keep, so the buffer ends up at the start of the next record.
 * setMiscFlags turns one int of bit flags into the primitive code, the null-forbidden flag and
 * three three-state embedded settings. convert then derives a level, an option mask and a type
 * reference from these values. The new field index is set later by the declaring type.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldUtils;
import com.fenvedex.o.CTR;
import com.fenvedex.o.MDF;
import com.fenvedex.o.MTH;
import com.fenvedex.o.MTR;
import com.fenvedex.o.STR;
import com.fenvedex.o.TRF;
import com.fenvedex.o.UTR;
import com.fenvedex.o.VUT;

import java.util.Collection;
import java.util.Map;

/**
 * The persistent user type's field metadata
 */
public final class OldUserFieldInfo {
    private int m_fieldIndex;
    /**
     * Stays 0 until setNewFieldIndex is called.
     */
    private int m_newFieldIndex;
    private String m_name;
    private String m_typeName;
    /**
     * Nonzero only when bit 0x100 of the misc flags is set; 0 means a non-primitive type.
     */
    private int m_primitiveCode;
    private byte m_flags; // 4 - not persistent, 5 - default fetch group
    private boolean m_isNullForbidden;
    /**
     * Null means bit 0x0400 was set; otherwise bit 0x0800 chooses TRUE or FALSE.
     */
    private Boolean m_embedded;
    private Boolean m_elementEmbedded;
    private Boolean m_keyEmbedded;

    /**
     * Creates a new field metadata for a class by reading the data from a
     * buffer
     * 
     * @param fieldIndex
     *            the index of the field, zero-based
     * @param buffer
     *            the source buffer
     * @param ti
     *            the declaring type
     */
    OldUserFieldInfo(int fieldIndex, OldBuffer buffer, OldUserTypeInfo ti) {
        m_fieldIndex = fieldIndex;
        readFromBuffer(buffer);
    }

    public int getFieldIndex() {
        return m_fieldIndex;
    }

    public void setNewFieldIndex(int newFieldIndex) {
        m_newFieldIndex = newFieldIndex;
    }

    public int getNewFieldIndex() {
        return m_newFieldIndex;
    }

    public String getName() {
        return m_name;
    }

    public String getTypeName() {
        return m_typeName;
    }

    public int getPrimitiveCode() {
        return m_primitiveCode;
    }

    public boolean isPersistent() {
        return m_flags != (byte) 4;
    }

    public boolean isPrimitiveOrString() {
        return m_primitiveCode != 0 || "java.lang.String".equals(m_typeName);
    }

    public boolean isInDefaultFetchGroup() {
        return m_flags == (byte) 5;
    }

    /**
     * Read persistent field metadata from a buffer
     * 
     * @param buffer
     *            the source buffer
     */
    void readFromBuffer(OldBuffer buffer) {
        m_name = buffer.readString();
        m_typeName = buffer.readString();
        // The two unnamed strings and the four skipped bytes must still be consumed so the next
        // field record is read from the right position.
        buffer.readString();
        buffer.readString();
        m_flags = buffer.readByte();
        setMiscFlags(buffer.readInt());
        buffer.skip(4);
    }

    private void setMiscFlags(int flags) {
        if ((flags & 0x100) != 0) { // primitive type
            // Needs m_typeName, so it must run after the type name has been read.
            m_primitiveCode = OldUtils.forName(m_typeName, false);
        }
        // Example: flags 0x0800 gives TRUE, 0x0C00 gives null because the 0x0400 test comes first,
        // and 0 gives FALSE.
        m_embedded = ((flags & 0x0400) != 0) ? null : ((flags & 0x0800) != 0) ? Boolean.TRUE : Boolean.FALSE;
        m_elementEmbedded = ((flags & 0x1000) != 0) ? null : ((flags & 0x2000) != 0) ? Boolean.TRUE : Boolean.FALSE;
        m_keyEmbedded = ((flags & 0x4000) != 0) ? null : ((flags & 0x8000) != 0) ? Boolean.TRUE : Boolean.FALSE;
        m_isNullForbidden = (flags & 1) != 0;
    }

    public MDF convert(ConvertManager cm) {
        // Level 3 for persistent fields, 5 when the flags byte is 4.
        int lev = isPersistent() ? 3 : 5;
        int opt = 0;
        if (isInDefaultFetchGroup()) {
            opt |= 0x10;
        }
        // Only whether a setting exists matters, not its value; a field-level setting hides the
        // element and key settings. Example: m_embedded null, element FALSE, key TRUE gives opt
        // 0x300.
        if (m_embedded != null) {
            opt |= 0x100;
        } else {
            if (m_elementEmbedded != null) {
                opt |= 0x100;
            }
            if (m_keyEmbedded != null) {
                opt |= 0x200;
            }
        }
        if (m_isNullForbidden) {
            opt |= 4;
        }
        TRF trf;
        // Array type names start with "[" and are referenced as Object.
        if (m_typeName.startsWith("[")) {
            trf = TRF.b(Object.class);
        } else if (m_primitiveCode != 0) {
            Class c = OldUtils.getPrimitiveClass(m_primitiveCode);
            trf = new STR(c, VUT.h(c));
        } else if (m_typeName.startsWith("java.")) {
            try {
                Class fc = Class.forName(m_typeName);
                if (Collection.class.isAssignableFrom(fc)) {
                    int vecType = MTH.f(fc);
                    trf = new CTR(vecType, null);
                } else if (Map.class.isAssignableFrom(fc)) {
                    int mapType = MTH.f(fc);
                    trf = new MTR(mapType, null, null);
                } else if (m_typeName.startsWith("java.lang.")) {
                    trf = TRF.b(fc);
                } else {
                    trf = TRF.b(Object.class);
                }
            } catch (ClassNotFoundException e) {
                trf = TRF.b(Object.class);
            }
        } else {
            // Any other name is referenced by name, without loading the class.
            trf = new UTR(m_typeName);
        }
        return new MDF(getName(), trf, lev, opt, null, null);
    }
}

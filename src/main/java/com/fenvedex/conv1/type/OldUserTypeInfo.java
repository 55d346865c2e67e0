/*
 * Holds one persistent class's metadata as read from an old database record, including the fields
 * it inherits, and converts both the class definition and its stored objects to the new format.
 * The constructor calls readVersion, which loads the super type before reading fields, so the
 * field array begins with the super type's fields. convertType builds a TDF with flags, super
 * class, declared fields and index definitions, and it assigns the new field indexes.
 * convertObject rewrites one stored object through a TYW writer. When the type is not up to date,
 * it first upgrades the bytes with a lazily created OldUpgradeProgram and then hands them to the
 * target type.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.o.ALS;
import com.fenvedex.o.IXD;
import com.fenvedex.o.MDF;
import com.fenvedex.o.STH;
import com.fenvedex.o.TDF;
import com.fenvedex.o.TYW;

/**
 * Type Information of a persistent user class
 */
public final class OldUserTypeInfo extends OldTypeInfo {
    private OldUserTypeInfo m_superTypeInfo;
    public int m_oldTypeId;
    private boolean m_isUpToDate;
    private boolean m_isAbstract;
    private boolean m_hasExtent;
    private String[] m_indexPaths;
    /**
     * Inherited fields come first, at positions 0 to superCount-1, as the same objects the super
     * type holds; declared fields follow.
     */
    private OldUserFieldInfo[] m_fields;
    /**
     * In convertObject, entry i is the field whose value is i-th in the stored data.
     */
    private int[] m_persistentFieldIndexes;
    /**
     * One code per stored field, used by skipElement.
     */
    private byte[] m_jumpCodes;
    private int[] m_fieldWritingPos;

    private OldUpgradeProgram m_upgradeProgram;

    /**
     * Creates a new user type information object by reading an Type information
     * entry from an odb
     * 
     * @param buffer
     *            the source buffer
     */
    OldUserTypeInfo(OldBuffer buffer, OldTypeManager typeManager, boolean isUpToDate) {
        // The class name and type id are filled in by readVersion.
        super(typeManager, (String) null, 0);
        readVersion(buffer);
        m_isUpToDate = isUpToDate;
    }

    public OldUserFieldInfo[] getFields() {
        return m_fields;
    }

    public int getVerFieldCount() {
        // Example: 5 fields in total with 3 inherited gives 2 declared ones, and getVerField(0)
        // returns m_fields[3].
        return m_fields.length - getSuperFieldCount();
    }

    public OldUserFieldInfo getVerField(int i) {
        return m_fields[i + getSuperFieldCount()];
    }

    public int getSuperFieldCount() {
        if (m_superTypeInfo == null)
            return 0;
        // The super type's array already includes its own inherited fields, so its length is the
        // whole inherited count.
        return m_superTypeInfo.m_fields.length;
    }

    public OldUserTypeInfo getSuperTypeInfo() {
        return m_superTypeInfo;
    }

    public boolean isUpToDate() {
        return m_isUpToDate;
    }

    public boolean isAbstract() {
        return m_isAbstract;
    }

    public boolean hasExtent() {
        return m_hasExtent;
    }

    public Class getTypeClass() {
        // Loaded on first use and cached in m_class.
        if (m_class == null) {
            m_class = m_typeManager.loadPersistentClass(getClassName());
        }
        return m_class;
    }

    /**
     * Reads a persistent class metadata from a buffer
     * 
     * @param buffer
     *            the source buffer
     */
    private void readVersion(OldBuffer buffer) {
        buffer.skip(4);
        // A nonzero value here is rejected as a bad format.
        if (buffer.readCompressedULong2() != 0) {
            throw new RuntimeException("Bad version buffer format");
        }

        setTypeId(buffer.readInt());
        int superTypeId = buffer.readInt();
        if (superTypeId != 0) {
            // load the super type while keeping the current buffer position
            int pos = buffer.getPos();
            // The super type id shifted left by 4 is the key passed to getTypeInfo; this must
            // happen before the fields are read, because getSuperFieldCount depends on
            // m_superTypeInfo.
            m_superTypeInfo = (OldUserTypeInfo) m_typeManager.getTypeInfo(superTypeId << 4);
            buffer.setPos(pos);
        }
        m_oldTypeId = buffer.readCompressedUInt();
        setClassName(buffer.readString());
        buffer.skipString();
        buffer.skipString();
        m_isAbstract = buffer.readBoolean();
        m_hasExtent = buffer.readBoolean();

        // Read the declared fields' definitions after the inherited ones
        int fieldCount = buffer.readCompressedUInt();
        int superCount = getSuperFieldCount();
        int totalCount = fieldCount + superCount;
        m_fields = new OldUserFieldInfo[totalCount];
        if (superCount > 0) {
            System.arraycopy(m_superTypeInfo.m_fields, 0, m_fields, 0, superCount);
        }
        for (int i = superCount; i < totalCount; i++) {
            // The field index passed is the absolute position in m_fields, counting inherited
            // fields.
            m_fields[i] = new OldUserFieldInfo(i, buffer, this);
        }

        m_persistentFieldIndexes = buffer.readUIntArray();
        // Values read without being kept are still consumed to keep the record layout aligned.
        buffer.readCompressedUInt();
        m_fieldWritingPos = buffer.readUIntArray();
        m_jumpCodes = buffer.readByteArray();
        buffer.readCompressedULong2();
        buffer.readBoolean();
        m_indexPaths = buffer.readStringArray();
        buffer.skip(8);
    }

    public boolean isAssignableFrom(OldTypeInfo type) {
        if (type == null) {
            return false;
        }
        // A different instance with the same class name also counts as assignable.
        if (type == this || type.getClassName().equals(getClassName())) {
            return true;
        }
        // When both classes are loaded, the check is left to the class-based test in the
        // superclass.
        if (m_class != null && type.m_class != null) {
            return super.isAssignableFrom(type);
        }
        if (!(type instanceof OldUserTypeInfo)) {
            return false;
        }
        // Otherwise it walks up the other type's super chain until a match is found or the chain
        // ends in null.
        return isAssignableFrom(((OldUserTypeInfo) type).getSuperTypeInfo());
    }

    /**
     * Returns the up to date version of this type
     * 
     * @return this type if it is up to date, otherwise the upgrade target type
     */
    public OldUserTypeInfo getUpToDateTypeInfo() {
        if (m_isUpToDate)
            return this;
        // Created once and shared with convertObject.
        if (m_upgradeProgram == null) {
            m_upgradeProgram = new OldUpgradeProgram(this);
        }
        return m_upgradeProgram.m_targetTypeInfo;
    }

    public int[] getPersistentFieldIndexes() {
        return m_persistentFieldIndexes;
    }
    
    public int[] getFieldWritingPos() {
        return m_fieldWritingPos;
    }

    public byte[] getJumpCodes() {
        return m_jumpCodes;
    }

    /**
     * An embedded object stores its fields by the jump codes; a non-primitive field (-4) is an
     * element with no field header.
     */
    public void skipElement(OldBuffer buffer) {
        // Plain field values are jumped over by code; an object element is skipped by the type
        // manager, which handles nested types.
        for (byte jumpCode : m_jumpCodes) {
            if (jumpCode != OldBuffer.JUMP_OBJECT) {
                buffer.jumpOnFieldValue(jumpCode);
            } else {
                m_typeManager.skipElement(buffer);
            }
        }
    }

    public TDF convertType(boolean hasData, ConvertManager cm) {
        TDF tdf = new TDF(getClassName());
        // Example: an abstract type without extent and with hasData false gets 0x800000 | 1 |
        // 0x80000 | 0x100 = 0x880101.
        int flags = 0x800000;
        // Both operands are evaluated (the operator is `|`, not `||`). Types with data, or
        // abstract ones, get bit 1; all others get bit 4.
        if (hasData | isAbstract()) {
            flags |= 1;
        } else {
            flags |= 4;
        }
        if (!hasExtent()) {
            flags |= 0x80000;
        }
        if (isAbstract()) {
            flags |= 0x100;
        }
        tdf.A(flags);
        if (m_superTypeInfo != null) {
            // The super class name is passed to both B and C.
            String fcn = m_superTypeInfo.getClassName();
            tdf.B(fcn);
            tdf.C(fcn);
        }
        int fieldCount = getVerFieldCount();
        MDF[] mdfs = new MDF[fieldCount];
        // New indexes continue after the super type's persistent fields. Example: with 3 inherited
        // persistent indexes, declared fields whose MDF reports u() get 3, 4 and so on; the others
        // keep 0.
        int newFieldIndex = m_superTypeInfo != null ? m_superTypeInfo.getPersistentFieldIndexes().length : 0;
        for (int i = 0; i < fieldCount; i++) {
            OldUserFieldInfo fi = getVerField(i);
            MDF mdf = fi.convert(cm);
            mdfs[i] = mdf;
            if (mdf.u()) {
                fi.setNewFieldIndex(newFieldIndex++);
            }
        }
        tdf.F(mdfs);
        ALS ixs = new ALS(4);
        for (String path : m_indexPaths) {
            boolean range = false;
            // A trailing "*" marks a range index.
            if (path.endsWith("*")) {
                range = true;
                path = STH.e(path, path.length() - 1);
            }
            if ("institutionNumber".equals(path) && "ca.archives.rdacs.model.Institution".equals(this.getClassName())) {
                continue; // skip the index on Institution.institutionNumber
            }
            ixs.c(new IXD(null, new String[] { path }, range));
        }
        if (!ixs.m()) {
            tdf.I(ixs);
        }
        return tdf;
    }

    public void convertObject(OldBuffer buffer, boolean splitEntity, ConvertManager cm, TYW writer) {
        if (!m_isUpToDate) {
            if (m_upgradeProgram == null) {
                m_upgradeProgram = new OldUpgradeProgram(this);
            }
            // The upgraded bytes are read from position 0; if the target were this type, the
            // delegation below would recurse without end, so that case throws.
            OldBuffer buffer2 = m_upgradeProgram.upgrade(buffer, splitEntity);
            buffer2.setPos(0);
            if (m_upgradeProgram.m_targetTypeInfo == this) {
                throw new RuntimeException("Internal Exception");
            }
            m_upgradeProgram.m_targetTypeInfo.convertObject(buffer2, splitEntity, cm, writer);
            return;
        }
        final int[] pfis = m_persistentFieldIndexes;
        final OldUserFieldInfo[] fis = m_fields;
        final int fieldCount = fis.length;
        // Fields are read in persistent order but written in field-index order. Each field is
        // written, copied out, and then the writer is rewound to index, so the space is reused.
        // pfis must have at least fieldCount entries.
        byte[][] fieldByteArrays = new byte[fieldCount][];
        // Start position of this object's output; each field is written here in turn and then
        // rewound.
        int index = writer.k();
        for (int i = 0; i < fieldCount; i++) {
            // Example: with pfis {2, 0, 1}, the first stored value belongs to field 2 and goes
            // into slot 2; the second loop then writes slots 0, 1 and 2 in order.
            OldUserFieldInfo fi = fis[pfis[i]];
            convertFieldValue(buffer, fi, splitEntity, cm, writer);
            int len = writer.k() - index;
            byte[] bytes = new byte[len];
            System.arraycopy(writer.i(), index, bytes, 0, len);
            fieldByteArrays[fi.getFieldIndex()] = bytes;
            writer.j(index);
        }
        // A whole object, unlike a split entity, is framed by a 0, the new type id and a 0 before
        // its fields, with ac(index) called after them.
        if (!splitEntity) {
            writer.w(0);
            writer.H(cm.getNewType(getClassName()).getId());
            writer.w(0);
        }
        for (int i = 0; i < fieldCount; i++) {
            writer.T(fieldByteArrays[i]);
        }
        if (!splitEntity) {
            writer.ac(index);
        }
    }

    private void convertFieldValue(OldBuffer buffer, OldUserFieldInfo fi, boolean splitEntity, ConvertManager cm,
            TYW writer) {
        // The path is popped in finally so pushes and pops stay balanced even when conversion
        // throws.
        cm.pushPath(fi.getName());
        try {
            // Any field that is neither primitive nor String is handed to cm.convertElement.
            if (!fi.isPrimitiveOrString()) {
                cm.convertElement(buffer, splitEntity, writer);
                return;
            }
            switch (fi.getPrimitiveCode()) {
            case 1:
                writer.writeSByteValue(buffer.readByte());
                return;
            case 2:
                writer.writeCharValue(buffer.readChar());
                return;
            case 3:
                writer.writeSInt16Value((short) buffer.readShort());
                return;
            case 4:
                writer.writeSInt32Value(buffer.readCompressedInt());
                return;
            case 5:
                writer.writeSInt64Value(buffer.readCompressedLong());
                return;
            case 6:
                writer.writeFloatValue(buffer.readFloat());
                return;
            case 7:
                writer.writeDoubleValue(buffer.readDouble());
                return;
            case 12:
                writer.writeBooleanValue(buffer.readBoolean());
                return;
            // Codes other than those listed, including 0 for a String field, are read and written
            // as strings.
            default:
                writer.writeStringValue(buffer.readString());
                return;
            }
        } finally {
            cm.popPath();
        }
    }
}

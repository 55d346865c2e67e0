/*
 * Base for stored type descriptions used when converting old data. Each one holds its class name,
 * resolves its Class on demand, and has a type id that also serves as its object id. Subclasses
 * read or skip one element from an OldBuffer and write it through the convert manager. An array
 * type info is created on demand for each component and cached in the type manager. It keeps the
 * component's id and differs from it only by the dimension in m_typeIdAndDim.
 */
package com.fenvedex.conv1.type;

import com.fenvedex.conv.ConvertManager;
import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.common.OldTypeCodes;
import com.fenvedex.conv1.value.OldValue;
import com.fenvedex.o.TYW;

public abstract class OldTypeInfo extends OldObjectRef implements Comparable, OldTypeIds, OldTypeCodes {

    protected OldTypeManager m_typeManager;

    private String m_className;

    protected Class m_class;

    protected int m_typeId;

    /**
     * The type id shifted left by 4, with the array dimension in the low 4 bits. Id 20 gives 320,
     * and a two-level array of it gives 322.
     */
    protected int m_typeIdAndDim;

    protected OldArrayTypeInfo m_arrayTypeInfo;

    protected int m_primitiveCode;

    private OldTypeInfo(OldTypeManager typeManager, int typeId) {
        m_typeManager = typeManager;

        // An id of 0 means the id is not yet assigned; setTypeId can be called later.
        if (typeId != 0) {
            setTypeId(typeId);
        }
    }

    protected OldTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        this(typeManager, typeId);
        m_className = className;
    }

    protected OldTypeInfo(OldTypeManager typeManager, Class cls, int typeId) {
        this(typeManager, typeId);
        m_class = cls;
        m_className = m_class.getName();
    }

    protected OldTypeInfo(OldTypeManager typeManager, Class cls, String className, int typeId) {
        this(typeManager, typeId);

        m_class = cls;
        m_className = className;
    }

    /**
     * Also pushes the id into a cached array type info, which passes it on to its own array type
     * info in turn. This keeps the component's id at every nesting level.
     */
    public void setTypeId(int typeId) {
        m_typeId = typeId;
        m_typeIdAndDim = typeId << 4;
        setObjectId(typeId);

        if (m_arrayTypeInfo != null) {
            m_arrayTypeInfo.setTypeId(m_typeId);
        }
    }

    public final int getTypeId() {
        return m_typeId;
    }

    /** Type infos are ordered by their type id and dimension. */
    public int compareTo(Object o) {
        return Integer.compare(m_typeIdAndDim, ((OldTypeInfo) o).m_typeIdAndDim);
    }

    public int getTypeCode() {
        return 13;
    }

    public int getArrayDim() {
        return 0;
    }

    public int getTypeIdAndDim() {
        return m_typeIdAndDim;
    }

    public boolean isUpToDate() {
        return true;
    }

    public final OldTypeManager getTypeManager() {
        return m_typeManager;
    }

    public final String getClassName() {
        return m_className;
    }

    public final void setClassName(String className) {
        m_className = className;
    }

    /**
     * Resolved once through the type manager. It may stay null, and isAssignableFrom then returns
     * false.
     */
    public Class getTypeClass() {
        if (m_class == null) {
            m_class = m_typeManager.findClass(m_className);
        }

        return m_class;
    }

    public String getPrintableType() {
        return m_className;
    }

    /**
     * Subclasses whose elements can appear in the buffer override this; the base version always
     * throws.
     */
    public void skipElement(OldBuffer buffer) {
        throw new RuntimeException("Internal Exception");
    }

    static void skipPrimitive(int primitiveCode, OldBuffer oldBuffer) {
        // Byte and boolean take one byte, char and short two, float four and double eight. Int and
        // long use compressed forms whose length varies.
        switch (primitiveCode) {
        case 12:
        case 1:
            oldBuffer.skip(1);
            break;

        case 2:
        case 3:
            oldBuffer.skip(2);
            break;

        case 4:
            oldBuffer.skipCompressedInt();
            break;

        case 6:
            oldBuffer.skip(4);
            break;

        case 5:
            oldBuffer.skipCompressedLong();
            break;

        case 7:
            oldBuffer.skip(8);
            break;

        default:
            throw new RuntimeException("Internal Exception");
        }
    }

    /**
     * Reads a value stored as a primitive field of the given code and writes it as an element.
     */
    static void convertPrimitive(int primitiveCode, OldBuffer oldBuffer, ConvertManager conv, TYW writer) {
        OldValue value = OldValue.constructValue(primitiveCode);
        value.readFromBuffer(oldBuffer);
        writer.writeElement(conv.getNewTypeManager().af(), value.get());
    }

    /**
     * Created on the first call and registered in the type manager's cache, so later calls and
     * setTypeId reach the same instance.
     */
    public final OldArrayTypeInfo getArrayTypeInfo() {
        if (m_arrayTypeInfo == null) {
            m_arrayTypeInfo = createArrayTypeInfo();
            m_typeManager.keepTypeInCache(m_arrayTypeInfo);
        }

        return m_arrayTypeInfo;
    }

    /**
     * For a plain class "Foo" the array name is "[LFoo;". Array types override this to prepend '['
     * to their own name.
     */
    protected OldArrayTypeInfo createArrayTypeInfo() {
        return new OldObjArrayTypeInfo(m_typeManager, "[L" + m_className + ";", this);
    }

    /**
     * The argument is compared with the combined id-and-dimension value. Otherwise only user type
     * infos are checked by class; a source of any other kind is not assignable.
     */
    public final boolean isAssignableFrom(int typeId) {

        if (typeId == getTypeIdAndDim()) {
            return true;
        }

        OldTypeInfo srcTypeInfo = m_typeManager.getTypeInfo(typeId);
        if (srcTypeInfo == null || !(srcTypeInfo instanceof OldUserTypeInfo)) {
            return false;
        }

        return isAssignableFrom(srcTypeInfo);
    }

    public boolean isAssignableFrom(OldTypeInfo srcTypeInfo) {
        if (srcTypeInfo == this) {
            return true;
        }

        Class expectedClass = getTypeClass();
        Class actualClass = srcTypeInfo.getTypeClass();

        if (expectedClass == null || actualClass == null) {
            return false;
        }

        return expectedClass.isAssignableFrom(actualClass);
    }

    public abstract void convertObject(OldBuffer oldBuffer, boolean isUserField, ConvertManager conv, TYW writer);

    final boolean tryWritingEmpty(ConvertManager conv, TYW writer) {
        int newTypeId = conv.getNewType(getClassName()).getId();

        // The marker gives the width of the new type id that follows: 103 for ids up to 255, 104
        // up to 65535. Larger ids return false and the caller writes the full form.
        if (newTypeId <= 255) {
            writer.w(103);
            writer.w(newTypeId);
            return true;
        } else if (newTypeId <= 65535) {
            writer.w(104);
            writer.x(newTypeId);
            return true;
        }

        return false;
    }
}

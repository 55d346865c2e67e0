/*
 * Type info for an array whose component is another type info. It shares the component's type id
 * and adds its own dimension into the low bits of m_typeIdAndDim, so a nested array counts one
 * level more than its component.
 */
package com.fenvedex.conv1.type;

public abstract class OldArrayTypeInfo extends OldTypeInfo {

    static final int ARRAY_HEADER_SIZE = 4;

    private OldTypeInfo m_componentTypeInfo;

    private int m_arrayDim;

    public OldArrayTypeInfo(OldTypeManager typeManager, String className, OldTypeInfo componentTypeInfo) {
        // The super constructor already calls the overriding setTypeId while m_arrayDim is still
        // 0, so the dimension is added here afterwards. A two-level array such as int[][] ends up
        // with dimension 2.
        super(typeManager, className, componentTypeInfo.getTypeId());

        m_componentTypeInfo = componentTypeInfo;
        m_arrayDim = 1;

        if (componentTypeInfo instanceof OldArrayTypeInfo) {
            m_arrayDim += ((OldArrayTypeInfo) componentTypeInfo).getArrayDim();
        }

        m_typeIdAndDim += m_arrayDim;
    }

    public void setTypeId(int typeId) {
        super.setTypeId(typeId);

        // The type id was shifted left by 4 in super, which leaves the low bits free for the
        // dimension.
        m_typeIdAndDim |= getArrayDim();
    }

    public final OldTypeInfo getComponentTypeInfo() {
        return m_componentTypeInfo;
    }

    public final int getArrayDim() {
        return m_arrayDim;
    }

    public final String getPrintableType() {
        return m_componentTypeInfo.getPrintableType() + "[]";
    }

    public final int getVerIdShortcut() {
        return -1;
    }

    protected OldArrayTypeInfo createArrayTypeInfo() {
        return new OldObjArrayTypeInfo(m_typeManager, "[" + getClassName(), this);
    }
}

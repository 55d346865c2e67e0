// Stand-in for the new store's type definition: what the type line of a built class shows.
package com.fenvedex.o;

import java.util.Arrays;
import java.util.StringJoiner;

public final class TDF {

    int m_flags;
    private String m_superName;
    private MDF[] m_fields = new MDF[0];
    private ALS m_indexes = new ALS(0);

    /** The class name is given again to TYM.h, so it is not kept here. */
    public TDF(String className) {
    }

    public void A(int flags) {
        m_flags = flags;
    }

    /** B and C both name the superclass. */
    public void B(String superName) {
        m_superName = superName;
    }

    public void C(String superName) {
        m_superName = superName;
    }

    public void F(MDF[] fields) {
        m_fields = fields;
    }

    public void I(ALS indexes) {
        m_indexes = indexes;
    }

    /** The superclass's name, or null. */
    public String U() {
        return m_superName;
    }

    public String toString() {
        StringJoiner indexes = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < m_indexes.l(); i++) {
            indexes.add(m_indexes.n(i).toString());
        }
        return "super=" + (m_superName == null ? "java.lang.Object" : m_superName)
                + " flags=" + Integer.toHexString(m_flags)
                + " entity=" + ((m_flags & 1) != 0)
                + " fields=" + Arrays.toString(m_fields)
                + " indexes=" + indexes;
    }
}

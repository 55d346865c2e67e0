// Stand-in for the new store's type manager: builds classes from type definitions (with ASM) and
// gives each class an OType, registering it on first sight with the next id from 1.
package com.fenvedex.o;

import com.fenvedex.spi.OType;

import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class TYM {

    private final MST m_store;
    private final ClassLoader m_classLoader;
    private final Loader m_loader;
    private final Definitions m_definitions = new Definitions();
    private final HashMap<Class<?>, OType> m_types = new HashMap<>();
    private final ArrayList<OType> m_typesById = new ArrayList<>();
    private final UTY m_elementType = new UTY();

    public TYM(MST store, ClassLoader classLoader, SCM scm, UNI unit, Object a, JPE jpe, boolean b) {
        m_store = store;
        m_classLoader = classLoader;
        m_loader = new Loader(classLoader);
    }

    /** Builds a public class of that name, extending the definition's superclass. */
    public Class<?> h(String className, TDF def, boolean b) {
        String superName = (def.U() == null) ? "java/lang/Object" : def.U().replace('.', '/');
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className.replace('.', '/'), null,
                superName, null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        return m_loader.define(className, cw.toByteArray());
    }

    public Definitions L() {
        return m_definitions;
    }

    /** The OType of a class; on first sight it gets the next id and the store writes its type line. */
    public OType ak(Class<?> cls) {
        OType type = m_types.get(cls);
        if (type == null) {
            TDF def = m_definitions.m_defs.get(cls);
            type = new OType(m_typesById.size() + 1, (def != null) && ((def.m_flags & 1) != 0));
            m_types.put(cls, type);
            m_typesById.add(type);
            m_store.line("type " + type.getId() + " " + cls.getName() + ((def == null) ? "" : " " + def));
        }
        return type;
    }

    public OType am(String className) {
        return ak(at(className));
    }

    public OType aj(int id) {
        return m_typesById.get(id - 1);
    }

    /** The class of that name, through the class loader given. */
    public Class<?> at(String className) {
        try {
            return Class.forName(className, false, m_classLoader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public UTY af() {
        return m_elementType;
    }

    /** The type definitions of the built classes. */
    public static final class Definitions {

        private final HashMap<Class<?>, TDF> m_defs = new HashMap<>();

        public void q(Class<?> cls, TDF def) {
            m_defs.put(cls, def);
        }
    }

    /** Defines the built classes; superclasses resolve through the parent, the loader given. */
    private static final class Loader extends ClassLoader {

        Loader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String className, byte[] bytes) {
            return defineClass(className, bytes, 0, bytes.length);
        }
    }
}

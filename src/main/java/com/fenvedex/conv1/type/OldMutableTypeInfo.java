package com.fenvedex.conv1.type;

/**
 * The base of the system types whose instances can change: collections, maps and dates.
 */
public abstract class OldMutableTypeInfo extends OldTypeInfo {

    protected OldMutableTypeInfo(OldTypeManager typeManager, String className, int typeId) {
        super(typeManager, className, typeId);
    }
}

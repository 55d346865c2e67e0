// Stand-in for the new store's reference writer.
package com.fenvedex.o;

public final class RFV {

    /** Writes ref(typeId:objectId). */
    public static void U(int typeId, SLV objectId, TYW writer) {
        writer.token("ref(" + typeId + ":" + objectId + ")");
    }
}

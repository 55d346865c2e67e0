// Stand-in for the new store's collection helper: the kind code of a collection or map class.
package com.fenvedex.o;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MTH {

    /** The kind names, indexed by the code that f gives. */
    static final String[] KINDS = { "List", "Set", "Collection", "Map" };

    public static int f(Class<?> cls) {
        if (Map.class.isAssignableFrom(cls)) {
            return 3;
        }
        if (List.class.isAssignableFrom(cls)) {
            return 0;
        }
        if (Set.class.isAssignableFrom(cls)) {
            return 1;
        }
        return 2;
    }
}

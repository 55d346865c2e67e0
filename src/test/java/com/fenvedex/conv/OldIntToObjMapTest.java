package com.fenvedex.conv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenvedex.conv1.common.OldIntToObjMap;

import org.junit.jupiter.api.Test;

/** The int map behind the type and class lookups keeps one value a key, as a Hashtable does. */
class OldIntToObjMapTest {

    @Test
    void puttingAKeyAgainReplacesItsValue() {
        OldIntToObjMap map = new OldIntToObjMap(0, 0.5f);
        for (int key : new int[] {5, -5, 5, 16}) {
            map.put(key, "v" + key);
        }
        map.put(5, "again");
        assertEquals(3, map.size());
        assertEquals("again", map.get(5));
        map.remove(5);
        assertNull(map.get(5));
        assertEquals("v-5", map.get(-5));
        assertEquals(2, map.size());
    }
}

/*
 * Builds an old-format store file for tests in two phases: the content methods only queue class
 * records, versions, objects, roots and page choices in memory, and write lays everything out into
 * pages. The content calls chain, and the shared data page counter decides which queued records
 * land on one page. A version must be added after the version it names as its super scheme, since
 * it copies that one's field types at once. write clears its page list first, so it can be called
 * again.
 */
package com.fenvedex.conv;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;
import com.fenvedex.conv1.store.OldFirstPage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Writes an old store file after old-format.md, with OldBuffer's own writers. Pages 0 to 4 are the fixed
 * ones; the data pages follow from 5 in the order used, then the large pages, further root pages and
 * mapper leaves (8-byte object ids, 4-byte page ids). The allocation bitmap sits at 256 of page 0.
 */
final class OldFileBuilder {

    /**
     * PRIMITIVES and JUMPS are matched by index: the type at index k gets JUMPS[k] as its jump
     * byte in a version record.
     */
    private static final List<String> PRIMITIVES = List.of("byte", "char", "short", "int", "long", "float", "double", "boolean");
    private static final byte[] JUMPS = {1, 2, 2, -1, -2, 4, 8, 1};

    /**
     * Page size in bytes; every page is this long and its id is its position in the file.
     */
    private final int p;
    /** OldFirstPage's own signature, read from the class. */
    String signature = signature();
    /**
     * Number of mapper leaves; an object goes into leaf (id >>> 6) % leafCount.
     */
    int leafCount = 1;
    /**
     * Root entries per root page before another root page is chained on.
     */
    int rootsPerPage = 1000;
    /** The index info of every class record: 8, none. */
    byte[] classIndex = {8};
    private final List<byte[]> pages = new ArrayList<>();
    private final List<Object[]> classes = new ArrayList<>(); // name, super, count, schemes
    private final Map<Integer, List<String>> fieldTypes = new HashMap<>();
    private final List<Object[]> records = new ArrayList<>(); // data page, id, version, bytes
    /**
     * Sorted by id, so large objects get their pages in ascending id order.
     */
    private final Map<Long, byte[]> large = new TreeMap<>();
    private final Map<String, Long> roots = new TreeMap<>();
    private final Set<Long> unmapped = new HashSet<>();
    private final Set<Integer> recovered = new HashSet<>();
    /**
     * An index counting data pages from 0, not a page id; write turns each index into a page id
     * when the index is first met.
     */
    private int dataPage;

    OldFileBuilder(int pageSize) {
        p = pageSize;
    }

    /**
     * Reads the private constant by reflection so the header carries exactly the signature
     * OldFirstPage holds.
     */
    private static String signature() {
        try {
            Field field = OldFirstPage.class.getDeclaredField("SIGNATURE");
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- content ----

    /** A class record; schemes[0] is the last version. */
    OldFileBuilder cls(String name, String superName, long objectCount, int... schemes) {
        // Classes go into the class manager in the order of these calls.
        classes.add(new Object[] {name, superName, objectCount, schemes});
        return this;
    }

    /** A class version; each field is "name:type". */
    OldFileBuilder version(int scheme, int superScheme, String className, String[] indexPaths, String... fields) {
        // Scheme 0 means no super; any other super scheme must already have been given to version,
        // or fieldTypes.get gives null and the copy throws NullPointerException.
        List<String> all = new ArrayList<>(superScheme == 0 ? List.of() : fieldTypes.get(superScheme));
        byte[] declared = w(b -> {
            b.writeCompressedUInt(fields.length);
            for (String f : fields) {
                String[] nt = f.split(":");
                b.writeString(nt[0]);
                b.writeString(nt[1]);
                b.writeString(null);
                b.writeString(null);
                b.writeByte(5);
                b.writeInt(PRIMITIVES.contains(nt[1]) ? 0x100 : 0x5400);
                b.writeInt(0);
            }
        });
        for (String f : fields) {
            all.add(f.split(":")[1]);
        }
        fieldTypes.put(scheme, all);
        // order lists fields as stored, here 0, 1, 2 and so on, inherited fields first; jumps
        // holds one byte per field, -3 for String and -4 for any other class.
        int[] order = new int[all.size()];
        byte[] jumps = new byte[all.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            int k = PRIMITIVES.indexOf(all.get(i));
            jumps[i] = k >= 0 ? JUMPS[k] : all.get(i).equals("java.lang.String") ? (byte) -3 : (byte) -4;
        }
        // Versions are queued with object id 0 and their scheme in the version slot; write uses
        // the 0 to tell them from objects.
        records.add(new Object[] {dataPage, 0L, scheme, cat(w(b -> {
            b.writeCompressedULong2(0);
            b.writeInt(scheme);
            b.writeInt(superScheme);
            b.writeCompressedUInt(0);
            b.writeString(className);
            b.writeString(null);
            b.writeString(null);
            b.writeBoolean(false);
            b.writeBoolean(true);
        }), declared, w(b -> {
            b.writeUIntArray(order);
            b.writeCompressedUInt(0);
            b.writeUIntArray(order);
            b.writeByteArray(jumps);
            b.writeCompressedULong2(0);
            b.writeBoolean(false);
            b.writeStringArray(indexPaths);
            b.writeLong(0);
        }))});
        return this;
    }

    /** An object on the current data page: its type, then its fields. */
    OldFileBuilder object(long id, int scheme, byte[]... fields) {
        records.add(new Object[] {dataPage, id, 0, body(id, scheme, fields)});
        return this;
    }

    /** An object alone on a large data page (type 9) and its continuation pages. */
    OldFileBuilder large(long id, int scheme, byte[]... fields) {
        large.put(id, body(id, scheme, fields));
        return this;
    }

    /** Starts a new data page for the next versions and objects. */
    OldFileBuilder nextDataPage() {
        dataPage++;
        return this;
    }

    OldFileBuilder root(String name, long id) {
        roots.put(name, id);
        return this;
    }

    /** Leaves the object out of the mapper. */
    OldFileBuilder unmap(long id) {
        unmapped.add(id);
        return this;
    }

    /** Moves the page's image to the recovery file and leaves zeros in its place. */
    OldFileBuilder recover(int pageId) {
        recovered.add(pageId);
        return this;
    }

    /**
     * An object body: its id, then its scheme as a type header with dimension 0, then its fields
     * joined as given.
     */
    private static byte[] body(long id, int scheme, byte[]... fields) {
        return cat(w(b -> {
            b.writeCompressedULong2(id);
            b.writeType(scheme, 0, false);
        }), cat(fields));
    }

    // ---- encodings ----

    static byte[] w(Consumer<OldBuffer> writes) {
        OldBuffer b = new OldBuffer(16);
        writes.accept(b);
        return Arrays.copyOf(b.getData(), b.getPos());
    }

    private static void put(OldBuffer b, byte[] bytes) {
        b.writeByteArray(bytes, 0, bytes.length);
    }

    static byte[] cat(byte[]... parts) {
        OldBuffer b = new OldBuffer(16);
        for (byte[] part : parts) {
            put(b, part);
        }
        return Arrays.copyOf(b.getData(), b.getPos());
    }

    /** An inline element: ~type, then its body. */
    static byte[] el(int type, int dim, byte[]... body) {
        return cat(w(b -> b.writeType(type, dim, true)), cat(body));
    }

    /** A reference element: type, then the object id. */
    static byte[] ref(int type, long id) {
        return w(b -> {
            b.writeType(type, 0, false);
            b.writeCompressedULong2(id);
        });
    }

    /** A count (compressed uint) followed by elements. */
    static byte[] n(int count, byte[]... elements) {
        return cat(w(b -> b.writeCompressedUInt(count)), cat(elements));
    }

    /** A stored field holding one element: a header of its length, then the element. */
    static byte[] field(byte[] element) {
        // Three header forms: up to 127 a single byte ~n; up to 20735 two bytes, 16 + (n >> 8)
        // then n, where 20735 >> 8 is 80 so the first byte goes up to 96; beyond that a 1 and then
        // n as a compressed uint.
        int n = element.length;
        return cat(w(b -> {
            if (n <= 127) {
                b.writeByte(~n);
            } else if (n <= 20735) {
                b.writeByte(16 + (n >> 8));
                b.writeByte(n);
            } else {
                b.writeByte(1);
                b.writeCompressedUInt(n);
            }
        }), element);
    }

    /** A stored field holding a bare object id: a header of minus its size, then the id. */
    static byte[] fieldRef(long id) {
        byte[] idBytes = w(b -> b.writeCompressedULong2(id));
        // The header 96 + size starts right above the highest two-byte length header, 96.
        return cat(new byte[] {(byte) (96 + idBytes.length)}, idBytes);
    }

    /** A length counting itself, as readShortLength reads it. */
    static byte[] withLength(byte[] record) {
        // The length counts the record plus its own bytes: a 126-byte record gives 127 in one
        // byte, while a 127-byte record gives 128, which needs two bytes and so becomes 129.
        int n = record.length + 1;
        if (n > 127) {
            n++;
        }
        int len = n;
        return cat(w(b -> {
            if (len <= 127) {
                b.writeByte(len);
            } else {
                b.writeShort(~len);
            }
        }), record);
    }

    // ---- pages ----

    private int alloc() {
        // Appends a zeroed page and returns its id.
        pages.add(new byte[p]);
        return pages.size() - 1;
    }

    /**
     * Puts the type in byte 0 and reservePos as an int at offset 2; the rest of the page is left
     * as it is.
     */
    private byte[] page(int id, int type, int reservePos) {
        byte[] page = pages.get(id);
        page[0] = (byte) type;
        OldBuffer.writeInt(page, 2, reservePos);
        return page;
    }

    /** Lays ext (extended offsets from 12 on) over the page and continuation pages of type 10. */
    private void multi(int id, int type, byte[] ext) {
        byte[] page = page(id, type, 0);
        int n = Math.min(ext.length, p - 12);
        System.arraycopy(ext, 0, page, 12, n);
        while (n < ext.length) {
            int next = alloc();
            OldBuffer.writeInt(page, 6, next);
            page = page(next, 10, 0);
            int k = Math.min(ext.length - n, p - 12);
            System.arraycopy(ext, n, page, 12, k);
            n += k;
        }
    }

    private static byte[] withInt(int v, byte[] rest) {
        return cat(w(b -> b.writeInt(v)), rest);
    }

    void write(Path file) throws IOException {
        pages.clear();
        for (int i = 0; i < 5; i++) {
            alloc();
        }
        Map<Integer, Integer> dataPages = new HashMap<>();
        Map<Long, Integer> location = new TreeMap<>();
        Map<Integer, Integer> versionPage = new HashMap<>();
        // Versions (id 0) come first by scheme, then objects by ascending id, so data pages are
        // allocated in that order of first use.
        records.sort((a, b) -> a[1].equals(b[1]) ? (Integer) a[2] - (Integer) b[2] : Long.compare((Long) a[1], (Long) b[1]));
        Map<Integer, OldBuffer> content = new TreeMap<>();
        for (Object[] r : records) {
            int id = dataPages.computeIfAbsent((Integer) r[0], k -> alloc());
            // Each record, prefixed with its self-counting length, is appended after offset 6 of
            // its page's buffer.
            put(content.computeIfAbsent(id, k -> new OldBuffer(new byte[p], 6)), withLength((byte[]) r[3]));
            if ((Long) r[1] == 0) {
                versionPage.put((Integer) r[2], id);
            } else {
                location.put((Long) r[1], id);
            }
        }
        // Data pages are type 8, with reservePos marking the end of their records.
        content.forEach((id, b) -> System.arraycopy(b.getData(), 6, page(id, 8, b.getPos()), 6, b.getPos() - 6));
        large.forEach((id, body) -> {
            int pageId = alloc();
            // A large page opens with the body's length as an int; continuation pages are type 10.
            multi(pageId, 9, withInt(body.length, body));
            location.put(id, pageId);
        });
        // root names: a B-tree over linked pages
        List<String> names = new ArrayList<>(roots.keySet());
        int rootPage = 3;
        // The i == 0 case writes page 3 even with no roots; with rootsPerPage 1000 and 2500 names,
        // page 3 and two more pages are linked.
        for (int i = 0; i < names.size() || i == 0; i += rootsPerPage) {
            OldBuffer b = new OldBuffer(new byte[p], 15);
            for (String name : names.subList(i, Math.min(names.size(), i + rootsPerPage))) {
                long id = roots.get(name);
                put(b, withLength(w(e -> {
                    e.writeString(name);
                    e.writeCompressedULong2(id);
                    // A root whose object is on no page gets page 0.
                    e.writeCompressedUInt2(location.getOrDefault(id, 0));
                })));
            }
            byte[] page = page(rootPage, 5, b.getPos());
            System.arraycopy(b.getData(), 15, page, 15, b.getPos() - 15);
            page[12] = 10;
            page[13] = 15;
            if (i + rootsPerPage < names.size()) {
                rootPage = alloc();
                OldBuffer.writeInt(page, 6, rootPage);
            }
        }
        // data manager
        byte[] dm = page(2, 7, 15);
        dm[12] = 10;
        dm[13] = 15;
        // mapper leaves (8-byte object ids, 4-byte page ids) and the mapper
        int emptyLeaf = alloc();
        page(emptyLeaf, 4, 16)[14] = 8;
        pages.get(emptyLeaf)[15] = 4;
        int[] leaves = new int[leafCount];
        Arrays.fill(leaves, emptyLeaf);
        Map<Integer, OldBuffer> entries = new TreeMap<>();
        location.forEach((id, pageId) -> {
            if (!unmapped.contains(id)) {
                // The id is cut to an int before the shift: with leafCount 4, id 200 goes to leaf
                // 3, and 1L << 40 cuts to 0 and goes to leaf 0.
                OldBuffer b = entries.computeIfAbsent(((int) (long) id >>> 6) % leafCount, k -> new OldBuffer(new byte[p], 16));
                b.writeLong(id);
                b.writeInt(pageId);
            }
        });
        // Entries are 12 bytes each from offset 16, an 8-byte id then a 4-byte page id, the sizes
        // bytes 14 and 15 hold.
        entries.forEach((leaf, b) -> {
            leaves[leaf] = alloc();
            byte[] page = page(leaves[leaf], 4, b.getPos());
            System.arraycopy(b.getData(), 16, page, 16, b.getPos() - 16);
            page[14] = 8;
            page[15] = 4;
        });
        // Page 4 holds the leaf count, then each leaf's page id, in leaf order.
        multi(4, 3, w(b -> {
            b.writeInt(leafCount);
            for (int leaf : leaves) {
                b.writeInt(leaf);
            }
        }));
        // class manager, format 1
        OldBuffer cm = new OldBuffer(64);
        cm.writeInt(0);
        cm.writeInt(1000);
        // After two fixed ints come the class count, the version count, one object count per
        // class, then one record per class.
        cm.writeInt(classes.size());
        cm.writeInt(versionPage.size());
        for (Object[] c : classes) {
            cm.writeLong((Long) c[2]);
        }
        for (Object[] c : classes) {
            int[] schemes = (int[]) c[3];
            OldObjectRef[] refs = new OldObjectRef[schemes.length];
            for (int i = 0; i < refs.length; i++) {
                // Each version ref pairs a scheme with the page of its version record, or 0 if no
                // version was given for it.
                refs[i] = new OldObjectRef(schemes[i], versionPage.getOrDefault(schemes[i], 0));
            }
            cm.writeByte(1);
            cm.writeString((String) c[0]);
            cm.writeString((String) c[1]);
            cm.writeCompressedUInt(0);
            cm.writeBoolean(false);
            cm.writeRefArray(refs);
            put(cm, classIndex);
            for (int i = 0; i < 4; i++) {
                cm.writeCompressedUInt(0);
            }
        }
        multi(1, 2, withInt(cm.getPos(), Arrays.copyOf(cm.getData(), cm.getPos())));
        // Set after multi, which writes only the type and reservePos bytes, so this byte stays.
        pages.get(1)[1] = 1;
        // first page: header, allocation bitmap at 256
        byte[] first = page(0, 1, 0);
        // Signature at 28, page size at 44, page count at 48, and at 136 the bitmap's offset 256.
        System.arraycopy(signature.getBytes(), 0, first, 28, signature.length());
        OldBuffer.writeInt(first, 44, p);
        OldBuffer.writeInt(first, 48, pages.size());
        OldBuffer.writeInt(first, 136, 256);
        // Runs after the last alloc, so every page is marked: page i sets bit i & 7 of byte 256 +
        // i / 8, so page 10 sets bit 2 of byte 257.
        for (int i = 0; i < pages.size(); i++) {
            first[256 + (i >>> 3)] |= 1 << (i & 7);
        }
        OldBuffer out = new OldBuffer(64);
        OldBuffer recovery = new OldBuffer(64);
        // The recovery image holds the count, then each recovered page's id and full image in page
        // order; the main file gets a zeroed page in its place.
        recovery.writeInt(recovered.size());
        for (int i = 0; i < pages.size(); i++) {
            if (recovered.contains(i)) {
                recovery.writeInt(i);
                put(recovery, pages.get(i));
                put(out, new byte[p]);
            } else {
                put(out, pages.get(i));
            }
        }
        Files.write(file, Arrays.copyOf(out.getData(), out.getPos()));
        // The recovery file is written next to the store file only when some page was recovered.
        if (!recovered.isEmpty()) {
            Files.write(file.resolveSibling(".$" + file.getFileName() + "$"), Arrays.copyOf(recovery.getData(), recovery.getPos()));
        }
    }
}

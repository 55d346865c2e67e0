/*
 * Each test builds an old store with OldFileBuilder and, except for the argument test, converts it
 * through convert. It then checks three results: the summary on standard output, the log on
 * standard error and the text lines of the new file. The first group covers what the converter
 * does: types, objects and roots, upgrading objects of older class versions, broken references,
 * refused arguments and headers, replay of a recovery file, and skipping bad objects. The second
 * group pins storage rules: linked root pages, index exclusions, the wider marker for type numbers
 * past 255, and mapper leaves.
 */
package com.fenvedex.conv;

import static com.fenvedex.conv.OldFileBuilder.el;
import static com.fenvedex.conv.OldFileBuilder.field;
import static com.fenvedex.conv.OldFileBuilder.fieldRef;
import static com.fenvedex.conv.OldFileBuilder.n;
import static com.fenvedex.conv.OldFileBuilder.ref;
import static com.fenvedex.conv.OldFileBuilder.w;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvedex.conv1.common.OldBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs ConvertManager.main on old files that OldFileBuilder writes. */
class ConvertManagerTest {

    /**
     * An empty index-name list, for versions that declare no indexes.
     */
    private static final String[] NONE = {};

    /**
     * JUnit fills this with a new temporary directory for each test, so files one test writes are
     * not seen by another.
     */
    @TempDir
    Path dir;

    /** Runs main; returns standard output, standard error and the new file. */
    private String[] convert(OldFileBuilder file, String... more) {
        // The store is always old.odb; filesThatAreNotOldStoresAreRefused writes this path itself
        // and passes a null builder.
        Path old = dir.resolve("old.odb");
        Path neu = dir.resolve("new.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The real streams are saved so that finally restores them even when main throws, which
        // the refusal tests depend on.
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        try {
            // A null builder leaves whatever is already at old.odb, or nothing, in place.
            if (file != null) {
                file.write(old);
            }
            // Captured as UTF-8, the same charset used to decode out and err below, so non-ASCII
            // text compares correctly.
            System.setOut(new PrintStream(out, true, UTF_8));
            System.setErr(new PrintStream(err, true, UTF_8));
            // The arguments are the old path, the new path, then any extra words such as verify.
            ConvertManager.main(Stream.concat(Stream.of(old.toString(), neu.toString()), Stream.of(more)).toArray(String[]::new));
            // Index 0 holds standard output, 1 standard error and 2 the new file's text.
            return new String[] {out.toString(UTF_8), err.toString(UTF_8), Files.readString(neu)};
        } catch (IOException e) {
            // Only IOException is wrapped; a RuntimeException from main passes through untouched
            // for assertThrows.
            throw new UncheckedIOException(e);
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
    }

    /**
     * The stored form of a string, used as a field's bytes.
     */
    private static byte[] str(String s) {
        return w(b -> b.writeString(s));
    }

    /**
     * The compressed stored form of an int, as int fields take it.
     */
    private static byte[] cint(int v) {
        return w(b -> b.writeCompressedInt(v));
    }

    /** A class t.A (scheme 65) with the given fields and objects of it on one data page. */
    private static OldFileBuilder classA(long count, String... fields) {
        return new OldFileBuilder(512).cls("t.A", "", count, 65).version(65, 0, "t.A", NONE, fields);
    }

    // ---- the jobs ----

    @Test
    void convertsClassesObjectsRootsAndTheLargestId() {
        // The numbers 0 to 699 joined by commas make 1990 digits plus 699 commas, 2689 characters,
        // which large stores as a record over more than one page.
        String bigName = IntStream.range(0, 700).mapToObj(Integer::toString).collect(Collectors.joining(","));
        // These three bytes come before the elements of every type 30 and 33 collection or map;
        // they never appear in the output.
        byte[] treeBytes = w(b -> b.writeByteArray(new byte[] {1, 2, 3}));
        // Class ids are t.Base 65, t.Person 66 (extending t.Base) and t.Addr 67; they become type
        // numbers 1, 2 and 3, and t.Addr comes out with entity=false.
        OldFileBuilder file = new OldFileBuilder(1024)
                .cls("t.Person", "t.Base", 1, 66).cls("t.Base", "", 2, 65).cls("t.Addr", "", 0, 67)
                .version(65, 0, "t.Base", new String[] {"name"}, "name:java.lang.String")
                .version(66, 65, "t.Person", new String[] {"l*"}, "b:byte", "c:char", "s:short", "i:int",
                        "l:long", "f:float", "d:double", "z:boolean", "a:java.lang.String", "u:java.lang.String",
                        "friend:t.Base", "addr:t.Addr", "home:t.Addr", "none:t.Base", "list:java.util.ArrayList",
                        "map:java.util.HashMap", "ints:[I", "grid:[[I", "objs:[Ljava.lang.Object;",
                        "objs2:[[Ljava.lang.Object;", "date:java.util.Date", "day:java.sql.Date", "time:java.sql.Time",
                        "stamp:java.sql.Timestamp", "loc:java.util.Locale")
                .version(67, 0, "t.Addr", NONE, "city:java.lang.String", "zip:int")
                .nextDataPage()
                .object(1, 66, str("Al"), w(b -> {
                    // The primitives in declaration order, each in its stored form: byte, char and
                    // short raw, int and long compressed, then float, double and boolean.
                    b.writeByte(-5);
                    b.writeChar('c');
                    b.writeShort(-300);
                    b.writeCompressedInt(100000);
                    // A long wider than 32 bits checks that all 64 bits survive compression; it
                    // prints as -5000000000L.
                    b.writeCompressedLong(-5000000000L);
                    b.writeFloat(1.5f);
                    b.writeDouble(-2.25);
                    b.writeBoolean(true);
                    b.writeString("abc");
                    // A Cyrillic letter and the euro sign exercise the UTF form of a string.
                    b.writeString("\u0436\u20ac");
                }), fieldRef(2), field(el(67, 0, str("Oslo"), cint(1234))), fieldRef(10), new byte[] {0},
                        field(el(27, 0, n(20, el(26, 0, n(1, el(5, 0, cint(7)))), el(26, 0, n(0)),
                                el(27, 0, n(1, el(9, 0, str("x")))), el(27, 0, n(0)),
                                el(28, 0, n(1, el(6, 0, w(b -> b.writeCompressedLong(8))))), el(28, 0, n(0)),
                                el(29, 0, n(1, el(4, 0, w(b -> b.writeShort(9))))), el(29, 0, n(0)),
                                el(30, 0, n(1, treeBytes, el(2, 0, new byte[] {10}))), el(30, 0, n(0, treeBytes)),
                                el(1, 0, new byte[] {1}), el(3, 0, w(b -> b.writeChar('q'))),
                                el(7, 0, w(b -> b.writeFloat(2.5f))), el(8, 0, w(b -> b.writeDouble(0.125))),
                                el(16, 0, w(b -> b.writeByteArray(new BigInteger("-12345678901234567890").toByteArray()))),
                                el(17, 0, w(b -> {
                                    // BigDecimal 3.14 as the unscaled value 314 with scale 2.
                                    b.writeByteArray(BigInteger.valueOf(314).toByteArray());
                                    b.writeCompressedUInt(2);
                                })), ref(65, 2), el(10, 0, str("\u0436")), new byte[] {0}, el(11, 0, str("fr"), str(""), str(""))))),
                        field(el(32, 0, n(5, el(9, 0, str("a")), el(31, 0, n(1, el(9, 0, str("k")), el(5, 0, cint(1)))),
                                el(9, 0, str("b")), el(31, 0, n(0)), el(9, 0, str("c")), el(32, 0, n(0)),
                                el(9, 0, str("d")), el(33, 0, n(1, treeBytes, el(9, 0, str("x")), el(17, 0,
                                        w(b -> b.writeByteArray(new byte[] {5})), cint(1)))),
                                el(9, 0, str("e")), el(33, 0, n(0, treeBytes))))),
                        field(el(22, 1, n(3, cint(1), cint(-2), cint(300)))),
                        field(el(22, 2, n(2, el(22, 1, n(2, cint(4), cint(5))), el(22, 1, n(0))))),
                        field(el(36, 1, n(2, el(9, 0, str("y")), ref(65, 2)))),
                        field(el(36, 2, n(1, el(36, 1, n(0))))),
                        field(el(12, 0, w(b -> b.writeCompressedLong(1000)))),
                        field(el(13, 0, w(b -> b.writeCompressedLong(86400000)))),
                        field(el(14, 0, w(b -> b.writeCompressedLong(3600000)))),
                        field(el(15, 0, w(b -> {
                            // The millis are 5000 and the nanos 123456789; the expected
                            // Timestamp(5123,123456789) adds the nanos' whole milliseconds, 123,
                            // to the time.
                            b.writeCompressedLong(5000);
                            b.writeCompressedUInt(123456789);
                        }))),
                        field(el(11, 0, str("en"), str("US"), str(""))))
                .object(2, 65, str("Bo"))
                .object(10, 67, str("Rome"), cint(5))
                .large(0x100000005L, 65, str(bigName))
                .root("alice", 1).root("big", 0x100000005L);
        // The optional third argument verify is accepted; nothing asserted below depends on it.
        String[] r = convert(file, "verify");
        // the first line printed is the header
        assertEquals(List.of(" 0MB (total)", "File has been converted successfully (Time: 0 seconds)"),
                r[0].replaceAll("\\d+ seconds", "0 seconds").lines().skip(1).collect(Collectors.toList()));
        // The new file lists type lines first, then objects and roots, and ends with two field
        // lines.
        List<String> lines = r[2].lines().collect(Collectors.toList());
        // Each field reads name:type:3:flags, with 110 for primitives and 10 otherwise; arrays,
        // dates and locales become Object, while ArrayList and HashMap become List and Map.
        assertEquals(List.of("type 1 t.Base super=java.lang.Object flags=800001 entity=true fields=[name:String:3:10] indexes=[name]",
                "type 2 t.Person super=t.Base flags=800001 entity=true fields=[b:byte:3:110, c:char:3:110, s:short:3:110, "
                        + "i:int:3:110, l:long:3:110, f:float:3:110, d:double:3:110, z:boolean:3:110, a:String:3:10, "
                        + "u:String:3:10, friend:t.Base:3:10, addr:t.Addr:3:10, home:t.Addr:3:10, none:t.Base:3:10, "
                        + "list:List:3:10, map:Map:3:10, ints:Object:3:10, grid:Object:3:10, objs:Object:3:10, "
                        + "objs2:Object:3:10, date:Object:3:10, day:Object:3:10, time:Object:3:10, stamp:Object:3:10, "
                        + "loc:Object:3:10] indexes=[l*]",
                "type 3 t.Addr super=java.lang.Object flags=800004 entity=false fields=[city:String:3:10, zip:int:3:110] indexes=[]"),
                lines.subList(0, 3));
        // Object 1 prints as type 2, id 1. home refers to object 10 of the non-entity t.Addr and
        // is written inline, like addr. @n gives a type number at its first use and #n an element
        // count. An empty collection prints 103 and its type number, so 103 5 is the empty Vector
        // of type @5. BigDecimal(0.5) is unscaled 5 with scale 1.
        assertTrue(lines.contains("object 2 1 0 0 \"Al\" (byte)-5 'c' (short)-300 100000 -5000000000L 1.5F -2.25D true \"abc\" "
                + "\"\u0436\u20ac\" ref(1:2) { @3 0 \"Oslo\" 1234 } { @3 0 \"Rome\" 5 } 0 { @4 #20 { @5 #1 Integer(7) } 103 5 "
                + "{ @4 #1 \"x\" } 103 4 { @6 #1 Long(8) } 103 6 { @7 #1 Short(9) } 103 7 { @8 #1 Byte(10) } 103 8 Boolean(true) "
                + "Character(q) Float(2.5) Double(0.125) BigInteger(-12345678901234567890) BigDecimal(3.14) ref(1:2) \"\u0436\" 0 "
                + "Locale(fr) } { @9 #5 \"a\" { @10 #1 \"k\" Integer(1) } \"b\" 103 10 \"c\" 103 9 \"d\" { @11 #1 \"x\" "
                + "BigDecimal(0.5) } \"e\" 103 11 } int[](1,-2,300) { @12 #2 int[](4,5) 103 13 } { @14 #2 \"y\" ref(1:2) } "
                + "{ @15 #1 103 14 } Date(1000) Date(86400000) Time(3600000) Timestamp(5123,123456789) Locale(en_US)"), r[2]);
        // The large object: type 1 (t.Base) and id 4294967301, which is 0x100000005.
        assertTrue(lines.contains("object 1 4294967301 0 0 \"" + bigName + "\""), r[2]);
        // Roots print their target as ref(type:id); the last two lines carry 5 and 1, the low and
        // high 32-bit halves of the largest id 0x100000005.
        assertEquals(List.of("root alice ref(2:1)", "root big ref(1:4294967301)", "field 22 5", "field 23 1"),
                lines.subList(lines.size() - 4, lines.size()));
    }

    /**
     * An object stored under version 70 is upgraded to the current version 71: fields kept by name
     * are cast to their new type, new fields get their zero or null, and dropped fields are
     * skipped.
     */
    @Test
    void objectsOfAnOlderVersionAreCastCopiedAndReset() {
        // t.V lists version 71 first; the object and both objects nested in it are stored under
        // 70.
        OldFileBuilder file = new OldFileBuilder(512).cls("t.V", "", 1, 71, 70)
                .version(70, 0, "t.V", NONE, "a:int", "b:short", "c:long", "d:java.lang.String", "r:t.V", "x:int")
                .version(71, 0, "t.V", NONE, "a:long", "e:int", "h:short", "b:double", "c:int", "d:java.lang.String",
                        "r:t.V", "g:java.lang.String")
                .object(1, 70, cint(7), w(b -> {
                    b.writeShort(-3);
                    // Field c holds 0x100000009; the cast to the new int type keeps the low 32
                    // bits, 9.
                    b.writeCompressedLong(0x100000009L);
                    b.writeString("keep");
                }), field(el(70, 0, cint(1), w(b -> { // an embedded object of the older version too
                    b.writeShort(2);
                    b.writeCompressedLong(3);
                    b.writeString("in");
                }), el(70, 0, cint(4), w(b -> { // which holds another embedded one
                    b.writeShort(5);
                    b.writeCompressedLong(6);
                    b.writeString("deep");
                }), new byte[] {0}, cint(8)), cint(5))), cint(42));
        String[] r = convert(file);
        // a 7 becomes 7L, e and h print 0 and (short)0, b -3 becomes -3.0D, c becomes 9 and g is
        // null. x (42 here, 5 and 8 in the nested objects) is gone, and the nested objects upgrade
        // the same way.
        assertTrue(r[2].contains("\nobject 1 1 0 0 7L 0 (short)0 -3.0D 9 \"keep\" { @1 0 1L 0 (short)0 2.0D 3 \"in\" { @1 0 4L 0 (short)0 5.0D 6 \"deep\" 0 null } null } null\n"), r[2]);
    }

    /**
     * References to the missing ids 99, 98 and 97 print as 0, and each is logged and counted for
     * its field.
     */
    @Test
    void brokenReferencesAreSummedUpAndLogged() {
        // Both ways of writing a reference are covered: fieldRef for p, and a ref element wrapped
        // in field for q.
        String[] r = convert(classA(2, "p:t.A", "q:t.A")
                .object(1, 65, fieldRef(99), field(ref(65, 98)))
                .object(2, 65, fieldRef(97), fieldRef(1)));
        // Object 2's q points at object 1, which exists, so it survives as ref(1:1).
        assertTrue(r[2].contains("\nobject 1 1 0 0 0 0\nobject 1 2 0 0 0 ref(1:1)\n"), r[2]);
        // p has 99 and 97 broken and q has 98, giving counts 2 and 1; a count of one uses the
        // singular.
        for (String line : new String[] {"Broken references have been found:", "  Type t.A, field \"p\" -> 2 broken references",
            "  Type t.A, field \"q\" -> 1 broken reference", "More information can be found in the log"}) {
            assertTrue(r[0].contains("\n" + line + "\n"), r[0]);
        }
        // One line per broken reference, as field@type#object -> missing id, in the order the
        // objects are converted.
        assertEquals("Broken ref: p@t.A#1 -> 99\nBroken ref: q@t.A#1 -> 98\nBroken ref: p@t.A#2 -> 97\n", r[1]);
    }

    /**
     * Runs in its own JVM on the current class path because the usage error ends the process with
     * exit code 1.
     */
    @Test
    void wrongArgumentsPrintTheUsageAndExitWith1() throws Exception {
        // Too few arguments, an unknown third word and a fourth argument are each refused.
        for (List<String> args : List.of(List.of("a"), List.of("a", "b", "check"), List.of("a", "b", "verify", "d"))) {
            Process p = new ProcessBuilder(Stream.concat(Stream.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), ConvertManager.class.getName()), args.stream())
                    .toArray(String[]::new)).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Standard error is read to its end before waitFor, so the child is never left stalled
            // writing to it.
            assertEquals("Usage: java -jar Converter.jar <old-db-file> <new-db-file>\n", new String(p.getErrorStream().readAllBytes()));
            assertEquals(1, p.waitFor());
        }
    }

    @Test
    void filesThatAreNotOldStoresAreRefused() throws IOException {
        // With nothing at old.odb the converter throws instead of printing.
        assertEquals("Database is not found", assertThrows(RuntimeException.class, () -> convert(null)).getMessage());
        // 1024 zero bytes exist on disk but are refused as a bad format.
        Files.write(dir.resolve("old.odb"), new byte[1024]);
        assertEquals("Bad ODB file format", assertThrows(RuntimeException.class, () -> convert(null)).getMessage());
        for (String version : new String[] {"0.99", "2.00", "x.00"}) {
            OldFileBuilder file = classA(0, "s:java.lang.String");
            // The signature keeps its first 12 characters and takes a new version after them;
            // 0.99, 2.00 and the non-numeric x.00 are each refused.
            file.signature = file.signature.substring(0, 12) + version;
            assertEquals("Invalid ODB file version", assertThrows(RuntimeException.class, () -> convert(file)).getMessage());
        }
        OldFileBuilder file = classA(0, "s:java.lang.String");
        // 1.99 passes, while 2.00 fails.
        file.signature = file.signature.substring(0, 12) + "1.99";
        assertTrue(convert(file)[0].contains("converted successfully"));
    }

    @Test
    void theRecoveryFileIsReplayedFirst() throws IOException {
        // recover(5) adds a recovery file; the object and root still come out as for a plain
        // store.
        String[] r = convert(classA(1, "s:java.lang.String").object(1, 65, str("saved")).root("r", 1).recover(5));
        assertTrue(r[2].endsWith("\nobject 1 1 0 0 \"saved\"\nroot r ref(1:1)\nfield 22 1\nfield 23 0\n"), r[2]);
        // After replay, the recovery file's first int reads 0.
        assertEquals(0, new OldBuffer(Files.readAllBytes(dir.resolve(".$old.odb$")), 0).readInt());
    }

    @Test
    void unexpectedAndFailingObjectsAreSkipped() {
        // Object 2 is removed from the mapper, object 3 has a field header the converter refuses,
        // and object 4 refers back to object 1.
        String[] r = convert(classA(4, "s:java.lang.String", "p:t.A")
                .object(1, 65, str("one"), new byte[] {0})
                .object(2, 65, str("two"), new byte[] {0}).unmap(2)
                .object(3, 65, str("three"), new byte[] {2}) // field header byte 2 is refused
                .object(4, 65, str("four"), fieldRef(1)));
        // Objects 2 and 3 leave no line, and object 4's reference to 1 stays intact.
        assertTrue(r[2].contains("\nobject 1 1 0 0 \"one\" 0\nobject 1 4 0 0 \"four\" ref(1:1)\nfield"), r[2]);
        // An object with no mapper entry is reported on standard error as type#id.
        assertTrue(r[1].contains("Unexpected object t.A#2\n"), r[1]);
        // An object that fails is reported on standard output as type:id.
        assertTrue(r[0].contains("Failed to convert object t.A:3\n"), r[0]);
    }

    // ---- the rules ----

    @Test
    void rootsAreFoundOverLinkedBTreePages() {
        OldFileBuilder file = classA(5, "s:java.lang.String");
        // With two roots per page, five roots spread over three linked B-tree pages holding 2, 2
        // and 1.
        file.rootsPerPage = 2;
        for (int i = 1; i <= 5; i++) {
            file.object(i, 65, str("o" + i)).root("r" + i, i);
        }
        // All five roots come out in order, so the walk follows every link to the last page.
        assertTrue(convert(file)[2].endsWith("\nroot r1 ref(1:1)\nroot r2 ref(1:2)\nroot r3 ref(1:3)\nroot r4 ref(1:4)\n"
                + "root r5 ref(1:5)\nfield 22 5\nfield 23 0\n"));
    }

    @Test
    void aClassIndexLeavesOutItsExcludedFields() {
        OldFileBuilder file = classA(1, "s:java.lang.String").object(1, 65, str("x"));
        file.classIndex = w(b -> { // a super index holding one excluded entry (8)
            b.writeByte(3);
            b.writeString("");
            b.writeString("");
            // The index names t.A, the class whose object follows.
            b.writeString("t.A");
            b.writeCompressedUInt(0);
            b.writeString("t.A");
            b.writeBoolean(false);
            b.writeCompressedUInt(1);
            b.writeByte(8);
            b.writeCompressedUInt(0);
            b.writeCompressedUInt(0);
        });
        // The object still converts with its single string field.
        assertTrue(convert(file)[2].contains("\nobject 1 1 0 0 \"x\"\n"));
    }

    @Test
    void anEmptyCollectionOfANewTypeIdPast255TakesTheWiderMarker() {
        OldFileBuilder file = new OldFileBuilder(16384);
        // Classes t.C1 to t.C254 get ids 66 to 319; with t.A they fill type numbers up to 255, so
        // the Vector met in t.A's object is type 256.
        for (int i = 1; i < 255; i++) {
            file.cls("t.C" + i, "", 0, 65 + i).version(65 + i, 0, "t.C" + i, NONE);
        }
        file.cls("t.A", "", 1, 65).version(65, 0, "t.A", NONE, "v:java.util.Vector").object(1, 65, field(el(26, 0, n(0))));
        // Type 256 needs the marker 104, not 103, before its number; t.A's own type number is
        // matched by \d+.
        assertTrue(convert(file)[2].matches("(?s).*\ntype 256 java.util.Vector\nobject \\d+ 1 0 0 104 256\n.*"));
    }

    @Test
    void theMapperFindsObjectsAcrossLeaves() {
        // 130 leaves: id >>> 6 picks leaf 0 for 1 and 8321, 1 for 70, 125 for 8001 (its page id past the mapper's first page)
        OldFileBuilder file = classA(4, "p:t.A").object(1, 65, fieldRef(8001)).object(70, 65, fieldRef(8321))
                .object(8001, 65, fieldRef(70)).object(8321, 65, fieldRef(1));
        // With 130 leaves, 8321 >>> 6 is 130, one past the last leaf, and lands on leaf 0 with id
        // 1.
        file.leafCount = 130;
        String[] r = convert(file);
        // Every reference resolves even though its target sits in another leaf.
        assertTrue(r[2].contains("\nobject 1 1 0 0 ref(1:8001)\nobject 1 70 0 0 ref(1:8321)\nobject 1 8001 0 0 ref(1:70)\n"
                + "object 1 8321 0 0 ref(1:1)\n"), r[2]);
        // Standard error stays empty: no object went missing or was reported unexpected.
        assertEquals("", r[1]);
    }
}

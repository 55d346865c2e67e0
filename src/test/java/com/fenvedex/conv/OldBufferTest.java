/*
 * Checks that OldBuffer's encoders and decoders agree. The first test writes every value table in
 * order into one buffer, rewinds it and reads the same order back, so an encoder that writes more
 * or fewer bytes than its reader consumes shifts every later read and fails there. The second test
 * builds field headers and self-counting lengths with OldFileBuilder and checks OldBuffer's header
 * analysis, field skipping and short-length reading against those bytes.
 */
package com.fenvedex.conv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;

import org.junit.jupiter.api.Test;

/** OldBuffer's encodings read back what they wrote; field headers and short lengths as the old format writes them. */
class OldBufferTest {

    private static final int[] INTS = {0, 1, 127, 128, -1, -128, 1000, 1 << 20, Integer.MAX_VALUE, Integer.MIN_VALUE};
    private static final long[] LONGS = {0, 127, 128, -1, 200, 1L << 40, Long.MAX_VALUE, Long.MIN_VALUE};
    /**
     * Neighbouring values such as 127 and 128, or 32767 and 32768, are both present, so both sides
     * of each step in size are read back.
     */
    private static final int[] UINTS = {0, 127, 128, 300, 32767, 32768, 40000, 1 << 22, Integer.MAX_VALUE};
    private static final long[] ULONGS = {0, 32767, 32768, 1L << 40, Long.MAX_VALUE};
    /**
     * null and the empty string must come back as different values; the rest cover characters
     * beyond one byte, a surrogate pair and a 300-character string.
     */
    private static final String[] STRINGS = {null, "", "abc", "\u00e9\u00ff", "\u0436\u20ac\u0080x\ud83d\ude00", "x".repeat(300)};
    /**
     * Each pair is a type and a dimension; readType gives them back as (type << 4) + dim, so {22,
     * 1} reads as 353 and {5000, 15} as 80015.
     */
    private static final int[][] TYPES = {{5, 0}, {0x70, 0}, {0x71, 0}, {300, 0}, {0x7ff, 0}, {0x800, 0}, {22, 1}, {1023, 1},
        {1024, 1}, {22, 2}, {5000, 15}};

    @Test
    void encodingsReadBackWhatTheyWrote() {
        // A capacity of 4 is far below what the writes below need, so the round trip also goes
        // through the buffer growing.
        OldBuffer b = new OldBuffer(4);
        for (int v : INTS) {
            b.writeCompressedInt(v);
        }
        for (long v : LONGS) {
            b.writeCompressedLong(v);
        }
        for (int v : UINTS) {
            b.writeCompressedUInt(v);
            b.writeCompressedUInt2(v);
        }
        for (long v : ULONGS) {
            b.writeCompressedULong2(v);
        }
        for (String s : STRINGS) {
            b.writeString(s);
        }
        for (int[] t : TYPES) {
            b.writeType(t[0], t[1], false);
            // The same type is written with the last argument false and then true, and both forms
            // must read back to the same number.
            b.writeType(t[0], t[1], true);
        }
        b.writeUIntArray(UINTS);
        b.writeStringArray(STRINGS);
        b.writeByteArray(new byte[] {3, -1, 7});
        b.writeRefArray(new OldObjectRef[] {new OldObjectRef(1, 2), new OldObjectRef(1L << 40, 40000)});
        // The end of the written bytes, which the read pass must reach exactly.
        int end = b.getPos();
        b.setPos(0);
        for (int v : INTS) {
            assertEquals(v, b.readCompressedInt());
        }
        for (long v : LONGS) {
            assertEquals(v, b.readCompressedLong());
        }
        for (int v : UINTS) {
            assertEquals(v, b.readCompressedUInt());
            assertEquals(v, b.readCompressedUInt2());
        }
        for (long v : ULONGS) {
            assertEquals(v, b.readCompressedULong2());
        }
        for (String s : STRINGS) {
            assertEquals(s, b.readString());
        }
        for (int[] t : TYPES) {
            assertEquals((t[0] << 4) + t[1], b.readType());
            assertEquals((t[0] << 4) + t[1], b.readType());
        }
        assertArrayEquals(UINTS, b.readUIntArray());
        assertArrayEquals(STRINGS, b.readStringArray());
        assertArrayEquals(new byte[] {3, -1, 7}, b.readByteArray());
        OldObjectRef[] refs = b.readRefArray();
        assertEquals(1, refs[0].getObjectId());
        assertEquals(2, refs[0].getPageId());
        assertEquals(1L << 40, refs[1].getObjectId());
        assertEquals(40000, refs[1].getPageId());
        assertEquals(end, b.getPos());
    }

    @Test
    void fieldHeadersAndShortLengthsReadBack() {
        // 127/128 and 20735/20736 sit on the limits of the three header forms that
        // OldFileBuilder.field writes; analyzeFieldHeader must give the element length, and
        // skipping the value must stop at the field's end.
        for (int n : new int[] {1, 127, 128, 20735, 20736}) {
            byte[] field = OldFileBuilder.field(new byte[n]);
            OldBuffer b = new OldBuffer(field, 0);
            assertEquals(n, b.analyzeFieldHeader());
            b.setPos(0);
            b.jumpOnFieldValue(OldBuffer.JUMP_OBJECT);
            assertEquals(field.length, b.getPos());
        }
        for (long id : new long[] {5, 1L << 40}) {
            byte[] field = OldFileBuilder.fieldRef(id);
            OldBuffer b = new OldBuffer(field, 0);
            // A reference field's header reads as minus the id's size: the field is one header
            // byte plus the id bytes, so 1 - field.length; the id follows right where the header
            // analysis stopped.
            assertEquals(1 - field.length, b.analyzeFieldHeader());
            assertEquals(id, b.readCompressedULong2());
            b.setPos(0);
            b.jumpOnFieldValue(OldBuffer.JUMP_OBJECT);
            assertEquals(field.length, b.getPos());
        }
        // A zero header byte reads as a length of 0.
        assertEquals(0, new OldBuffer(new byte[] {0}, 0).analyzeFieldHeader());
        // 0 and 126 give one length byte, 127 and 300 need two; readShortLength gives the whole
        // record length with its own bytes counted.
        for (int n : new int[] {0, 126, 127, 300}) {
            byte[] record = OldFileBuilder.withLength(new byte[n]);
            assertEquals(record.length, new OldBuffer(record, 0).readShortLength());
        }
    }
}

// Stand-in for the new store's value writer: a growing buffer of UTF-8 text tokens, each followed
// by a space.
package com.fenvedex.o;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.StringJoiner;

public final class TYW {

    final TYM m_types;
    private byte[] m_buffer = new byte[256];
    private int m_pos;

    public TYW(TYM types, boolean b) {
        m_types = types;
    }

    /** The buffer itself; the written bytes are those before k(). */
    public byte[] i() {
        return m_buffer;
    }

    public int k() {
        return m_pos;
    }

    public void j(int pos) {
        m_pos = pos;
    }

    /** A copy of the written bytes. */
    public byte[] r() {
        return Arrays.copyOf(m_buffer, m_pos);
    }

    public void T(byte[] bytes) {
        if (m_pos + bytes.length > m_buffer.length) {
            m_buffer = Arrays.copyOf(m_buffer, Math.max(m_buffer.length * 2, m_pos + bytes.length));
        }
        System.arraycopy(bytes, 0, m_buffer, m_pos, bytes.length);
        m_pos += bytes.length;
    }

    /** Appends one token and the space after it. */
    void token(String text) {
        T((text + " ").getBytes(StandardCharsets.UTF_8));
    }

    public void w(int n) {
        token(Integer.toString(n));
    }

    public void x(int n) {
        token(Integer.toString(n));
    }

    public void H(int typeId) {
        token("@" + typeId);
    }

    public void F(int count) {
        token("#" + count);
    }

    /** Closes the value that began with the placeholder w(0) at start: "0" becomes "{", "}" follows. */
    public void ac(int start) {
        m_buffer[start] = '{';
        token("}");
    }

    public void writeSByteValue(byte value) {
        token("(byte)" + value);
    }

    public void writeSInt16Value(short value) {
        token("(short)" + value);
    }

    public void writeSInt32Value(int value) {
        token(Integer.toString(value));
    }

    public void writeSInt64Value(long value) {
        token(value + "L");
    }

    public void writeFloatValue(float value) {
        token(value + "F");
    }

    public void writeDoubleValue(double value) {
        token(value + "D");
    }

    public void writeCharValue(char value) {
        token("'" + value + "'");
    }

    public void writeBooleanValue(boolean value) {
        token(Boolean.toString(value));
    }

    public void writeStringValue(String value) {
        if (value == null) {
            token("null");
        } else {
            token("\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        }
    }

    /**
     * SimpleClassName(value): an array gives its elements joined by commas, a date its
     * milliseconds (a Timestamp also its nanos), anything else its toString.
     */
    public void writeElement(UTY type, Object value) {
        String text;
        if (value.getClass().isArray()) {
            StringJoiner elements = new StringJoiner(",");
            for (int i = 0; i < Array.getLength(value); i++) {
                elements.add(String.valueOf(Array.get(value, i)));
            }
            text = elements.toString();
        } else if (value instanceof Timestamp) {
            text = ((Timestamp) value).getTime() + "," + ((Timestamp) value).getNanos();
        } else if (value instanceof Date) {
            text = Long.toString(((Date) value).getTime());
        } else {
            text = value.toString();
        }
        token(value.getClass().getSimpleName() + "(" + text + ")");
    }
}

/*
 * Holds a String, writes and reads it as an index key, and compares itself with a key in a buffer
 * without building a String for single-byte keys. The storage size and a char copy are cached. set
 * marks both stale with -1, and readFromBuffer marks only the char copy stale. getSize and compare
 * rebuild them on first use.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public final class OldStringValue extends OldValue
{
  private String m_value;
  /**
   * Encoded byte length, or -1 until computed.
   */
  private int m_size; 

  /**
   * Reused char copy of m_value for compare; it grows for longer strings and never shrinks.
   */
  private char [] m_valueAsArray = new char[256];
  private int m_valueLength;

  public int getTypeCode()
  {
    return 10; 
  }

  public void set(Object value)
  {
    m_value = (String)value; 
    m_size = -1;
    m_valueLength = -1;
  }

  public Object get()
  {
    return m_value;
  }

  public boolean isNull()
  {
    return (m_value == null);
  }

  public void writeIndexKey(OldBuffer buffer)
  {
    buffer.writeString(m_value);
  }

  public void readIndexKey(OldBuffer buffer)
  {
    readFromBuffer(buffer);
  }

  public void skipIndexKey(OldBuffer buffer)
  {
    buffer.skipString();
  }

  public int getSize()
  {
    if (m_size < 0) {
      m_size = OldBuffer.getStorageSizeOfString(m_value);
    }

    return m_size;
  }

  public int compare(OldBuffer buffer)
  {
    // The length code 0 means a null string and 1 the empty string. Otherwise the low bit picks
    // single-byte (even) or UTF (odd) storage, and len >> 1 is the length, so 10 means five
    // single-byte chars.
    int len = buffer.readCompressedUInt();

    if (m_value == null) {
      // A null value sorts before any non-null key and equals a null key.
      return ((len == 0) ? 0 : -1);
    }
    else if (len == 0) {
      return 1;
    }
    else if (len == 1) {
      return ((m_value.length() == 0) ? 0 : 1);
    }

    // m_value is non-null here, so the char copy is filled once and reused until set or
    // readFromBuffer marks it stale.
    if (m_valueLength < 0)
      prepareCharArray();

    int result;
    char [] valueAsArray = m_valueAsArray;
    int valueLength = m_valueLength;

    if ((len & 1) == 0) {
      len >>= 1; // Even code: the characters are stored as single bytes

      int bufPos = buffer.getPos();
      result = compare(valueAsArray, valueLength, buffer.getData(), bufPos, len);
      // This path reads the buffer's array directly, so the position has to be moved past the key
      // by hand.
      buffer.setPos(bufPos + len);
    }
    else { 
      char [] charArray = buffer.readUTF(len >> 1);
      result = compare(valueAsArray, valueLength, charArray, charArray.length);
    }

    return result;
  }

  private static int compare(char [] v1, int len1, char [] v2, int len2)
  {
    int lim = (len1 < len2) ? len1 : len2;

    for (int i = 0; i < lim; i++) {
      // Chars compare as unsigned code units, and a common prefix makes the shorter one sort
      // first: "ab" against "abc" returns -1.
      int val1 = (int)v1[i] & 0xFFFF;
      int val2 = (int)v2[i] & 0xFFFF;

      if (val1 != val2)
        return val1 - val2;
    }

    return len1 - len2;
  }

  private static int compare(char [] v1, int len1, byte [] v2, int va2Pos, int len2)
  {
    int lim = (len1 < len2) ? len1 : len2;

    for (int i = 0; i < lim; i++) {
      int val1 = (int)v1[i] & 0xFFFF;
      // Masking with 0xFF reads the stored byte as 0 to 255, so a byte of -23 compares as char
      // 233.
      int val2 = (int)v2[va2Pos + i] & 0xFF;

      if (val1 != val2)
        return val1 - val2;
    }

    return len1 - len2;
  }

  private void prepareCharArray()
  {
    if (m_value != null) {
      m_valueLength = m_value.length();
  
      // The array grows only when the string is longer than it.
      if (m_valueLength > m_valueAsArray.length)
        m_valueAsArray = new char[m_valueLength]; 
  
      m_value.getChars(0, m_valueLength, m_valueAsArray, 0);
    }
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    int pos = buffer.getPos();
    m_value = buffer.readString();
    // The bytes consumed are the storage size, so getSize needs no recomputation after a read.
    m_size = buffer.getPos() - pos;
    // The char copy no longer matches the new string and is rebuilt by the next compare.
    m_valueLength = -1;
  }
}

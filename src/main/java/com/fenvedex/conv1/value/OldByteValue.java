/*
 * Holds a stored byte (type code 1): readFromBuffer fills it from one raw byte, the numeric
 * accessors widen it with its sign, and upgrade writes another holder's value as one byte.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldByteValue extends OldValue
{
  private byte m_value;

  public int getTypeCode()
  {
    return 1; 
  }

  public Object get()
  {
    return Byte.valueOf(m_value);
  }

  public int intValue()
  {
    // The sign is kept: a stored 0xFF gives -1.
    return (int)m_value;
  }

  public long longValue()
  {
    return (long)m_value;
  }

  public float floatValue()
  {
    return (float)m_value;
  }

  public double doubleValue()
  {
    return (double)m_value;
  }

  public void upgrade(OldValue origin, OldBuffer buffer)
  {
    // The origin is narrowed to its low 8 bits.
    buffer.writeByte((byte)origin.intValue());
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readByte();
  }
}

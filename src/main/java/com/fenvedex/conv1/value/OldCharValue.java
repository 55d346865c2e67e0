/*
 * Holds a stored char (type code 2): readFromBuffer fills it from the buffer's char form, the
 * numeric accessors widen it without sign, and upgrade writes another holder's value as a char.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldCharValue extends OldValue
{
  private char m_value;

  public int getTypeCode()
  {
    return 2; 
  }

  public Object get()
  {
    return Character.valueOf(m_value);
  }

  public int intValue()
  {
    // There is no sign extension: char 0xFFFF gives 65535, not -1.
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
    // The origin is narrowed to its low 16 bits.
    buffer.writeChar((char)origin.intValue());
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readChar();
  }
}

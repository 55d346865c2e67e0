/*
 * Holds an int (type code 4) in its compressed stored form: readFromBuffer decodes it, and upgrade
 * encodes another holder's int value the same way, so a value that is written can be read back.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldIntValue extends OldValue
{
  private int m_value;

  public int getTypeCode()
  {
    return 4; 
  }

  public Object get()
  {
    return Integer.valueOf(m_value);
  }

  public int intValue()
  {
    return m_value;
  }

  /**
   * Widening to long or double is exact; to float it may round once the magnitude passes 2^24.
   */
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
    // Written compressed to match readFromBuffer.
    buffer.writeCompressedInt(origin.intValue());
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readCompressedInt();
  }
}

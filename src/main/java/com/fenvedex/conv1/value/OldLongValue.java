/*
 * Holds a long with a separate null flag. set accepts any Number, the getters convert the long
 * after assertNotNull, and both upgrade and readFromBuffer use the buffer's compressed long form.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldLongValue extends OldValue
{
  private long m_value;
  private boolean m_isNull;

  public int getTypeCode()
  {
    return 5; 
  }

  public void set(Object value)
  {
    if (value == null) {
      m_isNull = true;
    }
    else {
      m_value = ((Number)value).longValue();
      m_isNull = false;
    }
  }

  public Object get()
  {
    return (m_isNull) ? null : Long.valueOf(m_value);
  }

  public boolean isNull()
  {
    return m_isNull;
  }

  public int intValue()
  {
    assertNotNull();
    // The cast keeps only the low 32 bits, so 4294967297L (2^32 + 1) gives 1.
    return (int)m_value;
  }

  public long longValue()
  {
    assertNotNull();
    return m_value;
  }

  public float floatValue()
  {
    assertNotNull();
    // A float keeps 24 significant bits, so 16777217 becomes 16777216.0f.
    return (float)m_value;
  }

  public double doubleValue()
  {
    assertNotNull();
    return (double)m_value;
  }

  public void upgrade(OldValue origin, OldBuffer buffer)
  {
    buffer.writeCompressedLong(origin.longValue());
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readCompressedLong();
    m_isNull = false;
  }
}

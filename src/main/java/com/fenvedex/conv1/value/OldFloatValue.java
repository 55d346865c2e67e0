/*
 * Holds a float with a separate null flag. set accepts any Number, the numeric getters convert the
 * float by Java casts after assertNotNull, and upgrade writes another value's float form into a
 * buffer.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldFloatValue extends OldValue
{
  protected float m_value;
  private boolean m_isNull;

  public int getTypeCode()
  {
    return 6; 
  }

  public void set(Object value)
  {
    if (value == null) {
      m_isNull = true;
    }
    else {
      m_value = ((Number)value).floatValue();
      m_isNull = false;
    }
  }

  public Object get()
  {
    return (m_isNull) ? null : new Float(m_value);
  }

  public boolean isNull()
  {
    return m_isNull;
  }

  public int intValue()
  {
    assertNotNull();
    // Casting truncates toward zero and clamps, so 3.7f gives 3 and 1e20f gives Integer.MAX_VALUE.
    return (int)m_value;
  }

  public long longValue()
  {
    assertNotNull();
    return (long)m_value;
  }

  public float floatValue()
  {
    assertNotNull();
    return m_value;
  }

  public double doubleValue()
  {
    assertNotNull();
    // Widening is exact but exposes the float's binary error: 0.1f becomes 0.10000000149011612.
    return (double)m_value;
  }

  public void upgrade(OldValue origin, OldBuffer buffer)
  {
    buffer.writeFloat(origin.floatValue());
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readFloat();
    m_isNull = false;
  }
}

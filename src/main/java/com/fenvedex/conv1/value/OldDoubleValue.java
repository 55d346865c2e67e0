/*
 * Holds a double with a separate null flag. set accepts any Number, the numeric getters narrow the
 * double by Java casts after assertNotNull, and upgrade writes another value's double form into a
 * buffer.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

final class OldDoubleValue extends OldValue
{
  private double m_value;
  private boolean m_isNull;

  public int getTypeCode()
  {
    return 7; 
  }

  public void set(Object value)
  {
    if (value == null) {
      m_isNull = true;
    }
    else {
      m_value = ((Number)value).doubleValue();
      m_isNull = false;
    }
  }

  public Object get()
  {
    return (m_isNull) ? null : new Double(m_value);
  }

  public boolean isNull()
  {
    return m_isNull;
  }

  public int intValue()
  {
    assertNotNull();
    // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2, while NaN gives 0.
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
    return (float)m_value;
  }

  public double doubleValue()
  {
    assertNotNull();
    return m_value;
  }

  public void upgrade(OldValue origin, OldBuffer buffer)
  {
    // The double is taken from origin, not from this object's own state.
    buffer.writeDouble(origin.doubleValue());
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readDouble();
    m_isNull = false;
  }
}

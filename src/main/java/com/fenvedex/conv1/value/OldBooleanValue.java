/*
 * Holds a boolean with a separate null flag that get, booleanValue and isNull consult. A new
 * instance is not null, and the no-argument constructor holds false.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public final class OldBooleanValue extends OldValue 
{
  private boolean m_value;
  private boolean m_isNull;

  public OldBooleanValue()
  {}

  public OldBooleanValue(boolean value)
  {
    m_value = value;
  }

  public int getTypeCode()
  {
    return 12; 
  }

  public void set(Object value)
  {
    if (value == null) {
      // m_value keeps its last boolean, but get returns null and booleanValue goes through
      // assertNotNull while the flag is set.
      m_isNull = true;
    }
    else {
      m_value = ((Boolean)value).booleanValue();
      m_isNull = false;
    }
  }

  public void set(boolean value)
  {
    m_value = value;
    m_isNull = false;
  }

  public Object get()
  {
    // The shared Boolean constants are returned rather than new objects.
    return (m_isNull) ? null : (m_value) ? Boolean.TRUE : Boolean.FALSE;
  }

  public boolean booleanValue()
  {
    assertNotNull();
    return m_value;
  }

  public boolean isNull()
  {
    return m_isNull;
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = buffer.readBoolean();
    m_isNull = false;
  }
}

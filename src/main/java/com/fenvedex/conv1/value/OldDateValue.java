/*
 * Holds a java.util.Date, null meaning no value, and rebuilds it from a compressed long that the
 * Date constructor takes as milliseconds since the epoch.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

import java.util.Date;

final class OldDateValue extends OldValue
{
  private transient Date m_value;

  public int getTypeCode()
  {
    return 11; 
  }

  public void set(Object value)
  {
    m_value = (Date)value;
  }

  public Object get()
  {
    return m_value;
  }

  public boolean isNull()
  {
    return (m_value == null);
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = new Date(buffer.readCompressedLong());
  }
}

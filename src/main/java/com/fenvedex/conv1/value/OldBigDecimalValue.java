/*
 * Holds one decimal value as a BigDecimal, with null meaning no value. set parses any object
 * through its text form, and readFromBuffer rebuilds the value from stored unscaled bytes followed
 * by a compressed scale.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

import java.math.BigDecimal;
import java.math.BigInteger;

final class OldBigDecimalValue extends OldValue
{
  private BigDecimal m_value;

  public int getTypeCode()
  {
    return 9; 
  }

  public void set(Object value)
  {
    if (value == null)
      m_value = null;
    else 
      m_value = new BigDecimal(value.toString());
  }

  public Object get()
  {
    return m_value;
  }

  public boolean isNull()
  {
    return (m_value == null);
  }

  public int intValue()
  {
    return m_value.intValue();
  }

  public long longValue()
  {
    return m_value.longValue();
  }

  public float floatValue()
  {
    return m_value.floatValue();
  }

  public double doubleValue()
  {
    return m_value.doubleValue();
  }

  public BigInteger bigIntegerValue()
  {
    return m_value.toBigInteger();
  }

  public BigDecimal bigDecimalValue()
  {
    return m_value;
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    // The byte array is read before the scale, so the stored layout puts the two's-complement
    // unscaled bytes first: bytes {0x04, 0xD2} with scale 2 give 12.34.
    m_value = new BigDecimal(new BigInteger(buffer.readByteArray()), buffer.readCompressedUInt());
  }
}

package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

/**
 * The base of the value holders, one class for each type code: 1 byte, 2 char, 3 short, 4 int,
 * 5 long, 6 float, 7 double, 9 BigDecimal, 10 String, 11 Date, 12 boolean, 13 Object and 15
 * object reference. A holder reads a value in its stored form and, for the B-tree and the index
 * infos, reads, skips and compares index keys.
 */
public abstract class OldValue
{
  public static OldValue constructValue(int typeCode)
  {
    switch (typeCode) {
      case 1:
        return new OldByteValue();
      case 2:
        return new OldCharValue();
      case 3:
        return new OldShortValue();
      case 4:
        return new OldIntValue();
      case 5:
        return new OldLongValue();
      case 6:
        return new OldFloatValue();
      case 7:
        return new OldDoubleValue();
      case 9:
        return new OldBigDecimalValue();
      case 10:
        return new OldStringValue();
      case 11:
        return new OldDateValue();
      case 12:
        return new OldBooleanValue();
      case 13:
        return new OldObjectValue();
      case 15:
        return new OldObjRefValue();
      default:
        throw new RuntimeException("Internal Exception");
    }
  }

  public abstract int getTypeCode();

  public abstract Object get();

  public void set(Object value)
  {
    throw new RuntimeException("Internal Exception");
  }

  public boolean isNull()
  {
    return false;
  }

  public void assertNotNull()
  {
    if (isNull()) {
      throw new NullPointerException();
    }
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    throw new RuntimeException("Internal Exception");
  }

  /**
   * Writes the origin's value, cast to this holder's type, in this type's stored form.
   */
  public void upgrade(OldValue origin, OldBuffer buffer)
  {
    throw new RuntimeException("Internal Exception");
  }

  public int intValue()
  {
    throw new RuntimeException("Internal Exception");
  }

  public long longValue()
  {
    throw new RuntimeException("Internal Exception");
  }

  public float floatValue()
  {
    throw new RuntimeException("Internal Exception");
  }

  public double doubleValue()
  {
    throw new RuntimeException("Internal Exception");
  }

  /** An index key is stored as the value is. */
  public void readIndexKey(OldBuffer buffer)
  {
    readFromBuffer(buffer);
  }

  public void skipIndexKey(OldBuffer buffer)
  {
    readIndexKey(buffer);
  }

  /**
   * Compares this value with the key at the buffer's position and moves past that key.
   */
  public int compare(OldBuffer buffer)
  {
    throw new RuntimeException("Internal Exception");
  }

  /**
   * Searches the sorted keys from the buffer's position up to end for this value. Returns the
   * position of the equal key, or the complement of the insertion position.
   */
  public int search(OldBuffer buffer, int end)
  {
    while (buffer.getPos() < end) {
      int pos = buffer.getPos();
      int res = compare(buffer);
      if (res <= 0) {
        return (res == 0) ? pos : ~pos;
      }
    }
    return ~end;
  }
}

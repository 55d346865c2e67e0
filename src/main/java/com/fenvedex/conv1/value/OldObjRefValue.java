/*
 * Holds a reference to a stored object as an object id and a page id, next to an encoded copy of
 * both in a private buffer that serves as the index key. set and readIndexKey refresh the ids and
 * the copy, and writeIndexKey and getSize use the copy. compare orders against a key in another
 * buffer by object id alone.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;
import com.fenvedex.conv1.common.OldObjectRef;

public final class OldObjRefValue extends OldValue
{
  private long m_valueObjId;
  private int m_valuePageId;
  /**
   * After set or readIndexKey, this buffer's position equals the encoded key length.
   */
  private transient OldBuffer m_valueBuffer = new OldBuffer(16); 

  public int getTypeCode()
  {
    return 15; 
  }

  public void set(Object value)
  {
    if (value == null) {
      // The ids and the encoded copy keep their previous contents on this path.
      super.set(value);
    }
    else {
      OldObjectRef objRef = (OldObjectRef)value;
      OldBuffer buf = m_valueBuffer;
      // Resetting to 0 first makes the position after the two writes equal the key length.
      buf.setPos(0);
      buf.writeCompressedULong2(m_valueObjId = objRef.getObjectId());
      buf.writeCompressedUInt2(m_valuePageId = objRef.getPageId());
    }
  }

  public Object get()
  {
    return new OldObjectRef(m_valueObjId, m_valuePageId);
  }

  public void writeIndexKey(OldBuffer buffer)
  {
    buffer.writeByteArray(m_valueBuffer.getData(), 0, m_valueBuffer.getPos());
  }

  public void readIndexKey(OldBuffer buffer)
  {
    // The start is kept so the bytes just decoded are copied as they were into the internal
    // buffer, instead of being encoded again.
    int pos = buffer.getPos();
    m_valueObjId = buffer.readCompressedULong2();
    m_valuePageId = buffer.readCompressedUInt2();

    OldBuffer internalBuffer = m_valueBuffer;
    internalBuffer.setPos(0);
    internalBuffer.writeByteArray(buffer.getData(), pos, buffer.getPos() - pos);
  }

  public void skipIndexKey(OldBuffer buffer)
  {
    // Each call skips one compressed number: first the object id, then the page id.
    buffer.skipCompressedUNum2();
    buffer.skipCompressedUNum2();
  }

  public int getSize()
  {
    return m_valueBuffer.getPos();
  }

  public int compare(OldBuffer buffer)
  {
    long objId = buffer.readCompressedULong2();

    buffer.skipCompressedUNum2();  // Skip the page id, only the object id is compared

    // With an own id of 5 against a stored 9 the result is -1, and equal ids give 0 whatever the
    // page ids are.
    return ((m_valueObjId < objId) ? -1 : ((m_valueObjId == objId) ? 0 : 1));
  }
}

/*
 * Holds either an in-memory object or the id of a stored one, plus a page id. set clears both ids.
 * readFromBuffer clears the object and page id and reads only the object id. The value counts as
 * null only when it has neither an object nor a nonzero id.
 */
package com.fenvedex.conv1.value;

import com.fenvedex.conv1.common.OldBuffer;

public final class OldObjectValue extends OldValue
{
  boolean m_mayBePC;

  private transient long m_objectId;
  private transient int m_pageId;
  private transient Object m_value;

  public int getTypeCode()
  {
    return 13; 
  }

  public void set(Object value)
  {
    m_value = value;
    m_objectId = 0;
    m_pageId = 0;
  }

  public Object get()
  {
    return m_value;
  }

  public boolean isNull()
  {
    // An object id of 0 thus means no stored object is referred to.
    return (m_objectId == 0 && m_value == null);
  }

  public final void setObjectId(long objectId)
  {
    m_objectId = objectId;
  }

  public final long getObjectId()
  {
    return m_objectId;
  }

  public final void setPageId(int pageId)
  {
    m_pageId = pageId;
  }

  public final int getPageId()
  {
    return m_pageId;
  }

  public void readFromBuffer(OldBuffer buffer)
  {
    m_value = null;
    m_pageId = 0;
    m_objectId = buffer.readCompressedULong2();
  }
}

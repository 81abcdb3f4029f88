// Stand-in for the host framework's event (com.hp.jcore): a category, an id and a payload.
package com.hp.jcore.eventserver;

public class SEvent
{
  private final String m_category;
  private final long m_id;
  private final Object m_payload;

  public SEvent(String category, long id, Object payload)
  {
    m_category = category;
    m_id = id;
    m_payload = payload;
  }

  public String getCategory() { return m_category; }

  public long getID() { return m_id; }

  public Object getPayload() { return m_payload; }
}

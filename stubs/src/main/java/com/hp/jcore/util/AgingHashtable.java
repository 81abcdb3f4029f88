// Stand-in for the host framework's aging table (com.hp.jcore): an entry older than the maximum age
// is gone.
package com.hp.jcore.util;

import java.util.HashMap;
import java.util.Map;

public class AgingHashtable
{
  private record Entry(Object value, long time) { }

  private final long m_maxAgeMillis;
  private final Map<Object, Entry> m_entries = new HashMap<>();

  public AgingHashtable(long maxAgeMillis)
  {
    m_maxAgeMillis = maxAgeMillis;
  }

  public synchronized Object get(Object key)
  {
    Entry entry = m_entries.get(key);
    if (entry == null) return null;
    if (System.currentTimeMillis() - entry.time() > m_maxAgeMillis)
    {
      m_entries.remove(key);
      return null;
    }
    return entry.value();
  }

  public synchronized void put(Object key, Object value)
  {
    m_entries.put(key, new Entry(value, System.currentTimeMillis()));
  }
}

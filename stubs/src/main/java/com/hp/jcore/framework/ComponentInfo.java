// Stand-in for the host framework's component settings (com.hp.jcore).
package com.hp.jcore.framework;

import java.util.Properties;

public class ComponentInfo
{
  private final Properties m_settings;

  public ComponentInfo(Properties settings)
  {
    m_settings = settings;
  }

  public String getString(String subkey, String name)
  {
    return m_settings.getProperty(subkey == null ? name : subkey + "." + name);
  }
}

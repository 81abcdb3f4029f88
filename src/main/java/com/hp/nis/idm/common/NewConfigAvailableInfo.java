package com.hp.nis.idm.common;

/**
 * Names a configuration file that is ready on this host.
 */
public class NewConfigAvailableInfo
{
  private String m_filename;

  public NewConfigAvailableInfo(String filename)
  {
    m_filename = filename;
  }

  public String getFilename() { return m_filename; }
}

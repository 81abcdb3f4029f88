package com.hp.nis.idm.common;

import java.util.Hashtable;

/**
 * Names a file that the server has for a radius server (null: for every one), the realm it holds,
 * and the table of all realms deployed to that radius server, realm to Boolean isDefault.
 */
public class GetNewConfigInfo
{
  private String m_radiusServer;
  private String m_filename;
  private String m_realm;
  private boolean m_isDefault;
  private Hashtable m_realms;

  public GetNewConfigInfo(String radiusServer, String filename, String realm, boolean isDefault,
                          Hashtable realms)
  {
    m_radiusServer = radiusServer;
    m_filename = filename;
    m_realm = realm;
    m_isDefault = isDefault;
    m_realms = realms;
  }

  public String getRadiusServer() { return m_radiusServer; }
  public String getFilename() { return m_filename; }
  public String getRealm() { return m_realm; }
  public boolean getIsDefault() { return m_isDefault; }
  public Hashtable getRealms() { return m_realms; }
}

package com.hp.nis.idm.common;

/**
 * Names a realm that is removed from this host.
 */
public class DeleteRealm
{
  private String m_realm;
  private boolean m_isDefault;

  public DeleteRealm(String realm, boolean isDefault)
  {
    m_realm = realm;
    m_isDefault = isDefault;
  }

  public String getRealm() { return m_realm; }
}

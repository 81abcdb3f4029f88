package com.hp.nis.idm.common;

/**
 * A user's access request in a realm, through a NAS address and port.
 */
public class AccessRequestInfo
{
  public String realm;
  public String userName;
  public String nasIP;
  public String port;
}

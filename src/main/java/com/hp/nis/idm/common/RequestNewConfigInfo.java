package com.hp.nis.idm.common;

/**
 * Asks the server for every realm configuration of the agent at this address.
 */
public class RequestNewConfigInfo
{
  private String m_ipAddress;

  public RequestNewConfigInfo(String ipAddress)
  {
    m_ipAddress = ipAddress;
  }

  public String getIpAddress() { return m_ipAddress; }
}

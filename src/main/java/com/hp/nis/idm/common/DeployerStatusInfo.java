/*
 * Holds one status report: the radius server, the realm, the percentage done and a text naming the
 * completed task. All four are set only by the constructor and read through getters.
 */
package com.hp.nis.idm.common;

/**
 * How far a radius server has got with a realm's deploy.
 */
public class DeployerStatusInfo
{
  private String m_radiusServer;
  private String m_realm;
  private int m_percentDone;
  private String m_taskCompleted;

  public DeployerStatusInfo(String radiusServer, String realm, int percentDone, String taskCompleted)
  {
    m_radiusServer = radiusServer;
    m_realm = realm;
    m_percentDone = percentDone;
    m_taskCompleted = taskCompleted;
  }

  public String getRadiusServer() { return m_radiusServer; }
  public String getRealm() { return m_realm; }
  public int getPercentDone() { return m_percentDone; }
  public String getTaskCompleted() { return m_taskCompleted; }
}

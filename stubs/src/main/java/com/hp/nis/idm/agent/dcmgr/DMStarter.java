// Stand-in for the decision manager (com.hp.nis.idm.agent.dcmgr), which would outgrow all its
// callers: it only says that its services started.
package com.hp.nis.idm.agent.dcmgr;

public class DMStarter
{
  public static void startDMServices()
  {
    System.out.println("decision manager services started");
  }
}

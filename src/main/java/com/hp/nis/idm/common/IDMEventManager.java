package com.hp.nis.idm.common;

import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;

/**
 * Reports the events that are summarized for the administrator.
 */
public class IDMEventManager
{
  /**
   * Reports the message under the source's friendly name.
   */
  public static void addEventToSummarize(IDMEventable source, String message)
  {
    System.out.println(source.getFriendlyName() + ": " + message);
  }
}

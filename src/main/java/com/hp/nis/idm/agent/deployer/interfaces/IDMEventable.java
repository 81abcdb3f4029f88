package com.hp.nis.idm.agent.deployer.interfaces;

/**
 * A source of events, known to the administrator by its friendly name.
 */
public interface IDMEventable
{
  String getFriendlyName();
}

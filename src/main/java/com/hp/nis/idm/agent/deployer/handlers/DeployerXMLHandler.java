package com.hp.nis.idm.agent.deployer.handlers;

/**
 * Applies one snippet of a deployer file. The dispatcher creates it by the class name that the
 * snippet names, through a public no-argument constructor.
 */
public interface DeployerXMLHandler
{
  /**
   * Takes the snippet's XML text.
   */
  void init(String xml) throws Exception;

  /**
   * Applies the snippet taken by init.
   */
  void performAction() throws Exception;
}

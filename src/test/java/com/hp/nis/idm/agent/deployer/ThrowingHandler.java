package com.hp.nis.idm.agent.deployer;

import com.hp.nis.idm.agent.deployer.handlers.DeployerXMLHandler;

/** A snippet handler that fails, as a faulty one would. */
public class ThrowingHandler implements DeployerXMLHandler
{
  public void init(String xml) { }

  public void performAction() throws Exception
  {
    throw new Exception("snippet failed");
  }
}

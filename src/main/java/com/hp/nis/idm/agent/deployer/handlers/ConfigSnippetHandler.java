package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.DeployerAgentNewConfigListener;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;

import java.io.StringReader;

/**
 * Stages a snippet in the decision manager's configuration, for the snippet's realm, or for every
 * realm of this agent when it names none. Its snippets are kept in the transaction files.
 */
public class ConfigSnippetHandler implements DeployerXMLHandler, DMPersistable
{
  private String m_xml = null;
  private String m_realm = null;

  public void init(String xml) throws Exception
  {
    m_xml = xml;
    m_realm = DeployerHandler.readRoot(new StringReader(xml)).getAttributeValue(null, "realm");
  }

  public void performAction()
  {
    if (m_realm != null)
    {
      DMConfiguration.addConfig(m_realm, m_xml);
      return;
    }
    for (Object realm : DeployerAgentNewConfigListener.getRealmList())
      DMConfiguration.addConfig((String)realm, m_xml);
  }

  public boolean isPersistent() { return true; }

  public String getRealm() { return m_realm; }
}

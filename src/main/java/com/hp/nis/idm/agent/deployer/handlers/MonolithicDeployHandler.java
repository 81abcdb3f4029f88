/*
 * Listens for local Deployer events with ID 16 and reads the named file as UTF-8 text. It takes
 * the realm from the root's realm attribute and replaces that realm's configuration with the whole
 * text, committing at once.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent;
import com.hp.nis.idm.agent.deployer.DeployerAgentNewConfigListener;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.common.NewConfigAvailableInfo;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Loads a whole, old-format realm file (local Deployer/16) into the decision manager's
 * configuration. The root's realm attribute names the realm, the default realm when it has none,
 * and the file replaces that realm's configuration.
 */
public class MonolithicDeployHandler extends LocalEventListener
{
  ComponentMgr m_componentMgr;

  public MonolithicDeployHandler(ComponentMgr componentMgr)
  {
    m_componentMgr = componentMgr;
  }

  public void processEvent(SEvent event)
  {
    // The category is matched ignoring case; any other category or ID returns before the payload
    // is cast.
    if (!event.getCategory().equalsIgnoreCase("Deployer") || event.getID() != 16L)
      return;

    String filename = ((NewConfigAvailableInfo)event.getPayload()).getFilename();
    try
    {
      String xml = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
      String realm = DeployerHandler.readRoot(new StringReader(xml)).getAttributeValue(null, "realm");
      if (realm == null)
        realm = DeployerAgentNewConfigListener.DEFAULT_REALM_NAME;

      // Removing first drops the realm's committed and staged texts, so the file replaces them
      // instead of following them; the commit below also commits any other realm's staged texts.
      DMConfiguration.removeRealm(realm);
      DMConfiguration.addConfig(realm, xml);
      DMConfiguration.stopDMTransaction();
      DeployerAgentClientComponent.safeTrace(3, "Loaded realm " + realm + " from " + filename);
    }
    catch (Exception e)
    {
      // Reading and parsing come before removeRealm, so a missing file or text that is not XML is
      // traced at level 1 and leaves the realm's configuration as it was.
      DeployerAgentClientComponent.safeTrace(1, "Unable to load realm file " + filename + ": " + e);
    }
  }
}

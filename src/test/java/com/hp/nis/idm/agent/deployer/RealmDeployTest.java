/*
 * Runs ordered tests against one connected client component, each building on the state the
 * previous one leaves. They cover the start's bootstrap request, a default deploy and a deploy for
 * another radius server that is ignored. They also cover removals that fall back to the bundled
 * default realm, a lost and restored connection that redeploys, and a redeploy under a new name
 * that deletes the old file and its transactions.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.jcore.eventserver.SEvent;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.common.DeleteRealm;
import com.hp.nis.idm.common.GetNewConfigInfo;

import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The connected start, realm deploys and removals, lost and restored. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RealmDeployTest
{
  @BeforeAll
  static void startAgent() throws Exception
  {
    freshHome();
    write(SERVER.resolve("realmA.xml"), realmFile("realmA"));
    write(SERVER.resolve("realmB.xml"), realmFile("realmB"));
    start(true, "com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent");
  }

  @Test
  @Order(1)
  void connectedStartRequestsFullDeploy() throws Exception
  {
    // The start sends the server a bootstrap request naming this host's address.
    awaitOutput("server: bootstrap request from " + address(), 1);
  }

  @Test
  @Order(2)
  void deployWritesRecordsReportsAndLoadsTheRealm() throws Exception
  {
    // The trailing default makes realmA the DEFAULT_REALM recorded in the properties.
    framework.command("deploy realmA realmA.xml default");

    awaitOutput("server: status 80 realmA", 1);
    assertTrue(output().indexOf("server: status 30 realmA") < output().indexOf("server: status 80 realmA"));
    // Loading is polled instead of checked once, since the test does not rely on it being done
    // when status 80 shows.
    await("realmA loaded", () -> DMConfiguration.getConfig("realmA").equals(List.of(realmFile("realmA"))));
    assertEquals(realmFile("realmA"), Files.readString(DATA.resolve("realmA.xml")));
    Properties p = props();
    assertEquals(DATA.resolve("realmA.xml").toString(), p.getProperty("realmA"));
    assertEquals("realmA", p.getProperty("DEFAULT_REALM"));
  }

  @Test
  @Order(3)
  void deployForAnotherRadiusServerIsIgnored() throws Exception
  {
    Hashtable<String, Boolean> realms = new Hashtable<>();
    realms.put("realmB", true);
    // Delivered as if from the server: event ID 4 for radius server another-host, so this agent
    // must not write the file, change the default realm or report status.
    events().deliverServerEvent(new SEvent("Deployer", 4L, new GetNewConfigInfo("another-host", "realmB.xml", "realmB", true, realms)));

    // The 500 ms pause gives a wrongly accepted deploy time to show before the absence checks.
    Thread.sleep(500);
    assertFalse(Files.exists(DATA.resolve("realmB.xml")));
    assertEquals("realmA", props().getProperty("DEFAULT_REALM"));
    assertEquals(0, count("status 30 realmB"));
  }

  @Test
  @Order(4)
  void removedDefaultRealmRevertsToTheBundledDefault() throws Exception
  {
    framework.command("remove realmA");
    framework.command("deploy realmB realmB.xml");

    awaitOutput("server: status 80 realmB", 1);
    // Removing realmA posts a local ID 8192 event carrying a DeleteRealm. As realmA was the
    // default, DEFAULT_REALM falls back to DefaultRealm, loaded from the bundled file.
    DeleteRealm deleted = (DeleteRealm)localEvents(8192L).get(0).getPayload();
    assertEquals("realmA", deleted.getRealm());
    assertTrue(DMConfiguration.getConfig("realmA").isEmpty());
    assertEquals(List.of(Files.readString(DATA.resolve("idm_agent_default.xml"))), DMConfiguration.getConfig("DefaultRealm"));
    Properties p = props();
    assertNull(p.getProperty("realmA"));
    assertEquals("DefaultRealm", p.getProperty("DEFAULT_REALM"));
    assertEquals(DATA.resolve("realmB.xml").toString(), p.getProperty("realmB"));

    // Called directly with isDefault false, it drops realmB's property, posts a second DeleteRealm
    // event and empties realmB's configuration.
    DeployerAgentNewConfigListener.removeRealm("realmB", false);

    assertNull(props().getProperty("realmB"));
    assertEquals("realmB", ((DeleteRealm)localEvents(8192L).get(1).getPayload()).getRealm());
    assertTrue(DMConfiguration.getConfig("realmB").isEmpty());
  }

  @Test
  @Order(5)
  void restoredConnectionRequestsFullDeploy() throws Exception
  {
    framework.command("deploy realmA realmA.xml default");
    // This is realmA's second status 80; after lost and restored, the new bootstrap request brings
    // the third without any deploy command.
    awaitOutput("server: status 80 realmA", 2);

    framework.command("lost");
    framework.command("restored");

    awaitOutput("server: bootstrap request from", 2);
    awaitOutput("server: status 80 realmA", 3);
    await("realmA reloaded", () -> DMConfiguration.getConfig("realmA").equals(List.of(realmFile("realmA"))));
    assertTrue(Files.exists(DATA.resolve("realmA.xml")));
  }

  @Test
  @Order(6)
  void deployUnderAnotherFileRemovesThePreviousFileAndItsTransactions() throws Exception
  {
    write(SERVER.resolve("realmA2.xml"), realmFile("realmA"));
    // An empty transaction file for realmA, so that its deletion can be seen.
    write(DATA.resolve("transactions_realmA.xml"), snippetFile());
    // Counts realmA's earlier deploys, so the wait below looks for exactly one more.
    int deploys = count("server: status 80 realmA");

    framework.command("deploy realmA realmA2.xml default");

    awaitOutput("server: status 80 realmA", deploys + 1);
    // The old file's removal is polled, since the test does not rely on it being done when status
    // 80 shows.
    await("previous file removed", () -> !Files.exists(DATA.resolve("realmA.xml")));
    assertFalse(Files.exists(DATA.resolve("transactions_realmA.xml")));
    assertTrue(Files.exists(DATA.resolve("realmA2.xml")));
  }
}

/*
 * Starts the client component with no server over a data folder that already holds realmA's file,
 * a transaction file with one snippet, a caps file and properties naming them. The ordered tests
 * check what the start replays and that a new listener without the bundled default file still
 * announces the caps. The unordered test looks up access requests by session.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.common.AccessRequestInfo;
import com.hp.nis.idm.common.NewConfigAvailableInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The start with no server, and session tracking. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalOnlyAgentTest
{
  /**
   * The snippet names ConfigSnippetHandler and realmA, so its replay stages into realmA only.
   */
  static final String RULE = "<policy handler=\"" + SNIPPET_HANDLER + "\" realm=\"realmA\"><rule name=\"kept\"/></policy>";

  @BeforeAll
  static void startAgent() throws Exception
  {
    freshHome();
    write(DATA.resolve("realmA.xml"), realmFile("realmA"));
    write(DATA.resolve("transactions_realmA.xml"), snippetFile(RULE));
    write(DATA.resolve("caps.xml"), "<device_caps/>");
    // The properties map a realm name to its file and CapsFile to the caps file; the paths are
    // absolute because DATA is.
    write(DATA.resolve("idm.agent.properties"), "realmA=" + DATA.resolve("realmA.xml") + "\nCapsFile=" + DATA.resolve("caps.xml") + "\n");
    start(false, "com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent");
  }

  @Test
  @Order(1)
  void startReplaysRecordedRealmsThenDefaultRealmTransactionsAndCaps() throws Exception
  {
    List<String> announced = localEvents.stream()
      .map(e -> e.getID() + " " + ((NewConfigAvailableInfo)e.getPayload()).getFilename()).toList();
    // Expected order is the recorded realm, then the bundled default realm file, then the caps.
    // The transaction file is applied without an event of its own.
    assertEquals(List.of("16 " + DATA.resolve("realmA.xml"), "16 " + DATA.resolve("idm_agent_default.xml"),
                         "8 " + DATA.resolve("caps.xml")), announced);
    // The snippet comes back rewritten by DeployerHandler: the empty element <rule name="kept"/>
    // is written as a start tag and an end tag, hence the replace.
    assertEquals(List.of(realmFile("realmA"), RULE.replace("/>", "></rule>")), DMConfiguration.getConfig("realmA"));
    // DefaultRealm holds just the bundled default file, although the properties name no default
    // realm.
    assertEquals(List.of(Files.readString(DATA.resolve("idm_agent_default.xml"))), DMConfiguration.getConfig("DefaultRealm"));
    assertEquals(List.of("DefaultRealm", "realmA"), DeployerAgentNewConfigListener.getRealmList().stream().sorted().toList());
  }

  @Test
  @Order(2)
  void startWithNoDefaultRealmFileStillReplaysTheCaps() throws Exception
  {
    Path bundled = DATA.resolve("idm_agent_default.xml");
    String text = Files.readString(bundled);
    Files.delete(bundled);
    try
    {
      // A new listener replays again; with the default file gone the caps event still follows,
      // making two ID 8 events together with the start's.
      new DeployerAgentNewConfigListener(ClientFramework.getComponentMgr());
      assertEquals(2, localEvents(8L).size());
    }
    finally
    {
      // Restored in finally so that later tests still find the bundled file.
      write(bundled, text);
    }
  }

  @Test
  void accessRequestsAreTrackedBySession()
  {
    events().postEvent(new SEvent("IDMAgentEvents", 1L, request("alice", "192.0.2.1", "7")));
    events().postEvent(new SEvent("IDMAgentEvents", 1L, request("bob", "192.0.2.2", "9")));

    ConnectionManagerListener sessions = DeployerAgentClientComponent.getConnectionListener();
    // A session key is the realm, a dot and the user name, so realm r1 and user alice give
    // r1.alice; a session never requested yields null.
    assertEquals("192.0.2.1", sessions.getNasIPForSession("r1.alice"));
    assertEquals("7", sessions.getNasPortForSession("r1.alice"));
    assertEquals("192.0.2.2", sessions.getNasIPForSession("r1.bob"));
    assertNull(sessions.getNasIPForSession("r1.carol"));
  }

  static AccessRequestInfo request(String user, String nasIP, String port)
  {
    AccessRequestInfo request = new AccessRequestInfo();
    request.realm = "r1";
    request.userName = user;
    request.nasIP = nasIP;
    request.port = port;
    return request;
  }
}

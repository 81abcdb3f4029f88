/*
 * Starts the decision-manager component with realmA.xml and sub/realmW.xml in the server folder.
 * One test deploys realmA and expects status 30, 80 and 100 in order, the file under the agent
 * home and an ID 16 event. The other expects a missing file and an unwritable path to stop after
 * the attempt line.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.nis.idm.common.NewConfigAvailableInfo;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The decision-manager component downloads a deployed file and announces it. */
class DecisionManagerComponentTest
{
  @BeforeAll
  static void startAgent() throws Exception
  {
    freshHome();
    write(SERVER.resolve("realmA.xml"), realmFile("realmA"));
    write(SERVER.resolve("sub/realmW.xml"), realmFile("realmW"));
    start(true, "com.hp.nis.idm.agent.deployer.DeployerAgentDecisionManagerComponent");
  }

  @Test
  void startsServicesAndDownloadsReportsAndAnnouncesDeployedFile() throws Exception
  {
    assertTrue(output().contains("decision manager services started"));

    framework.command("deploy realmA realmA.xml");

    awaitOutput("server: status 100 realmA Config applied to agent. Deploy is successful", 1);
    // indexOf finds the first report of each kind in the shared output, so this checks that 30
    // came before 80.
    assertTrue(output().indexOf("server: status 30 realmA") < output().indexOf("server: status 80 realmA"));
    // The file lands in HOME, not the data folder that the client component uses.
    assertEquals(realmFile("realmA"), Files.readString(HOME.resolve("realmA.xml")));
    // The event names the file as the command gave it, relative, not the written path.
    assertEquals("realmA.xml", ((NewConfigAvailableInfo)localEvents(16L).get(0).getPayload()).getFilename());
  }

  @Test
  void fileThatCannotBeFetchedOrWrittenIsNotAnnouncedOrReported() throws Exception
  {
    // missing.xml is not on the server, and the agent has no sub/ folder to write into
    framework.command("deploy realmM missing.xml");
    awaitOutput(" attempting to get config:missing.xml", 1);
    // Each failed deploy gets 500 ms after its attempt line, so any report or event it would still
    // make appears before the checks.
    Thread.sleep(500);
    framework.command("deploy realmW sub/realmW.xml");
    awaitOutput(" attempting to get config:sub/realmW.xml", 1);
    Thread.sleep(500);

    assertEquals(0, count("server: status 80 realmM") + count("server: status 80 realmW"));
    assertEquals(0, count("server: status 100 realmM") + count("server: status 100 realmW"));
    // Events are shared with the other test, whose run order is not fixed, so only realmA's
    // announcement is allowed instead of none at all.
    assertTrue(localEvents(16L).stream().allMatch(e -> ((NewConfigAvailableInfo)e.getPayload()).getFilename().equals("realmA.xml")));
  }
}

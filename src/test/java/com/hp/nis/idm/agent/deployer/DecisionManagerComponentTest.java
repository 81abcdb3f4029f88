package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.nis.idm.common.NewConfigAvailableInfo;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 11: the decision-manager component downloads a deployed file and announces it. */
class DecisionManagerComponentTest
{
  @Test
  void startsServicesAndDownloadsReportsAndAnnouncesDeployedFile() throws Exception
  {
    freshHome();
    write(SERVER.resolve("realmA.xml"), realmFile("realmA"));
    start(true, "com.hp.nis.idm.agent.deployer.DeployerAgentDecisionManagerComponent");
    assertTrue(output().contains("decision manager services started"));

    framework.command("deploy realmA realmA.xml");

    awaitOutput("server: status 100 realmA Config applied to agent. Deploy is successful", 1);
    assertTrue(output().indexOf("server: status 30 realmA") < output().indexOf("server: status 80 realmA"));
    assertEquals(realmFile("realmA"), Files.readString(HOME.resolve("realmA.xml")));
    assertEquals("realmA.xml", ((NewConfigAvailableInfo)localEvents(16L).get(0).getPayload()).getFilename());
  }
}

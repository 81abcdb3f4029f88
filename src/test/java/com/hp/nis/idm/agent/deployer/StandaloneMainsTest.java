/*
 * Calls the main methods of the new-config listener and the config dispatcher directly, with a
 * fresh home before each test. The tests check the properties file the listener leaves and the
 * text the dispatcher prints.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The mains of the new-config listener and of the config dispatcher. */
class StandaloneMainsTest
{
  @BeforeEach
  void home() throws Exception
  {
    freshHome();
  }

  @Test
  void newConfigListenerMainRemovesTheEmptyRealm() throws Exception
  {
    // The first entry has an empty key.
    write(DATA.resolve("idm.agent.properties"), "=stray.xml\nrealmA=realmA.xml\n");

    DeployerAgentNewConfigListener.main(new String[0]);

    Properties p = props();
    assertEquals(null, p.getProperty(""));
    assertEquals("realmA.xml", p.getProperty("realmA"));
  }

  @Test
  void configDispatcherMainPrintsEachSnippet() throws Exception
  {
    // The snippet is written at the path that the dispatcher's main is expected to read.
    write(HOME.resolve("C:/aaa/server/idm/data/procurve_information_model_snippet36_6_2006_2_28_29_254_idm_snippet.xml"),
          snippetFile("<policy handler=\"a.First\" realm=\"r1\"><rule/></policy>", "<policy handler=\"b.Second\">x</policy>"));

    DeployerAgentConfigDispatcher.main(new String[0]);

    // Each handler name is followed by its policy as re-serialized, so <rule/> prints as
    // <rule></rule>; the second argument shows the whole output on failure.
    assertTrue(output().contains("a.First\n<policy handler=\"a.First\" realm=\"r1\"><rule></rule></policy>\n"
                                 + "b.Second\n<policy handler=\"b.Second\">x</policy>\n"), output());
  }
}

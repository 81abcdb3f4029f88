/*
 * Tests how the agent applies snippet files that it gets from the server folder to one deployed
 * realm. The @BeforeAll method deploys realmA once, and the tests run in @Order sequence, sharing
 * that realm's configuration and its transaction file. The second test therefore counts on the
 * three snippets that the first one applied. Both the test policies and the transaction file are
 * read back through DeployerHandler, so comparisons are made between parsed results and not raw
 * text.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.hp.nis.idm.agent.deployer.handlers.DeployerHandler;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Snippet deploys, with the snippets of other realms, failing snippets and unparsable files. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SnippetDeployTest
{
  /**
   * The newlines and indentation here, and the escaped ampersand in RATE, test that the applied
   * policies match what DeployerHandler parses, not the literal strings.
   */
  static final String VLAN = "<policy handler=\"" + SNIPPET_HANDLER + "\" realm=\"realmA\">\n    <rule name=\"vlan\" value=\"10\"/>\n  </policy>";
  static final String RATE = "<policy handler=\"" + SNIPPET_HANDLER + "\" realm=\"realmA\"><rule name=\"rate\">5 &amp; up</rule></policy>";
  /**
   * ALL has no realm and OTHER names realmZ; the first test expects ALL to go to realmA and OTHER
   * to be skipped.
   */
  static final String ALL = "<policy handler=\"" + SNIPPET_HANDLER + "\"><rule name=\"all\"/></policy>";
  static final String OTHER = "<policy handler=\"" + SNIPPET_HANDLER + "\" realm=\"realmZ\"><rule name=\"z\"/></policy>";
  static final Path TRANSACTIONS = DATA.resolve("transactions_realmA.xml");

  @BeforeAll
  static void deployRealm() throws Exception
  {
    freshHome();
    write(SERVER.resolve("realmA.xml"), realmFile("realmA"));
    start(true, "com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent");
    framework.command("deploy realmA realmA.xml default");
    // Until the realm file is the single entry, the first test's expectation that it comes first
    // would not hold.
    await("realmA loaded", () -> DMConfiguration.getConfig("realmA").size() == 1);
  }

  /**
   * Parses the file with a fresh DeployerHandler and returns each result's data in document order.
   */
  static List<String> parse(Path file) throws Exception
  {
    DeployerHandler handler = new DeployerHandler(new Hashtable());
    SAXParserFactory.newInstance().newSAXParser().parse(file.toFile(), handler);
    List<String> data = new ArrayList<>();
    for (Object result : handler.getResults())
      data.add(((DeployerHandler.XMLResult)result).getData());
    return data;
  }

  @Test
  @Order(1)
  void snippetsForOurRealmsAreAppliedAndKeptInTheTransactionFile() throws Exception
  {
    write(SERVER.resolve("a_snippet.xml"), snippetFile(VLAN, RATE, ALL, OTHER));

    framework.command("snippet a_snippet.xml");

    // The polling uses parseQuietly, so a transaction file that is missing or half-written keeps
    // the wait going instead of failing it.
    await("transactions", () -> Files.exists(TRANSACTIONS) && parseQuietly().size() == 3);
    List<String> applied = parse(TRANSACTIONS);
    // realmA's configuration is the realm file followed by the three applied snippets, in file
    // order.
    assertEquals(List.of(realmFile("realmA"), applied.get(0), applied.get(1), applied.get(2)), DMConfiguration.getConfig("realmA"));
    // The first three policies, VLAN, RATE and ALL, are the ones expected in the transaction file;
    // OTHER is left out.
    assertEquals(parse(SERVER.resolve("a_snippet.xml")).subList(0, 3), applied);
    assertEquals(List.of(), DMConfiguration.getConfig("realmZ"));
    assertFalse(Files.exists(DATA.resolve("a_snippet.xml")));
  }

  /**
   * Any exception gives an empty list, which never meets a size condition.
   */
  static List<String> parseQuietly()
  {
    try
    {
      return parse(TRANSACTIONS);
    }
    catch (Exception e)
    {
      return List.of();
    }
  }

  @Test
  @Order(2)
  void failingSnippetRollsBackAndRequestsFullDeploy() throws Exception
  {
    // the server forgets realmA, so the full deploy leaves what the failure staged as it is
    framework.command("remove realmA");
    // The staged policy comes before the throwing one in the same file, so the failure has to undo
    // a change that was already made.
    String staged = "<policy handler=\"" + SNIPPET_HANDLER + "\" realm=\"realmA\"><rule name=\"staged\"/></policy>";
    write(SERVER.resolve("b_snippet.xml"), snippetFile(staged, "<policy handler=\"" + ThrowingHandler.class.getName() + "\"/>"));
    write(SERVER.resolve("d_snippet.xml"), snippetFile("<policy handler=\"" + SNIPPET_HANDLER + "\" realm=\"realmA\"><rule name=\"after\"/></policy>"));
    // The output builds up over all the tests, so the wait expects one more request than were seen
    // before this point.
    int requests = count("server: bootstrap request");

    framework.command("snippet b_snippet.xml");
    awaitOutput("server: bootstrap request", requests + 1);
    // This is sent only after the bootstrap request, to show that later snippets are still applied
    // after a failure.
    framework.command("snippet d_snippet.xml");

    await("next snippet", () -> String.join("", DMConfiguration.getConfig("realmA")).contains("\"after\""));
    assertFalse(String.join("", DMConfiguration.getConfig("realmA")).contains("\"staged\""));
    // Four entries: the three from the first test plus "after", with "staged" absent.
    await("transactions", () -> parseQuietly().size() == 4);
    assertFalse(String.join("", parse(TRANSACTIONS)).contains("\"staged\""));
  }

  @Test
  @Order(3)
  void unparsableFileIsSummarizedAndRequestsFullDeploy() throws Exception
  {
    // The elements are never closed, so parsing this file fails.
    write(SERVER.resolve("c_snippet.xml"), "<procurve_information_model>\n<policy handler=\"x\">\n");
    int requests = count("server: bootstrap request");

    framework.command("snippet c_snippet.xml");

    // The message names the copy under DATA, not the server-folder file.
    awaitOutput("Dynamic Deployer: There was an error processing changes to this agent, filename: "
                + DATA.resolve("c_snippet.xml") + ". The error is:", 1);
    awaitOutput("server: bootstrap request", requests + 1);
  }
}

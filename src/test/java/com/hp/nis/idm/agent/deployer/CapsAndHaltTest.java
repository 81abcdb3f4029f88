/*
 * Starts one connected client component for both tests. The caps test copies a file from the
 * server folder into the data folder and expects an ID 8 event naming it and a CapsFile property.
 * The halt test blocks a download on a named pipe, halts it, and expects the earlier file, the
 * properties and every thread to be left intact.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hp.nis.idm.common.NewConfigAvailableInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Device caps, and the halt of a running download. */
class CapsAndHaltTest
{
  static final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void startAgent() throws Exception
  {
    freshHome();
    // Installed before start, so exceptions escaping any thread are collected, and the halt test
    // can require that there are none.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    start(true, "com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent");
  }

  @Test
  void capsFileIsWrittenRecordedAndAnnounced() throws Exception
  {
    write(SERVER.resolve("caps.xml"), "<device_caps><nas type=\"switch\"/></device_caps>");

    framework.command("caps caps.xml");

    await("caps event", () -> !localEvents(8L).isEmpty());
    String caps = DATA.resolve("caps.xml").toString();
    assertEquals(caps, ((NewConfigAvailableInfo)localEvents(8L).get(0).getPayload()).getFilename());
    assertEquals("<device_caps><nas type=\"switch\"/></device_caps>", Files.readString(DATA.resolve("caps.xml")));
    assertEquals(caps, props().getProperty("CapsFile"));
  }

  @Test
  void haltInterruptsTheRunningDownloadAndKeepsTheDeployedFile() throws Exception
  {
    write(DATA.resolve("slow.xml"), realmFile("realmS"));
    // the download blocks on a named pipe until the test writes to it
    Path pipe = SERVER.resolve("slow.xml");
    // mkfifo makes a named pipe whose reader blocks until something is written, which holds the
    // download after its status 30 report.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
    framework.command("deploy realmS slow.xml");
    awaitOutput("server: status 30 realmS", 1);

    framework.command("halt");
    // Writing releases the blocked reader; a broken pipe here means the halted download already
    // closed its end, which the test accepts.
    try (FileOutputStream out = new FileOutputStream(pipe.toFile()))
    {
      out.write(realmFile("realmS").getBytes());
    }
    catch (IOException brokenPipe)
    {
      // the interrupted download closed its end
    }

    awaitOutput("Soemthing is wrong...exception :", 1);
    // The pause gives a download that was not stopped time to write or report, so the absence
    // checks below mean something.
    Thread.sleep(500);
    // The data folder keeps the slow.xml written before the deploy, and realmS gets no status 80
    // and no property.
    assertEquals(realmFile("realmS"), Files.readString(DATA.resolve("slow.xml")));
    assertEquals(0, count("server: status 80 realmS"));
    assertNull(props().getProperty("realmS"));
    assertEquals(List.of(), uncaught);
  }
}

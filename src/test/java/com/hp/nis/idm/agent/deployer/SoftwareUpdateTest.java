/*
 * Tests the installer agent by giving it update manifests, written as PropertyDB text into the
 * server folder, through "update" commands. Each test checks what ends up under HOME and in the
 * console output: the installed file, its permissions, the persisted version info and the relayed
 * status lines. The output is shared by the tests, so the failure test counts its messages
 * relative to earlier ones. The last test calls AgentVersionInfo directly and does not go through
 * the agent.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.idm.common.deployer.InstallerUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Software updates, with their check values, destinations, version info and status lines. */
class SoftwareUpdateTest
{
  static final String DONE = "Update complete, exiting InstallerDownload thread.";
  /**
   * Status lines have the form IDM-STATUS-MESSAGE:text:percent; "Checking" has no percent and
   * "plain output" has no prefix, so they cover the other cases.
   */
  static final String SCRIPT = "#!/bin/sh\necho \"IDM-STATUS-MESSAGE:Installing $1:50\"\n"
    + "echo \"IDM-STATUS-MESSAGE: Checking \"\necho plain output\necho \"IDM-STATUS-MESSAGE:Done:100\"\n";

  @BeforeAll
  static void startAgent() throws Exception
  {
    freshHome();
    write(SERVER.resolve("updates/v2/install.sh"), SCRIPT);
    // escape.sh sits one folder above updates/v2/, where "../escape.sh" in the failure test
    // points.
    write(SERVER.resolve("updates/escape.sh"), SCRIPT);
    start(true, "com.hp.nis.idm.agent.deployer.InstallerAgentComponent");
  }

  /** A manifest for this agent that installs one file and runs install.sh from the update folder. */
  static void manifest(String name, String fileName, String checkValue) throws Exception
  {
    write(SERVER.resolve(name), "AgentList." + address().replace('.', '_') + "=V2\nserverSourceDir=updates/\n"
      + "V2.serverSourceSubDir=v2/\nV2.Installation.programFile=./install.sh\nV2.Installation.Args.arg1=release2\n"
      + "V2.FileList.F1.fileName=" + fileName + "\nV2.FileList.F1.checkValue=" + checkValue + "\n"
      + "V2.FileList.F1.permissions=755\nV2.VersionDetails.R2.version=2.0\n");
  }

  @Test
  void updateDownloadsChecksPersistsVersionAndRelaysStatusLines() throws Exception
  {
    // The check value is computed from SCRIPT itself, so it matches the served file.
    manifest("update.prp", "install.sh", InstallerUtil.fileCheckValue(SCRIPT.getBytes()));

    framework.command("update update.prp");

    awaitOutput(DONE, 1);
    Path installed = HOME.resolve("idm/update/install.sh");
    assertEquals(SCRIPT, Files.readString(installed));
    // The manifest's permissions=755 is expected to make the file executable.
    assertTrue(Files.isExecutable(installed));
    // The top-level "version" comes from V2.VersionDetails.R2.version.
    assertEquals("2.0", new PropertyDB(HOME.resolve("config/TempUpdateVersionInfo.prp").toFile()).getString(null, "version"));
    // Trace: "Installing $1:50" with arg1=release2 gives type 1, 50%, "Installing release2"; "
    // Checking " is trimmed and gets -1%; "Done:100" gives type 8. The count of three shows that
    // the plain line was not relayed.
    assertTrue(output().contains("server: Installer/4294967297 progress type 1, 50%: Installing release2\n"));
    assertTrue(output().contains("server: Installer/4294967297 progress type 1, -1%: Checking\n"));
    assertTrue(output().contains("server: Installer/4294967297 progress type 8, 100%: Done\n"));
    assertEquals(3, count("server: Installer/4294967297"));
  }

  @Test
  void filesWithAWrongCheckValueOrOutsideTheUpdateFolderAbandonTheUpdate() throws Exception
  {
    manifest("bad_check.prp", "install.sh", InstallerUtil.fileCheckValue("other".getBytes()));
    manifest("outside.prp", "../escape.sh", InstallerUtil.fileCheckValue(SCRIPT.getBytes()));
    // If this earlier install.sh ran, it would print "Previous"; the final assertion expects no
    // such line.
    Path installed = write(HOME.resolve("idm/update/install.sh"), "#!/bin/sh\necho \"IDM-STATUS-MESSAGE:Previous:10\"\n");
    installed.toFile().setExecutable(true);
    // Deleted so that a version file left by the other test cannot pass for one that the abandoned
    // updates wrote.
    Files.deleteIfExists(HOME.resolve("config/TempUpdateVersionInfo.prp"));
    int failed = count("Exception in downloadAllFiles");

    framework.command("update bad_check.prp");
    awaitOutput("Exception in downloadAllFiles", failed + 1);
    framework.command("update outside.prp");
    awaitOutput("Exception in downloadAllFiles", failed + 2);
    // The remaining assertions check that nothing appeared, so the agent gets time to finish after
    // the exception message.
    Thread.sleep(500);

    assertNotEquals(SCRIPT, Files.readString(installed));
    assertFalse(Files.exists(HOME.resolve("idm/escape.sh")));
    assertFalse(Files.exists(HOME.resolve("config/TempUpdateVersionInfo.prp")));
    assertEquals(0, count("Previous"));
  }

  @Test
  void versionInfoWithTwoVersionsIsNotPersisted() throws Exception
  {
    Path info = write(HOME.resolve("versions/TempUpdateVersionInfo.prp"), "version=1.0\n");
    Path manifest = write(HOME.resolve("versions/two.prp"), "VersionDetails.R1.version=1.0\nVersionDetails.R2.version=2.0\n");

    // The folder is passed as a string with a trailing slash.
    new AgentVersionInfo(null, new PropertyDB(manifest.toFile())).persist(HOME.resolve("versions") + "/");

    // With two VersionDetails entries, the version file that was already there is expected to be
    // removed.
    assertFalse(Files.exists(info));
  }
}

/*
 * Runs AgentUpdater as a separate JVM with the test classpath, in a folder whose update.sh prints
 * to stdout and stderr and exits 3. It checks the updater's echoed lines, the reported status and
 * the updater's own exit code.
 */
package com.hp.nis.idm.agent.deployer;

import static com.hp.nis.idm.agent.deployer.AgentHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** AgentUpdater runs ./update.sh and echoes its numbered output and exit status. */
class AgentUpdaterTest
{
  @Test
  void runsUpdateScriptAndEchoesItsOutputAndStatus() throws Exception
  {
    Path dir = write(HOME.resolve("updater/update.sh"), "echo first\necho second >&2\nexit 3\n").getParent();
    // The updater runs the script as ./update.sh through /bin/sh -c, so the file needs its execute
    // bit.
    dir.resolve("update.sh").toFile().setExecutable(true);
    Process updater = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"), AgentUpdater.class.getName())
      .directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(updater.getInputStream().readAllBytes());

    // The updater exits 0 although the script exits 3, which is only reported. The script's stdout
    // and stderr lines come back prefixed with the command and a stream number, 1 or 2.
    assertEquals(0, updater.waitFor());
    assertTrue(out.contains("AU:process full command:  [/bin/sh, -c, ./update.sh]"), out);
    assertTrue(out.contains("/bin/sh1> first\n/bin/sh2> second\n"), out);
    assertTrue(out.contains("AU:Command '/bin/sh' completed with status:  3"), out);
  }
}

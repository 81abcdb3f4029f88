/*
 * Shared static test state, used as freshHome then start. localEvents and the output buffer belong
 * to the whole JVM and no method here clears them, so tests count or index into them instead of
 * expecting them empty.
 */
package com.hp.nis.idm.agent.deployer;

import static org.junit.jupiter.api.Assertions.fail;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The agent as the program joins it, for the tests: a fresh agent home in the working directory, a
 * server folder in it, a host started with the named components, the local events of category
 * "Deployer" recorded, and standard output collected.
 */
class AgentHost
{
  /**
   * HOME is the working directory itself, so freshHome empties it entirely.
   */
  static final Path HOME = Paths.get("").toAbsolutePath();
  static final Path SERVER = HOME.resolve("server");
  static final Path DATA = HOME.resolve("idm/data");
  static final String SNIPPET_HANDLER = "com.hp.nis.idm.agent.deployer.handlers.ConfigSnippetHandler";
  /**
   * A copy-on-write list lets a test stream over it while the listener keeps adding, without a
   * ConcurrentModificationException.
   */
  static final List<SEvent> localEvents = new CopyOnWriteArrayList<>();
  private static final ByteArrayOutputStream s_out = new ByteArrayOutputStream();
  static ClientFramework framework;

  /**
   * Runs once, when the class loads: System.out becomes an autoflushing tee that writes each byte
   * to the original console and to s_out, so output() sees all that is printed while it still
   * shows.
   */
  static
  {
    PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream()
    {
      public void write(int b) { console.write(b); s_out.write(b); }
      public void write(byte[] b, int off, int len) { console.write(b, off, len); s_out.write(b, off, len); }
    }, true));
  }

  /** Lays a fresh agent home, copied from agent/, with an empty server folder. */
  static void freshHome() throws IOException
  {
    // Each entry of HOME is deleted with its subtree deepest-first, because File.delete removes
    // only empty folders; its boolean result is dropped, so a failed delete goes unnoticed.
    try (Stream<Path> old = Files.list(HOME))
    {
      for (Path p : (Iterable<Path>)old::iterator)
        try (Stream<Path> tree = Files.walk(p))
        {
          tree.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
    // The agent.template system property names the template folder; Paths.get throws
    // NullPointerException when it is unset.
    Path template = Paths.get(System.getProperty("agent.template"));
    try (Stream<Path> tree = Files.walk(template))
    {
      // Each regular file is copied as text to the same relative path under HOME, so empty
      // template folders are not recreated.
      for (Path p : (Iterable<Path>)tree::iterator)
        if (Files.isRegularFile(p))
          write(HOME.resolve(template.relativize(p)), Files.readString(p));
    }
    Files.createDirectories(SERVER);
  }

  /** Starts a host with the components, connected to the server folder or with no server. */
  static void start(boolean connected, String... components) throws Exception
  {
    // A null server folder starts the host with no server, the local-only case.
    framework = new ClientFramework(connected ? SERVER.toFile() : null);
    // The recording listener is added before framework.start, so Deployer events posted while the
    // components start are captured as well.
    events().addListener("Deployer", new LocalEventListener()
    {
      public void processEvent(SEvent event) { localEvents.add(event); }
    });
    framework.start(components);
  }

  static LocalEventServer events()
  {
    return (LocalEventServer)ClientFramework.getComponentMgr().getInterface("CLIENT_EVENT_SERVER");
  }

  static String output()
  {
    return s_out.toString();
  }

  static int count(String text)
  {
    // With limit -1, split keeps trailing empty pieces, so pieces minus one is the number of
    // occurrences: "a x b x" split on "x" gives "a ", " b " and "", hence 2. Pattern.quote makes
    // the text literal.
    return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
  }

  static void await(String what, BooleanSupplier condition) throws InterruptedException
  {
    // Polls up to 200 times at 50 ms, about 10 seconds, then checks once more, so a condition met
    // during the last sleep still passes.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    if (!condition.getAsBoolean())
      fail("timed out waiting for " + what);
  }

  static void awaitOutput(String text, int times) throws InterruptedException
  {
    await(times + " x '" + text + "'", () -> count(text) >= times);
  }

  static Path write(Path file, String text) throws IOException
  {
    Files.createDirectories(file.getParent());
    // Parent folders are made first; writeString replaces an existing file and returns the path,
    // which callers use for getParent.
    return Files.writeString(file, text);
  }

  /** An old-format realm file whose root names the realm. */
  static String realmFile(String realm)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<idm_agent_config realm=\"" + realm + "\">\n"
      + "  <access_policy name=\"" + realm + "-policy\"/>\n</idm_agent_config>\n";
  }

  /** A deployer file holding the snippets. */
  static String snippetFile(String... snippets)
  {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<procurve_information_model>\n"
      + String.join("\n", snippets) + "\n</procurve_information_model>\n";
  }

  static Properties props() throws IOException
  {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(DATA.resolve("idm.agent.properties").toFile()))
    {
      p.load(in);
    }
    return p;
  }

  static String address() throws IOException
  {
    return ClientFramework.getLocalHost().getHostAddress();
  }

  static List<SEvent> localEvents(long id)
  {
    return localEvents.stream().filter(e -> e.getID() == id).toList();
  }
}

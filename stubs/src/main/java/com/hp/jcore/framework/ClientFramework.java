// Stand-in for the host, the client component framework (com.hp.jcore). It connects the management
// server stand-in that serves a folder, creates the components by class name and initializes them,
// then passes each line of standard input to the server until `quit` or the end of input. `lost`
// and `restored` drop or restore the connection and post local Framework/32 or Framework/128.
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.nis.idm.server.deployer.ManagementServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ClientFramework
{
  private static final String[] DEFAULT_COMPONENTS = {
    "com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent",
    "com.hp.nis.idm.agent.deployer.InstallerAgentComponent" };

  private static ClientFramework s_running = null;

  private final ComponentMgr m_componentMgr = new ComponentMgr();
  private final LocalEventServer m_events = (LocalEventServer)m_componentMgr.getInterface("CLIENT_EVENT_SERVER");
  private final ManagementServer m_server;
  private final List<ClientComponent> m_components = new ArrayList<>();

  /** A host connected to a server that serves the folder, or with no server when it is null. */
  public ClientFramework(File serverFolder)
  {
    m_server = serverFolder == null ? null : new ManagementServer(serverFolder, m_events);
    setConnected(m_server != null);
    synchronized (ClientFramework.class)
    {
      s_running = this;
    }
  }

  public static InetAddress getLocalHost() throws UnknownHostException
  {
    return InetAddress.getLocalHost();
  }

  /** The running framework's component manager; one with no server is made when none runs. */
  public static synchronized ComponentMgr getComponentMgr()
  {
    if (s_running == null) new ClientFramework(null);
    return s_running.m_componentMgr;
  }

  /** Creates each component by its class name and initializes it with its tracer settings. */
  public void start(String... componentClasses) throws ReflectiveOperationException
  {
    for (String className : componentClasses)
    {
      ClientComponent component =
        (ClientComponent)Class.forName(className).getDeclaredConstructor().newInstance();
      Properties settings = new Properties();
      settings.setProperty("TRACER_CATEGORY", "IDM");
      settings.setProperty("TRACER_PROPERTY", "idm.trace");
      settings.setProperty("TRACER_NAME", className.substring(className.lastIndexOf('.') + 1));
      component.initialize(new ComponentInfo(settings), m_componentMgr);
      m_components.add(component);
    }
  }

  /** One line of input: lost, restored, or an admin command for the server. */
  public void command(String line) throws IOException
  {
    switch (line.trim())
    {
      case "":
        break;
      case "lost":
        setConnected(false);
        m_events.postEvent(new SEvent("Framework", 32L, null));
        break;
      case "restored":
        setConnected(m_server != null);
        m_events.postEvent(new SEvent("Framework", 128L, null));
        break;
      default:
        if (m_server == null) System.out.println("no server for: " + line);
        else m_server.command(line);
    }
  }

  public void shutdown()
  {
    for (ClientComponent component : m_components)
      component.shutdown();
  }

  private void setConnected(boolean connected)
  {
    m_componentMgr.setServer(connected ? m_server : null);
    m_events.setServer(connected ? m_server::receive : null);
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.out.println("usage: ClientFramework <server-folder | -> [component class ...]");
      System.exit(2);
    }
    ClientFramework framework = new ClientFramework(args[0].equals("-") ? null : new File(args[0]));
    framework.start(args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : DEFAULT_COMPONENTS);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && !line.trim().equals("quit"))
    {
      try
      {
        framework.command(line);
      }
      catch (Exception e)
      {
        System.out.println("command failed: " + line + ": " + e);
      }
    }
    framework.shutdown();
    System.exit(0);
  }
}

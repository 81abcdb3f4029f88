// Stand-in for the management server (com.hp.nis.idm.server.deployer). It serves the files of one
// folder, keeps the table of the realms that it has deployed, and takes admin commands one a line:
// deploy <realm> <file> [default], remove <realm>, snippet <file>, caps <file>, halt and
// update <manifest>. It prints the status and the progress that the agent reports, and answers a
// bootstrap request by deploying each of its realms again.
package com.hp.nis.idm.server.deployer;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.idm.common.DeployerStatusInfo;
import com.hp.nis.idm.common.GetNewConfigInfo;
import com.hp.nis.idm.common.RequestNewConfigInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ManagementServer implements DeployerServerIF, InstallerServerIF
{
  private final File m_folder;
  private final LocalEventServer m_agent;
  private final Map<String, String> m_realmFiles = new LinkedHashMap<>();
  private final Map<String, Boolean> m_defaults = new LinkedHashMap<>();

  /** A server for the folder, sending its events to the agent's event server. */
  public ManagementServer(File folder, LocalEventServer agent)
  {
    m_folder = folder;
    m_agent = agent;
  }

  public synchronized ArrayList<String> getRealmsforRadiusServer(String radiusServer)
  {
    return new ArrayList<>(m_realmFiles.keySet());
  }

  public String getVersion()
  {
    return "stand-in 1.0";
  }

  /** Read through a channel, so that interrupting the reading thread ends the download. */
  public String streamConfigFile(String filename) throws IOException
  {
    try (FileChannel channel = FileChannel.open(new File(m_folder, filename).toPath()))
    {
      return new String(Channels.newInputStream(channel).readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public byte[] getFileBytes(String dir, String name) throws IOException
  {
    return Files.readAllBytes(new File(new File(m_folder, dir), name).toPath());
  }

  /** An event that the agent sends to this server. */
  public void receive(SEvent event)
  {
    Object payload = event.getPayload();
    if (payload instanceof RequestNewConfigInfo)
    {
      System.out.println("server: bootstrap request from " + ((RequestNewConfigInfo)payload).getIpAddress());
      for (String realm : getRealmsforRadiusServer(null))
        deploy(realm);
    }
    else if (payload instanceof DeployerStatusInfo)
    {
      DeployerStatusInfo status = (DeployerStatusInfo)payload;
      System.out.println("server: status " + status.getPercentDone() + " " + status.getRealm() + " "
                         + status.getTaskCompleted());
    }
    else
      System.out.println("server: " + event.getCategory() + "/" + event.getID() + " " + payload);
  }

  /** One admin command line. */
  public void command(String line) throws IOException
  {
    String[] words = line.trim().split("\\s+");
    switch (words[0])
    {
      case "deploy":
        synchronized (this)
        {
          boolean isDefault = words.length > 3 && words[3].equals("default");
          if (isDefault) m_defaults.replaceAll((realm, flag) -> false);
          m_realmFiles.put(words[1], words[2]);
          m_defaults.put(words[1], isDefault);
        }
        deploy(words[1]);
        break;
      case "remove":
        synchronized (this)
        {
          m_realmFiles.remove(words[1]);
          m_defaults.remove(words[1]);
        }
        break;
      case "snippet":
        send("Deployer", 20480L, new GetNewConfigInfo(null, words[1], null, false, table()));
        break;
      case "caps":
        send("Deployer", 8L, new GetNewConfigInfo(agentAddress(), words[1], null, false, table()));
        break;
      case "halt":
        send("Deployer", 64L, new DeployerStatusInfo(agentAddress(), null, 0, "halt"));
        break;
      case "update":
        send("Installer", 1L, new PropertyDB(new File(m_folder, words[1])));
        break;
      default:
        System.out.println("server: unknown command: " + line);
    }
  }

  private void deploy(String realm)
  {
    String file;
    boolean isDefault;
    synchronized (this)
    {
      file = m_realmFiles.get(realm);
      isDefault = m_defaults.get(realm);
    }
    send("Deployer", 4L, new GetNewConfigInfo(agentAddress(), file, realm, isDefault, table()));
  }

  private synchronized Hashtable<String, Boolean> table()
  {
    return new Hashtable<>(m_defaults);
  }

  private void send(String category, long id, Object payload)
  {
    m_agent.deliverServerEvent(new SEvent(category, id, payload));
  }

  private static String agentAddress()
  {
    try
    {
      return ClientFramework.getLocalHost().getHostAddress();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }
}

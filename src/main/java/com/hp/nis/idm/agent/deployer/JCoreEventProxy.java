package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentMgr;

/**
 * Sends events to the server or to this host, and registers listeners for them, through the
 * framework's local event server.
 */
public class JCoreEventProxy
{
  private static JCoreEventProxy s_instance = null;

  private ComponentMgr m_componentMgr;
  private LocalEventServer m_localEventServer;

  public JCoreEventProxy(ComponentMgr componentMgr)
  {
    m_componentMgr = componentMgr;
    m_localEventServer = (LocalEventServer)m_componentMgr.getInterface("CLIENT_EVENT_SERVER");
  }

  /**
   * The proxy for the running framework, which the framework makes when none runs.
   */
  public static synchronized JCoreEventProxy getInstance()
  {
    if (s_instance == null)
      s_instance = new JCoreEventProxy(ClientFramework.getComponentMgr());
    return s_instance;
  }

  public void sendServerEvent(SEvent event)
  {
    m_localEventServer.postServerEvent(event);
  }

  public void sendLocalEvent(SEvent event)
  {
    m_localEventServer.postEvent(event);
  }

  public void addServerListener(String category, LocalEventListener listener)
  {
    m_localEventServer.addServerListener(category, listener);
  }

  public void addLocalListener(String category, LocalEventListener listener)
  {
    m_localEventServer.addListener(category, listener);
  }

  /**
   * True while the framework has no server.
   */
  public boolean isLocalOnly()
  {
    return m_componentMgr.getServerInterface("DeployerServerComponent") == null;
  }
}

// Stand-in for the host framework's component manager (com.hp.jcore): it gives the local event
// server, the logger service and, while connected, the management server's interfaces.
package com.hp.jcore.framework;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.logger.LocalLoggerService;

public class ComponentMgr
{
  private final LocalEventServer m_eventServer = new LocalEventServer();
  private final LocalLoggerService m_loggerService = new LocalLoggerService();
  private volatile Object m_server = null;

  public Object getInterface(String name)
  {
    if ("CLIENT_EVENT_SERVER".equals(name)) return m_eventServer;
    if ("LOGGER_SERVICE".equals(name)) return m_loggerService;
    return null;
  }

  public Object getServerInterface(String name)
  {
    if ("DeployerServerComponent".equals(name) || "InstallerServerComponent".equals(name))
      return m_server;
    return null;
  }

  /** The server that implements both server interfaces, or null while there is none. */
  void setServer(Object server)
  {
    m_server = server;
  }
}

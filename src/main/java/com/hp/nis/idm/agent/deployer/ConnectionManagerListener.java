/*
 * Remembers the NAS address and port of each access request carried in local "IDMAgentEvents"
 * events, keyed by "<realm>.<userName>", and answers later lookups by splitting the stored
 * "<nasIP>.<port>" string apart.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.nis.idm.common.AccessRequestInfo;

import java.util.Hashtable;

public class ConnectionManagerListener extends LocalEventListener
{

  ComponentMgr m_componentMgr;
  Hashtable m_sessions;

  public ConnectionManagerListener(ComponentMgr componentMgr)
  {
    m_componentMgr = componentMgr;
    m_sessions = new Hashtable();
  }

  public void processEvent(SEvent event)
  {
    if(!event.getCategory().equalsIgnoreCase("IDMAgentEvents"))
      return;

    // A later request for the same realm and user replaces the earlier entry.
    if(event.getPayload() instanceof AccessRequestInfo)
    {
      AccessRequestInfo ar = (AccessRequestInfo)event.getPayload();
      // stored as "<nasIP>.<port>", keyed by "<realm>.<userName>"
      m_sessions.put(ar.realm+"." + ar.userName,ar.nasIP + "." + ar.port);
    }
  }

  public String getNasIPForSession(String session)
  {
    String value = (String)m_sessions.get(session);
    if(value == null) return null;
    return value.substring(0,value.lastIndexOf("."));
  }

  public String getNasPortForSession(String session)
  {
    String value = (String)m_sessions.get(session);
    if(value == null) return null;
    return value.substring(value.lastIndexOf(".")+1);
  }

}

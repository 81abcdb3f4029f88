/*
 * Local event listener that keeps the component manager when a non-null one is given; it ignores
 * every event it receives.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;

public class DMEventListener extends LocalEventListener
{
  ComponentMgr m_mgr;

  public DMEventListener(ComponentMgr mgr) {
    if(mgr == null) return;
    m_mgr = mgr;
  }

  private void initListening() {}

  public void processEvent(SEvent event) {}

}

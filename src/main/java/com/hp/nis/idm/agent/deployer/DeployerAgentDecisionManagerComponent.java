/*
 * A client component that, when initialized, gets its tracer from the local logger service, starts
 * the decision-manager services and registers a DeployerAgentDecisionManagerConfigListener for
 * Deployer events on the client event server. Static accessors expose the tracer and two values,
 * and safeTrace sends messages to the tracer or, before one exists, to standard output.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;
import com.hp.nis.idm.agent.dcmgr.DMStarter;

public class DeployerAgentDecisionManagerComponent extends ClientComponent
{
  public static final String NAME = "DeployerAgentDecisionManagerComponent";
  private ComponentMgr m_componentMgr;
  private LocalEventServer m_localEventServer = null;
  private static String m_radiusServer = null;
  private static String m_realm = null;

  private DeployerAgentDecisionManagerConfigListener m_newConfigListener = null;


  private static Tracer s_tracer = null;
  private static boolean m_debug = true;

  public String  getName()
  {
    return NAME;
  }

  /**
   * Any failure, such as a missing event server, is printed and leaves initialization partly done,
   * and the tracer is set only if the logger service was found.
   */
  public void initialize(ComponentInfo info, ComponentMgr componentMgr)
  {
  	try
	{
	  super.initialize(info, componentMgr);

  	  m_componentMgr = componentMgr;

      LocalLoggerService lls = null;
      try { lls = LocalLoggerService.getLocalLoggerService(m_componentMgr); }
      catch (Exception e) { safeTrace(1,"Couldn't get local logger"); }
      // The tracer's category, property and name come from this component's configuration.
      if (lls != null) s_tracer = lls.getTracer(info.getString(null, "TRACER_CATEGORY"), info.getString(null, "TRACER_PROPERTY"), info.getString(null, "TRACER_NAME"));

      //start up all decision manager services
      DMStarter.startDMServices();

      m_newConfigListener = new DeployerAgentDecisionManagerConfigListener(m_componentMgr);
      m_localEventServer = (LocalEventServer) m_componentMgr.getInterface("CLIENT_EVENT_SERVER");
      m_localEventServer.addServerListener("Deployer", m_newConfigListener);
	}
  	catch (Exception e)
  	{
      e.printStackTrace(System.out);
  	}
  }

  public void shutdown()
  {
	  super.shutdown();
  }

  public static String getRadiusServer() { return m_radiusServer; }
  public static String getRealm() { return m_realm; }

  /**
   * Exposes the config listener as this component's interface, which is null until initialize gets
   * that far.
   */
  public Object getInterface() { return m_newConfigListener; }

  public static Tracer getTracer()
  {
    return s_tracer;
  }

  /**
   * With a tracer, levels outside 1 to 8 are dropped silently, and without one every message is
   * printed whatever its level.
   */
  public static void safeTrace(int level,String message)
  {
    if (s_tracer != null)
    {
      switch (level)
      {
        case 1: s_tracer.trace1(message); break;
        case 2: s_tracer.trace2(message); break;
        case 3: s_tracer.trace3(message); break;
        case 4: s_tracer.trace4(message); break;
        case 5: s_tracer.trace5(message); break;
        case 6: s_tracer.trace6(message); break;
        case 7: s_tracer.trace7(message); break;
        case 8: s_tracer.trace8(message); break;
      }
    }
    else if (m_debug || s_tracer == null)
    {
      System.out.println(message);
    }
  }

}

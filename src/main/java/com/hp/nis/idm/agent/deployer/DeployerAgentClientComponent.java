package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;
import com.hp.nis.idm.agent.deployer.handlers.MonolithicDeployHandler;

/**
 * This class is the framework startup for the client side of the Deployer.
 * Any initialization or tasks that need to be done at client startup
 * are created in this class. All behavior specific to the client should
 * be captured in this class.
 *
 * This class keeps a single static instance, so several instances of this object
 * type will result in undefined behavior.
 */



public class DeployerAgentClientComponent extends ClientComponent
{
  public static final String NAME = "DeployerAgentClientComponent";

  private static boolean m_debug = true;

  private ComponentMgr m_componentMgr;

  private LocalEventServer m_localEventServer = null;

  private static String m_radiusServer = null;
  private static String m_realm = null;

  private DeployerAgentNewConfigListener m_newConfigListener = null;
  private JCoreEventProxy m_jcp = null;
  private DeployerAgentConfigDispatcher m_configdispatcher = null;

  private ConnectionManagerListener m_connectionListener = null;
  private MonolithicDeployHandler m_monolithichandler = null;

  private static DeployerAgentClientComponent instance = null;

  private static Tracer s_tracer = null;

  public DeployerAgentClientComponent()
  {
    // Every construction overwrites the static instance, so getInstance() returns the most
    // recently built component.
    instance = this;
  }

  public String getName()
  {
    return NAME;
  }

  public static DeployerAgentClientComponent getInstance()
  {
    return(instance);
  }

  /**
   * This method is invoked by the component manager during startup of the
   * client. In this method, the tracer is created and the listener class
   * for the client is created.
   *
   * @param info component information
   * @param compMgr the component manager
   */
  public void initialize(ComponentInfo info, ComponentMgr compMgr)
  {
    System.out.println("in initialize");

    // Any setup failure is printed and swallowed, so startup still logs "done" even if listeners
    // were never registered.
    try
    {
      super.initialize(info,compMgr);

      m_componentMgr = compMgr;

      // get a reference to the logger if it exists
      LocalLoggerService lls = LocalLoggerService.getLocalLoggerService(m_componentMgr);
      if(lls != null) {
        // A tracer exists only if a logger service is available; otherwise safeTrace() prints to
        // standard out.
        s_tracer = lls.getTracer(info.getString(null,"TRACER_CATEGORY"),
                                       info.getString(null,"TRACER_PROPERTY"),
                                       info.getString(null,"TRACER_NAME"));
      }
      m_localEventServer = (LocalEventServer)m_componentMgr.getInterface("CLIENT_EVENT_SERVER");

      /*
       * Setup connection to server if possible
       */
      m_jcp = JCoreEventProxy.getInstance();

      // register the config dispatcher for server events
      instance.m_configdispatcher = new DeployerAgentConfigDispatcher(
                                             instance.m_componentMgr);
      // The dispatcher and the new-config listener both register under "Deployer", the category
      // BootStrapThread's request is sent with.
      instance.m_jcp.addServerListener("Deployer",
                                             instance.m_configdispatcher );

      // a local-only start replays the realm files in the listener's constructor, so the
      // handler that loads them is registered first
      m_monolithichandler = new MonolithicDeployHandler(m_componentMgr);
      m_jcp.addLocalListener("Deployer", m_monolithichandler);

      // listen for new config information as well
      m_newConfigListener = new DeployerAgentNewConfigListener(instance.m_componentMgr);
      m_jcp.addServerListener("Deployer",instance.m_newConfigListener);

      // record the sessions of local access requests
      m_connectionListener = new ConnectionManagerListener(m_componentMgr);
      m_jcp.addLocalListener("IDMAgentEvents", m_connectionListener);

      safeTrace(6, "setup proxy");
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }

    safeTrace(1, "init() done: thread: "+Thread.currentThread().getName());
  }

  // Passthru routine to begin the call chain.
  public static void initServerConnection()
  {
    // Does nothing until a component has been constructed.
    if (instance == null)
      return;
    
    if (instance.m_jcp == null) {
      instance.m_jcp = JCoreEventProxy.getInstance();
    }
      
    // Instantiate all listeners that should exist once
    // client connection established (local or remote).
    
    if (instance.m_monolithichandler == null) {
      // The null check registers the local handler once, so repeated calls add no duplicate
      // listeners. Each call still sends a new deploy request.
      instance.m_monolithichandler = new MonolithicDeployHandler(instance.m_componentMgr);
      instance.m_jcp.addLocalListener("Deployer", instance.m_monolithichandler);
    }
      

    requestFullDeployFromServer();
  }
    
  public static void requestFullDeployFromServer()
  {
    // Request the full configuration from the server on a separate thread.
    BootStrapThread bootstrapper = new BootStrapThread();
    // The local host lookup and send run on their own thread, so the caller does not wait for
    // them.
    bootstrapper.start();

  }


  /**
   * This method is called when the component is shutdown.
   */
  public void shutdown()
  {
    super.shutdown();
  }


  public static String getRadiusServer()
  {
    return(m_radiusServer);
  }

  public static String getRealm()
  {
    return(m_realm);
  }

  public static Tracer getTracer()
  {
    return(s_tracer);
  }

  public static ConnectionManagerListener getConnectionListener()
  {
    return(instance.m_connectionListener);
  }

  public static void safeTrace(int level, String message) {
    if (s_tracer != null) {
      switch (level) {
      case 1: s_tracer.trace1(message); break;
      case 2: s_tracer.trace2(message); break;
      case 3: s_tracer.trace3(message); break;
      case 4: s_tracer.trace4(message); break;
      case 5: s_tracer.trace5(message); break;
      case 6: s_tracer.trace6(message); break;
      case 7: s_tracer.trace7(message); break;
      case 8: s_tracer.trace8(message); break;
      // With a tracer present, levels outside 1 to 8 are silently dropped.
      default:
        break;
      }
    }
    else if (m_debug || s_tracer == null) {
      // Reached only without a tracer, so the message always goes to standard out and the level is
      // ignored.
      System.out.println(message);
    }
  }

  /**
   * Null until initialize() has run.
   */
  public Object getInterface()
  {
      return m_newConfigListener;
  }

}

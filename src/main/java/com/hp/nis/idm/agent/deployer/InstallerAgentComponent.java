/*
 * Plugs an installer agent into the client component framework: initialize looks up a tracer from
 * the logger service, fetches the client event server, builds an InstallerAgentListener and
 * registers it for "Installer" server events. getInterface hands that listener to callers. The
 * constructor stores the newest instance in a static field, and the tracer is static too, so other
 * classes can call safeTrace. Until initialize sets a tracer, safeTrace prints to standard output
 * instead.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.framework.ClientComponent;
import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;

public class InstallerAgentComponent extends ClientComponent
{
    public static final String NAME = "InstallerAgentComponent";
    
    private static boolean m_debug = true;
    /*
     * The tracer used by tracing classes.
     */
    private static Tracer            s_tracer;
    
    public static Tracer getTracer() {
        return s_tracer;
    }
    
   
    private ComponentMgr             m_componentMgr;

  private LocalEventServer m_localEventServer;
  private InstallerAgentListener m_installerListener;
 
    
    private static InstallerAgentComponent instance = null;
 
    public InstallerAgentComponent() {
    	// Each construction overwrites the shared instance, so getInstance returns the most
    	// recently built component.
    	instance = this;
    }
    
    public static InstallerAgentComponent getInstance()
    {
    	return instance;
    }
    
    public String getName()
    {
        return NAME;
    }
    
    public void initialize(ComponentInfo info, ComponentMgr componentMgr)
    {
        System.out.println(NAME + " in initialize");
        
        try
        {
            super.initialize(info, componentMgr);
            
            m_componentMgr = componentMgr;
            
            // find LogManager to get tracer.
            LocalLoggerService lls = LocalLoggerService.getLocalLoggerService(m_componentMgr);
            // Without a logger service s_tracer stays null, and safeTrace keeps printing to
            // standard output.
            if (lls != null)
            {
                s_tracer = lls.getTracer(
                    info.getString(null, "TRACER_CATEGORY"),
                    info.getString(null, "TRACER_PROPERTY"),
                    info.getString(null, "TRACER_NAME"));
            }
            
            // Get Local Event Server interface (provided by the client framework).
            m_localEventServer = (LocalEventServer)m_componentMgr
                .getInterface("CLIENT_EVENT_SERVER");
                
            // create the server request listener if we haven't already.
            if (instance.m_installerListener == null) {
            	// The listener is kept on the static instance, so a repeated initialize reuses it
            	// rather than building another.
            	instance.m_installerListener = new InstallerAgentListener(instance.m_componentMgr);           
            }
            
            // Register the categories that we are interested in from the server.
                m_localEventServer.addServerListener("Installer",
                		m_installerListener);
            
        }
        catch (Exception e)
        {
            // Any failure, including a missing event server, is only printed; initialize still
            // returns and traces its completion.
            e.printStackTrace(System.err);
        }
        
        safeTrace(1, NAME + " init() done, calling thread: " + Thread.currentThread().getName());
    }
        
   
    public static void safeTrace(int aLevel, String aMessage)
    {
        if (s_tracer != null)
        {
            // Levels 1, 6 and 7 map to their own tracer calls; any other level, such as 2 or 8,
            // goes to trace8.
            switch(aLevel)
            {
                case 1:
                    s_tracer.trace1(aMessage);
                    break;
                case 6:
                    s_tracer.trace6(aMessage);
                    break;
                case 7:
                    s_tracer.trace7(aMessage);
                    break;
                default:
                    s_tracer.trace8(aMessage);
                    break;
            }
        }
        else
        {
            // This branch is reached only when no tracer is set, so the message is always printed
            // here.
            if (m_debug || s_tracer == null)
            {
                System.out.println(aMessage);
            }
        }
    } /* safeTrace() */
    


    /**
     * Return the installer listener.
     */
    public Object getInterface()
    {
        // Null until initialize has created the listener.
        return m_installerListener;
    }
    
    public void shutdown()
    {
        super.shutdown();
    }
    
} /* class InstallerAgentComponent */

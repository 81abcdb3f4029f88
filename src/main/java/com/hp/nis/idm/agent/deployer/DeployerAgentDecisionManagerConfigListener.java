package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.nis.idm.common.DeployerStatusInfo;
import com.hp.nis.idm.common.GetNewConfigInfo;
import com.hp.nis.idm.common.NewConfigAvailableInfo;
import com.hp.nis.idm.server.deployer.DeployerServerIF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;

/**
 * DeployerAgentDecisionManagerConfigListener will listen for new configurations from deployer,
 * download them, and post a local event when a new config is available.
 **/
public class DeployerAgentDecisionManagerConfigListener extends LocalEventListener 
{
	DeployerServerIF m_deployerServer = null;
	ComponentMgr m_componentMgr;
	LocalEventServer m_localEventServer;	
    String m_radiusServer;
    String m_realm;

	public DeployerAgentDecisionManagerConfigListener(ComponentMgr componentMgr)
	{
		m_componentMgr = componentMgr;
		m_localEventServer = (LocalEventServer) m_componentMgr.getInterface("CLIENT_EVENT_SERVER");
		try {
			m_radiusServer = ClientFramework.getLocalHost().getHostAddress();
		}
		catch(UnknownHostException ukhe){
			ukhe.printStackTrace();
		}
		m_deployerServer = (DeployerServerIF) m_componentMgr.getServerInterface("DeployerServerComponent");
	}
	
	/**
	 * Starts a download when the deployer announces a new config for our radius server.
	 */
	public void processEvent(SEvent event)
	{
		if (! event.getCategory().equalsIgnoreCase("Deployer"))
		{
		    return;
		}


		if (event.getID() == 4L)
		{
			GetNewConfigInfo getNewConfigInfo = (GetNewConfigInfo) event.getPayload();

			if (! getNewConfigInfo.getRadiusServer().equalsIgnoreCase(m_radiusServer))
			{
				return;
			}
			m_realm = getNewConfigInfo.getRealm();

			DownloadConfigThread downloadConfigThread =
			    new DownloadConfigThread(m_deployerServer,getNewConfigInfo.getFilename());
			downloadConfigThread.start();
		}

	}

	/*
	 * Reports our current status back to the server.
	 */
	public void sendStatusUpdate(int percentDone, String taskCompleted)
	{
		DeployerStatusInfo statusInfo = new DeployerStatusInfo(m_radiusServer, m_realm, percentDone, taskCompleted);
		SEvent statusEvent = new SEvent("Deployer",2L,statusInfo);
		m_localEventServer.postServerEvent(statusEvent);
	}


	/**
	 * This function saves the configuration data received from the server to the file system.
	 * @param configFile The name of the file to write.
	 * @param data The contents of the new configuration file we received from deployer.
	 * @return The filename we wrote to, or null when the write failed.
	 */
	public String writeConfigFile(String configFile, String data)
	{
		File f = new File(configFile);
		try{
			f.createNewFile();
			if (!f.exists())
				f.createNewFile();
			System.out.println("Config file is: "+configFile);
			OutputStream os = new FileOutputStream(configFile);
			OutputStreamWriter out = new OutputStreamWriter(os,"UTF8");
			out.write(data);
			out.close();
			os.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return configFile;
	}


	class DownloadConfigThread extends Thread
	{
		DeployerServerIF deployerServer;
		String m_filename;
		
		public DownloadConfigThread(DeployerServerIF deployerServer, String filename)
		{
			m_deployerServer = deployerServer;
			m_filename = filename;
		}
		
		@Override
		public void run()
		{
			String configData = null;
			sendStatusUpdate(30, "");
		    try{
		    	System.out.println(" attempting to get config:"+m_filename);
				configData = m_deployerServer.streamConfigFile(m_filename);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if (configData == null)
				return;
			System.out.println("got config:"+m_filename);

			if (writeConfigFile(m_filename, configData) == null)
				return;
			sendStatusUpdate(80, "");

			NewConfigAvailableInfo newConfigInfo = new NewConfigAvailableInfo(m_filename);
			SEvent newConfigEvent = new SEvent("Deployer",16L,newConfigInfo);
			m_localEventServer.postEvent(newConfigEvent);
			
			//Now send a done message to our server.
			DeployerStatusInfo dsi = new DeployerStatusInfo(m_radiusServer, m_realm, 100, "Config applied to agent. Deploy is successful");
			SEvent doneEvent = new SEvent("Deployer",2L,dsi);
			m_localEventServer.postServerEvent(doneEvent);

		}
		
	}


}

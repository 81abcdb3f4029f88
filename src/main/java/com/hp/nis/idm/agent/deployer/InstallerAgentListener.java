package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.idm.server.deployer.InstallerServerIF;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This is the server event listener class.  It handles installer update
 * events from the IDM server and starts the download of the update files
 * for this agent.
 *
 */
public class InstallerAgentListener extends LocalEventListener
{
	// attributes.
	private ComponentMgr componentMgr;
	private InstallerServerIF installerServer;
	private String radiusServer;
	
	private static final String THREAD_NAME = "IDA";

	/**
	 * Constructor - not to be used.
	 */
	private InstallerAgentListener()
	{
	}

	/**
	 * Constructor - use this one.
	 * @param aMgr - a reference to the ComponentMgr
	 */
	public InstallerAgentListener(ComponentMgr aMgr)
	{
		this(aMgr, null);
	}

	/**
	 * Constructor - use this one.
	 * @param aMgr - a reference to the ComponentMgr
	 * @param aInstallerServer - a reference to the installer server
	 */
	protected InstallerAgentListener(ComponentMgr aMgr, InstallerServerIF aInstallerServer)
	{
		componentMgr = aMgr;
		installerServer = aInstallerServer;
		
		try {
			radiusServer = ClientFramework.getLocalHost().getHostAddress();
		}
		catch(UnknownHostException ukhe){
			ukhe.printStackTrace();
		}
	}

	/**
	 * Process events from the IDM server.
	 * 
	 * @param event - the agent event to process
	 */
	public void processEvent(SEvent event)
	{
		if(!event.getCategory().equalsIgnoreCase("Installer")) {
			return;
		}
		
		if(event.getID() != 1L)
		{
			return;
		}
		
		// the payload for agent set events is the PropertyDB containing the agent configuration info
		PropertyDB allInfo = (PropertyDB)event.getPayload();
		
		// the row name is the local address with '.' replaced by '_'
		String myID = null;
		if(radiusServer.contains("."))
		{
			myID = radiusServer.replace('.', '_');
		}
		else
		{
			myID = radiusServer;
		}
		String myVersionString = allInfo.getString("AgentList", myID);
		
		if(myVersionString == null)
		{
			InstallerAgentComponent.safeTrace(6,
				"Saw an update event but it wasn't for me.  I'm:  " + myID);
			return;
		}
		
		String serverSourceDir = allInfo.getString(null, "serverSourceDir");
		InstallerAgentComponent.safeTrace(8, 
			"Update server source dir is:  " + serverSourceDir);
		if(serverSourceDir == null)
		{
			InstallerAgentComponent.safeTrace(1, 
				"Server source dir is null within update event, cannot continue.");
			return;
		}
		
		InstallerAgentComponent.safeTrace(6, 
			"Update event for me [address,version]:  " + radiusServer + ", " + myVersionString);
		
		PropertyDB versionInfo = allInfo.getSubkeyDB(myVersionString);
		// now install the version
		if(versionInfo == null)
		{
			InstallerAgentComponent.safeTrace(1, 
				"Missing update info for this version:  " + myVersionString);
			return;
		}
		
		InstallerDownload downloader = null;
		try
		{
			downloader = new InstallerDownload(componentMgr, installerServer, versionInfo, serverSourceDir);
		}
		catch(IOException e)
		{
			InstallerAgentComponent.safeTrace(1, 
				"Couldn't create the downloader for the update files:  " + e);
			return;
		}
		// start another thread so we don't hold up the event queue.
		Thread downloadThread = new Thread(downloader, THREAD_NAME);
		downloadThread.setDaemon(true);
		downloadThread.start();
	}
		
} /* class InstallerAgentListener */

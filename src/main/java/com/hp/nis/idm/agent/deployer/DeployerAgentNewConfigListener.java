/*
 * Listens for local "Deployer" events, downloads realm configuration and device-caps files from
 * the deployer server on background threads, writes them under idm/data, and records which file
 * belongs to which realm in idm.agent.properties. The static realm-to-file map is shared by the
 * event handler, the bootstrap replay and the download threads, and each finished file is handed
 * to DeployerAgentConfigDispatcher. The m_initialized flag is set by init and toggled by the inner
 * FrameworkListener, and the handler retries init while it is false. Every read-modify-write of
 * the properties file is done while holding m_propsmtx.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.common.DeleteRealm;
import com.hp.nis.idm.common.DeployerStatusInfo;
import com.hp.nis.idm.common.GetNewConfigInfo;
import com.hp.nis.idm.common.NewConfigAvailableInfo;
import com.hp.nis.idm.server.deployer.DeployerServerIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DeployerAgentNewConfigListener extends LocalEventListener
{
	/**
	 * Source of the server and event interfaces; it is null for instances built by the no-argument
	 * constructor, and then init does nothing.
	 */
	ComponentMgr m_componentMgr;
	LocalEventServer   m_localEventServer;

	private static String LOCAL_IDM_PATH       = "idm";
	/**
	 * Relative to the process working directory; getDataDir creates it on demand and returns its
	 * absolute form.
	 */
	private static String LOCAL_IDM_DATA_PATH  =
		LOCAL_IDM_PATH+System.getProperty("file.separator")+"data";
	public static String LOCAL_IDM_PROPS_FILE     =
			"idm.agent.properties";

	private static String CURRENT_CONFIG      = "CURRENT_CONFIG";
	/**
	 * Together with DEFAULT_REALM, a properties key that isReservedWord treats as IDM-generated,
	 * so it is never read as a realm name.
	 */
	public static String MGMT_SERVER_IP      = "MGMT_SERVER_IP";
	public static String DEFAULT_REALM       = "DEFAULT_REALM";
	/**
	 * Realm name used when the properties file names no default realm, and the one a removed
	 * default realm reverts to.
	 */
	public static String DEFAULT_REALM_NAME       = "DefaultRealm";
	public static String DEFAULT_REALM_FILENAME =
			LOCAL_IDM_PATH+System.getProperty("file.separator")+"data"+
			System.getProperty("file.separator")+"idm_agent_default.xml";
	public static String	PROP_HEADER = "IDM Agent Properties";

	/**
	 * Ends up as the local host address; incoming DEPLOYER_GET_NEW_CONFIG events must name it, and
	 * status updates report it.
	 */
	String m_radiusServer;

	/**
	 * Radius server to the latest DownloadConfigThread started for it; read by the halt handler.
	 */
	private Hashtable m_threads = new Hashtable();
	//realms map to config files
	private static Hashtable m_realms2files = new Hashtable();

	/**
	 * True only once init obtained a server interface, or after the framework reports the
	 * connection restored.
	 */
	private boolean m_initialized = false;
	ArrayList m_realms = new ArrayList();
	/**
	 * Lock for the properties file; writeConfigFile re-enters it through persistConfigName, which
	 * Java monitors allow.
	 */
	private Object m_propsmtx = new Object();
	//realm to config file name (current)
	private Hashtable m_currentrealms = new Hashtable();
	/**
	 * Singleton used by the static removeRealm; it stays null until some instance is constructed.
	 */
	private static DeployerAgentNewConfigListener _instance = null;

	public DeployerAgentNewConfigListener(ComponentMgr componentMgr)
	{
		m_componentMgr = componentMgr;

		m_initialized = false;

		LocalEventServer localEventServer =
			(LocalEventServer)m_componentMgr.getInterface("CLIENT_EVENT_SERVER");

		// One listener receives both categories but reacts only to the connection lost and
		// restored ids.
		FrameworkListener fl = new FrameworkListener();
		localEventServer.addListener("Framework", fl);
		localEventServer.addListener("Deployer", fl);

		init();

		// In local-only mode the files already on disk are replayed to the consumers instead of
		// contacting the server.
		if(JCoreEventProxy.getInstance().isLocalOnly())
		{
			sendBootStrapEvent();
		}
		else
		{
			DeployerAgentClientComponent.initServerConnection();
		}

		// The first framework-built instance becomes the singleton; later ones do not replace it.
		if(_instance==null)
			_instance = this;
	}

	/**
	 * Bare instance with no component manager and no listeners; unlike the other constructor it
	 * always takes over the singleton.
	 */
	public DeployerAgentNewConfigListener()
	{
		m_initialized = false;
		_instance = this;
	}

	public static DeployerAgentNewConfigListener getInstance()
	{
		return _instance;
	}

	/**
	 * Leaves m_initialized unchanged when there is no component manager, false when the server
	 * interface lookup throws or yields null, and true otherwise, even if the realm lookup or
	 * version query fails.
	 */
	public void init()
	{
		if(m_componentMgr == null)
		{
			return;
		}

		DeployerServerIF deployerServer = null;

		try
		{
			m_radiusServer = ClientFramework.getLocalHost().getHostAddress();
		}
		catch(UnknownHostException ukhe)
		{
			ukhe.printStackTrace();
		}

		try
		{
			deployerServer =
				(DeployerServerIF)m_componentMgr.getServerInterface(
					"DeployerServerComponent");
		}
		catch(Exception re)
		{
			DeployerAgentClientComponent.safeTrace(1,
				"Exception encountered trying to connect to DeployerServer: "+
					re.getMessage());
			m_initialized = false;
			return;
		}

		if(deployerServer == null)
		{
			m_initialized = false;
			return;
		}

		// Get the radius server name if it has been previously configured
		m_radiusServer = DeployerAgentClientComponent.getRadiusServer();

		// m_radiusServer is replaced by the local host address again here, so the value from
		// getRadiusServer only remains if getLocalHost throws.
		try
		{
			//determine which realms to process for current radius server
			m_radiusServer = ClientFramework.getLocalHost().getHostAddress();
			m_realms =  deployerServer.getRealmsforRadiusServer( m_radiusServer );

			if(m_realms.size()==0)
			{
				DeployerAgentClientComponent.getTracer().trace1("No realms have been initialized for this agent. This agent has been configured to use the default " +
					"realmt");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		//what's deployer version?
		String deployerVersion = "";

		if(deployerServer != null)
		{
			try
			{
				// The version is only traced.
				deployerVersion = deployerServer.getVersion();
				DeployerAgentClientComponent.safeTrace(1,
					 "Got deployer server version "+deployerVersion);
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}

		m_initialized = true;
	}

	/**
	 * Returns a copy of the keys, so callers can iterate while download threads keep adding
	 * entries; only realms recorded in this process are listed, not every key in the properties
	 * file.
	 */
	public static ArrayList getRealmList()
	{
		ArrayList result = new ArrayList();
		result.addAll(m_realms2files.keySet());
		return result;
	}
	/**
	 * Handles events of category "Deployer", compared ignoring case, and branches on the event id:
	 * 8 is a device-caps download, 64 a halt and 4 a new configuration.
	 */
	public void processEvent(SEvent event)
	{
		//if not intended for us, ignore it
		if(!event.getCategory().equalsIgnoreCase( "Deployer") )
			return;

		//device caps message
		if(event.getID() == 8L)
		{
			GetNewConfigInfo getNewConfigInfo =	(GetNewConfigInfo)event.getPayload();

			DeployerAgentClientComponent.getTracer().trace1("Got DeviceCaps message "+
			getNewConfigInfo.getFilename());

			// A failed or lost connection is retried lazily on each event until init succeeds.
			if(!m_initialized)
			{
				init();
			}

			if(m_initialized)
			{
				// The download runs on its own thread, so processEvent returns without waiting for
				// the server stream.
				DownloadDeviceCaps ddc = new DownloadDeviceCaps(getNewConfigInfo.getFilename());
				ddc.start();
			}
			else
			{
				DeployerAgentClientComponent.getTracer().trace1("Unable to talk to server. Can't download: "+
					getNewConfigInfo.getFilename());
			}
		}

		if(event.getID() == 512L)
		{

		}

		//halt
		if(event.getID() == 64L)
		{
			DeployerAgentClientComponent.getTracer().trace6("got halt");
			DeployerStatusInfo dsi = (DeployerStatusInfo)event.getPayload();
			String servername = dsi.getRadiusServer();

			// Only the newest download thread per radius server is kept, because each new download
			// overwrites the entry. A halt interrupts just that one.
			DownloadConfigThread dct = (DownloadConfigThread) m_threads.get(servername);

			if(dct!=null)
			{
				// Only the latest thread for that server is reached; the entry is removed so a
				// second halt finds nothing.
				dct.interrupt();
				m_threads.remove(servername);
			}
		}

		//DEPLOYER_GET_NEW_CONFIG
		if(event.getID() == 4L)
		{
			DeployerAgentClientComponent.getTracer().trace6("\n Agent got DEPLOYER_GET_NEW_CONFIG\n");
			GetNewConfigInfo getNewConfigInfo = (GetNewConfigInfo) event.getPayload();

			//if event not intended for current radius server, ignore it
			if( !getNewConfigInfo.getRadiusServer().equalsIgnoreCase( m_radiusServer ))
			{
				DeployerAgentClientComponent.getTracer().trace6("\n Im returning b'coz I'm not "+getNewConfigInfo.getRadiusServer()+"..I'm "+m_radiusServer+"\n");
				return;
			}

			if(!m_initialized)
			{
				init();
			}

			if(m_initialized)
			{
				//remove local realms that are no longer in the master list
				//@todo what to do if fileman opens config after file is deleted.
				//probably set an event to pick up default realm
				Hashtable masterrealms = getNewConfigInfo.getRealms();
				// Local realms are every key of the properties file except the reserved words and
				// CapsFile.
				ArrayList realms = getRealmsFromProperties();

				for(int i=0; i<realms.size(); i++)
				{
					String realm = (String)realms.get(i);
					DeployerAgentClientComponent.getTracer().trace3(
						"Processing realm inclusion member:"+realm);

					// Example: the file holds A, B and DEFAULT_REALM=B, and the master list holds
					// only A; B is removed with isDefault true, so the default reverts to
					// DefaultRealm.
					if(masterrealms.get(realm)== null)
					{
						DeployerAgentClientComponent.getTracer().trace3("deleting realm:"+realm);
						removeRealm(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE,
								realm,getIsDefaultRealm4Realm(realm));
					}
				}

				//get the default realm from the master list based on set "isDefault"
				Iterator it = masterrealms.keySet().iterator();

				// Master values must be Booleans; each true entry is written as DEFAULT_REALM in
				// turn, so with several the last one iterated wins.
				while(it.hasNext())
				{
					String realm = (String)it.next();

					if(((Boolean)masterrealms.get(realm)).booleanValue())			
					{
						setIsDefaultRealm4Realm(realm);
					}
				}

				//to move processing in thread--
				DownloadConfigThread dcf = new DownloadConfigThread(getNewConfigInfo.getFilename(),
					 getNewConfigInfo.getRealm(), getNewConfigInfo.getIsDefault());

				dcf.start();
				// The thread is stored after it starts, replacing any earlier entry for this
				// server without stopping that thread.
				m_threads.put( getNewConfigInfo.getRadiusServer(), dcf );
			}
			else
			{
				DeployerAgentClientComponent.getTracer().trace1("Unable to talk to server. Can't download: "+
					getNewConfigInfo.getFilename());
			}
		}
	}

	/**
	 * Returns false and creates nothing when the properties file is missing or cannot be read or
	 * written.
	 */
	private boolean setIsDefaultRealm4Realm(String realm)
	{
		synchronized(m_propsmtx)
		{
			try
			{
				File f = new File(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE);
				FileInputStream fis = new FileInputStream(f);
				Properties p = new Properties();
				p.load(fis);
				p.setProperty(DEFAULT_REALM,realm);
				fis.close();
  			// The output stream truncates the file, so it is opened only after the properties were
  			// loaded and the input closed.
  			OutputStream  os = new FileOutputStream(f);
				p.store(os, "IDM CONFIG DEPLOYER props file");
				os.flush();
				os.close();
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Example: with DEFAULT_REALM=RealmA, asking for "realma" gives true; a missing file or key
	 * gives false.
	 */
	private boolean getIsDefaultRealm4Realm(String realm)
	{
		synchronized(m_propsmtx)
		{
			try
			{
				File f = new File(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE);
				FileInputStream fis = new FileInputStream(f);
				Properties p = new Properties();
				p.load(fis);
				String defaultRealm = (String)p.get(DEFAULT_REALM);
				fis.close();
				return realm.equalsIgnoreCase(defaultRealm);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Returns an empty list when the file is missing, and whatever was gathered before an I/O
	 * error; the order follows the Properties hash order.
	 */
	private ArrayList getRealmsFromProperties()
	{
	 	ArrayList result = new ArrayList();

		synchronized(m_propsmtx)
		{
			File f = new File(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE);

			if(!f.exists())
			{
				return result;
			}

			try
			{
				FileInputStream fis = new FileInputStream(f);
				Properties p = new Properties();
				p.load(fis);

				Iterator it = p.keySet().iterator();

				while(it.hasNext())
				{
					String key = (String)it.next();

					//ignore all IDM generated keys

					if(isReservedWord(key))
					{
						continue;
					}

					if(key.equalsIgnoreCase("CapsFile"))
					{
						continue;
					}

					result.add(key);
				}
				fis.close();
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}

			return result;
		}
	}

  /**
   * Matches ignoring case; CapsFile is filtered separately by each caller.
   */
  private boolean isReservedWord(String word)
	{
		if(word.equalsIgnoreCase(DEFAULT_REALM))
		{
			return true;
		}

		if(word.equalsIgnoreCase(MGMT_SERVER_IP))
		{
			return true;
		}

		return false;

	}

	/**
	 * Replays every stored realm file to the dispatcher with the default realm last, then
	 * announces the caps file as a local id 8 event; missing or empty files are skipped.
	 */
	private void sendBootStrapEvent()
	{
		synchronized(m_propsmtx)
		{
			File f = new File(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE);

			if(!f.exists())
			{
				return;
			}

			try
			{
				FileInputStream fis = new FileInputStream(f);
				Properties p = new Properties();
				p.load(fis);
				String defaultRealm = (String)p.get(DEFAULT_REALM);
				String capsFile = (String)p.get("CapsFile");

				if(defaultRealm == null || defaultRealm.length() <= 0)
				{
					defaultRealm = DEFAULT_REALM_NAME;
				}

				// The realm name is looked up as a key, matching case exactly.
				String defaultRealmFile = (String)p.get(defaultRealm);

				if(defaultRealmFile == null || defaultRealmFile.length() <= 0)
				{
					f = new File(DEFAULT_REALM_FILENAME);

					if(f.exists())
					{
						// These entries live only in memory; the properties are never stored here,
						// so the file on disk keeps its old content.
						p.put(DEFAULT_REALM_NAME,f.getAbsolutePath());
						p.put(DEFAULT_REALM,DEFAULT_REALM_NAME);
						defaultRealmFile = (String)p.get(DEFAULT_REALM_NAME);
					}
				}

				Iterator it = p.keySet().iterator();

				while(it.hasNext())
				{
					String key = (String)it.next();

					//ignore all IDM generated keys
					if(isReservedWord(key))
					{
						continue;
					}

					if(key.equalsIgnoreCase("CapsFile"))
					{
						continue;
					}

					String currentConfig = (String)p.get(key);
					if(currentConfig == null)
						return;

					//the default realm file is handled after the loop
					if(currentConfig.equalsIgnoreCase(defaultRealmFile))
					{
						continue;
					}

					f = new File(currentConfig);

					//if file is missing or empty, continue on to next realm
					if(f == null || !f.exists() || f.length() <=0)
					{
						continue;
					}

					DeployerAgentClientComponent.getTracer().trace3("Sending bootstrap event to DM. Please pickup this realm file:"+
						f.getAbsolutePath());

					//set transaction file transactions to correct filenames
					DeployerAgentConfigDispatcher.dispatchConfigFile(f.getAbsolutePath(),key);
					m_realms2files.put(key,f.getAbsolutePath());

					DeployerAgentConfigDispatcher.processTransactionFile((String)
						m_realms2files.get(key));
				}
				// Example: with no stored default entry but an existing, non-empty
				// idm_agent_default.xml, that file is dispatched under DefaultRealm.
				f = defaultRealmFile == null ? null : new File(defaultRealmFile);
				if(f != null && f.exists() && f.length() >0)
				{
  				DeployerAgentClientComponent.getTracer().trace3("Sending bootstrap event to DM. Please pickup this default realm file:"+
						f.getAbsolutePath());
					m_realms2files.put(defaultRealm,defaultRealmFile);

					DeployerAgentConfigDispatcher.dispatchConfigFile(f.getAbsolutePath(),defaultRealm);

					DeployerAgentConfigDispatcher.processTransactionFile((String)
						m_realms2files.get(defaultRealm));
				}

				//if DeviceCaps file exists, post event for it too...
				if(capsFile!=null)
				{
					f = new File(capsFile);

					if(f == null || !f.exists() || f.length() <=0)
					{
						return;
					}

					DeployerAgentClientComponent.getTracer().trace3("Sending DeviceCaps bootstrap event to DM. Please pickup this caps file:"+
						f.getAbsolutePath());

					NewConfigAvailableInfo newConfigInfo =
						new NewConfigAvailableInfo(f.getAbsolutePath());

					SEvent newConfigEvent = new SEvent("Deployer",
																8L,
																newConfigInfo);

					JCoreEventProxy.getInstance().sendLocalEvent(newConfigEvent);
				}

			}
			catch(IOException fne)
			{
				fne.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for a realm not recorded in this process; the key matches case exactly.
	 */
	public static String getConfigFileName4Realm(String realm)
	{
		return (String)m_realms2files.get(realm);
	}

	/**
	 * Sent to the server with id 2; the download thread reports 30 before streaming and 80 after a
	 * successful write.
	 */
	public void	sendStatusUpdate( int percentDone, String taskCompleted, String realm)
	{
		// Pack status into DeployerStatusInfo object
		DeployerStatusInfo statusInfo =
			new DeployerStatusInfo(m_radiusServer, realm,
				percentDone, taskCompleted);

		//send it to the server
		SEvent statusEvent =
			new SEvent(	"Deployer",
							2L,
							statusInfo);

		JCoreEventProxy.getInstance().sendServerEvent(statusEvent);
	}

	/**
	 * Creates idm/data under the working directory if needed; every properties path in this class
	 * is built from this result.
	 */
	public static String getDataDir()
	{
		File f = new File(LOCAL_IDM_DATA_PATH);
		if(!f.exists())
		{
			f.mkdirs();
		}
		return f.getAbsolutePath();
	}

	/**
	 * Keeps only the file name of configFile and writes it into the data directory as UTF-8,
	 * replacing any old content. Example: "/srv/deploy/realmA.xml" becomes
	 * "<cwd>/idm/data/realmA.xml". Returns that absolute path, or null on any exception.
	 */
	public String writeConfigFile(String configFile, String data, String realm, boolean isDefault)
	{
		synchronized(m_propsmtx)
		{
			// With no data, the realm's file is left as it is and nothing is recorded.
			if(data==null)
				return null;

			File f = new File(configFile);
			f = new File(getDataDir()+"/"+f.getName());

			try
			{
				f.createNewFile();

				if(!f.exists())
				{
					f.createNewFile();
				}

				OutputStream  os = new FileOutputStream(f);
				OutputStreamWriter out =  new OutputStreamWriter(os, "UTF8");

				if(data!=null)
				{
					out.write(data);
					// Records the realm's file in the properties while still holding the same
					// lock.
					persistConfigName(f.getAbsolutePath(),realm,isDefault);
				}

				out.close();
				os.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if(data!=null)
			{
				return f.getAbsolutePath();
			}

			return null;
		}
	}

	/**
	 * Same placement rule as writeConfigFile, but the path is recorded under the CapsFile key.
	 */
	public String writeDeviceCapsFile(String configFile, String data)
	{
		synchronized(m_propsmtx)
		{
			// With no data, the caps file is left as it is.
			if(data==null)
				return null;

			File f = new File(configFile);
			f = new File(getDataDir()+"/"+f.getName());

			try
			{
				f.createNewFile();

				if(!f.exists())
				{
					f.createNewFile();
				}

				OutputStream  os = new FileOutputStream(f);
				OutputStreamWriter out =  new OutputStreamWriter(os, "UTF8");

				if(data!=null)
				{
					out.write(data);
					persistCapsName(f.getAbsolutePath());
				}

				out.close();
				os.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}

			if(data!=null)
			{
				return f.getAbsolutePath();
			}

			return null;
		}
	}

	/**
	 * The properties file must already exist; otherwise opening it throws, the error is printed
	 * and the name is not recorded.
	 */
	private void persistCapsName(String filename)
	{
		synchronized(m_propsmtx)
		{
			File f = new File(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE);
			Properties props = new Properties();

			try
			{
				FileInputStream fis = new FileInputStream(f);

				props.load(fis);

				// Safe to truncate here because the properties were loaded in full by the line
				// above.
				FileOutputStream fos = new FileOutputStream(f);

				props.put("CapsFile",filename);
				props.store(fos,"IDM CONFIG DEPLOYER props file");
				fis.close();
				fos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the realm to its file and, when isDefault, also makes it DEFAULT_REALM; like
	 * persistCapsName it needs an existing properties file.
	 */
	private void persistConfigName(String filename, String realm, boolean isDefault)
	{
		synchronized(m_propsmtx)
		{
			File f = new File(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE);
			Properties props = new Properties();

			try
			{
				FileInputStream fis = new FileInputStream(f);

				props.load(fis);

				FileOutputStream fos = new FileOutputStream(f);

				props.put(realm,filename);
				if(isDefault)
				{
					props.put(DEFAULT_REALM,realm);

					if(realm.equalsIgnoreCase( DEFAULT_REALM_NAME ) )
					{
					}
				}

				props.store(fos,"IDM CONFIG DEPLOYER props file");
				fis.close();
				fos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs a constructed instance, since it delegates through getInstance.
	 */
	public static void removeRealm(String realm, boolean isDefault)
	{
		getInstance().removeRealm(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE,
														realm,isDefault);
	}
	/**
	 * Returns quietly when the file is missing. Otherwise it drops the realm key; a default realm
	 * reverts to DefaultRealm and the default file is announced with a local id 16 event.
	 */
	private void removeRealm(String filename, String realm, boolean isDefault)
	{
		synchronized(m_propsmtx)
		{
			File f = new File(filename);
			if(!f.exists())
				return;
			Properties props = new Properties();
			try
			{
				FileInputStream fis = new FileInputStream(f);
				props.load(fis);
				props.remove(realm);

				if(isDefault)
				{
					props.put(DEFAULT_REALM,DEFAULT_REALM_NAME);
					File def = new File(DEFAULT_REALM_FILENAME);

					if(def.exists())
					{
						NewConfigAvailableInfo newConfigInfo =
							new NewConfigAvailableInfo(def.getAbsolutePath());

						SEvent newConfigEvent = new SEvent("Deployer",
																	16L,
																	newConfigInfo);

						JCoreEventProxy.getInstance().sendLocalEvent(newConfigEvent);
					}
					else
					{
						DeployerAgentClientComponent.getTracer().trace1("Unable to revert to default realm with file: "+
							def.getAbsolutePath());
					}
				}

				FileOutputStream fos = new FileOutputStream(f);
				props.store(fos,"IDM CONFIG DEPLOYER props file");
				fis.close();
				fos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			// Built outside the try, so the delete event and the DMConfiguration removal happen
			// even when reading or writing the properties failed.
			DeleteRealm dr = new DeleteRealm(realm,isDefault);

			SEvent newConfigEvent = new SEvent("Deployer",
														8192L,
														dr);

			JCoreEventProxy.getInstance().sendLocalEvent(newConfigEvent);

			//removing realm from Configuration
			DMConfiguration.removeRealm(realm);
		}
	}

	/**
	 * Id 32 clears m_initialized so the next Deployer event retries init; id 128 sets it to true
	 * directly without rerunning init.
	 */
	public class FrameworkListener extends LocalEventListener
	{
		public void processEvent(SEvent event)
		{
			long id = event.getID();

			//connection to server lost
			if(id == 32L)
			{
				System.out.println(
					"Connection to server lost! Client is now Standalone... DeIniting DeployerComp!");
				m_initialized = false;
			}

			//connection to server restored
			if(id == 128L)
			{
				m_initialized = true;

				DeployerAgentClientComponent.initServerConnection();

				System.out.println(
					"Connection to server Restored! Client features available!. ReIniting DeployerComp!");
			}
		}
	}

	/**
	 * Streams one caps file from the server, stores it with writeDeviceCapsFile and asks local
	 * consumers to pick it up with an id 8 event.
	 */
	class DownloadDeviceCaps extends Thread
	{
		String m_filename;

		public DownloadDeviceCaps(String filename)
		{
			m_filename = filename;
		}

		public void run()
		{

			DeployerServerIF deployerServer =
				(DeployerServerIF)m_componentMgr.getServerInterface("DeployerServerComponent");

			String configData = null;

			try
			{
				configData = deployerServer.streamConfigFile(m_filename);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
			}

			String capsFileName = writeDeviceCapsFile(m_filename, configData);

			NewConfigAvailableInfo newConfigInfo =
				new NewConfigAvailableInfo(capsFileName);

			DeployerAgentClientComponent.getTracer().trace3(
				"Asking DM to pick up device caps:"+newConfigInfo.getFilename());

			SEvent newConfigEvent = new SEvent("Deployer",
														8L,
														newConfigInfo);

			JCoreEventProxy.getInstance().sendLocalEvent(newConfigEvent);
		}
	}
	/**
	 * Downloads one realm file. After a successful write it records the path for the realm,
	 * reports 80 percent, dispatches the file, processes its transaction file and cleans up the
	 * realm's earlier file.
	 */
	class DownloadConfigThread extends Thread
	{
		String m_filename;
		String m_realm;
		boolean m_default;
		// Each download keeps its own, since the downloads of several realms run at once.
		private String m_currentconfigfile = null;
		private String m_prevconfigfile = null;

		public DownloadConfigThread(String filename, String realm, boolean isDefault)
		{
			m_filename = filename;
			m_realm = realm;
			m_default = isDefault;
		}

		public void run()
		{
			String configData = null;

			// Transaction files and monolithic deploy files are left to other code, so no status
			// is sent for them.
			if(m_filename==null)
				return;

			//if the Deployer Agent transaction file is filename,
			//ignore it
			if(DeployerAgentConfigDispatcher.isTransactionFile(m_filename))
			{
				return;
			}
			//if filename is deploy filename, don't process it here
			if(DeployerAgentConfigDispatcher.isMonoLithicDeployFile(m_filename))
			{
				return;
			}

			DeployerAgentClientComponent.getTracer().trace3(
				"\nWill post BEGINNING_CONFIG_DOWNLOAD_PCT\n");

			sendStatusUpdate(	30, "",m_realm);

			DeployerAgentClientComponent.getTracer().trace3(
				"\nAgent will start downloading config file...\n");


			try
			{
				DeployerServerIF deployerServer =
					(DeployerServerIF)m_componentMgr.getServerInterface("DeployerServerComponent");

				if(deployerServer!=null)
					DeployerAgentClientComponent.getTracer().trace3("\n Good...I got the deployer server interface\n");
				//TODO need to give back a callback from this method!!!
				configData = deployerServer.streamConfigFile(m_filename);
			}
			catch(Exception e)
			{
				DeployerAgentClientComponent.getTracer().trace3("\nSoemthing is wrong...exception :"+e+"\n");
				e.printStackTrace();
			}

			if(m_currentconfigfile != null)
			{
				m_prevconfigfile = m_currentconfigfile;
			}

			// The old path is read before the new file's path replaces it, so the previous deploy
			// can be cleaned up afterwards.
			String prevfile2delete = (String)m_realms2files.get(m_realm);

			m_currentconfigfile =
				writeConfigFile(m_filename, configData,m_realm,m_default);

			// Null when the stream yielded no data or the write failed; then the map is untouched
			// and only the 30 percent update was sent.
			if(m_currentconfigfile!=null)
			{
				m_realms2files.put(m_realm,m_currentconfigfile);

				sendStatusUpdate(80, "",m_realm);

				DeployerAgentClientComponent.getTracer().trace8("got config:"+m_filename);

				DeployerAgentConfigDispatcher.dispatchConfigFile(
					(String)m_realms2files.get(m_realm),m_realm);

				DeployerAgentConfigDispatcher.processTransactionFile((String)
					m_realms2files.get(m_realm));

				// A redeploy of the same file keeps it. Only an earlier, other file is cleaned up.
				if(!m_currentconfigfile.equals(prevfile2delete))
					DeployerAgentConfigDispatcher.cleanupPreviousDeploy(
						prevfile2delete);
			}
		}
	}

	/**
	 * Uses a bare instance to remove the realm "" as non-default from the properties file under
	 * the data directory.
	 */
	public static void main(String[] args)
	{
		DeployerAgentNewConfigListener dacf = new DeployerAgentNewConfigListener();
		dacf.removeRealm(getDataDir()+"/"+LOCAL_IDM_PROPS_FILE,"",false);
	}
}

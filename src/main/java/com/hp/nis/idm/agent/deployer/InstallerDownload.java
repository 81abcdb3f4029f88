package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.idm.common.deployer.InstallerUtil;
import com.hp.nis.idm.server.deployer.InstallerServerIF;
import com.hp.nis.util.ProgressEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class uses the InstallerServer from the IDM server to obtain update files.
 * It writes files from the InstallerServer to the local box.  It then launches
 * the main update program itself from this directory.
 * 
 */

public class InstallerDownload implements Runnable
{
	// attributes
	private InstallerServerIF    installerServer;
	private ComponentMgr         componentMgr;
	private PropertyDB           installInfo;
	private String               serverSourceDir;
	private String               destDir;
	private JCoreEventProxy      jcp;
	
	// prevent use of regular no-arg constructor
	private InstallerDownload()
	{
	}
	
	/**
	 * Constructor - use this one.
	 * For processing one version's download.
	 * @param aComponentMgr - reference to the component mgr, used to get installer server within run() method
	 * @param aServer - reference to the installer server
	 * @param aInstallInfo - information for the version to be downloaded
	 * @param aServerSourceDir - the root source dir on the server for update files
	 */
	public InstallerDownload(
		ComponentMgr aComponentMgr, 
		InstallerServerIF aServer,
		PropertyDB aInstallInfo, 
		String aServerSourceDir)
	    throws IOException
	{
		componentMgr = aComponentMgr;
		installerServer = aServer;
		installInfo = aInstallInfo;
		serverSourceDir = aServerSourceDir;
		setDestDir();
		if(componentMgr != null) {
			jcp = new JCoreEventProxy(componentMgr);
		}
	}
	
	/**
	 * The required run method - only runs when started via
	 * 'new Thread(this)' style AND thread.start().
	 * See the Thread javadoc for more information.
	 */
	public void run()
	{
		InstallerAgentComponent.safeTrace(8, 
			"Downloading thread started.");
			
		InstallerUtil.setTracer(InstallerAgentComponent.getTracer());
		
		if(installerServer == null)
		{
			installerServer = 
			    (InstallerServerIF)componentMgr.getServerInterface("InstallerServerComponent");
			if(installerServer == null)
			{
				InstallerAgentComponent.safeTrace(1,
					"Installer Server interface 'InstallerServerComponent' is null.  Cannot continue processing this event.");
				return;
			}
			else
			{
				InstallerAgentComponent.safeTrace(8, 
					"Good...I got the installer server interface.");					
			}
		}
		
		// get the installation information
		PropertyDB installation = installInfo.getSubkeyDB(
		    "Installation");
		
		if(installation == null)
		{
			InstallerAgentComponent.safeTrace(1,
				"update information with no installation details, cannot continue.");
			return;
		}
		
		String program = installInfo.getString(
		    "Installation", "programFile");
		if(program == null)
		{
			InstallerAgentComponent.safeTrace(1, 
				"update information with no installation program, cannot continue.");
			return;
		}
		
		List<String> argList = new ArrayList<String>();
		PropertyDB args = installation.getSubkeyDB("Args");
		if(args != null)
		{
			String nextArg = null;
			String nextArgStart = "arg";
			int nextArgEnd = 1;
			String nextArgName = null;
			do
			{
				nextArgName = nextArgStart + nextArgEnd;
				nextArg = installation.getString("Args", nextArgName);
				if(nextArg != null)
				{
					nextArgEnd++;
					argList.add(nextArg);
				}
			} while(nextArg != null);
		}
		
		// now download all the files
		Vector<String> fileListKeys = installInfo.getSubkeys("FileList");
		if(fileListKeys != null && fileListKeys.size() > 0)
		{
			if(!downloadAllFiles(installInfo, fileListKeys))
			{
				return; // don't persist the version or launch the update program
			}
		}

		
		// load up new update version properties file
		try
		{
			AgentVersionInfo vInfo =
				new AgentVersionInfo(InstallerAgentComponent.getTracer(), installInfo);
			guaranteeWriteableDir("./config/");
			vInfo.persist("./config/");
		}
		catch(IOException e)
		{
			InstallerAgentComponent.safeTrace(1, 
				"Couldn't create new update version file:  " + e);
			InstallerAgentComponent.safeTrace(1, 
				"This is a serious problem, abandoning the update attempt." + e);
			return; // don't launch the update program
		}
		
		// and now launch the update program itself
		launchInstall(program, argList);
		InstallerAgentComponent.safeTrace(8, 
			"Update complete, exiting InstallerDownload thread.");
	}
	
	/** 
	 * Download all files for the agent update.
	 * @param aInstallInfo - installation information, names of files, etc.
	 * @param aFileListKeys - keys for looping over the files to be downloaded from the server
	 * @return false when a file couldn't be fetched, checked or written
	 */
	private boolean downloadAllFiles(PropertyDB aInstallInfo, Vector<String> aFileListKeys)
	{
		PropertyDB fileList = aInstallInfo.getSubkeyDB("FileList");
		
		String serverSubDir = aInstallInfo.getString(null, "serverSourceSubDir");
		InstallerAgentComponent.safeTrace(8, 
			"Update server sub dir is:  " + serverSubDir);

		String versionSourceDir;
		if(serverSubDir != null)
		{
			versionSourceDir = serverSourceDir + serverSubDir;
		}
		else
		{
			versionSourceDir = serverSourceDir;
		}
		
		byte[] fileBytes = null;
		String shortFileName = null;
		String checkValue = null;
		String permissions = null;
		try
		{
			// download all the update files as needed
			int len = aFileListKeys.size();
			for(int i = 0; i < len; i++)
			{
				String nextKeyString = aFileListKeys.get(i);
				shortFileName = fileList.getString(nextKeyString, "fileName");
				fileBytes = installerServer.getFileBytes(versionSourceDir, shortFileName);
				if(fileBytes == null || fileBytes.length < 1)
				{
					InstallerAgentComponent.safeTrace(2, 
						"Server returned null or 0 bytes, missing or empty update file:  " + shortFileName);
					continue;
				}
				checkValue = fileList.getString(nextKeyString, "checkValue");
				if(!checkFile(fileBytes, checkValue))
				{
					throw new Exception("Update file checksum failed [file name,check value]:  " + shortFileName + "," + checkValue);
				}
				permissions = fileList.getString(nextKeyString, "permissions");
				if(!isInDestDir(destDir + shortFileName))
				{
					throw new Exception("Update file name is outside the destination dir:  " + shortFileName);
				}
				writeFile(destDir + shortFileName, fileBytes, permissions);
			}// for- each file
			
		} // try to fetch all needed files
		catch(Exception e)
		{
			InstallerAgentComponent.safeTrace(1, 
				"Exception in downloadAllFiles:  " + e);
			e.printStackTrace();
			return false;
		}
		return true;
	} //downloadAllFiles()
	
	
	
	/**
	 * Write bytes to file, with permissions set as in UNIX chmod command.
	 * @param aFileName - full or relative file name
	 * @param aData - the file data, any format (byte array like gif, html or ZIP is fine)
	 * @param aPermissions - file permissions similar to chmod command arguments
	 */
	private void writeFile(String aFileName, byte[] aData, String aPermissions)
	   throws Exception
	{
		File f = new File(aFileName);
		try
		{
			InstallerUtil.writeFileBytes(f, aData);
		}
		catch(IOException e)
		{
		    throw new Exception("Write failed on file '" + f.getAbsolutePath() + "' with exception:  " + e);
		}
		if(aPermissions != null)
		{
			String longFileName = f.getAbsolutePath();
			String chmodCommand = "chmod";
			List<String> chmodArgs = new ArrayList<String>();
			chmodArgs.add(aPermissions);
			chmodArgs.add(longFileName);
			
			runCommand(chmodCommand, chmodArgs);
		} // if permissions not null
	} //writeFile
	
	
	/**
	 * Launch a new process.
	 * @param aProgram - the main executable program to launch
	 * @param aArgs - optional command arguments
	 */
	private void launchInstall(String aProgram, List<String> aArgs)
	{
		InstallerAgentComponent.safeTrace(8, 
			"Launching update program ...");
			
		List<String> pbArgs = new ArrayList<String>();
		pbArgs.add(aProgram);
		if(aArgs != null && aArgs.size() > 0)
		{
			for(String s:aArgs)
			{
				pbArgs.add(s);
			}
		}
		
		ProcessBuilder pb = new ProcessBuilder(pbArgs);
		pb.directory(new File(destDir));
		Map<String, String> env = pb.environment();
		env.put("UPDATE_TEMP_DIR", destDir);
		launchProcess(pb);
	}// launchInstall()
	
	
	
	/*
	 * Check that the file name resolves to a location below the destination dir.
	 */
	private boolean isInDestDir(String aFileName)
	    throws IOException
	{
		String base = new File(destDir).getCanonicalPath();
		String target = new File(aFileName).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(basePrefix);
	}
	
	/*
	 * Check for an unambiguous problem with the file bytes.
	 */
	private boolean checkFile(byte[] aFileBytes, String aCheckValue)
	{
		if(aCheckValue == null || aCheckValue.length() < 1)
		{
			return false;  /* Consider no check to be an error */
		}
		return aCheckValue.equalsIgnoreCase(InstallerUtil.fileCheckValue(aFileBytes));
	}
	
	private void setDestDir()
	    throws IOException
	{
		if(destDir == null)
		{
			destDir = "." + File.separator;   /* like ./ */
			String nextDir = null;
			for(int i = 0; i < (InstallerUtil.AGENT_DOWNLOAD_PATH_ELEMENTS.length); i++)
			{
				nextDir = InstallerUtil.AGENT_DOWNLOAD_PATH_ELEMENTS[i];
				destDir = destDir + nextDir;
				guaranteeWriteableDir(destDir);
			}
		}
			InstallerAgentComponent.safeTrace(8, 
				"final destination dir for update files:  " + destDir);
	}// setDestDir()
	
	// make sure the directory exists, create it if not.
	// also make sure it is writeable.
	private void guaranteeWriteableDir(String aDirName)
	    throws IOException
	{
		File aDir = new File(aDirName);
		if(!aDir.exists())
		{
			if(!aDir.mkdir())
			{
				throw new IOException("Couldn't create directory:  " + aDir.getAbsolutePath());
			}
		}
		if(!aDir.canWrite())
		{
			throw new IOException("Can't write to directory:  " + aDir.getAbsolutePath());
		}
	}// guaranteeWriteableDir()
	
	
	private void runCommand(String aCommand, List<String> aArgs)
	    throws Exception
	{
		List<String> pbArgs = new ArrayList<String>();
		pbArgs.add(aCommand);
		if(aArgs != null && aArgs.size() > 0)
		{
			for(String s:aArgs)
			{
				pbArgs.add(s);
			}
		}
		
		ProcessBuilder pb = new ProcessBuilder(pbArgs);
		launchProcess(pb);
	}// runCommand()
	
	
	// Execute the command defined by the ProcessBuilder object, after making sure
	// The Error output stream is redirected into the InputStream
	private void launchProcess(ProcessBuilder aPb)
	{
		String commandName = aPb.command().get(0);
		
		InstallerAgentComponent.safeTrace(8, 
			"launch process full command:  " + aPb.command());
		InstallerAgentComponent.safeTrace(8, 
			"launch process working directory:  " + aPb.directory());
		InstallerAgentComponent.safeTrace(8,
			"launch process environment:  " + aPb.environment());
		aPb.redirectErrorStream(true);
		try
		{
			Process theProcess = aPb.start();
			InputStream is = theProcess.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			InstallerAgentComponent.safeTrace(8,
				"Output of '" + commandName + "' is:\n");
			int lineCount = 0;
			while((line = br.readLine()) != null)
			{
				lineCount++;
				String prefix = commandName + lineCount + "> ";
				InstallerAgentComponent.safeTrace(8, prefix + line);
				checkForStatus(line);
			}
			br.close();
			int exitStatus = theProcess.waitFor();
			InstallerAgentComponent.safeTrace(8, 
				"Command '" + commandName + "' completed with status:  " + exitStatus);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}		
	} // launchProcess()

	
	// Use JCoreEventProxy to send a message to the IDM client app to show a message
	// in the IdmStatus component, and perhaps to show a % complete changed presentation
	// in a progress bar 
	private void sendStatus(String aMessage, int aPercentComplete)
	{
		System.err.println("Agent says Client would show this message:  " + aMessage);
		System.err.println("Agent says Client would show this % done:  " + aPercentComplete);
		
		if(jcp == null)
		{
			// no proxy, can't display it
			return;
		}
		else
		{
			ProgressEvent statusPayload = new ProgressEvent();
			statusPayload.setMessage(aMessage);
			if(aPercentComplete != -1)
			{
				statusPayload.setPercentComplete(aPercentComplete);
			}
			
			switch(aPercentComplete)
			{
			  case 0:
			  	statusPayload.setEventType(4);
			  	break;
			  case 100:
			  	statusPayload.setEventType(8);
			  	break;
			  default:
			  	statusPayload.setEventType(1);
			  	break;
			}
			
			SEvent updateMessageEvent = 
			    new SEvent("Installer",
				    4294967297L, statusPayload);
			JCoreEventProxy.getInstance().sendServerEvent(updateMessageEvent);
		}
	} /* sendStatus() */

	
	private static String THE_FLAG = "IDM-STATUS-MESSAGE:";  
	// all the different platform's update programs can notify the agent of status this way
	// examples:
	// IDM-STATUS-MESSAGE:Almost done ...:90
	// IDM-STATUS-MESSAGE:Having trouble ...also an update example
	
	//scan for message flag, parse message, and then call sendStatus()
	private void checkForStatus(String aOutputMessage)
	{
		int messageIndex = aOutputMessage.indexOf(THE_FLAG);

		if(messageIndex < 0)
		{
			return; // no message detected
		}
		
		String messageTail = aOutputMessage.substring(messageIndex + THE_FLAG.length()).trim();
		// can be just a message, or message and % complete after a ':'
		String[] messageParts = messageTail.split(":");
		if(messageParts.length < 1 || messageParts[0].trim().length() < 1)
		{
			InstallerAgentComponent.safeTrace(6,
			    "Half-hearted update status message, cannot parse, ignoring:  " + aOutputMessage);
			return;
		}
		
		String message = messageParts[0].trim();
		int percentComplete = -1;
		if(messageParts.length < 2)
		{
			InstallerAgentComponent.safeTrace(8,
			    "Update status message with no percentage:  " + aOutputMessage);
		}
		else
		{
			try
			{
				percentComplete = (Integer.parseInt(messageParts[1].trim()));
			}
			catch(NumberFormatException e)
			{
				InstallerAgentComponent.safeTrace(8,
 			       "Update status message with invalid percentage, will send the text anyway:  " 
				        + aOutputMessage);
				percentComplete = -1;
			}
		}
		
		sendStatus(message, percentComplete);
	}// checkForStatus()
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "\n\t" + getClass().getSimpleName() 
		   + " data:\n" + installInfo; 
	}

	
	
} /* class InstallerDownload */

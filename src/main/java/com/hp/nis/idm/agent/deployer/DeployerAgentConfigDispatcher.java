/*
 * Receives deployer events, fetches the named configuration file from the deployer server, and
 * applies it snippet by snippet through handler classes loaded by name. processEvent filters on
 * category, ID and server address, then a DownloadThread streams the file into the data directory,
 * calls processConfigFile and deletes the local copy. processConfigFile either re-sends an
 * old-format file as a local event, or SAX-parses it and runs each snippet aimed at no realm or at
 * a local realm through its cached handler. On success it queues the persistent snippets per realm
 * and commits the decision-manager transaction. A single TransactionHandlerThread drains that
 * queue into one transactions_ file per realm, which processTransactionFile can later replay.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.AgingHashtable;
import com.hp.jcore.util.ObjectQueue;
import com.hp.nis.idm.agent.deployer.handlers.DMPersistable;
import com.hp.nis.idm.agent.deployer.handlers.DeployerHandler;
import com.hp.nis.idm.agent.deployer.handlers.DeployerXMLHandler;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.common.GetNewConfigInfo;
import com.hp.nis.idm.common.NewConfigAvailableInfo;
import com.hp.nis.idm.common.deployer.xmlWriter;
import com.hp.nis.idm.server.deployer.DeployerServerIF;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * As a LocalEventListener it gets processEvent calls, and the first instance built becomes the
 * static singleton that the static dispatch methods forward to.
 */
public class DeployerAgentConfigDispatcher extends LocalEventListener implements IDMEventable
{
 	/**
 	 * Used by DownloadThread to look up the deployer server interface.
 	 */
 	ComponentMgr m_componentMgr;
  /**
   * Compared against the server named in each event, and keeps its default if the constructor
   * cannot resolve the local host.
   */
  private String m_radiusServer = "localhost";
  /**
   * Set only by the first constructor call and never cleared, so later instances do not replace
   * it.
   */
  private static DeployerAgentConfigDispatcher instance = null;

  private boolean m_receivedDeployfromServer = false;
  /**
   * Caches handlers by class name so repeated snippets reuse one instance, and an entry that has
   * aged out is simply rebuilt by getHandlerInstance on the next lookup.
   */
  private AgingHashtable m_handlermap = new AgingHashtable(1000L*60*60); //60 minute cleanup cycle for handler instances
  /**
   * Carries per-realm snippet tables from processConfigFile to the transaction thread.
   */
  private ObjectQueue m_transactionqueue = new ObjectQueue();
  private TransactionHandlerThread m_transactionthread =null;

  public String getFriendlyName() { return "Dynamic Deployer"; }

  /**
   * The single consumer of m_transactionqueue, started once by the constructor and looping for the
   * life of the process.
   */
  public class TransactionHandlerThread extends Thread
  {
    public TransactionHandlerThread() { }

    public void run() { work(); }

    /**
     * For each realm it rebuilds the transactions file as header and opening root tag, then the
     * file's earlier body lines, then the new snippets, then the closing tag. An I/O error returns
     * at once, so later realms in the table are not written and the table is not cleared.
     */
    private synchronized void processSnippetTransactions(Hashtable realms2snippets)
    {
      //loop through realms
      Iterator it = realms2snippets.keySet().iterator();

      while (it.hasNext())
      {
      	String realm = (String)it.next();
      	DeployerAgentClientComponent.getTracer().trace8("Adding transactions for realm:" + realm);
        ArrayList data = (ArrayList)realms2snippets.get(realm);
        // A realm with no known config file is only traced and skipped.
        String filename = DeployerAgentNewConfigListener.getConfigFileName4Realm(realm);
        DeployerAgentClientComponent.getTracer().trace8("  Filename:" + filename);
        //open file,append to it,write back out
        if (filename != null)
        {
          // getTransactionFileName returns null once the realm's config file is gone, in which
          // case nothing is written for that realm.
          String transfilename = getTransactionFileName(filename);
          if (transfilename != null)
          {
         	  DeployerAgentClientComponent.getTracer().trace8("  Trans. Filename:" + filename);

            //retrieve existing data
           	StringBuffer datastr = new StringBuffer();
            datastr.append(xmlWriter.XML_HEADER +  System.getProperty("line.separator") +
                           "<procurve_information_model>" + System.getProperty("line.separator"));

            File transactionfile = new File(transfilename);
            // Creates an empty file so the read below always has a file to open.
            if (transactionfile.exists() == false)
            {
              try
              {
                transactionfile.createNewFile();
              }
              catch (java.io.IOException ioe)
              {
                ioe.printStackTrace();
                return;
              }
            }
            try
            {
     	      BufferedReader input = new BufferedReader(new java.io.FileReader(transactionfile));
              String line;
              while ((line = input.readLine()) != null)
              {
                // The old header and the root element's opening and closing lines are dropped so
                // the rebuilt file has each of them once, and any body line that mentions the root
                // tag name is dropped too.
                if (line.indexOf(xmlWriter.XML_HEADER) < 0 && line.indexOf("procurve_information_model") < 0)
                  datastr.append(line + System.getProperty("line.separator"));
              }
              input.close();
            }
            catch (Exception e) { e.printStackTrace(); return; }
            //append data to end of existing data
            for (int i =0;i<data.size();i++)
            {
              SnippetWrapper wrapper = (SnippetWrapper) data.get(i);
              String snippet = wrapper.getData();

              if (snippet != null)
              {
                snippet = snippet.trim();
                // Cuts everything up to and including the header, so a snippet that carries its
                // own header does not put a second one inside the root element.
                if (snippet.indexOf(xmlWriter.XML_HEADER) > -1)
                {
                  snippet = snippet.substring(snippet.indexOf(xmlWriter.XML_HEADER) + xmlWriter.XML_HEADER.length());
                }
                datastr.append(snippet + System.getProperty("line.separator"));
              }
            }
            //add footer
            datastr.append(System.getProperty("line.separator") + "</procurve_information_model>" + System.getProperty("line.separator"));

            //write to disk
            try { transactionfile.createNewFile(); }
            catch (Exception e) { e.printStackTrace(); return; }
            try
            {
              BufferedWriter bw = new BufferedWriter(new java.io.FileWriter(transactionfile));
 	          bw.write(datastr.toString());
              bw.close();
            }
            catch (Exception e) { e.printStackTrace(); return; }
          }
        }
        else
          DeployerAgentClientComponent.getTracer().trace3("could not find realm file for realm:" + realm);
      } //end while (it.hasNext())

      // The table is cleared only after every realm is written, which releases the queued
      // snippets.
      realms2snippets.clear();
    } //end processSnippetTransactions

    private void work()
    {
      while (true)
      {
        // Takes the next posted object, and anything other than a Hashtable is ignored.
        Object o = m_transactionqueue.waitForObject();
        if (o instanceof Hashtable)
        	processSnippetTransactions((Hashtable)o);
      }
    }
  }


  /**
   * Pairs a snippet's XML with its handler class name, though only the data is read when the
   * transactions are written.
   */
  private class SnippetWrapper
  {
    public String m_data;
    public String m_handlerClass;

    public SnippetWrapper(String data,String handlerClass)
    {
      m_data = data;
      m_handlerClass = handlerClass;
    }

 	public String getData() { return m_data; }
 	public String getHandlerClass() { return m_handlerClass; }
  }

  /**
   * Removes leftover snippet files first, then resolves the local address used for event
   * filtering, registers itself as singleton if none exists, and starts the transaction writer.
   */
  public DeployerAgentConfigDispatcher(ComponentMgr componentmgr)
  {
    m_componentMgr =  componentmgr;


    startup();

    try
    {
      m_radiusServer = com.hp.jcore.framework.ClientFramework.getLocalHost().getHostAddress();
    }
    catch (Exception e) { e.printStackTrace(); }
    if (instance == null) instance = this;

    //let's start a thread to process snippet write transactions
    m_transactionthread = new TransactionHandlerThread();
    m_transactionthread.start();
  }

  /**
   * Deletes each file in the data directory whose name contains "snippet", and does nothing if
   * that path is not a directory.
   */
  private void startup()
  {
    File f = new File(DeployerAgentNewConfigListener.getDataDir());
    if (f.isDirectory())
    {
      File [] files = f.listFiles();
      for (int i=0;i<files.length;i++)
      {
        File depfile = files[i];
        if (depfile.getName().indexOf("snippet") > -1) depfile.delete();
      }
    }
  }

  /**
   * Only Deployer-category events with ID 20480 get through, and their payload is cast to
   * GetNewConfigInfo. An event naming another server is ignored, while one naming no server is
   * handled by every agent.
   */
  public void processEvent(com.hp.jcore.eventserver.SEvent event)
  {
    if (event.getCategory().equalsIgnoreCase("Deployer") != true) return;
    if (event.getID() != 20480) return;

    GetNewConfigInfo getNewConfigInfo = (GetNewConfigInfo)event.getPayload();
    if (getNewConfigInfo.getRadiusServer() != null && getNewConfigInfo.getRadiusServer().equalsIgnoreCase(m_radiusServer) != true)
    {
      DeployerAgentClientComponent.getTracer().trace6("\n Im returning b'coz I'm not " + getNewConfigInfo.getRadiusServer() + "..I'm " + m_radiusServer+"\n");
      return;
    }
     // The download runs on its own thread, so processEvent returns without waiting for it.
     DownloadThread dl = new DownloadThread(getNewConfigInfo.getFilename());
     dl.start();
  }

  public static DeployerAgentConfigDispatcher getInstance() { return instance; }

  /**
   * Forwards to the singleton and does nothing until an instance has been constructed.
   */
  public static void dispatchConfigFile(String filename,String realm)
  {
    if (instance == null) return;
    instance.processConfigFile(filename);
  }

  /**
   * A case-sensitive substring test on the whole name.
   */
  public boolean isSnippetFile(String filename)
  {
    return (filename.indexOf("snippet") > -1);
  }

  /**
   * Deletes a realm's config file together with its transactions file, and a null or missing name
   * is a no-op.
   */
  public static void cleanupPreviousDeploy(String filename)
  {
    if (filename == null) return;
    File f = new File(filename);
    if (f.exists() == false) return;
    // The transaction file's name is found only while the file exists, so it goes first.
    removeTransactionFileForRealm(filename);
    f.delete();
  }

  public static void removeTransactionFileForRealm(String filename)
  {
    String transfilename = getTransactionFileName(filename);
    if (transfilename == null) return;
    File f = new File(transfilename);
    if (f.exists() == false) return;
    f.delete();
  }

  /**
   * Example: /data/realmA.xml gives /data/transactions_realmA.xml. Returns null for a null or
   * nonexistent file, so the name can only be derived while the config file is on disk.
   */
  public static String getTransactionFileName(String filename)
  {
    if (filename == null) return null;
    File f = new File(filename);
    if (f.exists() == false) return null;
    return f.getParentFile().getAbsolutePath() + "/" + "transactions_" + f.getName();
  }

  /**
   * Posts the table itself, which the writer thread clears after use, so the caller must not reuse
   * it.
   */
  private synchronized void addSnippetsToRealm(Hashtable realms2snippets)
  {
    m_transactionqueue.postObject(realms2snippets);
  }

  /**
   * Matches "transactions" anywhere in the string, including directory parts of a path.
   */
  public static boolean isTransactionFile(String filename)
  {
    return filename.indexOf("transactions") > -1;
  }

  public static boolean isMonoLithicDeployFile(String filename)
  {
    //checks whether the filename looks like a monolithic deploy file
    return (filename.indexOf("procurve_information_model_snippet") > -1);
  }

  /**
   * Replays a realm's saved transactions through processConfigFile, and because the path contains
   * "transactions" the replay does not record those snippets again.
   */
  public static void processTransactionFile(String filename)
  {
    if (instance == null) return;
    if (filename == null) return;
    String transfilename = getTransactionFileName(filename);
    if (transfilename == null) return;
    File f = new File(transfilename);
    if (f.exists() == false) return;
    instance.processConfigFile(transfilename);
  }

  /**
   * Returns the cached handler, or else loads the class and calls its public no-argument
   * constructor. If getConstructor fails, the newInstance call below fails as well and is caught,
   * leaving handler null. Failures return null and are not cached, so every later snippet of that
   * class tries again.
   */
  private DeployerXMLHandler getHandlerInstance(String className)
  {
    DeployerXMLHandler handler = (DeployerXMLHandler)m_handlermap.get(className);
    if (handler == null)
    {
      Class consumerClass = null;
      try { consumerClass = Class.forName(className); }
      catch (Exception e)
      {
        com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace3(" error find classdef for " + className);
        e.printStackTrace();
        return null;
      }

      if (consumerClass != null)
      {
        Constructor constructor = null;
        try { constructor = consumerClass.getConstructor(); }
        catch (Exception e)
        {
          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace3("error getting constructor for: " + className);
          e.printStackTrace();
        }

        try { handler = (DeployerXMLHandler) constructor.newInstance(); }
        catch (Exception e)
        {
          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace3("error getting instance for: " + className);
          e.printStackTrace();
        }
      }
      if (handler == null) return null;
      m_handlermap.put(className,handler);
    }
    return handler;
  }

  /**
   * Synchronized on the dispatcher, so download threads and replays apply files one at a time. A
   * failing snippet rolls back, requests a full deploy and stops the loop, while a failure outside
   * the loop, such as a parse error, requests a full deploy and posts a summary event.
   */
  public synchronized void processConfigFile(String filename)
  {
  	boolean exceptions = false;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try
    {
      // Turns off external general and parameter entities, and if the parser lacks these features
      // the error is printed and parsing goes ahead with the parser's defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (Exception e) { e.printStackTrace(); }
    try
    {
      com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("\ngetting file :" + filename + "\n");
      // Above threshold 8 the whole file is echoed to the trace line by line before it is parsed.
      if (com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().getThreshold() > 8)
      {
        File errfile = new File(filename);
        BufferedReader input = null;
 		try
        {
  			input = new BufferedReader(new java.io.FileReader(errfile));
          	String line = null; //not declared within while loop
          	while (( line = input.readLine()) != null)
          	{
          	  com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8(line);
          	  com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8(System.getProperty("line.separator"));
          	}
          	input.close();
        }
  		catch (Exception e) { System.out.println("error opening file:" + filename); e.printStackTrace(); }
      }



  	  Hashtable aCache = new Hashtable();
  	  // An old-format file is not parsed here but re-sent as a local Deployer event carrying its
  	  // absolute path, and transaction files always take the parse path.
  	  if (DeployerHandler.IsOldDeployerFile(filename) && !isTransactionFile(filename) )
  	  {
  	    if (!isTransactionFile(filename))
	  	  {
	  	    File f = new File(filename);
	        NewConfigAvailableInfo newConfigInfo = new NewConfigAvailableInfo(f.getAbsolutePath());
	        SEvent newConfigEvent = new SEvent("Deployer", 16L, newConfigInfo);
	        JCoreEventProxy.getInstance().sendLocalEvent(newConfigEvent);
	  	  }
  	  }
  	  else
  	  {
        // The handler fills aCache while parsing and collects one XMLResult per snippet.
        DeployerHandler handler = new com.hp.nis.idm.agent.deployer.handlers.DeployerHandler(aCache);
        SAXParser saxParser = factory.newSAXParser();
        saxParser.parse(new File(filename), handler);
        ArrayList results = handler.getResults();

        com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("Processing results from file " + filename + " which contains: " + Integer.toString(results.size()) + " items");

        Hashtable realms2snippets = new Hashtable();

        long totalTime = 0;
        long startTime = 0;
        long stopTime = 0;
        
        // The local realm list decides which realm-targeted snippets belong to this agent.
        ArrayList realms = DeployerAgentNewConfigListener.getRealmList();

 

         //for as long as we have results to handle
        for (int i =0;i < results.size(); i++)
        {
          try
          {
            DeployerHandler.XMLResult result = (DeployerHandler.XMLResult) results.get(i);

            com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("Handler =" + result.getHandlerClass());
            com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("XML=" + result.getData());
            if (result.getRealm() != null) com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("snippet is destined for Realm=" + result.getRealm());
            else com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("snippet is broadcast snippet");

  		  //create new handler class
            DeployerXMLHandler handlerInstance = getHandlerInstance(result.getHandlerClass());

 		   //broadcast snippets or snippets for one of our realms are ours
 		   boolean ourPacket = false;
 		   // Example: with realms [A, B], a snippet for B runs, one for C is skipped, and one with
 		   // no realm runs.
 		   if (result.getRealm() == null) ourPacket = true;
 		   else if (result.getRealm() != null)
 		   {
 		 	 if (realms.indexOf(result.getRealm()) > -1) ourPacket = true;
 		   }

              //run handler
              
            if (handlerInstance != null && result.getData() != null && result.getData().trim().length() > 0 && ourPacket)
            {
 			  //feed XML into our handler
              handlerInstance.init(result.getData());
 			  
 			  // Timing starts after init, so it measures performAction only.
 			  startTime = System.currentTimeMillis();
              //get our change and apply it
              handlerInstance.performAction();
              result.stopProcessingTimer();

              stopTime = System.currentTimeMillis();
              totalTime = totalTime + (stopTime-startTime);

              com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("processing time for this snippet:(" + result.getHandlerClass() + ") :"+Long.toString((stopTime-startTime)/1000));

              //see if we need to save the transaction to permanent storage
              DMPersistable persistable = null;
              // A handler that does not implement DMPersistable fails the cast and is treated as
              // not persistent.
              try { persistable = (DMPersistable) handlerInstance; } catch (Exception e) { persistable = null; }
              if (persistable != null)
              {
                //only write transactions to records if it isn't an already transactional file
                if (isTransactionFile(filename) == false)
                {
              	  //see if this thing is persistable
              	  if (persistable.isPersistent())
            	  {
                    //does the persistable have an _explicit_ realm.
                    String realm = persistable.getRealm();
                    // The realm used here is the one the handler reports, not the snippet's target
                    // realm.
                    if (realm != null)
                    {
                      //create the realm's snippet list if it doesn't exist yet
                 	  if (realms2snippets.get(realm) == null) realms2snippets.put(realm,new ArrayList());
                      ArrayList snippets = (ArrayList) realms2snippets.get(realm);
                      snippets.add(new SnippetWrapper(result.getData(),result.getHandlerClass()));
                    }
                    else
            	    {
            		  //broadcasted snippets have no realm, so add them to every realm collected so far
            		  Iterator it = realms2snippets.values().iterator();
            		  while (it.hasNext())
            		  {
            			ArrayList snippets = (ArrayList) it.next();
                        snippets.add(new SnippetWrapper(result.getData(),result.getHandlerClass()));
            		  }
            		}
                  }
                }
              }
            }
            else
            {
 			  // Traces a single reason, checked in the order handler class present, data null,
 			  // then foreign realm.
 			  if (result.getHandlerClass() != null)
 			    com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("error getting handler of type:" + result.getHandlerClass());
              else if (result.getData() == null)
                com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("XML result was null");
 			  else if (!ourPacket && result != null && result.getRealm() != null)
 				  com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("this is not our packet, is destined for realm" + result.getRealm());

            }
 		  }
 		  catch (Exception e)
 		  {
 		 	// Marks the batch as failed so nothing is queued or committed below.
 		 	exceptions = true;
 		 	com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace1("There was an exception processing an XML config item:");
 		 	com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace1(e.getMessage());
            com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace1(e.getStackTrace().toString());
 		 	//roll back first then request a full config

 		 	DMConfiguration.rollback();
 		 	DeployerAgentClientComponent.requestFullDeployFromServer();
 		 	break; // the full deploy replaces the rest of this file
 		  }

        } //end for

        //if we haven't experienced any exceptions, then let's commit the transaction to cache
        if (!exceptions)
        {
          // Queues snippets for writing before the commit, and with no persistent snippets the
          // posted table is empty and the writer has nothing to do.
          addSnippetsToRealm(realms2snippets);

          //commit the transaction to the cache
          long stoptime = System.currentTimeMillis();
          // Commits the decision-manager transaction built up by the handlers' actions.
          DMConfiguration.stopDMTransaction();
          long transend = System.currentTimeMillis();

          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("DMCacheCommit took : " + Long.toString((transend-stoptime)/1000));
          totalTime = totalTime + (transend-stoptime);

          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("**************************************************************");
          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("total processing time for this batch of " + results.size() + " snippets: "+Long.toString(totalTime/1000));
          // The division is integer before the conversion to float, e.g. 1000 ms over 3 snippets
          // reports 333.0.
          if (results.size() > 0) com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("That's about : "+ Float.toString(totalTime/results.size()) + " ms per transaction");

        }
 	  }
    }
    catch (Exception e)
    {
      // Reached for failures outside the per-snippet loop, such as parser creation or parsing.
      DeployerAgentClientComponent.requestFullDeployFromServer();
      if (e.getMessage() != null)
        com.hp.nis.idm.common.IDMEventManager.addEventToSummarize(this,"There was an error processing changes to this agent, filename: " + filename +
                                               ". The error is:" + e.getMessage());
      else
        com.hp.nis.idm.common.IDMEventManager.addEventToSummarize(this,"There was an error processing changes to this agent, filename: " + filename );
      e.printStackTrace();
    }
  }

  /**
   * One thread per accepted event, which downloads, applies and deletes a single config file.
   */
  public class DownloadThread extends Thread
  {
    private String m_filename;
    public DownloadThread(String filename) { m_filename = filename; }

    public void run()
    {
      String configData = "blah";
      try
      {
        DeployerServerIF deployerServer= (DeployerServerIF)m_componentMgr.getServerInterface("DeployerServerComponent");
        if (deployerServer != null) com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace8("\n Good...I got the deployer server interface\n");
        if (deployerServer != null)
        {
  	      // A non-null stream is saved in the data directory and m_filename switches to that local
  	      // path, while null data keeps the name as received.
  	      configData = deployerServer.streamConfigFile(m_filename);
          if (configData != null)
          	m_filename = writeConfigFile(m_filename,configData);
        }
        else
        {
          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace1("\n Deployer Server interface is null. cannot continue processing this event\n");
          return;
        }
        // A null stream is only traced, and processing still continues below with the unchanged
        // name.
        if (configData == null)
        {
          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace3("\n received empty data file: \n" + m_filename);
          com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace3("\n Requesting full deploy \n");
        }
      }
      catch (Exception e)
      {
        com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent.getTracer().trace3("\nSoemthing is wrong...exception :" + e + "\n");
        e.printStackTrace();
      }

      // Runs even after a failed download, in which case it gets the name as received, and the
      // file is then deleted whatever the outcome.
      processConfigFile(m_filename);
      
      //delete config file data after it's been processed
      
      File f = new File(m_filename);
      f.delete();
    }

    /**
     * Keeps only the last name part of configFile and writes the data as UTF-8 into the data
     * directory, replacing any earlier content. Write errors are printed and the path is returned
     * anyway.
     */
    public String writeConfigFile(String configFile, String data)
    {
      File f = new File(configFile);
      f = new File(DeployerAgentNewConfigListener.getDataDir() + "/" + f.getName());
      try
      {
        f.createNewFile();
        if (f.exists() != true) f.createNewFile();
        System.out.println("Config file is: " + f.getAbsolutePath());
        OutputStream os = new FileOutputStream(f);
        OutputStreamWriter out = new OutputStreamWriter(os, "UTF8");

        out.write(data);
        out.close();
        os.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return f.getAbsolutePath();
    }
  }

  /**
   * A stand-alone check that parses one fixed snippet file and prints each result's handler class
   * and data.
   */
  public static void main(String[] args)
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
     try
    {
  	  Hashtable aCache = new Hashtable();

      com.hp.nis.idm.agent.deployer.handlers.DeployerHandler handler = new com.hp.nis.idm.agent.deployer.handlers.DeployerHandler(aCache);
      SAXParser saxParser = factory.newSAXParser();
      saxParser.parse(new File("C:/aaa/server/idm/data/procurve_information_model_snippet36_6_2006_2_28_29_254_idm_snippet.xml"), handler);

      ArrayList dataelem = handler.getResults();
      for (int i =0;i<dataelem.size();i++)
      {
        DeployerHandler.XMLResult result = (DeployerHandler.XMLResult) dataelem.get(i);
        System.out.println(result.getHandlerClass());
        System.out.println(result.getData());

      }
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

}

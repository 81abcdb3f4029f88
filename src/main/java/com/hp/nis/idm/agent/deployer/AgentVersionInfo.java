package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * When a NAS agent update is processed, a subkey containing version information
 *  for that update package may be passed down.  This class provides for:
 *
 *  - on-the-fly serialization of the version info sent down in the update
 *    manifest file.
 *
 * To use this class, the constructor should be called with a suitable tracer
 * and a PropertyDB object that contains the version information.
 *
 * The name of the version-info file is hardcoded below; only the directory
 * is supplied by the caller.
 */
public class AgentVersionInfo
{
    /**
     * Null sends all myTrace() messages to standard error instead.
     */
    Tracer myTracer;   

    // internal PropertyDB object containing update details, including version info
    private PropertyDB allUpdateInfo;

    /** default constructor */
    private AgentVersionInfo() {}

    /**
     * Constructor used to pass "all update info" to this class.
     *
     * @param aTracer A Tracer to be used for logging.  Set to null if you do not want to log
     *      to a tracer; messages then go to standard error.
     * @param aAllInfo A PropertyDB with all of the update info for this update.
     */
    public AgentVersionInfo(
        Tracer aTracer,
        PropertyDB aAllInfo)
    {
        myTracer = aTracer;
        allUpdateInfo = aAllInfo;
    }


    /**
     * This routine saves the version information of this update to a temporary
     * version-info file, replacing any existing one.
     *
     * @param aDir Directory for the file.
     *
     * @throws IOException if a problem occurs file I/O with the update-version-info file.
     **/
    public void persist(String aDir) throws IOException
    {
        // aDir is joined without a separator, so it must end with one. "/opt/agent/" gives
        // "/opt/agent/TempUpdateVersionInfo.prp", while "/opt/agent" gives
        // "/opt/agentTempUpdateVersionInfo.prp".
        File tempDBFile = new File(aDir + "TempUpdateVersionInfo.prp");
        // The old file is removed before any check below, so an early return leaves no stale
        // version info behind. The result of delete() is not checked.
        if (tempDBFile.exists()){
            tempDBFile.delete();
        }

        PropertyDB versionDetails = allUpdateInfo.getSubkeyDB(
                "VersionDetails");
        if (versionDetails == null){
            myTrace("No update version info for this update, nothing to persist.");
            return;
        }

        Vector<String> subKeys = versionDetails.getSubkeys(null);
        if (subKeys == null || subKeys.isEmpty()){
            myTrace("No update version sub key for this update, nothing to persist.");
            return;
        }
        // Exactly one version subkey is required; with several it is unclear which to keep, so
        // nothing is written.
        if (subKeys.size() > 1){
            myTrace(
                "More than one version sub key for this update, will not persist the info.");
            return;
        } 

        PropertyDB versionSpecificInfo = 
            versionDetails.getSubkeyDB(subKeys.get(0));

        // Only the single version's own subkey DB is written, not the enclosing "VersionDetails"
        // key.
        versionSpecificInfo.store(tempDBFile, true);

        myTrace("Saved latest update version info to file:  " + tempDBFile.getAbsolutePath());
    }


    // The original persist() routine that encoded update version info into a saved file.
    public void oldPersist(String aDir) throws IOException
    {
        // if the DB file exists, read it into a PropertyDB object
        File dbFile = new File(aDir + "TempUpdateVersionInfo.prp");
        // Unlike persist(), this loads an existing file and adds to it, so the file grows across
        // updates instead of being replaced.
        PropertyDB allInfo = null;
        if (dbFile.exists()){
            allInfo = new PropertyDB(dbFile);
        } else {
            allInfo = new PropertyDB("AllVersionDetails");
        }

        PropertyDB versionDetails = allUpdateInfo.getSubkeyDB(
                "VersionDetails");
        if (versionDetails == null){
            myTrace("No update version info for this update, nothing to persist.");
            return;
        }

        // set the DB name
        versionDetails.setDBName(allUpdateInfo.getDBName());
        
        // The details were renamed to the update's DB name above, so that name is how this
        // update's entry appears in the file.
        allInfo.addSubkey(versionDetails);
        
        // write the DB file to disk
        allInfo.store(dbFile, true);

        myTrace("Saved latest update version info to file:  " + dbFile.getAbsolutePath());
    }


    /**
     * This routine checks to determine if a tracer has been supplied in the constructor.  If
     * so, then it traces to the tracer.  if not, it uses a simple method to display messages.
     *
     * @param aMessage A String containing the message to be logged/displayed.
     **/
    private void myTrace(String aMessage) {
        // Messages go to the tracer at level 8 only.
        if (myTracer != null){
            myTracer.trace8(aMessage);
        } else {
            // use a simple method of tracing
            System.err.println(aMessage);
        }
    }
    
}

package com.hp.nis.idm.agent.deployer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * This class is used to invoking an external process, capturing the output from that process, and
 * re-displaying the output back to standard out.
 */
public class AgentUpdater
{
    /**
     * Entry point for running the external process
     * @param argv  The first argument, if given, names the script to run; otherwise 'update.sh' is used
     */
    public static void main(String[] argv)
    {
        // Determine name of script to start - defaults to 'update.sh' when no argument is given
        String scriptName = null;
        if (argv.length < 1){
            scriptName = "update.sh";
        } else {
            scriptName = argv[0];
        }

        // The "IDM-STATUS-MESSAGE:" prefix marks client status messages.
        System.out.println(
            "IDM-STATUS-MESSAGE:" +
            "random client status message from the stdout of AgentUpdater.");
        System.err.println(
            "IDM-STATUS-MESSAGE:" +
            "random client status message from the stderr of AgentUpdater.");


        List<String> commandList = new ArrayList<String>(3);
        commandList.add("/bin/sh");             // invoke Bourne Shell
        commandList.add("-c");                  // mandatory arg to Bourne Shell
        // With -c, sh treats this argument as a command string, so the script name is parsed by
        // the shell. The "./" prefix runs it from the working directory rather than finding it on
        // PATH.
        commandList.add("./" + scriptName);     // the script to be invoked
        ProcessBuilder pb = new ProcessBuilder(commandList);

        // dump some debug info to standard out...
        System.out.println("AU:process full command:  " + pb.command());
        // directory() is null unless it was set, so this prints "null" and the child runs in this
        // JVM's working directory.
        System.out.println("AU:process working directory:  " + pb.directory());
        System.out.println("AU:process environment:  " + pb.environment());

        // merge the stdout and stderr streams from the invoked command
        pb.redirectErrorStream(true);

        // invoke the command and capture its output
        try {
            // All output is read to end of stream before waitFor(), so the child cannot block on a
            // full pipe while this side waits.
            Process theProcess = pb.start();
            InputStream is = theProcess.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);

            // Read the output directly from the command line reader and display the data on the screen
            // A line-counter is kept for formatting purposes only
            String line = null;
            // Element 0 is "/bin/sh", not the script name. Each line gets a 1-based counter
            // prefix, e.g. the third line shows as "/bin/sh3> ...".
            String commandName = pb.command().get(0);
            System.out.println("AU:Output of '" + commandName + "' is:\n");
            int lineCount = 0;
            while ( (line = br.readLine()) != null){
                lineCount++;
                String prefix = commandName+lineCount + "> ";
                System.out.println(prefix + line);
            }

            int exitStatus = theProcess.waitFor();
            System.out.println("AU:Command '" + commandName + "' completed with status:  " + exitStatus);
        }
        catch (Exception e){
            e.printStackTrace(System.err);
            System.err.println("Exception in AgentUpdater, exiting with status #1.");
            System.exit(1);
        }

        // Exits 0 whatever status the script returned; only an exception here gives status 1.
        System.exit(0);
    }
}

package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ClientFramework;
import com.hp.nis.idm.common.RequestNewConfigInfo;

import java.net.UnknownHostException;

/**
 * Thread used to request a new configuration from the server, identifying
 * this host by its local IP address.
 */
public class BootStrapThread extends Thread
{
    @Override
    public void run()
    {
        // Fallback used when the local host lookup fails; the request is still sent, carrying the
        // loopback address.
        String ip = "127.0.0.1";
        try {
            ip = ClientFramework.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException unhe) {
            unhe.printStackTrace();
        }

        RequestNewConfigInfo request = new RequestNewConfigInfo(ip);
        SEvent event = new SEvent(
                "Deployer",
                24576L, request);

        // Sent under the "Deployer" category, the same one DeployerAgentClientComponent uses when
        // it registers its server listeners.
        JCoreEventProxy.getInstance().sendServerEvent(event);
    }

}

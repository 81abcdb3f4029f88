// Stand-in for the management server's deployer interface (com.hp.nis.idm.server.deployer).
package com.hp.nis.idm.server.deployer;

import java.io.IOException;
import java.util.ArrayList;

public interface DeployerServerIF
{
  /** The names of the realms deployed to this radius server. */
  ArrayList<String> getRealmsforRadiusServer(String radiusServer);

  String getVersion();

  /** The text of a file that the server serves. */
  String streamConfigFile(String filename) throws IOException;
}

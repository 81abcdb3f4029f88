// Stand-in for the management server's installer interface (com.hp.nis.idm.server.deployer).
package com.hp.nis.idm.server.deployer;

import java.io.IOException;

public interface InstallerServerIF
{
  /** The bytes of the update file `name` in the server's folder `dir`. */
  byte[] getFileBytes(String dir, String name) throws IOException;
}

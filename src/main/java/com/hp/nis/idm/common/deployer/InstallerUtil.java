package com.hp.nis.idm.common.deployer;

import com.hp.jcore.logger.Tracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for writing and checking the update files that an agent downloads.
 */
public class InstallerUtil
{
  /** The folders, below the agent's home, that update files are downloaded into. */
  public static final String[] AGENT_DOWNLOAD_PATH_ELEMENTS =
    { "idm" + File.separator, "update" + File.separator };

  private static Tracer s_tracer = null;

  public static void setTracer(Tracer tracer)
  {
    s_tracer = tracer;
  }

  public static void writeFileBytes(File file, byte[] data) throws IOException
  {
    OutputStream os = new FileOutputStream(file);
    try
    {
      os.write(data);
    }
    finally
    {
      os.close();
    }
    if (s_tracer != null)
      s_tracer.trace8("Wrote " + data.length + " bytes to " + file.getAbsolutePath());
  }

  /**
   * The check value of the bytes: their MD5 in lowercase hex, as md5sum prints it.
   */
  public static String fileCheckValue(byte[] data)
  {
    try
    {
      StringBuffer hex = new StringBuffer();
      for (byte b : MessageDigest.getInstance("MD5").digest(data))
        hex.append(String.format("%02x", b));
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * Holds the XML declaration for version 1.0 with UTF-8 encoding.
 */
package com.hp.nis.idm.common.deployer;

public class xmlWriter
{
  public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
}

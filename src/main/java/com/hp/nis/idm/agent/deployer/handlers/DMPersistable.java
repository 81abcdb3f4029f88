package com.hp.nis.idm.agent.deployer.handlers;

/**
 * A handler whose snippets may be kept in the realm's transaction file and replayed.
 */
public interface DMPersistable
{
  boolean isPersistent();

  /**
   * The realm of the last snippet, or null for a broadcast snippet.
   */
  String getRealm();
}

package com.hp.nis.idm.agent.deployer.interfaces;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The decision manager's configuration as the deployer changes it: per realm, the XML texts
 * applied. Texts are staged, then committed together or rolled back.
 */
public class DMConfiguration
{
  private static Hashtable<String, List<String>> s_committed = new Hashtable<>();
  private static Hashtable<String, List<String>> s_staged = new Hashtable<>();

  public static synchronized void addConfig(String realm, String xml)
  {
    s_staged.computeIfAbsent(realm, r -> new ArrayList<>()).add(xml);
  }

  /** Commits what is staged. */
  public static synchronized void stopDMTransaction()
  {
    s_staged.forEach((realm, texts) -> s_committed.computeIfAbsent(realm, r -> new ArrayList<>()).addAll(texts));
    s_staged.clear();
  }

  /** Drops what is staged. */
  public static synchronized void rollback()
  {
    s_staged.clear();
  }

  public static synchronized void removeRealm(String realm)
  {
    s_committed.remove(realm);
    s_staged.remove(realm);
  }

  /** The texts committed for the realm, in the order applied. */
  public static synchronized List<String> getConfig(String realm)
  {
    return new ArrayList<>(s_committed.getOrDefault(realm, List.of()));
  }
}

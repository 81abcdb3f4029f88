// Stand-in for the host framework's local event server (com.hp.jcore). Local listeners get the
// events that this host posts; server listeners get the events that the management server sends.
// The two are kept apart, and delivery is synchronous, in the caller's thread.
package com.hp.jcore.eventserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class LocalEventServer
{
  private final Map<String, List<LocalEventListener>> m_localListeners = new ConcurrentHashMap<>();
  private final Map<String, List<LocalEventListener>> m_serverListeners = new ConcurrentHashMap<>();
  /** Where postServerEvent sends to; null while there is no connection to a server. */
  private volatile Consumer<SEvent> m_server = null;

  public void addListener(String category, LocalEventListener listener)
  {
    m_localListeners.computeIfAbsent(category, c -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void addServerListener(String category, LocalEventListener listener)
  {
    m_serverListeners.computeIfAbsent(category, c -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void postEvent(SEvent event)
  {
    deliver(m_localListeners, event);
  }

  public void postServerEvent(SEvent event)
  {
    Consumer<SEvent> server = m_server;
    if (server == null)
      System.out.println("no server connection, dropped event " + event.getCategory() + "/" + event.getID());
    else
      server.accept(event);
  }

  /** Connects this host to a server, or disconnects it with null. */
  public void setServer(Consumer<SEvent> server)
  {
    m_server = server;
  }

  /** Hands an event that the server sent to the server listeners of its category. */
  public void deliverServerEvent(SEvent event)
  {
    if (m_server != null)
      deliver(m_serverListeners, event);
  }

  private static void deliver(Map<String, List<LocalEventListener>> listeners, SEvent event)
  {
    for (LocalEventListener listener : listeners.getOrDefault(event.getCategory(), List.of()))
      listener.processEvent(event);
  }
}

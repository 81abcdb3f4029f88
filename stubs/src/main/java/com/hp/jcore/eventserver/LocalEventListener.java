// Stand-in for the host framework's event listener (com.hp.jcore).
package com.hp.jcore.eventserver;

public abstract class LocalEventListener
{
  public abstract void processEvent(SEvent event);
}

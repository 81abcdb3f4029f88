// Stand-in for the host framework's component base class (com.hp.jcore).
package com.hp.jcore.framework;

public abstract class ClientComponent
{
  public void initialize(ComponentInfo info, ComponentMgr compMgr) { }

  public void shutdown() { }
}

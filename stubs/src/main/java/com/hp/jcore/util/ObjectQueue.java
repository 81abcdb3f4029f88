// Stand-in for the host framework's object queue (com.hp.jcore), handing on to LinkedBlockingQueue.
package com.hp.jcore.util;

import java.util.concurrent.LinkedBlockingQueue;

public class ObjectQueue
{
  private final LinkedBlockingQueue<Object> m_queue = new LinkedBlockingQueue<>();

  public void postObject(Object object)
  {
    m_queue.add(object);
  }

  /** Blocks until an object is posted; null when the waiting thread is interrupted. */
  public Object waitForObject()
  {
    try
    {
      return m_queue.take();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
      return null;
    }
  }
}

// Stand-in for the host framework's logger service (com.hp.jcore).
package com.hp.jcore.logger;

import com.hp.jcore.framework.ComponentMgr;

public class LocalLoggerService
{
  public static LocalLoggerService getLocalLoggerService(ComponentMgr mgr)
  {
    return (LocalLoggerService)mgr.getInterface("LOGGER_SERVICE");
  }

  public Tracer getTracer(String category, String property, String name)
  {
    return new Tracer(category, property, name);
  }
}

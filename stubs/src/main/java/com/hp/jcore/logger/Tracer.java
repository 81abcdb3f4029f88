// Stand-in for the host framework's tracer (com.hp.jcore): a message is printed to standard output
// when its level is at most the threshold, which the system property named by `property` sets.
package com.hp.jcore.logger;

public class Tracer
{
  private final String m_category;
  private final String m_property;
  private final String m_name;

  public Tracer(String category, String property, String name)
  {
    m_category = category;
    m_property = property;
    m_name = name;
  }

  public int getThreshold()
  {
    return Integer.getInteger(m_property, 8);
  }

  public void trace1(String message) { trace(1, message); }
  public void trace2(String message) { trace(2, message); }
  public void trace3(String message) { trace(3, message); }
  public void trace4(String message) { trace(4, message); }
  public void trace5(String message) { trace(5, message); }
  public void trace6(String message) { trace(6, message); }
  public void trace7(String message) { trace(7, message); }
  public void trace8(String message) { trace(8, message); }

  private void trace(int level, String message)
  {
    if (level <= getThreshold())
      System.out.println(m_category + "/" + m_name + " " + level + ": " + message);
  }
}

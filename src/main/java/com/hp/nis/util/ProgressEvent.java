package com.hp.nis.util;

/**
 * A progress message for the client, with its percentage complete (-1: none) and event type.
 */
public class ProgressEvent
{
  private String m_message;
  private int m_percentComplete = -1;
  private int m_eventType;

  public void setMessage(String message) { m_message = message; }
  public void setPercentComplete(int percentComplete) { m_percentComplete = percentComplete; }
  public void setEventType(int eventType) { m_eventType = eventType; }

  public String toString()
  {
    return "progress type " + m_eventType + ", " + m_percentComplete + "%: " + m_message;
  }
}

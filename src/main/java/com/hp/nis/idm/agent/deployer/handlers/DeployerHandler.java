package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a deployer file: a root <procurve_information_model> whose child elements are snippets.
 * A snippet's handler attribute names the class that applies it, and its optional realm attribute
 * names its realm; a snippet without one is a broadcast snippet. Each snippet element is written
 * back as XML text, which parses the same way again inside a transaction file.
 */
public class DeployerHandler extends DefaultHandler
{
  private static final String ROOT = "procurve_information_model";

  /** Interns the handler class and realm names, which repeat from snippet to snippet. */
  private Hashtable m_cache;
  private ArrayList m_results = new ArrayList();
  private int m_depth = 0;
  private boolean m_deployerFile = false;
  private StringBuffer m_data = null;
  private String m_handlerClass = null;
  private String m_realm = null;

  public DeployerHandler(Hashtable cache)
  {
    m_cache = cache;
  }

  public ArrayList getResults()
  {
    return m_results;
  }

  /**
   * True for a file whose root is not <procurve_information_model>: a whole, old-format realm file.
   * A file that is not XML is not one, so that parsing it reports the error.
   */
  public static boolean IsOldDeployerFile(String filename)
  {
    try (Reader in = new FileReader(filename, StandardCharsets.UTF_8))
    {
      return !ROOT.equals(readRoot(in).getLocalName());
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * A reader that stands at the root element of the XML text.
   */
  static XMLStreamReader readRoot(Reader in) throws XMLStreamException
  {
    XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
    reader.nextTag();
    return reader;
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
  {
    m_depth++;
    if (m_depth == 1)
      m_deployerFile = ROOT.equals(qName);
    if (m_depth == 1 || !m_deployerFile)
      return;
    if (m_depth == 2)
    {
      m_data = new StringBuffer();
      m_handlerClass = intern(attributes.getValue("handler"));
      m_realm = intern(attributes.getValue("realm"));
    }
    m_data.append('<').append(qName);
    for (int i = 0; i < attributes.getLength(); i++)
      m_data.append(' ').append(attributes.getQName(i)).append("=\"").append(escape(attributes.getValue(i))).append('"');
    m_data.append('>');
  }

  public void characters(char[] ch, int start, int length)
  {
    if (m_data != null)
      m_data.append(escape(new String(ch, start, length)));
  }

  public void endElement(String uri, String localName, String qName)
  {
    if (m_data != null)
    {
      m_data.append("</").append(qName).append('>');
      if (m_depth == 2)
      {
        m_results.add(new XMLResult(m_handlerClass, m_realm, m_data.toString()));
        m_data = null;
      }
    }
    m_depth--;
  }

  private String intern(String name)
  {
    if (name == null)
      return null;
    if (m_cache.get(name) == null)
      m_cache.put(name, name);
    return (String)m_cache.get(name);
  }

  private static String escape(String text)
  {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * One snippet: the class that applies it, its realm (null: broadcast) and its XML text.
   */
  public class XMLResult
  {
    private String m_handlerClass;
    private String m_realm;
    private String m_data;
    private long m_parsedAt = System.currentTimeMillis();

    XMLResult(String handlerClass, String realm, String data)
    {
      m_handlerClass = handlerClass;
      m_realm = realm;
      m_data = data;
    }

    public String getHandlerClass() { return m_handlerClass; }
    public String getRealm() { return m_realm; }
    public String getData() { return m_data; }

    /**
     * Ends the snippet's timing, from its parsing to the end of its processing.
     */
    public void stopProcessingTimer()
    {
      DeployerAgentClientComponent.safeTrace(8, "snippet for " + m_handlerClass + " processed " +
        (System.currentTimeMillis() - m_parsedAt) + " ms after parsing");
    }
  }
}

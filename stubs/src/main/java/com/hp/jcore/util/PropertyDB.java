// Stand-in for the host framework's property database (com.hp.jcore): a tree of named sub-DBs with
// string values. Its file is in java.util.Properties text with dot-separated paths, for example
// V2.FileList.F1.fileName=install.sh, so a name holds no '.'.
package com.hp.jcore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

public class PropertyDB
{
  private String m_dbName;
  private final Map<String, String> m_values = new TreeMap<>();
  private final Map<String, PropertyDB> m_subkeys = new TreeMap<>();

  public PropertyDB(String dbName)
  {
    m_dbName = dbName;
  }

  public PropertyDB(File file) throws IOException
  {
    this(file.getName());
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      p.load(in);
    }
    for (String path : p.stringPropertyNames())
    {
      String[] names = path.split("\\.");
      PropertyDB db = this;
      for (int i = 0; i < names.length - 1; i++)
        db = db.m_subkeys.computeIfAbsent(names[i], PropertyDB::new);
      db.m_values.put(names[names.length - 1], p.getProperty(path));
    }
  }

  public String getDBName() { return m_dbName; }

  public void setDBName(String dbName) { m_dbName = dbName; }

  /** The value `name` of the sub-DB `subkey`, or of this DB when subkey is null. */
  public String getString(String subkey, String name)
  {
    PropertyDB db = subkey == null ? this : getSubkeyDB(subkey);
    return db == null ? null : db.m_values.get(name);
  }

  public PropertyDB getSubkeyDB(String name)
  {
    return m_subkeys.get(name);
  }

  /** The names of the sub-DBs of `subkey`, or of this DB when subkey is null; null when it is missing. */
  public Vector<String> getSubkeys(String subkey)
  {
    PropertyDB db = subkey == null ? this : getSubkeyDB(subkey);
    return db == null ? null : new Vector<>(db.m_subkeys.keySet());
  }

  public void addSubkey(PropertyDB db)
  {
    m_subkeys.put(db.getDBName(), db);
  }

  /** Writes this DB's paths and values; an existing file is replaced only when overwrite is true. */
  public void store(File file, boolean overwrite) throws IOException
  {
    if (!overwrite && file.exists())
      throw new IOException("File exists: " + file.getAbsolutePath());
    Properties p = new Properties();
    p.putAll(paths());
    try (OutputStream out = new FileOutputStream(file))
    {
      p.store(out, m_dbName);
    }
  }

  public String toString()
  {
    StringBuilder text = new StringBuilder();
    paths().forEach((path, value) -> text.append(path).append('=').append(value).append('\n'));
    return text.toString();
  }

  private Map<String, String> paths()
  {
    Map<String, String> paths = new TreeMap<>(m_values);
    m_subkeys.forEach((name, db) -> db.paths().forEach((path, value) -> paths.put(name + "." + path, value)));
    return paths;
  }
}

/*
 * Interns strings: the one shared instance returns the first object seen for each distinct key, so
 * equal keys end up sharing one String. Calls are synchronized, and entries are never removed.
 */
package oracle.pg.common;

import java.util.HashMap;
import java.util.Map;

public class OracleKeyManager
{
  static SimpleLog ms_log =
    SimpleLog.getLog(OracleKeyManager.class);
		
  private Map<String, String> m_hmKeys = null;
  private OracleKeyManager()
  {
    m_hmKeys = new HashMap<String, String>();
  }
  
  private static OracleKeyManager ms_okm = new OracleKeyManager();
  public static OracleKeyManager getInstance()
  {
    return ms_okm;
  }
  
  long m_lGets = 0;
  long m_lPuts = 0;
  public synchronized String normalizeKey(String key)
  {
    if(key == null)
      return null;
    // Two separate "name" strings both get back the first one stored.
    String existing = m_hmKeys.get(key);
    ++m_lGets;
    if (existing == null) 
    {
      ++m_lPuts;
      m_hmKeys.put(key, key);
      if(ms_log.isInfoEnabled() &&
         (m_lPuts%1000) == 0)
        ms_log.info("normalizeKey:"
                    + " lPuts " + m_lPuts 
                    + " , lGets " + m_lGets);
      return key;
    }
    else
    {
      return existing;
    }
  }
}

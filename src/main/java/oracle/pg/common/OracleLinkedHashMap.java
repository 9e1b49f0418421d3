/*
 * Bounds a LinkedHashMap to the capacity it was built with. LinkedHashMap calls removeEldestEntry
 * after each insertion, and returning true drops the eldest entry. With accessOrder true, that
 * entry is the least recently used one.
 */
package oracle.pg.common;

import java.util.LinkedHashMap;
import java.util.Map;

class OracleLinkedHashMap<K1, K2> extends LinkedHashMap<K1, K2>
{
  private static final long serialVersionUID = -7128796568703181659L;

  static SimpleLog ms_log =
    SimpleLog.getLog(OracleLinkedHashMap.class);

  static boolean ms_bDebug = false;
  static
  {
    ms_bDebug = ms_log.isDebugEnabled();
  }

  private int m_initialCapacity;

  public OracleLinkedHashMap(int initialCapacity,
                             float loadFactor,
                             boolean accessOrder)
  {
    super(initialCapacity, loadFactor, accessOrder);
    m_initialCapacity = initialCapacity;
  }

  /*
   * Evicts the eldest entry once the map grows past its initial capacity.
   */
  @Override
  protected boolean removeEldestEntry(Map.Entry<K1, K2> eldest)
  {
    // With capacity 2, putting a, b, then c gives size 3, so a is removed.
    boolean isOverCapacity = size() > m_initialCapacity;       
    if(ms_bDebug && ParametersBase.getInstance().isSuperVerboseOn()) 
      ms_log.debug("removeEldestEntry: " , (isOverCapacity?"true":"false") );                          
    return isOverCapacity;
  }
}

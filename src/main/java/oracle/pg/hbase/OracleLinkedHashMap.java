/*
 * A LinkedHashMap capped at the capacity given to the constructor: after each insert,
 * removeEldestEntry evicts the eldest entry once size exceeds that capacity. Example: with
 * capacity 2, putting a, b, c gives size 3, so a is removed. With accessOrder true, the eldest
 * entry is the least recently accessed one.
 */
package oracle.pg.hbase;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pg.common.SimpleLog;

class OracleLinkedHashMap<K1, K2> extends LinkedHashMap<K1, K2> {

  private static final long serialVersionUID = 318239131771495827L;  
  static SimpleLog ms_log = SimpleLog.getLog( OracleLinkedHashMap.class );
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  private int m_initialCapacity;

  public OracleLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
    super( initialCapacity, loadFactor, accessOrder );
    m_initialCapacity = initialCapacity;
  }

  @Override
  protected boolean removeEldestEntry( Map.Entry<K1, K2> eldest ) {
    boolean b = size() > m_initialCapacity;

    if( ms_bDebug && Parameters.getInstance( ).isSuperVerboseOn( ) ) {
      ms_log.debug( "removeEldestEntry: ", b ? "true" : "false" );
    }
    return b;
  }
}

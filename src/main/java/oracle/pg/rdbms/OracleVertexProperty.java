/*
 * Ties the vertex property base type to OracleVertex and passes vertex, key and value to it.
 */
package oracle.pg.rdbms;

import oracle.pg.common.OracleVertexPropertyBase;

public class OracleVertexProperty<V> extends OracleVertexPropertyBase<V> 
{
  public OracleVertexProperty(OracleVertex oracleVertex, String key, V value)  
  {
    super (oracleVertex, key, value);
  }
}

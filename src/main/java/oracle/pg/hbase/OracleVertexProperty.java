/*
 * Typed vertex property; all of its state and behavior come from OracleVertexPropertyBase.
 */
package oracle.pg.hbase;

import oracle.pg.common.OracleVertexPropertyBase;

public class OracleVertexProperty<V> extends OracleVertexPropertyBase<V>
{
  
  public OracleVertexProperty(OracleVertex oracleVertex, String key, V
    value)
  {
    super(oracleVertex, key, value);
  }
  
}

/*
 * Binds a key and a typed value to a vertex via the base constructor.
 */
package oracle.pg.nosql;

import oracle.pg.common.OracleVertexPropertyBase;

public class OracleVertexProperty<V> extends OracleVertexPropertyBase<V> {

  public OracleVertexProperty(OracleVertex oracleVertex, String key, V value) {
    super(oracleVertex, key, value);
  }
}

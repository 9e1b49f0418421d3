package oracle.pg.hbase;

import oracle.pg.common.OraclePropertyBase;

/**
 * Tinker POP property implementation for the HBase property graph.
 */
public class OracleProperty<V> extends OraclePropertyBase<V> {
  /**
   * Binds the key and value to their owning element.
   */
  public OracleProperty(final OracleElement e, final String key, final V value) {
    super( e, key, value );
  }
}

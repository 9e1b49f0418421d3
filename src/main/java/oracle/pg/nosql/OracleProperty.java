/*
 * Holds one key and value attached to an OracleElement, passing all three to the common base.
 */
package oracle.pg.nosql;

import oracle.pg.common.OraclePropertyBase;

public class OracleProperty<V> extends OraclePropertyBase<V>
{
  public OracleProperty(OracleElement e, String key, V value)
  {
    super(e, key, value);
  }
}

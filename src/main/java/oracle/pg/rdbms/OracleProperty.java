package oracle.pg.rdbms;

import oracle.pg.common.OraclePropertyBase;

/**
 * Oracle RDBMS implementation of the {@link com.tinkerpop.blueprints.Property} interface.
 *
 */
public class OracleProperty<V> extends OraclePropertyBase<V> {
  /**
   * Creates a property.
   *
   * @param owner Element that owns this property
   * @param key Key of this property
   * @param value Value of this property
   */
  public OracleProperty(OracleElement owner, String key, V value) {
    // All state lives in the base class; this subclass only narrows the owner type to
    // OracleElement.
    super(owner, key, value);
  }

} // OracleProperty

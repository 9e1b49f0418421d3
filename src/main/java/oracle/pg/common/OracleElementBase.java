package oracle.pg.common;

import com.tinkerpop.blueprints.Element;

/**
 * When OPG element interfaces are created they should extend OracleElementBase.
 * This interface declares the element operations required by OPG.
 */
public interface OracleElementBase extends Element,
    org.apache.tinkerpop.gremlin.structure.Element {

  /**
   * Binds this element to the graph instance it belongs to.
   */
  void setPropertyGraph(OraclePropertyGraphBase opg);

  void setProperty(String key, Object value, boolean isJSON);

  void setPartial(boolean isPartial);

  void forceRefresh() throws Exception;

  /**
   * Same as the three-argument form. fromOracle marks values read from the database, which the
   * loader passes as true.
   */
  void setProperty(String key, Object value, boolean isJSON, boolean fromOracle);

  String getAttributes();

}

/*
 * A TinkerPop 3 feature set for the RDBMS graph, with one eagerly built static instance returned
 * by getInstance.
 */
package oracle.pg.rdbms;

import oracle.pg.common.OraclePropertyGraphTinker3FeaturesBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Oracle RDBMS implementation of the {@link org.apache.tinkerpop.gremlin.structure.Graph.Features} Tinkerpop3 interface.
 *
 */
public class OraclePropertyGraphTinker3Features 
  extends OraclePropertyGraphTinker3FeaturesBase {

  static SimpleLog  ms_log = SimpleLog.getLog(OraclePropertyGraphTinker3Features.class);

  /**
   * Package-private rather than private, so classes in this package can still create separate
   * instances.
   */
  OraclePropertyGraphTinker3Features() {
    super();
  }

  public Graph.Features copyFeatures() {
    ms_log.debug("copyFeatures: start");
    // Returns this object rather than a copy, so changes made through the result affect the same
    // instance.
    return this;
  }

  private static OraclePropertyGraphTinker3Features m_opgf =
            new OraclePropertyGraphTinker3Features();

  /**
   * Returns an instance of the singleton OraclePropertyGraphTinker3Features.
   *
   * @return OraclePropertyGraphTinker3Features
   */
  public static OraclePropertyGraphTinker3Features getInstance() { 
    ms_log.debug("getInstance: start");
    return m_opgf;
  }

}

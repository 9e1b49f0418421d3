/*
 * A singleton Blueprints feature set for the RDBMS graph. The private constructor and the eagerly
 * built static instance mean getInstance always returns the same object; copyFeatures logs and
 * then defers to the base class.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Features;

import oracle.pg.common.OraclePropertyGraphFeaturesBase;
import oracle.pg.common.SimpleLog;

/**
 * Oracle RDBMS implementation of the {@link com.tinkerpop.blueprints.Features} interface.
 *
 */
public class OraclePropertyGraphFeatures 
  extends OraclePropertyGraphFeaturesBase {

  static SimpleLog  ms_log = SimpleLog.getLog(OraclePropertyGraphFeatures.class);

  private OraclePropertyGraphFeatures() {
    super();
  }

  @Override
  public Features copyFeatures() {
    ms_log.debug("copyFeatures: start");
    return super.copyFeatures();
  }

  /**
   * Built at class load, so getInstance needs no locking.
   */
  private static OraclePropertyGraphFeatures m_opgf =
            new OraclePropertyGraphFeatures();

  /**
   * Returns an instance of the singleton OraclePropertyGraphFeatures.
   *
   * @return OraclePropertyGraphFeatures
   */
  public static OraclePropertyGraphFeatures getInstance() { 
    ms_log.debug("getInstance: start");
    return m_opgf;
  }

}

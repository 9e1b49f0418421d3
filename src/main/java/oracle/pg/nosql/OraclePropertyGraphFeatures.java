package oracle.pg.nosql;

import com.tinkerpop.blueprints.Features;

import oracle.pg.common.OraclePropertyGraphFeaturesBase;
import oracle.pg.common.SimpleLog;

/**
 * Singleton feature set shared by all graphs.
 */
public class OraclePropertyGraphFeatures extends OraclePropertyGraphFeaturesBase
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphFeatures.class);
  
  private OraclePropertyGraphFeatures() {}
  
  /**
   * Returns the shared instance itself, not a copy, so changes made through the result affect
   * every caller.
   */
  @Override
  public Features copyFeatures()
  {
    ms_log.debug("copyFeatures: start");
    return this;
  }
  
  private static OraclePropertyGraphFeatures m_opgf = new OraclePropertyGraphFeatures();
  public static OraclePropertyGraphFeatures getInstance()
  {
    ms_log.debug("getInstance: start");
    return  m_opgf;
  }
}

/*
 * Provides one shared, eagerly created feature set for the NoSQL property graph. The private
 * constructor makes getInstance the only way to obtain it, and copyFeatures returns a separate
 * Features object.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Features;

import java.lang.reflect.Field;

import oracle.pg.common.OraclePropertyGraphFeaturesBase;
import oracle.pg.common.SimpleLog;

public class OraclePropertyGraphFeatures extends OraclePropertyGraphFeaturesBase
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphFeatures.class);
  
  private OraclePropertyGraphFeatures() {}
  
  /**
   * Returns a copy of the shared instance, so changes made through the result do not affect
   * other callers.
   */
  @Override
  public Features copyFeatures()
  {
    ms_log.debug("copyFeatures: start");
    Features features = new Features();
    try {
      // getFields returns every public field, including inherited ones; each value is read from
      // this instance and set on the new object, and an IllegalAccessException is rethrown
      // unchecked.
      for (Field field : Features.class.getFields()) {
        field.set(features, field.get(this));
      }
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    return features;
  }
  
  private static OraclePropertyGraphFeatures m_opgf = new OraclePropertyGraphFeatures();
  public static OraclePropertyGraphFeatures getInstance()
  {
    ms_log.debug("getInstance: start");
    return  m_opgf;
  }
}

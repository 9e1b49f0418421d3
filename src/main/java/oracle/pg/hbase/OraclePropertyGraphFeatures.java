package oracle.pg.hbase;

import com.tinkerpop.blueprints.Features;

import oracle.pg.common.OraclePropertyGraphFeaturesBase;
import oracle.pg.common.SimpleLog;

/**
 * Define the IndexableGraph features supported by the property graph. 
 */
public class OraclePropertyGraphFeatures extends OraclePropertyGraphFeaturesBase {
  static SimpleLog ms_log = SimpleLog.getLog( OraclePropertyGraphFeatures.class );

  // private contructor to disallow instantiation except as singleton
  private OraclePropertyGraphFeatures( ) {
    super( );
  }

  /**
   * Returns a copy of the shared singleton, so changes made through the result do not affect
   * other graphs.
   */
  @Override
  public Features copyFeatures( ) {
    ms_log.debug( "copyFeatures: start" );
    return super.copyFeatures( );
  }

  // create singleton
  private static OraclePropertyGraphFeatures m_opgf = new OraclePropertyGraphFeatures( );

  // return singleton
  public static OraclePropertyGraphFeatures getInstance( ) {
    ms_log.debug( "getInstance: start" );
    return m_opgf;
  }

}

/*
 * Provides the TinkerPop 3 feature set as a single instance made when the class loads.
 * copyFeatures returns that instance itself rather than a copy, so any change made through its
 * result is seen by every caller of getInstance.
 */
package oracle.pg.hbase;

import oracle.pg.common.OraclePropertyGraphTinker3FeaturesBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Defines Tinkerpop 3 supported graph features
 */
public class OraclePropertyGraphTinker3Features extends OraclePropertyGraphTinker3FeaturesBase
{
  static SimpleLog ms_log = SimpleLog.getLog( OraclePropertyGraphTinker3Features.class );

  // package-private constructor; use the singleton from getInstance()
  OraclePropertyGraphTinker3Features( ) {
    super( );
  }

  public Graph.Features copyFeatures( )
  {
    ms_log.debug( "copyFeatures: start" );
    return this;
  }

  // create singleton
  private static OraclePropertyGraphTinker3Features m_opgf =
    new OraclePropertyGraphTinker3Features( );

  // return singleton
  public static OraclePropertyGraphTinker3Features getInstance( ) {
    ms_log.debug( "getInstance: start" );
    return m_opgf;
  }
}

/*
 * Builds a graph for Rexster from its configuration. It reads the ZooKeeper quorum, client port
 * and graph name, puts the first two into a fresh HBase configuration, opens an HBase connection
 * with it and asks OraclePropertyGraph for the named instance. A null configuration raises
 * OraclePropertyGraphException, since that check runs before the try. Any exception inside the try
 * is rethrown as GraphConfigurationException.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.rexster.config.GraphConfiguration;
import com.tinkerpop.rexster.config.GraphConfigurationException;

import java.util.Iterator;

import oracle.pg.common.SimpleLog;

import org.apache.commons.configuration.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class OraclePropertyGraphConfiguration  implements GraphConfiguration {

  /**
   * Logs under the OraclePropertyGraph class name, not this class.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  public static final String CONFIG_OPG_QUORUM = "properties.quorum";
  public static final String CONFIG_OPG_CLIENT_PORT = "properties.clientport";
  public static final String CONFIG_OPG_GRAPH_NAME = "graph-name";

  @Override
  public Graph configureGraphInstance(Configuration properties)throws GraphConfigurationException{

    if( properties == null ) {
      throw new OraclePropertyGraphException( "Configuration cannot be set to null" );
    }
    if( ms_log.isDebugEnabled() ) {
      ms_log.debug( "configureGraphInstance: properties = ", properties.toString() );

      Iterator<String> it = properties.getKeys();
      while( it.hasNext() ) {
        String sz = it.next();
        ms_log.debug( "configureGraphInstance: key = ", sz );
      }
    }

    // Get configuration parameters
    String szQuorum = properties.getString(CONFIG_OPG_QUORUM);
    // Values are read as given; a missing key yields null here, and no default is applied before
    // it reaches the HBase configuration.
    String szClientPort = properties.getString(CONFIG_OPG_CLIENT_PORT);
    String graphName = properties.getString(CONFIG_OPG_GRAPH_NAME);

    if( ms_log.isDebugEnabled() ) {
      ms_log.debug( "configureGraphInstance: graphName ", graphName );
      ms_log.debug( "configureGraphInstance: quorum ", szQuorum );
      ms_log.debug( "configureGraphInstance: port ", szClientPort );
    }

    OraclePropertyGraph pg = null;

    try {
      org.apache.hadoop.conf.Configuration conf = HBaseConfiguration.create();
      conf.set("hbase.zookeeper.quorum", szQuorum);
      conf.set("hbase.zookeeper.property.clientPort",szClientPort);

      // The connection is created here and passed to getInstance; this method keeps no reference
      // to it.
      HConnection hconn = HConnectionManager.createConnection(conf);
      pg = OraclePropertyGraph.getInstance(conf, hconn, graphName);
      return pg;
    } catch (MasterNotRunningException mex) {
      throw new GraphConfigurationException ( mex );
    } catch (ZooKeeperConnectionException zex) {
      throw new GraphConfigurationException ( zex );
    } catch (Exception ex) {
      throw new GraphConfigurationException ( ex );
    }

  }
}

/*
 * Test helpers for an HBase-backed graph. They build an HBase client configuration from JVM system
 * properties, optionally passing it through the graph's secure-config preparation, and open
 * connections from it. They also drop a named graph and bulk load a graph from a pair of gzipped
 * files. The configuration returned by getHBaseConfiguration is what dropExistingGraph and
 * getHConnection take as input.
 */
package oracle.pg.hbase.test.tinker3;

import java.io.IOException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.test.tinker3.OraclePropertyGraphTestUtilsTinker3Base;
import oracle.pg.hbase.OraclePropertyGraph;
import oracle.pg.hbase.OraclePropertyGraphDataLoader;
import oracle.pg.hbase.OraclePropertyGraphUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class OraclePropertyGraphTinker3TestUtils extends
  OraclePropertyGraphTestUtilsTinker3Base {

  static SimpleLog ms_log =  SimpleLog.getLog(OraclePropertyGraphTinker3TestUtils.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  public static void dropExistingGraph(Configuration conf, String strGraphName)
    throws Exception {
    OraclePropertyGraphUtils.dropPropertyGraph(conf,strGraphName);
  }

  public static void loadData(String path, OraclePropertyGraph graph) throws Exception {
    long lStartTime = System.currentTimeMillis();
    OraclePropertyGraphDataLoader opgLoader = OraclePropertyGraphDataLoader.getInstance();
    // The path is a shared prefix, so "data/g" reads "data/g.opv.gz" and "data/g.ope.gz", with the
    // parallelism taken from the inherited getDOP().
    opgLoader.loadData(
      graph,
      path+".opv.gz",
      path+".ope.gz",
      getDOP());
    // Reports elapsed wall-clock milliseconds for the whole load call.
    System.out.println("Loaded " + path + " in " +
      (System.currentTimeMillis() - lStartTime) +
      "ms.");
  }


  /**
   * Prepares the HBase Configuration before connection.
   *
   * @return HBase Configuration
   */
  public static Configuration getHBaseConfiguration() {

    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", System.getProperty("opg.quorum"));
    conf.set("hbase.zookeeper.property.clientPort", 
      System.getProperty("opg.clientPort"));
    conf.set("hbase.master", System.getProperty("opg.master"));

    // Only the exact string "true" turns secure mode on; an absent property or a different case
    // such as "TRUE" leaves it off, since equals is called on the literal.
    boolean bSecure = "true".equals(System.getProperty("opg.secureHBase"));

    if (bSecure) {
        String hbaseSecAuth = System.getProperty("opg.hbaseSecAuth");
        String hadoopSecAuth = System.getProperty("opg.hadoopSecAuth");
        String hmKerberosPrincipal = System.getProperty("opg.hmKerberosPrincipal");
        String rsKerberosPrincipal = System.getProperty("opg.rsKerberosPrincipal");
        String userPrincipal = System.getProperty("opg.userPrincipal");
        String keytab = System.getProperty("opg.keytab");
        // The returned configuration replaces conf, so callers get whatever prepareSecureConfig
        // builds from these six properties.
        conf = OraclePropertyGraph.prepareSecureConfig(conf, hbaseSecAuth, hadoopSecAuth, hmKerberosPrincipal, 
          rsKerberosPrincipal,
          userPrincipal, keytab);
    }

    return conf;

  }
  
  /**
   * Each call opens a new connection, which the caller owns and has to close.
   */
  public static HConnection getHConnection(Configuration conf) throws IOException {
    return HConnectionManager.createConnection(conf);
  }


}

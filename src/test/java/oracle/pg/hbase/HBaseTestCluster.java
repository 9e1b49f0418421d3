package oracle.pg.hbase;

import hbase.local.LocalHBase;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 * One local HBase for the whole test run, started on first use and stopped when the JVM ends.
 */
public final class HBaseTestCluster
{
  /**
   * Shared by every test class in the JVM. Access goes through the synchronized conf().
   */
  private static LocalHBase ms_hbase;

  /** A client configuration, as a user builds it from the quorum and the client port. */
  public static synchronized Configuration conf() throws Exception
  {
    if (ms_hbase == null)
    {
      ms_hbase = new LocalHBase(0);
      // Errors at JVM exit are ignored; there is no one left to report them to.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try { ms_hbase.shutdown(); } catch (Exception e) { }
      }));
    }
    // A new configuration on each call, so a caller's changes don't reach the others.
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.zookeeper.quorum", ms_hbase.getZkQuorum());
    conf.set("hbase.zookeeper.property.clientPort", String.valueOf(ms_hbase.getZkClientPort()));
    return conf;
  }

  /** Opens (creating it when missing) a graph with a compression that works here. */
  public static OraclePropertyGraph graph(String szName) throws Exception
  {
    // Two calls with one name open the same stored graph, each on its own connection.
    Configuration conf = conf();
    HConnection hconn = HConnectionManager.createConnection(conf);
    return OraclePropertyGraph.getInstance(conf, hconn, szName, "NONE", 1);
  }
}

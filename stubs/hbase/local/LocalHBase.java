/*
 * Stand-in for an HBase installation: starts an in-process HBase mini cluster (one master, one
 * region server, ZooKeeper) on this machine's local file system, so that the console, the REST
 * server and the tests can reach a real HBase. Run it and leave it running:
 *
 *   java -cp ... hbase.local.LocalHBase [zookeeper-client-port]
 *
 * It prints the ZooKeeper quorum and client port to connect with, and stops on Ctrl-C.
 */
package hbase.local;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;

public class LocalHBase
{
  private final HBaseTestingUtility m_util;

  /**
   * Starts ZooKeeper on the given client port (0 picks a free one), then HBase on a new
   * directory under the system temporary directory.
   */
  public LocalHBase(int iZkClientPort) throws Exception
  {
    Configuration conf = HBaseConfiguration.create();
    // The value -1 turns off the web UIs that a normal HBase master and region server would serve.
    conf.set("hbase.master.info.port", "-1");
    conf.set("hbase.regionserver.info.port", "-1");
    conf.set("hbase.zookeeper.quorum", "localhost");
    conf.set("hbase.master.hostname", "localhost");
    conf.set("hbase.regionserver.hostname", "localhost");
    // the cluster keeps its files under this directory
    File dir = Files.createTempDirectory("local-hbase").toFile();
    System.setProperty("test.build.data.basedirectory", dir.getPath());
    m_util = new HBaseTestingUtility(conf);
    if (iZkClientPort > 0)
      m_util.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", iZkClientPort);
    m_util.startMiniZKCluster();
    m_util.startMiniHBaseCluster(1, 1);
  }

  public String getZkQuorum()
  {
    return "localhost";
  }

  public int getZkClientPort()
  {
    return m_util.getZkCluster().getClientPort();
  }

  /** The client configuration of this cluster. */
  public Configuration getConfiguration()
  {
    return m_util.getConfiguration();
  }

  public void shutdown() throws Exception
  {
    m_util.shutdownMiniHBaseCluster();
    m_util.shutdownMiniZKCluster();
  }

  public static void main(String[] args) throws Exception
  {
    final LocalHBase hbase = new LocalHBase(args.length > 0 ? Integer.parseInt(args[0]) : 2181);
    System.out.println("HBase is running. ZooKeeper quorum: " + hbase.getZkQuorum() +
                       "  client port: " + hbase.getZkClientPort());
    System.out.println("Press Ctrl-C to stop.");
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        try
        {
          hbase.shutdown();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });
    Thread.currentThread().join();
  }
}

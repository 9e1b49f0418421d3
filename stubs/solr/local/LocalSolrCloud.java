/*
 * Stand-in for a SolrCloud installation: starts an in-process ZooKeeper and one Solr 4.10 node
 * (solr-core's JettySolrRunner) on the loopback address, and uploads the "opgconfig" config set
 * that ships with the main code (oracle/pg/text/solr/opgconfig), as an administrator would with
 * Solr's zkcli. Run it and leave it running:
 *
 *   java -cp ... solr.local.LocalSolrCloud [zookeeper-port]
 *
 * It prints the ZooKeeper host to give OracleIndexParameters.buildSolr, and stops on Ctrl-C.
 */
package solr.local;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class LocalSolrCloud
{
  /** The config set's name and the files it is made of. */
  public static final String CONFIG_NAME = "opgconfig";
  private static final String[] ms_configFiles = { "schema.xml", "solrconfig.xml" };

  private final ServerCnxnFactory m_zkFactory;
  private final JettySolrRunner m_jetty;
  private final String m_szZkHost;

  /**
   * Starts ZooKeeper on the given port (0 picks a free one), uploads the config set, then starts
   * a Solr node whose home and data are in a new directory under the system temporary directory.
   */
  public LocalSolrCloud(int iZkPort) throws Exception
  {
    File dir = Files.createTempDirectory("local-solrcloud").toFile();
    File zkDir = new File(dir, "zookeeper");
    m_zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", iZkPort), 100);
    m_zkFactory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
    m_szZkHost = "localhost:" + m_zkFactory.getLocalPort();

    SolrZkClient zkClient = new SolrZkClient(m_szZkHost, 30000);
    try
    {
      for (String szFile : ms_configFiles)
      {
        try (InputStream in = LocalSolrCloud.class.getResourceAsStream(
                 "/oracle/pg/text/solr/" + CONFIG_NAME + "/" + szFile))
        {
          zkClient.makePath("/configs/" + CONFIG_NAME + "/" + szFile, in.readAllBytes(), true);
        }
      }
    }
    finally
    {
      zkClient.close();
    }

    File home = new File(dir, "solr");
    home.mkdirs();
    String szSolrXml =
        "<solr>\n" +
        "  <solrcloud>\n" +
        "    <str name=\"host\">127.0.0.1</str>\n" +
        "    <int name=\"hostPort\">${hostPort:8983}</int>\n" +
        "    <str name=\"hostContext\">solr</str>\n" +
        "    <str name=\"zkHost\">" + m_szZkHost + "</str>\n" +
        "    <int name=\"zkClientTimeout\">30000</int>\n" +
        "  </solrcloud>\n" +
        "</solr>\n";
    Files.write(new File(home, "solr.xml").toPath(), szSolrXml.getBytes(StandardCharsets.UTF_8));
    // the node listens on 127.0.0.1 only
    System.setProperty("jetty.testMode", "true");
    // Port 0 lets Jetty pick a free port, unlike a default Solr node on 8983.
    m_jetty = new JettySolrRunner(home.getPath(), "/solr", 0);
    m_jetty.start();
  }

  /** The ZooKeeper host and port, the "Solr server URL" of the index parameters. */
  public String getZkHost()
  {
    return m_szZkHost;
  }

  public void shutdown() throws Exception
  {
    m_jetty.stop();
    m_zkFactory.shutdown();
  }

  public static void main(String[] args) throws Exception
  {
    final LocalSolrCloud solr = new LocalSolrCloud(args.length > 0 ? Integer.parseInt(args[0]) : 9983);
    System.out.println("SolrCloud is running. ZooKeeper host: " + solr.getZkHost() +
                       "  config set: " + CONFIG_NAME);
    System.out.println("Press Ctrl-C to stop.");
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try { solr.shutdown(); } catch (Exception e) { e.printStackTrace(); }
    }));
    Thread.currentThread().join();
  }
}

package oracle.pg.text.solr;

import static org.junit.Assert.assertEquals;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.Set;
import java.util.TreeSet;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndexParameters;

import org.apache.solr.client.solrj.impl.CloudSolrServer;

import solr.local.LocalSolrCloud;

/**
 * One local SolrCloud for the whole test run, started on first use and stopped when the JVM ends,
 * and the Solr auto-index job that each backend's test runs on it.
 */
public final class SolrTestCluster
{
  private static LocalSolrCloud ms_solr;

  private static synchronized String zkHost() throws Exception
  {
    if (ms_solr == null)
    {
      ms_solr = new LocalSolrCloud(0);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try { ms_solr.shutdown(); } catch (Exception e) { }
      }));
    }
    return ms_solr.getZkHost();
  }

  /** The names of the collections the cluster has now. */
  private static Set<String> collections() throws Exception
  {
    CloudSolrServer server = new CloudSolrServer(zkHost());
    try
    {
      server.connect();
      return new TreeSet<String>(server.getZkStateReader().getClusterState().getCollections());
    }
    finally
    {
      server.shutdown();
    }
  }

  /** The ids of the elements, in order. */
  private static String ids(Iterable<? extends Element> elements)
  {
    Set<Object> ids = new TreeSet<Object>();
    elements.forEach(e -> ids.add(e.getId()));
    return ids.toString();
  }

  /**
   * Solr auto indexes on a graph whose vertices 1, 2 and 3 are named Alice, Bob and Carol, once
   * its edge 12 has the note "old friend": create them on one shard of the local SolrCloud,
   * query by key/value and wildcard, clear and reindex, drop; the collections come and go.
   */
  public static void autoIndexJob(OraclePropertyGraphBase opg) throws Exception
  {
    opg.getEdge(12L).setProperty("note", "old friend");
    opg.commit();
    Set<String> collections = collections();
    opg.setDefaultIndexParameters(OracleIndexParameters.buildSolr(LocalSolrCloud.CONFIG_NAME,
        zkHost(), null, 15, 1, 1, 1, 1, 1000, 5000, 60000));
    opg.createKeyIndex("name", Vertex.class);
    opg.createKeyIndex("note", Edge.class);
    assertEquals(collections.size() + 2, collections().size());
    assertEquals("[2]", ids(opg.getVertices("name", "Bob")));
    assertEquals("[2, 3]", ids(opg.getVertices("name", "*o*", true)));
    // values with a backslash and with quotes
    opg.getVertex(1L).setProperty("name", "C:\\temp");
    opg.getVertex(3L).setProperty("name", "Carol \"C\"");
    opg.commit();
    assertEquals("[1]", ids(opg.getVertices("name", "C:\\temp", false)));
    assertEquals("[3]", ids(opg.getVertices("name", "Carol \"C\"", false)));
    assertEquals("[12]", ids(opg.getEdges("note", "old*", true)));
    // svid is the source vertex
    assertEquals("[12]", ids(opg.getAutoIndex(Edge.class).get("svid", 1L)));
    OracleAutoIndex<Vertex> index = (OracleAutoIndex<Vertex>) opg.getAutoIndex(Vertex.class);
    index.clearIndex();
    assertEquals("[]", ids(opg.getVertices("name", "Bob")));
    index.reindexElements();
    assertEquals("[2]", ids(opg.getVertices("name", "Bob")));
    opg.dropKeyIndex("name", Vertex.class);
    opg.dropKeyIndex("note", Edge.class);
    assertEquals(collections, collections());
  }
}

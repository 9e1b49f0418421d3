/*
 * Runs the graph's jobs end to end against a shared local HBase: administration, element CRUD
 * across two instances, the TinkerPop 3 API, queries, parallel scans and bulk attributes,
 * flat-file loading and its error reporting, cache behaviour, export, text indexes, raw row access
 * and opening a graph from a configuration. Most tests call loaded, which writes the OPV and OPE
 * texts into the test's temporary folder and loads them, so that graph holds vertices 1 to 3 and
 * edges 10 to 12. Each test opens graphs under names no other test uses.
 */
package oracle.pg.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Index;
import com.tinkerpop.blueprints.Vertex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OraclePropertyGraphBase.OptimizationFlag;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.VertexOpCallback;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.solr.SolrTestCluster;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HBase graph jobs, run against a local HBase.
 */
public class HBaseJobsTest
{
  /**
   * A fresh folder for each test holds the input and export files, and JUnit deletes it
   * afterwards.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Vertex lines of seven columns: id, key, a type code, a string value, a number value, a column
   * left empty here, and the label. As the tests show, type 1 reads back as a String and type 2
   * with 31 as an Integer. Carol has no age, and the filter and callbacks below rely on that.
   */
  private static final String OPV =
      "1,name,1,Alice,,,person\n" +
      "1,age,2,,31,,person\n" +
      "2,name,1,Bob,,,person\n" +
      "2,age,2,,27,,person\n" +
      "3,name,1,Carol,,,person\n";
  /**
   * Edge lines: id, source, destination, label, key, type code, string, number and a last column.
   * Edges 10 (1 to 2) and 11 (2 to 3) are labelled knows and read back with Double weights 0.5 and
   * 0.8. Edge 12 (1 to 3) is labelled likes and has no type or value, so it carries no weight.
   */
  private static final String OPE =
      "10,1,2,knows,weight,4,,0.5,\n" +
      "11,2,3,knows,weight,4,,0.8,\n" +
      "12,1,3,likes,%20,,,,\n";

  /**
   * Writes the text as UTF-8 into the test folder, replacing any file of that name, and returns
   * the file so callers can pass its path.
   */
  private File write(String szName, String szText) throws Exception
  {
    File f = new File(m_tmp.getRoot(), szName);
    Files.write(f.toPath(), szText.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** Loads the small graph above through the data loader. */
  private OraclePropertyGraph loaded(String szName) throws Exception
  {
    // The name is used both as the graph name and as the prefix of its two input files.
    OraclePropertyGraph opg = HBaseTestCluster.graph(szName);
    OraclePropertyGraphDataLoader.getInstance().loadData(opg,
        write(szName + ".opv", OPV).getPath(), write(szName + ".ope", OPE).getPath(), 2);
    return opg;
  }

  /**
   * Collects ids into a TreeSet so they can be compared with set(...). Ids are compared with
   * equals, so expected literals must be Long (2L), because an Integer 2 never equals a Long 2.
   * TreeSet also needs ids of one comparable type, or it throws ClassCastException.
   */
  private static Set<Object> ids(Iterable<? extends com.tinkerpop.blueprints.Element> elements)
  {
    Set<Object> ids = new TreeSet<Object>();
    for (com.tinkerpop.blueprints.Element e : elements)
      ids.add(e.getId());
    return ids;
  }

  /**
   * Builds the expected id set. With no arguments it is empty, which is how
   * removedVertexLeavesTheKeyIndex checks that a lookup finds nothing.
   */
  private static Set<Object> set(Object... objs)
  {
    return new TreeSet<Object>(java.util.Arrays.asList(objs));
  }

  @Test
  public void createListClearDropGraph() throws Exception
  {
    OraclePropertyGraph opg = HBaseTestCluster.graph("adminGraph");
    opg.addVertex(1L);
    opg.commit();
    // Once a vertex is committed, the new graph's name is listed and reported as existing.
    assertTrue(OraclePropertyGraphUtils.getGraphNames(opg.getConfiguration()).contains("adminGraph"));
    assertTrue(OraclePropertyGraphUtils.existsGraph(opg.getConfiguration(), "adminGraph"));
    assertEquals(1, opg.countVertices());

    // clearRepository removes the elements but keeps the graph, so the count drops to 0 while the
    // graph is still there to be dropped.
    opg.clearRepository();
    assertEquals(0, opg.countVertices());

    // The instance is shut down before the drop, and its configuration is still read afterwards to
    // pass to dropPropertyGraph.
    opg.shutdown();
    OraclePropertyGraphUtils.dropPropertyGraph(opg.getConfiguration(), "adminGraph");
    assertFalse(OraclePropertyGraphUtils.getGraphNames(opg.getConfiguration()).contains("adminGraph"));
  }

  @Test
  public void addReadUpdateRemoveElements() throws Exception
  {
    OraclePropertyGraph opg = HBaseTestCluster.graph("crudGraph");
    Vertex alice = opg.addVertex(1L);
    alice.setProperty("name", "Alice");
    alice.setProperty("age", 31);
    Vertex bob = opg.addVertex(2L);
    bob.setProperty("name", "Bob");
    Edge knows = opg.addEdge(10L, alice, bob, "knows");
    knows.setProperty("weight", 0.5);
    opg.commit();

    // a second instance reads what the first one committed
    OraclePropertyGraph other = HBaseTestCluster.graph("crudGraph");
    Vertex v = other.getVertex(1L);
    assertEquals("Alice", v.getProperty("name"));
    assertEquals(Integer.valueOf(31), v.getProperty("age"));
    Edge e = other.getEdge(10L);
    assertEquals("knows", e.getLabel());
    assertEquals(Double.valueOf(0.5), e.getProperty("weight"));
    assertEquals(2L, e.getVertex(Direction.IN).getId());

    // These changes go through other, on the vertex and edge read from it, and reach the store
    // only at other.commit().
    v.setProperty("age", 32);
    v.removeProperty("name");
    other.removeEdge(e);
    other.commit();

    // opg still holds vertex 1 and edge 10 as it created them. Clearing its cache makes the reads
    // below go to the store, where they see other's changes.
    opg.clearCache();
    assertEquals(Integer.valueOf(32), opg.getVertex(1L).getProperty("age"));
    assertNull(opg.getVertex(1L).getProperty("name"));
    assertNull(opg.getEdge(10L));
    // A removal by opg must reach other too: after this commit, other counts one vertex.
    opg.removeVertex(opg.getVertex(2L));
    opg.commit();
    assertNull(opg.getVertex(2L));
    assertEquals(1, other.countVertices());
    other.shutdown();
    opg.shutdown();
  }

  @Test
  public void tinkerpop3Api() throws Exception
  {
    OraclePropertyGraph opg = HBaseTestCluster.graph("tp3Graph");
    // T.id fixes the vertex id, and the remaining arguments are key and value pairs.
    org.apache.tinkerpop.gremlin.structure.Vertex marko = opg.addVertex(T.id, 1L, "name", "marko", "age", 29);
    org.apache.tinkerpop.gremlin.structure.Vertex vadas = opg.addVertex(T.id, 2L, "name", "vadas");
    marko.addEdge("knows", vadas, T.id, 7L, "weight", 0.5);
    opg.commit();

    // The vertex and edge added through the TinkerPop 3 API read back by id with their values and
    // types, and the traversal follows the knows edge from marko to vadas.
    assertEquals(2L, opg.traversal().V().count().next().longValue());
    assertEquals("vadas", opg.traversal().V(1L).out("knows").values("name").next());
    assertEquals(29, (int) opg.vertices(1L).next().value("age"));
    assertEquals(Double.valueOf(0.5), opg.edges(7L).next().value("weight"));

    // TinkerPop 3 GraphML out of this graph and into another
    File graphml = new File(m_tmp.getRoot(), "tp3.graphml");
    OraclePropertyGraphUtilsBase.exportGraphMLTinkerpop3(opg, graphml.getPath(), System.out);
    OraclePropertyGraph copy = HBaseTestCluster.graph("tp3Copy");
    OraclePropertyGraphUtilsBase.importGraphMLTinkerpop3(copy, graphml.getPath(), System.out);
    // The copy must hold the one edge with its direction kept: vadas has marko as its in-neighbour
    // over knows.
    assertEquals(1L, copy.traversal().E().count().next().longValue());
    assertEquals("marko", copy.traversal().V().has("name", "vadas").in("knows").values("name").next());
    copy.shutdown();
    opg.shutdown();
  }

  @Test
  public void queriesByKeyValueAdjacencyAndFilters() throws Exception
  {
    OraclePropertyGraph opg = loaded("queryGraph");
    // Bob is vertex 2 and only Alice has age 31. A null value matches any value of the key, which
    // yields edges 10 and 11 but not edge 12, which has no weight.
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    assertEquals(set(1L), ids(opg.getVertices("age", 31)));
    assertEquals(set(10L, 11L), ids(opg.getEdges("weight", null)));
    // Vertex 1 has out-neighbours 2 (knows) and 3 (likes), and the likes label narrows this to 3.
    // Vertex 2's only incoming edge is 10.
    assertEquals(set(2L, 3L), ids(opg.getVertex(1L).getVertices(Direction.OUT)));
    assertEquals(set(3L), ids(opg.getVertex(1L).getVertices(Direction.OUT, "likes")));
    assertEquals(set(10L), ids(opg.getVertex(2L).getEdges(Direction.IN)));

    // Keeps vertices older than 30: Alice (31) is kept and Bob (27) is dropped. The null check
    // covers Carol, who has no age, and the Integer cast holds because age was loaded with type
    // code 2.
    VertexFilterCallback older = new VertexFilterCallback()
    {
      public boolean keepVertex(OracleVertexBase v)
      {
        Object age = v.getProperty("age");
        return age != null && ((Integer) age) > 30;
      }
    };
    assertEquals(set(1L), ids(opg.getVertices(new String[] {"age"}, older)));
    opg.shutdown();
  }

  @Test
  public void parallelScansCountsAndBulkAttributes() throws Exception
  {
    OraclePropertyGraph opg = loaded("statsGraph");
    // Each call gets both connections and a starting split, and the loop steps forward by the
    // number of connections. The union of all parts must be exactly the three loaded vertices,
    // with none lost.
    org.apache.hadoop.hbase.client.HConnection[] conns = {opg.getHConnection(), opg.getHConnection()};
    Set<Object> all = new TreeSet<Object>();
    for (int iSplit = 0; iSplit < opg.getVertexTableSplits(); iSplit += conns.length)
      for (Iterable<Vertex> part : opg.getVerticesPartitioned(conns, true, iSplit))
        all.addAll(ids(part));
    assertEquals(set(1L, 2L, 3L), all);
    // The counts and id bounds follow from vertices 1 to 3 and three edges whose highest id is 12.
    assertEquals(3, opg.countVertices());
    assertEquals(3, opg.countEdges());
    assertEquals(1L, opg.getMinVertexID());
    assertEquals(3L, opg.getMaxVertexID());
    assertEquals(12L, opg.getMaxEdgeID());
    Set<String> names = new HashSet<String>();
    // Fills the given set with property keys found on vertices; the data has only name and age.
    opg.getVertexPropertyNames(2, 60, names);
    assertEquals(new HashSet<String>(java.util.Arrays.asList("name", "age")), names);

    // Selects the vertices that have an age, Alice and Bob, and marks each with adult=true; Carol
    // is skipped.
    VertexOpCallback mark = new VertexOpCallback()
    {
      public boolean needOp(OracleVertexBase v) { return v.getProperty("age") != null; }
      public String getAttributeKeyName(OracleVertexBase v) { return "adult"; }
      public Object getAttributeKeyValue(OracleVertexBase v) { return Boolean.TRUE; }
    };
    // The bulk job writes to the store. The cache is cleared next so that the lookup sees the new
    // key instead of vertices cached before the job.
    opg.addAttributeToAllVertices(mark, true, 2);
    opg.clearCache();
    assertEquals(set(1L, 2L), ids(opg.getVertices("adult", true)));
    // Removal reuses the same callback, so it takes the adult key from the same two vertices, and
    // the lookup then finds none.
    opg.removeAttributeFromAllVertices(mark, true, 2);
    opg.clearCache();
    assertFalse(opg.getVertices("adult", true).iterator().hasNext());
    opg.shutdown();
  }

  @Test
  public void loadsFlatFilesAndReportsMalformedLine() throws Exception
  {
    OraclePropertyGraph opg = loaded("loadGraph");
    assertEquals(3, opg.countVertices());
    // Loading keeps values, types and direction: edge 11 runs from 2 to 3, so vertex 3's incoming
    // knows neighbour is 2.
    assertEquals("Carol", opg.getVertex(3L).getProperty("name"));
    assertEquals(Double.valueOf(0.8), opg.getEdge(11L).getProperty("weight"));
    assertEquals(set(2L), ids(opg.getVertex(3L).getVertices(Direction.IN, "knows")));

    // Final so the anonymous listener can append to it; each entry is the listener's message for
    // one bad row.
    final List<String> reports = new ArrayList<String>();
    DataLoaderListener dll = new DataLoaderListener()
    {
      // Returning false stops the load at the first error, and the error then surfaces as a
      // RuntimeException.
      public boolean continueOnError(long lErrors, long lRowNum, Object oRawData, String szMessage)
      {
        reports.add(szMessage);
        return false;
      }
      public void progressTo(long lProgressTo, String szCallerInfo) { }
      public long reportProgressFrequency() { return 1000; }
    };
    try
    {
      // This vertex line has only four of the seven columns.
      OraclePropertyGraphDataLoader.getInstance().loadData(opg,
          write("bad.opv", "4,name,1,Dave\n").getPath(), write("bad.ope", "").getPath(), 1, dll);
      // fail throws an AssertionError, which the RuntimeException catch below does not catch, so a
      // load that succeeds fails the test.
      fail("a malformed line must be reported");
    }
    catch (RuntimeException e)
    {
      // The listener was called once, and its message quotes the bad line. The whole list serves
      // as the failure message.
      assertEquals(reports.toString(), 1, reports.size());
      assertTrue(reports.get(0), reports.get(0).contains("4,name,1,Dave"));
    }
    // The stopped load stored nothing for vertex 4.
    assertNull(opg.getVertex(4L));
    opg.shutdown();
  }

  @Test
  public void edgeReadersLeaveEndVerticesToBeLoaded() throws Exception
  {
    // Each step empties the cache, reads edges in one way, then checks that an end vertex still
    // reads with its properties or label. An edge read must not leave behind a cached vertex that
    // lacks them. For example, weight 0.5 finds edge 10, whose end vertex 2 must still give Bob.
    OraclePropertyGraph opg = loaded("cacheGraph");
    opg.clearCache();
    opg.getEdges("weight", 0.5).iterator().next();
    assertEquals("Bob", opg.getVertex(2L).getProperty("name"));
    opg.clearCache();
    // Edge 11 runs from 2 to 3, so vertex 3 must still give Carol.
    opg.getEdge(11L);
    assertEquals("Carol", opg.getVertex(3L).getProperty("name"));
    opg.clearCache();
    // Vertex 1's outgoing knows edge is 10, and its in-vertex 2 must carry the person label.
    Edge e = opg.getVertex(1L).getEdges(Direction.OUT, "knows").iterator().next();
    assertEquals("person", ((OracleVertex) e.getVertex(Direction.IN)).label());
    opg.clearCache();
    // Edge 12 ends at vertex 3, whose string form shows its label in brackets.
    assertTrue(opg.getEdge(12L).getVertex(Direction.IN).toString().contains("[person]"));
    opg.shutdown();
  }

  @Test
  public void idOnlyScansLeaveCachedElementsToBeLoaded() throws Exception
  {
    OraclePropertyGraph opg = loaded("idScanGraph");
    // before each scan, a read caches vertex 1 or the edges of vertex 1 without their properties
    opg.clearCache();
    opg.getEdge(10L).getVertex(Direction.OUT);
    // This scan reads only vertex ids. Afterwards the name of vertex 1 must still be readable, so
    // the scan must not leave vertex 1 marked as read without its properties.
    ids(opg.getVertices((String[]) null, null, OptimizationFlag.JUST_VERTEX_ID));
    assertEquals("Alice", opg.getVertex(1L).getProperty("name"));
    opg.clearCache();
    opg.getEdge(10L).getVertex(Direction.OUT);
    // The same check, this time with the scan of vertex and edge ids.
    ids(opg.getEdges((String[]) null, null, OptimizationFlag.JUST_VERTEX_EDGE_ID));
    assertEquals("Alice", opg.getVertex(1L).getProperty("name"));
    opg.clearCache();
    // Here the adjacency read caches edges 10 and 12. The edge-id scan must leave edge 10's
    // weight, 0.5, readable.
    ids(opg.getVertex(1L).getEdges(Direction.OUT));
    ids(opg.getEdges((String[]) null, null, OptimizationFlag.JUST_EDGE_ID));
    assertEquals(0.5, opg.getEdge(10L).getProperty("weight"));
    opg.shutdown();
  }

  @Test
  public void loadThrowsTheLineThatEndsIt() throws Exception
  {
    OraclePropertyGraph opg = HBaseTestCluster.graph("badLoadGraph");
    // Each case is the vertex text, the edge text and the fragment the exception message must
    // contain, which is the offending line in brackets.
    String[][] cases = {
      // lines the splitter rejects: a vertex id that is no number, an edge line without a label
      {"x3,name,1,Carol,,,person\n", "", "[x3,name,1,Carol,,,person]"},
      {OPV, OPE + "13,3,1\n", "[13,3,1]"},
      // a number column that holds no number, in the vertex and in the edge loader
      {OPV.replace(",,31,", ",,thirtyone,"), "", "[1,age,2,,thirtyone,,person]"},
      {OPV, OPE.replace(",,0.8,", ",,heavy,"), "[11,2,3,knows,weight,4,,heavy,]"}};
    for (String[] c : cases)
    {
      try
      {
        // Both files are rewritten under the same names for each case, since Files.write replaces
        // them.
        OraclePropertyGraphDataLoader.getInstance().loadData(opg,
            write("b.opv", c[0]).getPath(), write("b.ope", c[1]).getPath(), 2);
        // A load that succeeds throws the AssertionError from fail, which the RuntimeException
        // catch does not catch.
        fail("the load must report " + c[2]);
      }
      catch (RuntimeException e)
      {
        // Without a listener the load throws on the bad line, and the message names that line. For
        // example, the replaced age gives [1,age,2,,thirtyone,,person].
        assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
      }
    }
    opg.shutdown();
  }

  @Test
  public void shortEdgeLineIsSkippedWhenTheListenerGoesOn() throws Exception
  {
    OraclePropertyGraph opg = HBaseTestCluster.graph("shortEdgeGraph");
    // Returning true tells the loader to go on after each error.
    DataLoaderListener dll = new DataLoaderListener()
    {
      public boolean continueOnError(long lErrors, long lRowNum, Object oRawData, String szMessage)
      {
        return true;
      }
      public void progressTo(long lProgressTo, String szCallerInfo) { }
      public long reportProgressFrequency() { return 1000; }
    };
    // The extra edge line has a label but no key columns. With the listener going on, that line is
    // dropped and the three good edges load.
    OraclePropertyGraphDataLoader.getInstance().loadData(opg,
        write("s.opv", OPV).getPath(), write("s.ope", OPE + "13,3,1,knows\n").getPath(), 1, dll);
    // The cache is cleared so the count and lookup read the store: three edges, and none with id
    // 13.
    opg.clearCache();
    assertEquals(3, opg.countEdges());
    assertNull(opg.getEdge(13L));
    opg.shutdown();
  }

  @Test
  public void removedVertexLeavesTheKeyIndex() throws Exception
  {
    OraclePropertyGraph opg = HBaseTestCluster.graph("removeIndexGraph");
    Vertex v = opg.addVertex(50L);
    v.setProperty("name", "Zed");
    opg.commit();
    // Removing a committed vertex must also take its name out of the key lookup, so the search for
    // Zed comes back empty.
    opg.removeVertex(v);
    opg.commit();
    assertEquals(set(), ids(opg.getVertices("name", "Zed")));
    opg.shutdown();
  }

  @Test
  public void exportsFlatFilesAndGraphML() throws Exception
  {
    OraclePropertyGraph opg = loaded("exportGraph");
    File opv = new File(m_tmp.getRoot(), "out.opv");
    File ope = new File(m_tmp.getRoot(), "out.ope");
    // The comparisons against the input texts require the export to reproduce every vertex and
    // edge line of the load, including edge 12's line.
    OraclePropertyGraphUtils.exportFlatFiles(opg, opv.getPath(), ope.getPath(), 2, false);
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(write("in.opv", OPV).getPath(), opv.getPath()));
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(write("in.ope", OPE).getPath(), ope.getPath()));

    // A GraphML round trip into a second graph must keep all three vertices and all three edges.
    File graphml = new File(m_tmp.getRoot(), "g.graphml");
    OraclePropertyGraphUtilsBase.exportGraphML(opg, graphml.getPath(), System.out);
    OraclePropertyGraph copy = HBaseTestCluster.graph("graphmlCopy");
    OraclePropertyGraphUtilsBase.importGraphML(copy, graphml.getPath(), System.out);
    assertEquals(3, copy.countVertices());
    assertEquals(3, copy.countEdges());
    copy.shutdown();
    opg.shutdown();
  }

  @Test
  public void luceneAutoAndManualIndexes() throws Exception
  {
    OraclePropertyGraph opg = loaded("textGraph");
    // Text index parameters are set on the graph before any index is made, with the index files in
    // their own temporary folder.
    opg.setDefaultIndexParameters(OracleIndexParameters.buildFS(1, 1, 1000, 5000, true,
                                                                 m_tmp.newFolder("lucene").getPath()));
    // With the key index on name, exact lookups still work, and with the trailing true the pattern
    // Ali* finds vertex 1.
    opg.createKeyIndex("name", Vertex.class);
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    assertEquals(set(1L), ids(opg.getVertices("name", "Ali*", true)));
    // The key index is dropped before the manual index is made.
    opg.dropKeyIndex("name", Vertex.class);

    // A manual index built from the same default parameters. Entries are added by hand under any
    // key, here nick, and need the index's own commit before get and query see them.
    Index<Vertex> index = opg.createIndex("people", Vertex.class,
                                          opg.getDefaultIndexParameters().getParameters());
    index.put("nick", "carrie", opg.getVertex(3L));
    ((OracleIndex<Vertex>) index).commit();
    assertEquals(set(3L), ids(index.get("nick", "carrie")));
    // With the trailing true, the pattern car* matches the entry carrie.
    assertEquals(set(3L), ids(((OracleIndex<Vertex>) index).query("nick", "car*", true)));
    opg.dropIndex("people");
    // After the drop, getIndex returns null for that name.
    assertNull(opg.getIndex("people", Vertex.class));
    opg.shutdown();
  }

  @Test
  public void solrAutoIndexesOnVerticesAndEdges() throws Exception
  {
    OraclePropertyGraph opg = loaded("solrGraph");
    // The checks run in SolrTestCluster.autoIndexJob on the loaded graph; this test only loads the
    // graph, calls the job and shuts down.
    SolrTestCluster.autoIndexJob(opg);
    opg.shutdown();
  }

  @Test
  public void sparkUtilsReadAStoredRow() throws Exception
  {
    OraclePropertyGraph opg = loaded("sparkGraph");
    // Reads the raw row of vertex 1. The row key is the 8-byte big-endian id from Bytes.toBytes
    // passed through saltVertex.
    HTableInterface table = opg.getHConnection().getTable(opg.getVertexTabName());
    Result row = table.get(new Get(OraclePropertyGraph.saltVertex(org.apache.hadoop.hbase.util.Bytes.toBytes(1L))));
    // The table is closed once the Result is fetched, and the checks below read only that fetched
    // row.
    table.close();
    SparkUtils su = SparkUtils.getInstance();
    // SparkUtils decodes the row directly: it is a vertex row with id 1, name Alice, and property
    // names name and age.
    assertTrue(su.isElementForVertex(row));
    assertEquals(Long.valueOf(1L), su.getElementId(row));
    assertEquals("Alice", su.getPropertyValue(row, "name"));
    assertEquals(new HashSet<String>(java.util.Arrays.asList("name", "age")), su.getPropertyNames(row));
    opg.shutdown();
  }

  @Test
  public void rexsterConfigurationOpensGraph() throws Exception
  {
    // The graph is loaded and shut down first, so its data must come back from the store through a
    // new instance.
    loaded("rexsterGraph").shutdown();
    org.apache.hadoop.conf.Configuration conf = HBaseTestCluster.conf();
    BaseConfiguration props = new BaseConfiguration();
    // Only the ZooKeeper quorum, the client port and the graph name are given, taken from the test
    // cluster's client configuration. The graph built from them must see the three loaded
    // vertices.
    props.setProperty(OraclePropertyGraphConfiguration.CONFIG_OPG_QUORUM, conf.get("hbase.zookeeper.quorum"));
    props.setProperty(OraclePropertyGraphConfiguration.CONFIG_OPG_CLIENT_PORT,
                      conf.get("hbase.zookeeper.property.clientPort"));
    props.setProperty(OraclePropertyGraphConfiguration.CONFIG_OPG_GRAPH_NAME, "rexsterGraph");
    OraclePropertyGraph opg = (OraclePropertyGraph)
        new OraclePropertyGraphConfiguration().configureGraphInstance(props);
    assertEquals(3, opg.countVertices());
    opg.shutdown();
  }
}

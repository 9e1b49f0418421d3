/*
 * Exercises the key-value graph backend end to end against one store: listing and dropping graphs,
 * element create, read, update and delete through both the Blueprints and TinkerPop 3 APIs,
 * key-value and adjacency queries, parallel scans, bulk attributes, flat-file loading and export,
 * GraphML and GraphSON round trips, Lucene indexes, element equality and hashing, and raw row
 * access. Most tests call loaded(), which writes the five vertex lines and three edge lines below
 * into the per-test temporary folder and loads them, so assertions can name vertices 1 to 3 and
 * edges 10 to 12. No two tests share a graph name, which keeps their tables apart.
 */
package oracle.pg.nosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Index;
import com.tinkerpop.blueprints.Vertex;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OraclePropertyGraphBase.OptimizationFlag;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.VertexOpCallback;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.lucene.LuceneIndex;
import oracle.pg.text.solr.SolrTestCluster;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The key-value graph jobs, on the in-memory store.
 */
public class NoSQLJobsTest
{
  /**
   * Store name used both by config() and by the storeName property of the Rexster test; the two
   * must match for the configured graph to open the tables that loaded() filled.
   */
  private static final String STORE = "kvstore";

  /**
   * JUnit makes a fresh folder before each test and deletes it afterwards, so the flat files from
   * write() and the Lucene folders from newFolder() do not carry over between tests.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * Vertex lines hold id, key, type code, then value columns, then the label. A text value sits in
   * the fourth column and a number in the fifth, which is where age is read from as an Integer.
   * Vertex 3 has a name but no age, so age queries match only vertices 1 and 2.
   */
  private static final String OPV =
      "1,name,1,Alice,,,person\n" +
      "1,age,2,,31,,person\n" +
      "2,name,1,Bob,,,person\n" +
      "2,age,2,,27,,person\n" +
      "3,name,1,Carol,,,person\n";
  /**
   * Edge lines hold edge id, out-vertex id, in-vertex id, label, key, type code and value columns.
   * Edge 12 carries a key but no type or value, giving a likes edge with no weight; that is why
   * weight queries find only edges 10 and 11.
   */
  private static final String OPE =
      "10,1,2,knows,weight,4,,0.5,\n" +
      "11,2,3,knows,weight,4,,0.8,\n" +
      "12,1,3,likes,%20,,,,\n";

  /**
   * A new configuration object for the same store on each call; the partitioned scan passes three
   * of them.
   */
  private static KVStoreConfig config()
  {
    return new KVStoreConfig(STORE, "localhost:5000");
  }

  /**
   * Opening a name that already exists reaches the same tables, so two instances of one name share
   * committed data while each keeps its own element cache.
   */
  private static OraclePropertyGraph graph(String szName) throws Exception
  {
    return OraclePropertyGraph.getInstance(config(), szName);
  }

  /**
   * Overwrites any file of that name with the UTF-8 bytes of the text and returns the file, whose
   * path the loaders take.
   */
  private File write(String szName, String szText) throws Exception
  {
    File f = new File(m_tmp.getRoot(), szName);
    Files.write(f.toPath(), szText.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /**
   * The fixture file names are derived from the graph name, so two graphs loaded in one test get
   * separate files. The graph is not cleared before the load.
   */
  private OraclePropertyGraph loaded(String szName) throws Exception
  {
    OraclePropertyGraph opg = graph(szName);
    OraclePropertyGraphDataLoader.getInstance().loadData(opg,
        write(szName + ".opv", OPV).getPath(), write(szName + ".ope", OPE).getPath(), 2);
    return opg;
  }

  /**
   * Collects ids into a TreeSet so comparing with set() ignores order and repeats; the ids must be
   * mutually comparable, and here they are all Long.
   */
  private static Set<Object> ids(Iterable<? extends Element> elements)
  {
    Set<Object> ids = new TreeSet<Object>();
    for (Element e : elements)
      ids.add(e.getId());
    return ids;
  }

  /**
   * Builds the expected side as a TreeSet as well, so assertEquals compares it element by element
   * with ids(); set() with no arguments is the empty expectation.
   */
  private static Set<Object> set(Object... objs)
  {
    return new TreeSet<Object>(Arrays.asList(objs));
  }

  @Test
  public void createListClearDropGraph() throws Exception
  {
    // a name holding "test" must not change the names of the tables it drops
    OraclePropertyGraph opg = graph("mytestGraph");
    opg.addVertex(1L);
    opg.commit();
    assertTrue(OraclePropertyGraphUtils.getGraphNames(config()).contains("mytestGraph"));
    assertEquals(1, opg.countVertices());

    // clearRepository removes the stored vertex, as the zero count shows; the graph itself goes
    // only with dropPropertyGraph, called after this instance is shut down.
    opg.clearRepository();
    assertEquals(0, opg.countVertices());
    opg.shutdown();

    OraclePropertyGraphUtils.dropPropertyGraph(config(), "mytestGraph");
    assertFalse(OraclePropertyGraphUtils.getGraphNames(config()).contains("mytestGraph"));
  }

  @Test
  public void addReadUpdateRemoveElements() throws Exception
  {
    OraclePropertyGraph opg = graph("crudGraph");
    Vertex alice = opg.addVertex(1L);
    alice.setProperty("name", "Alice");
    alice.setProperty("age", 31);
    Vertex bob = opg.addVertex(2L);
    bob.setProperty("name", "Bob");
    Edge knows = opg.addEdge(10L, alice, bob, "knows");
    knows.setProperty("weight", 0.5);
    opg.commit();

    // A second instance of the same graph reads only what opg committed, so these reads show that
    // the vertex, its Integer age, the Double weight and the edge's in-vertex 2 reached the store.
    OraclePropertyGraph other = graph("crudGraph");
    Vertex v = other.getVertex(1L);
    assertEquals("Alice", v.getProperty("name"));
    assertEquals(Integer.valueOf(31), v.getProperty("age"));
    Edge e = other.getEdge(10L);
    assertEquals("knows", e.getLabel());
    assertEquals(Double.valueOf(0.5), e.getProperty("weight"));
    assertEquals(2L, e.getVertex(Direction.IN).getId());

    // These changes go through the elements read by other and are committed by it, while opg still
    // holds its own cached copies from before.
    v.setProperty("age", 32);
    v.removeProperty("name");
    other.removeEdge(e);
    other.commit();

    // opg cached vertex 1 and edge 10 when it created them; clearing its cache makes the next
    // reads fetch what other committed: age 32, no name and no edge 10.
    opg.clearCache();
    assertEquals(Integer.valueOf(32), opg.getVertex(1L).getProperty("age"));
    assertNull(opg.getVertex(1L).getProperty("name"));
    assertNull(opg.getEdge(10L));
    // The removal through opg must reach other's count, which drops from 2 to 1.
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
    // T.id fixes the element id and the remaining arguments are key-value pairs, so V(1L),
    // vertices(1L) and edges(7L) find these elements by the given ids.
    OraclePropertyGraph opg = graph("tp3Graph");
    org.apache.tinkerpop.gremlin.structure.Vertex marko = opg.addVertex(T.id, 1L, "name", "marko", "age", 29);
    org.apache.tinkerpop.gremlin.structure.Vertex vadas = opg.addVertex(T.id, 2L, "name", "vadas");
    marko.addEdge("knows", vadas, T.id, 7L, "weight", 0.5);
    opg.commit();

    assertEquals(2L, opg.traversal().V().count().next().longValue());
    assertEquals("vadas", opg.traversal().V(1L).out("knows").values("name").next());
    // value returns the stored Integer, which the cast unboxes for the int comparison.
    assertEquals(29, (int) opg.vertices(1L).next().value("age"));
    assertEquals(Double.valueOf(0.5), opg.edges(7L).next().value("weight"));

    // Round trip through TinkerPop 3 GraphSON into an empty graph: walking back from the second
    // vertex over its incoming knows edge must reach the first vertex's name, so ids, properties,
    // label and direction all survive.
    File graphson = new File(m_tmp.getRoot(), "tp3.json");
    OraclePropertyGraphUtilsBase.exportGraphSONTinkerpop3(opg, graphson.getPath(), System.out);
    OraclePropertyGraph copy = graph("tp3Copy");
    OraclePropertyGraphUtilsBase.importGraphSONTinkerpop3(copy, graphson.getPath(), System.out);
    assertEquals("marko", copy.traversal().V().has("name", "vadas").in("knows").values("name").next());
    copy.shutdown();
    opg.shutdown();
  }

  @Test
  public void queriesByKeyValueAdjacencyFiltersAndFlags() throws Exception
  {
    // Traced on the fixtures: name Bob gives {2}; age 31 gives {1}; a null value matches any
    // element that has the key, so age gives {1, 2} and weight gives edges {10, 11}; vertex 1's
    // out-edges 10 and 12 reach {2, 3}, and only 12 is labelled likes; vertex 2 has only in-edge
    // 10, and BOTH reaches 1 over edge 10 and 3 over edge 11.
    OraclePropertyGraph opg = loaded("queryGraph");
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    assertEquals(set(1L), ids(opg.getVertices("age", 31)));
    assertEquals(set(1L, 2L), ids(opg.getVertices("age", null)));
    assertEquals(set(10L, 11L), ids(opg.getEdges("weight", null)));
    assertEquals(set(2L, 3L), ids(opg.getVertex(1L).getVertices(Direction.OUT)));
    assertEquals(set(3L), ids(opg.getVertex(1L).getVertices(Direction.OUT, "likes")));
    assertEquals(set(10L), ids(opg.getVertex(2L).getEdges(Direction.IN)));
    assertEquals(set(1L, 3L), ids(opg.getVertex(2L).getVertices(Direction.BOTH)));
    // The same query result is iterated twice and must yield edges 10 and 12 both times, so it has
    // to be re-iterable rather than used up after one pass.
    Iterable<Edge> out = opg.getVertex(1L).query().direction(Direction.OUT).edges();
    assertEquals(set(10L, 12L), ids(out));
    assertEquals(set(10L, 12L), ids(out));

    // Only vertex 1 passes, since its age 31 exceeds 30 while vertex 2 has 27. The null check
    // keeps a vertex without an age, such as vertex 3, from failing in the Integer cast.
    VertexFilterCallback older = new VertexFilterCallback()
    {
      public boolean keepVertex(OracleVertexBase v)
      {
        Object age = v.getProperty("age");
        return age != null && ((Integer) age) > 30;
      }
    };
    assertEquals(set(1L), ids(opg.getVertices(new String[] {"age"}, older)));

    // ids only: the vertices come without their properties
    opg.clearCache();
    // The cache was cleared first, so no vertex already loaded with its properties can be handed
    // back. All three fixture vertices have a name, hence ids 1, 2 and 3, and each must come with
    // an empty key set.
    Iterable<Vertex> idsOnly = opg.getVertices(new String[] {"name"}, null, OptimizationFlag.JUST_VERTEX_ID);
    assertEquals(set(1L, 2L, 3L), ids(idsOnly));
    for (Vertex v : idsOnly)
      assertTrue(v.getPropertyKeys().isEmpty());
    opg.shutdown();
  }

  @Test
  public void parallelScansCountsAndBulkAttributes() throws Exception
  {
    // The union of all partitions must hold all three vertices; the TreeSet would hide a vertex
    // returned by two partitions, so only coverage is checked.
    OraclePropertyGraph opg = loaded("statsGraph");
    KVStoreConfig[] configs = {config(), config(), config()};
    Set<Object> all = new TreeSet<Object>();
    for (Iterable<Vertex> part : opg.getVerticesPartitioned(configs, true, 0))
      all.addAll(ids(part));
    assertEquals(set(1L, 2L, 3L), all);
    assertEquals(3, opg.countVertices());
    assertEquals(3, opg.countEdges());
    // From the fixtures: vertex ids run from 1 to 3 and the highest edge id is 12.
    assertEquals(1L, opg.getMinVertexID());
    assertEquals(3L, opg.getMaxVertexID());
    assertEquals(12L, opg.getMaxEdgeID());
    Set<String> names = new HashSet<String>();
    // The property names found are added to the set; containsAll still passes if names beyond name
    // and age turn up.
    opg.getVertexPropertyNames(2, 60, names);
    assertTrue(names.toString(), names.containsAll(Arrays.asList("name", "age")));

    // needOp selects vertices with an age, 1 and 2, and both get adult = true while vertex 3 is
    // skipped. The removal reuses the callback to take the key off the same vertices, and
    // clearCache after each bulk job makes the query read stored values.
    VertexOpCallback mark = new VertexOpCallback()
    {
      public boolean needOp(OracleVertexBase v) { return v.getProperty("age") != null; }
      public String getAttributeKeyName(OracleVertexBase v) { return "adult"; }
      public Object getAttributeKeyValue(OracleVertexBase v) { return Boolean.TRUE; }
    };
    opg.addAttributeToAllVertices(mark, true, 2);
    opg.clearCache();
    assertEquals(set(1L, 2L), ids(opg.getVertices("adult", true)));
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
    assertEquals("Carol", opg.getVertex(3L).getProperty("name"));
    assertEquals(Double.valueOf(0.8), opg.getEdge(11L).getProperty("weight"));
    assertEquals(set(2L), ids(opg.getVertex(3L).getVertices(Direction.IN, "knows")));

    // The listener records each message and returns false from continueOnError, so the load stops
    // at the first error. The bad file's only line has four fields against the fixtures' seven, so
    // exactly one report quoting that line is expected, a RuntimeException ends the load, and
    // vertex 4 must not be stored.
    final List<String> reports = new ArrayList<String>();
    DataLoaderListener dll = new DataLoaderListener()
    {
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
      OraclePropertyGraphDataLoader.getInstance().loadData(opg,
          write("bad.opv", "4,name,1,Dave\n").getPath(), write("bad.ope", "").getPath(), 1, dll);
      fail("a malformed line must be reported");
    }
    catch (RuntimeException e)
    {
      assertEquals(reports.toString(), 1, reports.size());
      assertTrue(reports.get(0), reports.get(0).contains("4,name,1,Dave"));
    }
    assertNull(opg.getVertex(4L));
    opg.shutdown();
  }

  @Test
  public void malformedLineIsWhatTheLoadThrows() throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i <= 2000; i++)
      sb.append(i == 1001 ? "1001,name,1,bad\n" : i + ",name,1,n" + i + ",,,person\n");
    try
    {
      OraclePropertyGraphDataLoader.getInstance().loadData(graph("badGraph"),
          write("big.opv", sb.toString()).getPath(), write("big.ope", "").getPath(), 2);
      fail("a malformed line must be reported");
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("ERR_INVALID_NUM_FIELDS"));
      assertTrue(e.getMessage(), e.getMessage().contains("[1001,name,1,bad]"));
    }
    // a line the splitter rejects: an edge line without a label
    try
    {
      // The fixture edges plus a three-field line with no label; the exception must quote that
      // line in brackets.
      OraclePropertyGraphDataLoader.getInstance().loadData(graph("badEdgeGraph"),
          write("e.opv", OPV).getPath(), write("e.ope", OPE + "13,3,1\n").getPath(), 2);
      fail("a malformed line must be reported");
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("[13,3,1]"));
    }
  }

  @Test
  public void edgeReadersKeepLabels() throws Exception
  {
    // After clearCache, vertex 3 is reached as the in-vertex of edge 12, and its text must still
    // show the person label from the vertex lines.
    OraclePropertyGraph opg = loaded("labelGraph");
    opg.clearCache();
    assertTrue(opg.getEdge(12L).getVertex(Direction.IN).toString().contains("[person]"));

    // an id-only scan keeps the label of a cached edge, and a later commit stores it
    Edge knows = opg.getEdge(10L);
    // Edge 10 is cached with its label before an id-only scan over every edge. The scan must not
    // leave the cached edge without its label, so it still reads knows, and the commit after the
    // property change must store knows again, as the fresh read after clearCache checks.
    for (Edge scanned : opg.getEdges((String[]) null, null, OptimizationFlag.JUST_VERTEX_EDGE_ID))
      scanned.getId();
    assertEquals("knows", knows.getLabel());
    knows.setProperty("seen", 1);
    opg.commit();
    opg.clearCache();
    assertEquals("knows", opg.getEdge(10L).getLabel());
    opg.shutdown();
  }

  @Test
  public void idOnlyScansLeaveCachedVerticesToBeLoaded() throws Exception
  {
    // Reaching vertex 1 through edge 10 caches it without properties. After an id-only vertex scan
    // its name must still load from the store; after an id-only edge scan, setting its age and
    // committing must not store it without its other properties, as the name read after clearCache
    // checks.
    OraclePropertyGraph opg = loaded("idScanGraph");
    // before each scan, an edge read caches vertex 1 without its properties
    opg.clearCache();
    opg.getEdge(10L).getVertex(Direction.OUT);
    ids(opg.getVertices((String[]) null, null, OptimizationFlag.JUST_VERTEX_ID));
    assertEquals("Alice", opg.getVertex(1L).getProperty("name"));
    opg.clearCache();
    opg.getEdge(10L).getVertex(Direction.OUT);
    ids(opg.getEdges((String[]) null, null, OptimizationFlag.JUST_VERTEX_EDGE_ID));
    opg.getVertex(1L).setProperty("age", 38);
    opg.commit();
    opg.clearCache();
    assertEquals("Alice", opg.getVertex(1L).getProperty("name"));
    opg.shutdown();
  }

  @Test
  public void propertySetWhileEdgesAreScannedIsKept() throws Exception
  {
    // A full edge scan runs between reading vertex 1 and changing it; the new age must be seen at
    // once and still be stored after commit and clearCache.
    OraclePropertyGraph opg = loaded("scanGraph");
    Vertex alice = opg.getVertex(1L);
    assertEquals(set(10L, 11L, 12L), ids(opg.getEdges()));
    alice.setProperty("age", 33);
    assertEquals(Integer.valueOf(33), alice.getProperty("age"));
    opg.commit();
    opg.clearCache();
    assertEquals(Integer.valueOf(33), opg.getVertex(1L).getProperty("age"));
    opg.shutdown();
  }

  @Test
  public void exportsFlatFilesGraphMLAndGraphSON() throws Exception
  {
    // The flat-file export must match the fixture text by compareFiles. The GraphML and GraphSON
    // exports are then imported into empty graphs: three edges and vertex 3's name must survive
    // the first, three vertices and edge 10 into vertex 2 the second.
    OraclePropertyGraph opg = loaded("exportGraph");
    File opv = new File(m_tmp.getRoot(), "out.opv");
    File ope = new File(m_tmp.getRoot(), "out.ope");
    OraclePropertyGraphUtils.exportFlatFiles(opg, opv.getPath(), ope.getPath(), false);
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(write("in.opv", OPV).getPath(), opv.getPath()));
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(write("in.ope", OPE).getPath(), ope.getPath()));

    File graphml = new File(m_tmp.getRoot(), "g.graphml");
    OraclePropertyGraphUtilsBase.exportGraphML(opg, graphml.getPath(), System.out);
    OraclePropertyGraph copy = graph("graphmlCopy");
    OraclePropertyGraphUtilsBase.importGraphML(copy, graphml.getPath(), System.out);
    assertEquals(3, copy.countEdges());
    assertEquals("Carol", copy.getVertex(3L).getProperty("name"));

    File graphson = new File(m_tmp.getRoot(), "g.json");
    OraclePropertyGraphUtilsBase.exportGraphSON(opg, graphson.getPath(), System.out);
    OraclePropertyGraph copy2 = graph("graphsonCopy");
    OraclePropertyGraphUtilsBase.importGraphSON(copy2, graphson.getPath(), System.out);
    assertEquals(3, copy2.countVertices());
    assertEquals(set(10L), ids(copy2.getVertex(2L).getEdges(Direction.IN)));
    copy.shutdown();
    copy2.shutdown();
    opg.shutdown();
  }

  @Test
  public void luceneAutoAndManualIndexes() throws Exception
  {
    // Lucene files go into a fresh temporary folder. Once name is a key index, the exact lookup
    // gives {2}, and the wildcard *o* with the flag true matches the names of vertices 2 and 3,
    // which contain an o, but not that of vertex 1.
    OraclePropertyGraph opg = loaded("textGraph");
    opg.setDefaultIndexParameters(OracleIndexParameters.buildFS(1, 1, 1000, 5000, true,
                                                                 m_tmp.newFolder("lucene").getPath()));
    opg.createKeyIndex("name", Vertex.class);
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    assertEquals(set(2L, 3L), ids(opg.getVertices("name", "*o*", true)));
    opg.dropKeyIndex("name", Vertex.class);
    opg.createKeyIndex("weight", Edge.class);
    // svid is the source vertex
    Edge knows = opg.getAutoIndex(Edge.class).get("svid", 1L).iterator().next();
    // Vertex 1 has out-edges 10 and 12; the lookup on svid 1 must yield edge 10 first, with vertex
    // 1 as its out-vertex.
    assertEquals(10L, knows.getId());
    assertEquals(1L, knows.getVertex(Direction.OUT).getId());
    // a label with a space is still found after a property of its indexed edge changes
    Edge worksWith = opg.addEdge(20L, opg.getVertex(1L), opg.getVertex(3L), "works with");
    // The weight is committed once while the edge is indexed and then changed and committed again,
    // so the edge is indexed anew; the lookup on el by the label with a space must still find edge
    // 20.
    worksWith.setProperty("weight", 1.0);
    opg.commit();
    worksWith.setProperty("weight", 2.0);
    opg.commit();
    assertEquals(set(20L),
        ids(((OracleAutoIndex<Edge>) opg.getAutoIndex(Edge.class)).get("el", "works with", false)));
    opg.dropKeyIndex("weight", Edge.class);

    // A manual index built on the default parameters; entries are read by get and query after
    // commit, and car* with the flag true finds vertex 3 by its nick.
    Index<Vertex> index = opg.createIndex("people", Vertex.class,
                                          opg.getDefaultIndexParameters().getParameters());
    index.put("nick", "carrie", opg.getVertex(3L));
    ((OracleIndex<Vertex>) index).commit();
    assertEquals(set(3L), ids(index.get("nick", "carrie")));
    assertEquals(set(3L), ids(((OracleIndex<Vertex>) index).query("nick", "car*", true)));
    // A second manual index with the same default folder; after people is dropped and reads back
    // as null, pets must keep its committed cat entry and still take a new one.
    OracleIndex<Vertex> pets = (OracleIndex<Vertex>) opg.createIndex("pets", Vertex.class,
        opg.getDefaultIndexParameters().getParameters());
    pets.put("pet", "cat", opg.getVertex(1L));
    pets.commit();
    opg.dropIndex("people");
    assertNull(opg.getIndex("people", Vertex.class));
    // an index in the same location keeps its data
    pets.put("pet", "dog", opg.getVertex(2L));
    pets.commit();
    assertEquals(set(1L), ids(pets.get("pet", "cat")));
    opg.shutdown();
  }

  @Test
  public void luceneManualIndexRemovesKeysAndElements() throws Exception
  {
    OraclePropertyGraph opg = loaded("removeIndexGraph");
    opg.setDefaultIndexParameters(OracleIndexParameters.buildFS(1, 1, 1000, 5000, true,
                                                                 m_tmp.newFolder("lucene").getPath()));
    OracleIndex<Vertex> index = (OracleIndex<Vertex>) opg.createIndex("people", Vertex.class,
        opg.getDefaultIndexParameters().getParameters());
    Vertex carol = opg.getVertex(3L);
    // one key of a document not yet committed
    index.put("nick", "carrie", carol);
    // The team key is put and removed before any commit, so the commit stores only nick for vertex
    // 3.
    index.put("team", "red", carol);
    index.remove("team", "red", carol);
    index.commit();
    assertEquals(set(3L), ids(index.get("nick", "carrie")));
    assertEquals(set(), ids(index.get("team", "red")));
    // an element whose committed document has a newer version in the cache
    index.put("team", "red", carol);
    // The uncommitted team entry makes the cached document newer than the committed one; removing
    // the whole element must discard both, so nick finds nothing after the commit.
    index.remove(carol);
    index.commit();
    assertEquals(set(), ids(index.get("nick", "carrie")));
    // elements whose last key is removed, in the cache or in the index, leave the index
    index.put("pet", "cat", opg.getVertex(1L));
    // Vertex 1 loses its only key before its first commit and vertex 2 after it; the match-all
    // query *:* must then return nothing, so neither vertex is left with an empty document.
    index.remove("pet", "cat", opg.getVertex(1L));
    index.put("team", "blue", opg.getVertex(2L));
    index.commit();
    index.remove("team", "blue", opg.getVertex(2L));
    index.commit();
    assertEquals(set(), ids(((LuceneIndex<Vertex>) index).get((Object) "*:*")));
    opg.dropIndex("people");
    opg.shutdown();
  }

  @Test
  public void elementsWithOtherKeysAreNotEqual() throws Exception
  {
    // Both graphs start from the same fixtures. In other, vertex 3 trades name for nick and edge
    // 10 trades weight for since; unchanged vertex 1 must equal its copy across the two graphs,
    // while the changed vertex and edge must not.
    OraclePropertyGraph opg = loaded("equalsGraph");
    OraclePropertyGraph other = loaded("equalsOther");
    Vertex carol = other.getVertex(3L);
    carol.removeProperty("name");
    carol.setProperty("nick", "carrie");
    Edge knows = other.getEdge(10L);
    knows.removeProperty("weight");
    knows.setProperty("since", 2020);
    other.commit();
    assertTrue(opg.getVertex(1L).equals(other.getVertex(1L)));
    assertFalse(opg.getVertex(3L).equals(other.getVertex(3L)));
    assertFalse(opg.getEdge(10L).equals(other.getEdge(10L)));
    other.shutdown();
    opg.shutdown();
  }

  @Test
  public void equalElementsHaveEqualHashCodes() throws Exception
  {
    // A StringBuilder has no value-based equals or hashCode, so these notes are equal only by
    // serialized form. For equal elements to hash alike, such a value must stay out of the hash,
    // as OracleCommonUtils.revolveValue does for types outside its list.
    OraclePropertyGraph opg = loaded("hashGraph");
    OraclePropertyGraph other = loaded("hashOther");
    // a value that is equal to the other one by its serialized form only
    opg.getVertex(1L).setProperty("note", new StringBuilder("friend"));
    other.getVertex(1L).setProperty("note", new StringBuilder("friend"));
    assertTrue(opg.getVertex(1L).equals(other.getVertex(1L)));
    assertEquals(opg.getVertex(1L).hashCode(), other.getVertex(1L).hashCode());
    other.shutdown();
    opg.shutdown();
  }

  @Test
  public void solrAutoIndexesOnVerticesAndEdges() throws Exception
  {
    OraclePropertyGraph opg = loaded("solrGraph");
    SolrTestCluster.autoIndexJob(opg);
    opg.shutdown();
  }

  @Test
  public void sparkUtilsReadAStoredRow() throws Exception
  {
    // Reads the stored rows of vertex 1 and edge 10 straight from the tables sparkGraphVT_ and
    // sparkGraphGE_, keyed by vid and eid; SparkUtils must take the id, name and property names
    // from the first, and the ends 1 and 2 and label knows from the second.
    loaded("sparkGraph").shutdown();
    TableAPI api = KVStoreFactory.getStore(config()).getTableAPI();
    Table vertices = api.getTable("sparkGraphVT_");
    PrimaryKey pk = vertices.createPrimaryKey();
    pk.put("vid", 1L);
    Row row = api.get(pk, null);
    Table edges = api.getTable("sparkGraphGE_");
    PrimaryKey epk = edges.createPrimaryKey();
    epk.put("eid", 10L);
    Row erow = api.get(epk, null);

    SparkUtils su = SparkUtils.getInstance();
    assertTrue(su.isElementForVertex(row));
    assertEquals(Long.valueOf(1L), su.getElementId(row));
    assertEquals("Alice", su.getPropertyValue(row, "name"));
    assertTrue(su.getPropertyNames(row).containsAll(Arrays.asList("name", "age")));
    assertTrue(su.isElementForEdge(erow));
    assertEquals(Long.valueOf(1L), su.getOutVertexId(erow));
    assertEquals(Long.valueOf(2L), su.getInVertexId(erow));
    assertEquals("knows", su.getEdgeLabel(erow));
  }

  @Test
  public void rexsterConfigurationOpensGraph() throws Exception
  {
    loaded("rexsterGraph").shutdown();
    // Host, port and store name must point at the store of config(), so the graph built from these
    // properties opens the one that loaded() filled under graph-name.
    BaseConfiguration props = new BaseConfiguration();
    props.setProperty("properties.host", "localhost");
    props.setProperty("properties.port", "5000");
    props.setProperty("properties.storeName", STORE);
    props.setProperty("graph-name", "rexsterGraph");
    OraclePropertyGraph opg = (OraclePropertyGraph)
        new OraclePropertyGraphConfiguration().configureGraphInstance(props);
    assertEquals(3, opg.countVertices());
    opg.shutdown();
  }
}

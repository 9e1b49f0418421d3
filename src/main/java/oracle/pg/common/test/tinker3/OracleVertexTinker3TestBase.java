/*
 * Tests vertex-level graph operations against whatever graph implementation a subclass supplies:
 * degree counts, incident edges, adjacent vertices, edge and vertex removal, relabelling,
 * vertex-centric queries and edges with non-ASCII labels. Subclasses provide generateGraph,
 * loadData and tearDown. Every test method is final, so a subclass can change only how the graph
 * is built, filled and released. The fixed-count tests set the opg.clearGraph system property and
 * build the "connections" graph from OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase().
 * They then assert known counts for vertex id 1 and, in several tests, for two vertices looked up
 * by name. testVertexQuery instead builds a seeded random graph whose size, padding width and
 * degree tables live in static fields that fillWithCeros and fillWithNines also read.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.Query;
import com.tinkerpop.blueprints.VertexQuery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.Test;

/**
 * Extends the JUnit 3 TestCase, so test methods are picked up by their "test" name prefix. The
 * shared m_graph field is replaced by each test through generateGraph.
 */
public abstract class OracleVertexTinker3TestBase extends TestCase {

  /**
   * Requested vertex and edge count for testVertexQuery. That test raises it to at least 100 and
   * rounds it up to a power of ten, and the new value stays in this static field for later runs in
   * the same JVM. For example, 1000 stays 1000 and 150 becomes 1000.
   */
  static int ms_iGraphSize = 1000;
  /**
   * Padding width for the name properties, equal to ceil(log10(ms_iGraphSize)), which is 3 for
   * 1000. It stays 0 until testVertexQuery sets it, and with 0 the fill helpers return their input
   * unchanged.
   */
  static int fillSize;
  /**
   * These two tables count the edges testVertexQuery creates, per vertex id: in-degree here and
   * out-degree on the next line. They are sized to ms_iGraphSize so that every vertex id from 0 to
   * ms_iGraphSize-1 is a valid index.
   */
  static int[] inDegree;
  static int[] outDegree;
  /**
   * Protected, so a subclass's tearDown can reach the graph that the last test built.
   */
  protected OraclePropertyGraphBase m_graph = null;
  static SimpleLog ms_log = SimpleLog.getLog(OracleVertexTinker3TestBase.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Builds the graph under test. The fixed-count tests pass the connections data directory with a
   * graph name, and testVertexQuery passes a null path and clears the repository itself.
   */
  protected abstract OraclePropertyGraphBase generateGraph(String path, String graphName);

  /**
   * Redeclared abstract so every subclass must supply the cleanup. The label-array tests also call
   * it from their finally blocks.
   */
  protected abstract void tearDown();

  /**
   * Fills the graph from the data at path. Only the UTF-label helpers call it, after
   * clearRepository has emptied the graph.
   */
  protected abstract void loadData(String path, OraclePropertyGraphBase graph) throws Exception;

  /**
   * Expected counts for vertex 1 add up per label and per direction: IN admires 3 + collaborates
   * 10 = 13, and BOTH 38 = IN 18 + OUT 20. The (String[]) null cast makes the varargs call pass a
   * null array rather than an array holding one null element.
   */
  public final void testGetDegree() throws InterruptedException {
    System.out
        .println("Testing testGetDegree over graph connections (78 vertex, 164 edges)");

    // Create Oracle property graph instance
    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(
        OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
        "connections");

    // getDegree is called on the OracleVertexBase cast. Each TinkerPop 3 Direction is converted
    // with castToTinkerpop23Direction before it is passed.
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
            (String[]) null), 18l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
            (String[]) null), 20l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH),
            (String[]) null), 38l);
    assertEquals(v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
        "feuds"), 5l);
    assertEquals(v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
        "collaborates"), 10l);
    assertEquals(v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
        "admires"), 3l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
            "admires", "collaborates"), 13l);
    assertEquals(v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
        "feuds"), 5l);
    assertEquals(v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
        "collaborates"), 10l);
    assertEquals(v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
        "admires"), 4l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
            "admires", "collaborates"), 14l);

    // Takes the first vertex whose name property matches. If there is none, Iterator.next throws
    // NoSuchElementException and the test errors. Its BOTH degree is 4 + 4 = 8.
    v = (OracleVertexBase) m_graph.getVertices("name", "Beyonce").iterator()
        .next();
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
            (String[]) null), 4l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
            (String[]) null), 4l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH),
            (String[]) null), 8l);

    // Same lookup as above. This vertex expects IN 5 and OUT 4, so BOTH is 9.
    v = (OracleVertexBase) m_graph.getVertices("name", "Hillary Clinton")
        .iterator().next();
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN),
            (String[]) null), 5l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT),
            (String[]) null), 4l);
    assertEquals(
        v.getDegree(
            OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH),
            (String[]) null), 9l);
  }

  /**
   * Repeats the degree expectations of testGetDegree, but counts by walking edges() iterators
   * through OraclePropertyGraphUtilsBase.size. Degree and edge iteration must therefore agree.
   * Here the labels go in as explicit arrays, and the Direction is passed unconverted.
   */
  public final void testGetEdges() throws InterruptedException {
    System.out
        .println("Testing testGetEdges over graph connections (78 vertex, 164 edges)");

    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(
        OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
        "connections");

    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            (String[]) null)), 18l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            (String[]) null)), 20l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.BOTH,
            (String[]) null)), 38l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            new String[] { "feuds" })), 5l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            new String[] { "collaborates" })), 10l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            new String[] { "admires" })), 3l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
        new String[] { "admires", "collaborates" })), 13l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            new String[] { "feuds" })), 5l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v
        .edges(Direction.OUT, new String[] { "collaborates" })), 10l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            new String[] { "admires" })), 4l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
        new String[] { "admires", "collaborates" })), 14l);

    v = (OracleVertexBase) m_graph.getVertices("name", "Beyonce").iterator()
        .next();
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            (String[]) null)), 4l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            (String[]) null)), 4l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.BOTH,
            (String[]) null)), 8l);

    v = (OracleVertexBase) m_graph.getVertices("name", "Hillary Clinton")
        .iterator().next();
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            (String[]) null)), 5l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            (String[]) null)), 4l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.BOTH,
            (String[]) null)), 9l);
  }

  /**
   * Counts adjacent vertices instead of edges. Per label and per single direction the expectations
   * equal the edge counts. For BOTH, however, the expected value is lower than IN plus OUT.
   */
  public final void testGetVertices() throws InterruptedException {
    System.out
        .println("Testing testGetVertices over graph connections (78 vertex, 164 edges)");

    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(
        OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
        "connections");

    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);

    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
            (String[]) null)), 18l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
            (String[]) null)), 20l);
    // BOTH expects 21 neighbours here, while the BOTH edge count in testGetEdges is 38 (18 + 20).
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.BOTH,
            (String[]) null)), 21l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
            new String[] { "feuds" })), 5l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
            new String[] { "collaborates" })), 10l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
            new String[] { "admires" })), 3l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
        new String[] { "admires", "collaborates" })), 13l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
            new String[] { "feuds" })), 5l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
        new String[] { "collaborates" })), 10l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
            new String[] { "admires" })), 4l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
        new String[] { "admires", "collaborates" })), 14l);

    v = (OracleVertexBase) m_graph.getVertices("name", "Beyonce").iterator()
        .next();
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
            (String[]) null)), 4l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
            (String[]) null)), 4l);
    // BOTH expects 5, while this vertex has 4 + 4 = 8 edges.
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.BOTH,
            (String[]) null)), 5l);

    v = (OracleVertexBase) m_graph.getVertices("name", "Hillary Clinton")
        .iterator().next();
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
            (String[]) null)), 5l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.OUT,
            (String[]) null)), 4l);
    // BOTH expects 6, while this vertex has 5 + 4 = 9 edges.
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.vertices(Direction.BOTH,
            (String[]) null)), 6l);
  }

  /**
   * Adds 20 outgoing edges from vertex 1 and checks the counts. It then removes their far-end
   * vertices and checks that the counts return to the original 18, 20 and 38.
   */
  public final void testAddRemoveEdge() throws Exception {
    System.out
        .println("Testing testAddRemoveEdge over graph connections (78 vertex, 164 edges)");

    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(
        OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
        "connections");

    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            (String[]) null)), 18l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            (String[]) null)), 20l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.BOTH,
            (String[]) null)), 38l);

    // Add a "meets2" edge from this vertex to each of 20 new vertices
    List<OracleVertexBase> vertices = new ArrayList<OracleVertexBase>();
    // The new vertex ids run from 100000000 to 100000019.
    long startIdx = 100000000l;
    for (int i = 0; i < 20; i++) {
      OracleVertexBase v2 = (OracleVertexBase) m_graph.addVertex(startIdx + i);
      vertices.add(v2);
      // Each edge goes from v to a new vertex, so only OUT changes: it rises from 20 to 40 and
      // BOTH from 38 to 58, while IN stays 18 and IN "meets2" stays 0.
      Edge e = (Edge) v.addEdge("meets2", v2);
      System.out.println("e " + e);
    }

    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            (String[]) null)), 18l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            (String[]) null)), 40l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.BOTH,
            (String[]) null)), 58l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
        new String[] { "meets2" })), 0l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
        new String[] { "meets2" })), 20l);

    // Only the vertices are removed, never the edges. The assertions below therefore expect each
    // removal to take its meets2 edge with it.
    for (int i = 0; i < vertices.size(); i++) {
      vertices.get(i).remove();
    }
    // Commits the removals before the counts are taken again.
    m_graph.commit();
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
            (String[]) null)), 18l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
            (String[]) null)), 20l);
    assertEquals(
        OraclePropertyGraphUtilsBase.size(v.edges(Direction.BOTH,
            (String[]) null)), 38l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.edges(Direction.IN,
        new String[] { "meets2" })), 0l);
    assertEquals(OraclePropertyGraphUtilsBase.size(v.edges(Direction.OUT,
        new String[] { "meets2" })), 0l);
  }

  /**
   * Removes the in-neighbours of vertex 1 one by one. After each removal, the graph-wide vertex
   * count and v's in-neighbour count must each fall by exactly one.
   */
  public final void testRemoveVertex() throws InterruptedException {
    System.out
        .println("Testing testRemoveVertex over graph connections (78 vertex, 164 edges)");

    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(
        OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
        "connections");

    OracleVertexBase vertex;
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    // The first iterator is used for the walk. A second, separate call supplies the starting size,
    // so counting does not consume the iterator being walked.
    Iterator<Vertex> itV = v.vertices(Direction.IN, (String[]) null);
    long lSize = OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
        (String[]) null));
    long lSizeV = m_graph.countVertices();

    // Walking continues while vertices from the same result are removed, so the implementation's
    // iterator must keep working across these removals.
    while (itV.hasNext()) {
      vertex = (OracleVertexBase) itV.next();
      vertex.remove();
      lSizeV--;
      assertEquals(m_graph.countVertices(), lSizeV);

      lSize--;
      assertEquals(
          OraclePropertyGraphUtilsBase.size(v.vertices(Direction.IN,
              (String[]) null)), lSize);
    }
  }

  /**
   * Relabels vertex 1's in-neighbours according to the label of the connecting edge. Each time, it
   * checks that a scan of the whole graph finds exactly as many vertices with the new label as
   * were relabelled.
   */
  @Test
  public final void testlabel() throws InterruptedException {
    System.out
        .println("Testing testlabel over graph connections (78 vertex, 164 edges)");

    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(
        OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
        "connections");

    OracleVertexBase vertex;
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);

    String[] labels = new String[] { "feuds", "collaborates", "admires" };
    String[] vertexLabels = new String[] { "enemy", "collaborator", "admiror" };
    // size[idx] counts how many vertices were reached through labels[idx] and given
    // vertexLabels[idx].
    int[] size = new int[3];

    // label the in-neighbours of the vertex based on the label of the connecting edge
    for (int idx = 0; idx < labels.length; idx++) {
      Iterator<Vertex> vertices = v.vertices(Direction.IN, new String[] { labels[idx] });
      while (vertices.hasNext()) {
        vertex = (OracleVertexBase) vertices.next();
        vertex.setLabel(vertexLabels[idx]);
        size[idx]++;
      }

      // This is a full scan over every vertex, repeated once per label, so it grows with the size
      // of the graph.
      Iterator<Vertex> allVertices = m_graph.vertices();
      long lSize = 0;
      while (allVertices.hasNext()) {
        if (allVertices.next().label()
            .equals(vertexLabels[idx])) {
          lSize++;
        }
      }

      assertEquals(size[idx], lSize);
    }
  }

  /**
   * Builds a random graph of ms_iGraphSize vertices and as many edges. It then checks has, has
   * with comparisons, interval and limit queries on the edges of sampled vertices, for both an
   * integer property and a zero-padded string property.
   */
  @Test
  public final void testVertexQuery() throws Exception {
    System.out.println("Testing testVertexQuery...");

    // Uses a null data path, and clearRepository leaves the graph empty before anything is added.
    m_graph = generateGraph(null, "testDefaultGraphQuery");

    m_graph.clearRepository();

    List<Vertex> vertices = new ArrayList<Vertex>();
    List<Edge> edges = new ArrayList<Edge>();

    // Normalises the size to a power of ten of at least 100. For 150: log10 gives about 2.18, ceil
    // gives 3, so fillSize = 3 and the size becomes 1000.
    if (ms_iGraphSize < 100) ms_iGraphSize = 100;
    fillSize = (int) Math.ceil(Math.log10(ms_iGraphSize));
    ms_iGraphSize = (int) Math.pow(10d, fillSize);
    outDegree = new int[ms_iGraphSize];
    inDegree = new int[ms_iGraphSize];

    // Create test vertices
    int vertexCount = ms_iGraphSize;

    String name = "";
    for (int i = 0; i < vertexCount; i++) {
      // Vertex ids are 0 to size-1. idn holds the same int, and name holds it padded to fillSize
      // digits, so 7 becomes "007" when fillSize is 3.
      Vertex v = (Vertex) m_graph.addVertex(i);
      v.property("idn", i);
      name = fillWithCeros(String.valueOf(i));
      v.property("name", name);

      vertices.add(v);
    }
    // Vertices are committed before any edge refers to them.
    m_graph.commit();

    // Create test edges
    long edgeCount = ms_iGraphSize;
    // The fixed seed makes the endpoint picks, and the vertices sampled by the query blocks below,
    // the same on every run with the same ms_iGraphSize.
    Random random = new Random(1);
    for (int i = 0; i < edgeCount; i++) {
      Vertex a, b;
      // Avoid self-referring edges
      do {
        a = vertices.get(random.nextInt(vertices.size()));
        b = vertices.get(random.nextInt(vertices.size()));
      } while (a.equals(b));
      // A null id lets the graph assign one. The label encodes both endpoint ids, for example
      // "label3to17".
      Edge e = m_graph.addEdge(null, (OracleVertexBase) a, (OracleVertexBase) b,
          "label" + a.id() + "to" + b.id());
      // The degree tables are indexed by the id read as a Long. This relies on ids coming back as
      // Long and lying in 0..ms_iGraphSize-1, as created above.
      outDegree[((Long) a.id()).intValue()]++;
      inDegree[((Long) b.id()).intValue()]++;
      // Edge idn runs from 0 to edgeCount-1, with a padded name in the same form as the vertices.
      e.property("idn", i);
      name = fillWithCeros(String.valueOf(i));
      e.property("name", name);

      edges.add(e);
    }
    m_graph.commit();

    // Graph Query tests - property key query
    int v = random.nextInt(ms_iGraphSize);
    Vertex vertex = (Vertex) m_graph.getVertex(v);
    VertexQuery vq = ((OracleVertexBase) vertex).query();
    long size = 0;
    Iterator<Edge> it = vertex.edges(Direction.BOTH);
    Edge e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // e is incident to the vertex and carries this idn, so at least one result is expected.
      vq.has("idn", e.property("idn").value());
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - numeric property key-value comparison EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // The cast to Integer picks the typed comparison overload. e itself satisfies EQUAL.
      vq.has("idn", (Integer) e.property("idn").value(), Query.Compare.EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - numeric property key-value comparison NOT_EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // Every idn is 0 or greater, so none equals -500, and every incident edge passes NOT_EQUAL.
      vq.has("idn", -500, Query.Compare.NOT_EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - numeric property key-value comparison GREATER_THAN_EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // e's own idn satisfies GREATER_THAN_EQUAL against itself, which guarantees a non-empty
      // result.
      vq.has("idn", (Integer) e.property("idn").value(), Query.Compare.GREATER_THAN_EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - numeric property key-value comparison LESS_THAN
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // The bound is e's idn + 1, so e passes LESS_THAN. For example, idn 41 is compared against
      // 42.
      vq.has("idn", ((Integer) e.property("idn").value()).intValue() + 1,
          Query.Compare.LESS_THAN);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - numeric property interval
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // idn runs from 0 to edgeCount-1, so the range 0 to ms_iGraphSize covers every edge. The count
      // must equal in-degree plus out-degree of v.
      vq.interval("idn", 0, ms_iGraphSize);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size == outDegree[v] + inDegree[v]);
    }

    // Graph Query tests - numeric property interval with limit
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      vq.interval("idn", 0, ms_iGraphSize);
      // The interval matches every incident edge and at least e exists, so limit(1) must yield
      // exactly one.
      vq.limit(1);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size == 1);
    }

    // Graph Query tests - property key query
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // Same check as the idn key query, using the padded string name.
      vq.has("name", e.property("name").value());
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - property key-Value comparison to String.EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      vq.has("name", (String) e.property("name").value(), Query.Compare.EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - property key-Value comparison to String.NOT_EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // Every name consists of digits only, so none equals "-500", and every incident edge
      // matches.
      vq.has("name", "-500", Query.Compare.NOT_EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - property key-Value comparison to String.GREATER_THAN_EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // e's own name satisfies GREATER_THAN_EQUAL, which guarantees at least one result.
      vq.has("name", (String) e.property("name").value(),
          Query.Compare.GREATER_THAN_EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - property key-Value comparison to String.LESS_THAN_EQUAL
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // e's own name satisfies LESS_THAN_EQUAL against itself.
      vq.has("name", (String) e.property("name").value(), Query.Compare.LESS_THAN_EQUAL);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size > 0);
    }

    // Graph Query tests - string property interval
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // With fillSize 3, the bounds are "000" and "999", spanning the padded names. The test
      // expects every incident edge, in + out, to match.
      vq.interval("name", fillWithCeros("0"), fillWithNines(""));
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size == outDegree[v] + inDegree[v]);
    }

    // Graph Query tests - string property interval with limit
    v = random.nextInt(ms_iGraphSize);
    vertex = (Vertex) m_graph.getVertex(v);
    vq = ((OracleVertexBase) vertex).query();
    size = 0;
    it = vertex.edges(Direction.BOTH);
    e = null;
    if (it.hasNext()) e = it.next();
    if (e != null) {
      vq.direction(
          OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.BOTH));

      // The same bounds as the previous block, with the result cut to one by limit(1).
      vq.interval("name", fillWithCeros("0"), fillWithNines(""));
      vq.limit(1);
      size = OraclePropertyGraphUtilsBase.size(vq.vertices());
      assertTrue(size == 1);
    }
  }

  /**
   * Left-pads name[0] with '0' until it reaches fillSize characters, so "42" becomes "042" when
   * fillSize is 3. Longer strings come back unchanged. Calling with no argument throws
   * ArrayIndexOutOfBoundsException, and a null element throws NullPointerException.
   */
  static final String fillWithCeros(String... name) {
    while (name[0].length() < fillSize) {
      name[0] = "0" + name[0];
    }
    return name[0];
  }

  /**
   * Works like fillWithCeros but pads with '9', so fillWithNines("") gives "999" when fillSize is
   * 3. This gives the upper bound of the string interval tests.
   */
  static final String fillWithNines(String... name) {
    while (name[0].length() < fillSize) {
      name[0] = "9" + name[0];
    }
    return name[0];
  }

  /*
   * tests of FilterTableIterator with different label arrays
   */
  @Test
  public final void testNullLabelArray() {
    // The duration printed at the end covers graph build, the query and tearDown.
    long startTime = System.currentTimeMillis();
    try {
      System.out.println(
          "Testing testGetDegreeNullLabelArray over graph connections (78 vertex, 164 edges)");
      /* create graph connections */
      System.setProperty("opg.clearGraph", "true");
      m_graph = generateGraph(
          OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
          "connections");

      OracleVertexBase obama = (OracleVertexBase) m_graph.getVertex(1l);
      System.out.println("get Obama: " + obama.toString());

      System.out.println("get IN and OUT edges incident to Obama using null label array");

      // A null label array is expected to apply no label filter: all 38 BOTH edges of vertex 1.
      String[] labels = null;
      Iterator<Edge> iter = obama.edges(Direction.BOTH, labels);
      int count = 0;
      while (iter.hasNext()) {

        iter.next();
        count++;
      }
      System.out.println("there are " + count + " edges");

      assertEquals(38, count);

      System.out.println("FilterTableIterator behaves as expected");

    } catch (Throwable t) {
      // Rethrowing t needs no throws clause, because Java's precise rethrow limits it to the
      // unchecked exceptions and errors the try block can raise. Assertion failures are among
      // those.
      System.err.println("hit Exception when testNullLabelArray");
      throw t; // propagates the exception
    } finally {
      // Runs on both pass and failure, so the graph is released even when an assertion fails.
      tearDown();
    }

    long endTime = System.currentTimeMillis();
    // Integer division truncates, so a run of 1999 ms prints as 1 second.
    long duration = (endTime - startTime) / 1000;

    System.out.println("testNullLabelArray duration: " + duration + " seconds");
  }

  @Test
  public final void testEmptyLabelArray() {

    long startTime = System.currentTimeMillis();
    try {
      System.setProperty("opg.clearGraph", "true");
      m_graph = generateGraph(
          OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
          "connections");

      OracleVertexBase obama = (OracleVertexBase) m_graph.getVertex(1l);
      System.out.println("get Obama: " + obama.toString());

      System.out.println("get IN and OUT edges incident to Obama using empty label array");

      // An empty array is expected to act like null, returning all 38 edges.
      String[] labels = new String[0];
      Iterator<Edge> iter = obama.edges(Direction.BOTH, labels);

      int count = 0;
      while (iter.hasNext()) {

        iter.next();
        count++;
      }
      System.out.println("there are " + count + " edges");
      assertEquals(38, count);

      System.out.println("FilterTableIterator behaves as expected");
    } catch (Throwable t) {
      // if the exception is thrown, then this test case fails.
      System.err.println("hit Exception when testEmptyLabelArray");

      throw t; // propagates the exception
    } finally {
      tearDown();
    }

    long endTime = System.currentTimeMillis();
    long duration = (endTime - startTime) / 1000;

    System.out.println("testEmptyLabelArray duration: " + duration + " seconds");
  }

  @Test
  public final void testLabelArrayWithSingleNullLabel() {
    long startTime = System.currentTimeMillis();
    try {
      System.setProperty("opg.clearGraph", "true");
      m_graph = generateGraph(
          OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
          "connections");

      OracleVertexBase obama = (OracleVertexBase) m_graph.getVertex(1l);
      System.out.println("get Obama: " + obama.toString());

      System.out.println(
          "get IN and OUT edges incident to Obama using label array with single null label");

      // An array holding one null label is expected to match no edge at all, unlike the null or
      // empty array.
      String[] labels = new String[1];
      labels[0] = null;
      Iterator<Edge> iter = obama.edges(Direction.BOTH, labels);

      int count = 0;
      while (iter.hasNext()) {

        iter.next();
        count++;
      }
      System.out.println("there are " + count + " edges");
      assertEquals(0, count);

      System.out.println("FilterTableIterator behaves as expected");

    } catch (Throwable t) {
      System.err.println("hit Exception when testLabelArrayWithSingleNullLabel");
      throw t; // propagates the exception
    } finally {
      tearDown();
    }
    long endTime = System.currentTimeMillis();
    long duration = (endTime - startTime) / 1000;
    System.out.println("testLabelArrayWithSingleNullLabel duration: " + duration + " seconds");
  }

  @Test
  public final void testNormalLabelArray() {
    long startTime = System.currentTimeMillis();

    try {
      System.setProperty("opg.clearGraph", "true");
      m_graph = generateGraph(
          OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections",
          "connections");

      OracleVertexBase obama = (OracleVertexBase) m_graph.getVertex(1l);
      System.out.println("get Obama: " + obama.toString());

      System.out.println("get IN and OUT edges incident to Obama using normal label array");

      // Expects 30: IN collaborates 10 + feuds 5, plus OUT collaborates 10 + feuds 5.
      String[] labels = new String[2];
      labels[0] = "collaborates";
      labels[1] = "feuds";
      Iterator<Edge> iter = obama.edges(Direction.BOTH, labels);
      int count = 0;
      while (iter.hasNext()) {

        iter.next();
        count++;
      }
      System.out.println("there are " + count + " edges");
      assertEquals(30, count);
      System.out.println("FilterTableIterator behaves as expected");
    } catch (Throwable t) {
      System.err.println("hit Exception when testNormalLabelArray");
      throw t; // propagates the exception
    } finally {
      tearDown();
    }

    long endTime = System.currentTimeMillis();
    long duration = (endTime - startTime) / 1000;

    System.out.println("testNormalLabelArray duration: " + duration + " seconds");
  }

  /**
   * The three wrappers run the same UTF-label edge check for IN, OUT and BOTH.
   */
  public final void testGetEdgesWithUTFLabelsIN() throws Exception {
    evaluateGetEdgesWithUTFLabels(Direction.IN);
  }

  public final void testGetEdgesWithUTFLabelsOUT() throws Exception {
    evaluateGetEdgesWithUTFLabels(Direction.OUT);
  }

  public final void testGetEdgesWithUTFLabelsBOTH() throws Exception {
    evaluateGetEdgesWithUTFLabels(Direction.BOTH);
  }

  /**
   * Insert, query and delete edges with UTF8 edge labels
   * 
   * @throws Exception
   */
  public final void evaluateGetEdgesWithUTFLabels(Direction dir) throws Exception {
    System.out.println(
        "Testing testGetEdgesWithUTFLabels over graph connections (78 vertex, 164 edges) with direction " + dir);
    String graphName = "testUtf8";

    // Create Oracle property graph instance
    System.out.println("Creating Oracle property graph instance...");
    String path = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections";
    // Each run rebuilds the testUtf8 graph, empties it with clearRepository and reloads the
    // connections data. Without this, copies left by another direction's run would change the
    // counts.
    m_graph = generateGraph(path, graphName);
    m_graph.clearRepository();
    loadData(path, m_graph);

    // Nine labels containing escaped non-ASCII characters. Each one is used both as an edge label
    // and as a property key.
    String[] utfKeys = {
        "S\u00eene kl\u00e2wen", "\u00f1o\u00f1o", "hei\u00dfe", "\u00e7ava", "Saint-Mart\u00edn-d'H\u00e8res",
        "K\u00f6la-Asp\u00e5s", "\u4f60\u597d", "\u0437\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435",
        "\u3053\u3093\u306b\u3061\u308f"
    };

    // insert
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    // lSize is v's collaborates degree in dir. Each collaborates edge is copied once per label, so
    // every label ends up with lSize edges at v.
    long lSize = v.getDegree(
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), "collaborates");
    Iterator<Edge> itEdges = v.edges(dir, "collaborates");

    OracleEdgeBase e;
    Edge eNew;
    long lCount = 0;
    while (itEdges.hasNext()) {
      e = (OracleEdgeBase) itEdges.next();
      for (String key : utfKeys) {
        // The copy keeps the original's out and in vertices, so its direction relative to v
        // matches the original's, and BOTH counts stay consistent.
        eNew = m_graph.addEdge(null, e.getOutVertex(), e.getInVertex(), key);
        // lCount runs across all edges and labels, so property values are distinct. The first edge
        // gets suffixes _0 to _8 and the second _9 to _17.
        eNew.property(key, key + "_" + (lCount++));
      }
    }

    for (String key : utfKeys) {
      assertEquals(lSize, OraclePropertyGraphUtilsBase.size(v.edges(dir, key)));
      // The graph-wide lookup by property key with a null value is expected to return exactly the
      // lSize copies carrying that key.
      assertEquals(lSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }

    // delete
    long lcurrentSize = lSize;
    for (String key : utfKeys) {
      // lcurrentSize resets to lSize per label, because each label's copies are deleted
      // separately.
      lcurrentSize = lSize;
      itEdges = v.edges(dir, key);
      while (itEdges.hasNext()) {
        e = (OracleEdgeBase) itEdges.next();
        lcurrentSize--;
        // Removes through the edge while walking v.edges. Both the graph-wide and the per-vertex
        // counts must then drop by one.
        e.remove();
        assertEquals(lcurrentSize,
            OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(v.edges(dir, key)));
      }
    }

    // check after all deletion
    for (String key : utfKeys) {
      assertEquals(0l, OraclePropertyGraphUtilsBase.size(v.edges(dir, key)));
      assertEquals(0l, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }
  }

  /**
   * The three wrappers run the UTF-label neighbour check for IN, OUT and BOTH.
   */
  public final void testGetVerticesWithUTFLabelsIN() throws Exception {
    evaluateGetVerticesWithUTFLabels(Direction.IN);
  }

  public final void testGetVerticesWithUTFLabelsOUT() throws Exception {
    evaluateGetVerticesWithUTFLabels(Direction.OUT);
  }

  public final void testGetVerticesWithUTFLabelsBOTH() throws Exception {
    evaluateGetVerticesWithUTFLabels(Direction.BOTH);
  }

  /**
   * Insert, query and delete by vertices with UTF8 edge labels
   * 
   * @throws Exception
   */
  public final void evaluateGetVerticesWithUTFLabels(Direction dir) throws Exception {
    System.out.println(
        "Testing testGetVerticesWithUTFLabels over graph connections (78 vertex, 164 edges) with direction " + dir);
    String graphName = "testUtf8";

    // Create Oracle property graph instance
    System.out.println("Creating Oracle property graph instance...");
    String path = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections";
    m_graph = generateGraph(path, graphName);
    m_graph.clearRepository();
    loadData(path, m_graph);

    String[] utfKeys = {
        "S\u00eene kl\u00e2wen", "\u00f1o\u00f1o", "hei\u00dfe", "\u00e7ava", "Saint-Mart\u00edn-d'H\u00e8res",
        "K\u00f6la-Asp\u00e5s", "\u4f60\u597d", "\u0437\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435",
        "\u3053\u3093\u306b\u3061\u308f"
    };

    Edge eNew;

    // insert
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    // lSize counts v's collaborates neighbours in dir. One edge per label is added for each
    // neighbour returned.
    long lSize = OraclePropertyGraphUtilsBase.size(v.vertices(dir, "collaborates"));
    Iterator<Vertex> itVertices = v.vertices(dir, "collaborates");
    OracleVertexBase foundV;
    long lCount = 0;
    while (itVertices.hasNext()) {
      foundV = (OracleVertexBase) itVertices.next();

      for (String key : utfKeys) {
        eNew = null;
        // For OUT, the new edge leaves v. For IN and BOTH, it points into v, which BOTH also
        // counts, so each label gives lSize neighbours.
        if (Direction.OUT.equals(dir)) {
          eNew = m_graph.addEdge(null, v, foundV, key);
        } else {
          eNew = m_graph.addEdge(null, foundV, v, key);
        }
        // Same running counter as the edge helper, keeping every property value distinct.
        eNew.property(key, key + "_" + (lCount++));
      }
    }

    // query by edge
    for (String key : utfKeys) {
      assertEquals(lSize, OraclePropertyGraphUtilsBase.size(v.vertices(dir, key)));
      assertEquals(lSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }

    // delete
    long lcurrentSize = lSize;
    for (String key : utfKeys) {
      lcurrentSize = lSize;
      itVertices = v.vertices(dir, key);
      while (itVertices.hasNext()) {
        foundV = (OracleVertexBase) itVertices.next();
        lcurrentSize--;
        // Removes the neighbour vertex rather than the edge. The test expects this to drop the
        // label's edge count, both graph-wide and at v, by one.
        foundV.remove();
        assertEquals(lcurrentSize,
            OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(v.vertices(dir, key)));
      }
    }

    // check after all deletion
    for (String key : utfKeys) {
      assertEquals(0l, OraclePropertyGraphUtilsBase.size(v.vertices(dir, key)));
      assertEquals(0l, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }
  }

  /**
   * The three wrappers run the UTF-label degree check for IN, OUT and BOTH.
   */
  public final void testGetDegreeWithUTFLabelsIN() throws Exception {
    evaluateGetDegreeWithUTFLabels(Direction.IN);
  }

  public final void testGetDegreeWithUTFLabelsOUT() throws Exception {
    evaluateGetDegreeWithUTFLabels(Direction.OUT);
  }

  public final void testGetDegreeWithUTFLabelsBOTH() throws Exception {
    evaluateGetDegreeWithUTFLabels(Direction.BOTH);
  }

  /**
   * Insert, query by degree and delete edges with UTF8 edge labels
   * 
   * @throws Exception
   */
  public final void evaluateGetDegreeWithUTFLabels(Direction dir) throws Exception {
    System.out.println("Testing testGetDegreeWithUTFLabels over graph connections (78 vertex, 164 edges) with direction " + dir);
    String graphName = "testUtf8";

    // Create Oracle property graph instance
    System.out.println("Creating Oracle property graph instance...");
    String path = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() + "connections";
    m_graph = generateGraph(path, graphName);
    m_graph.clearRepository();
    loadData(path, m_graph);

    String[] utfKeys = { "S\u00eene kl\u00e2wen", "\u00f1o\u00f1o", "hei\u00dfe", "\u00e7ava", "Saint-Mart\u00edn-d'H\u00e8res",
        "K\u00f6la-Asp\u00e5s", "\u4f60\u597d", "\u0437\u0434\u0440\u0430\u0432\u0441\u0442\u0432\u0443\u0439\u0442\u0435",
        "\u3053\u3093\u306b\u3061\u308f" };

    OracleEdgeBase e;
    Edge eNew;

    // insert
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1l);
    // Same insert as the edge helper, but every later count uses getDegree, so degree must track
    // inserts and deletes just as edge iteration does.
    long lSize = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), "collaborates");

    Iterator<Edge> itEdges = v.edges(dir, "collaborates");

    long lCount = 0;
    while (itEdges.hasNext()) {
      e = (OracleEdgeBase) itEdges.next();
      for (String key : utfKeys) {
        eNew = m_graph.addEdge(null, e.getOutVertex(), e.getInVertex(), key);
        eNew.property(key, key + "_" + (lCount++));
      }
    }

    for (String key : utfKeys) {
      assertEquals(lSize, v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), key));
      assertEquals(lSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }

    // delete
    long lcurrentSize = lSize;
    for (String key : utfKeys) {
      lcurrentSize = lSize;
      itEdges = v.edges(dir, key);
      while (itEdges.hasNext()) {
        e = (OracleEdgeBase) itEdges.next();
        lcurrentSize--;
        e.remove();
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
        // After each removal, getDegree for this label must equal the remaining count, ending at 0
        // once every copy is gone.
        assertEquals(lcurrentSize, v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), key));
      }
    }

    // check after all deletion
    for (String key : utfKeys) {
      assertEquals(0l, v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), key));
      assertEquals(0l, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }
  }
}

/*
 * Runs graph jobs on the relational backend over one JDBC URL: the same fixtures, queries, scans
 * and Lucene indexes as the key-value tests, plus relational work such as copying and renaming
 * graphs, rollback, the SQL*Loader call, flat-file validation, table-to-flat-file conversion,
 * binary snapshots, analytics property types, the two-tables format, and index, constraint,
 * statistics and session maintenance. loaded() clears the named graph before loading, so vertices
 * 1 to 3 and edges 10 to 12 are all it holds. The graph listing reports names in upper case.
 */
package oracle.pg.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import oracle.pg.common.ColumnToAttrMapping;
import oracle.pg.common.OracleFileSplitterConfig;
import oracle.pg.common.OraclePropertyGraphBase.OptimizationFlag;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.VertexOpCallback;

import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.solr.SolrTestCluster;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractPgGraphConfigBuilder;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The relational graph jobs, on the database stand-in.
 */
public class RDBMSJobsTest
{
  /**
   * Thin JDBC URL used by oracle(), by the connection pool and by the Rexster test's jdbcUrl
   * property.
   */
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";

  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * The same vertex lines as in the key-value tests, so the ids, names and ages asserted are the
   * same on both backends.
   */
  private static final String OPV =
      "1,name,1,Alice,,,person\n" +
      "1,age,2,,31,,person\n" +
      "2,name,1,Bob,,,person\n" +
      "2,age,2,,27,,person\n" +
      "3,name,1,Carol,,,person\n";
  /**
   * The same edge lines, including edge 12 with a key but no value, which the weight queries and
   * the edge type scan must leave out.
   */
  private static final String OPE =
      "10,1,2,knows,weight,4,,0.5,\n" +
      "11,2,3,knows,weight,4,,0.8,\n" +
      "12,1,3,likes,%20,,,,\n";

  /**
   * Builds a new Oracle object with the same user on each call, so a test can open a second
   * instance of a graph next to the first.
   */
  private static Oracle oracle() throws Exception
  {
    return new Oracle(URL, "scott", "tiger");
  }

  /**
   * Overwrites any file of that name with the UTF-8 bytes of the text and returns the file.
   */
  private File write(String szName, String szText) throws Exception
  {
    File f = new File(m_tmp.getRoot(), szName);
    Files.write(f.toPath(), szText.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private OraclePropertyGraph loaded(String szName) throws Exception
  {
    // The graph is cleared before the load, so data left under this name by an earlier run does
    // not add to the counts; the option string is handed to the loader as it stands.
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), szName);
    opg.clearRepository();
    OraclePropertyGraphDataLoader.getInstance().loadData(opg, write(szName + ".opv", OPV).getPath(),
        write(szName + ".ope", OPE).getPath(), 2, 1000, true, "pdml=t,pddl=t");
    return opg;
  }

  private static Set<Object> ids(Iterable<? extends Element> elements)
  {
    // TreeSet so equality with set() ignores order and repeats; all ids here are Long, so they
    // compare.
    Set<Object> ids = new TreeSet<Object>();
    for (Element e : elements)
      ids.add(e.getId());
    return ids;
  }

  private static Set<Object> set(Object... objs)
  {
    // The expected side as a TreeSet; with no arguments it is the empty expectation.
    return new TreeSet<Object>(Arrays.asList(objs));
  }

  @Test
  public void createListRenameCopyClearDropGraphs() throws Exception
  {
    Oracle oracle = oracle();
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle, "adminGraph");
    opg.addVertex(1L).setProperty("name", "Alice");
    opg.commit();
    // existsGraph accepts the mixed-case name, while getGraphNames lists it in upper case.
    assertTrue(OraclePropertyGraphUtils.existsGraph(oracle, "adminGraph"));
    assertTrue(OraclePropertyGraphUtils.getGraphNames(oracle).contains("ADMINGRAPH"));
    // a pooled connection works in its user's schema
    Oracle pooled = new Oracle(new OraclePool(URL, "scott", "tiger").getConnection());
    // A graph opened through a pooled connection must find the vertex just committed, so it
    // resolves to the same schema.
    assertEquals(1, OraclePropertyGraph.getInstance(pooled, "adminGraph").countVertices());

    // The copy holds vertex 1 with its name; clearing the copy must leave the source alone, which
    // still counts one vertex after the rename.
    OraclePropertyGraphUtils.copyGraph(oracle, "adminGraph", "adminCopy");
    OraclePropertyGraph copy = OraclePropertyGraph.getInstance(oracle, "adminCopy");
    assertEquals("Alice", copy.getVertex(1L).getProperty("name"));
    copy.clearRepository();
    assertEquals(0, copy.countVertices());

    // After the rename the old name no longer exists and the new one holds the vertex.
    OraclePropertyGraphUtils.renameGraph(oracle, "adminGraph", "adminRenamed");
    assertFalse(OraclePropertyGraphUtils.existsGraph(oracle, "adminGraph"));
    assertEquals(1, OraclePropertyGraph.getInstance(oracle, "adminRenamed").countVertices());

    // Dropping both graphs removes them from existsGraph and from the upper-case listing.
    OraclePropertyGraphUtils.dropPropertyGraph(oracle, "adminRenamed");
    OraclePropertyGraphUtils.dropPropertyGraph(oracle, "adminCopy");
    assertFalse(OraclePropertyGraphUtils.existsGraph(oracle, "adminRenamed"));
    assertFalse(OraclePropertyGraphUtils.getGraphNames(oracle).contains("ADMINCOPY"));
  }

  @Test
  public void addReadUpdateRemoveCommitRollback() throws Exception
  {
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), "crudGraph");
    // Clears data from an earlier run so the ids added below are free.
    opg.clearRepository();
    Vertex alice = opg.addVertex(1L);
    alice.setProperty("name", "Alice");
    alice.setProperty("age", 31);
    Vertex bob = opg.addVertex(2L);
    bob.setProperty("name", "Bob");
    Edge knows = opg.addEdge(10L, alice, bob, "knows");
    knows.setProperty("weight", 0.5);
    opg.commit();

    OraclePropertyGraph other = OraclePropertyGraph.getInstance(oracle(), "crudGraph");
    // other reads and caches vertex 1 here, hence the clearCache before it checks opg's next
    // commit.
    assertEquals(Integer.valueOf(31), other.getVertex(1L).getProperty("age"));
    Edge e = other.getEdge(10L);
    assertEquals("knows", e.getLabel());
    assertEquals(Double.valueOf(0.5), e.getProperty("weight"));
    assertEquals(2L, e.getVertex(Direction.IN).getId());

    // Changes made on opg's own elements; other sees age 32 and no name only after its cache is
    // cleared.
    alice.setProperty("age", 32);
    alice.removeProperty("name");
    opg.commit();
    other.clearCache();
    assertEquals(Integer.valueOf(32), other.getVertex(1L).getProperty("age"));
    assertNull(other.getVertex(1L).getProperty("name"));

    // a rollback drops the changes sent, the changes queued and the cached elements
    opg.getVertex(2L).setProperty("name", "Robert");
    opg.getVertex(1L);  // a read sends the queued change
    // Vertex 2's new name has reached the database through the read before, while vertex 50 is
    // still queued; rollback must discard both, so the commit after it stores nothing, vertex 2
    // keeps its stored name and other finds no vertex 50.
    opg.addVertex(50L).setProperty("name", "X");
    opg.rollback();
    opg.commit();
    assertEquals("Bob", opg.getVertex(2L).getProperty("name"));
    assertNull(other.getVertex(50L));

    // Removes edge 10 and then its in-vertex 2; after the commit other must find neither.
    opg.removeEdge(opg.getEdge(10L));
    opg.removeVertex(opg.getVertex(2L));
    opg.commit();
    other.clearCache();
    assertNull(other.getVertex(2L));
    assertNull(other.getEdge(10L));
    other.shutdown();
    opg.shutdown();
  }

  @Test
  public void tinkerpop3Api() throws Exception
  {
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), "tp3Graph");
    opg.clearRepository();
    // Ids come from the T.id arguments, so V(1L), vertices(1L) and edges(7L) find these elements.
    org.apache.tinkerpop.gremlin.structure.Vertex marko = opg.addVertex(T.id, 1L, "name", "marko", "age", 29);
    org.apache.tinkerpop.gremlin.structure.Vertex vadas = opg.addVertex(T.id, 2L, "name", "vadas");
    marko.addEdge("knows", vadas, T.id, 7L, "weight", 0.5);
    opg.commit();

    assertEquals(2L, opg.traversal().V().count().next().longValue());
    assertEquals("vadas", opg.traversal().V(1L).out("knows").values("name").next());
    assertEquals(29, (int) opg.vertices(1L).next().value("age"));
    assertEquals(Double.valueOf(0.5), opg.edges(7L).next().value("weight"));
    opg.shutdown();
  }

  @Test
  public void queriesByKeyValueAdjacencyAndFilters() throws Exception
  {
    OraclePropertyGraph opg = loaded("queryGraph");
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    assertEquals(set(1L), ids(opg.getVertices("age", 31)));
    assertEquals(set(10L, 11L), ids(opg.getEdges("weight", null)));
    assertEquals(set(2L, 3L), ids(opg.getVertex(1L).getVertices(Direction.OUT)));
    assertEquals(set(3L), ids(opg.getVertex(1L).getVertices(Direction.OUT, "likes")));
    assertEquals(set(10L), ids(opg.getVertex(2L).getEdges(Direction.IN)));
    assertEquals(set(1L, 3L), ids(opg.getVertex(2L).getVertices(Direction.BOTH)));
    // Vertex 1's out-edges are 10 (knows, to 2) and 12 (likes, to 3), so the knows label leaves
    // only vertex 2.
    assertEquals(set(2L), ids(opg.getVertex(1L).query().labels("knows").vertices()));

    // Keeps vertex 1 alone: age 31 exceeds 30 and vertex 2 has 27; the null check keeps a vertex
    // without an age out of the Integer cast.
    VertexFilterCallback older = new VertexFilterCallback()
    {
      public boolean keepVertex(OracleVertexBase v)
      {
        Object age = v.getProperty("age");
        return age != null && ((Integer) age) > 30;
      }
    };
    assertEquals(set(1L), ids(opg.getVertices(new String[] {"age"}, older)));
    opg.clearCache();
    // After clearCache, vertex 3 reached through edge 12 must still show its person label.
    assertTrue(opg.getEdge(12L).getVertex(Direction.IN).toString().contains("[person]"));
    opg.shutdown();
  }

  @Test
  public void parallelScansCountsAndBulkAttributes() throws Exception
  {
    OraclePropertyGraph opg = loaded("statsGraph");
    // Two cloned connections for the partitioned scan; the TreeSet union must cover vertices 1 to
    // 3, and getVertexIDSet must return the same ids as Long values.
    Connection[] conns = {opg.getOracle().cloneConnection(), opg.getOracle().cloneConnection()};
    Set<Object> all = new TreeSet<Object>();
    for (Iterable<Vertex> part : opg.getVerticesPartitioned(conns, true, 0))
      all.addAll(ids(part));
    assertEquals(set(1L, 2L, 3L), all);
    assertEquals(3, opg.countVertices());
    assertEquals(3, opg.countEdges());
    assertEquals(1L, opg.getMinVertexID());
    assertEquals(3L, opg.getMaxVertexID());
    assertEquals(12L, opg.getMaxEdgeID());
    assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L, 3L)), opg.getVertexIDSet());
    Set<String> names = new HashSet<String>();
    // The property names found are added to the set; containsAll allows extra names.
    opg.getVertexPropertyNames(2, 60, names);
    assertTrue(names.toString(), names.containsAll(Arrays.asList("name", "age")));

    // Adds adult = true to vertices with an age, 1 and 2, and the removal reuses the callback;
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
    try
    {
      // The first line has a numeric id, the second the word five as its id; the cause chain is
      // walked and every message joined, so the bracketed second line is found even when a
      // wrapping exception carries it.
      OraclePropertyGraphDataLoader.getInstance().loadData(opg,
          write("bad.opv", "4,name,1,Dave,,\nfive,name,1,Eve,,\n").getPath(), write("bad.ope", "").getPath(), 1, 1000,
          true, "pdml=t,pddl=t");
      fail("a malformed line must be reported");
    }
    catch (RuntimeException e)
    {
      String szReport = "";
      for (Throwable t = e; t != null; t = t.getCause())
        szReport += t.getMessage();
      assertTrue(szReport, szReport.contains("[five,name,1,Eve,,]"));
    }
    opg.clearCache();
    // With the cache cleared, vertex 4 is looked up in the database and must be absent after the
    // failed load.
    assertNull(opg.getVertex(4L));

    // a date keeps its time of day
    OraclePropertyGraphDataLoader.getInstance().loadData(opg,
        write("date.opv", "5,login,5,,,2021-03-04T10:30:45.123+00:00\n").getPath(),
        write("date.ope", "").getPath(), 1, 1000, false, "");
    assertEquals(1614853845123L, ((java.util.Date) opg.getVertex(5L).getProperty("login")).getTime());
    opg.shutdown();
  }

  @Test
  public void sqlLoaderGetsThePasswordOutsideItsArguments() throws Exception
  {
    // The script writes its arguments as the first output line and then appends the contents of
    // any parfile= argument. The password must be absent from that first line while the full
    // userid string appears in the output, which only the parameter file can supply.
    File out = new File(m_tmp.getRoot(), "sqlldr.out");
    File sqlldr = write("sqlldr", "#!/bin/sh\necho \"$@\" > " + out + "\n" +
        "for a in \"$@\"; do case $a in parfile=*) cat \"${a#parfile=}\" >> " + out + ";; esac; done\n");
    sqlldr.setExecutable(true);
    new SQLLoader(sqlldr.getPath(), "scott", "tiger", "orcl", "v.ctl", "v.dat", "v.log", "v.bad",
        "v.dsc").run();
    String szOut = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertFalse(szOut, szOut.split("\n")[0].contains("tiger"));
    assertTrue(szOut, szOut.contains("userid=scott/tiger@orcl"));
  }

  @Test
  public void updatesKeepTheStoredElement() throws Exception
  {
    loaded("scanGraph").shutdown();
    // an element that an id-only scan left in the cache is loaded before it is read or written
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), "scanGraph");
    // Fills the cache with id-only vertices and edges; the later reads and writes must load each
    // element from the database first, so vertex 1 keeps age 31 and name while gaining city, and
    // edge 11 keeps label knows and in-vertex 3.
    for (Vertex v : opg.getVertices((String[]) null, null, OptimizationFlag.JUST_VERTEX_ID))
      v.getId();
    for (Edge e : opg.getEdges((String[]) null, null, OptimizationFlag.JUST_EDGE_ID))
      e.getId();
    assertEquals(Integer.valueOf(31), opg.getVertex(1L).getProperty("age"));
    opg.getVertex(1L).setProperty("city", "Paris");
    Edge e = opg.getEdge(11L);
    assertEquals("knows", e.getLabel());
    assertEquals(3L, e.getVertex(Direction.IN).getId());
    e.setProperty("since", 2020);
    // a vertex removed and added again with its id in one transaction is the new one alone
    opg.removeVertex(opg.getVertex(3L));
    // Vertex 3 removed and added again before the commit must come out with only the new name key
    // and with none of its old edges 11 and 12.
    opg.addVertex(3L).setProperty("name", "new");
    opg.commit();

    OraclePropertyGraph other = OraclePropertyGraph.getInstance(oracle(), "scanGraph");
    assertEquals(set("age", "city", "name"), new TreeSet<Object>(other.getVertex(1L).getPropertyKeys()));
    assertEquals(set("name"), new TreeSet<Object>(other.getVertex(3L).getPropertyKeys()));
    assertEquals(set(), ids(other.getVertex(3L).getEdges(Direction.BOTH)));
    other.shutdown();
    opg.shutdown();
  }

  @Test
  public void partialEdgeGivesItsVertexIds() throws Exception
  {
    OraclePropertyGraph opg = loaded("partialEdgeGraph");
    opg.clearCache();
    // The fixture line of edge 10 runs from vertex 1 to vertex 2, and with the cache cleared the
    // edge built here must still report in-vertex 2 and out-vertex 1.
    OracleEdge e = OracleEdge.getInstance(opg, 10L, true);
    assertEquals(2L, e.getInVertexID());
    assertEquals(1L, e.getOutVertexID());
    opg.shutdown();
  }

  @Test
  public void exportsAndValidatesFlatFiles() throws Exception
  {
    OraclePropertyGraph opg = loaded("exportGraph");
    File opv = new File(m_tmp.getRoot(), "out.opv");
    File ope = new File(m_tmp.getRoot(), "out.ope");
    // The export must match the fixtures by compareFiles, and the checker must write nothing for
    // the exported files or for the vertex lines with the label column cut off.
    OraclePropertyGraphUtils.exportFlatFiles(opg, opv.getPath(), ope.getPath(), false);
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(write("in.opv", OPV).getPath(), opv.getPath()));
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(write("in.ope", OPE).getPath(), ope.getPath()));
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(report, true);
    // the checker takes vertex lines with and without a label
    OraclePropertyGraphUtils.validateVertexFlatFileSyntax(new FileInputStream(opv), false, ps);
    OraclePropertyGraphUtils.validateVertexFlatFileSyntax(
        new FileInputStream(write("nolabel.opv", OPV.replace(",person", ""))), false, ps);
    OraclePropertyGraphUtils.validateEdgeFlatFileSyntax(new FileInputStream(ope), false, ps);
    assertEquals("", report.toString());
    OraclePropertyGraphUtils.validateVertexFlatFileSyntax(
        new ByteArrayInputStream("1,name,1,Alice,,\n4,name,1\n".getBytes()), false, ps);
    assertTrue(report.toString(), report.toString().contains("line 2"));
    // a bad boolean ends the check as any bad value does
    report.reset();
    OraclePropertyGraphUtils.validateVertexFlatFileSyntax(
        new ByteArrayInputStream("1,ok,6,maybe,,\n4,name,1\n".getBytes()), false, ps);
    assertFalse(report.toString(), report.toString().contains("line 2"));
    opg.shutdown();
  }

  @Test
  public void rexsterConfigurationOpensGraph() throws Exception
  {
    loaded("rexsterGraph").shutdown();
    BaseConfiguration props = new BaseConfiguration();
    // URL, user and password must match oracle(), so the graph built from these properties opens
    // the one loaded() filled under graph-name.
    props.setProperty("properties.jdbcUrl", URL);
    props.setProperty("properties.user", "scott");
    props.setProperty("properties.password", "tiger");
    props.setProperty("graph-name", "rexsterGraph");
    OraclePropertyGraph opg = (OraclePropertyGraph)
        new OraclePropertyGraphConfiguration().configureGraphInstance(props);
    assertEquals(3, opg.countVertices());
    opg.shutdown();
  }

  @Test
  public void luceneAutoIndexesOnVerticesAndEdges() throws Exception
  {
    OraclePropertyGraph opg = loaded("textGraph");
    // The note is stored before any index exists, so createKeyIndex must index values already
    // present: old* then finds edge 12, and *o* matches vertices 2 and 3, whose names contain an
    // o, but not vertex 1.
    opg.getEdge(12L).setProperty("note", "old friend");
    opg.commit();
    opg.setDefaultIndexParameters(OracleIndexParameters.buildFS(1, 1, 1000, 5000, true,
                                                                 m_tmp.newFolder("lucene").getPath()));
    opg.createKeyIndex("name", Vertex.class);
    opg.createKeyIndex("age", Vertex.class);
    opg.createKeyIndex("note", Edge.class);
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    assertEquals(set(2L, 3L), ids(opg.getVertices("name", "*o*", true)));
    assertEquals(set(12L), ids(opg.getEdges("note", "old*", true)));
    assertEquals(set("name", "age"), new TreeSet<Object>(opg.getIndexedKeys(Vertex.class)));
    // dropping one key leaves the other in the index
    opg.dropKeyIndex("name", Vertex.class);
    // After name is dropped, age 27 must still find vertex 2; once the edge key is dropped too, no
    // edge key is indexed.
    assertEquals(set(2L), ids(opg.getVertices("age", 27)));
    opg.dropKeyIndex("age", Vertex.class);
    opg.dropKeyIndex("note", Edge.class);
    assertTrue(opg.getIndexedKeys(Edge.class).isEmpty());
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
  public void convertsTablesToFlatFiles() throws Exception
  {
    // Creates two tables through the raw connection and commits, so the converters see the rows.
    Connection conn = oracle().getConnection();
    try (java.sql.Statement stmt = conn.createStatement())
    {
      stmt.execute("create table EMP (ID number, ENAME varchar2(20), SAL number)");
      stmt.execute("insert into EMP values (7, 'KING', 5000)");
      stmt.execute("create table WORKS (EID number, SRC number, DST number, SINCE number)");
      stmt.execute("insert into WORKS values (70, 7, 8, 1981)");
    }
    conn.commit();
    ByteArrayOutputStream opv = new ByteArrayOutputStream();
    // Each mapped column gives one line per row, with the ID column as the vertex id 7: ENAME as a
    // String fills the fourth field with type 1, and SAL as a Double gets type 4 and 5000.0 in the
    // fifth.
    OraclePropertyGraphUtilsBase.convertRDBMSTable2OPV(conn, "EMP", "ID", 0L,
        new ColumnToAttrMapping[] {ColumnToAttrMapping.getInstance("ENAME", "name", String.class),
                                   ColumnToAttrMapping.getInstance("SAL", "salary", Double.class)},
        1, opv, null);
    assertEquals("7,name,1,KING,,\n7,salary,4,,5000.0,\n", opv.toString());
    ByteArrayOutputStream ope = new ByteArrayOutputStream();
    // The WORKS row becomes edge 70 from 7 to 8 with the label passed in, and SINCE as an Integer
    // gets type 2 with its value after an empty text field.
    OraclePropertyGraphUtilsBase.convertRDBMSTable2OPE(conn, "WORKS", "EID", 0L, "SRC", "DST", 0L,
        false, "worksWith",
        new ColumnToAttrMapping[] {ColumnToAttrMapping.getInstance("SINCE", "since", Integer.class)},
        1, ope, null);
    assertEquals("70,7,8,worksWith,since,2,,1981,\n", ope.toString());
    // without an id column the row number is the id
    opv.reset();
    // With no id column, the only row is numbered 1 and that number is the vertex id.
    OraclePropertyGraphUtilsBase.convertRDBMSTable2OPV(conn, "EMP", null, 0L,
        new ColumnToAttrMapping[] {ColumnToAttrMapping.getInstance("ENAME", "name", String.class)},
        1, opv, null);
    assertEquals("1,name,1,KING,,\n", opv.toString());
  }

  @Test
  public void snapshotsAndAnalyticsConfiguration() throws Exception
  {
    Connection conn = oracle().getConnection();
    // Snapshot 5 must be absent before the store and present after it; reading it into a
    // one-element array of streams must give back exactly the stored bytes.
    OraclePropertyGraphUtils.createSnapshotTable("snapGraph", "SCOTT", conn, 1, null, null, false);
    assertFalse(OraclePropertyGraphUtils.checkSnapshotExist("snapGraph", "SCOTT", conn, 5L));
    OraclePropertyGraphUtils.storeBinaryInMemGraphSnapshot("snapGraph", "SCOTT", conn,
        new ByteArrayInputStream("graph bytes".getBytes()), 5L, 1);
    assertTrue(OraclePropertyGraphUtils.checkSnapshotExist("snapGraph", "SCOTT", conn, 5L));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OraclePropertyGraphUtils.readBinaryInMemGraphSnapshot("snapGraph", "SCOTT", conn,
        new java.io.OutputStream[] {bytes}, 5L, 1);
    assertEquals("graph bytes", bytes.toString());

    // The builder records each property name with a v. or e. prefix; the TreeMap keeps them
    // sorted, so the printed map is fixed.
    final java.util.Map<String, PropertyType> props = new java.util.TreeMap<String, PropertyType>();
    AbstractPgGraphConfigBuilder config = new AbstractPgGraphConfigBuilder()
    {
      public AbstractPgGraphConfigBuilder addVertexProperty(String name, PropertyType type)
      {
        props.put("v." + name, type);
        return this;
      }
      public AbstractPgGraphConfigBuilder addEdgeProperty(String name, PropertyType type)
      {
        props.put("e." + name, type);
        return this;
      }
    };
    OracleFileSplitterConfig splitter = OracleFileSplitterConfig.getInstance();
    splitter.setDOP(2);
    // From the vertex lines at degree 2: name becomes STRING and age INTEGER.
    OraclePropertyGraphUtilsBase.prepareConfigVertexPropertiesFromOPVFile(
        new Object[] {write("c.opv", OPV).getPath()}, config, 2, splitter);
    // at dop 1, the line of an edge without properties comes before the weights
    splitter.setDOP(1);
    OraclePropertyGraphUtilsBase.prepareConfigEdgePropertiesFromOPVFile(
        new Object[] {write("c.ope", "12,1,3,likes,%20,,,,\n" + OPE).getPath()}, config, 1, splitter);
    // Edge 12's line adds no type, and the weights add e.weight as DOUBLE, so the map holds three
    // entries.
    assertEquals("{e.weight=DOUBLE, v.age=INTEGER, v.name=STRING}", props.toString());
    try
    {
      OraclePropertyGraphUtilsBase.prepareConfigEdgePropertiesFromOPVFile(
          new Object[] {write("bad.ope", "10,1,2,knows,weight,x,,0.5,\n" + OPE).getPath()}, config, 1, splitter);
      fail("a bad type code must be reported");
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("line 0: [10,1,2,knows,weight,x,,0.5,]"));
    }
  }

  @Test
  public void twoTablesFormat() throws Exception
  {
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), "twoGraph");
    opg.clearRepository();
    Vertex a = opg.addVertex(1L);
    a.setProperty("name", "Alice");
    Vertex b = opg.addVertex(2L);
    b.setProperty("name", "Bob");
    opg.addEdge(10L, a, b, "knows").setProperty("weight", 0.5);
    opg.commit();
    Connection conn = opg.getOracle().getConnection();
    Connection[] conns = {conn};
    // The vertex table gets one STRING column for name and the edge table one DOUBLE column for
    // weight.
    OraclePropertyGraphUtils.prepareTwoTablesGraphVertexTab(conn, "SCOTT", "TWOV",
        Arrays.asList("name"), Arrays.asList(PropertyType.STRING), null, null, false);
    OraclePropertyGraphUtils.prepareTwoTablesGraphEdgeTab(conn, "SCOTT", "TWOE",
        Arrays.asList("weight"), Arrays.asList(PropertyType.DOUBLE), null, null, false);
    assertTrue(OraclePropertyGraphUtils.hasTable(conn, "TWOV", "SCOTT"));
    // Writes every vertex and edge of the graph to the two tables over the single connection.
    OraclePropertyGraphUtils.writeTwoTablesGraphVertexAndProperties(conns, "SCOTT", "TWOV", 10,
        new Iterable[] {opg.getVertices()});
    OraclePropertyGraphUtils.writeTwoTablesGraphEdgeAndProperties(conns, "SCOTT", "TWOE", 10,
        new Iterable[] {opg.getEdges()});
    Set<String> rows = new TreeSet<String>();
    // Rows are read back as strings in a TreeSet: 1-knows->2:0.5 sorts before 1:… because '-'
    // comes before ':'.
    ResultSet rs = OraclePropertyGraphUtils.readTwoTablesGraphVertexAndProperties(conns, "SCOTT", "TWOV", 1, 0)[0];
    while (rs.next())
      rows.add(rs.getLong("VID") + ":" + rs.getString("name"));
    rs = OraclePropertyGraphUtils.readTwoTablesGraphEdgeAndProperties(conns, "SCOTT", "TWOE", 1, 0)[0];
    while (rs.next())
      rows.add(rs.getLong("SVID") + "-" + rs.getString("EL") + "->" + rs.getLong("DVID") + ":" + rs.getDouble("weight"));
    assertEquals("[1-knows->2:0.5, 1:Alice, 2:Bob]", rows.toString());
    // After clearing, the vertex table yields no row; after dropping, hasTable reports it gone.
    OraclePropertyGraphUtils.clearTwoTablesGraphTab(conn, "TWOV");
    rs = OraclePropertyGraphUtils.readTwoTablesGraphVertexAndProperties(conns, "SCOTT", "TWOV", 1, 0)[0];
    assertFalse(rs.next());
    OraclePropertyGraphUtils.dropTable(conn, "SCOTT", "TWOV");
    assertFalse(OraclePropertyGraphUtils.hasTable(conn, "TWOV", "SCOTT"));
    opg.shutdown();
  }

  @Test
  public void twoTablesFormatWritesAMissingPropertyAsNull() throws Exception
  {
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle(), "twoNullGraph");
    opg.clearRepository();
    opg.addVertex(1L).setProperty("name", "Alice");
    opg.addVertex(2L);
    opg.commit();
    Connection conn = opg.getOracle().getConnection();
    Connection[] conns = {conn};
    OraclePropertyGraphUtils.prepareTwoTablesGraphVertexTab(conn, "SCOTT", "TWOVB",
        Arrays.asList("name"), Arrays.asList(PropertyType.STRING), null, null, false);
    OraclePropertyGraphUtils.writeTwoTablesGraphVertexAndProperties(conns, "SCOTT", "TWOVB", 10,
        new Iterable[] {opg.getVertices()});
    Set<String> rows = new TreeSet<String>();
    ResultSet rs = OraclePropertyGraphUtils.readTwoTablesGraphVertexAndProperties(conns, "SCOTT", "TWOVB", 1, 0)[0];
    while (rs.next())
      rows.add(rs.getLong("VID") + ":" + rs.getString("name"));
    // Vertex 2 has no name, so its column holds null, and getString's null is printed as the text
    // null.
    assertEquals("[1:Alice, 2:null]", rows.toString());
    OraclePropertyGraphUtils.dropTable(conn, "SCOTT", "TWOVB");
    opg.shutdown();
  }

  @Test
  public void indexConstraintStatisticsAndSessionMaintenance() throws Exception
  {
    OraclePropertyGraph opg = loaded("maintGraph");
    // Disabling returns the one vertex index, named from the upper-cased graph name plus XQV$;
    // none is left until the rebuild from a copy of the list restores the same names, and the edge
    // rebuild must leave three.
    List<String> vertexIndexes = opg.disableVertexTableIndices();
    assertEquals(Arrays.asList("MAINTGRAPHXQV$"), vertexIndexes);
    assertTrue(opg.getIndexNames(opg.getVertexTabName()).isEmpty());
    opg.rebuildVertexTableIndices(new ArrayList<String>(vertexIndexes), 1, null);
    assertEquals(vertexIndexes, opg.getIndexNames(opg.getVertexTabName()));
    List<String> edgeIndexes = opg.disableEdgeTableIndices();
    opg.rebuildEdgeTableIndices(edgeIndexes, 1, null);
    assertEquals(3, opg.getIndexNames(opg.getEdgeTabName()).size());
    // Rebuilding the constraints that were disabled must leave the vertex table reporting none.
    opg.rebuildVertexTableConstraints(opg.disableVertexTableConstraints(), 1, null);
    assertTrue(opg.getConstraintNames(opg.getVertexTabName()).isEmpty());

    opg.analyze(2);
    opg.analyzeAuto(2);
    opg.createStatTable("MAINTSTAT");
    // Statistics exported under s1 are imported back; the stat table must then hold an s1 row with
    // N1 equal to 5.
    opg.expVertexStat("MAINTSTAT", "s1");
    opg.impVertexStat("MAINTSTAT", "s1");
    try (java.sql.Statement stmt = opg.getOracle().getConnection().createStatement();
         ResultSet rs = stmt.executeQuery("select N1 from MAINTSTAT where STATID = 's1'"))
    {
      assertTrue(rs.next());
      assertEquals(5, rs.getInt(1));
    }
    // With these session settings applied, the session id must parse as a positive number and a
    // name lookup must still give vertex 2.
    opg.setSessionQueryDOP(2);
    opg.setQueryFetchSize(100);
    opg.setRowPrefetch(100);
    assertTrue(Long.parseLong(opg.getSessionID()) > 0);
    assertEquals(set(2L), ids(opg.getVertices("name", "Bob")));
    opg.shutdown();
  }

  @Test
  public void featuresOnlyTheRealDatabaseHasAreReported() throws Exception
  {
    OraclePropertyGraph opg = loaded("featureGraph");
    try
    {
      // The spatial index call must fail with an SQLException naming the missing spatial indexes.
      opg.createDefaultSpatialIndexOnVertices(1);
      fail("the stand-in has no spatial indexes");
    }
    catch (java.sql.SQLException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("lacks spatial indexes"));
    }
    try
    {
      // Shortest path must likewise fail with an SQLException naming the missing in-database graph
      // analytics.
      opg.shortestPath(1L, 3L, new StringBuilder("SPT"));
      fail("the stand-in has no in-database analytics");
    }
    catch (java.sql.SQLException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("lacks in-database graph analytics"));
    }
    opg.shutdown();
  }
}

/*
 * Runs JUnit tests against the graph utility operations: copying, renaming and listing graphs,
 * round trips through GML, GraphML and GraphSON files, and checking hand-written vertex and edge
 * records against flat-file export. Subclasses supply every storage-specific step: creating,
 * dropping, loading, checking, copying, renaming and listing graphs. The shared test flow loads
 * the "connections" data set from m_szDirBase, expects 78 vertices and 164 edges, applies the
 * operation, and checks the counts again on the result. Output files go to the working directory,
 * and the import/export tests read their counts through the shared m_graph field.
 */
package oracle.pg.common.test.tinker3;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import junit.framework.TestCase;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.Test;

public abstract class OraclePropertyGraphUtilsTinker3TestBase extends TestCase
{
  /**
   * Never assigned in this class, yet the import/export tests read their vertex and edge counts
   * from it rather than from the graph they created. It must therefore refer to that same graph by
   * the time those assertions run.
   */
  protected OraclePropertyGraphBase m_graph = null;
  static SimpleLog ms_log =
    SimpleLog.getLog(OraclePropertyGraphUtilsTinker3TestBase.class);
  /**
   * Read once when the class loads, so a later change to the log level does not affect it.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * The data-set name is appended straight onto this base with no separator, as in base +
   * "connections", so any separator must already be part of the base.
   */
  protected String m_szDirBase =
    OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();

  /**
   * Used both to create a new graph and to reopen one that already exists, such as a copy or a
   * renamed graph, by name.
   */
  protected abstract OraclePropertyGraphBase generateGraph(String graphName);
  protected abstract void tearDown();

  /**
   * testGetGraphNames calls this on names that may never have been created, outside any try block,
   * so it must succeed when the graph is absent.
   */
  protected abstract void dropExistingGraph(String graphName)
    throws Exception;

  /**
   * Given the directory formed from m_szDirBase and the data-set name, the "connections" tests
   * expect it to leave 78 vertices and 164 edges in the graph.
   */
  protected abstract void loadData(String szModelName,
    final OraclePropertyGraphBase opgBase)
    throws Exception;

  protected abstract boolean existsGraph(String graphName)
    throws Exception;

  /**
   * The tests require that the source still exists afterwards and that the target holds the same
   * vertex and edge counts.
   */
  protected abstract void copyGraph(String graphName, String copyGraphName)
    throws Exception;

  /**
   * The tests require that the old name no longer exists afterwards and that the new name holds
   * the full data.
   */
  protected abstract void renameGraph(String graphName, String copyGraphName)
    throws Exception;

  /**
   * testGetGraphNames sorts the returned list and then adds to and removes from it, so the list
   * must be modifiable.
   */
  protected abstract List <String> getGraphNames()
    throws Exception;

  @Test
  public final void testCopyGraph()
    throws Exception
  {
    System.out.println("Testing testCopyGraph...");

    String graphName = "connections";
    String path = this.m_szDirBase + graphName;

    ms_log.info("testCopyGraph: create original graph");
    dropExistingGraph(graphName);
    OraclePropertyGraphBase g1 = generateGraph(graphName);

    loadData(path, g1);

    // Test
    long lCountVertices = 78L;
    long lCountEdges    = 164L;

    assertEquals(lCountVertices, g1.countVertices());
    assertEquals(lCountEdges,    g1.countEdges());

    // Clear the new graph (may have been there from a prior run)
    ms_log.info("testCopyGraph: clear copy graph");
    String copyGraphName = graphName + "_copy";
    // Dropping first lets a rerun pass the assertFalse below even if an earlier run left the copy
    // behind.
    dropExistingGraph(copyGraphName);

    assertTrue(existsGraph(graphName));
    assertFalse(existsGraph(copyGraphName));

    // Copy the graph to the new graph
    long lStartTime = System.currentTimeMillis();
    copyGraph(graphName, copyGraphName);
    ms_log.warn("testCopyGraph: graph copied in (ms) " +
      (System.currentTimeMillis() - lStartTime));

    // Test
    assertTrue(existsGraph(graphName));
    assertTrue(existsGraph(copyGraphName));

    // Reopens the copy by name through the subclass, so the counts are read from storage rather
    // than from an in-memory handle.
    OraclePropertyGraphBase g2 = generateGraph(copyGraphName);
    assertEquals(lCountVertices, g2.countVertices());
    assertEquals(lCountEdges,    g2.countEdges());

    // Test if the new graph has the complete set of vertices and edges
    assertEquals(g1.countVertices(), g2.countVertices());
    assertEquals(g1.countEdges(),    g2.countEdges());

    g1.close();
    g2.close();
  }

  @Test
  public final void testCopyGraphOnEmptyGraph()
    throws Exception
  {
    System.out.println("Testing testCopyGraphOnEmptyGraph...");

    String graphName = "connections";
    String path = this.m_szDirBase + graphName;

    ms_log.info("testCopyGraph: create original graph");
    dropExistingGraph(graphName);
    OraclePropertyGraphBase g1 = generateGraph(graphName);

    loadData(path, g1);

    // Test
    long lCountVertices = 78L;
    long lCountEdges    = 164L;

    assertEquals(lCountVertices, g1.countVertices());
    assertEquals(lCountEdges,    g1.countEdges());

    // Clear the new graph (may have been there from a prior run)
    ms_log.info("testCopyGraph: clear copy graph");
    // The target name here is "connectionsCopy", not "connections_copy", so this test and
    // testCopyGraph clean up different graphs.
    String copyGraphName = graphName + "Copy";
    dropExistingGraph(copyGraphName);

    assertTrue(existsGraph(graphName));
    assertFalse(existsGraph(copyGraphName));

    // Copy the graph to the new graph
    long lStartTime = System.currentTimeMillis();
    copyGraph(graphName, copyGraphName);
    ms_log.warn("testCopyGraph: graph copied in (ms) " +
      (System.currentTimeMillis() - lStartTime));

    // Test
    assertTrue(existsGraph(graphName));
    assertTrue(existsGraph(copyGraphName));

    OraclePropertyGraphBase g2 = generateGraph(copyGraphName);
    assertEquals(lCountVertices, g2.countVertices());
    assertEquals(lCountEdges,    g2.countEdges());

    // Test if the new graph has the complete set of vertices and edges
    assertEquals(g1.countVertices(), g2.countVertices());
    assertEquals(g1.countEdges(),    g2.countEdges());

    g1.close();
    g2.close();
  }

  @Test
  public final void testRenameGraph()
    throws Exception
    {
    System.out.println("Testing testRenameGraph...");

    String graphName = "connections";
    String path = this.m_szDirBase + graphName;

    ms_log.info("testRenameGraph: create original graph");
    dropExistingGraph(graphName);
    OraclePropertyGraphBase g1 = generateGraph(graphName);

    loadData(path, g1);

    // Test
    long lCountVertices = 78L;
    long lCountEdges    = 164L;

    assertEquals(lCountVertices, g1.countVertices());
    assertEquals(lCountEdges,    g1.countEdges());

    // g1 is closed before the rename and not used again, because the rename makes the original
    // name go away.
    g1.close();

    // Clear the target graph name
    ms_log.info("testRenameGraph: clear copy graph");
    String copyGraphName = graphName + "Copy";
    dropExistingGraph(copyGraphName);

    assertTrue(existsGraph(graphName));
    assertFalse(existsGraph(copyGraphName));

    // rename graph to the new graph
    long lStartTime = System.currentTimeMillis();
    renameGraph(graphName, copyGraphName);
    ms_log.warn("testRenameGraph: graph renamed in (ms) " +
      (System.currentTimeMillis() - lStartTime));

    // Test
    assertFalse(existsGraph(graphName));
    assertTrue(existsGraph(copyGraphName));

    OraclePropertyGraphBase g2 = generateGraph(copyGraphName);
    assertEquals(lCountVertices, g2.countVertices());
    assertEquals(lCountEdges,    g2.countEdges());

    g2.close();
  }

  @Test
  public final void testGetGraphNames()
    throws IOException, Exception
  {
    System.out.println("Testing testGetGraphNames...");

    // get initial set of graph names
    ms_log.info("testGetGraphNames: get initial graph names");

    String szTestGraphName = "opg_test_gn_";

    // Cleanup runs over getNumGraphs() names, while only five graphs are created below. Names past
    // the fifth are only dropped.
    for (int i = 0; i < OraclePropertyGraphTestUtilsTinker3Base.getNumGraphs(); i++)
      dropExistingGraph(szTestGraphName + i);

    long lStartTime = System.currentTimeMillis();

    List <String> initGraphNames = getGraphNames();
    int iCount = initGraphNames.size();

    ms_log.warn("testGraphNames: " + iCount + " graph names retrieved in (ms) " +
      (System.currentTimeMillis() - lStartTime));

    // Sorting changes only the order; every later check compares list sizes alone.
    Collections.sort(initGraphNames);

    for (int i = 0; i < 5; i++)
    {
      generateGraph(szTestGraphName + i);
      // Each graph is created and then closed straight away; only its registration matters for the
      // name list.
      tearDown();

      String graphName = szTestGraphName + i;
      // The upper-case form is what the removal loop later passes to remove. Since only sizes are
      // compared, the case affects bookkeeping and not the assertion. For example, with 3 initial
      // names the expected count is 4 after the first pass and 8 after the fifth.
      initGraphNames.add(graphName.toUpperCase());

      lStartTime = System.currentTimeMillis();

      List <String>graphNames = getGraphNames();
      long gCount = initGraphNames.size();

      ms_log.warn("testGraphNames: " + gCount + " graph names retrieved in (ms) " +
        (System.currentTimeMillis() - lStartTime));

      // After each creation, the number of names reported by storage must equal the running
      // expected count.
      assertEquals(graphNames.size(), gCount);
    }

    for (int i = 0; i < 5; i++)
    {
      // catch (Exception) does not trap a failed assertEquals here, because JUnit's
      // AssertionFailedError is an Error. A count mismatch still fails the test, while exceptions
      // from dropping or listing are ignored.
      try
      {
        dropExistingGraph(szTestGraphName + i);

        String graphName = szTestGraphName + i;
        initGraphNames.remove(graphName.toUpperCase());

        lStartTime = System.currentTimeMillis();

        List <String>graphNames = getGraphNames();
        long gCount = initGraphNames.size();

        ms_log.warn("testGraphNames: " + gCount + " graph names retrieved in (ms) " +
          (System.currentTimeMillis() - lStartTime));

        assertEquals(initGraphNames.size(), graphNames.size());
      }
      catch (Exception e)
      {
      }
    }
  }

  @Test
  public final void testImportExportGML()
      throws Exception
  {
    System.out.println("Testing testImportExportGML...");

    OraclePropertyGraphBase opg =
      this.generateGraph("testImportGML");

    // Clear the repository
    opg.clearRepository();

    String szBasePath = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
    String gmlInFileName  = szBasePath + "connections.gml";
    // The relative path puts the exported file in the current working directory, and the second
    // half of the test re-imports it from there.
    String gmlOutFileName = "./connections_out.gml";

    try {
      long lStartTime = System.currentTimeMillis();

      OraclePropertyGraphUtilsBase.importGML(opg, gmlInFileName, System.out);

      ms_log.warn("testImportExportGML: imported file " + gmlInFileName +
        " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // Test
      assertEquals(this.m_graph.countVertices(), 78L);
      assertEquals(this.m_graph.countEdges(), 164L);

      lStartTime = System.currentTimeMillis();

      OraclePropertyGraphUtilsBase.exportGML(opg, gmlOutFileName, System.out);

      ms_log.warn("testImportExportGML: exported file " + gmlInFileName +
        " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // reload the exported file
      tearDown();

      opg = this.generateGraph("testExportGML");

      // Clear the repository and re-import the exported GML file
      opg.clearRepository();

      lStartTime = System.currentTimeMillis();
      OraclePropertyGraphUtilsBase.importGML(opg, gmlOutFileName, System.out);

      ms_log.warn("testImportExportGML: reloaded exported file " + gmlInFileName +
        " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // Test
      assertEquals(this.m_graph.countVertices(), 78L);
      assertEquals(this.m_graph.countEdges(), 164L);
    }
    finally
    {
      // Runs even when an import, export or assertion fails, so the graph opened last is always
      // closed.
      tearDown();
    }
  }

  @Test
  public final void testImportExportGraphML()
    throws Exception
  {
    System.out.println("Testing testImportExportGraphML...");

    OraclePropertyGraphBase opg =
      this.generateGraph("testImportGraphML");

    // Clear the repository
    opg.clearRepository();

    String szBasePath = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
    String graphmlInFileName  = szBasePath + "connections-tinker3.graphml";
    String graphmlOutFileName = "./connections_out-tinker3.graphml";

    try
    {
      long lStartTime = System.currentTimeMillis();

      OraclePropertyGraphUtilsBase.importGraphMLTinkerpop3(opg, graphmlInFileName,
        System.out);

      ms_log.warn("testImportExportGraphML: imported file " +
        graphmlInFileName + " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // Test
      assertEquals(this.m_graph.countVertices(), 78L);
      assertEquals(this.m_graph.countEdges(), 164L);

      lStartTime = System.currentTimeMillis();

      OraclePropertyGraphUtilsBase.exportGraphMLTinkerpop3(opg, graphmlOutFileName, System.out);

      ms_log.warn("testImportExportGraphML: exported file " + graphmlInFileName +
        " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // reload the exported file
      tearDown();

      opg = this.generateGraph("testExportGraphML");

      // Clear the repository and re-import the exported GraphML file
      opg.clearRepository();

      lStartTime = System.currentTimeMillis();
      OraclePropertyGraphUtilsBase.importGraphMLTinkerpop3(opg, graphmlOutFileName,
        System.out);

      ms_log.warn("testImportExportGraphML: reloaded exported file " +
        graphmlInFileName + " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // Test
      assertEquals(this.m_graph.countVertices(), 78L);
      assertEquals(this.m_graph.countEdges(), 164L);
    }
    finally
    {
      tearDown();
    }
  }

  @Test
  public final void testImportExportGraphSON()
    throws Exception
  {
    System.out.println("Testing testImportExportGraphSON...");

    OraclePropertyGraphBase opg =
      this.generateGraph("testImportGraphSON");

    // Clear the repository
    opg.clearRepository();

    String szBasePath = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
    String graphsonInFileName  = szBasePath + "connections-tinker3.graphson";
    String graphsonOutFileName = "./connections_out-tinker3.graphson";

    try
    {
      long lStartTime = System.currentTimeMillis();

      OraclePropertyGraphUtilsBase.importGraphSONTinkerpop3(opg, graphsonInFileName,
        System.out);

      ms_log.warn("testImportExportGraphSON: imported file " + graphsonInFileName +
        " in (ms) " + (System.currentTimeMillis() - lStartTime));

      assertEquals(m_graph.countVertices(), 78L);
      assertEquals(m_graph.countEdges(), 164L);

      lStartTime = System.currentTimeMillis();

      OraclePropertyGraphUtilsBase.exportGraphSONTinkerpop3(opg, graphsonOutFileName, System.out);

      ms_log.warn("testImportExportGraphSON: exported file " + graphsonInFileName +
        " in (ms) " + (System.currentTimeMillis() - lStartTime));

      // reload the exported file
      tearDown();

      opg = this.generateGraph("testExportGraphSON");

      // Clear the repository and re-import the exported GraphSON file
      opg.clearRepository();

      lStartTime = System.currentTimeMillis();
      OraclePropertyGraphUtilsBase.importGraphSONTinkerpop3(opg, graphsonOutFileName,
        System.out);

      ms_log.warn("testImportExportGraphSON: reloaded exported file " +
        graphsonInFileName +" in (ms) " + (System.currentTimeMillis() - lStartTime));

      // Test
      assertEquals(m_graph.countVertices(), 78L);
      assertEquals(m_graph.countEdges(), 164L);
    }
    finally
    {
      tearDown();
    }
  }

  public final void populateGraph(
    OraclePropertyGraphBase graph,
    String                  graphName,
    Vector<Vertex>          vertices,
    Vector<Edge>            edges)
    throws Exception
  {
    System.out.println("populateGraph: started...");

    long lStartTime = System.currentTimeMillis();

    // Clears the graph so that the vertices and edges added below are the only content.
    graph.clearRepository();

    System.out.println("populateGraph: getInstance() in (ms) " +
      (System.currentTimeMillis() - lStartTime));
    lStartTime = System.currentTimeMillis();

    // Makes 1000 calls that add vertices and collect them in the vertices vector. The edge step
    // below needs that vector already filled.
    for (int i = 0; i < 1000; i ++)
      OraclePropertyGraphTestUtilsTinker3Base.generateNewVertex(graph, i, vertices, 10);

    System.out.println("populateGraph: addVertex(" + vertices.size() +
      ") in (ms) " + (System.currentTimeMillis() - lStartTime));
    lStartTime = System.currentTimeMillis();

    // Makes 100 edge-generation calls that draw on the collected vertices and record each new edge
    // in the edges vector.
    for (int i = 0; i < 100; i ++)
      OraclePropertyGraphTestUtilsTinker3Base.generateNewEdge(graph, i, vertices, edges, 10);

    System.out.println("populateGraph: addEdge(" + edges.size() +
      ") in (ms) " + (System.currentTimeMillis() - lStartTime));

    // One commit after all additions, so the data is written as a single batch at the end.
    graph.commit();

    System.out.println("populateGraph: done...");
  }

  // Writes vertex and edge records by hand and compares them with the
  // flat files exported for the same graph
  public void testOPVOPEHelperFunctions()
    throws Exception
  {
    System.out.println("Testing testOPVOPEHelperFunctions ...");

    OraclePropertyGraphBase graph = null;
    String szGraphName = "test_helper";

    graph = generateGraph(szGraphName);
    graph.clearRepository();

    Vector <Vertex> vertices = new Vector<Vertex>();
    Vector <Edge>   edges    = new Vector<Edge>();

    populateGraph(graph, szGraphName, vertices, edges);

    String verticesFileName = "./helperv.opv";
    String edgesFileName = "./helpere.ope";

    OutputStream outV = new FileOutputStream(verticesFileName);

    // Each element from the Blueprints iterator is cast to the TinkerPop 3 Vertex type, so the
    // graph's vertices must implement both interfaces or a ClassCastException is thrown.
    Iterator<com.tinkerpop.blueprints.Vertex> itV = graph.getVertices().iterator();
    while (itV.hasNext())
    {
      Vertex v = (Vertex) itV.next();

      // Writes one record per property key, so a vertex with no properties writes no line at all.
      for (Iterator<String> keys = v.keys().iterator(); keys.hasNext();)
      {
        String key = keys.next();

        // The id is cast to Long, so this test works only for graphs whose vertex ids are Long
        // values.
        OraclePropertyGraphUtilsBase.outputVertexRecord(outV,
          (Long) v.id(), key, v.property(key).value());
      }
    }

    outV.flush();
    outV.close();

    OutputStream outE = new FileOutputStream(edgesFileName);

    Iterator<com.tinkerpop.blueprints.Edge> itE = graph.getEdges().iterator();
    while (itE.hasNext())
    {
      // Cast to OracleEdgeBase to reach getOutVertexID and getInVertexID, which each edge record
      // needs alongside the label and property.
      OracleEdgeBase e = (OracleEdgeBase) itE.next();

      for (Iterator<String> keys = e.keys().iterator(); keys.hasNext();)
      {
        String key = keys.next();

        OraclePropertyGraphUtilsBase.outputEdgeRecord(outE,
          (Long) e.id(),
          (Long) e.getOutVertexID(),
          (Long) e.getInVertexID(),
          e.label(),
          key, e.getProperty(key));
      }
    }

    // The vertex and edge files are flushed and closed before exportFlatFiles runs and
    // compareFiles reads them back.
    outE.flush();
    outE.close();

    String verticesExportFileName = "./verticesexp-helper.opv";
    String edgesExportFileName = "./edgesexp-helper.ope";

    OraclePropertyGraphUtilsBase.exportFlatFiles(
      graph, verticesExportFileName, edgesExportFileName, false);

    // The test passes only when the hand-written records match the files produced by
    // exportFlatFiles for both vertices and edges.
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(verticesFileName, verticesExportFileName));
    assertTrue(OraclePropertyGraphUtilsBase.compareFiles(edgesFileName, edgesExportFileName));
  }

  @Test
  public final void testPrepareConfigVertexPropertiesFromOPVFile()
    throws Exception
  {
    System.out.println("Testing testPrepareConfigVertexPropertiesFromOPVFile...");

    String graphName = "connections";
    String path = this.m_szDirBase + graphName;

    ms_log.info("testCopyGraph: create original graph");
    dropExistingGraph(graphName);
    OraclePropertyGraphBase g1 = generateGraph(graphName);

    loadData(path, g1);

    // Test
    long lCountVertices = 78L;
    long lCountEdges    = 164L;

    assertEquals(lCountVertices, g1.countVertices());
    assertEquals(lCountEdges,    g1.countEdges());

    Object oaEdgeSources[] = new Object[1];
    // Unlike the base-plus-name join above, this path adds "/" explicitly before the file name.
    oaEdgeSources[0] = path + "/connections.ope";

    // Clear the new graph (may have been there from a prior run)
    ms_log.info("testCopyGraph: clear copy graph");
    String copyGraphName = graphName + "_copy";
    dropExistingGraph(copyGraphName);

    assertTrue(existsGraph(graphName));
    assertFalse(existsGraph(copyGraphName));

    // Copy the graph to the new graph
    long lStartTime = System.currentTimeMillis();
    copyGraph(graphName, copyGraphName);
    ms_log.warn("testCopyGraph: graph copied in (ms) " +
      (System.currentTimeMillis() - lStartTime));

    // Test
    assertTrue(existsGraph(graphName));
    assertTrue(existsGraph(copyGraphName));

    OraclePropertyGraphBase g2 = generateGraph(copyGraphName);
    assertEquals(lCountVertices, g2.countVertices());
    assertEquals(lCountEdges,    g2.countEdges());

    // Test if the new graph has the complete set of vertices and edges
    assertEquals(g1.countVertices(), g2.countVertices());
    assertEquals(g1.countEdges(),    g2.countEdges());

    g1.close();
    g2.close();
  }

}

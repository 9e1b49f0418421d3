/*
 * Abstract JUnit 3 test base that checks property add, remove and query behaviour of an Oracle
 * property graph, leaving graph creation, data loading, teardown and partitioned result checks to
 * subclasses. Each test calls generateGraph to replace the shared m_graph. The UTF tests start
 * from vertex 1 and its incoming "collaborates" edges or neighbours. They attach properties whose
 * keys are the strings in utfKeys, then remove them one at a time, asserting after every step that
 * key and key/value lookups return the expected count. The clear-repository test loads the
 * "connections" data, counts every vertex and edge, clears, and counts again.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.Direction;

import junit.framework.TestCase;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.Test;

public abstract class OracleGraphTinker3TestBase extends TestCase  
{
  static int ms_iGraphSize=1000;
  /**
   * Target width used by fillWithCeros. As an unassigned static int it starts at 0, and then no
   * padding happens.
   */
  static int fillSize;
  
  /**
   * Graph under test. Each test overwrites it with a new generateGraph result before any other
   * use.
   */
  protected OraclePropertyGraphBase m_graph = null;
  /**
   * Computed once per test instance when it is constructed. Tests append "connections" to it to
   * get the path they pass on.
   */
  protected String m_szDirBase = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();

  /** Logger */
  static SimpleLog ms_log = SimpleLog.getLog(OracleGraphTinker3TestBase.class);
  /**
   * Sampled a single time when the class loads, so changing the log level afterwards does not
   * change this flag.
   */
  static boolean   ms_bDebug = ms_log.isDebugEnabled();

  
  /**
   * Tests pass either m_szDirBase + "connections" or, in the clear-repository stress test, null as
   * szPropFile.
   */
  protected abstract OraclePropertyGraphBase generateGraph(String szPropFile, String szGraphName);
  protected abstract void tearDown();
  /**
   * Receives the same "connections" path used for generateGraph and the graph to fill. It may
   * throw, and callers let the exception propagate.
   */
  protected abstract void loadData(String connectionsGRAPHML, OraclePropertyGraphBase graphToLoad) throws Exception;

  /**
   * Called with the number of vertices expected to carry at least one of utfKeys, right after
   * m_graph.commit(), so the partitioned read runs after the change is committed.
   */
  protected abstract void evalGetVerticesPartitionedWithKeys(long lSizeAllKeys, String[] utfKeys) throws Exception ;
  
  /**
   * Called with the expected number of edges for the given keys, always after m_graph.commit().
   * The expected value for the full key set is degree times key count, decremented per removal.
   */
  protected abstract void evalGetEdgesPartitionedWithKeys(long lSizeAllKeys, String[] utfKeys) throws Exception ;

  public OracleGraphTinker3TestBase()
  {
    
  }
  
  /**
   * This unit test edits an edge by adding or removing a single UTF character in different UTF-8 languages under a different key and verifies that the key is properly inserted or removed
   * @throws Exception
   */
  public final void testUtfCharactersOnKeyValuesForEdges() throws Exception
  {
    System.out.println("Testing testUtfCharactersOnKeyValues over graph connections (78 vertex, 164 edges)");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    // The repository is cleared right after creation so that only the data loaded next exists when
    // the counts are checked.
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    m_graph.clearRepository();
    loadData(PROPERTIES_FILENAME, m_graph);
    String[] utfKeys = {"Sîne klâwen", "ñoño", "你好", "こんにちわ", "здравствуйте", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    // The degree is read with the Blueprints Direction, while the iterator below uses the
    // TinkerPop 3 Direction. Both select incoming "collaborates" edges, and this count is the
    // expected hit count for every key.
    long lSize = v.getDegree(Direction.IN, "collaborates") ;
    java.util.Iterator<Edge> itEdges = v.edges(org.apache.tinkerpop.gremlin.structure.Direction.IN, new String[]{"collaborates"});
    // Shared across all edges and keys, so every value is unique. With 9 keys the first edge gets
    // suffixes 0 to 8, the second 9 to 17, and so on.
    long lCountK=0;
    while (itEdges.hasNext())
    {
      Edge e = itEdges.next();
      for (String key : utfKeys)
        e.property(key, key + "_" + (lCountK++));
    }
    // Each key was put on every incoming "collaborates" edge, so a key-only lookup (null value)
    // must match the degree.
    for (String key : utfKeys)
    {
      assertEquals(lSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }

    itEdges = v.edges(org.apache.tinkerpop.gremlin.structure.Direction.IN, new String[]{"collaborates"});
    //now update edges and check whether the are reflected properly
    java.util.List<OracleEdgeBase> edgesList = new java.util.ArrayList<OracleEdgeBase>();
    // The edges are buffered into a list first. The removal loop below then walks a fixed set
    // while properties and commits change the graph.
    while (itEdges.hasNext())
    {
      OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
      edgesList.add(e);
    }
    for (Edge e : edgesList)
    {
      // Decremented once per edge before its keys are removed. After removing key k from the n-th
      // edge, exactly lSize = degree - n edges still carry k. Keys not yet removed from this edge
      // are not asserted here.
      lSize--;
      for (String key : utfKeys)
      {
        e.property(key).remove();
        // Each single-property removal is committed before the count check, so the lookup follows
        // the committed state.
        m_graph.commit();
        assertEquals(lSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
      }
    }
    // Once every buffered edge has lost all 9 keys, no edge may match any of them.
    for (String key : utfKeys)
    {
      assertEquals(0, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
    }
  }

  
  /**
   * This unit test clears the repository with a prior graph data load
   */
  @Test
  public final void testClearRepositoryStressTest() 
  {
    long startTime = System.currentTimeMillis();
    System.out.println("Testing testClearRepositoryStressTest... ");
    try
    {
      // The whole load/count/clear cycle repeats this many times, with a new graph each pass.
      int loops = OraclePropertyGraphTestUtilsTinker3Base.getNumLoops();
      for (int idx = 0; idx < loops; idx++)
      {
        System.out.println("Running loop " + idx);
        // A null property file is passed here, unlike the UTF tests. The queue size of 100 is set
        // before loading begins.
        m_graph = generateGraph(null, "testClearLoad");
        m_graph.setQueueSize(100);
        System.out.println("data loader starts");
        long loadStartTime = System.currentTimeMillis();
        loadData(m_szDirBase + "connections", m_graph);
        long loadEndTime = System.currentTimeMillis();
        // Integer division gives whole seconds, so for example 1999 ms prints as 1.
        long loadDuration = (loadEndTime - loadStartTime) / 1000;
        System.out.println("loading done in " + loadDuration + " seconds");
        int iVerticesB = 0;
        int iEdgesB = 0;
        // check size before clearing repository
        java.util.Iterator<Vertex> vertexIterB = m_graph.vertices();
        // Vertices are counted by walking the full iterator. A null iterator counts as zero rather
        // than failing.
        while (vertexIterB != null && vertexIterB.hasNext())
        {
          vertexIterB.next();
          iVerticesB++;
        }
        java.util.Iterator<Edge> edgeIterB = m_graph.edges();
        while (edgeIterB != null && edgeIterB.hasNext())
        {
          edgeIterB.next();
          iEdgesB++;
        }
        // The loaded "connections" data must give exactly 78 vertices and 164 edges before the
        // clear.
        assertEquals(78, iVerticesB); // 78:
                                       // total
                                       // number
                                       // of
                                       // vertices
        assertEquals(164, iEdgesB); // 164:
        // total
        // number
        // of
        // edges
        System.out.println("before clearRepository: " + iVerticesB + " vertices, " + iEdgesB + " edges");
        System.out.println("call clearRepository()");
        long clearRepStartTime = System.currentTimeMillis();
        // After this call both iterations below must yield nothing, which the two zero assertions
        // check.
        m_graph.clearRepository();
        long clearRepEndTime = System.currentTimeMillis();
        long clearRepDuration = (clearRepEndTime - clearRepStartTime) / 1000;
        System.out.println("clearRepository duration: " + clearRepDuration + " seconds");
        int iVerticesA = 0;
        int iEdgesA = 0;
        // check size after clearing repository
        java.util.Iterator<Vertex> vertexIterA = m_graph.vertices();
        while (vertexIterA != null && vertexIterA.hasNext())
        {
          vertexIterA.next();
          iVerticesA++;
        }
        java.util.Iterator<Edge> edgeIterA = m_graph.edges();
        while (edgeIterA != null && edgeIterA.hasNext())
        {
          edgeIterA.next();
          iEdgesA++;
        }
        assertEquals(0, iVerticesA); // 0: total number of vertices are expected
                                     // to be zero
        assertEquals(0, iEdgesA); // 0: total number of edges are expected to
                                  // be zero
        System.out.println("after clearRepository: " + iVerticesA + " vertices, " + iEdgesA + " edges");
        System.out.println("clearRepository() behaves as expected");
      }
    }
    catch (Exception ex)
    {
      // Any exception is printed and rethrown unchecked, so the test fails and does not pass
      // silently.
      System.err.println("testClearRepositoryStressTest: hit exception. " + ex.getMessage());
      throw new RuntimeException(ex);
    }
    finally
    {
      // Runs once after all loops finish or after the first failure, not once per loop.
      tearDown();
    }
    long endTime = System.currentTimeMillis();
    // Measured from the test's start, so it includes every loop and the teardown.
    long duration = (endTime - startTime) / 1000;
    System.out.println("testClearRepositoryStressTest duration: " + duration + " seconds");

  }
  
  /**
   * Left-pads the first argument with '0' until it reaches fillSize characters. For fillSize 5,
   * "42" becomes "00042", and a string already that long is returned unchanged. The padded string
   * is also written back into name[0], so a caller passing its own array sees the change. Calling
   * it with no argument throws ArrayIndexOutOfBoundsException.
   */
  public static String fillWithCeros(String ... name)
  {
    while (name[0].length()<fillSize)
    {
      name[0] = "0"+name[0];
    }
    return name[0];
    
  }
  
  /**
   * This unit test edits a vertex by adding or removing a single UTF character in different UTF-8 languages under a different key and verifies that the key is properly inserted or removed
   * @throws Exception
   */
  public final void testGetVerticesWithUTFCharactersOnKeyValue() throws Exception   
  {
    System.out.println("Testing testGetVerticesWithUTFCharactersOnKeyValue over graph connections (78 vertex, 164 edges) ");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    org.apache.tinkerpop.gremlin.structure.Direction dir = org.apache.tinkerpop.gremlin.structure.Direction.IN; 
    String[] utfKeys = {"Sîne klâwen", "ñoño", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås", "你好", "здравствуйте", "こんにちわ"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    // Counts the incoming "collaborates" neighbours by draining one iterator. A second iterator is
    // then opened to modify those same vertices.
    long lSize1 = OraclePropertyGraphUtilsBase.size(v.vertices(dir, new String[]{"collaborates"}));
    java.util.Iterator<Vertex> itVertices = v.vertices(dir, new String[]{"collaborates"});
    while (itVertices.hasNext())
    {
      OracleVertexBase vFound = (OracleVertexBase)itVertices.next();
      // Restarts at 0 for each neighbour, so every vertex gets identical values. For key index 2
      // ("heiße") that is "heiße" = "heiße_2" and "heiße2" = "heiße". This is what lets the
      // key/value lookups below match all lSize1 vertices.
      long lCountK=0;
      for (String key : utfKeys)
      {
        vFound.property(key, key + "_" + lCountK);
        vFound.property(key+(lCountK++), key);
      }
    }
    
    // The key index k is rebuilt in the same order as during insertion. For each key, four lookups
    // must each return lSize1: key alone, key with value key_k, key+k alone, and key+k with value
    // key.
    long lCountK=0;
    for (String key : utfKeys)
    {
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key, null)));
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key, key + "_" + lCountK)));
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key+lCountK, null)));
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key+lCountK, key)));
      lCountK++;
    }
    //removing keys and values
    lCountK=0;
    for (String key : utfKeys)
    {
      // The count restarts at lSize1 for each key, because every vertex still has this key when
      // its round begins.
      long lcurrentSize = lSize1;
      // Neighbours are fetched again by the "collaborates" label, which the property removals do
      // not change.
      itVertices = v.vertices(dir, new String[]{"collaborates"});
		while (itVertices.hasNext()) {
			OracleVertexBase vFound = (OracleVertexBase) itVertices.next();

			vFound.property(key).remove();
			vFound.property(key + lCountK).remove();
			lcurrentSize--;

			// After the n-th neighbour loses both properties of this key, all four lookups for
			// this key must return lSize1 - n.
			assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key, null)));
			assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key, key + "_" + lCountK)));
			assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key + lCountK, null)));
			assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key + lCountK, key)));
		}
      lCountK++;
    }
    
    lCountK=0;
    //keys should not be available anymore
    for (String key : utfKeys)
    {
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key, null)));
      // The value lookup here always uses suffix 0, while the other lookups use the running index.
      // Every count must be 0 because every property was removed.
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key, key + "_" + 0)));
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key+lCountK, null)));
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(key+lCountK, key)));
      lCountK++;
    }
  }
  
  /**
   * This unit test edits an edge by adding or removing a single UTF character in different UTF-8 languages under the same key and verifies that the key is properly inserted or removed
   * @throws Exception
   */
  public final void testGetEdgesWithUTFCharactersOnKeyValue() throws Exception   
  {
    System.out.println("Testing testGetEdgesWithUTFCharactersOnKeyValue over graph connections (78 vertex, 164 edges) ");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    org.apache.tinkerpop.gremlin.structure.Direction dir = org.apache.tinkerpop.gremlin.structure.Direction.IN; 
    String[] utfKeys = {"Sîne klâwen", "ñoño", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås", "你好", "здравствуйте", "こんにちわ"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    // The TinkerPop 3 direction is converted with castToTinkerpop23Direction for the degree call.
    // The result is the expected number of edges for each key.
    long lSize1 = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), "collaborates") ;
    java.util.Iterator<Edge> itEdges = v.edges(dir, new String[]{"collaborates"});
    while (itEdges.hasNext())
    {
      OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
      long lCountK=0;
      for (String key : utfKeys)
      {
        // For each original edge, one parallel edge is added per key between the same endpoints,
        // with the key as its label. It gets the same two-property pattern as the vertex test, and
        // the index restarts per original edge.
        Edge eNew = m_graph.addEdge(null, e.getOutVertex(), e.getInVertex(), key);
        eNew.property(key, key + "_" + lCountK);
        eNew.property(key+(lCountK++), key);
      }
    }
    
    // Each label/key gets exactly lSize1 new edges, one per original edge, so all four lookups
    // must return lSize1.
    long lCountK=0;
    for (String key : utfKeys)
    {
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, key + "_" + lCountK)));
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key+lCountK, null)));
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key+lCountK, key)));
      lCountK++;
    }
    //removing keys and values
    lCountK=0;
    for (String key : utfKeys)
    {
      long lcurrentSize = lSize1;
      // The edges are selected by the label equal to key. This walks exactly the lSize1 edges
      // created for it and leaves the original "collaborates" edges alone.
      itEdges = v.edges(dir, new String[]{key});//use key to verify in each iteration
      while (itEdges.hasNext())
      {
        OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
        e.property(key).remove();
        e.property(key+lCountK).remove();
        lcurrentSize--;
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, key + "_" + lCountK)));
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key+lCountK, null)));
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key+lCountK, key)));
      }
      lCountK++;
    }
    
    // The edges themselves remain, but with every property removed all lookups must return 0.
    lCountK=0;
    //keys should not be available anymore
    for (String key : utfKeys)
    {
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, null)));
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key, key + "_" + lCountK)));
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key+lCountK, null)));
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(key+lCountK, key)));
      lCountK++;
    }
  }
  
  @Test  
  public final void testGraphQuery() throws Exception 
  {
  }
  
  /**
   * This unit test edits an edge by adding or removing an UTF key with a single UTF character, in different UTF-8 languages per loop, and verifies that the keys are properly inserted or removed
   * @throws Exception
   */
  public final void testGetEdgesWithUTFCharactersOnKeys() throws Exception    
  {
    System.out.println("Testing testGetEdgesWithUTFCharactersOnKeys over graph connections (78 vertex, 164 edges) ");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    org.apache.tinkerpop.gremlin.structure.Direction dir = org.apache.tinkerpop.gremlin.structure.Direction.IN;
    String[] utfKeys = {"Sîne klâwen", "ñoño", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås", "你好", "здравствуйте", "こんにちわ"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    long lSize1 = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), "collaborates");
    // Expected total for the multi-key lookup: one new edge per key per original edge. For
    // example, a degree of 4 with 9 keys gives 36.
    long lSize2 = lSize1 * utfKeys.length;
    java.util.Iterator<Edge> itEdges = v.edges(dir, new String[]{"collaborates"});
    long lCount = 0; 
    long lCountE = 0;
    while (itEdges.hasNext())
    {
      OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
      lCountE++;
      for (String key : utfKeys)
      {
        Edge eNew = m_graph.addEdge(null, e.getOutVertex(), e.getInVertex(), key);
        // The index runs across all edges and keys, so every value is unique. Each new edge is
        // printed to stderr.
        eNew.property(key, key + "_" + lCount++);
        System.err.println(eNew);
      }
    }
    // Confirms the iterator yielded exactly as many edges as getDegree reported.
    assertEquals(lCountE, lSize1);
    // Looking up all keys at once must return every new edge, since each carries exactly one of
    // the keys.
    assertEquals(lSize2, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(utfKeys)));
    for (String key : utfKeys)
    {
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(new String[] { key })));
    }
    
    for (String keys : utfKeys)
    {
      long lcurrentSize = lSize1;
      // Edges are taken by the label equal to this key. Each removal lowers both the count for
      // this key and the running total for all keys by one.
      itEdges = v.edges(dir, new String[]{keys});
      while (itEdges.hasNext())
      {
        OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
        lcurrentSize--; 
        lSize2--; 
        e.property(keys).remove();
        // The Iterable result is turned into an iterator before being counted here, unlike the
        // earlier checks.
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(new String[] { keys }).iterator()));

        assertEquals(lSize2, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(utfKeys).iterator()));
        
      }
    }
    for (String key : utfKeys)
    {
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(new String[] { key }).iterator()));
    }
    assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getEdges(utfKeys).iterator()));
  }

  
  /**
   * This unit test edits a vertex by adding or removing an UTF key with a single UTF character, in different UTF-8 languages per loop, and verifies that the key is properly inserted or removed
   * @throws Exception
   */
  public final void testGetVerticesWithUTFCharactersOnKeys() throws Exception    
  {
    System.out.println("Testing testGetVerticesWithUTFCharactersOnKeys over graph connections (78 vertex, 164 edges) ");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    org.apache.tinkerpop.gremlin.structure.Direction dir = org.apache.tinkerpop.gremlin.structure.Direction.IN;
    String[] utfKeys = {"Sîne klâwen", "ñoño", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås", "你好", "здравствуйте", "こんにちわ"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    // Counts the incoming "collaborates" neighbours by draining one iterator, giving the expected
    // match count per key.
    long lSize1 = OraclePropertyGraphUtilsBase.size(v.vertices(dir, new String[]{"collaborates"}));
    java.util.Iterator<Vertex> itVertices = v.vertices(dir, new String[]{"collaborates"});
    long lCount = 0; 
    while (itVertices.hasNext())
    {
      OracleVertexBase vFound = (OracleVertexBase)itVertices.next();
      for (String key : utfKeys)
      {
        // Every neighbour receives all 9 keys with unique values from the shared counter.
        vFound.property(key, key + "_" + lCount++);
      }
    }
    assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(utfKeys)));
    for (String key : utfKeys)
    {
      assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(new String[] { key })));
    }
    
    long lCountKeys = 0;
    // Reset to lSize1 at the start of each key's round. Every neighbour still holds this key until
    // the round's removals begin.
    long lcurrentSize = lSize1;
    for (String keys : utfKeys)
    {
      lcurrentSize = lSize1;
      itVertices = v.vertices(dir, new String[]{"collaborates"});
      while (itVertices.hasNext())
      {
        OracleVertexBase vFound = (OracleVertexBase)itVertices.next();
        lcurrentSize--;
        vFound.property(keys).remove();
        assertEquals(lcurrentSize, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(new String[] { keys })));
      }
      
      // The all-keys lookup is checked only while lCountKeys < 7, which with 9 keys means after
      // each of the first 6 rounds. The checks after rounds 7 to 9 are skipped.
      if (++lCountKeys < utfKeys.length-2)
      {
        assertEquals(lSize1, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(utfKeys)));
      }
    }
    
    for (String key : utfKeys)
    {
      assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(new String[] { key })));
    }
    // Every key has been removed from every neighbour, so both the per-key and the all-keys
    // lookups must be empty.
    assertEquals(0L, OraclePropertyGraphUtilsBase.size(m_graph.getVertices(utfKeys)));
  }
  
  /**
   * This unit test edits an edge by adding or removing an UTF key with a single UTF character, in different UTF-8 languages per loop, and verifies that the keys are properly inserted or removed. The results are retrieve using partitioning.
   * @throws Exception
   */
  public final void testGetEdgesPartitionedWithUTFCharactersOnKeys() throws Exception    
  {
    System.out.println("Testing testGetEdgesPartitionedWithUTFCharactersOnKeys over graph connections (78 vertex, 164 edges) ");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    org.apache.tinkerpop.gremlin.structure.Direction dir = org.apache.tinkerpop.gremlin.structure.Direction.IN;
    String[] utfKeys = {"Sîne klâwen", "ñoño", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås", "你好", "здравствуйте", "こんにちわ"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    long lSize1 = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(dir), "collaborates");
    // Starting total for the all-keys partitioned check: one new edge per key per original edge.
    long lSize2 = lSize1 * utfKeys.length;
    java.util.Iterator<Edge> itEdges = v.edges(dir, new String[]{"collaborates"});
    long lCount = 0; 
    while (itEdges.hasNext())
    {
      OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
      for (String key : utfKeys)
      {
        Edge eNew = m_graph.addEdge(null, e.getOutVertex(), e.getInVertex(), key);
        eNew.property(key, key + "_" + lCount++);
      }
    }
    // The new edges are committed before the first partitioned evaluation.
    m_graph.commit();
    evalGetEdgesPartitionedWithKeys(lSize2, utfKeys);
    for (String key : utfKeys)
      evalGetEdgesPartitionedWithKeys(lSize1, new String[] { key });
    

    // The per-key count restarts at lSize1 for each key. lSize2 keeps falling across all keys
    // until it reaches 0.
    long lcurrentSize = lSize1;
    for (String keys : utfKeys)
    {
      lcurrentSize = lSize1;
      itEdges = v.edges(dir, new String[]{keys});
      while (itEdges.hasNext())
      {
        OracleEdgeBase e = (OracleEdgeBase)itEdges.next();
        lcurrentSize--; 
        lSize2--; 
        e.property(keys).remove();
        // Each removal is committed before both partitioned checks run: one for this key alone,
        // and one for the full key set.
        m_graph.commit();
        evalGetEdgesPartitionedWithKeys(lcurrentSize, new String[] { keys });
        evalGetEdgesPartitionedWithKeys(lSize2, utfKeys);
      }
    }
    
    for (String key : utfKeys)
    {
      evalGetEdgesPartitionedWithKeys(0L, new String[] { key });
    }
    // Every new edge has lost its only UTF property, so the partitioned all-keys evaluation
    // expects 0.
    evalGetEdgesPartitionedWithKeys(0L, utfKeys);
  }
  
  /**
   * This unit test edits an vertex by adding or removing an UTF key with a single UTF character, in different UTF-8 languages per loop, and verifies that the keys are properly inserted or removed. The results are retrieve using partitioning.
   * @throws Exception
   */
  public final void testGetVerticesPartitionedWithUTFCharactersOnKeys() throws Exception    
  {
    System.out.println("Testing testGetVerticesPartitionedWithUTFCharactersOnKeys over graph connections (78 vertex, 164 edges) ");
    String graphName = "testUtf8";
    System.out.println("Creating Oracle property graph instance...");
    String PROPERTIES_FILENAME = m_szDirBase + "connections";
    m_graph =generateGraph(PROPERTIES_FILENAME, graphName);
    org.apache.tinkerpop.gremlin.structure.Direction dir = org.apache.tinkerpop.gremlin.structure.Direction.IN;
    String[] utfKeys = {"Sîne klâwen", "ñoño", "heiße", "çava", "Saint-Martín-d'Hères", "Köla-Aspås", "你好", "здравствуйте", "こんにちわ"};
    OracleVertexBase v = (OracleVertexBase)m_graph.getVertex(1l);
    // Drains one iterator to count the neighbours, then reopens it to set the properties.
    long lSize1 = OraclePropertyGraphUtilsBase.size(v.vertices(dir, new String[]{"collaborates"}));
    java.util.Iterator<Vertex> itVertices = v.vertices(dir, new String[]{"collaborates"});
    long lCount = 0; 
    while (itVertices.hasNext())
    {
      OracleVertexBase vFound = (OracleVertexBase)itVertices.next();
      for (String key : utfKeys)
      {
        vFound.property(key, key + "_" + lCount++);
      }
    }
    // The added properties are committed before the first partitioned checks.
    m_graph.commit();
    // Each neighbour carries all 9 keys, so the all-keys check and each single-key check expect
    // lSize1.
    evalGetVerticesPartitionedWithKeys(lSize1, utfKeys);
    for (String key : utfKeys)
      evalGetVerticesPartitionedWithKeys(lSize1, new String[] { key });
    
    long lCountKeys = 0;
    long lcurrentSize = lSize1;
    for (String keys : utfKeys)
    {
      lcurrentSize = lSize1;
      itVertices = v.vertices(dir, new String[]{"collaborates"});
      while (itVertices.hasNext())
      {
        OracleVertexBase vFound = (OracleVertexBase)itVertices.next();
        lcurrentSize--; 
        vFound.property(keys).remove();
        // Committed after every removal, so the partitioned check for this key sees the count fall
        // by one each time.
        m_graph.commit();
        evalGetVerticesPartitionedWithKeys(lcurrentSize, new String[] { keys });
      }
      // As in the non-partitioned vertex test, the all-keys check runs only after the first 6 of
      // the 9 rounds.
      if (++lCountKeys < utfKeys.length-2)
      {
        evalGetVerticesPartitionedWithKeys(lSize1, utfKeys);

      }
    }
    // A final commit precedes the zero checks, even though each removal was already committed.
    m_graph.commit();
    
    for (String key : utfKeys)
    {
      evalGetVerticesPartitionedWithKeys(0L, new String[] { key });
    }
    evalGetVerticesPartitionedWithKeys(0L, utfKeys);
    
    
  }
}

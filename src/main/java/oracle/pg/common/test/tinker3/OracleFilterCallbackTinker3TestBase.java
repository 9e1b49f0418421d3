/*
 * Checks that vertex and edge filter callbacks narrow graph scans to the expected elements, over
 * data sets that a subclass loads through generateGraph. Each test loads a graph into m_graph and
 * confirms the full element count. It then filters twice: once by passing a callback to a single
 * getVertices or getEdges call, and once by installing the callback on the graph. Finally it
 * clears the callback and confirms the full count comes back. Subclasses also supply
 * partition-based checks that run while a callback is installed, and a tearDown that TestCase runs
 * after each test method.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.TestCase;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

import org.junit.Test;

public abstract class  OracleFilterCallbackTinker3TestBase extends TestCase
{
  /**
   * Each test sets this anew from generateGraph, and each test sets any callback it installed back
   * to null before its final full-count checks.
   */
  protected  OraclePropertyGraphBase m_graph = null; 
  
  /**
   * Logger and cached debug flag, both set once in the static block when the class loads.
   */
  static SimpleLog ms_log;
  static boolean ms_bDebug;

  static {
    ms_log = SimpleLog.getLog(OracleFilterCallbackTinker3TestBase.class);
    ms_bDebug = ms_log.isDebugEnabled();
  }

  
	/**
	 * Joined directly to each data set name with no separator added, so the prefix needs to end
	 * with a path separator.
	 */
	protected String m_szDirBase = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
	
  /**
   * Builds the graph from the data at szPath under the name szName; every test calls it only after
   * setting opg.clearGraph.
   */
  protected abstract OraclePropertyGraphBase generateGraph(String szPath, String szName);
  protected abstract void tearDown();
	/**
	 * Called while a callback is installed, with the number of elements the callback keeps and the
	 * total in the graph, for example 13 and 141411 for the people data.
	 */
	protected abstract void validateVerticesUsingPartitions(OraclePropertyGraphBase ds, long expectedCount, long totalCount)  throws Exception;
	protected abstract void validateEdgesUsingPartitions(OraclePropertyGraphBase ds, long expectedCount, long totalCount);
  

  @Test
  public final void testFilterCallbackVerticesAndEdgesPeople() throws Exception
  {
      // ========================================================
      // Create the graph from its test data
      // ========================================================
    System.setProperty("opg.clearGraph", "true");
    // opg.clearGraph was set just above as a system property, before generation; it is JVM-wide
    // and stays set for every later test in the same JVM.
    m_graph = generateGraph(m_szDirBase +"people_2015_01_05", "people_2015_01_05");
    System.out.println("Testing testFilterCallbackVerticesAndEdgesPeople people (141411 vertex, 141409 edges)");
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 141411);

    // The timing covers only the per-call filtered scan and the counting of its results.
    long lStartTime = System.currentTimeMillis();
    VertexFilterCallback vfc = new PeopleVertexFilterCallback();
    // With the callback passed per call, only the 13 vertices whose cc is SM01 remain; the
    // String[] cast picks the array overload for the null argument.
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices((String[]) null, vfc)), 13);
    System.out.println("getVertices () using  VertexFilterCallback in (ms) " +
      (System.currentTimeMillis() - lStartTime));
    // With the same callback installed on the graph, the plain getVertices call must also give 13,
    // and the partition check runs while it is still installed.
    m_graph.setVertexFilterCallback(vfc);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 13);    
    validateVerticesUsingPartitions(m_graph,13,141411);

    // Clearing the callback must bring back all 141411 vertices, both from the plain call and when
    // a null callback is passed explicitly.
    m_graph.setVertexFilterCallback(null);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 141411);    
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices((String[]) null, null)), 141411);        
    
  }  

  @Test
  public final void testFilterCallbackVerticesConnection()
  {
      // ========================================================
      // Create the graph from its test data
      // ========================================================
      try
      {
      System.setProperty("opg.clearGraph", "true");
      m_graph = generateGraph(m_szDirBase +"connections", "connections");
      System.out.println("Testing testFilterCallbackVerticesConnection connection (78 vertex, 164 edges)");
      assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 78);
      assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges()), 164);      
      // Splits every vertex by in-degree using the same threshold as the two callbacks: a vertex
      // with degree 4 goes to LS and one with degree 5 goes to LG, so each vertex lands in exactly
      // one set and the sizes add up to 78.
      Set<OracleVertexBase> verticesInDegreeLS = new HashSet<OracleVertexBase>();
      Set<OracleVertexBase> verticesInDegreeLG =  new HashSet<OracleVertexBase>();
      Iterator<Vertex> iter = m_graph.getVertices().iterator();
      while (iter.hasNext())
      {
          OracleVertexBase v = (OracleVertexBase)iter.next();
          long degree = v.getDegree(Direction.IN,(String[]) null);
          if (degree<5)
              verticesInDegreeLS.add(v);
          else
              verticesInDegreeLG.add(v);
      }
      long size1 = verticesInDegreeLS.size();
      long size2 = verticesInDegreeLG.size();
      System.out.println("verticesInDegreeLS: size = " + size1);
      System.out.println("verticesInDegreeLG: size = " + size2);
      assertEquals(size1+size2,78);
      
      // Each filtered scan removes what it returns from its set, so an empty set afterwards shows
      // the filter returned every vertex of that partition; this relies on vertices from separate
      // scans comparing equal in the HashSet.
      long lStartTime = System.currentTimeMillis();
      
      VertexFilterCallback vfc1 = new ConnectionVertexFilterCallbackInDegreeLS();
      iter = m_graph.getVertices((String[]) null,vfc1).iterator();
      while (iter.hasNext())
      {
          Vertex v = (Vertex)iter.next();
          verticesInDegreeLS.remove(v);
      }
      VertexFilterCallback vfc2 = new ConnectionVertexFilterCallbackInDegreeLG();
      iter = m_graph.getVertices((String[]) null,vfc2).iterator();
      while (iter.hasNext())
      {
          Vertex v = (Vertex)iter.next();
          verticesInDegreeLG.remove(v);
      }
      
      assertEquals(verticesInDegreeLS.size(),0);
      assertEquals(verticesInDegreeLG.size(),0);
      System.out.println("getVertices () using VertexFilterCallback in (ms) " +
              (System.currentTimeMillis() - lStartTime));
      }
      catch (Exception e)
      {
          // Any failure, including checked exceptions from loading, is printed and rethrown
          // unchecked, because this test declares no throws clause.
          e.printStackTrace();
          throw new RuntimeException(e);
      }
  }  

  
  /**
   * Keeps vertices with an in-degree below 5, counting incoming edges with the null label array,
   * and is the exact complement of the LG callback.
   */
  public static class ConnectionVertexFilterCallbackInDegreeLS implements VertexFilterCallback
  {
	  ConnectionVertexFilterCallbackInDegreeLS()
	  {
	  }

	@Override
	public boolean keepVertex(OracleVertexBase v) {
        long degree = v.getDegree(Direction.IN,(String[]) null);
        if (degree<5)
            return true;
        else
            return false;
	}
  }

  /**
   * Keeps vertices with an in-degree of 5 or more, so together with the LS callback every vertex
   * is kept by exactly one of the two.
   */
  public static class ConnectionVertexFilterCallbackInDegreeLG implements VertexFilterCallback
  {
	  ConnectionVertexFilterCallbackInDegreeLG()
	  {
	  }

	@Override
	public boolean keepVertex(OracleVertexBase v) {
        long degree = v.getDegree(Direction.IN,(String[]) null);
        if (degree>=5)
            return true;
        else
            return false;
	}
  }

  /**
   * Keeps a vertex only when its cc property equals SM01; a missing cc rejects the vertex, and a
   * non-String value under cc would throw ClassCastException from the cast.
   */
  public static class PeopleVertexFilterCallback implements VertexFilterCallback
  {
	@Override
	public boolean keepVertex(OracleVertexBase v) {
	  String cc = (String)v.getProperty("cc");
	  if (cc!=null && cc.equals("SM01"))
	    return true;
	  else
	    return false;
    }
  }
  
  @Test
  public final void testFilterCallbackVerticesAndEdgesInfobox() throws Exception
  {
    // ========================================================
    // Create the graph from its test data
    // ========================================================
    System.setProperty("opg.clearGraph", "true");
    System.out.println("Testing testFilterCallbackVerticesAndEdgesInfobox over graph infobox (48,293 vertex, 48,292 edges)... ");
    m_graph = generateGraph(m_szDirBase +"infobox", "infobox");

    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 48293);

    long lStartTime = System.currentTimeMillis();
    // Out of 48293 infobox vertices, only one, whose rdfs:label is churchmanship, passes this
    // filter.
    VertexFilterCallback vfc = new InfoboxVertexFilterCallback();
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices((String[]) null, vfc)), 1);
    System.out.println("getVertices () using  VertexFilterCallback in (ms) " +
      (System.currentTimeMillis() - lStartTime));
    m_graph.setVertexFilterCallback(vfc);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 1);    
    validateVerticesUsingPartitions(m_graph,1,48293);

    m_graph.setVertexFilterCallback(null);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices()), 48293);    
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices((String[]) null, null)), 48293);        
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges()), 48292);
    
    lStartTime = System.currentTimeMillis();
    // Edges go through the same per-call, installed and cleared sequence as the vertices,
    // expecting 372 of 48292 edges.
    EdgeFilterCallback efc = new InfoboxEdgeFilterCallback();
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges((String[]) null, efc)), 372);
    System.out.println("getEdges () using EdgeFilterCallback in (ms) " +
      (System.currentTimeMillis() - lStartTime));    
    m_graph.setEdgeFilterCallback(efc);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges()), 372);    
    validateEdgesUsingPartitions(m_graph,372,48292);
    
    m_graph.setEdgeFilterCallback(null);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges()), 48292);    
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges((String[]) null, null)), 48292);        
  }

    /**
     * Uses the same null and cast handling as the people filter, but matches on rdfs:label.
     */
    public static class InfoboxVertexFilterCallback implements VertexFilterCallback
  {
	@Override
	public boolean keepVertex(OracleVertexBase v) {
	  String label = (String)v.getProperty("rdfs:label");
	  if (label!=null && label.equals("churchmanship"))
	    return true;
	  else
	    return false;
    }
  }
  
    /**
     * Keeps edges whose title equals Product Manager; an edge with no title is dropped.
     */
    public static class InfoboxEdgeFilterCallback implements EdgeFilterCallback
  {
	  @Override
	  public boolean keepEdge(OracleEdgeBase e) {
	    String title = (String)e.getProperty("title");
	    if (title!=null && title.equals("Product Manager"))
	      return true;
	    else
	      return false;
	  }
  }

}

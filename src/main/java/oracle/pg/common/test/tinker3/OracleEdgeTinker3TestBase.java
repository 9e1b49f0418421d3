/*
 * A JUnit base class that checks edge behaviour of a property graph loaded from the shared
 * "connections" dataset: endpoint accessors, label filtering, removal, and empty or null labels.
 * Each test sets the opg.clearGraph system property, then calls the abstract generateGraph with
 * the directory base plus "connections", and stores the result in m_graph. Subclasses supply the
 * graph backend through generateGraph and cleanup through tearDown. The tests walk the incident
 * edges of vertex 1 and of a vertex found by its name property, and compare counts with fixed
 * figures from that dataset. Removal tests keep running counters that must match countEdges and
 * getDegree after every delete.
 */
package oracle.pg.common.test.tinker3;

import java.util.Iterator;

import junit.framework.TestCase;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;

public abstract class OracleEdgeTinker3TestBase extends TestCase {
  
  /**
   * Reassigned by every test from generateGraph, so each test works on its own freshly loaded
   * graph rather than on one left by an earlier test.
   */
  protected OraclePropertyGraphBase m_graph = null;
  
  static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeTinker3TestBase.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Joined to the dataset name with no separator added, so any separator must already be part of
   * this prefix.
   */
  protected String m_szDirBase = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
    
  /**
   * Must return the graph loaded from the given file path prefix under the given name; every
   * expected count below depends on that data.
   */
  protected abstract OraclePropertyGraphBase generateGraph(String szFilePath, String szName);
  /**
   * JUnit runs this after each test method.
   */
  protected abstract void tearDown();

  /**
   * Checks that the old accessors (getInVertex, getOutVertex) and the TinkerPop ones (inVertex,
   * outVertex) agree and point back at the vertex whose edges are being walked.
   */
  public final void testGetInOutVertex() throws InterruptedException {
    System.out.println("Testing testGetInOutVertex over graph connections (78 vertex, 164 edges)");
	// Set before each generateGraph call so that any code reading it while the graph loads sees
	// true.
	System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(m_szDirBase + "connections","connections");
    
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1L);
    // A null label array applies no label filter, so every incoming edge is returned; the count
    // below confirms this against the 18 expected.
    Iterator<Edge> itEdges = v.edges(Direction.IN, (String[])null);
    long lCount =0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getInVertex(),v);
    	assertEquals(edge.inVertex(), v);
    	assertEquals(edge.inVertex(), edge.getInVertex());
    	lCount += 1;
    }
    assertEquals(lCount,18);
    itEdges = v.edges(Direction.OUT, (String[])null);
    lCount =0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getOutVertex(),v);
    	assertEquals(edge.outVertex(), v);
    	assertEquals(edge.outVertex(), edge.getOutVertex());
    	lCount += 1;
    }
    assertEquals(lCount,20);
    
    // Uses the first vertex whose name property matches; the test needs at least one match or
    // next() fails.
    v = (OracleVertexBase) m_graph.getVertices("name", "Hillary Clinton").iterator().next();
    itEdges = v.edges(Direction.IN, (String[])null);
    lCount = 0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getInVertex(),v);
    	assertEquals(edge.inVertex(), v);
    	assertEquals(edge.inVertex(), edge.getInVertex());
    	lCount += 1;
    }
    assertEquals(lCount,5);
    itEdges = v.edges(Direction.OUT, (String[])null);
    lCount =0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getOutVertex(),v);
    	assertEquals(edge.outVertex(), v);
    	assertEquals(edge.outVertex(), edge.getOutVertex());
    	lCount += 1;
    }
    assertEquals(lCount,4);
  }
  
  /**
   * Same walk as testGetInOutVertex, but compares the stored endpoint IDs with v.id() instead of
   * comparing vertex objects.
   */
  public final void testGetInOutVertexID() throws InterruptedException {
	System.out.println("Testing testGetInOutVertexID over graph connections (78 vertex, 164 edges)");
	System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(m_szDirBase + "connections","connections");
    
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1L);
    Iterator<Edge> itEdges = v.edges(Direction.IN, (String[])null);
    long lCount =0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getInVertexID(),v.id());
    	lCount += 1;
    }
    assertEquals(lCount,18);
    itEdges = v.edges(Direction.OUT, (String[])null);
    lCount =0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getOutVertexID(),v.id());
    	lCount += 1;
    }
    assertEquals(lCount,20);
    
    v = (OracleVertexBase) m_graph.getVertices("name", "Hillary Clinton").iterator().next();
    itEdges = v.edges(Direction.IN, (String[])null);
    lCount = 0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getInVertexID(),v.id());
    	lCount += 1;
    }
    assertEquals(lCount,5);
    itEdges = v.edges(Direction.OUT, (String[])null);
    lCount =0;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	assertEquals(edge.getOutVertexID(),v.id());
    	lCount += 1;
    }
    assertEquals(lCount,4);
  }
  
  /**
   * Removes every incident edge of two vertices one at a time, checking after each removal that
   * the graph edge count and the vertex degree in that direction each drop by exactly one.
   */
  public final void testRemoveEdge() throws InterruptedException {
	  
	System.out.println("Testing testRemoveEdge over graph connections (78 vertex, 164 edges)");
	System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(m_szDirBase + "connections","connections");
    
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1L);
    Iterator<Edge> itEdges = v.edges(Direction.IN, (String[])null);
    // Starting degree is read from the graph so the counter tracks the real in-degree; getDegree
    // takes the older direction type, hence the cast.
    long lSize = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN), (String[])null);
    long lSizeEdges = m_graph.countEdges();
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	edge.remove();
    	// A removed edge must no longer be found by its ID.
    	assertFalse(m_graph.getEdge(edge.id()) != null);
    	lSizeEdges--;
    	assertEquals(m_graph.countEdges(),lSizeEdges);
    	lSize--;
    	assertEquals(v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN), (String[])null),lSize);
    }
    itEdges = v.edges(Direction.OUT, (String[])null);
    // The out-degree of vertex 1 is fixed at the dataset figure of 20 (as in testGetInOutVertex)
    // instead of being read from the graph. If countEdges starts at 164, the counter goes 164 →
    // 146 after the in-edges and → 126 after the out-edges.
    lSize = 20;
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	edge.remove();
    	lSizeEdges--;
    	assertEquals(m_graph.countEdges(),lSizeEdges);
    	lSize--;
    	assertEquals(v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT), (String[])null),lSize);
    }
    
    v = (OracleVertexBase) m_graph.getVertices("name", "Hillary Clinton").iterator().next();
    itEdges = v.edges(Direction.IN, (String[])null);
    // Read again from the graph rather than taken from the earlier figures of 5 and 4, because
    // edges linking this vertex to vertex 1 may already have been removed above.
    lSize = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN), (String[])null);
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	edge.remove();
    	lSizeEdges--;
    	assertEquals(m_graph.countEdges(),lSizeEdges);
    	lSize--;
    	assertEquals(v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN), (String[])null),lSize);
    }
    itEdges = v.edges(Direction.OUT, (String[])null);
    lSize = v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT), (String[])null);
    while (itEdges.hasNext())
    {
    	OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    	edge.remove();
    	lSizeEdges--;
    	assertEquals(m_graph.countEdges(),lSizeEdges);
    	lSize--;
    	assertEquals(v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.OUT), (String[])null),lSize);
    }
  }
  
  /**
   * Filters incident edges by one label at a time, and checks that every returned edge carries
   * that label and that each label has its expected count.
   */
  public final void testlabel() throws InterruptedException {
	System.out.println("Testing testlabel over graph connections (78 vertex, 164 edges)");
	System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(m_szDirBase + "connections","connections");
    
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1L);
    String[] labels = new String[]{"feuds","collaborates","admires"};
    // Incoming counts 5 + 10 + 3 = 18 cover the whole in-degree of vertex 1.
    int[] size = new int[]{5,10,3};
   
    for (int idx=0; idx< labels.length; idx++)
    {
    	String[] vLabels = new String[1];
    	vLabels[0] = labels[idx];
    	int iCount=0;
    	Iterator<Edge> itEdges = v.edges(Direction.IN, vLabels);
    	while (itEdges.hasNext()) {
    		OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    		assertEquals(labels[idx],edge.label());
    		if (labels[idx].equals(edge.label()))
    			iCount++;
    	}
    	assertEquals(size[idx],iCount);
    }
    
    labels = new String[]{"feuds","collaborates","admires"};
    // Outgoing counts 5 + 10 + 4 = 19 while the out-degree is 20, so one outgoing edge carries a
    // label outside these three.
    size = new int[]{5,10,4};
      
    for (int idx=0; idx< labels.length; idx++)
    {
    	String[] vLabels = new String[1];
    	vLabels[0] = labels[idx];
    	int iCount=0;
    	Iterator<Edge> itEdges = v.edges(Direction.OUT, vLabels);
    	while (itEdges.hasNext()) {
    		OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    		assertEquals(labels[idx],edge.label());
    		if (labels[idx].equals(edge.label()))
    			iCount++;
    	}
    	assertEquals(size[idx],iCount);
    }
  }
  
  /**
   * Adds, for each of the 10 incoming "collaborates" edges, a parallel edge with the same
   * endpoints and an empty label, then checks that the empty label works as a filter of its own.
   */
  public final void testEmptyLabel() throws InterruptedException {
	System.out.println("Testing testEmptyLabel over graph connections (78 vertex, 164 edges)");
	System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(m_szDirBase + "connections","connections");
    
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1L);
    Iterator<Edge> edges = v.edges(Direction.IN, new String[]{"collaborates"});
    while (edges.hasNext())
    {
    	Edge e = edges.next();
    	// A null ID leaves the choice of ID to the graph; the endpoints keep the copy pointing
    	// into v.
    	m_graph.addEdge(null,(OracleVertexBase) e.outVertex(),(OracleVertexBase) e.inVertex(),"");	
    }
    
    String[] labels = new String[]{"feuds","collaborates","admires",""};
    // The empty-label count equals the 10 "collaborates" edges that were copied.
    int[] size = new int[]{5,10,3,10};
   
    for (int idx=0; idx< labels.length; idx++)
    {
    	String[] vLabels = new String[1];
    	vLabels[0] = labels[idx];
    	int iCount=0;
    	Iterator<Edge> itEdges = v.edges(Direction.IN, vLabels);
    	while (itEdges.hasNext()) {
    		OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    		assertEquals(labels[idx],edge.label());
    		if (labels[idx].equals(edge.label()))
    			iCount++;
    	}
    	assertEquals(size[idx],iCount);
    }
    
    labels = new String[]{"feuds","collaborates","admires",""};
    // None of the copies leave v, so the outgoing empty-label count is 0.
    size = new int[]{5,10,4,0};
      
    for (int idx=0; idx< labels.length; idx++)
    {
    	String[] vLabels = new String[1];
    	vLabels[0] = labels[idx];
    	int iCount=0;
    	Iterator<Edge> itEdges = v.edges(Direction.OUT, vLabels);
    	while (itEdges.hasNext()) {
    		OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    		assertEquals(labels[idx],edge.label());
    		if (labels[idx].equals(edge.label()))
    			iCount++;
    	}
    	assertEquals(size[idx],iCount);
    }
    
    int iCount = 0;
    Iterator<Edge> itEdges = v.edges(Direction.IN, new String[]{""});
	while (itEdges.hasNext())
	{
	  OracleEdgeBase e = (OracleEdgeBase) itEdges.next();
	  assertEquals("",e.label());
	  assertEquals(e,m_graph.getEdge(e.id()));
	  // toString shows the label between "=[" and "]=>", so an empty label gives "=[]=>".
	  assertTrue(e.toString().contains("=[]=>"));
	  if (e.toString().contains("=[]=>"))
		  iCount++;
	}
	assertEquals(10,iCount);
	
	// A second pass is needed because the first one only counted; this one deletes each
	// empty-label edge, after which the in-degree filtered by "" must be 0.
	itEdges = v.edges(Direction.IN, new String[]{""});
	while (itEdges.hasNext())
	{
	  OracleEdgeBase e = (OracleEdgeBase) itEdges.next();
	  assertEquals("",e.label());
	  assertEquals(e,m_graph.getEdge(e.id()));
	  e.remove();
	}
	assertEquals(0,(long)v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN), ""));
  }
  
  /**
   * For each of the 10 incoming "collaborates" edges, adds one parallel edge with a null label and
   * one with an empty label. Checks that the two stay distinct in lookup, toString, counting and
   * filtering.
   */
  public final void testNullLabel() throws InterruptedException {
	System.out.println("Testing testNullLabel over graph connections (78 vertex, 164 edges)");
	System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(m_szDirBase + "connections","connections");
    
    OracleVertexBase v = (OracleVertexBase) m_graph.getVertex(1L);
    // Taken before the additions so the final total can be checked against exactly 20 new edges.
    long lESize = m_graph.countEdges();
    Iterator<Edge> edges = v.edges(Direction.IN, new String[]{"collaborates"});
    while (edges.hasNext())
    {
    	Edge e = edges.next();
    	m_graph.addEdge(null,(OracleVertexBase) e.outVertex(),(OracleVertexBase) e.inVertex(),null);
    	m_graph.addEdge(null,(OracleVertexBase) e.outVertex(),(OracleVertexBase) e.inVertex(),"");
    }
    
    // Scans every edge in the graph, not only those of v, so the expected 10 of each kind also
    // shows the loaded dataset held no null or empty labels.
    edges = m_graph.edges();
    long lENullSize = 0;
    long lEmptySize =0;
    while (edges.hasNext())
    {
    	Edge edge = edges.next();
    	if (edge.label() == null)
    	{
    		assertEquals(null,edge.label());
    		assertEquals(edge,m_graph.getEdge(edge.id()));
    		// A null label is shown as "=[NULL]=>", unlike the "=[]=>" of an empty label.
    		assertTrue(edge.toString().contains("=[NULL]=>"));
    		if (edge.toString().contains("=[NULL]=>"))
    			lENullSize++;	
    	}
    	else if (edge.label().equals(""))
    	{
    		assertEquals("",edge.label());
    		assertEquals(edge,m_graph.getEdge(edge.id()));
    		assertTrue(edge.toString().contains("=[]=>"));
    		if (edge.toString().contains("=[]=>"))
    				lEmptySize++;		
    	}
    }
    assertEquals(10,lENullSize);
    assertEquals(10,lEmptySize);
    
    assertEquals(lESize + lENullSize + lEmptySize, m_graph.countEdges());
    
    String[] labels = new String[]{"feuds","collaborates","admires","",null};
    // A null entry in the filter array selects the null-label edges, 10 of them, separately from
    // the 10 empty-label edges.
    int[] size = new int[]{5,10,3,10,10};
   
    for (int idx=0; idx< labels.length; idx++)
    {
    	String[] vLabels = new String[1];
    	vLabels[0] = labels[idx];
    	int iCount=0;
    	Iterator<Edge> itEdges = v.edges(Direction.IN, vLabels);
    	while (itEdges.hasNext()) {
    		OracleEdgeBase edge = (OracleEdgeBase) itEdges.next();
    		assertEquals(labels[idx],edge.label());
    		// The null comparison comes first, so a null filter matching a null label is counted
    		// without calling equals on null.
    		if ((labels[idx]==null && edge.label() == null) || labels[idx].equals(edge.label()))
    			iCount++;
    	}
    	assertEquals(size[idx],iCount);
    }
    
    int iCount = 0;
    Iterator<Edge> itEdges = v.edges(Direction.IN, new String[]{null});
	while (itEdges.hasNext())
	{
	  OracleEdgeBase e = (OracleEdgeBase) itEdges.next();
	  assertEquals(null,e.label());
	  assertEquals(e,m_graph.getEdge(e.id()));
	  assertTrue(e.toString().contains("=[NULL]=>"));
	  if (e.toString().contains("=[NULL]=>"))
		  iCount++;
	}
	assertEquals(10,iCount);
	
	// Deletes the null-label edges in a separate pass after counting, then expects an in-degree of
	// 0 for the null label.
	itEdges = v.edges(Direction.IN, new String[]{null});
	while (itEdges.hasNext())
	{
	  OracleEdgeBase e = (OracleEdgeBase) itEdges.next();
	  assertEquals(null,e.label());
	  assertEquals(e,m_graph.getEdge(e.id()));
	  e.remove();
	}
	// Casting null to String makes the varargs call pass a one-element array holding null, rather
	// than a null array that would mean no filter.
	assertEquals(0,(long)v.getDegree(OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(Direction.IN), (String)null));
  }
}

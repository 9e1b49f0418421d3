/*
 * Checks bulk attribute add and remove driven by op callbacks, which pick elements through needOp
 * and supply the key and value through getAttributeKeyName and getAttributeKeyValue. Both tests
 * load the people data through a subclass's generateGraph and confirm that no vertex has a country
 * yet. They then add country to the 13 SM01 vertices and weight-2 to every edge, checking the
 * results with property lookups. The removal test goes on to strip country from the Mexico
 * vertices and weight-2 from all edges.
 */
package oracle.pg.common.test.tinker3;

import junit.framework.TestCase;

import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;

import org.junit.Test;

public abstract class  OracleOpCallbacksTinker3TestBase extends TestCase
{
  static SimpleLog ms_log;
  static boolean ms_bDebug;
  static {
    ms_log = SimpleLog.getLog(OracleOpCallbacksTinker3TestBase.class);
    ms_bDebug = ms_log.isDebugEnabled();
  }

  /**
   * Each test assigns this from generateGraph; TestCase runs the subclass's tearDown after each
   * test method.
   */
  protected OraclePropertyGraphBase m_graph;
  
  protected abstract OraclePropertyGraphBase generateGraph(String szPath, String szName);

  protected abstract void tearDown();
  
  @Test
  public final void testAddAtributeToAllVerticesAndEdges() throws Exception
  {
      // ========================================================
      // Create the graph from its test data
      // ========================================================
    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() +"people_2015_01_05", "people_2015_01_05");
    System.out.println("[TEST-AddAtributeToAllVertices]: people (141411 vertex, 141409 edges)");
    // All 141409 edges start with weight 1, so the later weight-2 counts can be compared against
    // the full edge count.
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges("weight",1)),141409);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("cc","SM01")),13);
    // No vertex has a country yet, so the counts after the add come only from the callback.
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","Mexico")),0);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","United States")),0);
    m_graph.addAttributeToAllVertices(new ExampleVertexAddOpCallback());
    // The 7 Mexico vertices plus the 6 United States vertices make up the 13 SM01 vertices, since
    // needOp admits only those.
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","Mexico")),7);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","United States")),6);
    m_graph.addAttributeToAllEdges(new ExampleEdgeAddOpCallback());
    // The Integer 1 in this lookup matches the boxed value that the edge callback returns.
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges("weight-2",1)),141409);
  } 

  @Test
  public final void testRemoveAtributeToAllVerticesAndEdges() throws Exception
  {
      // ========================================================
      // Create the graph from its test data
      // ========================================================
    System.setProperty("opg.clearGraph", "true");
    m_graph = generateGraph(OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase() +"people_2015_01_05", "people_2015_01_05");
    System.out.println("[TEST-RemoveAtributeToAllVertices]: people (141411 vertex, 141409 edges)");
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("cc","SM01")),13);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges("weight",1)),141409);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","Mexico")),0);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","United States")),0);
    m_graph.addAttributeToAllVertices(new ExampleVertexAddOpCallback());
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","Mexico")),7);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","United States")),6);
    m_graph.addAttributeToAllEdges(new ExampleEdgeAddOpCallback());
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges("weight-2",1)),141409);
    // Only the 7 Mexico vertices qualify for removal, so the 6 United States values stay in place.
    m_graph.removeAttributeFromAllVertices(new ExampleVertexRemoveOpCallback());
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","Mexico")),0);
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getVertices("country","United States")),6);
    // The add callback is reused here for removal: it selects every edge and names weight-2, after
    // which no edge is expected to carry that key.
    m_graph.removeAttributeFromAllEdges(new ExampleEdgeAddOpCallback());
    assertEquals(OraclePropertyGraphUtilsBase.size(m_graph.getEdges("weight-2",1)),0);
  } 
  
    static class ExampleVertexAddOpCallback implements VertexOpCallback
  {
	@Override
	public boolean needOp(OracleVertexBase v) {
	  String cc = (String)v.getProperty("cc");
	  if (cc!=null && cc.equals("SM01"))
	    return true;
	  else
		return false;
	}

	@Override
	public String getAttributeKeyName(OracleVertexBase v) {
		return "country";
	}

	/**
	 * A bldg containing Guadalajara gives Mexico; any other bldg, or none, gives United States, so
	 * an SM01 vertex with no bldg becomes United States.
	 */
	@Override
	public Object getAttributeKeyValue(OracleVertexBase v) {
	  String bldg = (String)v.getProperty("bldg");
	  if (bldg!=null && bldg.contains("Guadalajara"))
        return "Mexico";
      else
    	return "United States";
    }
  }
  
    /**
     * Selects SM01 vertices whose country is already Mexico, which are the 7 added earlier.
     */
    static class ExampleVertexRemoveOpCallback implements VertexOpCallback
  {
	@Override
	public boolean needOp(OracleVertexBase v) {
	  String cc = (String)v.getProperty("cc");
	  String country = (String)v.getProperty("country");
	  if (cc!=null && cc.equals("SM01") && country!=null && country.equals("Mexico"))
	    return true;
	  else
		return false;
	}

	@Override
	public String getAttributeKeyName(OracleVertexBase v) {
		return "country";
	}

	/**
	 * Returns null; the removal test checks only that the country key is gone from the selected
	 * vertices.
	 */
	@Override
	public Object getAttributeKeyValue(OracleVertexBase v) {
	  return null;
    }
  }

    /**
     * Selects every edge and supplies the key weight-2 with the value 1, boxed as an Integer.
     */
    static class ExampleEdgeAddOpCallback implements EdgeOpCallback
  {
	@Override
	public boolean needOp(OracleEdgeBase e) {
		return true;
	}

	@Override
	public String getAttributeKeyName(OracleEdgeBase e) {
		return "weight-2";
	}

	@Override
	public Object getAttributeKeyValue(OracleEdgeBase e) {
	  return 1;
    }
  }

}

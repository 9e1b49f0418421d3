/*
 * Supplies an Oracle-backed property graph to the edge tests of its base class and releases it
 * afterwards. generateGraph opens one connection lazily into m_conn and optionally drops the
 * existing graph. It then stores a new graph instance in the inherited m_graph and reloads data
 * only when a path is given and opg.clearGraph is "true". tearDown shuts down the graph and
 * disposes the connection, setting both fields back to null so the next generateGraph call starts
 * over.
 */
package oracle.pg.rdbms.test.tinker3;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.test.tinker3.OracleEdgeTinker3TestBase;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;

public class OracleEdgeTinker3 extends OracleEdgeTinker3TestBase
{
  private Oracle m_conn = null;
  static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeTinker3.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  @Override
  protected OraclePropertyGraphBase generateGraph(String path, String graphName)
  { 
    System.out.println("GenerateGraph: invoked ");
    
    System.setProperty("oracle.pg.useWildCards", "true");

    try
    {
      // The connection is reused across generateGraph calls until tearDown disposes it and resets
      // the field to null.
      if (m_conn == null) {
	System.out.println("Creating oracle connection...");
	m_conn = OraclePropertyGraphTinker3TestUtils.getOracleConnection();
      }

      // Drop graph if requested
      if ("true".equals(System.getProperty("opg.clearGraph")))
      {
        // Reached only when opg.clearGraph is exactly "true"; any other value, or leaving it
        // unset, keeps the existing graph and its data.
        System.out.println("Dropping existing graph and tables...");
        OraclePropertyGraphTinker3TestUtils.dropExistingGraph(m_conn, graphName);
      }

      System.out.println("Creating Oracle property graph instance...");

      m_graph = OraclePropertyGraph.getInstance(m_conn, graphName, 24);
     
      m_graph.setDefaultIndexParameters(OraclePropertyGraphTinker3TestUtils.defaultIndexParams());

      // Loading needs both a path and the clear flag; with the flag set but a null path, the graph
      // is dropped above and nothing is loaded here.
      if (path != null && "true".equals(System.getProperty("opg.clearGraph"))) 
      {
	System.out.println("Clearing graph and loading data from path " + path);
        // Clearing runs first, so the load starts from an empty repository rather than adding to
        // old rows.
        m_graph.clearRepository();
        OraclePropertyGraphTinker3TestUtils.loadData(path, (OraclePropertyGraph)m_graph);
      }
 
      return m_graph;
    } 
    catch (Exception sqle) 
    {
      ms_log.error("generateGraph: sqle ", sqle);
      // Any failure, including opening the connection, is logged and rethrown wrapped in
      // OraclePropertyGraphException.
      throw new OraclePropertyGraphException(sqle);
    }
  }
 
  @Override
  protected void tearDown()
  {
    System.out.println("tearDown: invoked");
    try 
    {
      // The graph is shut down before its connection is disposed; errors are only printed, so
      // tearDown never throws.
      if (m_graph != null) {
	m_graph.shutdown();
	m_graph = null;
      }

      if (m_conn != null) {
	m_conn.dispose();
	m_conn = null;
      }
    } 
    catch (Throwable t)
    {
      System.err.println("tearDown: error " + t);
    }
  }

}

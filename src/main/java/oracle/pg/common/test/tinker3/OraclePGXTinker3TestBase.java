/*
 * Runs the PGX in-memory triangle count over chosen data sets and compares it with a known count
 * for each set. testPGX reads a case number from the test utilities and calls one or more of the
 * pgx methods. Each pgx method loads its data set through the subclass's generateGraph, passes the
 * set name to evalPGX, then closes m_graph. evalPGX opens the graph again from its PGX
 * configuration through getGraphFromPGXConfig, reads it into a PGX session, counts triangles and
 * asserts the count, closing its own graph handle in a finally block.
 */
package oracle.pg.common.test.tinker3;

import junit.framework.TestCase;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pgx.api.Analyst;
import oracle.pgx.api.Pgx;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxSession;

import org.junit.Test;

public abstract class  OraclePGXTinker3TestBase extends TestCase
{
  protected OraclePropertyGraphBase m_graph = null;
  static SimpleLog ms_log;
  static boolean ms_bDebug;

  static {
    ms_log = SimpleLog.getLog(OraclePGXTinker3TestBase.class);
    ms_bDebug = ms_log.isDebugEnabled();
  }

  /**
   * Joined to the data set name with no separator added, so the prefix needs to end with a path
   * separator.
   */
  protected String m_szDirBase = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();

  protected abstract OraclePropertyGraphBase generateGraph(String szPath, String szName);
  /**
   * Opens the graph registered under szGraphName; evalPGX passes that graph's getConfig() to PGX
   * and closes the graph afterwards.
   */
  protected abstract OraclePropertyGraphBase getGraphFromPGXConfig(String szGraphName) throws Exception;

  /**
   * This method is not named with a test prefix and carries no annotation, so it runs only when
   * testPGX dispatches to it; it expects 49 triangles.
   */
  public final void pgxSocialnet() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"socialnet", "socialnet");
    System.out.println("[TEST]: socialnet (129 vertex, 161 edges)");
    evalPGX("socialnet",49);
    m_graph.close();
  }
  public final void pgxConnections() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"connections", "connections");
    System.out.println("[TEST]: connections (78 vertex, 148 edges)");
    evalPGX("connections",22);
    m_graph.close();
  }
  public final void pgxPeople() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"people_2015_01_05", "people_2015_01_05");
    System.out.println("[TEST]: people (141411 vertex, 141409 edges)");
    evalPGX("people_2015_01_05",0);
    m_graph.close();
  }
  public final void pgxInfobox() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"infobox", "infobox");
    System.out.println("[TEST]: infobox (48,292 vertex, 48,292 edges) ");
    evalPGX("infobox",0);
    m_graph.close();
  }
  public final void pgxInfobox96k() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"infobox96k", "infobox96k");
    System.out.println("[TEST]: infobox96k (144,876 vertex, 48,292 edges) ");
    evalPGX("infobox96k",0);
    m_graph.close();
  }
  public final void pgxGovtrack() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"govtrack", "govtrack");
    System.out.println("[TEST]: govTrack (335,210 vertex, 2,988,308 edges) ");
    // govtrack is the only large set here with a nonzero expected count, 175906.
    evalPGX("govtrack",175906);
    m_graph.close();
  }
  public final void pgxLiveJ() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"livejournal", "livejournal");
    System.out.println("[TEST]: livej (4,847,571 vertex, 68,993,773 edges) ");
    evalPGX("livejournal",0);
    m_graph.close();
  }
  public final void pgxTwitter() throws Exception
  {
    m_graph = generateGraph(m_szDirBase +"twitter", "twitter");
    System.out.println("[TEST]: twitter (41,652,230 vertex, 1,468,365,182 edges) ");
    evalPGX("twitter",0);
    m_graph.close();
  }
  public final void pgxYahooweb() throws Exception
  {
    // The data loads from webgraph_uk, while the PGX configuration is looked up under the name
    // yahooweb.
    m_graph = generateGraph(m_szDirBase +"webgraph_uk", "webgraph_uk");
    System.out.println("[TEST]: yahooweb (77,741,406 vertex, 2,965,197,340 edges) ");
    evalPGX("yahooweb",0);
    m_graph.close();
  }
  protected abstract void tearDown();
  @Test
  public final void testPGX() throws Exception
  {
    // Case -1 and any unlisted value both run the five small sets in order, while cases 1 to 9
    // each run a single set, so the large sets 6 to 9 run only when chosen explicitly.
    int testCase = OraclePropertyGraphTestUtilsTinker3Base.getTestCase();
    switch(testCase)
    {
      case -1://ALL SMALL GRAPHS
      {
        pgxSocialnet();
        pgxConnections();
        pgxPeople();
        pgxInfobox();
        pgxInfobox96k();
        break;
      }
      case 1:
      {
        pgxSocialnet();
        break;
      }
      case 2:
      {
        pgxConnections();
        break;
      }
      case 3:
      {
        pgxPeople();
        break;
      }
      case 4:
      {
        pgxInfobox();
        break;
      }
      case 5:
      {
        pgxInfobox96k();
        break;
      }
      case 6:
      {
        pgxGovtrack();
        break;
      }
      case 7:
      {
        pgxLiveJ();
        break;
      }
      case 8:
      {
        pgxTwitter();
        break;
      }
      case 9:
      {
        pgxYahooweb();
        break;
      }
      default:
      {
        pgxSocialnet();
        pgxConnections();
        pgxPeople();
        pgxInfobox();
        pgxInfobox96k();
        break;
      }
    }
  }


  public final void evalPGX(String szGraphName, long expTriangles) throws Exception
  {
    OraclePropertyGraphBase opg = null;
    try
    {
      // Open the graph described by the PGX configuration
      opg = getGraphFromPGXConfig(szGraphName);

      System.out.println("Get PGX in-memory analyst for property graph "+szGraphName);
      long lStartTime = System.currentTimeMillis();
      // The timed span from session creation to analyst creation includes reading the whole graph
      // into memory.
      PgxSession session = Pgx.createSession("test");
      PgxGraph graph = session.readGraphWithProperties(opg.getConfig());
      Analyst analyst = session.createAnalyst();
      System.out.println("Got in-memory analyst in (ms): "+(System.currentTimeMillis()-lStartTime));
      lStartTime = System.currentTimeMillis();
      // expTriangles is passed first so that a failure reports the expected count against the
      // measured one.
      long triangles = analyst.countTriangles(graph,false);
      System.out.println("Counted triangles ("+triangles +")  done in (ms): "+(System.currentTimeMillis()-lStartTime));
      assertEquals(expTriangles,triangles);
    } finally {
      // opg is closed even when loading or counting fails; m_graph is closed separately by the
      // calling pgx method, and only when evalPGX returns normally.
      if (opg!=null) opg.close();
    }
  }
}

/*
 * Static helpers for the Oracle tests: open a connection from the opg.jdbc, opg.user and
 * opg.password system properties, drop a graph, and bulk-load it from gzipped flat files. They
 * also build Oracle Text index parameters and turn a value into a text query object. Each index
 * setting comes from an opg.* system property. The getter returns the property value, or null when
 * the property is unset or is the literal "NULL". The preference owner instead falls back to
 * "MDSYS".
 */
package oracle.pg.rdbms.test.tinker3;

import java.sql.SQLException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.test.tinker3.OraclePropertyGraphTestUtilsTinker3Base;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphDataLoader;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject;
import oracle.pg.text.OracleIndexParameters;

public class OraclePropertyGraphTinker3TestUtils extends OraclePropertyGraphTestUtilsTinker3Base
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphTinker3TestUtils.class);
  static boolean   ms_bDebug = ms_log.isDebugEnabled();

  String           m_szInputDir  = getDirectoryBase();
  String           m_szOutputDir = getOutputDirectory();

  public static OracleTextQueryObject getOracleTextQueryObject(
    OraclePropertyGraph graph, Object value) throws Exception
  {
    // A null value or the single wildcard "*" yields no query object, so the caller receives null.
    if (value == null || "*".equals(value))
      return null;
    // The value is first converted to a string by the graph's own formatting, and that string
    // becomes the query text.
    String strValue = graph.parseValueToCharSQLFormatString(value);
    return OracleTextQueryObject.getInstance(strValue, 1, 
                                           OracleTextQueryObject.ScoreRange.POSITIVE,
                                           OracleTextQueryObject.Direction.ASC);
  }
  
  public static void dropExistingGraph(Oracle conn, String graphName) throws Exception
  {
    OraclePropertyGraphUtils.dropPropertyGraph(conn, graphName);
  }

  public static void loadData(String path, OraclePropertyGraph graph) throws Exception
  {
    final long lStartTime = System.currentTimeMillis();
    OraclePropertyGraphDataLoader opgLoader = OraclePropertyGraphDataLoader.getInstance();

    String parallelSettings = "pdml=t,pddl=t";
    // path is a base name that gets both suffixes: path "data/g" reads "data/g.opv.gz" for
    // vertices and "data/g.ope.gz" for edges.
    opgLoader.loadData(graph, path+".opv.gz", path+".ope.gz", getDOP(), 100, true, parallelSettings);
    // Reports elapsed wall-clock time since the start of this method, including loader setup.
    System.out.println("Loaded " + path + " in " + (System.currentTimeMillis()-lStartTime) + "ms.");
  }

  public static OracleIndexParameters getOracleTextIndexParameters()
  {
    // The nine settings are passed positionally, so this call order must match the buildOracleText
    // parameter order.
    return OracleTextIndexParameters.buildOracleText(
      getPrefOwner(),
      getDatastore(),
      getFilter(),
      getStorage(),
      getWordlist(),
      getStoplist(),
      getLexer(),
      getDOP(),
      getOptions()
    );
  }

  private static String getPrefOwner()
  {
    // Unlike the other getters, "NULL" is not special here: -Dopg.prefOwner=NULL returns the
    // string "NULL".
    if (System.getProperty("opg.prefOwner") != null)
      return System.getProperty("opg.prefOwner");

    return "MDSYS";
  }

  private static String getDatastore()
  {
    // An unset property and -Dopg.datastore=NULL both give null. The comparison is case-sensitive,
    // so a lowercase "null" is returned as a name.
    if (System.getProperty("opg.datastore") != null &&
        !"NULL".equals(System.getProperty("opg.datastore")))
      return System.getProperty("opg.datastore");

    return null;
  }

  // Look for a storage object name; NULL (or unset) yields no storage
  private static String getStorage()
  {
    if (System.getProperty("opg.storage") != null &&
        !"NULL".equals(System.getProperty("opg.storage")))
    {
      return System.getProperty("opg.storage");
    }
    return null;
  }

  // Look for a filter object name; NULL (or unset) yields no filter
  private static String getFilter()
  {
    if (System.getProperty("opg.filter") != null &&
        !"NULL".equals(System.getProperty("opg.filter")))
    {
      return System.getProperty("opg.filter");
    }
    return null;
  }

  private static String getStoplist()
  {
    if (System.getProperty("opg.stoplist") != null &&
        !"NULL".equals(System.getProperty("opg.stoplist")))
    {
      return System.getProperty("opg.stoplist");
    }
    return null;
  }

  private static String getWordlist()
  {
    if (System.getProperty("opg.wordlist") != null &&
        !"NULL".equals(System.getProperty("opg.wordlist")))
    {
      return System.getProperty("opg.wordlist");
    }
    return null;
  }

  /* 
   * Lexer
   *   example system set parameter -Dopg.lexer=<a_lexer_name>
   */
  private static String getLexer()
  {
    if (System.getProperty("opg.lexer") != null &&
      !"NULL".equals(System.getProperty("opg.lexer"))) {
      return System.getProperty("opg.lexer");
    }
    return null;
  }

  private static String getOptions()
  {
    if (System.getProperty("opg.options") != null &&
        !"NULL".equals(System.getProperty("opg.options")))
    {
      return System.getProperty("opg.options");
    }
    return null;
  }

  /**
   * A null connection is ignored, and a SQLException from dispose is printed rather than thrown.
   */
  static void quietlyCloseOracleConnection(Oracle conn)
  {
    if (conn != null)
    {
      try {
        conn.dispose();
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  public static Oracle getOracleConnection()
  {
    System.out.println("Creating oracle connection...");
    // The three property values are passed as read, so any unset property becomes a null argument.
    Oracle oracle = new Oracle(System.getProperty("opg.jdbc"),
                           System.getProperty("opg.user"),
                           System.getProperty("opg.password"));

    return oracle;
  }

}

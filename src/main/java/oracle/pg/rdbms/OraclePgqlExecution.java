package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pgql.lang.PgqlException;

/**
 * This class is reponsible for supplying bind values, translating and executing queries.
 *
 * To set bind values, simply call the "set" method (ex. setInt) and include the parameter index and
 * value.
 *
 * To translate a query, call translateQuery with an optional "options" string. The bind values that were set
 * will be translated into the SQL that is returned.
 *
 * To execute a query, call executeQuery with an optional "options" string. The query is translated with the bind
 * values and the options of that call. The OraclePgqlResultSet is returned which can then be used to return the results.
 *
 */
public class OraclePgqlExecution 
  implements OraclePgqlPreparedStatement 
{
  /**
   * Shared by every instance; each logging call is guarded by isDebugEnabled so messages are only
   * built when debug is on.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlExecution.class);
  private OraclePropertyGraph opg;
  private QueryContext ctx;
  private PgqlTranslator pt;
  private String pgql;
  private BindValueInfo bvInfo;
  private OraclePgqlSqlTrans sqlTrans;
  /**
   * Passed to every result set created later by executeQuery; changing it does not affect result
   * sets already returned.
   */
  private int fetchSize = 1000;
  /**
   * Counter to keep track of method calls to executeQuery. This number should never decrease.
   * For every executeQuery it should increase by 1.
   */
  private long rsCntr;
  /**
   * Mapping of rsCntr to OraclePgqlResultSet object.
   */
  private Map<Long, OraclePgqlResultSet> rsMap;

  /**
   * Parallel degree 1 adds no PARALLEL hint, because getQueryWrapper only emits one for values
   * above 1.
   */
  private static final int DEFAULT_PARALLEL           = 1;
  /**
   * Dynamic sampling level 2 is treated as the default, so getQueryWrapper emits no
   * DYNAMIC_SAMPLING hint for it.
   */
  private static final int DEFAULT_DS                 = 2;
  /**
   * A negative limit means no ROWNUM bound is added to the wrapped query.
   */
  private static final int DEFAULT_MAX_RESULTS        = -1;


  /**
   * An empty PGQL string lets callers supply the query later through the overloads that take a
   * pgql argument.
   */
  OraclePgqlExecution(OraclePropertyGraph opg) throws SQLException {
    this(opg,"");
  }

  OraclePgqlExecution(OraclePropertyGraph opg, String pgql) throws SQLException {
    this.opg = opg;
    // The query context is per instance; setQueryOptions overwrites its flags on every translate
    // or execute call.
    this.ctx = QueryContext.getQueryContext(opg);
    this.pt = PgqlTranslator.getPgqlTranslator(ctx);
    // Must run before bind values are set, since it replaces bvInfo with a fresh holder.
    initQuery(pgql);
    rsCntr = 0;
    rsMap = new HashMap<Long, OraclePgqlResultSet>();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Constructing new PGQL Execution:");
      ms_log.debug(" pgql=["+this.pgql+"] geTab=["+ctx.geTab+"] gtTab=["+ctx.gtTab+"] vtTab=["+ctx.vtTab+"]");
    }
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setBoolean(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setDouble(parameterIndex, x);
  }

  @Override
  public void setFloat(int parameterIndex, float x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setFloat(parameterIndex, x);
  }

  @Override
  public void setInt(int parameterIndex, int x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setInt(parameterIndex, x);
  }

  @Override
  public void setLong(int parameterIndex, long x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setLong(parameterIndex, x);
  }

  @Override
  public void setString(int parameterIndex, String x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setString(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting bind value index ["+parameterIndex+"] to value ["+x+"]");
    }
    bvInfo.setTimestamp(parameterIndex, x);
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(String options)
    throws PgqlToSqlException, PgqlException {
    // Delegates with the class defaults; with no options beyond these the SQL comes back
    // unwrapped.
    return translateQuery(DEFAULT_PARALLEL, DEFAULT_DS, DEFAULT_MAX_RESULTS, options);
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(String pgql, String options)
    throws PgqlToSqlException, PgqlException {
    // Resets bind values, so any set before this call are discarded and must be set again.
    this.initQuery(pgql);
    return this.translateQuery(options);
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(int parallel, int dynamicSampling,
    int maxResults, String options)
    throws PgqlToSqlException, PgqlException {
    if (ms_log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("translateQuery called\n");
      sb.append("       parallel=[").append(parallel).append("]\n");
      sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
      sb.append("     maxResults=[").append(maxResults).append("]\n");
      sb.append("        options=[").append(options).append("]\n");
      ms_log.debug(sb.toString());
    }
    // Options are applied before translation because the translator reads its flags from ctx.
    setQueryOptions(options);
    OraclePgqlSqlTrans sql = null;
    try {
      // This path always retranslates and never stores the result in sqlTrans.
      sql = this.pt.translateQuery(pgql, bvInfo);
      // The wrapper here receives parallel and dynamicSampling so the returned SQL carries the
      // hints.
      sql =new OraclePgqlSqlTransImpl(sql.getReturnTypes(), getQueryWrapper(sql.getSqlTranslation(), maxResults, parallel, dynamicSampling), sql.getSqlBvList());
      return sql;
    } catch (Exception e) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Exception during translateQuery", e);
      }
      // The original exception is rethrown unchanged; logging happens only at debug level.
      throw e;
    }
  }

  @Override
  public OraclePgqlSqlTrans translateQuery(String pgql, int parallel, int dynamicSampling,
    int maxResults, String options)
    throws PgqlToSqlException, PgqlException {
    this.initQuery(pgql);
    return this.translateQuery(parallel, dynamicSampling, maxResults, options);
  }

  @Override
  public OraclePgqlResultSet executeQuery(String options)
    throws PgqlToSqlException, PgqlException, SQLException {
    // Timeout 0 and query ID 0 are passed as defaults for the timeout and query ID parameters.
    return executeQuery(0, DEFAULT_PARALLEL, 0, DEFAULT_DS, DEFAULT_MAX_RESULTS, options);
  }

  @Override
  public OraclePgqlResultSet executeQuery(String pgql, String options)
    throws PgqlToSqlException, PgqlException, SQLException {
    this.initQuery(pgql);
    return this.executeQuery(options);
  }

  @Override
  public OraclePgqlResultSet executeQuery(int timeout, int parallel, long queryID,
    int dynamicSampling, int maxResults, String options)
    throws PgqlToSqlException, PgqlException, SQLException {
    if (ms_log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("executeQuery called\n");
      sb.append("        timeout=[").append(timeout).append("]\n");
      sb.append("       parallel=[").append(parallel).append("]\n");
      sb.append("        queryID=[").append(queryID).append("]\n");
      sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
      sb.append("     maxResults=[").append(maxResults).append("]\n");
      sb.append("        options=[").append(options).append("]\n");
      ms_log.debug(sb.toString());
    }
    // Options are reset and reapplied on each call, and the query is translated again with them
    // and the bind values set so far.
    setQueryOptions(options);
    sqlTrans = this.pt.translateQuery(pgql, bvInfo);
    String sqlStr = null;
    Statement stmt = null;
    ResultSet rs = null;
    // Pending graph updates are flushed first so the query sees them.
    this.opg.flushUpdates();
    try {
      sqlStr = sqlTrans.getSqlTranslation();
      // Hints are disabled here with -1 for both values; parallel and dynamic sampling reach the
      // database through the executeQuery call instead. Example: maxResults 10 gives "SELECT *
      // FROM(...)\nWHERE ROWNUM <= 10".
      sqlStr = getQueryWrapper(sqlStr, maxResults, -1, -1).toString();
      rs = this.opg.getOracle().executeQuery(sqlStr, timeout, parallel,queryID,sqlTrans.getSqlBvList(), dynamicSampling);
      // Only reached if executeQuery returned a result set, so stmt stays null when the call
      // itself throws.
      stmt = rs.getStatement();
    } catch (Exception e) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Exception during executeQuery: ", e);
      }
      try {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Trying to close result set and statement");
        }
        // Closing here keeps a failed execution from leaving the statement open; any failure while
        // closing is swallowed so the original exception is what propagates.
        OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs,stmt);
      } catch (Exception e1) {
        // Quiet!
      }
      throw e;
    }
    // The counter value acts as the result set's id, which it later passes to deregisterResultSet.
    OraclePgqlResultSet oprs = new OraclePgqlResultSetImpl(rs, stmt, sqlTrans.getReturnTypes(), opg, getFetchSize(), ctx, this, rsCntr);
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Adding OraclePgqlResultSet id=["+rsCntr+"] to rsMap");
    }
    rsMap.put(rsCntr, oprs);
    // Incremented after registering so ids never repeat within one instance.
    rsCntr++;
    return oprs;
  }

  @Override
  public OraclePgqlResultSet executeQuery(String pgql, int timeout, int parallel, long queryID,
    int dynamicSampling, int maxResults, String options)
    throws PgqlToSqlException, PgqlException, SQLException {
    this.initQuery(pgql);
    return this.executeQuery(timeout, parallel, queryID, dynamicSampling, maxResults, options);
  }

  @Override
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * Closes every result set still registered; the first PgqlException stops the loop and is
   * rethrown wrapped in a SQLException.
   */
  @Override
  public void close() throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Close called");
      ms_log.debug("Number of OraclePgqlResultSets: ["+rsMap.size()+"]");
    }
    int i = 0;
    // Each result set deregisters itself while being closed, so the loop runs over a copy.
    for (OraclePgqlResultSet rs: new ArrayList<OraclePgqlResultSet>(rsMap.values())) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Closing OraclePgqlResultSet #"+i);
      }
      if (rs != null) {
        try {
          rs.close();
        } catch (oracle.pgql.lang.PgqlException ex) {
          throw new SQLException(ex);
        }
      }
      i++;
    }
  }

  /**
   * Remove OraclePgqlResultSet from rsMap given its id (rsCntr val)
   *
   * @param id id of OraclePgqlResultSet to remove
   */
  void deregisterResultSet(long id) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Deregistering Result Set ["+id+"]");
    }
    // Removing an unknown id has no effect.
    rsMap.remove(Long.valueOf(id));
  }

  /**
   * Set the pgql, clear out results from query translation/execution
   * @param pgql
   */
  private void initQuery(String pgql) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("setting pgql string in prepareStatement");
      ms_log.debug("pgql=["+pgql+"]");
    }
    this.pgql = pgql;
    bvInfo = BindValueInfo.getBindValueInfo();
    sqlTrans = null;
  }

  /**
   * Precedence, lowest to highest: hard-coded defaults, then Java system properties, then the
   * options string.
   */
  private void setQueryOptions(String options) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Setting query options ...");
    }
    // Reset to default values
    ctx.useGtTab = false;
    ctx.useIso = false;
    ctx.useRW = true;
    ctx.useDistRW = false;
    ctx.allEdgeHash = false;
    ctx.allVertexHash = false;
    ctx.allEdgeNL = false;
    ctx.allVertexNL = false;
    ctx.maxPathLen = 0;
    ctx.edgeSetPartial = false;

    // -------- Check properties
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Checking system parameters ...");
    }
    ctx.useGtTab = extractBooleanProperty("oracle.pg.rdbms.pgql.useGtTab", ctx.useGtTab);
    ctx.useIso = extractBooleanProperty("oracle.pg.rdbms.pgql.useIso", ctx.useIso);
    ctx.useRW = extractBooleanProperty("oracle.pg.rdbms.pgql.useRW", ctx.useRW);
    ctx.useDistRW = extractBooleanProperty("oracle.pg.rdbms.pgql.useDistRW", ctx.useDistRW);
    ctx.allEdgeHash = extractBooleanProperty("oracle.pg.rdbms.pgql.allEdgeHash", ctx.allEdgeHash);
    ctx.allVertexHash = extractBooleanProperty("oracle.pg.rdbms.pgql.allVertexHash", ctx.allVertexHash);
    ctx.allEdgeNL = extractBooleanProperty("oracle.pg.rdbms.pgql.allEdgeNL", ctx.allEdgeNL);
    ctx.allVertexNL = extractBooleanProperty("oracle.pg.rdbms.pgql.allVertexNL", ctx.allVertexNL);
    ctx.maxPathLen = extractIntProperty("oracle.pg.rdbms.pgql.maxPathLen", ctx.maxPathLen);
    ctx.edgeSetPartial = extractBooleanProperty("oracle.pg.rdbms.pgql.edgeSetPartial", ctx.edgeSetPartial);
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... Done checking system parameters");
    }

    // -------- Check options string
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Checking options string ...");
      ms_log.debug("options=["+options+"]");
    }
    if (options != null) {
      // Flag and integer options are matched case-insensitively, while the boolean "=T"/"=F"
      // options are matched on the original case.
      String uOptions = options.toUpperCase();
      // Boolean Options
      ctx.useGtTab = extractBooleanOptionValue(options, "USE_GT_TAB", ctx.useGtTab);
      ctx.useIso = extractBooleanOptionValue(options, "USE_ISO", ctx.useIso);
      ctx.useRW = extractBooleanOptionValue(options, "USE_RW", ctx.useRW);
      ctx.useDistRW = extractBooleanOptionValue(options, "USE_DIST_RW", ctx.useDistRW);
      // These are plain substring tests, so ALL_EDGE_HASH=F still enables the option, and an
      // options string can turn these flags on but never off.
      if (uOptions.contains("ALL_EDGE_HASH")) {
        ctx.allEdgeHash = true;
      }
      if (uOptions.contains("ALL_VERTEX_HASH")) {
        ctx.allVertexHash = true;
      }
      if (uOptions.contains("ALL_EDGE_NL")) {
        ctx.allEdgeNL = true;
      }
      if (uOptions.contains("ALL_VERTEX_NL")) {
        ctx.allVertexNL = true;
      }
      // Integer Options
      if (uOptions.contains("MAX_PATH_LEN")) {
        // A value that is not a number leaves the previous maxPathLen in place.
        ctx.maxPathLen = extractIntOptionValue(uOptions, "MAX_PATH_LEN=", ctx.maxPathLen);
      }
      // Partial edge option
      ctx.edgeSetPartial = extractBooleanOptionValue(options, "EDGE_SET_PARTIAL", ctx.edgeSetPartial);
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... Done checking options string");
      ms_log.debug("... Done setting options ... QueryContext:\n"+ctx.toString());
    }
  }

  /**
   * Checks validity/existence of a boolean property passed in as a Java system property.
   * If the property does not exist, the default value is used.
   * @param propName Java property to check
   * @param defaultValue Default value to use if property is not found
   * @return If property is set, property value. If not, default value.
   */
  private boolean extractBooleanProperty(String propName, boolean defaultValue) {
    boolean boolVal = defaultValue;
    String val = null;
    // Note that this returns null if the property does not exist.
    try {
      val = System.getProperty(propName);
    } catch (Exception ex) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Error extracting system property ["+propName+"] "+ex.getMessage());
      }
    }
    if (val != null) {
      // Note that this returns false if the property value is not a boolean type.
      boolVal = Boolean.parseBoolean(val);
    }
    return boolVal;
  }

  /**
   * Checks validity/existence of an integer property passed in as a Java system property.
   * If the property does not exist or is of invalid type, the default value is used.
   * @param propName Java property to check
   * @param defaultValue Default value to use if property is not found
   * @return If property is valid, property value. If not, default value.
   */
  private int extractIntProperty(String propName, int defaultValue) {
    int intVal = defaultValue;
    String val = null;
    // Note that this returns null if the property does not exist.
    try {
      val = System.getProperty(propName);
    } catch (Exception ex) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Error extracting system property ["+propName+"] "+ex.getMessage());
      }
    }
    // Since Java properties must come in as Strings, we must check the property and make sure it is actually
    // an integer.
    if (val != null) {
      try {
        intVal = Integer.parseInt(val);
      } catch (NumberFormatException ex) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Error extracting system property ["+propName+"] invalid integer ["+val+"]");
        }
      }
    }
    return intVal;
  }

  /**
   * Checks validity/existence of a boolean option. If the option does not exist or is of invalid type,
   * the default value is used.
   * @param options options string that contains option within it
   * @param optionName The name of the option to check (ex. USE_GT_TAB)
   * @param defaultValue Default value to use if option is not found
   * @return If option is valid, option value. If not, default value.
   */
  private boolean extractBooleanOptionValue(String options, String optionName, boolean defaultValue) {
    boolean boolVal = defaultValue;
    if (options.contains(optionName+"=T")) {
      boolVal = true;
    }
    if (options.contains(optionName+"=F")) {
      boolVal = false;
    }
    return boolVal;
  }

  // Assumes options have been made uppercase by the caller.
  /**
   * Checks validity/existence of an integer property in options String. If the property does not exist or is of invalid type,
   * the default value is used.
   * @param options options string that contains option within it
   * @param optionName The name of the option to check (ex. USE_GT_TAB)
   * @param defaultValue Default value to use if option is not found
   * @return If option is valid, option value. If not, default value.
   */
  private int extractIntOptionValue(String options, String optionName, int defaultValue) {
    // The value runs from just after the option name up to the first newline, tab, space or comma,
    // or the end of the string. Example: "MAX_PATH_LEN=5, X" yields 5.
    int numVal = defaultValue;
    int idx = options.indexOf(optionName);
    if (idx >= 0) {
      int startIdx = idx+optionName.length();
      int endIdx = options.length();
      String[] chars = {"\n", "\t"," ",","};
      for (int i = 0; i < chars.length; i++) {
        int charIdx = options.indexOf(chars[i],startIdx);
        if ((charIdx >= 0) && (charIdx < endIdx)) {
          endIdx = charIdx;
        }
      }
      // An empty value, such as "MAX_PATH_LEN=," keeps the default.
      if (endIdx > startIdx) {
        try {
          numVal = Integer.parseInt(options.substring(startIdx, endIdx));
        } catch (NumberFormatException ex) {
          ms_log.debug("Error setting option "+optionName);
        }
      }
    }
    return numVal;
  }

  private StringBuffer getQueryWrapper(String query, int maxResults, int parallel, int dynamicSampling) {
    String hint = "";
    if (parallel > 1) {
      hint += "PARALLEL("+parallel+") ";
    }
    // Negative values and the default level 2 add no hint.
    if ((dynamicSampling != DEFAULT_DS) && (dynamicSampling > -1)) {
      hint += "DYNAMIC_SAMPLING("+dynamicSampling+") ";
    }
    if (! hint.equals("")) {
      hint = "/*+ "+hint+"*/ ";
    }
    String where = "";
    if (maxResults >= 0) {
      where = "\nWHERE ROWNUM <= "+maxResults;
    }
    StringBuffer wQuery = new StringBuffer();
    if (hint.equals("") && where.equals("")) {
      // If both are empty, no need to wrap query
      wQuery.append(query);
    } else {
      wQuery.append("SELECT ").append(hint).append("* FROM(").append(query).append(")").append(where);
    }
    return wQuery;
  }
}

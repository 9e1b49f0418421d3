/*
 * Stand-in for the database vendor's JDBC driver (not used here): the part of the stand-in that
 * turns the SQL the graph code sends into SQL that H2 in Oracle mode runs. Positional binds
 * (:1, :2, ...) become '?', the storage, partitioning, parallel and logging clauses of DDL are
 * dropped, session and index maintenance statements that H2 has nothing to do for are accepted,
 * and the functions H2 lacks are routed to the OPG_APIS aliases of the stand-in (see OpgApis).
 * H2 errors are given the vendor's error codes that the graph code branches on.
 */
package oracle.jdbc;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql
{
  /** What a statement with nothing to do in H2 becomes. */
  static final String NO_OP = "SET @OPG_NO_OP = 0";

  private static final Pattern BIND = Pattern.compile("(?<![\\w:]):\\d+");
  private static final Pattern[] DDL_CLAUSES = {
    Pattern.compile("(?i)\\bpartition\\s+by\\s+hash\\s*\\([^)]*\\)\\s*(partitions\\s+(\\d+|auto))?"),
    Pattern.compile("(?i)\\bstorage\\s*\\([^)]*\\)"),
    Pattern.compile("(?i)\\btablespace\\s+set\\s+[\\w$#\"]+"),
    Pattern.compile("(?i)\\btablespace\\s+[\\w$#\"]+"),
    Pattern.compile("(?i)\\b(pctfree|initrans)\\s+\\d+"),
    Pattern.compile("(?i)\\bparallel(\\s+\\d+)?(?![^/]*\\*/)"),
    Pattern.compile("(?i)\\b(nologging|compress|local|sharded)\\b(?![^/]*\\*/)"),
    Pattern.compile("(?i)\\bparent\\s+[\\w$#\".]+")};

  /** Words of the SQL that need a feature only the real database has, and that feature. */
  private static final String[][] FEATURES = {
    {" as of scn", "flashback queries"}, {"versions between", "flashback queries"},
    {"dbms_flashback", "flashback queries"},
    {"opg_apis.find_", "in-database graph analytics"}, {"opg_apis.count_triangle", "in-database graph analytics"},
    {"opg_apis.estimate_triangle", "in-database graph analytics"}, {"opg_apis.pr", "in-database graph analytics"},
    {"opg_apis.sparsify", "in-database graph analytics"}, {"opg_apis.cf", "in-database graph analytics"},
    {"opg_apis.grant_access", "graph access control"}, {"opg_apis.revoke_access", "graph access control"},
    {"sa_utl.", "row label security"}, {"spatial_index", "spatial indexes"},
    {"sdo_geom", "spatial indexes"}, {"sem_apis", "RDF graphs"}, {"rdf_value$", "RDF graphs"},
    {"organization external", "external tables"}, {"ctxsys", "the database text index"},
    {"opg_apis.add_index_metadata_oratext", "the database text index"},
    {" connect by ", "hierarchical queries (CONNECT BY)"},
    // the graph modeler's connection store: its columns are nested tables of object types
    {"create type", "object types and nested tables"}, {"gm_connections", "object types and nested tables"}};

  private OracleSql()
  {
  }

  /** Throws for SQL that needs a feature the stand-in database lacks. */
  static void refuse(String szLower) throws SQLException
  {
    // SQL that needs one of these features fails here with ORA-00439 instead of running.
    for (String[] saFeature : FEATURES)
    {
      if (szLower.contains(saFeature[0]))
        throw new SQLException("ORA-00439: feature not enabled: the stand-in database lacks " +
                               saFeature[1], "72000", 439);
    }
  }

  /** True for a PL/SQL block, which the stand-in runs itself (PlsqlBlock). */
  static boolean isPlsql(String szSql)
  {
    String s = szSql.trim().toLowerCase();
    return s.startsWith("begin") || s.startsWith("declare");
  }

  /** The statement H2 runs for one the graph code sends. */
  static String translate(String szSql) throws SQLException
  {
    String s = szSql.trim();
    String szLower = s.toLowerCase().replaceAll("\\s+", " ");
    refuse(szLower);
    // Session settings are accepted and have no effect here, unlike the vendor's database, which
    // applies them to the session.
    if (szLower.startsWith("alter session"))
    {
      if (szLower.contains("enable shard ddl"))
        throw new SQLException("ORA-02521: attempted to enable shard DDL in a non-sharded database",
                               "72000", 2521);
      return NO_OP;
    }
    // Index changes and disabling or modifying a constraint do nothing here, while the vendor's
    // database carries them out.
    if (szLower.startsWith("alter index") ||
        (szLower.startsWith("alter table") && szLower.matches(".* (disable|modify) constraint .*")))
      return NO_OP;
    StringBuilder sb = new StringBuilder();
    // string literals stay as they are
    String[] saParts = s.split("'", -1);
    boolean bDdl = szLower.startsWith("create") || szLower.startsWith("alter");
    // a recursive query with the CYCLE clause, which H2 lacks
    boolean bCycle = szLower.matches("(?s).*\\scycle \\w+ set \\w+ to .*");
    for (int i = 0; i < saParts.length; i++)
    {
      if (i > 0)
        sb.append('\'');
      sb.append(i % 2 == 1 ? saParts[i] : translatePart(saParts[i], bDdl, bCycle));
    }
    String szH2 = szLower.contains("to_timestamp_tz") ? utcZones(sb.toString()) : sb.toString();
    szH2 = scalarSubqueries(szH2);
    return szLower.contains("(+)") ? outerJoins(szH2) : szH2;
  }

  private static final Pattern TO_TIMESTAMP_TZ = Pattern.compile("(?i)\\bto_timestamp_tz\\s*\\(");

  /**
   * The graph code writes the zone UTC as Z, which H2 reads only with the format element TZR
   * (that reads +hh:mm too): TZR takes the place of TZH:TZM at the end of TO_TIMESTAMP_TZ's format.
   */
  private static String utcZones(String s)
  {
    Matcher m;
    int iFrom = 0;
    while ((m = TO_TIMESTAMP_TZ.matcher(s)).find(iFrom))
    {
      int iClose = closing(s, m.end() - 1);
      iFrom = m.end();
      s = s.substring(0, iFrom) + s.substring(iFrom, iClose).replaceFirst("(?i)TZH:TZM'\\s*$", "TZR'") +
        s.substring(iClose);
    }
    return s;
  }

  private static final Pattern SCALAR_SUBQUERY = Pattern.compile("\\(SELECT ((\"[^\"]*\\$)\\w+\") FROM \\(");

  /**
   * A scalar subquery "(SELECT "C$X" FROM (SELECT ... AS "C$T", ... FROM ...))" may refer to the
   * outer query, which H2's derived tables do not see: the inner query itself becomes the
   * subquery, and C$X is taken from the row it gives by place (H2 names the fields C1, C2, ...).
   */
  private static String scalarSubqueries(String s)
  {
    Matcher m;
    while ((m = SCALAR_SUBQUERY.matcher(s)).find())
    {
      String szInner = s.substring(m.end(), closing(s, m.end() - 1));
      int iField = szInner.substring(0, szInner.indexOf(" AS " + m.group(1)))
        .split(" AS " + Pattern.quote(m.group(2)), -1).length;
      s = s.substring(0, m.start()) + "((" + szInner + ")).C" + iField +
        s.substring(closing(s, m.start()) + 1);
    }
    return s;
  }

  /** Where the parenthesis at iOpen of s closes, quoted text and names aside. */
  private static int closing(String s, int iOpen)
  {
    int iDepth = 0;
    char cQuote = 0;
    for (int i = iOpen; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (cQuote != 0)
        cQuote = (c == cQuote) ? 0 : cQuote;
      else if (c == '\'' || c == '"')
        cQuote = c;
      else if ((iDepth += (c == '(') ? 1 : (c == ')') ? -1 : 0) == 0)
        return i;
    }
    return s.length();
  }

  private static final Pattern OUTER_JOIN =
    Pattern.compile("([\\w$]+)\\.([\\w$]+)\\s*=\\s*([\\w$]+)\\.([\\w$]+)\\s*\\(\\+\\)");

  /**
   * The old outer join "A.X = B.Y(+)", where B is a derived table in the FROM list, becomes
   * "A LEFT JOIN (...) B ON A.X = B.Y" right after A's item.
   */
  private static String outerJoins(String s) throws SQLException
  {
    Matcher m;
    while ((m = OUTER_JOIN.matcher(s)).find())
    {
      String szOuter = m.group(1);
      String szAlias = m.group(3);
      String szCondition = szOuter + "." + m.group(2) + " = " + szAlias + "." + m.group(4);
      s = s.substring(0, m.start()) + "1 = 1" + s.substring(m.end());
      Matcher item = Pattern.compile("\\)\\s+" + Pattern.quote(szAlias) + "\\b").matcher(s);
      if (!findTopLevel(item, s))
        throw new SQLException("ORA-00904: outer join with an unknown table " + szAlias, "42000", 904);
      int iDepth = 0;
      int iOpen = item.start();
      do
      {
        char c = s.charAt(iOpen);
        iDepth += (c == ')') ? 1 : (c == '(') ? -1 : 0;
      }
      while (iDepth > 0 && --iOpen >= 0);
      int iComma = s.lastIndexOf(',', iOpen);
      String szJoined = s.substring(iOpen, item.end());
      s = s.substring(0, iComma) + s.substring(item.end());
      Matcher outer = Pattern.compile("(?<=\\S\\s)" + Pattern.quote(szOuter) +
                                      "(?=\\s*(,|(?i:where|left\\s+join)\\b))").matcher(s);
      if (!findTopLevel(outer, s))
        throw new SQLException("ORA-00904: outer join with an unknown table " + szOuter, "42000", 904);
      s = s.substring(0, outer.end()) + " LEFT JOIN " + szJoined + " ON " + szCondition +
        s.substring(outer.end());
    }
    return s;
  }

  /** Finds the next match that ends outside all parentheses of s, quoted text aside. */
  private static boolean findTopLevel(Matcher m, String s)
  {
    while (m.find())
    {
      int iDepth = 0;
      boolean bQuoted = false;
      for (int i = 0; i < m.end(); i++)
      {
        char c = s.charAt(i);
        if (c == '\'')
          bQuoted = !bQuoted;
        else if (!bQuoted)
          iDepth += (c == '(') ? 1 : (c == ')') ? -1 : 0;
      }
      if (iDepth == 0)
        return true;
    }
    return false;
  }

  private static String translatePart(String s, boolean bDdl, boolean bCycle)
  {
    if (bCycle)
    {
      // only the WITH with a column list recurses; H2 refuses RECURSIVE on a plain one
      s = s.replaceAll("(?i)\\bwith\\s+(?!recursive\\b)(?=\\w+\\s*\\()", "WITH RECURSIVE ");
      // the rows of a path's RW (ROOT, X, ...) keep the X values of their path, and a row whose X
      // is among them is not made: the recursion ends on a graph with cycles, as CYCLE X has it
      s = s.replaceAll("(?i)\\brw\\s*\\(\\s*root,\\s*(\\w+)([^)]*\\)\\s*as\\s*\\(\\s*select\\s+root,\\s*\\1)",
                       "RW (ROOT, $1, CYCLE_PATH$2, ',' || $1 || ','");
      s = s.replaceAll("(?i)\\bselect\\s+(distinct\\s+)?rw\\.root,\\s*r\\.(\\w+)",
                       "SELECT $1RW.ROOT, R.$2, RW.CYCLE_PATH || R.$2 || ','");
      s = s.replaceAll("(?i)\\s*\\)\\s*cycle\\s+(\\w+)\\s+set\\s+\\w+\\s+to\\s+\\S+\\s+default\\s+\\S+",
                       " AND RW.CYCLE_PATH NOT LIKE '%,' || R.$1 || ',%')\n");
    }
    s = BIND.matcher(s).replaceAll("?");
    s = s.replaceAll("(?i)\\b(mdsys|sys)\\.(?=\\w)", "");
    s = s.replaceAll("(?i)\\bopg_apis\\.get_scn\\b(?!\\s*\\()", "OPG_APIS.GET_SCN()");
    // a selected ROWNUM is labelled ROWNUM, as in the vendor's database
    s = s.replaceAll("(?i)\\brownum\\b(?=\\s*(,|from\\b))", "ROWNUM AS \"ROWNUM\"");
    s = s.replaceAll("(?i)\\bsys_context\\s*\\(", "OPG_APIS.SESSION_CONTEXT(");
    s = s.replaceAll("(?i)\\bora_hash\\s*\\(", "OPG_APIS.HASH_BUCKET(");
    s = s.replaceAll("(?i)\\bto_nchar\\s*\\(", "TO_CHAR(");
    s = s.replaceAll("(?i)\\bsubstrc\\s*\\(", "SUBSTR(");
    s = s.replaceAll("(?i)\\b(to_number|regexp_instr)\\s*\\(", "OPG_APIS.$1(");
    // a value that does not convert is an error in H2, as before that clause existed
    s = s.replaceAll("(?i)\\s+default\\s+null\\s+on\\s+conversion\\s+error", "");
    // Storage, tablespace, partitioning, parallel and logging clauses are dropped, so they have no
    // effect here.
    if (bDdl)
    {
      for (Pattern p : DDL_CLAUSES)
        s = p.matcher(s).replaceAll(" ");
    }
    return s;
  }

  /** An H2 error with the vendor's code for the same condition, where the code checks one. */
  static SQLException map(SQLException e)
  {
    int iCode;
    switch (e.getErrorCode())
    {
      case 42102: case 42103: case 42104:
        iCode = 942;    // table or view does not exist
        break;
      case 42101: case 42111: case 90045:
        iCode = 955;    // name is already used by an existing object
        break;
      case 42112:
        iCode = 1418;   // specified index does not exist
        break;
      case 42122:
        iCode = 904;    // invalid identifier
        break;
      case 23505:
        iCode = 1;      // unique constraint violated
        break;
      case 50200:
        iCode = 54;     // resource busy
        break;
      // Only the codes above are mapped; any other H2 error keeps its H2 code, while the vendor's
      // driver always reports vendor codes.
      default:
        return e;
    }
    return new SQLException(String.format("ORA-%05d: %s", iCode, e.getMessage()), e.getSQLState(),
                            iCode, e);
  }
}

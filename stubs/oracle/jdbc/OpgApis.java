/*
 * Stand-in for the database's server-side property graph package (MDSYS.OPG_APIS, not used
 * here): the procedures and functions that the graph code calls, written in Java over the H2
 * database of the driver stand-in. create_pg makes a graph's tables and indexes, the others drop,
 * clear, rename and clone them. Procedures are run by PlsqlBlock; the functions that queries
 * call are H2 aliases in the schema OPG_APIS (see install).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class OpgApis
{
  private static final String[] GRAPH_TABLES = {"VT$", "GE$", "GT$", "IT$", "SS$"};
  private static final AtomicLong ms_lScn = new AtomicLong(System.currentTimeMillis());
  private static final AtomicLong ms_lWorkTab = new AtomicLong();

  private OpgApis()
  {
  }

  /**
   * Makes the functions that queries call and the dictionary views that the code reads, once
   * per database.
   */
  static void install(Connection conn) throws SQLException
  {
    try (Statement stmt = conn.createStatement())
    {
      try (ResultSet rs = stmt.executeQuery(
             "select count(*) from information_schema.schemata where schema_name = 'OPG_APIS'"))
      {
        rs.next();
        if (rs.getInt(1) > 0)
          return;
      }
      stmt.execute("create schema if not exists OPG_APIS");
      for (String szAlias : new String[] {"GET_SCN", "GENERATE_GRAPH_TMP_WORK_TAB", "VALIDATE_NAME",
                                          "SESSION_CONTEXT", "HASH_BUCKET", "TO_NUMBER", "REGEXP_INSTR"})
        stmt.execute("create alias if not exists OPG_APIS." + szAlias + " for 'oracle.jdbc.OpgApis." +
                     szAlias.toLowerCase() + "'");
      // ALL_OBJECTS here lists one fixed OPG_APIS package row plus every H2 table and view, all as
      // VALID, and ALL_TABLES gives '1' as every table's DEGREE. Oracle's views also list indexes,
      // sequences and other objects with their real status, and report each table's own degree.
      String[] saViews = {
        "ALL_OBJECTS as select 'MDSYS' OWNER, 'OPG_APIS' OBJECT_NAME, 'PACKAGE' OBJECT_TYPE," +
        " 'VALID' STATUS union all select TABLE_SCHEMA, TABLE_NAME, case TABLE_TYPE when 'VIEW'" +
        " then 'VIEW' else 'TABLE' end, 'VALID' from INFORMATION_SCHEMA.TABLES",
        "ALL_TABLES as select TABLE_SCHEMA OWNER, TABLE_NAME, '1' DEGREE from" +
        " INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'BASE TABLE'",
        "USER_TABLES as select TABLE_NAME, DEGREE from ALL_TABLES where OWNER = CURRENT_SCHEMA",
        "USER_VIEWS as select TABLE_NAME VIEW_NAME from INFORMATION_SCHEMA.TABLES" +
        " where TABLE_TYPE = 'VIEW' and TABLE_SCHEMA = CURRENT_SCHEMA",
        "ALL_VIEWS as select TABLE_SCHEMA OWNER, TABLE_NAME VIEW_NAME from" +
        " INFORMATION_SCHEMA.TABLES where TABLE_TYPE = 'VIEW'",
        "ALL_INDEXES as select INDEX_SCHEMA OWNER, INDEX_NAME, TABLE_NAME from" +
        " INFORMATION_SCHEMA.INDEXES",
        "ALL_CONSTRAINTS as select CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME," +
        " CONSTRAINT_TYPE from INFORMATION_SCHEMA.TABLE_CONSTRAINTS",
        // no partitions here: the code then scans with mod() instead of partition names
        "USER_IND_PARTITIONS as select INDEX_NAME, INDEX_NAME PARTITION_NAME from" +
        " INFORMATION_SCHEMA.INDEXES where 1 = 0",
        "ALL_TAB_PARTITIONS as select TABLE_SCHEMA TABLE_OWNER, TABLE_NAME, TABLE_NAME" +
        " PARTITION_NAME from INFORMATION_SCHEMA.TABLES where 1 = 0"};
      for (String szView : saViews)
        stmt.execute("create or replace view PUBLIC." + szView);
    }
  }

  /** Runs procedure szName with the arguments given, as PL/SQL would. */
  static void call(Connection conn, String szName, List<Object> args) throws SQLException
  {
    for (Method m : OpgApis.class.getDeclaredMethods())
    {
      if (m.getName().equalsIgnoreCase(szName) && m.getParameterCount() == args.size() + 1 &&
          m.getParameterTypes()[0] == Connection.class)
      {
        Object[] oa = new Object[args.size() + 1];
        oa[0] = conn;
        for (int i = 0; i < args.size(); i++)
          oa[i + 1] = (args.get(i) == null || m.getParameterTypes()[i + 1] != String.class) ?
            args.get(i) : args.get(i).toString();
        try
        {
          m.invoke(null, oa);
          return;
        }
        catch (InvocationTargetException e)
        {
          if (e.getCause() instanceof SQLException)
            throw (SQLException) e.getCause();
          throw new SQLException(e.getCause());
        }
        catch (IllegalAccessException e)
        {
          throw new SQLException(e);
        }
      }
    }
    throw new SQLException("ORA-06550: identifier 'OPG_APIS." + szName.toUpperCase() +
                           "' with " + args.size() + " arguments must be declared", "65000", 6550);
  }

  private static String owner(String szOwner)
  {
    return (szOwner == null || szOwner.trim().isEmpty()) ? "" :
      "\"" + szOwner.replace("\"", "").toUpperCase() + "\".";
  }

  /** Runs one statement with the values of its binds. */
  static void execute(Connection conn, String szSql, Object... values) throws SQLException
  {
    try (PreparedStatement ps = conn.prepareStatement(szSql))
    {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.execute();
    }
  }

  public static void create_pg(Connection conn, String szOwner, String szGraph, String szDop,
                               String szPtns, String szTbs, String szTbsSet, String szOptions)
    throws SQLException
  {
    String o = owner(szOwner) + szGraph;
    execute(conn, "create table if not exists " + o + "VT$ (VID number, VL nvarchar2(3100)," +
            " K nvarchar2(3100), T integer, V nvarchar2(15000), VN number," +
            " VT timestamp(6) with time zone, SL number, VTS date, VTE date, FE nvarchar2(4000))");
    execute(conn, "create table if not exists " + o + "GE$ (EID number, SVID number," +
            " DVID number, EL nvarchar2(3100), K nvarchar2(3100), T integer," +
            " V nvarchar2(15000), VN number, VT timestamp(6) with time zone, SL number," +
            " VTS date, VTE date, FE nvarchar2(4000))");
    execute(conn, "create table if not exists " + o + "GT$ (EID number, SVID number," +
            " DVID number, EL nvarchar2(3100))");
    execute(conn, "create unique index if not exists " + o + "XQV$ on " + o + "VT$ (VID, K)");
    execute(conn, "create unique index if not exists " + o + "XQE$ on " + o + "GE$ (EID, K)");
    execute(conn, "create index if not exists " + o + "XSE$ on " + o + "GE$ (SVID)");
    execute(conn, "create index if not exists " + o + "XDE$ on " + o + "GE$ (DVID)");
    execute(conn, "create index if not exists " + o + "XQG$ on " + o + "GT$ (EID)");
    create_pg_textidx_tab(conn, szOwner, szGraph, szDop, szTbs, szOptions);
    create_pg_snapshot_tab(conn, szOwner, szGraph, szDop, szTbs, szOptions);
  }

  public static void create_pg_textidx_tab(Connection conn, String szOwner, String szGraph,
                                           String szDop, String szTbs, String szOptions)
    throws SQLException
  {
    StringBuilder sb = new StringBuilder("create table if not exists ")
      .append(owner(szOwner)).append(szGraph).append("IT$ (EIN nvarchar2(3100), ET integer,")
      .append(" IT integer, SE integer, K nvarchar2(3100), DT integer, NUMDIRS integer,")
      .append(" ZT integer, SH integer, RF integer, MS integer");
    for (String szColumn : new String[] {"PO", "DS", "FIL", "STR", "WL", "SL", "LXR", "OPTS", "LOC",
                                         "VERSION", "USEDT", "CF", "SA", "SS"})
      sb.append(", ").append(szColumn).append(" nvarchar2(4000)");
    execute(conn, sb.append(")").toString());
  }

  public static void create_pg_snapshot_tab(Connection conn, String szOwner, String szGraph,
                                            String szDop, String szTbs, String szOptions)
    throws SQLException
  {
    execute(conn, "create table if not exists " + owner(szOwner) + szGraph +
            "SS$ (SSID number primary key, CONTENTS blob, TS timestamp)");
  }

  public static void drop_pg(Connection conn, String szGraph) throws SQLException
  {
    for (String szTable : GRAPH_TABLES)
      execute(conn, "drop table if exists " + szGraph + szTable);
  }

  public static void clear_pg(Connection conn, String szGraph) throws SQLException
  {
    for (String szTable : new String[] {"VT$", "GE$", "GT$"})
      execute(conn, "truncate table " + szGraph + szTable);
  }

  public static void clear_pg_indices(Connection conn, String szGraph) throws SQLException
  {
    execute(conn, "delete from " + szGraph + "IT$");
  }

  private static void insert(Connection conn, String szTable, String szColumns, String... values)
    throws SQLException
  {
    StringBuilder sb = new StringBuilder("insert into ").append(szTable).append(" (")
      .append(szColumns).append(") values (?");
    for (int i = 1; i < values.length; i++)
      sb.append(", ?");
    execute(conn, sb.append(")").toString(), (Object[]) values);
  }

  public static void add_index_metadata_lucene(Connection conn, String szIndex, String szEntity,
                                               String szAuto, String szEngine, String szDirType,
                                               String szLocation, String szKey, String szNumDirs,
                                               String szVersion, String szUseTypes,
                                               String szOwner, String szGraph) throws SQLException
  {
    insert(conn, owner(szOwner) + szGraph + "IT$", "EIN, ET, IT, SE, DT, LOC, K, NUMDIRS, VERSION, USEDT",
           szIndex, szEntity, szAuto, szEngine, szDirType, szLocation, szKey, szNumDirs, szVersion,
           szUseTypes);
  }

  public static void add_index_metadata_solrcloud(Connection conn, String szIndex, String szEntity,
                                                  String szAuto, String szEngine, String szConfig,
                                                  String szServer, String szNodeSet,
                                                  String szZkTimeout, String szShards,
                                                  String szReplicas, String szMaxShards,
                                                  String szKey, String szOwner, String szGraph)
    throws SQLException
  {
    insert(conn, owner(szOwner) + szGraph + "IT$", "EIN, ET, IT, SE, CF, SS, SA, ZT, SH, RF, MS, K",
           szIndex, szEntity, szAuto, szEngine, szConfig, szServer, szNodeSet, szZkTimeout, szShards,
           szReplicas, szMaxShards, szKey);
  }

  public static void delete_index_metadata(Connection conn, String szIndex, String szOwner,
                                           String szGraph) throws SQLException
  {
    execute(conn, "delete from " + owner(szOwner) + szGraph + "IT$ where EIN = ?", szIndex);
  }

  public static void delete_index_metadata_key(Connection conn, String szIndex, String szKey,
                                               String szOwner, String szGraph) throws SQLException
  {
    execute(conn, "delete from " + owner(szOwner) + szGraph + "IT$ where EIN = ? and K = ?",
            szIndex, szKey);
  }

  /** Gathers statistics on the graph's tables. */
  public static void analyze_pg(Connection conn, String szGraph, String szArg2, String szArg3,
                                String szArg4) throws SQLException
  {
    execute(conn, "analyze table " + szGraph + "VT$");
    execute(conn, "analyze table " + szGraph + "GE$");
  }

  public static void analyze_pg(Connection conn, String szGraph, String szArg2, String szArg3,
                                String szArg4, String szArg5) throws SQLException
  {
    analyze_pg(conn, szGraph, szArg2, szArg3, szArg4);
  }

  public static void analyze_pg(Connection conn, String szGraph, String szArg2, String szArg3,
                                String szArg4, String szArg5, String szArg6) throws SQLException
  {
    analyze_pg(conn, szGraph, szArg2, szArg3, szArg4);
  }

  /** A table for saved statistics: here the row counts of the graph's tables. */
  public static void create_stat_table(Connection conn, String szTable) throws SQLException
  {
    execute(conn, "create table " + szTable + " (STATID varchar2(128), C1 varchar2(128), N1 number)");
  }

  public static void exp_vertex_tab_stats(Connection conn, String szGraph, String szTable,
                                          String szStatId) throws SQLException
  {
    expStats(conn, szGraph + "VT$", szTable, szStatId);
  }

  public static void exp_edge_tab_stats(Connection conn, String szGraph, String szTable,
                                        String szStatId) throws SQLException
  {
    expStats(conn, szGraph + "GE$", szTable, szStatId);
  }

  private static void expStats(Connection conn, String szGraphTable, String szTable,
                               String szStatId) throws SQLException
  {
    execute(conn, "insert into " + szTable + " (STATID, C1, N1) select ?, ?, count(*) from " +
            szGraphTable, szStatId, szGraphTable.toUpperCase());
  }

  /** H2 takes no statistics from outside; the saved ones are only checked to be there. */
  public static void imp_vertex_tab_stats(Connection conn, String szGraph, String szTable,
                                          String szStatId) throws SQLException
  {
    execute(conn, "select count(*) from " + szTable);
  }

  public static void imp_edge_tab_stats(Connection conn, String szGraph, String szTable,
                                        String szStatId) throws SQLException
  {
    execute(conn, "select count(*) from " + szTable);
  }

  /** The table of the two-tables format for vertices: an id column and a column per property. */
  public static void create_two_tables_vertex(Connection conn, String szSchema, String szTable,
                                              String szVidColumn, String szVidType,
                                              Array names, Array types, String szTbs,
                                              String szOptions) throws SQLException
  {
    createTwoTables(conn, szSchema, szTable, quote(szVidColumn) + " " + szVidType + " primary key",
                    names, types);
  }

  /** The table of the two-tables format for edges: id, label, ends and a column per property. */
  public static void create_two_tables_edge(Connection conn, String szSchema, String szTable,
                                            String szEidColumn, String szLabelColumn,
                                            String szSvidColumn, String szDvidColumn,
                                            String szEidType, String szVidType, Array names,
                                            Array types, String szTbs, String szOptions)
    throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    if (szEidColumn != null)
      sb.append(quote(szEidColumn)).append(' ').append(szEidType).append(" primary key, ");
    if (szLabelColumn != null)
      sb.append(quote(szLabelColumn)).append(" nvarchar2(3100), ");
    sb.append(quote(szSvidColumn)).append(' ').append(szVidType).append(", ")
      .append(quote(szDvidColumn)).append(' ').append(szVidType);
    createTwoTables(conn, szSchema, szTable, sb.toString(), names, types);
  }

  private static void createTwoTables(Connection conn, String szSchema, String szTable,
                                      String szKeyColumns, Array names, Array types)
    throws SQLException
  {
    Object[] oaNames = (Object[]) names.getArray();
    Object[] oaTypes = (Object[]) types.getArray();
    StringBuilder sb = new StringBuilder("create table ").append(owner(szSchema)).append(szTable)
      .append(" (").append(szKeyColumns);
    for (int i = 0; i < oaNames.length; i++)
      sb.append(", ").append(quote((String) oaNames[i])).append(' ').append(oaTypes[i]);
    execute(conn, sb.append(")").toString());
  }

  /** Column names keep their case, as the code that reads and writes the tables expects. */
  private static String quote(String szName)
  {
    return "\"" + szName.replace("\"", "\"\"") + "\"";
  }

  public static void clear_twotables_graph_table(Connection conn, String szTable)
    throws SQLException
  {
    execute(conn, "truncate table " + szTable);
  }

  public static void rename_pg(Connection conn, String szGraph, String szNewGraph)
    throws SQLException
  {
    for (String szTable : GRAPH_TABLES)
      execute(conn, "alter table if exists " + szGraph + szTable + " rename to " + szNewGraph +
              szTable);
    for (String szIndex : new String[] {"XQV$", "XQE$", "XSE$", "XDE$", "XQG$"})
      execute(conn, "alter index if exists " + szGraph + szIndex + " rename to " + szNewGraph +
              szIndex);
  }

  public static void clone_graph(Connection conn, String szGraph, String szNewGraph, String szDop,
                                 String szPtns, String szTbs, String szOptions) throws SQLException
  {
    create_pg(conn, null, szNewGraph, szDop, szPtns, szTbs, null, szOptions);
    for (String szTable : new String[] {"VT$", "GE$", "GT$"})
      execute(conn, "insert into " + szNewGraph + szTable + " select * from " + szGraph + szTable);
  }

  public static void truncate_and_drop_ignore(Connection conn, String szTable, String szIgnore)
    throws SQLException
  {
    execute(conn, "drop table if exists " + szTable);
  }

  /** A number that grows with every call, as a system change number does. */
  public static long get_scn()
  {
    return ms_lScn.incrementAndGet();
  }

  /** A fresh name for a loader's work table. */
  public static String generate_graph_tmp_work_tab(String szGraph, String szMarker)
  {
    return (szGraph + "LT$" + (szMarker == null ? "" : szMarker) + ms_lWorkTab.incrementAndGet())
      .toUpperCase();
  }

  public static String validate_name(String szName)
  {
    return szName;
  }

  /** TO_NUMBER: the number a text holds, or null when it holds none. */
  public static java.math.BigDecimal to_number(String szValue)
  {
    // Text that holds no number gives null here, unlike Oracle's TO_NUMBER, which raises
    // ORA-01722.
    try
    {
      return szValue == null ? null : new java.math.BigDecimal(szValue.trim());
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /** REGEXP_INSTR: where the pattern first matches in the text, from 1, or 0. */
  public static int regexp_instr(String szValue, String szPattern)
  {
    // Only two arguments and Java regular-expression syntax are taken here, unlike Oracle's
    // REGEXP_INSTR. That function also takes a start position, occurrence, return option and match
    // parameter, and uses its own POSIX-based syntax.
    if (szValue == null || szPattern == null)
      return 0;
    java.util.regex.Matcher m = java.util.regex.Pattern.compile(szPattern).matcher(szValue);
    return m.find() ? m.start() + 1 : 0;
  }

  /** SYS_CONTEXT: the session attributes that the code reads. */
  public static String session_context(Connection conn, String szNamespace, String szParameter)
    throws SQLException
  {
    String szQuery;
    // The namespace is ignored and an unknown parameter gives null, unlike Oracle's SYS_CONTEXT,
    // which raises an error for a USERENV parameter it does not know. SESSION_USER and
    // CURRENT_USER also give the current schema here, which in Oracle can differ from the user.
    switch (szParameter.toUpperCase())
    {
      case "SID":
        szQuery = "select session_id()";
        break;
      case "SESSION_USER": case "CURRENT_USER": case "CURRENT_SCHEMA":
        szQuery = "select current_schema";
        break;
      default:
        return null;
    }
    try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(szQuery))
    {
      rs.next();
      return rs.getString(1);
    }
  }

  /** ORA_HASH: a hash bucket in 0..iMaxBucket of a value of any type. */
  public static long hash_bucket(String szValue, int iMaxBucket)
  {
    // The bucket comes from Java's String.hashCode, so it differs from what ORA_HASH gives for the
    // same value. The maximum bucket must also be passed here, while ORA_HASH makes it optional.
    return szValue == null ? 0 : Math.floorMod((long) szValue.hashCode(), (long) iMaxBucket + 1);
  }
}

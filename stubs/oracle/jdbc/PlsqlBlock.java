/*
 * Stand-in for the database vendor's JDBC driver (not used here): the callable statement that
 * runs the PL/SQL blocks the graph code sends, since H2 has no PL/SQL. It knows the fixed shapes
 * the code builds (calls of the server-side graph package, see OpgApis; the id hash; adding a
 * vertex or an edge with its properties; deleting a vertex; a value turned into text; the
 * snapshot upsert; session settings; a qualified name split into its parts) and does their
 * work with SQL on H2. Binds are collected until the block runs; OUT parameters are read back
 * from what the block assigned to them.
 */
package oracle.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlsqlBlock implements InvocationHandler
{
  private static final Pattern ASSIGN = Pattern.compile("(\\w+)\\s*:=\\s*:(\\d+)");
  private static final Pattern CALL = Pattern.compile(
    "(?is)^begin\\s+(?:mdsys\\.)?opg_apis\\.(\\w+)\\s*\\((.*)\\)\\s*;\\s*end\\s*;?$");
  private static final String NAME_PART = "\\s*(\"[^\"]+\"|[A-Za-z][\\w$#]*)\\s*";
  private static final Pattern QUALIFIED_NAME = Pattern.compile(
    NAME_PART + "(?:\\." + NAME_PART + ")?(?:\\." + NAME_PART + ")?(?:@" + NAME_PART + ")?");
  private static final String CONVERT =
    "case when cast(? as int) in (2,3,4,7,8,9) then to_char(cast(? as number), ?)" +
    " when cast(? as int) = 5 then to_char(cast(? as timestamp with time zone), ?)" +
    " else cast(? as nvarchar2(15000)) end";

  private final Connection m_conn;
  private final Object m_connection;
  private final String m_szSql;
  private final String m_szLower;
  private final Map<Integer, Object> m_params = new HashMap<Integer, Object>();
  private final Map<Integer, Object> m_outs = new HashMap<Integer, Object>();
  private boolean m_bWasNull;
  private boolean m_bClosed;

  private PlsqlBlock(Connection conn, Object connection, String szSql)
  {
    m_conn = conn;
    m_connection = connection;
    m_szSql = szSql.trim();
    m_szLower = m_szSql.toLowerCase().replaceAll("\\s+", " ");
  }

  /** A callable statement for the block, on H2 connection conn. */
  static OracleCallableStatement create(Connection conn, Object connection, String szSql)
  {
    return (OracleCallableStatement) Proxy.newProxyInstance(
      PlsqlBlock.class.getClassLoader(), new Class<?>[] {OracleCallableStatement.class},
      new PlsqlBlock(conn, connection, szSql));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String szName = method.getName();
    if (szName.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer &&
        !szName.equals("setFormOfUse"))
    {
      Object value = szName.equals("setNull") ? null : args[1];
      if (value instanceof InputStream)
        value = read((InputStream) value);
      m_params.put((Integer) args[0], value);
      return null;
    }
    if (szName.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer)
      return out(m_outs.get(args[0]), method.getReturnType());
    switch (szName)
    {
      case "execute":
      case "executeUpdate":
      // addBatch runs the block at once with the binds set so far, where JDBC only queues them
      // until executeBatch runs the batch.
      case "addBatch":
        run();
        return method.getReturnType() == boolean.class ? Boolean.FALSE :
          (method.getReturnType() == int.class ? 0 : null);
      // Nothing is left queued, so executeBatch returns an empty array rather than one update
      // count per batched statement as JDBC does.
      case "executeBatch":
        return new int[0];
      case "sendBatch":
        return 0;
      case "clearParameters":
        m_params.clear();
        return null;
      case "close":
        // Closing only sets the flag: the proxy still takes binds and runs blocks afterwards,
        // where a closed JDBC statement throws SQLException.
        m_bClosed = true;
        return null;
      case "isClosed":
        return m_bClosed;
      case "wasNull":
        return m_bWasNull;
      case "getConnection":
        return m_connection;
      case "getWarnings":
        return null;
      // These calls are accepted and change nothing here, though the driver applies a query
      // timeout, a fetch size or a row prefetch, and JDBC requires OUT parameters to be registered
      // before the call runs.
      case "registerOutParameter": case "setFormOfUse": case "setExecuteBatch":
      case "setRowPrefetch": case "setQueryTimeout": case "setFetchSize": case "clearWarnings":
      case "setEscapeProcessing": case "clearBatch": case "setPoolable":
        return null;
      case "hashCode":
        return System.identityHashCode(proxy);
      case "equals":
        return proxy == args[0];
      case "toString":
        return "PL/SQL block " + m_szSql;
      default:
        // Any other method throws SQLFeatureNotSupportedException, where the driver's statement
        // implements it.
        throw new SQLFeatureNotSupportedException(szName + " on a PL/SQL block");
    }
  }

  private static byte[] read(InputStream is) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    is.transferTo(bos);
    return bos.toByteArray();
  }

  private Object out(Object value, Class<?> type)
  {
    m_bWasNull = (value == null);
    if (type == long.class)
      return value == null ? 0L : ((Number) value).longValue();
    if (type == int.class)
      return value == null ? 0 : ((Number) value).intValue();
    if (type == double.class)
      return value == null ? 0d : ((Number) value).doubleValue();
    if (type == String.class)
      return value == null ? null : value.toString();
    if (type == BigDecimal.class && value instanceof Number)
      return new BigDecimal(value.toString());
    return value;
  }

  /** Runs the block with the binds set so far. */
  private void run() throws SQLException
  {
    try
    {
      runBlock();
    }
    catch (SQLException e)
    {
      throw OracleSql.map(e);
    }
  }

  private void runBlock() throws SQLException
  {
    if (m_szLower.contains("vccheckedgn"))
    {
      // the graph's tables can be read at the change number (H2 keeps no older versions)
      String szOwner = (String) m_params.get(1);
      String szPrefix = (szOwner == null || szOwner.trim().isEmpty()) ? "" : szOwner.trim() + ".";
      query("select count(1) from " + szPrefix + m_params.get(2) + "VT$ where rownum <= 1");
      query("select count(1) from " + szPrefix + m_params.get(2) + "GE$ where rownum <= 1");
      return;
    }
    OracleSql.refuse(m_szLower);
    Matcher call = CALL.matcher(m_szSql);
    if (call.matches())
    {
      OpgApis.call(m_conn, call.group(1), arguments(call.group(2)));
      return;
    }
    if (m_szLower.contains("sys_op_combined_hash"))
    {
      // the internal id of a non-numeric element id
      byte[] ba = String.valueOf(m_params.get(1)).getBytes(StandardCharsets.UTF_8);
      long lHash = 0xcbf29ce484222325L;
      for (byte b : ba)
        lHash = (lHash ^ (b & 0xff)) * 0x100000001b3L;
      m_outs.put(2, new BigDecimal(lHash & Long.MAX_VALUE).divide(BigDecimal.valueOf(4)));
      return;
    }
    if (m_szLower.contains("dbms_utility.name_tokenize"))
    {
      // a name a[.b[.c]][@dblink]: its parts (unquoted ones in upper case) and where it ends
      Matcher name = QUALIFIED_NAME.matcher(String.valueOf(m_params.get(1)));
      if (!name.lookingAt())
        throw new SQLException("ORA-00931: missing identifier", "42000", 931);
      for (int i = 1; i <= 4; i++)
      {
        String szPart = name.group(i);
        m_outs.put(i + 1, (szPart == null) ? null : szPart.startsWith("\"") ?
                   szPart.substring(1, szPart.length() - 1) : szPart.toUpperCase());
      }
      m_outs.put(6, name.end());
      return;
    }
    Matcher delete = Pattern.compile("(?i)delete from (\\S+) where (vid|eid) = s;").matcher(m_szSql);
    if (delete.find())
    {
      addElement(delete.group(1), delete.group(2).equalsIgnoreCase("eid"));
      return;
    }
    Matcher deleteVertex = Pattern.compile(
      "(?i)delete\\s+(?:/\\*.*?\\*/\\s*)?from\\s+(\\S+)\\s+where\\s+VID\\s*=\\s*n;.*?from\\s+(\\S+)\\s+where")
      .matcher(m_szSql);
    if (deleteVertex.find())
    {
      update("delete from " + deleteVertex.group(1) + " where VID = ?", m_params.get(1));
      update("delete from " + deleteVertex.group(2) + " where SVID = ? or DVID = ?",
             m_params.get(1), m_params.get(1));
      return;
    }
    if (m_szLower.contains("?:= v;") || m_szLower.contains("? := v;"))
    {
      // a value turned into text with the number or the time format
      Object t = m_params.get(1);
      m_outs.put(6, query("select " + CONVERT + " from dual", t, m_params.get(2), m_params.get(4),
                          t, m_params.get(3), m_params.get(5), null));
      return;
    }
    Matcher merge = Pattern.compile("(?i)merge into (\\S+) using dual").matcher(m_szSql);
    if (merge.find() && m_szLower.startsWith("declare b blob"))
    {
      Object blob = m_params.get(1);
      update("merge into " + merge.group(1) + " using dual on (SSID = ?) when not matched then" +
             " insert (SSID, CONTENTS, TS) values (?, ?, ?) when matched then update set" +
             " CONTENTS = ?, TS = ?", m_params.get(2), m_params.get(3), blob, m_params.get(4), blob,
             m_params.get(5));
      return;
    }
    // Session settings and the client identifier are accepted but change nothing on H2, where the
    // server would apply them to the session.
    if (m_szLower.matches("begin (execute immediate 'alter session[^']*'; ?)+end;?") ||
        m_szLower.matches("begin dbms_session\\.set_identifier\\(.*\\); ?end;?"))
      return;
    // A block that matches none of the known shapes fails with this error instead of running,
    // whereas the server compiles and runs any valid PL/SQL.
    throw new SQLException("ORA-06550: PL/SQL block not known to the stand-in: " + m_szSql,
                           "65000", 6550);
  }

  /**
   * The add-vertex and add-edge blocks: a header of binds (the id, the label, the number and
   * time formats, the validity dates, for an edge its ends), then five binds per property (key,
   * type, text, number, time). The element's rows are replaced by one row per property.
   */
  private void addElement(String szTable, boolean bEdge) throws SQLException
  {
    Map<String, Object> header = new HashMap<String, Object>();
    List<Map<String, Object>> properties = new ArrayList<Map<String, Object>>();
    Matcher m = ASSIGN.matcher(m_szSql);
    while (m.find())
    {
      String szVar = m.group(1).toLowerCase();
      Object value = m_params.get(Integer.valueOf(m.group(2)));
      if (szVar.equals("k"))
        properties.add(new HashMap<String, Object>());
      (properties.isEmpty() ? header : properties.get(properties.size() - 1)).put(szVar, value);
    }
    Object id = header.get("s");
    update("delete from " + szTable + (bEdge ? " where EID = ?" : " where VID = ?"), id);
    for (Map<String, Object> p : properties)
    {
      Object t = p.get("t");
      Object[] oaValues = {t, p.get("vn"), header.get("nf"), t, p.get("vt"), header.get("df"),
                           p.get("v"), p.get("vn"), p.get("vt"), header.get("vts"),
                           header.get("vte")};
      List<Object> values = new ArrayList<Object>();
      values.add(id);
      if (bEdge)
      {
        values.add(header.get("svid"));
        values.add(header.get("dvid"));
        values.add(header.get("el"));
      }
      else
        values.add(header.get("vl"));
      values.add(p.get("k"));
      values.add(t);
      for (Object o : oaValues)
        values.add(o);
      update("insert into " + szTable + (bEdge ? " (EID, SVID, DVID, EL," : " (VID, VL,") +
             " K, T, V, VN, VT, VTS, VTE) values (?, " + (bEdge ? "?, ?, ?, " : "?, ") +
             "nvl(?, ' '), ?, " + CONVERT + ", ?, ?, ?, ?)", values.toArray());
    }
  }

  /** The arguments of a package call: binds, named binds and literals. */
  private List<Object> arguments(String szArgs)
  {
    List<Object> args = new ArrayList<Object>();
    int iNext = 1;
    for (String szArg : szArgs.split(",(?=(?:[^']*'[^']*')*[^']*$)"))
    {
      String s = szArg.trim().replaceFirst("(?s)^\\w+\\s*=>\\s*", "");
      if (s.isEmpty())
        continue;
      if (s.equals("?"))
        args.add(m_params.get(iNext++));
      else if (s.matches(":\\d+"))
        args.add(m_params.get(Integer.valueOf(s.substring(1))));
      else if (s.startsWith("'"))
        args.add(s.substring(1, s.length() - 1).replace("''", "'"));
      else if (s.equalsIgnoreCase("null"))
        args.add(null);
      else
        args.add(s);
    }
    return args;
  }

  private void update(String szSql, Object... values) throws SQLException
  {
    OpgApis.execute(m_conn, szSql, values);
  }

  private Object query(String szSql, Object... values) throws SQLException
  {
    try (PreparedStatement ps = m_conn.prepareStatement(szSql))
    {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery())
      {
        return rs.next() ? rs.getObject(1) : null;
      }
    }
  }
}

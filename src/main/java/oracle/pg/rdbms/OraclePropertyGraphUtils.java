package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.pool.OracleDataSource;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.messages.Message;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.TIMESTAMPTZ;

import org.apache.commons.io.IOUtils;

/**
 * The OraclePropertyGraphUtils contains different utility methods, that can help using the Property Graph
 * API in the Oracle RDBMS.
 */
public class OraclePropertyGraphUtils extends OraclePropertyGraphUtilsBase {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphUtils.class);
 
  /**
   * Validates vertex and edge flat files using a set of pre-defined rules.
   * @param vertexFileName the vertex file name
   * @param edgeFileName the edge file name
   * @param continueOnError <code>true</code> to continue validation after encountering an error; <code>false</code>
   * to stop validation
   */
  public static void validatePGFlatFiles(String vertexFileName, String edgeFileName, boolean continueOnError) {
    try {
      FileInputStream fisV = new FileInputStream(vertexFileName);
      InputStream      vis  = new BufferedInputStream(fisV);
      FileInputStream fisE = new FileInputStream(edgeFileName);
      InputStream      eis  = new BufferedInputStream(fisE);
      PrintStream      psVertexOutput = new PrintStream(System.err);
      PrintStream      psEdgeOutput = new PrintStream(System.err);
      // Vertex lines are validated fully before edge lines. With continueOnError false, a bad
      // vertex file still lets the edge file be validated.
      validateVertexFlatFileSyntax(vis, continueOnError, psVertexOutput);
      validateEdgeFlatFileSyntax(eis, continueOnError, psEdgeOutput);
      psVertexOutput.flush();
      psEdgeOutput.flush();
      vis.close();
      eis.close();
      try {
        fisV.close();
        fisE.close();
      }
      catch (Throwable ex) {}
    }
    catch (FileNotFoundException ex) {
      System.err.println("validatePGFlatFiles: hit FileNotFoundException. "+ex.getMessage());
    }
    catch (IOException ex) {
      System.err.println("validatePGFlatFiles: hit IOException. "+ex.getMessage());
    }
  }

  /**
   * Validate Vertex flat files using a set of pre-defined rules.
   * @param is the input stream
   * @param continueOnError <code>true</code> to continue execution after encountering an error; <code>false</code>
   * otherwise
   * @param psOutput print stream channel
   */
  public static void validateVertexFlatFileSyntax(InputStream is, boolean continueOnError, PrintStream psOutput) {
    try {
      String delimiter = ",";
      String emptyKey = "%20";
      // One formatter is shared by every line. SimpleDateFormat is not thread-safe, so this reader
      // must stay single-threaded.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;
      // Line numbers in messages start at 1 to match what an editor shows.
      long iLine = 1L;
      boolean bValidLine = true;
      while ((line = br.readLine()) != null) {
        bValidLine = validateVertexLine(iLine, line, delimiter, emptyKey, sdf, psOutput);
        iLine++;
        // Without continueOnError, reading stops after the first bad line. Every message for that
        // line has already been printed.
        if (!bValidLine && !continueOnError) {
          return;
        }
      }
    }
    catch (IOException ex) {
      psOutput.println("validateVertexFlatFileSyntax: hit IOException. "+ex.getMessage());
    }
  }

  /**
   * Retrieves the list of graph names.
   * @param oracle the Oracle instance
   * @return the list of graph names
   */
  public static List<String> getGraphNames(Oracle oracle) {
    ResultSet rs       = null;
    PreparedStatement stmt     = null;
    List<String>      graphNames = new ArrayList<String>();

    try {
      StringBuilder sbQuery = new StringBuilder();
      // Each graph is recognised by a table or view whose name ends in VT$. UNION already removes
      // duplicates between tables and views that share a name.
      sbQuery.append("SELECT table_name FROM user_tables where table_name like '%VT$' ")
             .append(" union ")
             .append(" SELECT view_name FROM user_views where view_name like '%VT$' ");

      if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) ms_log.info("getGraphNames: query ", sbQuery.toString());
      stmt = oracle.getConnection().prepareStatement(sbQuery.toString());
      rs = stmt.executeQuery();
      if (rs != null) {
        String szGraphName = null;
        ms_log.debug("getGraphNames: exists graphs, get list of names");
        while (rs.next()) {
          szGraphName = rs.getString(1);
          // The VT$ suffix is stripped to get the graph name, so GRAPH1VT$ becomes GRAPH1. A name
          // of 3 characters or fewer is kept as is.
          int len = szGraphName.length();
          if (len > 3)
            szGraphName = szGraphName.substring(0, len - 3);
          // Membership is checked on the list, which is linear per row. This keeps the first-seen
          // order and stops a name from appearing twice.
          if (!graphNames.contains(szGraphName)) {
            if (ms_bDebug)
              ms_log.debug("getGraphNames: add to list, graph name ", szGraphName);
            graphNames.add(szGraphName);
          }
        }
      }
      // Returning inside try still runs the finally block, so the result set and statement are
      // closed before the caller sees the list.
      return graphNames;
    }
    catch (SQLException sqle)
    {
        throw new OraclePropertyGraphException(sqle);
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }

  /**
   * Renames a graph.
   * @param oracle the Oracle instance
   * @param graphName the graph name
   * @param newGraphName the new graph name
   * @throws IOException
   * @throws Exception
   */
  public static void renameGraph(Oracle oracle, String graphName, String newGraphName) throws IOException,Exception
  {
    renameGraph(oracle, graphName, newGraphName, true, "");
  }
  public static void renameGraph(Oracle oracle, String graphName, String newGraphName, boolean nologging, String szOptions)
    throws IOException,Exception
  {
    ms_log.debug("renameGraph: start");

    OraclePropertyGraph opg = null;
    CallableStatement cs = null;
    Message msg = null;
    try {
      // The target name must be unused. Even an existing empty graph blocks the rename, with a
      // different message from a non-empty one.
      if (existsGraph(oracle, newGraphName)) {
        opg = OraclePropertyGraph.getInstance(oracle, newGraphName);
        if(!opg.isEmpty()) {
          // The probe instance is shut down before each throw so that its resources are not left
          // open when the error propagates.
          opg.shutdown();
          msg = new Message("ERR_PG_NOT_EMPTY", newGraphName);
          throw new OraclePropertyGraphException(msg.toString());
        }
        opg.shutdown();
        msg = new Message("ERR_PG_ALREADY_EXISTS", newGraphName);
        throw new OraclePropertyGraphException(msg.toString());
      }

      // The rename itself runs in the database package. The commit below makes it permanent on
      // this connection.
      cs = oracle.getConnection().prepareCall("begin opg_apis.rename_pg(:1, :2); end;");
      cs.setString(1, graphName);
      cs.setString(2, newGraphName);
      cs.execute();

      oracle.commitTransaction();
    }
    catch (SQLException sqle) {
      // The log tag is the one used by clearPropertyGraph, so log lines from a failed rename carry
      // that name.
      ms_log.error("clearPropertyGraph: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  /**
   * Makes a copy of a graph.
   * @param oracle the Oracle instance
   * @param graphName the graph name
   * @param newGraphName the new graph name
   * @throws IOException
   * @throws Exception
   */
  public static void copyGraph(Oracle oracle, String graphName, String newGraphName) throws IOException,Exception
  {
    // The degree of parallelism defaults to the value configured in Parameters.
    copyGraph(oracle, graphName, newGraphName, Parameters.getInstance().getDOP());
  }
  public static void copyGraph(Oracle oracle, String graphName, String newGraphName, int dop) throws IOException,Exception
  {

    ms_log.debug("copyGraph: start");

    OraclePropertyGraph opg = null;
    CallableStatement csV = null;
    CallableStatement csE = null;
    CallableStatement csG = null;
    CallableStatement csS = null;
    Message msg = null;
    try {
      // The same guard as rename: copying into any graph that already exists fails, whether it is
      // empty or not.
      if (existsGraph(oracle, newGraphName)) {
        opg = OraclePropertyGraph.getInstance(oracle, newGraphName);
        if(!opg.isEmpty()) {
          opg.shutdown();
          msg = new Message("ERR_PG_NOT_EMPTY", newGraphName);
          throw new OraclePropertyGraphException(msg.toString());
        }
        opg.shutdown();
        msg = new Message("ERR_PG_ALREADY_EXISTS", newGraphName);
        throw new OraclePropertyGraphException(msg.toString());
      }

      // An instance for the new name is opened and committed. Its table names are then used as
      // insert targets below, and it is shut down before the bulk inserts run.
      OraclePropertyGraph opgCopy = OraclePropertyGraph.getInstance(oracle, newGraphName);
      opgCopy.commit();
      opgCopy.shutdown();

      StringBuilder sbCopyVertexTable = new StringBuilder();
      sbCopyVertexTable.append(" insert /*+ append parallel(").append(dop).append(") */ into ")
              .append(opgCopy.getVertexTabName())
              .append(" select * from ")
              .append(OraclePropertyGraph.getVertexTabName(oracle, graphName));
      csV = oracle.getConnection().prepareCall(sbCopyVertexTable.toString());
      csV.execute();

      // Vertex, edge, skeleton and snapshot tables are copied in this order on one connection, and
      // all four are committed together at the end.
      StringBuilder sbCopyEdgeTable = new StringBuilder();
      sbCopyEdgeTable.append(" insert /*+ append parallel(").append(dop).append(") */ into ")
              .append(opgCopy.getEdgeTabName())
              .append(" select * from ")
              .append(OraclePropertyGraph.getEdgeTabName(oracle, graphName));
      csE = oracle.getConnection().prepareCall(sbCopyEdgeTable.toString());
      csE.execute();

      StringBuilder sbCopySkeletonTable = new StringBuilder();
      sbCopySkeletonTable.append(" insert /*+ append parallel(").append(dop).append(") */ into ")
              .append(opgCopy.getSkeletonTabName())
              .append(" select * from ")
              .append(OraclePropertyGraph.getSkeletonTabName(oracle, graphName));
      csG = oracle.getConnection().prepareCall(sbCopySkeletonTable.toString());
      csG.execute();

      StringBuilder sbCopySnapshotTable = new StringBuilder();
      sbCopySnapshotTable.append(" insert /*+ append parallel(").append(dop).append(") */ into ")
              .append(opgCopy.getSnapshotTabName())
              .append(" select * from ")
              .append(OraclePropertyGraph.getSnapshotTabName(oracle, graphName));
      csS = oracle.getConnection().prepareCall(sbCopySnapshotTable.toString());
      csS.execute();

      // A single commit at the end means a failure in any of the four inserts leaves nothing
      // committed by this method.
      oracle.commitTransaction();
    }
    catch (SQLException sqle) {
      ms_log.error("copyGraph: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(csV);
      OracleElementIteratorImpl.quietlyCloseStmt(csE);
      OracleElementIteratorImpl.quietlyCloseStmt(csG);
      OracleElementIteratorImpl.quietlyCloseStmt(csS);
    }
  }

  /**
   * Validate Edge flat files using a set of pre-defined rules.
   * @param is the input stream
   * @param continueOnError <code>true</code> to continue execution after encountering an error; <code>false</code>
   * otherwise
   * @param psOutput print stream channel
   */
  public static void validateEdgeFlatFileSyntax(InputStream is, boolean continueOnError, PrintStream psOutput) {
    try {
      String delimiter = ",";
      String emptyKey = "%20";
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line;
      long iLine = 1L;
      boolean bValidLine = true;
      while ((line = br.readLine()) != null) {
        bValidLine = validateEdgeLine(iLine, line, delimiter, emptyKey, sdf, psOutput);
        iLine++;
        if (!bValidLine && !continueOnError) {
          return;
        }
      }
    }
    catch (IOException ex) {
      psOutput.println("validateEdgeFlatFileSyntax: hit IOException. "+ex.getMessage());
    }
  }

  private static boolean validateVertexLine(long iLine, String line, String delimiter, String emptyKey, SimpleDateFormat sdf, PrintStream psOutput) {
    boolean bValid = true;
    // A limit of -1 keeps trailing empty fields, so "1,k,1,v,," yields 6 fields rather than 4.
    // Empty columns are meaningful here, so they must not be dropped.
    String[] saFields = line.split(delimiter, -1);
    // A vertex line has 6 columns: vid, key, type, string value, numeric value, and date value,
    // and may have the vertex label as a 7th. A line with extra columns is reported but still
    // checked, because columns 0 to 5 exist.
    if (saFields.length != 6 && saFields.length != 7) {
      psOutput.println("validateVertexLine: line "+iLine+", invalid number of fields, should be 6 or 7");
      bValid = false;
      // too few fields to check the remaining columns
      if (saFields.length < 6) {
        return false;
      }
    }
    try {
      long vid = Long.parseLong(saFields[0]);
    }
    catch (NumberFormatException ex) {
      psOutput.println("validateVertexLine: line "+iLine+", vid => ["+saFields[0]+"], invalid long value");
      bValid = false;
    }
    // For vertices the key/value block starts right after the vid, so fieldIdx 0 puts the key at
    // index 1 and the date value at index 5.
    boolean bValidKV = validateKeyValues(iLine, 0, saFields, emptyKey, sdf, psOutput);
    bValid = (bValid && bValidKV);
    return bValid;
  }

  private static boolean validateEdgeLine(long iLine, String line, String delimiter, String emptyKey, SimpleDateFormat sdf, PrintStream psOutput) {
    boolean bValid = true;
    String[] saFields = line.split(delimiter, -1);
    // An edge line has 9 columns: eid, svid, dvid, the column at index 3, and then the same five
    // key/value columns as a vertex line.
    if (saFields.length != 9) {
      psOutput.println("validateEdgeLine: line "+iLine+", invalid number of fields, should be 9");
      bValid = false;
      // too few fields to check the remaining columns
      if (saFields.length < 9) {
        return false;
      }
    }
    try {
      long eid = Long.parseLong(saFields[0]);
    }
    catch (NumberFormatException ex) {
      psOutput.println("validateEdgeLine: line "+iLine+", eid => ["+saFields[0]+"], invalid long value");
      bValid = false;
    }
    try {
      long svid = Long.parseLong(saFields[1]);
    }
    catch (NumberFormatException ex) {
      psOutput.println("validateEdgeLine: line "+iLine+", svid => ["+saFields[1]+"], invalid long value");
      bValid = false;
    }
    try {
      long dvid = Long.parseLong(saFields[2]);
    }
    catch (NumberFormatException ex) {
      psOutput.println("validateEdgeLine: line "+iLine+", dvid => ["+saFields[2]+"], invalid long value");
      bValid = false;
    }
    // With fieldIdx 3 the key is at index 4, the type at 5, and the string, numeric and date
    // values at 6, 7 and 8. Index 3 itself is not checked here.
    boolean bValidKV = validateKeyValues(iLine, 3, saFields, emptyKey, sdf, psOutput);
    bValid = (bValid && bValidKV);
    return bValid;
  }

  /**
   * Column layout relative to fieldIdx: +1 key, +2 type code, +3 string value, +4 numeric value,
   * +5 date value. The type code decides which value column may be non-empty. All other value
   * columns must be empty.
   */
  private static boolean validateKeyValues(long iLine, int fieldIdx, String[] saFields, String emptyKey, SimpleDateFormat sdf, PrintStream psOutput) {
    boolean bValid = true;
    // An empty key, or the literal emptyKey marker, means the element has no property on this
    // line. In that case the type and all three value columns must be empty too.
    if (saFields[fieldIdx + 1].isEmpty() || saFields[fieldIdx + 1].equals(emptyKey)) {
      if (!saFields[fieldIdx + 2].isEmpty()) {
        psOutput.println("validateKeyValues: line "+iLine+", t => ["+saFields[fieldIdx + 2]+"], invalid value, should be null");
        bValid = false;
      }
      if (!saFields[fieldIdx + 3].isEmpty()) {
        psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
        bValid = false;
      }
      if (!saFields[fieldIdx + 4].isEmpty()) {
        psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid value, should be null");
        bValid = false;
      }
      if (!saFields[fieldIdx + 5].isEmpty()) {
        psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
        bValid = false;
      }
    } else {
      // If the type does not parse, t stays 0. No branch below matches 0, so the line also gets
      // the unknown-type message in addition to the parse error.
      int t = 0;
      try {
        t = Integer.parseInt(saFields[fieldIdx + 2]);
      }
      catch (NumberFormatException ex) {
        psOutput.println("validateKeyValues: line "+iLine+", t => ["+saFields[fieldIdx + 2]+"], invalid integer value");
        bValid = false;
      }
      // String and character types carry their text in +3, so only the numeric and date columns
      // must be empty.
      if (t == TYPE_DT_STRING) {
        if (!saFields[fieldIdx + 4].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_INTEGER) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        // parseInt rejects an empty string, so a numeric type with no value is reported as
        // invalid.
        try {
          int vn = Integer.parseInt(saFields[fieldIdx + 4]);
        }
        catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid integer value");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_FLOAT) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        try {
          float vn = Float.parseFloat(saFields[fieldIdx + 4]);
        }
        catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid float value");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_DOUBLE) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        try {
          // The double text is passed through Parameters.checkInput before parsing. The validation
          // therefore accepts whatever that step turns into a parseable number.
          double vn = Double.parseDouble(Parameters.checkInput(saFields[fieldIdx + 4]));
        }
        catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid double value");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_LONG) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        try {
          long vn = Long.parseLong(saFields[fieldIdx + 4]);
        }
        catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid long value");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_SHORT) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        try {
          // parseShort also enforces the range, so "40000" is reported as invalid even though it
          // is a well-formed number.
          short vn = Short.parseShort(saFields[fieldIdx + 4]);
        }
        catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid short value");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_BYTE) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        try {
          // parseByte accepts only -128 to 127, so "200" is rejected.
          byte vn = Byte.parseByte(saFields[fieldIdx + 4]);
        }
        catch (NumberFormatException ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid byte value");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_CHAR) {
        if (!saFields[fieldIdx + 4].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_DATE) {
        if (!saFields[fieldIdx + 3].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 4].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid value, should be null");
          bValid = false;
        }
        try {
          // Any parse failure lands in the broad catch below, including a null result or a text
          // that does not match the pattern.
          Date dt = new Date(sdf.parse(saFields[fieldIdx + 5]).getTime());
        } catch (Exception ex) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be in the form of ["+sdf.toPattern()+"]");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_BOOL) {
        if (!saFields[fieldIdx + 3].equalsIgnoreCase("Y") && !saFields[fieldIdx + 3].equalsIgnoreCase("N")) {
          psOutput.println("validateKeyValues: line "+iLine+", v => ["+saFields[fieldIdx + 3]+"], invalid bool value, should be Y/y or N/n");
          bValid = false;
        }
        if (!saFields[fieldIdx + 4].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else
      if (t == TYPE_DT_SERI) {
        if (!saFields[fieldIdx + 4].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vn => ["+saFields[fieldIdx + 4]+"], invalid value, should be null");
          bValid = false;
        }
        if (!saFields[fieldIdx + 5].isEmpty()) {
          psOutput.println("validateKeyValues: line "+iLine+", vt => ["+saFields[fieldIdx + 5]+"], invalid value, should be null");
          bValid = false;
        }
      } else {
        psOutput.println("validateKeyValues: line "+iLine+", t => ["+saFields[fieldIdx + 2]+"], invalid value, should be 1, 2, 3, 4, 5, 6, 101");
        bValid = false;
      }
    }
    return bValid;
  }

  /**
   * Checks if this is a pre-created graph.
   * @param conn the Oracle connection
   * @param graphName the graph name
   * @return  <code>true</code> if this is a pre-created graph; <code>false</code>
   * otherwise
   */
  public static boolean existsGraph(Oracle conn, String graphName) {
    ResultSet rs    = null;
    PreparedStatement stmt = null;
    try {
      // The vertex table name for the graph stands for the whole graph. If it exists, the graph
      // counts as existing.
      String szVertexTabName = OraclePropertyGraph.getVertexTabName(conn, graphName);
      // This checks all_tables without an owner filter, so a same-named table in any visible
      // schema also returns true. Views are not counted, unlike getGraphNames.
      String szQuery = "select table_name from all_tables where table_name = ? ";

      if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) ms_log.info("existsGraph: query ", szQuery);
      if(ms_log.isDebugEnabled()) ms_log.debug("existsGraph: query ", szQuery + " with table name "+szVertexTabName);

      stmt = conn.getConnection().prepareStatement(szQuery);
      // Upper-casing matches how unquoted identifiers are stored in the dictionary.
      stmt.setString(1, szVertexTabName.toUpperCase());
      rs = stmt.executeQuery();
      if (rs != null && rs.next()) {
        ms_log.debug("existsGraph: tables do exists, return true");
        return true;
      }
      ms_log.debug("existsGraph: tables do not exists, return false");
      return false;
    }
    catch (java.sql.SQLException sqle) {
      throw new OraclePropertyGraphException(sqle);
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }

  /**
   * Drops the snapshot, vertex and edges tables associated with the graph.
   * @param oracle the Oracle connection
   * @param szGraphName the graph name
   * @throws SQLException
   */
  public static void dropPropertyGraphTables(Oracle oracle, String szGraphName) throws SQLException {
    ms_log.debug("dropPropertyGraphTables: start");
    CallableStatement cs = null;
    OraclePropertyGraph opg = null;
    try {
      // This variant drops the tables without first checking the graph exists or dropping indices.
      // Error 942 (table or view does not exist) is treated as success.
      cs = oracle.getConnection().prepareCall("begin opg_apis.drop_pg(:1); end;");
      cs.setString(1, szGraphName);
      cs.execute();
      oracle.commitTransaction();
    }
    catch (SQLException sqle) {
      // Any error other than 942 is wrapped as an unchecked OraclePropertyGraphException, not
      // rethrown as SQLException.
      if(sqle.getErrorCode() != Oracle.ORA_TABLE_NOT_EXISTS)
      {
         throw new OraclePropertyGraphException(sqle);
      }
      else
      {
         ms_log.debug("dropPropertyGraphTables: Table does not exists. ", sqle);
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    ms_log.debug("dropPropertyGraphTables: done");
  }

  /**
   * Drops an in-memory-enabled graph, indices and metadata information.
   * @param oracle the Oracle connection
   * @param szGraphName the graph name
   * @throws SQLException
   */
  public static void dropPropertyGraph(Oracle oracle, String szGraphName) throws SQLException {
    ms_log.debug("dropPropertyGraph: start");
    CallableStatement cs = null;
    OraclePropertyGraph opg = null;
    try {
      // first check if the graph exists
      boolean bExistsPG = existsGraph(oracle, szGraphName);
      // For a graph that does not exist this method does nothing and does not throw.
      if (bExistsPG) {
        try {
          opg = OraclePropertyGraph.getInstance(oracle, szGraphName);
          opg.dropAllIndices();
        } finally {
          if (opg != null) opg.shutdown();
        }
        if (ms_log.isDebugEnabled()) 
          ms_log.debug("dropPropertyGraph: execute opg_apis.drop_pg with graph name", szGraphName);
        cs = oracle.getConnection().prepareCall("begin opg_apis.drop_pg(:1); end;");
        cs.setString(1, szGraphName);
        cs.execute();
        oracle.commitTransaction();
        if (ms_log.isDebugEnabled()) 
          ms_log.debug("dropPropertyGraph: done executing opg_apis.drop_pg");
      }
    } catch (SQLException sqle) {
      if(sqle.getErrorCode() != Oracle.ORA_TABLE_NOT_EXISTS) {
         throw new OraclePropertyGraphException(sqle);
      } else {
         ms_log.debug("dropPropertyGraph: Table does not exists. ", sqle);
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    ms_log.debug("dropPropertyGraph: done");
  }

  /**
   * Clears an in-memory-enabled graph and indices.
   * @param oracle the Oracle connection
   * @param szGraphName  the graph name
   * @throws SQLException
   */
  public static void clearPropertyGraph(Oracle oracle, String szGraphName) throws SQLException {
    ms_log.debug("clearPropertyGraph: start");
    CallableStatement cs = null;
    try {
      // Unlike rename, copy and drop, no commit is issued here. Whether the clear is committed
      // depends on the database package or on the caller.
      cs = oracle.getConnection().prepareCall("begin opg_apis.clear_pg(:1); end;");
      cs.setString(1, szGraphName);
      cs.execute();
    }
    catch (SQLException sqle) {
      ms_log.error("clearPropertyGraph: ", sqle);
      throw sqle;
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    ms_log.debug("clearPropertyGraph: done");
  }

  /**
   * Exports the source graph in a pair of vertex and edge flat files.
   * @param jdbcUrl the database connection url
   * @param user the database user name
   * @param password the database password
   * @param propertyGraphName the source graph
   * @param vertexFileName the vertex flat file name
   * @param edgeFileName the edge flat file name
   * @throws SQLException
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static void exportFlatFiles(String jdbcUrl, String user, String password, String propertyGraphName,
                                     String vertexFileName, String edgeFileName)
    throws SQLException, IOException, FileNotFoundException
  {
    // This opens its own connection and closes it after export, so the caller only provides
    // credentials. Files are overwritten (append is false).
    Oracle oracle = new Oracle(jdbcUrl, user, password);
    OraclePropertyGraph pg = OraclePropertyGraph.getInstance(oracle, propertyGraphName);
    exportFlatFiles(pg, vertexFileName, edgeFileName, false);
    pg.shutdown();
    oracle.dispose();
  }

  /**
   * These codes are the values allowed in the type column of a flat file. Byte is 9 and char is
   * 10, out of name order, and serialized is 101.
   */
  static int TYPE_DT_EMPTY = 0;
  static int TYPE_DT_STRING = 1;
  static int TYPE_DT_INTEGER = 2;
  static int TYPE_DT_FLOAT = 3;
  static int TYPE_DT_DOUBLE = 4;
  static int TYPE_DT_DATE = 5;
  static int TYPE_DT_BOOL = 6;
  static int TYPE_DT_LONG = 7;
  static int TYPE_DT_SHORT = 8;
  static int TYPE_DT_CHAR = 10;
  static int TYPE_DT_BYTE = 9;
  static int TYPE_DT_SERI = 101;

  /**
   * Makes a copy of an entity.
   * @param conn   the Oracle connection
   * @param iDOP   degree of parallelism
   * @param szOrgGraphName the original graph name
   * @param szNewGraphName the new graph name
   * @param iNumSubPtns    number of partitions for indices
   * @param szTBS 		   tablespace name
   * @param szOptions 	   command line options
   */
  public static void cloneGraph(Connection conn, String szOrgGraphName, String szNewGraphName, int iDOP, int iNumSubPtns, String szTBS, String szOptions)
     throws SQLException {
    ms_log.debug("cloneGraph: start");
    // The graph names and connection are checked up front so that a null fails with a clear
    // message before any SQL is prepared.
    if(conn==null)
      throw new IllegalArgumentException("connection MUST not be null");

    if(szOrgGraphName==null)
      throw new IllegalArgumentException("orginal graph name MUST not be null");

    if(szNewGraphName==null)
      throw new IllegalArgumentException("new graph name MUST not be null");

    if(ms_log.isDebugEnabled())
      ms_log.debug("cloneGraph: with dop  "+iDOP+" szOrgGraphName "+szOrgGraphName+", szNewGraphName "+szNewGraphName+" , iNumSubPtns "+
                   iNumSubPtns+", szTBS "+szTBS+", szOptions = "+szOptions);

    CallableStatement cs = null;

    try
    {
      // The clone runs entirely in the database package. Parameters are bound in the order the
      // procedure lists them, and no commit is issued here.
      cs = conn.prepareCall("begin opg_apis.clone_graph(:1, :2, :3, :4, :5, :6); end;");
      int idx=1;
      cs.setString(idx++,szOrgGraphName);
      cs.setString(idx++,szNewGraphName);
      cs.setInt(idx++, iDOP);
      cs.setInt(idx++,iNumSubPtns);
      cs.setString(idx++,szTBS);
      cs.setString(idx++,szOptions);
      cs.execute();
    }
    catch (SQLException sqle) { throw sqle; }
    finally {
      ms_log.debug("cloneGraph: done");
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Exports the source graph in a pair of vertex and edge flat files.
   * @param pg an Oracle property graph instance
   * @param vertexFileName the vertex flat file name
   * @param edgeFileName the edge flat file name
   * @param append <code>true</code> to append the data to the existing file; <code>false</code> to override the file
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static final void exportFlatFiles(OraclePropertyGraph pg, String vertexFileName, String edgeFileName, boolean append)
    throws IOException, FileNotFoundException
  {
    // A dop of 0 is passed on and later replaced by the default of 4 in the per-file exporters.
    exportFlatFiles(pg, vertexFileName, edgeFileName, 0, append);
  }

  /**
   * Exports the source graph in a pair of vertex and edge flat files.
   * @param pg an Oracle property graph instance
   * @param vertexFileName the vertex flat file name
   * @param edgeFileName the edge flat file name
   * @param dop degree of parallelism
   * @param append <code>true</code> to append the data to the existing file; <code>false</code> to override the file
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static final void exportFlatFiles(OraclePropertyGraph pg, String vertexFileName, String edgeFileName,
                                           int dop, boolean append)
    throws IOException, FileNotFoundException
  {
    ms_log.info("exportFlatFiles: start");
    // Buffers of 16 MB (16777216 bytes) cut down on writes while many export threads share one
    // stream. The streams are closed after export because closeStreams is true.
    OutputStream m_osVertex = new BufferedOutputStream(new FileOutputStream(vertexFileName, append),
                                                       16777216);
    OutputStream m_osEdge = new BufferedOutputStream(new FileOutputStream(edgeFileName, append),
                                                     16777216);
    exportFlatFiles(pg, m_osVertex, m_osEdge, dop, append, true);
  }

  /**
   * Exports the source graph in a pair of vertex and edge flat files.
   * @param pg an Oracle property graph instance
   * @param osVertex the output stream for the vertex flat file
   * @param osEdge the output stream for the edge flat file
   * @param dop degree of parallelism
   * @param append <code>true</code> to append the data to the existing file; <code>false</code> to override the file
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static void exportFlatFiles(OraclePropertyGraph pg, OutputStream osVertex, OutputStream osEdge, int dop,
                                     boolean append)
      throws IOException, FileNotFoundException {
    exportFlatFiles(pg, osVertex, osEdge, dop, append, true);
  }

  /**
   * Exports the source graph in a pair of vertex and edge flat files.
   * @param pg an Oracle property graph instance
   * @param osVertex the output stream for the vertex flat file
   * @param osEdge the output stream for the edge flat file
   * @param dop degree of parallelism
   * @param append <code>true</code> to append the data to the existing file; <code>false</code> to override the file
   * @param closeStreams <code>true</code> to close both the vertex and edge output streams, <code>false</code>
   *                     otherwise
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static void exportFlatFiles(OraclePropertyGraph pg, OutputStream osVertex, OutputStream osEdge, int dop, boolean append, boolean closeStreams)
    throws IOException, FileNotFoundException
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("exportFlatFiles: start");
    // The vertex file is exported completely before the edge export starts. Each export opens and
    // closes its own set of connections.
    exportVertexFlatFile(pg, osVertex, dop, append, closeStreams);
    exportEdgeFlatFile(pg, osEdge, dop, append, closeStreams);
    if (ms_log.isDebugEnabled())
      ms_log.debug("exportFlatFiles: end");
  }

  /**
   * Exports a vertex flat file.
   * @param pg an Oracle property graph instance
   * @param osVertex the output stream for the vertex flat file
   * @param dop degree of parallelism
   * @param append <code>true</code> to append the data to the existing file; <code>false</code> to override the file
   * @param closeStream <code>true</code> to close the vertex output stream, <code>false</code>
   *                     otherwise
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static void exportVertexFlatFile(OraclePropertyGraph pg, OutputStream osVertex, int dop, boolean append, boolean closeStream)
    throws IOException, FileNotFoundException
  {
    Connection[] connections = null;
    Oracle[] oracleConns = null;
    int idx = 0;
    int numVReaders = 0;
    int numEReaders = 0;
    // A dop of zero or less becomes 4, so at least one connection and one thread are always used.
    if (dop <= 0) {
      ms_log.warn("exportFlatFiles: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }
    numVReaders = dop;
    try {
      // Pending changes are committed first so that the partitioned reads on cloned connections
      // see them.
      pg.commit(); // flush all pending changes
      // initialize the connections
      ms_log.debug("exportFlatFiles: get connections array");
      // Edge readers are 0 here, so exactly dop connections are cloned, one per parallel partition
      // reader.
      connections = new Connection[numVReaders + numEReaders];
      oracleConns = new Oracle[numVReaders + numEReaders];
      for (idx = 0; idx < numVReaders + numEReaders; idx++) {
        oracleConns[idx] = pg.getOracle().clone();
        connections[idx]  = oracleConns[idx].getConnection();
      }

      if (ms_bDebug) ms_log.debug("exportFlatFiles:get elements using parallel ", "execution");
      Iterable<Vertex>[] itVerticesArray = null;

      int partitionNumVertices = pg.getVertexPartitionsNumber();
      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of partitions vertex table "+partitionNumVertices);

      int partitionNum = partitionNumVertices;
      boolean bCompletedVertices = false;
      // Each invocation reads dop partitions. For example, 10 partitions with dop 4 give
      // ceil(10/4) = 3 invocations, starting at splits 0, 4 and 8.
      int invokeNum = (int)(Math.ceil((double)partitionNum/dop));
      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of invocations "+invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {
         if (ms_bShowProgress)
           ms_log.info("exportFlatFiles: vertices - invocation "+i);

         int startSplitID = i*dop;

         if(!bCompletedVertices)
         {
            if (ms_bShowProgress)
              ms_log.info("exportFlatFiles: vertices - get another bucket of vertices from start split "+startSplitID);

            // For the last, partial batch only partitionNum - startSplitID connections are used.
            // With the example above that is 10 - 8 = 2, so no reader starts on a partition past
            // the end.
            if(startSplitID+dop>partitionNumVertices)
            {
               int numConns = partitionNum - startSplitID;
               if (ms_bShowProgress)
                 ms_log.info("exportFlatFiles: vertices - reduce number of connections to "+numConns);

               Connection[] cInvokeArray = new Connection[numConns];
               for (int j=0; j<numConns; j++)
                 cInvokeArray[j] = connections[j];
               itVerticesArray = pg.getVerticesPartitioned(cInvokeArray, true, startSplitID);
               // After the partial batch, no further batches are fetched. If the loop were to
               // continue, it would re-export the same iterables.
               bCompletedVertices = true;
            }
            else
            {
               if (ms_bShowProgress)
                 ms_log.info("exportFlatFiles: vertices - get iterables for connections "+connections.length);
               itVerticesArray = pg.getVerticesPartitioned(connections, true, startSplitID);
            }
         }
         if(itVerticesArray!=null && itVerticesArray.length>0)
         {
            // generate threads to retrieve elements
            int threadSize = itVerticesArray.length;
            if (ms_bShowProgress)
              ms_log.info("exportFlatFiles: vertices - generate threads to retrieve elements "+threadSize);
            Thread[] vertexExporters = null;
            if (itVerticesArray.length > 0) {
              vertexExporters = new Thread[itVerticesArray.length];
            }
            // All export workers write to the same osVertex. Each worker must write whole records
            // to the shared stream so that lines from different threads do not interleave.
            for (idx = 0; idx < threadSize; idx++)
            {
              if (vertexExporters != null && idx < itVerticesArray.length)
              {
                 ms_log.info("exportFlatFiles: start exporting vertices at split "+idx);
                 vertexExporters[idx] = new Thread(new OraclePropertyGraphUtilsBase.ExportWorker(
                   itVerticesArray[idx], Vertex.class, osVertex));
                 vertexExporters[idx].start();
              }
            }
            // join threads
            for (idx = 0; idx < threadSize; idx++)
            {
              if (vertexExporters != null && idx < itVerticesArray.length)
              {
                 // Every thread is joined before the next batch starts, so at most dop connections
                 // are reading at any time.
                 vertexExporters[idx].join();
                 if (ms_bShowProgress)
                   ms_log.info("exportFlatFiles: vertices - finish exporting vertices at split "+idx);
              }
            }
         }
         else
            break;
      }
      // close streams
      ms_log.debug("exportFlatFiles: edges - close streams");
      // The stream is always flushed, but only closed when the caller asks for it. This lets the
      // caller keep writing to a stream it owns.
      osVertex.flush();
      if(closeStream)
      {
         ms_log.debug("exportFlatFiles: edges - close streams");
         osVertex.close();
      }
    }
    catch (InterruptedException e) {
      ms_log.error("exportFlatFiles: operation not completed, exception is ",e);
    }
    catch (Exception e) {
      ms_log.error("exportFlatFiles: operation not completed, exception is ",e);
      e.printStackTrace();
      throw new OraclePropertyGraphException(e);
    }
    finally {
      // Cloned connections are released whether the export succeeded or failed.
      quietlyCloseConnections(oracleConns, connections);
    }
    ms_log.info("exportFlatFiles: end");
  }

  /**
 * Exports an edge flat file.
 * @param pg an Oracle property graph instance
 * @param osEdge the output stream for the edge flat file
 * @param dop degree of parallelism
 * @param append <code>true</code> to append the data to the existing file; <code>false</code> to override the file
 * @param closeStream <code>true</code> to close the edge output stream, <code>false</code>
 *                     otherwise
 * @throws IOException
 * @throws FileNotFoundException
 */
public static void exportEdgeFlatFile(OraclePropertyGraph pg, OutputStream osEdge, int dop, boolean append, boolean closeStream)
    throws IOException, FileNotFoundException
  {
    Connection[] connections = null;
    Oracle[] oracleConns = null;
    int idx = 0;
    int numVReaders = 0;
    int numEReaders = 0;
    if (dop <= 0) {
      ms_log.warn("exportFlatFiles: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }
    numVReaders = dop;
    try {
      pg.commit(); // flush all pending changes
      // initialize the connections
      ms_log.debug("exportFlatFiles: get connections array");
      connections = new Connection[numVReaders + numEReaders];
      oracleConns = new Oracle[numVReaders + numEReaders];
      for (idx = 0; idx < numVReaders + numEReaders; idx++) {
        oracleConns[idx] = pg.getOracle().clone();
        connections[idx]  = oracleConns[idx].getConnection();
      }

      if (ms_bDebug) ms_log.debug("exportFlatFiles:get elements using parallel ", "execution");
      Iterable<Edge>[] itEdgesArray = null;

      int partitionNumEdges = pg.getEdgePartitionsNumber();
      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of partitions edge table "+partitionNumEdges);

      int partitionNum = partitionNumEdges;
      // Same batching as for vertices: ceil(partitions / dop) invocations of dop partitions each.
      int invokeNum = (int)(Math.ceil((double)partitionNum/dop));
      if (ms_bShowProgress)
        ms_log.info("exportFlatFiles: number of invocations "+invokeNum);

      boolean bCompletedEdges = false;

      for (int i = 0; i < invokeNum; i++)
      {
         if (ms_bShowProgress)
           ms_log.info("exportFlatFiles: edges - invocation "+i);

         int startSplitID = i*dop;

         if(!bCompletedEdges)
         {
            if (ms_bShowProgress)
              ms_log.info("exportFlatFiles: edges - get another bucket of edges from start split "+startSplitID);

            // The last partial batch shrinks to the remaining partition count, and no batch is
            // fetched after it.
            if(startSplitID+dop>partitionNumEdges)
            {
               int numConns = partitionNum - startSplitID;
               if (ms_bShowProgress)
                 ms_log.info("exportFlatFiles: edges - reduce number of connections to "+numConns);

               Connection[] cInvokeArray = new Connection[numConns];
               for (int j=0; j<numConns; j++)
                 cInvokeArray[j] = connections[j];
               itEdgesArray = pg.getEdgesPartitioned( cInvokeArray,true,startSplitID);
               bCompletedEdges = true;
            }
            else
            {
               if (ms_bShowProgress)
                 ms_log.info("exportFlatFiles: edges - get iterables for connections "+connections.length);
               itEdgesArray = pg.getEdgesPartitioned(connections, true,  startSplitID);
            }
         }
         int threadSize = 0;
         if (itEdgesArray!=null)
           threadSize += itEdgesArray.length;
         if(itEdgesArray!=null && itEdgesArray.length>0)
         {
            threadSize += itEdgesArray.length;
            if (ms_bShowProgress)
              ms_log.info("exportFlatFiles: edges - generate threads to retrieve elements "+threadSize);
            Thread[] edgeExporters = null;
            if (itEdgesArray.length > 0) {
              edgeExporters = new Thread[itEdgesArray.length];
            }
            for (idx = 0; idx < threadSize; idx++)
            {
              if (edgeExporters != null && idx < itEdgesArray.length)
              {
                 ms_log.info("exportFlatFiles: start exporting edges at split "+idx);
                 edgeExporters[idx] = new Thread(new OraclePropertyGraphUtilsBase.ExportWorker(
                   itEdgesArray[idx], Edge.class, osEdge));
                 edgeExporters[idx].start();
              }
            }

            // join threads
            for (idx = 0; idx < threadSize; idx++)
            {
              if (edgeExporters != null && idx < itEdgesArray.length)
              {
                 edgeExporters[idx].join();
                 if (ms_bShowProgress)
                   ms_log.info("exportFlatFiles: edges - finish exporting edges at split "+idx);
              }
            }
         }
         else
            break;
      }
      // close streams
      ms_log.debug("exportFlatFiles: edges - close streams");
      // As with vertices, the stream is flushed here and only closed if closeStream is true.
      osEdge.flush();
      if(closeStream)
      {
         ms_log.debug("exportFlatFiles: edges - close streams");
         osEdge.close();
      }
    }
    catch (InterruptedException e) {
      ms_log.error("exportFlatFiles: operation not completed, exception is ",e);
    }
    catch (Exception e) {
      ms_log.error("exportFlatFiles: operation not completed, exception is ",e);
      e.printStackTrace();
      throw new OraclePropertyGraphException(e);
    }
    finally {
      quietlyCloseConnections( oracleConns, connections);
    }
    ms_log.info("exportFlatFiles: end");
  }
  /**
   * Close an array of connections.
   * @param oracleArray the Oracle instances
   * @param connections the connections
   */
  public static void quietlyCloseConnections(Oracle[] oracleArray, Connection[] connections) {
    ms_log.debug("quietlyCloseConnections: starts");
    // Each Oracle wrapper is disposed first, then any raw connection still open is closed. A
    // failure on one entry is logged and does not stop the others.
    if(oracleArray!=null && oracleArray.length > 0) {
      for (int idx = 0; idx < oracleArray.length; idx++) {
         if(oracleArray[idx] != null) {
            if (ms_bDebug) ms_log.debug("quietlyCloseConnections: closing connection connection ",idx);
            try {
               oracleArray[idx].dispose();
            }
            catch(Throwable t) {
              ms_log.error("quietlyCloseConnections: connection cannot be closed. Exception is" , t);
            }
         }
      }
      // Setting the parameters to null only clears the local references. The caller's arrays are
      // not changed.
      oracleArray = null;
    }
    if(connections!=null && connections.length > 0) {
      for (int idx = 0; idx < connections.length; idx++) {
         if(connections[idx] != null) {
            if (ms_bDebug) ms_log.debug("quietlyCloseConnections: closing connection connection ",idx);
            try {
               if(!connections[idx].isClosed())
                  connections[idx].close();
            }
            catch(Throwable t) {
              ms_log.error("quietlyCloseConnections: connection cannot be closed. Exception is" , t);
            }
         }
      }
      connections = null;
    }
    ms_log.debug("quietlyCloseConnections: done");
  }

  /**
   * Checks if the snapshot table exists. Meant for internal use only.
   * @param szGraphName the graph name
   * @param tableOwner the table owner
   * @param conn an Oracle connection
   * @return <code>true</code> on success, <code>false</code> on failure
   * @throws SQLException
   */
  public static boolean checkSnapshotTableExist(String szGraphName, String tableOwner, Connection conn)
  	throws SQLException	{
    // Snapshot tables are named after the graph with the suffix SS$, so graph G uses table GSS$.
    return existsTable(szGraphName+"SS$", tableOwner, conn);
  }

  /**
   * Checks if the snapshot exists. Meant for internal use only.
   * @param szGraphName the graph name
   * @param tableOwner the table owner
   * @param conn an Oracle connection
   * @param lSnapshotID the snapshot ID
   * @return <code>true</code> on success, <code>false</code> on failure
   * @throws SQLException
   */
  public static boolean checkSnapshotExist(String szGraphName, String tableOwner, Connection conn, long lSnapshotID)
    throws SQLException
  {
    ms_log.debug("checkSnapshotExist: started");
    StringBuffer sb = new StringBuffer();
    String szTableName = szGraphName+"SS$";
    // Names are quoted before being put into SQL, and the owner is prefixed as owner.table only
    // when one is given.
    String enquotedTableName = Util.enquoteNameSQLName(conn, szTableName);
    if (tableOwner != null) {
      enquotedTableName = Util.enquoteNameSQLName(conn, tableOwner)+"."+enquotedTableName;
    }
    String szQuery = sb.append(" select SSID from ").append(enquotedTableName).append(" where SSID = ? ").toString();
    if (ms_bDebug) ms_log.debug("checkSnapshotExist: execute statement ", szQuery);
    CallableStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareCall(szQuery);
      stmt.setLong(1, lSnapshotID);
      rs = stmt.executeQuery();
      // Any row for the ID counts as existing. Only the SSID column is read.
      if (rs != null && rs.next()) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      throw new OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("checkSnapshotExist: close statement and result set ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }

  /**
   * Imports the graph instance from an input stream. Meant for internal use only.
   * @param szGraphName the graph name
   * @param tableOwner the table owner
   * @param conn an Oracle connection
   * @param is the input stream
   * @param lSnapshotID the snapshot ID
   * @param dop degree of parallelism
   * @throws OraclePropertyGraphException
   */
  public static void storeBinaryInMemGraphSnapshot(String szGraphName, String tableOwner, Connection conn, InputStream is, long lSnapshotID, int dop)
    throws OraclePropertyGraphException
  {
    java.util.Date currentTime = new java.util.Date();

    // The current wall-clock time in milliseconds is used as the snapshot timestamp.
    storeBinaryInMemGraphSnapshot(szGraphName, tableOwner, conn, is, lSnapshotID, currentTime.getTime(), dop);
  }

  /**
   * Imports the graph instance from an input stream. Meant for internal use only.
   * @param szGraphName the graph name
   * @param tableOwner the table owner
   * @param conn an Oracle connection
   * @param is the input stream
   * @param lSnapshotID the snapshot ID
   * @param lTimestamp the snapshot timestamp
   * @param dop degree of parallelism
   * @throws OraclePropertyGraphException
   */
  public static void storeBinaryInMemGraphSnapshot(String szGraphName, String tableOwner, Connection conn, InputStream is, long lSnapshotID, long lTimestamp, int dop)
    throws OraclePropertyGraphException
  {
    PreparedStatement stmt = null;
    try {

      String szTableName = szGraphName+"SS$";
      String enquotedTableName = Util.enquoteNameSQLName(conn, szTableName);
      String enquotedTableOwner = (tableOwner == null) ? null : Util.enquoteNameSQLName(conn, tableOwner);
      // The snapshot table is created on first use. A null owner is checked against the current
      // user.
      if (!existsTable(szTableName, tableOwner, conn)) {
       		createSnapshotTable(szGraphName, tableOwner, conn, dop, "", "", true);
      }
      if (tableOwner != null) {
         enquotedTableName = Util.enquoteNameSQLName(conn, tableOwner)+"."+enquotedTableName;
      }
      ms_log.debug("storeBinaryInMemGraphSnapshot: started");
      StringBuffer sb = new StringBuffer();
      // The MERGE is an upsert keyed on SSID: it inserts a new snapshot or replaces the contents
      // and timestamp of an existing one. The blob is bound once, into b, and reused by both
      // branches.
      String szInsert =
         sb.append("declare b blob; begin b:=?; merge into ").append(enquotedTableName).append(" using dual on (ssid=?) ").
            append(" when not matched then insert (SSID, CONTENTS, TS) values ( ?, b, ? )").
            append(" when     matched then update set CONTENTS=b, TS=?; end; ").toString();
      if (ms_bDebug) ms_log.debug("storeBinaryInMemGraphSnapshot: execute statement ", szInsert);
      Timestamp ts = new Timestamp(lTimestamp);
      stmt =  conn.prepareStatement(szInsert);
      // The stream is read during execute. The caller keeps ownership of it, and it is not closed
      // here.
      stmt.setBinaryStream(1, is);
      // Placeholders in order are: the blob, the SSID for the ON clause, the SSID for the insert,
      // the TS for the insert, and the TS for the update. The ID and the timestamp are each bound
      // twice.
      stmt.setLong(2, lSnapshotID);
      stmt.setLong(3,lSnapshotID);
      stmt.setTimestamp(4, ts);
      stmt.setTimestamp(5,ts);
      // No commit is issued, so the snapshot becomes visible only when the caller's transaction
      // commits or autocommit is on.
      boolean bResult = stmt.execute();
    }
    catch (Exception e) {
      throw new OraclePropertyGraphException(e);
    }
    finally {
      ms_log.debug("storeBinaryInMemGraphSnapshot: close statement");
      OracleElementIteratorImpl.quietlyCloseStmt(stmt);
    }
  }


  /**
   * Exports the graph instance into an output stream. Meant for internal use only.
   * @param szGraphName the graph name
   * @param tableOwner the table owner
   * @param conn an Oracle connection
   * @param os the output stream
   * @param lSnapshotID the snapshot ID
   * @param dop degree of parallelism
   * @throws OraclePropertyGraphException
   * @throws SQLException
   */
  public static void readBinaryInMemGraphSnapshot(String szGraphName, String tableOwner, Connection conn, OutputStream[] os, long lSnapshotID, int dop)
    throws OraclePropertyGraphException, SQLException {
    ms_log.debug("readBinaryInMemGraphSnapshot: started");
    StringBuffer sb = new StringBuffer();
    String szTableName = szGraphName+"SS$";
    String enquotedTableName = Util.enquoteNameSQLName(conn, szTableName);
    if (tableOwner != null) {
      enquotedTableName = Util.enquoteNameSQLName(conn, tableOwner)+"."+enquotedTableName;
    }
    String szQuery = sb.append(" select CONTENTS from ").append(enquotedTableName).append(" where SSID = ? ").toString();
    if (ms_bDebug) ms_log.debug("readBinaryInMemGraphSnapshot: execute statement ", szQuery);
    CallableStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = conn.prepareCall(szQuery);
      stmt.setLong(1, lSnapshotID);
      rs = stmt.executeQuery();
      if (rs != null && rs.next()) {
        Blob blob = rs.getBlob(1);
        InputStream is = blob.getBinaryStream();
        // Only os[0] is written to. Any other streams in the array are ignored.
        IOUtils.copy(is, os[0]);
        os[0].flush();
        is.close();
       } else {
          // A missing snapshot ID raises an error. It is then wrapped a second time by the catch
          // below.
          throw new OraclePropertyGraphException("No entry for snapshot ID "+lSnapshotID+"] in graph "+szGraphName);
       }
    }
    catch (Exception e) {
      throw new OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("readBinaryInMemGraphSnapshot: close statement and result set ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }


  /**
   * Creates a snapshot table. Meant for internal use only.
   * @param szGraphName the graph name
   * @param tableOwner the table owner
   * @param conn an Oracle connection
   * @param dop degree of parallelism
   * @param options the command line options
   * @param tablespace the tablespace name
   * @param nologging <code>true</code> to exclude logging information, <code>false</code> otherwise
   * @throws SQLException
   */
   public synchronized static void createSnapshotTable(String szGraphName, String tableOwner, Connection conn, int dop,
                                                       String options, String tablespace, boolean nologging)
  	throws SQLException 	{

    CallableStatement cs = null;
    try
    {
       cs = conn.prepareCall("begin opg_apis.create_pg_snapshot_tab(:1, :2, :3, :4, :5); end;");
       cs.setString(1,tableOwner);
       cs.setString(2,szGraphName);
       cs.setInt(3,dop);
       cs.setString(4,tablespace);
       // When nologging is true the options are passed through unchanged. Otherwise
       // ",NOLOGGING=F," is put in front, so "" becomes ",NOLOGGING=F,".
       if ( nologging )
          cs.setString(5,options);
       else
          cs.setString(5,",NOLOGGING=F,"+options);
       cs.execute();
    }
    catch (SQLException sqle)
    {
       // Error 910, about the 32K maximum length, is logged and swallowed, as is 1031
       // (insufficient privileges). The method returns normally in both cases, and only other
       // errors are rethrown.
       if(sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) // 32K not enabled
       {
          ms_log.error("createSnapshotTable: Please enable 32K maximum length support to avoid the following error. ", sqle);
       }
       else
       if(sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) // insufficient privileges
       {
          ms_log.debug("createSnapshotTable: ", sqle);
       }
       else
       {
          ms_log.error("createSnapshotTable: ", sqle);
          throw sqle;
       }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  private static boolean existsTable(String tableName, String tableOwner, Connection conn) {
    ResultSet        rs     = null;
    CallableStatement  stmt   = null;
    try {
      // The owner filter is required here. A null tableOwner stands for the current schema.
      String szQuery = "select table_name from all_tables where table_name = ? and owner=nvl(?, sys_context('USERENV','CURRENT_SCHEMA'))";
      if (ms_bDebug) ms_log.debug("existsTable: prepare callable statement " + szQuery," for table "+tableName);
      stmt = conn.prepareCall(szQuery);
      // Dictionary names are stored in upper case for unquoted identifiers, so both values are
      // upper-cased. A table created with a quoted mixed-case name will not be found.
      stmt.setString(1, tableName.toUpperCase());
      stmt.setString(2, (tableOwner == null) ? null : tableOwner.toUpperCase());
      if (ms_bDebug) ms_log.debug("existsTable: execute query");
      rs = stmt.executeQuery();
      if (rs != null && rs.next()) {
          if (ms_bDebug) ms_log.debug("existsTable: table exists, return true");
          return true;
      } else {
        if (ms_bDebug) ms_log.debug("existsTable: table not defined in the database, ", "return false");
        return false;
      }
    } catch (SQLException e) {
      if (ms_bDebug) ms_log.error("existsTable: SQL Statement cannot be executed, Exception is " , e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException();
    } finally {
      if (ms_bDebug) ms_log.debug("existsTable: done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }

  /**
   * Clears a graph. Meant for internal use only.
   * @param conn an Oracle connection
   * @param tableName the table name
   */

   public static void clearTwoTablesGraphTab(Connection conn, String tableName) {
    if (ms_bDebug) ms_log.debug("clearTwoTablesGraphTab: executed");
    CallableStatement cs    = null;
    if (ms_bDebug) ms_log.debug("clearTwoTablesGraphTab: delete indices from table");

    try {
      // The clear is done by a database package call. On failure the statement is closed and the
      // error is rethrown unchecked.
      cs = conn.prepareCall("begin opg_apis.clear_twotables_graph_table(:1); end;");
      cs.setString(1, tableName);
      cs.execute();
    }
    catch (SQLException e) {
      if (ms_log.isErrorEnabled()) {
        ms_log.error("clearTwoTablesGraphTab: table " + tableName +
                     " cannot be removed, Exception is ",
                     e);
      }
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
      throw new OraclePropertyGraphException(e);
    } finally {
      if (ms_bDebug) ms_log.debug("clearTwoTablesGraphTab: close SQL statement");
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Reads data from a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @return reads data from a vertex table
   */
  public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                                  String vertexTableName, int iTotalSplits, int iStartSplitID)
  {
    return readTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, (List) null, iTotalSplits, iStartSplitID);
  }

  /**
   * Reads data from an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge table name
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @return reads data from an edge table
   */
  public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                                String edgeTableName, int iTotalSplits, int iStartSplitID)
  {
    return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, (List) null, iTotalSplits, iStartSplitID);
  }

  /**
   * Reads data from a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @return reads data from a vertex table
   */
  public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                                  String vertexTableName, List<String> propertyNames,
                                                                  int iTotalSplits, int iStartSplitID)
  {
    return readTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, propertyNames,
                                                 iTotalSplits, iStartSplitID, null);
  }

  /**
   * Reads data from a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @param elementMapping the element mapping
   * @return reads data from a vertex table
   */
  public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                                  String vertexTableName, List<String> propertyNames,
                                                                  int iTotalSplits, int iStartSplitID,
                                                                  Map<String, String> elementMapping)
  {
      return readTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, propertyNames, iTotalSplits,
              iStartSplitID, elementMapping, null);
  }

  /**
   * Reads data from a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @param elementMapping the element mapping
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   * @return reads data from a vertex table
   */
  public static ResultSet[] readTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                                  String vertexTableName, List<String> propertyNames,
                                                                  int iTotalSplits, int iStartSplitID,
                                                                  Map<String, String> elementMapping,
                                                                  IdType vertexIDType)
  {

    ms_log.debug("readTwoTablesGraphVertexAndProperties: [PX] start");
    // One query, and so one result set, is prepared per connection. At least one connection is
    // required.
    int iArraySize = conns.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    ResultSet[] rsArray = null;
    PreparedStatement[] stmtArray = null;
    try
    {
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      String szVIDColNameOrig = "VID";
      // The ID column can be renamed through elementMapping under the key "VID".
      if (elementMapping != null && elementMapping.containsKey(szVIDColNameOrig)) {
          szVIDColNameOrig = elementMapping.get(szVIDColNameOrig);
      }
      String szVIDColName = Util.enquoteColumnNameCaseSensitive(conns[0], szVIDColNameOrig);
      Connection conn = conns[0];
      String szProjectedVars = null;
      // A null list projects every column. An empty list projects only the ID column. Otherwise
      // the ID comes first, followed by each named column.
      if (propertyNames == null)
        szProjectedVars = "*";
      else if (propertyNames.isEmpty())
        szProjectedVars = szVIDColName;
      else {
        StringBuilder sb = new StringBuilder(szVIDColName);
        for (String name : propertyNames)
        {
          sb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, name));
        }
        szProjectedVars = sb.toString();
      }

      // The number of queries is clamped so that no split past the last is asked for. With 4
      // connections, 10 splits and a start of 8, only 2 queries run, and rsArray[2] and rsArray[3]
      // stay null.
      if (iArraySize+iStartSplitID > iTotalSplits)    iArraySize = iTotalSplits-iStartSplitID;
      String enquotedTableName = Util.enquoteNameSQLName(conn, vertexTableName);
      if (schema != null)
      {
        String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
        enquotedTableName = enquotedTableOwner+"."+enquotedTableName;
      }
      // A null ID type means LONG, so numeric IDs are split with a plain mod.
      PropertyType vertexIDPType = getIdTypeAsPropertyType(vertexIDType);
      int idx=0;
      while (idx < iArraySize)
      {
        try
        {
          StringBuilder sbQuery = new StringBuilder();
          // Each query is forced to serial execution, because parallelism comes from running one
          // query per connection.
          sbQuery.append("select /*+  parallel(1)  */ ").append(szProjectedVars)
                 .append(" from  ( select * from ").append(enquotedTableName).append(" ) t");
          if(PropertyType.LONG.equals(vertexIDPType))
          {
            // Rows go to split ID mod total. For example, vid 23 with 10 splits falls in split 3.
            sbQuery.append(" where mod("+szVIDColName+", ").append(iTotalSplits).append(")=").append(idx+iStartSplitID);
          }
          else
            sbQuery.append(" where mod(ora_hash("+szVIDColName+", 99), ").append(iTotalSplits).append(")=").append(idx+iStartSplitID);

          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) ms_log.info("readTwoTablesGraphVertexAndProperties: [PQ] query "+idx+" = ", sbQuery.toString());
   		  stmtArray[idx] = conns[idx].prepareStatement(sbQuery.toString());
          // The result sets are returned open. Their statements are not closed here, so the caller
          // must close each result set and its statement.
          rsArray[idx] = (stmtArray[idx]).executeQuery();
          idx++;
        }
	    catch (SQLException e)
	    {
  	      ms_log.error("readTwoTablesGraphVertexAndProperties:[PX] ", e);
		  // Only the query that failed is closed here. Result sets already opened for earlier
		  // splits stay open when the exception propagates.
		  OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
          throw new OraclePropertyGraphException(e);
		}
	  }
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("readTwoTablesGraphVertexAndProperties:[PX] done .................... ");
    }
    return rsArray;
  }

  /**
   * Reads data from an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @return reads data from an edge table
   */
  public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                                String edgeTableName, List<String> propertyNames,
                                                                int iTotalSplits, int iStartSplitID)
  {
    return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames,
                                               iTotalSplits, iStartSplitID, null);
  }

  /**
   * Reads data from an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @param elementMapping the element mapping  
   * @return reads data from an edge table
   */
  public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                                String edgeTableName, List<String> propertyNames,
                                                                int iTotalSplits, int iStartSplitID,
                                                                Map<String, String> elementMapping)
  {
      return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames,
                                                 iTotalSplits, iStartSplitID, elementMapping, null);
  }

  /**
   * Reads data from an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @param elementMapping the element mapping
   * @param edgeIDType the edge ID type. If null, the default is LONG
   * @return reads data from an edge table
   */
  public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                                String edgeTableName, List<String> propertyNames,
                                                                int iTotalSplits, int iStartSplitID,
                                                                Map<String, String> elementMapping,
                                                                IdType edgeIDType)
  {
      return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames, iTotalSplits, iStartSplitID,
                                                 elementMapping, edgeIDType, true);
  }
  /**
   * Reads data from an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @param elementMapping the element mapping
   * @param edgeIDType the edge ID type. If null, the default is LONG
   * @param hasEdgeLabel <code>true</code> to edges have a label, <code>false</code>
   *                     otherwise
   * @return reads data from an edge table
   */
  public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                                String edgeTableName, List<String> propertyNames,
                                                                int iTotalSplits, int iStartSplitID,
                                                                Map<String, String> elementMapping,
                                                                IdType edgeIDType, boolean hasEdgeLabel)
  {
      return readTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, propertyNames, iTotalSplits, iStartSplitID,
              elementMapping, edgeIDType, hasEdgeLabel, true, IdType.LONG);
  }
  /**
   * Reads data from an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge table name
   * @param propertyNames the property table names
   * @param iTotalSplits total number of ranges to split the input into
   * @param iStartSplitID starting split ID
   * @param elementMapping the element mapping
   * @param edgeIDType the edge ID type. If null, the default is LONG
   * @param hasEdgeLabel <code>true</code> to edges have a label, <code>false</code>
   *                     otherwise
   * @return reads data from an edge table
   */
  public static ResultSet[] readTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                                String edgeTableName, List<String> propertyNames,
                                                                int iTotalSplits, int iStartSplitID,
                                                                Map<String, String> elementMapping,
                                                                IdType edgeIDType, boolean hasEdgeLabel, boolean hasEdgeId, IdType vertexIDType)
  {

    ms_log.debug("readTwoTablesGraphEdgeAndProperties: [PX] start");
    int iArraySize = conns.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    ResultSet[] rsArray = null;
    PreparedStatement[] stmtArray = null;
    String szEIDColName = "EID";
    try
    {
      // The edge ID column can be renamed through the "EID" key in elementMapping.
      if (elementMapping != null && elementMapping.get(szEIDColName) != null) {
    	  ms_log.debug("readTwoTablesGraphEdgeAndProperties: found column mapping for edge ID");
    	  szEIDColName = elementMapping.get(szEIDColName);
    	  ms_log.debug("readTwoTablesGraphEdgeAndProperties: set EID column to "+szEIDColName);
      }
      szEIDColName = Util.enquoteColumnNameCaseSensitive(conns[0], szEIDColName);
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      // The element columns come out as EID, EL, SVID and DVID, each one optional as flagged. The
      // named properties are appended after them.
      String szProjectedElemVars = getEdgeMappingColumnNames(conns[0], elementMapping, hasEdgeId, hasEdgeLabel);
      Connection conn = conns[0];
      String szProjectedVars = null;
      if (propertyNames == null)
        szProjectedVars = "*";
      else if (propertyNames.isEmpty())
        szProjectedVars = szProjectedElemVars;
      else {
        StringBuilder sb = new StringBuilder(szProjectedElemVars);
        for (String name : propertyNames)
        {
          sb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, name));
        }
        szProjectedVars = sb.toString();
      }

      if (iArraySize+iStartSplitID > iTotalSplits)    iArraySize = iTotalSplits-iStartSplitID;
      String enquotedTableName = Util.enquoteNameSQLName(conn, edgeTableName);
      if (schema != null)
      {
        String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
        enquotedTableName = enquotedTableOwner+"."+enquotedTableName;
      }
      PropertyType edgeIDPType = getIdTypeAsPropertyType(edgeIDType);
      int idx=0;
      while (idx < iArraySize)
      {
        try
        {
          StringBuilder sbQuery = new StringBuilder();
          sbQuery.append("select /*+  parallel(1)  */ ").append(szProjectedVars)
                 .append(" from  ( select * from ").append(enquotedTableName).append(" ) t");
          // Edges with IDs are split by edge ID: with a plain mod for LONG IDs, and through
          // ora_hash buckets 0 to 99 otherwise.
          if(hasEdgeId && !PropertyType.LONG.equals(edgeIDPType))
          {
            sbQuery.append(" where mod(ora_hash("+szEIDColName+", 99), ").append(iTotalSplits).append(")=").append(idx+iStartSplitID);
          }
          else if(hasEdgeId && PropertyType.LONG.equals(edgeIDPType))
          {
            sbQuery.append(" where mod("+szEIDColName+", ").append(iTotalSplits).append(")=").append(idx+iStartSplitID);
          }
          else
          {
            // Edges without an ID are split by source vertex instead, so all out-edges of one
            // vertex land in the same split.
            String szSVIDColNameOrig = "SVID";
            if (elementMapping != null && elementMapping.containsKey(szSVIDColNameOrig)) {
                szSVIDColNameOrig = elementMapping.get(szSVIDColNameOrig);
            }
            String szSVIDColName = Util.enquoteColumnNameCaseSensitive(conns[0], szSVIDColNameOrig);
            if(!PropertyType.LONG.equals(vertexIDType))
            {
              sbQuery.append(" where mod(ora_hash("+szSVIDColName+", 99), ").append(iTotalSplits).append(")=").append(idx+iStartSplitID);
            }
            else
            {
              sbQuery.append(" where mod("+szSVIDColName+", ").append(iTotalSplits).append(")=").append(idx+iStartSplitID);
            }
          }
          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) ms_log.info("readTwoTablesGraphEdgeAndProperties: [PQ] query "+idx+" = ", sbQuery.toString());
   		  stmtArray[idx] = conns[idx].prepareStatement(sbQuery.toString());
          rsArray[idx] = (stmtArray[idx]).executeQuery();
          idx++;
        }
	    catch (SQLException e)
	    {
  	      ms_log.error("readTwoTablesGraphEdgeAndProperties:[PX] ", e);
		  OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
          throw new OraclePropertyGraphException(e);
		}
	  }
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("readTwoTablesGraphEdgeAndProperties:[PX] done .................... ");
    }
    return rsArray;
  }

  /**
   * Writes data to a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param batchSize the number of elements per batch
   * @param vertices iterable vertex objects
   */
  public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                            String vertexTableName, int batchSize,
                                                            Iterable<Vertex>[] vertices) {
    writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, null);
  }

  /**
   * Writes data to a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param batchSize the number of elements per batch
   * @param vertices iterable vertex objects
   * @param elementMappings the element mappings
   */
  public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                            String vertexTableName, int batchSize,
                                                            Iterable<Vertex>[] vertices, Map<String, String> elementMappings) {
      writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, elementMappings, null);
  }

  /**
   * Writes data to a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param batchSize the number of elements per batch
   * @param vertices iterable vertex objects
   * @param elementMappings the element mappings
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   */
  public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                            String vertexTableName, int batchSize,
                                                            Iterable<Vertex>[] vertices, Map<String, String> elementMappings,
                                                            IdType vertexIDType) {
    if ( vertices != null && vertices.length > 0) {
      // Each iterable is turned into an iterator once, up front. A null entry in the array fails
      // here.
      Iterator<Vertex>[] verticesIt = new Iterator[vertices.length];
      int idx = 0;
      for (Iterable<Vertex> verticesIter : vertices)
        verticesIt[idx++] = verticesIter.iterator();
      writeTwoTablesGraphVertexAndProperties(conns, schema,vertexTableName, batchSize, verticesIt, elementMappings, vertexIDType);
    }
    else
      throw new OraclePropertyGraphException("Vertices iterators array cannot be null or of size less than 1");
  }

  /**
   * Writes data to a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param batchSize the number of elements per batch
   * @param vertices iterator vertex objects
   */
  public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                            String vertexTableName, int batchSize,
                                                            Iterator<Vertex>[] vertices) 
  {
      writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, null);
  }

  /**
   * Writes data to a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param batchSize the number of elements per batch
   * @param vertices iterator vertex objects
   * @param elementMapping the element mapping
   */
  public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                            String vertexTableName, int batchSize,
                                                            Iterator<Vertex>[] vertices, Map<String, String> elementMapping)
  {
      writeTwoTablesGraphVertexAndProperties(conns, schema, vertexTableName, batchSize, vertices, elementMapping, null);
  }


  /**
   * Writes data to a vertex table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param vertexTableName the vertex table name
   * @param batchSize the number of elements per batch
   * @param vertices iterator vertex objects
   * @param elementMapping the element mapping
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   */
  public static void writeTwoTablesGraphVertexAndProperties(Connection[] conns, String schema,
                                                            String vertexTableName, int batchSize,
                                                            Iterator<Vertex>[] vertices, Map<String, String> elementMapping,
                                                            IdType vertexIDType)
  {
    if (conns != null && conns.length > 0) {
      if ( vertices != null && vertices.length > 0) {
        // The insert columns are taken from the table's current columns, minus the ID and element
        // columns. Any column outside the mapped names is treated as a property.
        Set<String> propertyKeys = getPropertyKeysFromTable(conns[0], schema, vertexTableName, elementMapping);
        String szVIDColumnName ="VID";
        if (elementMapping != null && elementMapping.containsKey("VID")) {
            szVIDColumnName = elementMapping.get("VID");
        }
        int invokeNum = 0;
        // With fewer iterators than connections there is a single round using vertices.length
        // threads. Otherwise there are ceil(iterators / connections) rounds.
        if(vertices.length<conns.length)
          invokeNum = 1;
        else
          invokeNum = (int)(Math.ceil((double)vertices.length/conns.length));

        int iNumConnections = conns.length;
        int partitionNum = vertices.length;

        if (ms_bShowProgress)
          ms_log.info("writeTwoTablesGraphVertexAndProperties: number of invocations "+invokeNum);
        StringBuilder keyColumnsSb = new StringBuilder();
        StringBuilder keyValuesSb = new StringBuilder();
        Connection conn = conns[0];
        String enquotedTableName = null;
        try {
          szVIDColumnName = Util.enquoteColumnNameCaseSensitive(conns[0], szVIDColumnName);
          for (String key : propertyKeys) {
            keyColumnsSb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, key));
            keyValuesSb.append(", ?");
          }
          enquotedTableName = Util.enquoteNameSQLName(conn, vertexTableName);
          if (schema != null)
          {
            String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
            enquotedTableName = enquotedTableOwner+"."+enquotedTableName;
          }
        } catch (SQLException e) {
          throw new OraclePropertyGraphException(e);
        }
        PropertyType vertexIDPType = getIdTypeAsPropertyType(vertexIDType);
        OraclePreparedStatement[] pss = new OraclePreparedStatement[conns.length];
        // The column order is the ID first, then propertyKeys in this set's iteration order. Every
        // loader iterates the same set instance, so the bound values line up with these columns.
        String szInsert = "\n" +
            "   insert into "+enquotedTableName+"\n" +
            "   ("+szVIDColumnName+
            keyColumnsSb.toString()+"\n" +
            "   ) values(?"+keyValuesSb.toString()+") ";
        if (ms_bDebug) ms_log.debug("writeTwoTablesGraphVertexAndProperties: statement is "+szInsert);
        int idx = 0;
        while (idx < conns.length)
        {
         try
         {
           PreparedStatement ps = conns[idx].prepareStatement(szInsert);
           pss[idx] = (OraclePreparedStatement)ps;
           // Oracle batching queues each execute and sends every batchSize rows. The loaders call
           // sendBatch at the end to flush the remainder.
           pss[idx].setExecuteBatch(batchSize);
           idx++;
         }
         catch (SQLException ex)
         {
           throw new OraclePropertyGraphException(ex);
         }
        }
        int idxVIter = 0;
        final Throwable[] loadFailure = new Throwable[1];
        for (int i = 0; i < invokeNum; i++)
        {
          if (ms_bShowProgress)
            ms_log.info("writeTwoTablesGraphVertexAndProperties: invocation "+i);

          // On the last round only the leftover iterators get threads. For example, 10 iterators
          // on 4 connections give rounds of 4, 4 and then 10 - 8 = 2.
          int size = i*iNumConnections;
          if(i == invokeNum-1)
             iNumConnections = partitionNum - size;
          Thread[] threads = new Thread[iNumConnections];
          // generate threads to load elements
          for (idx = 0; idx < threads.length; idx++)
          {
             // Thread idx always uses statement idx, so one connection never has two threads at
             // once. Iterators are consumed in array order across rounds.
             TwoTablesVertexLoader ttvlWorker = new TwoTablesVertexLoader(vertices[idxVIter++], idx, pss[idx], propertyKeys, vertexIDPType);
             threads[idx] = new Thread(ttvlWorker, ttvlWorker.getName());
             threads[idx].setUncaughtExceptionHandler((t, ex) -> loadFailure[0] = ex);
             threads[idx].start();
             if (ms_bShowProgress)
               ms_log.info("writeTwoTablesGraphVertexAndProperties: start  thread "+idx);
          }
          // join threads
          for (idx = 0; idx < threads.length; idx++)
          {
            if (threads[idx] != null) {
              try {
                // An interrupted join is ignored, and the loop moves on to the next thread.
                threads[idx].join();
              }
              catch (InterruptedException e) {}
            }
          }
          if (loadFailure[0] != null)
            abortLoad(conns, pss, loadFailure[0]);
        }
        // Each statement is closed before its connection is committed. A failed commit is only
        // logged, so the method can return normally even though rows were not committed.
        for (idx = 0; idx < conns.length; idx++)
        {
           OracleElementIteratorImpl.quietlyCloseStmt(pss[idx]);
           try
           {
             conns[idx].commit();
           }
           catch (SQLException e)
           {
             ms_log.error("writeTwoTablesGraphVertexAndProperties: connection cannot be closed. Exception is", e);
           }
        }
      }
      else
      {
        throw new OraclePropertyGraphException("Vertex iterators array cannot be null or of size less than 1");
      }
    }
    else
    {
      throw new OraclePropertyGraphException("Connections array cannot be null or of size less than 1");
    }
  }

  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterable edge objects
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterable<Edge>[] edges) {
    writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, null);
  }

  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterable edge objects
   * @param elementMapping the element mapping
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterable<Edge>[] edges, Map<String, String> elementMapping)
  {
    if (edges != null && edges.length > 0) {
      Iterator<Edge>[] edgesIt = new Iterator[edges.length];
      int idx = 0;
      for (Iterable<Edge> edgeIter : edges)
        edgesIt[idx++] = edgeIter.iterator();
      writeTwoTablesGraphEdgeAndProperties(conns, schema,edgeTableName, batchSize, edgesIt, elementMapping);
    }
    else
    {
      throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");
    }
  }
  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterable edge objects
   * @param elementMapping the element mapping
   * @param edgeIDType edge ID type. If null, the default is LONG
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
		                                                  String edgeTableName, int batchSize,
		                                                  Iterable<Edge>[] edges, Map<String, String> elementMapping,
		                                                  IdType edgeIDType, IdType vertexIDType)
  {
	  writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, edgeIDType, vertexIDType, true);
  }
  
  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterable edge objects
   * @param elementMapping the element mapping
   * @param edgeIDType edge ID type. If null, the default is LONG
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   * @param hasEdgeLabel true to edges have a label, false otherwise
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterable<Edge>[] edges, Map<String, String> elementMapping,
                                                          IdType edgeIDType, IdType vertexIDType, boolean hasEdgeLabel)
  {
    if (edges != null && edges.length > 0) {
      Iterator<Edge>[] edgesIt = new Iterator[edges.length];
      int idx = 0;
      for (Iterable<Edge> edgeIter : edges)
        edgesIt[idx++] = edgeIter.iterator();
      writeTwoTablesGraphEdgeAndProperties(conns, schema,edgeTableName, batchSize,
                                           edgesIt, elementMapping, vertexIDType, edgeIDType, hasEdgeLabel);
    }
    else
    {
      throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");
    }
  }

  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterable edge objects
   * @param elementMapping the element mapping
   * @param edgeIDType edge ID type. If null, the default is LONG
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   * @param hasEdgeLabel true to edges have a label, false otherwise
   * @param hasEdgeId true to edges have an ID, false otherwise
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterable<Edge>[] edges, Map<String, String> elementMapping,
                                                          IdType edgeIDType, IdType vertexIDType, boolean hasEdgeLabel,
                                                          boolean hasEdgeId)
  {
    if (edges != null && edges.length > 0) {
      Iterator<Edge>[] edgesIt = new Iterator[edges.length];
      int idx = 0;
      for (Iterable<Edge> edgeIter : edges)
        edgesIt[idx++] = edgeIter.iterator();
      writeTwoTablesGraphEdgeAndProperties(conns, schema,edgeTableName, batchSize,
                                           edgesIt, elementMapping, vertexIDType, edgeIDType, hasEdgeLabel, hasEdgeId);
    }
    else
    {
      throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");
    }
  }

  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterator edge objects
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterator<Edge>[] edges) {
    writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, null);
  }
  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterator edge objects
   * @param elementMapping the element mapping
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterator<Edge>[] edges, Map<String, String> elementMapping){
	  writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, null, null);
  }
  
  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterator edge objects
   * @param elementMapping the element mapping
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   * @param edgeIDType edge ID type. If null, the default is LONG
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
		                                                  String edgeTableName, int batchSize,
		                                                  Iterator<Edge>[] edges, Map<String, String> elementMapping,
		                                                  IdType vertexIDType,
		                                                  IdType edgeIDType) {
	  writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, vertexIDType, edgeIDType, true);
  }
  
  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterator edge objects
   * @param elementMapping the element mapping
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   * @param edgeIDType edge ID type. If null, the default is LONG
   * @param hasEdgeLabel true to edges have a label, false otherwise
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterator<Edge>[] edges, Map<String, String> elementMapping,
                                                          IdType vertexIDType,
                                                          IdType edgeIDType, boolean hasEdgeLabel)
  {
	  writeTwoTablesGraphEdgeAndProperties(conns, schema, edgeTableName, batchSize, edges, elementMapping, vertexIDType, edgeIDType, hasEdgeLabel, true);
  }
  
  /**
   * Writes data to an edge table. Meant for internal use only.
   * @param conns an array of Oracle connections
   * @param schema the schema name
   * @param edgeTableName the edge name
   * @param batchSize the number of elements per batch
   * @param edges iterator edge objects
   * @param elementMapping the element mapping
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   * @param edgeIDType edge ID type. If null, the default is LONG
   * @param hasEdgeLabel true to edges have a label, false otherwise
   * @param hasEdgeId true to edges have an ID, false otherwise
   */
  public static void writeTwoTablesGraphEdgeAndProperties(Connection[] conns, String schema,
                                                          String edgeTableName, int batchSize,
                                                          Iterator<Edge>[] edges, Map<String, String> elementMapping,
                                                          IdType vertexIDType,
                                                          IdType edgeIDType, boolean hasEdgeLabel, boolean hasEdgeId)
  {
    if (conns != null && conns.length > 0) {
      if ( edges != null && edges.length > 0) {
    	Set<String> propertyKeys = getPropertyKeysFromTable(conns[0], schema,edgeTableName, elementMapping);
        int invokeNum = 0;
        if(edges.length<conns.length)
          invokeNum = 1;
        else
          invokeNum = (int)(Math.ceil((double)edges.length/conns.length));

        PropertyType edgeIDPType = getIdTypeAsPropertyType(edgeIDType);
        PropertyType vertexIDPType = getIdTypeAsPropertyType(vertexIDType);
        int iNumConnections = conns.length;
        int partitionNum = edges.length;

        if (ms_bShowProgress)
          ms_log.info("writeTwoTablesGraphEdgeAndProperties: number of invocations "+invokeNum);
        StringBuilder keyColumnsSb = new StringBuilder();
        StringBuilder keyValuesSb = new StringBuilder();
        Connection conn = conns[0];
        String enquotedTableName = null;
        // The two placeholders always present are for SVID and DVID. One more is added for the
        // edge ID and one for the label when they are present, and one for each property. The
        // count must match getEdgeMappingColumnNames.
        keyValuesSb.append("?, ?");
        if(hasEdgeId){
        	keyValuesSb.append(", ?");
        }
        if(hasEdgeLabel){
        	ms_log.debug("writeTwoTablesGraphEdgeAndProperties: schema has edge label, add column");
        	keyValuesSb.append(", ?");
        }
        try {
          for (String key : propertyKeys) {
            keyColumnsSb.append(", ").append(Util.enquoteColumnNameCaseSensitive(conn, key));
            keyValuesSb.append(", ?");
          }
          enquotedTableName = Util.enquoteNameSQLName(conn, edgeTableName);
          if (schema != null)
          {
            String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
            enquotedTableName = enquotedTableOwner+"."+enquotedTableName;
          }
        } catch (SQLException e) {
          throw new OraclePropertyGraphException(e);
        }

        OraclePreparedStatement[] pss = new OraclePreparedStatement[conns.length];
        String szInsert = "\n" +
            "   insert into "+enquotedTableName+"\n" +
            "   ("+getEdgeMappingColumnNames(conns[0], elementMapping, hasEdgeId, hasEdgeLabel)+
            keyColumnsSb.toString()+"\n" +
            "   ) values("+keyValuesSb.toString()+") ";
        if (ms_bDebug) ms_log.debug("writeTwoTablesGraphEdgeAndProperties: statement is "+szInsert);
        int idx = 0;
        while (idx < conns.length)
        {
         try
         {
           PreparedStatement ps = conns[idx].prepareStatement(szInsert);
           pss[idx] = (OraclePreparedStatement)ps;
           pss[idx].setExecuteBatch(batchSize);
           idx++;
         }
         catch (SQLException ex)
         {
           throw new OraclePropertyGraphException(ex);
         }
        }

        int idxEIter = 0;
        final Throwable[] loadFailure = new Throwable[1];
        for (int i = 0; i < invokeNum; i++)
        {
          if (ms_bShowProgress)
            ms_log.info("writeTwoTablesGraphEdgeAndProperties: invocation "+i);

          int size = i*iNumConnections;
          if(i == invokeNum-1)
             iNumConnections = partitionNum - size;
          Thread[] threads = new Thread[iNumConnections];
          // generate threads to load elements
          for (idx = 0; idx < threads.length; idx++)
          {
        	 // Each edge worker gets the statement with the same index as its thread slot, as in
        	 // the vertex path.
        	 TwoTablesEdgeLoader ttelWorker = new TwoTablesEdgeLoader
        	 							(edges[idxEIter++], idx, pss[idx], propertyKeys, 
        	 							edgeIDPType, vertexIDPType, hasEdgeId, hasEdgeLabel);
             threads[idx] = new Thread(ttelWorker, ttelWorker.getName());
             threads[idx].setUncaughtExceptionHandler((t, ex) -> loadFailure[0] = ex);
             threads[idx].start();
             if (ms_bShowProgress)
               ms_log.info("writeTwoTablesGraphEdgeAndProperties: start  thread "+idx);
          }
          // join threads
          for (idx = 0; idx < threads.length; idx++)
          {
            if (threads[idx] != null) {
              try {
                threads[idx].join();
              }
              catch (InterruptedException e) {}
            }
          }
          if (loadFailure[0] != null)
            abortLoad(conns, pss, loadFailure[0]);
        }
        // Statements are closed and then committed per connection. Commit failures are only
        // logged.
        for (idx = 0; idx < conns.length; idx++)
        {
           OracleElementIteratorImpl.quietlyCloseStmt(pss[idx]);
           try
           {
             conns[idx].commit();
           }
           catch (SQLException e)
           {
             ms_log.error("writeTwoTablesGraphEdgeAndProperties: connection cannot be closed. Exception is", e);
           }
        }
      }
      else
      {
        throw new OraclePropertyGraphException("Edge iterators array cannot be null or of size less than 1");
      }
    }
    else
    {
      throw new OraclePropertyGraphException("Connections array cannot be null or of size less than 1");
    }
  }

  private static void abortLoad(Connection[] conns, OraclePreparedStatement[] pss, Throwable failure)
  {
    for (int idx = 0; idx < conns.length; idx++)
    {
      OracleElementIteratorImpl.quietlyCloseStmt(pss[idx]);
      try
      {
        conns[idx].rollback();
      }
      catch (SQLException e)
      {
        ms_log.error("abortLoad: connection cannot be rolled back. Exception is", e);
      }
    }
    if (failure instanceof RuntimeException)
      throw (RuntimeException) failure;
    throw new OraclePropertyGraphException(String.valueOf(failure));
  }

  protected static String getEdgeMappingColumnNames(Connection conn, 
		                                            Map<String, String> elementMapping,
		                                            boolean hasEdgeID,
		                                            boolean hasEdgeLabel) {
	  String szEIDColNameOrig = "EID";
      String szELColNameOrig = "EL";
      String szSVIDColNameOrig = "SVID";
      String szDVIDColNameOrig = "DVID"; 
      
      StringBuilder sb = new StringBuilder();
      try {
    	  // Mappings replace the default names EID, EL, SVID and DVID. An empty or null map keeps
    	  // the defaults.
    	  if (elementMapping != null && !elementMapping.isEmpty()) {
  	        if (elementMapping.get(szEIDColNameOrig) != null) {
	          ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for edge ID");
	          szEIDColNameOrig = elementMapping.get(szEIDColNameOrig);
	          ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set EID column to "+szEIDColNameOrig);
  	        }
  	        
  	        if (elementMapping.get(szELColNameOrig) != null) {
    	      ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for edge label");
    	      szELColNameOrig = elementMapping.get(szELColNameOrig);
    	      ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set EL column to "+szELColNameOrig);
  	        }
  	        
  	        if (elementMapping.get(szSVIDColNameOrig) != null) {
          	  ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for source vertex");
        	  szSVIDColNameOrig = elementMapping.get(szSVIDColNameOrig);
        	  ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set SVID column to "+szSVIDColNameOrig);
  	        }
           
  	        if (elementMapping.get(szDVIDColNameOrig) != null) {
      	      ms_log.debug("writeTwoTablesGraphEdgeAndProperties: found column mapping for destination vertex");
      	      szDVIDColNameOrig = elementMapping.get(szDVIDColNameOrig);
    	      ms_log.debug("writeTwoTablesGraphEdgeAndProperties: set DVID column to "+szDVIDColNameOrig);
  	        }    	        
  	      }
    	  
            String szEIDColName  = Util.enquoteColumnNameCaseSensitive(conn, szEIDColNameOrig);
            String szELColName  = Util.enquoteColumnNameCaseSensitive(conn, szELColNameOrig);
            String szSVIDColName = Util.enquoteColumnNameCaseSensitive(conn, szSVIDColNameOrig);
            String szDVIDColName = Util.enquoteColumnNameCaseSensitive(conn, szDVIDColNameOrig);

            if(hasEdgeID){
              sb.append(szEIDColName).append(",");
            }
            if(hasEdgeLabel){
              sb.append(szELColName).append(",");
            }
            // SVID and DVID are always emitted, and DVID has no trailing comma. With both flags
            // set the result reads "EID","EL","SVID","DVID", quoted as the connection requires.
            sb.append(szSVIDColName).append(",");
            sb.append(szDVIDColName);
      }
      catch (SQLException e) {
        throw new OraclePropertyGraphException(e);
      }
      return sb.toString();
  }
  private static Set<String> getPropertyKeysFromTable(Connection conn, String schema,
                                                      String tableName,
                                                      Map<String, String> elementMapping) {
    Set<String> allFields = new HashSet<String>();
    ResultSet rs = null;
    Statement stmt = null;

    try {
      String enquotedTableName = Util.enquoteNameSQLName(conn,tableName);
      if (schema != null)
      {
        String enquotedTableOwner = Util.enquoteNameSQLName(conn, schema);
        enquotedTableName = enquotedTableOwner+"."+enquotedTableName;
      }
      stmt = conn.createStatement();
      // At most one row is fetched, only so that the column metadata can be read. This also works
      // on an empty table.
      rs = stmt.executeQuery("select * from "+enquotedTableName+" where rownum <= 1");
      ResultSetMetaData rsMetadata  = rs.getMetaData();
      int totalCols = rsMetadata.getColumnCount();


      String szEIDColName = "EID";
      String szVIDColName  = "VID";
      String szELColName = "EL";
      String szSVIDColName = "SVID";
      String szDVIDColName = "DVID";      
      if (elementMapping != null && !elementMapping.isEmpty()) {
        if (elementMapping.get(szVIDColName) != null) {
          ms_log.debug("getPropertyKeysFromTable: found column mapping for vertexID");
          szVIDColName = elementMapping.get(szVIDColName);
          ms_log.debug("getPropertyKeysFromTable: set EID column to "+szVIDColName);
        }
        if (elementMapping.get(szEIDColName) != null) {
          ms_log.debug("getPropertyKeysFromTable: found column mapping for edge ID");
          szEIDColName = elementMapping.get(szEIDColName);
          ms_log.debug("getPropertyKeysFromTable: set EID column to "+szEIDColName);
        }
        
	  	if (elementMapping.get(szELColName) != null) {
		  ms_log.debug("getPropertyKeysFromTable: found column mapping for edge label");
		  szELColName = elementMapping.get(szELColName);
		  ms_log.debug("getPropertyKeysFromTable: set EL column to "+szELColName);
	    }
	  
	    if (elementMapping.get(szSVIDColName) != null) {
      	  ms_log.debug("getPropertyKeysFromTable: found column mapping for source vertex");
      	  szSVIDColName = elementMapping.get(szSVIDColName);
      	  ms_log.debug("getPropertyKeysFromTable: set SVID column to "+szSVIDColName);
	    }
     
	    if (elementMapping.get(szDVIDColName) != null) {
    	  ms_log.debug("getPropertyKeysFromTable: found column mapping for destination vertex");
    	  szDVIDColName = elementMapping.get(szDVIDColName);
    	  ms_log.debug("getPropertyKeysFromTable: set DVID column to "+szDVIDColName);
      }      
        
      }


      if (ms_bShowProgress && ms_bDebug) ms_log.debug("getPropertyKeysFromTable: Existing mappings: EID "+
              szEIDColName+", SVID "+szSVIDColName+", DVID "+szDVIDColName+
              ", VID "+szVIDColName+", EL "+szELColName);

      for (int idx=1; idx<=totalCols; idx++)
      {
        String colName = rsMetadata.getColumnName(idx);
        if (ms_bShowProgress && ms_bDebug) ms_log.debug("getPropertyKeysFromTable: evaluating col name "+colName);
        // The element columns are excluded by an exact, case-sensitive comparison with the
        // metadata names. A mapping given in a different case than the stored column is therefore
        // treated as a property.
        if ( !szVIDColName.equals(colName) && !szEIDColName.equals(colName)
        		&& !szSVIDColName.equals(colName) && !szDVIDColName.equals(colName)
        		&& !szELColName.equals(colName)) {
          if (ms_bShowProgress && ms_bDebug) ms_log.error("getPropertyKeysFromTable: adding column name to list");
          // A HashSet removes duplicates, and its iteration order decides the property column
          // order in the inserts.
          allFields.add(colName);
        }
      }
    } catch (SQLException ex) {
      throw new OraclePropertyGraphException(ex);
    } finally {
        // Only the result set is passed for closing here.
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
    }
    return allFields;
  }

  /**
   * Checks if the input table exists in the database. Meant for internal use only.
   * @param conn an Oracle connection
   * @param tableName the table name
   * @param tableOwner the table owner
   * @return <code>true</code> on success, <code>false</code> on failure
   */
  public static boolean hasTable(Connection conn, String tableName, String tableOwner) {
    return existsTable(tableName, tableOwner, conn);
  }
  public static void dropTable(Connection conn, String owner, String tableName)
    throws SQLException
  {
    // A null name means there is nothing to drop, and the method returns quietly.
    if(tableName==null) return;
    CallableStatement cs = null;

    try {
      StringBuilder sb = new StringBuilder("drop table ");
      // The drop is built as owner.table with both parts quoted. This variant rethrows every
      // error, including 942, after logging.
      sb.append(Util.enquoteNameSQLName(conn, owner)).append(".").append(Util.enquoteNameSQLName(conn, tableName));
      cs = conn.prepareCall(sb.toString());
      cs.execute();
    }
    catch (SQLException sqle)
    {
      if(sqle.getErrorCode()==Oracle.ORA_TABLE_NOT_EXISTS && ms_log.isDebugEnabled())
      {
        ms_log.debug("dropTable: hit ORA_TABLE_OR_VIEW_DOES_NOT_EXIST exception. Continue");
      }
      if(sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) // 32K not enabled
      {
         ms_log.error("dropTable: Please enable 32K maximum length support to avoid the following error. ", sqle);
         throw sqle;
      }
      else
      if(sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) // insufficient privileges
      {
         ms_log.debug("dropTable: ", sqle);
         throw sqle;
      }
      else
      {
        if(ms_log.isDebugEnabled())
        {
          ms_log.debug("dropTable: hit SQLException.");
        }
        throw sqle;
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  /**
   * Drops a table.
   * @param conn an Oracle connection
   * @param tableName the table name
   * @throws SQLException
   */
  public static void dropTable(Connection conn, String tableName)
    throws SQLException
  {
    if(tableName==null) return;
    CallableStatement cs = null;

    try {
      // This variant asks the database package to ignore error 942, so dropping a table that does
      // not exist does not fail on that error.
      cs = conn.prepareCall("begin opg_apis.truncate_and_drop_ignore(:1, :2); end;");
      cs.setString(1, tableName);
      cs.setLong(2,Oracle.ORA_TABLE_NOT_EXISTS); // ORA_TABLE_OR_VIEW_DOES_NOT_EXIST
      cs.execute();
    }
    catch (SQLException sqle)
    {
      if(sqle.getErrorCode()==Oracle.ORA_TABLE_NOT_EXISTS && ms_log.isDebugEnabled())
      {
        ms_log.debug("dropTable: hit ORA_TABLE_OR_VIEW_DOES_NOT_EXIST exception. Continue");
      }
      if(sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) // 32K not enabled
      {
         ms_log.error("dropTable: Please enable 32K maximum length support to avoid the following error. ", sqle);
         throw sqle;
      }
      else
      if(sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) // insufficient privileges
      {
         ms_log.debug("dropTable: ", sqle);
         throw sqle;
      }
      else
      {
        if(ms_log.isDebugEnabled())
        {
          ms_log.debug("dropTable: hit SQLException.");
        }
        throw sqle;
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Prepares tables before the data is loaded. Meant for internal use only.
   * @param conn an Oracle connection
   * @param schema the table schema
   * @param vertexTableName the vertex table name
   * @param propertyNames the property table name
   * @param propertyTypes the property types
   * @param tablespaceName the tablespace name
   * @param storageOptions the command line options
   * @param nologging <code>true</code> to exclude logging information, <code>false</code> otherwise
   */
  public static void prepareTwoTablesGraphVertexTab(Connection conn, String schema, String vertexTableName,
                                                    List<String> propertyNames, List<PropertyType> propertyTypes,
                                                    String tablespaceName, String storageOptions, boolean nologging) {
      prepareTwoTablesGraphVertexTab(conn, schema, vertexTableName, propertyNames, propertyTypes, tablespaceName, storageOptions, nologging, null);
  }

  /**
   * Prepares tables before the data is loaded. Meant for internal use only.
   * @param conn an Oracle connection
   * @param schema the table schema
   * @param vertexTableName the vertex table name
   * @param propertyNames the property table name
   * @param propertyTypes the property types
   * @param tablespaceName the tablespace name
   * @param storageOptions the command line options
   * @param nologging <code>true</code> to exclude logging information, <code>false</code> otherwise
   * @param elementMapping the element mapping
   */
  public static void prepareTwoTablesGraphVertexTab(Connection conn, String schema, String vertexTableName,
                                                    List<String> propertyNames, List<PropertyType> propertyTypes,
                                                    String tablespaceName, String storageOptions, boolean nologging,
                                                    Map<String, String> elementMapping) {
      prepareTwoTablesGraphVertexTab(conn, schema, vertexTableName, propertyNames, propertyTypes, tablespaceName, storageOptions, nologging, elementMapping, null);
  }

  /**
   * Prepares tables before the data is loaded. Meant for internal use only.
   * @param conn an Oracle connection
   * @param schema the table schema
   * @param vertexTableName the vertex table name
   * @param propertyNames the property table name
   * @param propertyTypes the property types
   * @param tablespaceName the tablespace name
   * @param storageOptions the command line options
   * @param nologging <code>true</code> to exclude logging information, <code>false</code> otherwise
   * @param elementMapping the element mapping
   * @param vertexIDType the vertex ID type. If null, the default is LONG
   */
  public static void prepareTwoTablesGraphVertexTab(Connection conn, String schema, String vertexTableName,
                                                    List<String> propertyNames, List<PropertyType> propertyTypes,
                                                    String tablespaceName, String storageOptions,
                                                    boolean nologging, Map<String, String> elementMapping, IdType vertexIDType) {
    CallableStatement cs = null;
    try
    {
      // An existing table is cleared rather than recreated, so its columns stay as they are,
      // whatever propertyNames says.
      if (!existsTable(vertexTableName, schema, conn))
      {
        String szVIDColName = "VID";
        if (elementMapping != null && elementMapping.containsKey(szVIDColName)) {
            ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for destination vertex");
            szVIDColName = elementMapping.get(szVIDColName);
            ms_log.debug("prepareTwoTablesGraphEdgeTab: set DVID column to "+szVIDColName);
        }
        PropertyType vertexIDPType = getIdTypeAsPropertyType(vertexIDType);
        cs = conn.prepareCall("begin opg_apis.create_two_tables_vertex(:1, :2, :3, :4, :5, :6, :7, :8); end;");
        cs.setString(1, schema);
        cs.setString(2,vertexTableName);
        cs.setString(3, szVIDColName);
        // The ID column type follows the ID type: LONG becomes number, INTEGER becomes integer,
        // and STRING becomes nvarchar2(15000).
        cs.setString(4, getPropertyTypeAsSQLType(vertexIDPType));
        ArrayDescriptor arrDescPropNames = ArrayDescriptor.createDescriptor("MDSYS.T_VARCHAR2_ARRAY", conn);
        // Names and types are paired by position, so propertyTypes must have at least as many
        // entries as propertyNames.
        String[] propertyNamesAr = new String[propertyNames.size()];
        String[] propertyTypesStrAr = new String[propertyNames.size()];
        int idx=0;
        for (String name : propertyNames)
        {
          propertyNamesAr[idx] = name;
          propertyTypesStrAr[idx] = getPropertyTypeAsSQLType(propertyTypes.get(idx));
          if (ms_bDebug) ms_log.debug("prepareTwoTablesGraphVertexTab: add column "+name+"with datatype "+propertyTypesStrAr[idx]);
          idx++;
        }
        // The same VARCHAR2 array type carries both the column names and their SQL type strings.
        Array propertyNamesArray = new ARRAY(arrDescPropNames, conn, propertyNamesAr);
        cs.setArray(5,propertyNamesArray);
        Array propertyTypesArray = new ARRAY(arrDescPropNames, conn, propertyTypesStrAr);
        cs.setArray(6,propertyTypesArray);
        cs.setString(7,tablespaceName);
        // As with the snapshot table, nologging true passes the options unchanged. Otherwise
        // ",NOLOGGING=F," is put in front.
        if ( nologging )
          cs.setString(8,storageOptions);
        else
          cs.setString(8,",NOLOGGING=F,"+storageOptions);
        if (ms_bDebug) ms_log.debug("prepareTwoTablesGraphVertexTab: create table with statement: ", cs);
        cs.execute();
      }
      else
      {
        ms_log.debug("prepareTwoTablesGraphVertexTab: truncate table");
        clearTwoTablesGraphTab(conn, vertexTableName);
      }
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) // 32K not enabled
      {
        ms_log.error("prepareTwoTablesGraphVertexTab: Please enable 32K maximum length support to avoid the following error. ", sqle);
        throw new OraclePropertyGraphException("prepareTwoTablesGraphVertexTab: Please enable 32K maximum length support to avoid the following error. ", sqle);
      }
      else if (sqle.getErrorCode() == Oracle.ORA_INVALID_ID) {
        String invalidNames = getInvalidNames(conn, propertyNames, elementMapping);
        StringBuilder msg = new StringBuilder();
        msg.append("Cannot use ").append(invalidNames).append(" as column name(s) because of reserved SQL")
           .append("keyword (s). Rename the property first.");
        throw new OraclePropertyGraphException(msg.toString());
      } else {
        if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) {
          ms_log.debug("prepareTwoTablesGraphVertexTab: ", sqle);
        } else {
          ms_log.error("prepareTwoTablesGraphVertexTab:", sqle);
        }
        throw new OraclePropertyGraphException(sqle);
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  public static void prepareTwoTablesGraphEdgeTab(Connection conn, String schema, String edgeTableName,
                                                  List<String> propertyNames, List<PropertyType> propertyTypes,
                                                  String tablespaceName, String storageOptions, boolean nologging) {
     prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes,
     							  tablespaceName, storageOptions, nologging, null);
  }

  public static void prepareTwoTablesGraphEdgeTab(Connection conn, String schema, String edgeTableName,
                                                  List<String> propertyNames, List<PropertyType> propertyTypes,
                                                  String tablespaceName, String storageOptions, boolean nologging, Map<String, String> elementMapping) {
     prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes,
                                  tablespaceName, storageOptions, nologging, elementMapping, null, null);
  }

  public static void prepareTwoTablesGraphEdgeTab(Connection conn, String schema, String edgeTableName,
                                                  List<String> propertyNames, List<PropertyType> propertyTypes,
                                                  String tablespaceName, String storageOptions, boolean nologging,
                                                  Map<String, String> elementMapping, IdType edgeIDType, IdType vertexIDType) {
	  prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes,
              tablespaceName, storageOptions, nologging, elementMapping, edgeIDType, vertexIDType, true);           
  }

  public static void prepareTwoTablesGraphEdgeTab(Connection conn, String schema, String edgeTableName,
                                                  List<String> propertyNames, List<PropertyType> propertyTypes,
                                                  String tablespaceName, String storageOptions, boolean nologging,
                                                  Map<String, String> elementMapping, IdType edgeIDType, IdType vertexIDType,
                                                  boolean hasEdgeLabel) {
	  prepareTwoTablesGraphEdgeTab(conn, schema, edgeTableName, propertyNames, propertyTypes,
              tablespaceName, storageOptions, nologging, elementMapping, edgeIDType, vertexIDType, hasEdgeLabel, true);           
  }
  
  public static void prepareTwoTablesGraphEdgeTab(Connection conn, String schema, String edgeTableName,
                                                  List<String> propertyNames, List<PropertyType> propertyTypes,
                                                  String tablespaceName, String storageOptions, boolean nologging,
                                                  Map<String, String> elementMapping, IdType edgeIDType, IdType vertexIDType,
                                                  boolean hasEdgeLabel, boolean hasEdgeID) {
    CallableStatement cs = null;
    try
    {
      if (!existsTable(edgeTableName, schema, conn))
      {
    	String szEIDColName = "EID";
        String szELColName = "EL";
        String szSVIDColName = "SVID";
        String szDVIDColName = "DVID"; 
        if (elementMapping != null && !elementMapping.isEmpty()) {
          if (elementMapping.get(szEIDColName) != null) {
            ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for edge ID");
            szEIDColName = elementMapping.get(szEIDColName);
            ms_log.debug("prepareTwoTablesGraphEdgeTab: set EID column to "+szEIDColName);
          }
          
          if (elementMapping.get(szELColName) != null) {
    	    ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for edge label");
    	    szELColName = elementMapping.get(szELColName);
    	    ms_log.debug("prepareTwoTablesGraphEdgeTab: set EL column to "+szELColName);
  	      }
          
          if (elementMapping.get(szSVIDColName) != null) {
      	    ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for source vertex");
      	    szSVIDColName = elementMapping.get(szSVIDColName);
      	    ms_log.debug("prepareTwoTablesGraphEdgeTab: set SVID column to "+szSVIDColName);
  	      }
            
          if (elementMapping.get(szDVIDColName) != null) {
        	ms_log.debug("prepareTwoTablesGraphEdgeTab: found column mapping for destination vertex");
        	szDVIDColName = elementMapping.get(szDVIDColName);
        	ms_log.debug("prepareTwoTablesGraphEdgeTab: set DVID column to "+szDVIDColName);
          }                  
        }

        PropertyType vertexIDPType = getIdTypeAsPropertyType(vertexIDType);
        PropertyType edgeIDPType = getIdTypeAsPropertyType(edgeIDType);
        cs = conn.prepareCall("begin opg_apis.create_two_tables_edge(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12); end;");
        cs.setString(1, schema);
        cs.setString(2, edgeTableName);
        // A missing edge ID or label is passed as a SQL NULL column name, so that the package
        // creates the table without that column.
        if(hasEdgeID){
          cs.setString(3, szEIDColName);
        } else {
          cs.setString(3, (String)null);
        } 
        if(hasEdgeLabel){
          cs.setString(4, szELColName);
        }  else {
          cs.setString(4, (String)null);
        }
        cs.setString(5, szSVIDColName);
        cs.setString(6, szDVIDColName);
        cs.setString(7, getPropertyTypeAsSQLType(edgeIDPType));
        cs.setString(8, getPropertyTypeAsSQLType(vertexIDPType));
        ArrayDescriptor arrDescPropNames = ArrayDescriptor.createDescriptor("MDSYS.T_VARCHAR2_ARRAY", conn);
        String[] propertyNamesAr = new String[propertyNames.size()];
        String[] propertyTypesStrAr = new String[propertyNames.size()];
        int idx=0;
        for (String name : propertyNames)
        {
          propertyNamesAr[idx] = name;
          propertyTypesStrAr[idx] = getPropertyTypeAsSQLType(propertyTypes.get(idx));
          if (ms_bDebug) ms_log.debug("prepareTwoTablesGraphEdgeTab: add column "+name+"with datatype "+propertyTypesStrAr[idx]);
          idx++;
        }
        Array propertyNamesArray = new ARRAY(arrDescPropNames, conn, propertyNamesAr);
        cs.setArray(9,propertyNamesArray);
        Array propertyTypesArray = new ARRAY(arrDescPropNames, conn, propertyTypesStrAr);
        cs.setArray(10,propertyTypesArray);
        cs.setString(11,tablespaceName);
        if ( nologging )
          cs.setString(12,storageOptions);
        else
          cs.setString(12,",NOLOGGING=F,"+storageOptions);
        if (ms_bDebug) ms_log.debug("prepareTwoTablesGraphEdgeTab: create table with statement: ", cs);
        cs.execute();
      }
      else
      {
        ms_log.debug("prepareTwoTablesGraphEdgeTab: truncate table");
        clearTwoTablesGraphTab(conn, edgeTableName);
      }


    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) // 32K not enabled
      {
        ms_log.error("prepareTwoTablesGraphEdgeTab: Please enable 32K maximum length support to avoid the following error. ", sqle);
        throw new OraclePropertyGraphException("prepareTwoTablesGraphEdgeTab: Please enable 32K maximum length support to avoid the following error. ", sqle);
      }
      else if (sqle.getErrorCode() == Oracle.ORA_INVALID_ID) {
        String invalidNames = getInvalidNames(conn, propertyNames, elementMapping);
        StringBuilder msg = new StringBuilder();
        msg.append("Cannot use ").append(invalidNames).append(" as column name(s) because of reserved SQL")
           .append("keyword (s). Rename the property first.");
        throw new OraclePropertyGraphException(msg.toString(), sqle);
      } else
      {
        if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) // insufficient privileges
        {
          ms_log.debug("prepareTwoTablesGraphEdgeTab: ", sqle);
        }
        else
        {
          ms_log.error("prepareTwoTablesGraphEdgeTab: ", sqle);
        }
        throw new OraclePropertyGraphException(sqle);
      }
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  private static String getInvalidNames(Connection conn, List<String> propertyNames, Map<String, String> elementMapping) {
    StringBuilder sb = new StringBuilder();
    String szQuery = "select 1 from dual where ? in ( " +
                     "'ADD', 'ALL', 'ALTER', 'AND', 'ANY', 'AS', 'ASC', 'AUTHORIZATION', 'BACKUP', 'BEGIN', 'BETWEEN', 'BREAK', 'BROWSE', 'BULK'," +
                     " 'BY', 'CASCADE', 'CASE', 'CHECK', 'CHECKPOINT', 'CLOSE', 'CLUSTERED', 'COALESCE', 'COLLATE', 'COLUMN', 'COMMIT', 'COMPUTE'," +
                     " 'CONSTRAINT', 'CONTAINS', 'CONTAINSTABLE', 'CONTINUE', 'CONVERT', 'CREATE', 'CROSS', 'CURRENT', 'CURRENT_DATE', 'CURRENT_TIME'," +
                     " 'CURRENT_TIMESTAMP', 'CURRENT_USER', 'CURSOR', 'DATABASE', 'DBCC', 'DEALLOCATE', 'DECLARE', 'DEFAULT', 'DELETE', 'DENY', 'DESC'," +
                     " 'DISK', 'DISTINCT', 'DISTRIBUTED', 'DOUBLE', 'DROP', 'DUMMY', 'DUMP', 'ELSE', 'END', 'ERRLVL', 'ESCAPE', 'EXCEPT', 'EXEC', 'EXECUTE'," +
                     " 'EXISTS', 'EXIT', 'FETCH', 'FILE', 'FILLFACTOR', 'FOR', 'FOREIGN', 'FREETEXT', 'FREETEXTTABLE', 'FROM', 'FULL', 'FUNCTION', 'GOTO'," +
                     " 'GRANT', 'GROUP', 'HAVING', 'HOLDLOCK', 'IDENTITY', 'IDENTITY_INSERT', 'IDENTITYCOL', 'IF', 'IN', 'INDEX', 'INNER', 'INSERT'," +
                     " 'INTERSECT', 'INTO', 'IS', 'JOIN', 'KEY', 'KILL', 'LEFT', 'LIKE', 'LINENO', 'LOAD', 'NATIONAL', 'NOCHECK', 'NONCLUSTERED', 'NOT'," +
                     " 'NULL', 'NULLIF', 'OF', 'OFF', 'OFFSETS', 'ON', 'OPEN', 'OPENDATASOURCE', 'OPENQUERY', 'OPENROWSET', 'OPENXML', 'OPTION', 'OR'," +
                     " 'ORDER', 'OUTER', 'OVER', 'PERCENT', 'PLAN', 'PRECISION', 'PRIMARY', 'PRINT', 'PROC', 'PROCEDURE', 'PUBLIC', 'RAISERROR', 'READ'," +
                     " 'READTEXT', 'RECONFIGURE', 'REFERENCES', 'REPLICATION', 'RESTORE', 'RESTRICT', 'RETURN', 'REVOKE', 'RIGHT', 'ROLLBACK', 'ROWCOUNT'," +
                     " 'ROWGUIDCOL', 'RULE', 'SAVE', 'SCHEMA', 'SELECT', 'SESSION_USER', 'SET', 'SETUSER', 'SHUTDOWN', 'SOME', 'STATISTICS', 'SYSTEM_USER'," +
                     " 'TABLE', 'TEXTSIZE', 'THEN', 'TO', 'TOP', 'TRANSACTION', 'TRIGGER', 'TRUNCATE', 'TSEQUAL', 'UNION', 'UNIQUE', 'UPDATE', 'UPDATETEXT'," +
                     " 'USE', 'USER', 'VALUES', 'VARYING', 'VIEW', 'WAITFOR', 'WHEN', 'WHERE', 'WHILE', 'WITH', 'WRITETEXT')";
    PreparedStatement ps = null;
    ResultSet rs = null;
    // The list is copied, so adding the mapping keys below does not change the caller's list.
    propertyNames = (propertyNames == null) ? new ArrayList<String>() : new ArrayList<String>(propertyNames);
    try {
      ps = conn.prepareStatement(szQuery);
      // The mapping keys (VID, EID and so on) are checked, not their mapped column names.
      if (elementMapping != null && !elementMapping.isEmpty())
        propertyNames.addAll(elementMapping.keySet());

      for (String key : propertyNames) {
        ps.clearParameters();
        ((OraclePreparedStatement)ps).setFormOfUse(1, (short)2);
        // Names are upper-cased before comparison because every entry in the list is upper case.
        ps.setString(1, key.toUpperCase());
        try {
          rs = ps.executeQuery();
          if (rs.next()) {
            // Each matching name is followed by a comma, so "SELECT,FROM," is the result for two
            // hits. No match gives an empty string.
            sb.append(key).append(",");
          }
        }
        catch (Exception exp) {}
        finally {
          OracleElementIteratorImpl.quietlyCloseResultSet(rs);
        }
      }
    }
    catch (SQLException e)
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
    } finally {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
    }
    return sb.toString();
  }

  private static String getPropertyTypeAsSQLType(PropertyType type)
  {
    // This mapping decides the column types of newly created tables. STRING becomes
    // nvarchar2(15000), both LONG and DOUBLE become number, and BOOLEAN becomes varchar(1),
    // holding Y or N.
    if (PropertyType.STRING.equals(type)) return "nvarchar2(15000)";
    if (PropertyType.INTEGER.equals(type)) return "integer";
    if (PropertyType.LONG.equals(type)) return "number";
    if (PropertyType.FLOAT.equals(type)) return "float";
    if (PropertyType.DOUBLE.equals(type)) return "number";
    if (PropertyType.DATE.equals(type)) return "date";
    if (PropertyType.TIMESTAMP.equals(type)) return "timestamp";
    if (PropertyType.TIMESTAMP_WITH_TIMEZONE.equals(type)) return "timestamp with time zone";
    if (PropertyType.BOOLEAN.equals(type)) return "varchar(1)";
    throw new OraclePropertyGraphException("Storing properties of type "+type+" in a database table not supported");
  }
  
  /**
   * Converts {@link IdType} to {@link PropertyType}. Meant for internal use only.
   * @param type ID type
   * @return converted type
   */
  public static PropertyType getIdTypeAsPropertyType(IdType type)
  {
    // Any ID type other than INTEGER or STRING, including null, maps to LONG.
    if (IdType.INTEGER.equals(type)) return PropertyType.INTEGER;
    if (IdType.STRING.equals(type)) return PropertyType.STRING;
    return PropertyType.LONG;
  }
  /**
   * The value is cast to the Java class of the type, so a mismatch fails early with
   * ClassCastException. A null passes every cast and is returned as null.
   */
  private static Object getValueBasedOnPropertyType(PropertyType type, Object value)
  {
    if (PropertyType.STRING.equals(type)) return (String)value;
    if (PropertyType.INTEGER.equals(type)) return (Integer)value;
    if (PropertyType.LONG.equals(type))  return (Long)value;
    if (PropertyType.FLOAT.equals(type)) return (Float)value;
    if (PropertyType.DOUBLE.equals(type)) return (Double)value;
    if (PropertyType.TIMESTAMP.equals(type)) return (Timestamp)value;
    if (PropertyType.TIMESTAMP_WITH_TIMEZONE.equals(type)) return (TIMESTAMPTZ)value;
    if (PropertyType.DATE.equals(type)) return (java.util.Date)value;
    if (PropertyType.BOOLEAN.equals(type))  return (Boolean)value;
    throw new OraclePropertyGraphException("Storing properties of type "+type+" in a database table not supported");
  }

  private static void setArgumentForStmt(OraclePreparedStatement stmt, int idx, Object val) throws SQLException {

    // The branch is chosen by the runtime class of the value, not by the declared column type.
    if (val instanceof String) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_STRING");
      stmt.setString(idx, (String)val);
      // Strings are bound as national character data to match the nvarchar2 columns.
      stmt.setFormOfUse(idx,(short) 2);
    }
    else if (val instanceof Float) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_FLOAT");
      stmt.setFloat(idx, (Float)val);
    } else if (val instanceof Integer) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_INTEGER");
      stmt.setInt(idx, (Integer)val);
    } else if (val instanceof Double) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_DOUBLE");
      stmt.setDouble(idx, (Double)val);
    } else if (val instanceof Long) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_LONG");
      stmt.setLong(idx, (Long)val);
    } else if (val instanceof Boolean) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_BOOL");
      // Booleans are stored as "Y" or "N", the same letters the flat-file validator accepts.
      stmt.setString(idx, ((Boolean)val).booleanValue() ? "Y" : "N");
    } else if (val instanceof java.util.Date && !(val instanceof Timestamp)) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_DATE");
      stmt.setDate(idx, new java.sql.Date(((java.util.Date)val).getTime()));
    } else if (val instanceof java.sql.Timestamp) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
      stmt.setTimestamp(idx, (java.sql.Timestamp)val);
    } else if (val instanceof java.time.LocalDateTime)  {
      ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
      stmt.setTimestamp(idx, java.sql.Timestamp.valueOf((java.time.LocalDateTime)val));
    } else if (val instanceof java.time.OffsetDateTime)  {
      ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
      // An offset date-time is reduced to its local date-time, so the offset is not stored.
      stmt.setObject(idx, java.sql.Timestamp.valueOf(((java.time.OffsetDateTime)val).toLocalDateTime()));
    } else if (val instanceof Timestamp) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMP");
      stmt.setTimestamp(idx, (Timestamp)val);
    } else if (val instanceof TIMESTAMPTZ) {
      ms_log.debug("setArgumentForStmt: TYPE_DT_TIMESTAMPTZ");
      // TIMESTAMPTZ is converted through the statement's connection so that the session time zone
      // is applied.
      stmt.setTimestamp(idx, ((TIMESTAMPTZ)val).timestampValue(stmt.getConnection()));
    } else if (val == null) {
      ms_log.debug("setArgumentForStmt: NULL");
      stmt.setNull(idx, java.sql.Types.VARCHAR);
    } else {
      // A value that matches no branch ends up here.
      throw new OraclePropertyGraphException("setArgumentForStmt:   unsupported type. " + val.getClass().getName());
    }
    
  }

  /**
   * This worker drains one vertex iterator into one batched statement. Exactly one thread may use
   * a given statement, and its connection is committed by the caller after join.
   */
  protected static class TwoTablesVertexLoader implements Runnable {

    static SimpleLog ms_log = SimpleLog.getLog(TwoTablesEdgeLoader.class);
    private Iterator<Vertex> m_iterator = null;
    private Set<String> m_propertyKeys = null;
    private int m_indexThread;
    private OraclePreparedStatement m_stmt = null;
    private PropertyType m_vertexIDType = null;

    public void run() {
      int lCount = 0;
      try {
        while (m_iterator.hasNext()){
          Vertex v = m_iterator.next();
          int idx = 1;

          // The bind order is the ID at position 1, then one parameter per property key in set
          // order, matching the insert built by the caller.
          Object vid = getValueBasedOnPropertyType(m_vertexIDType, v.getId());
          setArgumentForStmt(m_stmt, idx++, vid);
          for (String key : m_propertyKeys) {

            // A vertex without a given property yields null, which setArgumentForStmt binds as
            // SQL NULL.
            Object val = v.getProperty(key);
            setArgumentForStmt(m_stmt, idx++, val);
          }
          // Under Oracle batching, execute only queues the row until batchSize rows have been
          // collected.
          m_stmt.execute();
          lCount++;
        }
        // This sends the rows left over after the last full batch.
        m_stmt.sendBatch();
      }
      catch (Exception e) {
        ms_log.error("run: Exception found. Exception is "+e);
        // The exception is raised on the worker thread, so it ends only this thread. The joining
        // caller sees it through the thread's uncaught exception handler.
        throw new OraclePropertyGraphException(e);
      }
      if (ms_bShowProgress) ms_log.info("run ["+m_indexThread+"] : total number of elements processed " + lCount);
    }
	
    public TwoTablesVertexLoader(Iterator<Vertex> it, int idx, OraclePreparedStatement stmt, Set<String> propertyKeys, PropertyType vertexIDType) {
      m_iterator = it;
      m_indexThread = idx;
      m_stmt = stmt;
      m_vertexIDType = vertexIDType;
      m_propertyKeys = propertyKeys;
    }

    public String getName() {
      return "TwoTablesVertexLoader["+m_indexThread+"]";
    }
  }

  /**
   * This is the edge counterpart of the vertex loader. It binds the edge ID, label, source ID,
   * destination ID and properties in the column order produced by getEdgeMappingColumnNames.
   */
  protected static class TwoTablesEdgeLoader implements Runnable {

    static SimpleLog ms_log = SimpleLog.getLog(TwoTablesEdgeLoader.class);
    private Iterator<Edge> m_iterator = null;
    private Set<String> m_propertyKeys = null;
    private int m_indexThread;
    private OraclePreparedStatement m_stmt = null;
    private PropertyType m_edgeIDType = null;
    private PropertyType m_vertexIDType = null;
	private boolean m_bHasEdgeLabel = true;
	private boolean m_bHasEdgeId = true;

    public void run() {
      int lCount = 0;
      try {
        while (m_iterator.hasNext()){
          Edge e = m_iterator.next();
          int idx = 1;

	      if(m_bHasEdgeId){
            Object eid = getValueBasedOnPropertyType(m_edgeIDType, e.getId());
            setArgumentForStmt(m_stmt, idx++, eid);
	      }
	      if(m_bHasEdgeLabel){
            m_stmt.setString(idx++, e.getLabel());
	      }

          // The OUT vertex of an edge is its source and the IN vertex is its destination, matching
          // SVID and DVID.
          Object svid = getValueBasedOnPropertyType(m_vertexIDType, e.getVertex(com.tinkerpop.blueprints.Direction.OUT).getId());
          setArgumentForStmt(m_stmt, idx++, svid);

          Object dvid = getValueBasedOnPropertyType(m_vertexIDType, e.getVertex(com.tinkerpop.blueprints.Direction.IN).getId());
          setArgumentForStmt(m_stmt, idx++, dvid);

          for (String key : m_propertyKeys) {
            Object val = e.getProperty(key);
            setArgumentForStmt(m_stmt, idx++, val);
          }
          m_stmt.execute();
          lCount++;
        }
        m_stmt.sendBatch();
      }
      catch (Exception ex) {
        ms_log.error("run: Exception found. Exception is"+ex);
        throw new OraclePropertyGraphException(ex);
      }
      if (ms_bShowProgress) ms_log.info("run ["+m_indexThread+"] : total number of elements processed " + lCount);
    }

    public TwoTablesEdgeLoader(Iterator<Edge> it, int idx, OraclePreparedStatement stmt, Set<String> propertyKeys, PropertyType edgeIDType, PropertyType vertexIDType, boolean hasEdgeId, boolean hasEdgeLabel) {
      m_iterator = it;
      m_indexThread = idx;
      m_stmt = stmt;
      m_edgeIDType = edgeIDType;
      m_vertexIDType = vertexIDType;
      m_bHasEdgeLabel = hasEdgeLabel;
      m_bHasEdgeId = hasEdgeId;
      m_propertyKeys = propertyKeys;
    }

    public String getName() {
      return "TwoTablesEdgeLoader["+m_indexThread+"]";
    }
  }

  public static DataSource getDataSource(String dsName) throws SQLException, NamingException {
	    SimpleLog log = ms_log;
	    log.debug("getDataSource: starts");
	    InitialContext ic = new InitialContext();
	    String szDsPrefix = "";
	    boolean bJBoss = false;
	    System.err.println("getDataSource: started with data source name: "+dsName);
	    String className = Parameters.getInstance().getJBossEnvDetectionClassName();
	    log.debug("getDataSource: detect jboss by class ", className);
	    System.err.println("getDataSource: detect jboss by class : "+className);
	    try {
	      Class c = Class.forName(className);
	      bJBoss = true;
	      log.debug("getDataSource: in jboss ");
	    } catch (ClassNotFoundException cnfe) {
	      bJBoss = false;
	      log.debug("getDataSource: not in jboss");
	    }

	    szDsPrefix = "";
	    // The JNDI prefix depends on the container, which is detected by whether a configured
	    // class can be loaded. JBoss is checked first, and Tomcat only if JBoss is not found.
	    if (bJBoss) {
	      szDsPrefix = Parameters.getInstance().getJBossDatasourcePrefix();
	      log.debug("getDataSource: in jboss, add a prefix ", szDsPrefix);
	      System.err.println("getDataSource: prefix for jboss: "+szDsPrefix+dsName);
	    }

	    boolean bTomcat = false;

	    if(!bJBoss) {
	      // check if tomcat
	      String className1 = Parameters.getInstance().getTomcatEnvDetectionClassName();
	      log.debug("getDataSource: detect tomcat by class ", className1);
	      try {
	      Class c1 = Class.forName(className1);
	      bTomcat = true;
	      log.debug("getDataSource: in tomcat ");
	      } catch (ClassNotFoundException cnfe) {
	        bTomcat = false;
	        log.debug("getDataSource: not in tomcat");
	      }
	      szDsPrefix = "";
	      if(bTomcat) {
	        szDsPrefix = Parameters.getInstance().getTomcatDatasourcePrefix();
	        System.err.println("getDataSource: prefix is tomcat : "+szDsPrefix+dsName);
	         log.debug("getDataSource: in tomcat, add a prefix ", szDsPrefix);
	      }
	    }
	    // A missing or blank name falls back to "OraclePgDS".
	    if(dsName==null || dsName.trim().length()==0)
	    	dsName = "OraclePgDS";

	    log.debug("getDataSource: dsName: ", dsName);
	    System.err.println("getDataSource: dsName: "+dsName);
	    DataSource dsOracle = null;
	    try
	    {
	      System.err.println("getDataSource: lookup for : "+szDsPrefix+dsName);
	      dsOracle = (DataSource)ic.lookup(szDsPrefix+dsName);
	    }
	    catch(NameNotFoundException nnfe)
	    {
	      log.debug("getDataSource: first attempt failed ", nnfe);
	      System.err.println("getDataSource: first attempt failed "+nnfe);
	      // If the first lookup fails, the name is tried again with the JBoss prefix, and the
	      // result is wrapped in InternalDS. If that lookup also fails, NameNotFoundException
	      // reaches the caller.
	      dsOracle = (DataSource)ic.lookup(Parameters.getInstance().getJBossDatasourcePrefix() + dsName);
	      dsOracle = InternalDS.getInstance(dsOracle);
	      log.debug("getDataSource: use InternalDS");
	    }
	    System.err.println("getDataSource: type of datasource: "+dsOracle.getClass().getName());
	    log.debug("getDataSource: type of datasource: ", dsOracle.getClass().getName());
	    // For an OracleDataSource, its caching settings are only logged. Nothing is changed.
	    if (dsOracle instanceof OracleDataSource) {
	      OracleDataSource ods = (OracleDataSource)dsOracle;
	      log.debug("getDataSource: implicit cache enabled: ", ods.getImplicitCachingEnabled());
	      log.debug("getDataSource: connection properties: ",ods.getConnectionProperties() );
	      Properties prop = ods.getConnectionCacheProperties();
	      if (prop != null) {
	        for(Map.Entry<Object ,Object> e : prop.entrySet()) {
	          log.debug("getDataSource:"+e.getKey() + " :" + e.getValue());
	        }
	      }
	    }
	    return dsOracle;
	 }



}

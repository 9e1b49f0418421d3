/*
 * Turns tabular input into OPE edge lines and OPV vertex lines, either by handing CSV input to
 * OraclePropertyGraphCSVConverter or by reading a database table over JDBC. The CSV overloads only
 * fill in defaults before delegating: comma delimiter, double-quote quoting, no date format, no
 * multiline records, and shared or zero vertex offsets. The table converters first run a zero-row
 * probe query to learn whether the id columns are numeric. They then stream a hinted parallel
 * select and turn each id into a long, either the numeric value or a 64-bit hash of the string,
 * plus an offset. Lines go into an in-memory buffer that is handed to the caller's stream, and
 * errors go to an optional DataConverterListener that decides whether to abort or keep what was
 * written.
 */
package oracle.pg.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pg.common.csvconverter.OraclePropertyGraphCSVConverter;

/**
 * Holds only static methods and static state; nothing carries over between calls except the logger
 * and the two flags read at class initialization.
 */
public class OracleConvertersUtilsBase
{
  /**
   * Shared by every method here for the debug output of probe queries, statements and written
   * lines, and for the error messages built in the catch blocks.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OracleConvertersUtilsBase.class);
  /**
   * Captured once at class initialization, so it reflects the logger's debug setting at that
   * moment; the table converters instead call ms_log.isDebugEnabled() at each use.
   */
  protected final static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Read once from the ParametersBase singleton when the class is initialized, so later changes to
   * that setting are not seen through this field.
   */
  protected final static boolean ms_bShowProgress =
    ParametersBase.getInstance().showProgress();
 
  /**
   * Passes 0L as the vertex id offset, so source and destination ids get no shift; the eid offset,
   * delimiters, date format and multiline flag pass through unchanged.
   */
  public static void convertCSV2OPE(InputStream inCSV,
      String eidColName, long lOffsetEID,
      String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName,
      ColumnToAttrMapping[] ctams,
      int dop, char delimiterChar, char quotationChar, long lOffsetLines,
      DateFormat dateFormat, boolean allowMultiline,
      OutputStream opeOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPE
    (
      inCSV,
      eidColName, lOffsetEID, svidColName, dvidColName,
      0L, hasEdgeLabelCol, elColName, ctams,
      dop, delimiterChar, quotationChar, lOffsetLines,
      dateFormat, allowMultiline, opeOS,
      dcl
    );
  }

  /**
   * Uses the one lOffsetVID for both ends by passing it as both the source and the destination
   * offset.
   */
  public static void convertCSV2OPE(InputStream inCSV,
      String eidColName, long lOffsetEID,
      String svidColName, String dvidColName, long lOffsetVID, boolean hasEdgeLabelCol, String elColName,
      ColumnToAttrMapping[] ctams,
      int dop, char delimiterChar, char quotationChar, long lOffsetLines,
      DateFormat dateFormat, boolean allowMultiline,
      OutputStream opeOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPE
    (
       inCSV,
       eidColName, lOffsetEID, svidColName, dvidColName,
       lOffsetVID, lOffsetVID, hasEdgeLabelCol, elColName, ctams,
       dop, delimiterChar, quotationChar, lOffsetLines,
       dateFormat, allowMultiline, opeOS,
       dcl
     );
  }

  /**
   * Most general edge overload here: every option, including separate source and destination
   * offsets, goes straight to the CSV converter.
   */
  public static void convertCSV2OPE(InputStream inCSV,
      String eidColName, long lOffsetEID,
      String svidColName, String dvidColName, long lOffsetSVID, long lOffsetDVID,
      boolean hasEdgeLabelCol, String elColName,
      ColumnToAttrMapping[] ctams,
      int dop, char delimiterChar, char quotationChar, long lOffsetLines,
      DateFormat dateFormat, boolean allowMultiline,
      OutputStream opeOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPE
    (
      inCSV,
      eidColName, lOffsetEID, svidColName, dvidColName, 
      lOffsetSVID, lOffsetDVID, hasEdgeLabelCol, elColName, ctams,
      dop, delimiterChar, quotationChar, lOffsetLines,
      dateFormat, allowMultiline, opeOS,
      dcl
    );
  }

  /**
   * Vertex conversion with a comma delimiter, double-quote quoting and multiline records turned
   * off; only the date format is chosen by the caller.
   */
  public static void convertCSV2OPV(InputStream inCSV,
      String vidColName, long lOffsetVID,
      ColumnToAttrMapping[] ctams,
      int dop, long lOffsetLines, DateFormat dateFormat,
      OutputStream opvOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPV
    (
       inCSV,
       vidColName, lOffsetVID, ctams,
       dop, ',',
       '"',
       lOffsetLines, dateFormat, false, opvOS, dcl
    );
  }

  /**
   * Same defaults as the previous vertex overload, and it also passes a null date format.
   */
  public static void convertCSV2OPV(InputStream inCSV,
      String vidColName, long lOffsetVID,
      ColumnToAttrMapping[] ctams,
      int dop, long lOffsetLines,
      OutputStream opvOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPV
    (
       inCSV,
       vidColName, lOffsetVID, ctams,
       dop, ',',
       '"',
       lOffsetLines, null, false, opvOS, dcl
    );
  }
 
  /**
   * The caller picks the delimiter, quote character and date format; multiline records are turned
   * off.
   */
  public static void convertCSV2OPV(InputStream inCSV,
      String vidColName, long lOffsetVID,
      ColumnToAttrMapping[] ctams,
      int dop, char delimiterChar, char quotationChar, long lOffsetLines,
      DateFormat dateFormat,
      OutputStream opvOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPV
    (
       inCSV,
       vidColName, lOffsetVID, ctams,
       dop, delimiterChar, quotationChar, lOffsetLines, dateFormat, false, opvOS, dcl
    );
  }

  /**
   * Edge conversion without vertex offsets and with multiline records turned off; the delimiter,
   * quote character and date format come from the caller.
   */
  public static void convertCSV2OPE(InputStream inCSV,
      String eidColName, long lOffsetEID,
      String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName,
      ColumnToAttrMapping[] ctams,
      int dop, char delimiterChar, char quotationChar, long lOffsetLines,
      DateFormat dateFormat,
      OutputStream opeOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPE
    (
      inCSV,
      eidColName, lOffsetEID, svidColName, dvidColName,
      hasEdgeLabelCol, elColName, ctams,
      dop, delimiterChar, quotationChar, lOffsetLines,
      dateFormat, false, opeOS,
      dcl
    );
  }

  /**
   * Like the previous edge overload, but fixes the delimiter to a comma and the quote character to
   * a double quote.
   */
  public static void convertCSV2OPE(InputStream inCSV,
      String eidColName, long lOffsetEID,
      String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName,
      ColumnToAttrMapping[] ctams,
      int dop, long lOffsetLines,
      DateFormat dateFormat,
      OutputStream opeOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPE
    (
      inCSV,
      eidColName, lOffsetEID, svidColName, dvidColName,
      hasEdgeLabelCol, elColName, ctams,
      dop, ',',
      '"',
      lOffsetLines,
      dateFormat, false, opeOS,
      dcl
    ); 
  }

  /**
   * Fewest options of the edge overloads: comma delimiter, double-quote quoting, null date format
   * and no multiline records.
   */
  public static void convertCSV2OPE(InputStream inCSV,
      String eidColName, long lOffsetEID,
      String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName,
      ColumnToAttrMapping[] ctams,
      int dop, long lOffsetLines,
      OutputStream opeOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPE
    (
      inCSV,
      eidColName, lOffsetEID, svidColName, dvidColName,
      hasEdgeLabelCol, elColName, ctams,
      dop, ',',
      '"',
      lOffsetLines,
      null, false, opeOS,
      dcl
    ); 
  }

  /**
   * Full vertex overload; every argument, including allowMultiline, passes through unchanged.
   */
  public static void convertCSV2OPV(InputStream inCSV,
      String vidColName, long lOffsetVID,
      ColumnToAttrMapping[] ctams,
      int dop, char delimiterChar, char quotationChar, long lOffsetLines,
      DateFormat dateFormat, boolean allowMultiline,
      OutputStream opvOS,
      DataConverterListener dcl)
  {
    OraclePropertyGraphCSVConverter.convertCSV2OPV
    (
       inCSV,
       vidColName, lOffsetVID, ctams,
       dop, delimiterChar, quotationChar,
       lOffsetLines, dateFormat, allowMultiline, opvOS, dcl
    );
  }

  /**
   * Applies one lVIDOffset to both source and destination ids by forwarding it twice to the table
   * converter below.
   */
  public static void convertRDBMSTable2OPE
  (
    Connection conn,
    String rdbmsTableName,
    String eidColName, long lEIDOffset,
    String svidColName, String dvidColName,
    long lVIDOffset,
    boolean bHasEdgeLabelCol, String elColName,
    ColumnToAttrMapping[] ctams,
    int dop,
    OutputStream opeOS,
    DataConverterListener dcl
  )
  {
    convertRDBMSTable2OPE
    (
      conn,
      rdbmsTableName,
      eidColName, lEIDOffset,
      svidColName, dvidColName,
      lVIDOffset, lVIDOffset,
      bHasEdgeLabelCol, elColName,
      ctams,
      dop,
      opeOS,
      dcl
    );
  }

  /**
   * Reads one edge per table row and writes OPE lines to opeOS; the checks below run before any
   * SQL, so bad arguments fail with IllegalArgumentException. eidColName may be null, and then
   * ROWNUM serves as the edge id. elColName must be non-empty even without a label column, because
   * in that case its own text becomes the label of every edge.
   */
  public static void convertRDBMSTable2OPE
  (
    Connection conn,
    String rdbmsTableName,
    String eidColName, long lEIDOffset,
    String svidColName, String dvidColName,
    long lSVIDOffset, long lDVIDOffset,
    boolean bHasEdgeLabelCol, String elColName,
    ColumnToAttrMapping[] ctams,
    int dop,
    OutputStream opeOS,
    DataConverterListener dcl
  )
  {
    if (conn == null)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPE: conn can not be null");
    if (rdbmsTableName == null || rdbmsTableName.length() == 0)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPE: rdbms table name can not be null or empty");
    if (svidColName == null || svidColName.length() == 0)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPE: svid column name can not be null or empty");
    if (dvidColName == null || dvidColName.length() == 0)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPE: dvid column name can not be null or empty");
    if (elColName == null || elColName.length() == 0)
      throw new IllegalArgumentException
       ("convertRDBMSTable2OPE: edge label column name can not be null or empty");
    // A negative dop is not rejected: it becomes 8 and is logged as an error. Zero is kept and
    // later means a parallel hint with no degree.
    if (dop < 0)
    {
      dop = 8;
      ms_log.error("convertRDBMSTable2OPE: dop can not be negative, set it to default value "+dop);
    }
    if (opeOS == null)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPE: ope output stream can not be null");

    // The list keeps ctams order and decides the select list. The two maps are keyed by column
    // name, so a column listed twice is selected twice but keeps only its last attribute name and
    // type. ctams must be non-null because it is iterated directly; an empty array yields edges
    // without key/value pairs.
    List<String> columnNames = new ArrayList<String>();
    Map<String,String> columnName2AttrNameMap = new HashMap<String,String>();
    Map<String,Class<?>> columnName2DTMap = new HashMap<String,Class<?>>();
    for (ColumnToAttrMapping e : ctams)
    {
      String columnName = e.getColumnName();
      String attrName = e.getAttrName();
      Class<?> dtClass = e.getDTClass();

      columnNames.add(columnName);
      columnName2AttrNameMap.put(columnName, attrName);
      columnName2DTMap.put(columnName, dtClass);
    }

    ResultSet rs = null;
    PreparedStatement stmt = null;

    // These stay false unless the probe reports a numeric JDBC type; false means the id values are
    // read as Strings and hashed.
    boolean bEIDIsIntOrLong = false;
    boolean bSVIDIsIntOrLong = false;
    boolean bDVIDIsIntOrLong = false;

    try
    {
      // The probe's condition is never true, so it returns no rows but still gives metadata with
      // the id column types in positions 1 to 3. Without an eid column, a quoted literal holds
      // position 1 so the svid and dvid types stay at 2 and 3; its type is not used, because the
      // row loop reads ROWNUM in that case.
      StringBuilder query = new StringBuilder();
      query.append("\n select ");
      if (eidColName != null)
        query.append(Util.enquoteNameSQLName(conn,eidColName));
      else
        query.append("'dummy_column'");
      query.append("," + Util.enquoteNameSQLName(conn,svidColName) + "," +
        Util.enquoteNameSQLName(conn,dvidColName) + " " +
        "from " + Util.enquoteNameSQLName(conn,rdbmsTableName) + " " +
        "where 1 < 0");
      if (ms_log.isDebugEnabled())
        ms_log.debug("convertRDBMSTable2OPE: query to find out type of column " +
          eidColName + " is " + query.toString());
      stmt = conn.prepareStatement(query.toString());
      rs = stmt.executeQuery();
      ResultSetMetaData rsmd = rs.getMetaData();

      // Any of these six types selects the numeric path for column 1; every other type, such as a
      // character column, selects the hash path.
      int eidType = rsmd.getColumnType(1);
      if (eidType == java.sql.Types.BIGINT ||
          eidType == java.sql.Types.INTEGER ||
          eidType == java.sql.Types.DECIMAL ||
          eidType == java.sql.Types.SMALLINT ||
          eidType == java.sql.Types.NUMERIC ||
          eidType == java.sql.Types.TINYINT)
        bEIDIsIntOrLong = true;

      int svidType = rsmd.getColumnType(2);
      if (svidType == java.sql.Types.BIGINT ||
          svidType == java.sql.Types.INTEGER ||
          svidType == java.sql.Types.DECIMAL ||
          svidType == java.sql.Types.SMALLINT ||
          svidType == java.sql.Types.NUMERIC ||
          svidType == java.sql.Types.TINYINT)
        bSVIDIsIntOrLong = true;

      int dvidType = rsmd.getColumnType(3);
      if (dvidType == java.sql.Types.BIGINT ||
          dvidType == java.sql.Types.INTEGER ||
          dvidType == java.sql.Types.DECIMAL ||
          dvidType == java.sql.Types.SMALLINT ||
          dvidType == java.sql.Types.NUMERIC ||
          dvidType == java.sql.Types.TINYINT)
        bDVIDIsIntOrLong = true; 
    }
    catch (SQLException e)
    {
      // SQL errors in the probe are not offered to the listener; they abort with
      // OraclePropertyGraphException.
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // Closes the probe's result set and statement before rs and stmt are reused for the main
      // query.
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    // The buffer is preallocated at 16 MiB, and the limit given to flushIfReachLimit after each
    // line is 12 MiB, below that capacity.
    final int BUFFER_SIZE = 16777216;
    final long BUFFER_SIZE_OS_LIMIT = 12582912L;
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

    // A one-element array holding the error count for the listener; it starts at 0 on each call,
    // so the first reported error passes 1.
    long[] lErrors = new long[1];  // error count
    // Declared outside the try so the catch blocks can name the edge being converted. It is null
    // before the first row, and it holds the previous row's id if a failure comes before the next
    // id is read.
    Object eid = null;

    // lEdges counts rows that produced output and is passed to the listener. lLines counts OPE
    // lines, which can exceed lEdges because one row writes one line per non-null attribute.
    long lEdges = 0;
    long lLines = 0;
    try
    {
      StringBuilder query = new StringBuilder();
      query.append("\n select ");
      if (dop == 0)
        query.append(" /*+ parallel */ ");
      else
        query.append(" /*+ parallel(").append(dop).append(") */ ");
      // Without an eid column ROWNUM numbers the rows, and the loop later reads the value back by
      // that same name.
      query.append(eidColName != null ? Util.enquoteNameSQLName(conn,eidColName) : "ROWNUM");
      query.append(", " + Util.enquoteNameSQLName(conn,svidColName) + ", " + 
        Util.enquoteNameSQLName(conn,dvidColName));
      // With no label column, a bind placeholder stands in the select list, so every row's fourth
      // column is the constant bound just below.
      if (bHasEdgeLabelCol) query.append(", " + Util.enquoteNameSQLName(conn,elColName));
      else query.append(", ?");
      for (String columnName : columnNames)
      {
        query.append(", " + Util.enquoteNameSQLName(conn,columnName));
      }
      query.append(" from " +
        Util.enquoteNameSQLName(conn,rdbmsTableName));
      if (ms_log.isDebugEnabled())
        ms_log.debug("convertRDBMSTable2OPE: stmt is "+query.toString());
      stmt = conn.prepareStatement(query.toString());

      // Set the imputed edgeLabel if the edgeLabelCol is not specified
      if (!bHasEdgeLabelCol) stmt.setString(1, elColName);
      // The label bind must be set before this call; it is parameter 1 because every name is
      // spliced into the query text and this is the only placeholder.
      rs = stmt.executeQuery();
      // Rows then arrive from the driver in batches of 10000.
      rs.setFetchSize(10000);

      while (rs.next())
      {
        // eid is the first column, svid is the 2nd column, dvid is the 3rd column 
        // all of which can not be NULL, just skip the edge if anything is NULL
        eid = rs.getObject(eidColName != null ? eidColName : "ROWNUM");
        if (eid == null)
          continue;

        long leid = 0; 
        if (eidColName != null)
        {
          // Numeric columns are converted to Long; any other type is cast to String and hashed
          // with seed 0, the same hash64 call used for vertex ids and both edge endpoints.
          if (bEIDIsIntOrLong)
            leid = ((Long)OraclePropertyGraphUtilsBase.castRDBMSObject(eid, Long.class)).longValue();
          else
          {
            String eidstr = (String)eid;
            leid = OraclePropertyGraphUtilsBase.hash64(eidstr, 0, eidstr.length(), 0L);
          }
        }
        else
          leid = ((Long)OraclePropertyGraphUtilsBase.castRDBMSObject(eid, Long.class)).longValue();

        // The offset is added after conversion in long arithmetic, which wraps on overflow; e.g.
        // eid 42 with lEIDOffset 1000 becomes 1042.
        leid += lEIDOffset;  

        // A row whose source id is null is skipped with no line, error or count.
        Object svid = rs.getObject(svidColName);
        if (svid == null)
          continue;
        long lsvid = 0;
        if (bSVIDIsIntOrLong)
          lsvid = ((Long)OraclePropertyGraphUtilsBase.castRDBMSObject(svid, Long.class)).longValue();
        else
        {
          String svidstr = (String)svid;
          lsvid = OraclePropertyGraphUtilsBase.hash64(svidstr, 0, svidstr.length(), 0L);
        }
        // The source offset is separate from the destination one: svid 7 with lSVIDOffset 100
        // becomes 107, while dvid 7 with lDVIDOffset 200 becomes 207.
        lsvid += lSVIDOffset;

        // Uses the same skip rule and the same numeric-or-hashed conversion as the source id,
        // based on the dvid column's probe result.
        Object dvid = rs.getObject(dvidColName);
        if (dvid == null)
          continue;
        long ldvid = 0;
        if (bDVIDIsIntOrLong)
          ldvid = ((Long)OraclePropertyGraphUtilsBase.castRDBMSObject(dvid, Long.class)).longValue();
        else
        {
          String dvidstr = (String)dvid;
          ldvid = OraclePropertyGraphUtilsBase.hash64(dvidstr, 0, dvidstr.length(), 0L);
        }
        ldvid += lDVIDOffset;

        // Retrieve the edgeLabel from the query if the edgeLabelCol is defined, otherwise holds the imputed value
        String el = bHasEdgeLabelCol ? rs.getString(elColName) : elColName;
        // A null value in the label column skips the row; in the constant-label case el is
        // elColName, which the checks above made non-empty.
        if (el == null)
          continue;

        // With no mapped columns, each edge becomes exactly one line without key/value pairs.
        if (columnNames.size() == 0)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("convertRDBMSTable2OPE: no key/value pairs, write one line to the output stream");
          OraclePropertyGraphUtilsBase.writeOneEdgeLineWithoutKV(baos, leid, lsvid, ldvid, el);
          OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opeOS, BUFFER_SIZE_OS_LIMIT);
          ++lLines;
          if (ms_log.isDebugEnabled())
            ms_log.debug("convertRDBMSTable2OPE: lLines = "+lLines);
        }
        else
        {
          // Tracks whether any attribute was written, so an edge whose attributes are all null
          // still gets one bare line.
          boolean hasNonNullValue = false;
          // Iterates the map's keys, so the lines for one edge come in HashMap order rather than
          // ctams order, and a column listed twice in ctams gives a single line.
          for (String columnName : columnName2AttrNameMap.keySet())
          {
            String key = columnName2AttrNameMap.get(columnName);
            Class<?> dtClass = columnName2DTMap.get(columnName);       
            Object obj = rs.getObject(columnName);
            if (obj != null)
            {
              hasNonNullValue = true;
              // Converts the value to the Java type configured for this column before it is
              // written.
              Object value = OraclePropertyGraphUtilsBase.castRDBMSObject(obj, dtClass);
              if (ms_log.isDebugEnabled())
              {
                ms_log.debug("convertRDBMSTable2OPE: key = "+key+
                  ", value = "+value.toString()+", write one line to the output stream");
              }
              // Writes one line per non-null attribute: with mapped columns name and age, a row
              // with name "A" and age null gives one line, for key name only.
              OraclePropertyGraphUtilsBase.writeOneEdgeLineWithKV(baos, leid, lsvid, ldvid, el, key, value);
              OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opeOS, BUFFER_SIZE_OS_LIMIT);
              ++lLines;
              if (ms_log.isDebugEnabled())
                ms_log.debug("convertRDBMSTable2OPE: lLines = "+lLines);
            }
          }
          if (!hasNonNullValue)
          {
            if (ms_log.isDebugEnabled())
              ms_log.debug("convertRDBMSTable2OPE: no key/value pairs, write one line to the output stream");
            OraclePropertyGraphUtilsBase.writeOneEdgeLineWithoutKV(baos, leid, lsvid, ldvid, el);
            OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opeOS, BUFFER_SIZE_OS_LIMIT);
            ++lLines;
            if (ms_log.isDebugEnabled())
              ms_log.debug("convertRDBMSTable2OPE: lLines = "+lLines);
          }
        }
        // Counted only after all of the row's lines are written, so skipped rows never count.
        ++lEdges;
      }
      // The two-argument overload, without the size limit, runs once after the last row;
      // opeOS.flush in the finally block follows it.
      OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opeOS);
    }
    catch (SQLException e)
    {
      // Can come from the query, the row reads or the value conversion; the message names the
      // current eid.
      String msg = "convertRDBMSTable2OPE: hit SQLException when converting edge "+
        (eid != null ? eid : "NULL");
      ms_log.error(msg);
      // With a listener, the error count grows and continueOnError decides. False rethrows. True
      // writes the bytes buffered so far to opeOS and returns normally, because the catch sits
      // outside the loop and no further rows are read.
      if (dcl != null)
      {
        lErrors[0]++;
        if (!dcl.continueOnError(lErrors[0], lEdges, eid, msg))
          throw new OraclePropertyGraphException(msg, e);
        // Lines buffered from rows before the failing one are kept by writing them out here.
        writeBuffered(baos, opeOS, msg);
      }
      else
        throw new OraclePropertyGraphException(msg, e);
    }
    catch (IOException e)
    {
      // IOExceptions come from writing to opeOS; unlike the SQL case, continuing does not write
      // the buffer again before returning.
      String msg = "convertRDBMSTable2OPE: hit IOException when converting edge "+
        (eid != null ? eid : "NULL");
      ms_log.error(msg);
      if (dcl != null)
      {
        lErrors[0]++;
        if (!dcl.continueOnError(lErrors[0], lEdges, eid, msg))
          throw new OraclePropertyGraphException(msg, e);
      }
      else
        throw new OraclePropertyGraphException(msg, e);
    }
    finally
    {
      // Runs on success and on every error path, closing the main query's result set and
      // statement.
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);

      try
      {
        // Flushes the caller's stream but does not close it; a flush failure is only logged, never
        // thrown.
        opeOS.flush();
      }
      catch (IOException e)
      {
        ms_log.error("hit IOException when flushing edges from csv to ope");
      }
    }
  }

  /**
   * Reads one vertex per table row and writes OPV lines to opvOS; vidColName may be null, and then
   * ROWNUM serves as the vertex id. Unlike the edge converter, only the connection, table name,
   * dop and stream are checked up front.
   */
  public static void convertRDBMSTable2OPV
  (
    Connection conn,
    String rdbmsTableName,
    String vidColName, long lVIDOffset,
    ColumnToAttrMapping[] ctams,
    int dop,
    OutputStream opvOS,
    DataConverterListener dcl
  )
  {
    if (conn == null)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPV: conn can not be null");
    if (rdbmsTableName == null || rdbmsTableName.length() == 0)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPV: rdbms table name can not be null or empty");
    // Same rule as the edge converter: a negative dop becomes 8 with an error log, and zero keeps
    // the hint without a degree.
    if (dop < 0)
    {
      dop = 8;
      ms_log.error("convertRDBMSTable2OPV: dop can not be negative, set it to default value "+dop);
    }
    if (opvOS == null)
      throw new IllegalArgumentException
        ("convertRDBMSTable2OPV: opv output stream can not be null");

    // Same bookkeeping as in the edge converter: the list sets select order, the maps are keyed by
    // column name, and ctams must be non-null.
    List<String> columnNames = new ArrayList<String>();
    Map<String,String> columnName2AttrNameMap = new HashMap<String,String>();
    Map<String,Class<?>> columnName2DTMap = new HashMap<String,Class<?>>();
    for (ColumnToAttrMapping e : ctams)
    {
      String columnName = e.getColumnName();
      String attrName = e.getAttrName();
      Class<?> dtClass = e.getDTClass();

      columnNames.add(columnName);
      columnName2AttrNameMap.put(columnName, attrName);
      columnName2DTMap.put(columnName, dtClass);
    }

    ResultSet rs = null;
    PreparedStatement stmt = null;

    // Stays false when vidColName is null because no probe runs; the ROWNUM path converts to Long
    // regardless of this flag.
    boolean bVIDIsIntOrLong = false;
    if (vidColName != null)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("convertRDBMSTable2OPV: vidColName = "+vidColName);

      try
      {
        // Zero-row probe: the false condition returns only metadata, and its first column type
        // picks numeric conversion or hashing.
        StringBuilder sb = new StringBuilder();
        sb.append("select " + Util.enquoteNameSQLName(conn,vidColName) +
          " from " + Util.enquoteNameSQLName(conn,rdbmsTableName) + " where 1 < 0");
        if (ms_log.isDebugEnabled())
          ms_log.debug("convertRDBMSTable2OPV: query to find out type of column " +
            vidColName + " is " + sb.toString());
        stmt = conn.prepareStatement(sb.toString());
        rs = stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int vidType = rsmd.getColumnType(1);

        if (ms_log.isDebugEnabled())
          ms_log.debug("convertRDBMSTable2OPV: type of column " +
            vidColName + " is " + vidType);

        if (vidType == java.sql.Types.BIGINT ||
            vidType == java.sql.Types.INTEGER ||
            vidType == java.sql.Types.DECIMAL ||
            vidType == java.sql.Types.SMALLINT ||
            vidType == java.sql.Types.NUMERIC ||
            vidType == java.sql.Types.TINYINT)
          bVIDIsIntOrLong = true;
      }
      catch (SQLException e)
      {
        // Probe failures abort without consulting the listener.
        throw new OraclePropertyGraphException(e);
      }
      finally
      {
        // Closes the probe's objects before rs and stmt are reused for the main query.
        OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("convertRDBMSTable2OPV: bVIDIsIntOrLong = "+bVIDIsIntOrLong);

    // Same sizes as the edge converter: 16 MiB initial capacity, with a 12 MiB limit passed to
    // flushIfReachLimit.
    final int BUFFER_SIZE = 16777216;
    final long BUFFER_SIZE_OS_LIMIT = 12582912L;
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFFER_SIZE);

    // Error counter for the listener, starting at 0 on each call.
    long[] lErrors = new long[1];  // error count
    // Kept outside the try so the catch blocks can report the vertex id read last.
    Object vid = null;

    // lVertices counts rows written and goes to the listener; lLines counts OPV lines.
    long lVertices = 0;
    long lLines = 0;
    try
    {
      StringBuilder query = new StringBuilder();
      query.append("\n select ");
      if (dop == 0)
        query.append(" /*+ parallel */ ");
      else
        query.append(" /*+ parallel(").append(dop).append(") */ ");
      // Here the id, the attribute columns and the table are quoted with enquoteColumnName and
      // enquoteTableName, while the probe above uses enquoteNameSQLName.
      query.append(vidColName != null ?
        Util.enquoteColumnName(conn,vidColName) : "ROWNUM");
      for (String columnName : columnNames)
      {
        query.append(", " + Util.enquoteColumnName(conn,columnName));
      }
      query.append(" from " +
        Util.enquoteTableName(conn,rdbmsTableName));
      if (ms_log.isDebugEnabled())
        ms_log.debug("convertRDBMSTable2OPV: stmt is "+query.toString());
      
      String szQuery = query.toString(); 
      stmt = conn.prepareStatement(szQuery);
      rs = stmt.executeQuery();
      // Rows then arrive from the driver in batches of 10000.
      rs.setFetchSize(10000);

      while (rs.next())
      {
        // vid is the first column
        vid = rs.getObject(vidColName != null ? vidColName : "ROWNUM");
        // A null id skips the row with no line, error or count.
        if (vid == null)
          continue;

        long lvid = 0;
        if (vidColName != null)
        {
          // As with edges, numeric types convert to Long and all others are read as String and
          // hashed by hash64 with seed 0.
          if (bVIDIsIntOrLong)
            lvid = ((Long)OraclePropertyGraphUtilsBase.castRDBMSObject(vid, Long.class)).longValue();   
          else
          {
            String vidstr = (String)vid;
            lvid = OraclePropertyGraphUtilsBase.hash64(vidstr, 0, vidstr.length(), 0L);
          }
        }
        else
          lvid = ((Long)OraclePropertyGraphUtilsBase.castRDBMSObject(vid, Long.class)).longValue();

        // Example: vid 5 with lVIDOffset 1000 becomes 1005; the sum wraps on long overflow.
        lvid += lVIDOffset;

        if (ms_log.isDebugEnabled())
          ms_log.debug("convertRDBMSTable2OPV: lvid = "+lvid);

        // With no mapped columns, each vertex gets exactly one bare line.
        if (columnNames.size() == 0)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("convertRDBMSTable2OPV: no key/value pairs, write one line to the output stream");
          OraclePropertyGraphUtilsBase.writeOneVertexLineWithoutKV(baos, lvid);
          OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opvOS, BUFFER_SIZE_OS_LIMIT);
          ++lLines;
          if (ms_log.isDebugEnabled())
            ms_log.debug("convertRDBMSTable2OPV: lLines = "+lLines);
        }
        else
        {
          // Makes sure a vertex whose attributes are all null still gets one line.
          boolean hasNonNullValue = false;
          // HashMap key order decides the order of a vertex's lines, and a column listed twice in
          // ctams gives a single line.
          for (String columnName : columnName2AttrNameMap.keySet())
          {
            String key = columnName2AttrNameMap.get(columnName);
            Class<?> dtClass = columnName2DTMap.get(columnName);       
            Object obj = rs.getObject(columnName);
            if (obj != null)
            {
              hasNonNullValue = true;
              Object value = OraclePropertyGraphUtilsBase.castRDBMSObject(obj, dtClass);
              if (ms_log.isDebugEnabled())
              {
                ms_log.debug("convertRDBMSTable2OPV: key = "+key+
                  ", value = "+value.toString()+", write one line to the output stream");
              }
              // Writes one line per non-null attribute, each repeating the vertex id.
              OraclePropertyGraphUtilsBase.writeOneVertexLineWithKV(baos, lvid, key, value);
              OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opvOS, BUFFER_SIZE_OS_LIMIT);
              ++lLines;
              if (ms_log.isDebugEnabled())
                ms_log.debug("convertRDBMSTable2OPV: lLines = "+lLines);
            }
          }
          if (!hasNonNullValue)
          {
            if (ms_log.isDebugEnabled())
              ms_log.debug("convertRDBMSTable2OPV: no key/value pairs, write one line to the output stream");
            OraclePropertyGraphUtilsBase.writeOneVertexLineWithoutKV(baos, lvid);
            OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opvOS, BUFFER_SIZE_OS_LIMIT);
            ++lLines;
            if (ms_log.isDebugEnabled())
              ms_log.debug("convertRDBMSTable2OPV: lLines = "+lLines);
          }
        }
        // Counted after all of the row's lines, so skipped rows do not count.
        ++lVertices;
      }
      // Final call without the size limit, made once after the last row.
      OraclePropertyGraphUtilsBase.flushIfReachLimit(baos, opvOS);
    }
    catch (SQLException e)
    {
      String msg = "convertRDBMSTable2OPV: hit SQLException when converting vertex "+ 
        (vid != null ? vid : "NULL");
      ms_log.error(msg);
      // The listener decides: false rethrows, while true writes the buffered bytes to opvOS and
      // returns without reading further rows.
      if (dcl != null)
      {
        lErrors[0]++;
        if (!dcl.continueOnError(lErrors[0], lVertices, vid, msg))
          throw new OraclePropertyGraphException(msg, e);
        writeBuffered(baos, opvOS, msg);
      }
      else
        throw new OraclePropertyGraphException(msg, e);
    }
    catch (IOException e)
    {
      // IOExceptions come from writing output; continuing returns without writing the buffer
      // again.
      String msg = "convertRDBMSTable2OPE: hit IOException when converting vertex "+
        (vid != null ? vid : "NULL");
      ms_log.error(msg);
      if (dcl != null)
      {
        lErrors[0]++;
        if (!dcl.continueOnError(lErrors[0], lVertices, vid, msg))
          throw new OraclePropertyGraphException(msg, e);
      }
      else
        throw new OraclePropertyGraphException(msg, e);
    }
    finally
    {
      // Closes the main query's objects on every path.
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);
      try
      {
        // Flushes but does not close opvOS; a failure here is logged and swallowed.
        opvOS.flush();
      }
      catch (IOException e)
      {
        ms_log.error("hit IOException when flushing edges from csv to opv");
      }
    }
  }

  /**
   * Moves everything in baos to os and then empties baos, so those bytes cannot be written twice;
   * an IOException becomes an OraclePropertyGraphException carrying the caller's message.
   */
  private static void writeBuffered(ByteArrayOutputStream baos, OutputStream os, String msg)
  {
    try
    {
      baos.writeTo(os);
      baos.reset();
    }
    catch (IOException e)
    {
      throw new OraclePropertyGraphException(msg, e);
    }
  }
}

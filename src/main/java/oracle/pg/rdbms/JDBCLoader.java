/*
 * Loads comma-separated vertex or edge lines, read from a file or a supplied stream, through a
 * prepared statement, binding one row per line and adding it to a JDBC batch. run drives the loop:
 * it hands each line to handleVertexLine or handleEdgeLine according to m_bVertex. Those bind the
 * id columns and pass the property name, type and value columns to setStmtArgument; run then
 * executes batches and commits at intervals. Malformed lines are rethrown or skipped according to
 * the configured DataLoaderListener. A fatal failure is stored in bExceptionEncountered and
 * m_tSave before it is rethrown, and run reads m_ps afresh on each line, so setActiveStatement can
 * swap the statement.
 */
package oracle.pg.rdbms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OracleDBTaskRunnable;
import oracle.pg.common.SimpleLog;

class JDBCLoader implements OracleDBTaskRunnable {

  static SimpleLog ms_log = SimpleLog.getLog(JDBCLoader.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Read once when the class is loaded, so every loader in this JVM shares the value seen at that
   * moment.
   */
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  /**
   * Compared with SQLException.getErrorCode in run so that these two errors are logged separately
   * before the common rethrow.
   */
  static int ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL = 1461;
  static int ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION =
      22835;

  int m_id;
  OraclePropertyGraph m_opg;
  OraclePreparedStatement m_ps;
  String m_szFile;
  /**
   * Either the caller's stream, when m_bUseStream is set, or a buffered stream over m_szFile that
   * run opens.
   */
  InputStream m_is;
  boolean m_bUseStream;
  boolean m_bVertex;

  /**
   * Opened in run only when progress display is on; it stays null if it cannot be created, and
   * reportProgress then writes to the console only.
   */
  FileWriter m_fw = null;

  // error recording parameters
  private OracleDataLoaderConfig m_opgdlconfig;

  /**
   * Set together with m_tSave just before run rethrows a fatal failure, so the caller can query
   * the outcome through encounterException and getExceptionEncountered.
   */
  boolean bExceptionEncountered = false;
  Throwable m_tSave = null;
  int iBatchSize;

  public boolean encounterException() {
    return bExceptionEncountered;
  }

  public Throwable getExceptionEncountered() {
    return m_tSave;
  }

  private String m_szCurrentStmt;

  @Override
  public String getActiveStatementString() {
    return m_szCurrentStmt;
  }

  /**
   * The cast accepts only an OraclePreparedStatement; any other Statement fails with
   * ClassCastException.
   */
  @Override
  public void setActiveStatement(Statement stmt, String strStmt) {
    m_ps = (OraclePreparedStatement) stmt;
    m_szCurrentStmt = strStmt;
    ms_log.debug("setActiveStatement: set active statement to ", m_ps);
  }

  /**
   * run dereferences m_ps on every line, so it must not be cleared while run is still reading.
   */
  @Override
  public void resetActiveStatement() {
    m_ps = null;
    ms_log.debug("resetActiveStatement: active statement resetted");
  }

  @Override
  public Statement getActiveStatement() {
    return m_ps;
  }

  @Override
  public String getName() {
    return "JDBCLoader_" + m_id;
  }

  /**
   * Only stores its arguments; the file is opened and the random generator created in run, so no
   * I/O happens here.
   */
  JDBCLoader(int id, OracleDataLoaderConfig opgdlconfig, OraclePropertyGraph opg,
      OraclePreparedStatement ps, String file, InputStream is, boolean bUseStream, boolean bVertex,
      String strStmt) {
    m_id = id;
    m_szCurrentStmt = strStmt;
    m_opg = opg;
    m_ps = ps;
    m_szFile = file;
    m_bUseStream = bUseStream;
    m_is = is;
    m_opgdlconfig = opgdlconfig;
    m_bVertex = bVertex;
  }

  /**
   * Returns a commit interval jittered around the configured default D, in the range [3D/4, 5D/4):
   * with D = 1000, nextInt(500) gives 0..499, minus 250 gives -250..249, plus 1000 gives
   * 750..1249. It needs m_random, which run creates first, and Random.nextInt needs a positive
   * bound, so D must be at least 2.
   */
  private int getNextCommitFreq() {
    int defaultCommitFreq = Parameters.getInstance().getDefaultCommitFreq();
    int r = m_random.nextInt(defaultCommitFreq / 2);
    r = r - (defaultCommitFreq / 4);
    r = r + defaultCommitFreq;
    return r;
  }

  Random m_random = null;

  @Override
  public void run() {
    // Must be created before the first getNextCommitFreq call, which would otherwise dereference
    // null.
    m_random = new Random(System.currentTimeMillis());
    int iCurrentCommitFreq = getNextCommitFreq();

    if (ms_log.isDebugEnabled())
      ms_log.debug("JDBCLoader run: jdbc loader starts");

    // The file name joins the element kind, graph name and start timestamp under /tmp; creation
    // failures are swallowed and leave m_fw null.
    if (ms_bShowProgress) {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
      try {
        if (m_bVertex) {
          m_fw = new FileWriter(
              "/tmp/load_vertex_" + m_opg.getGraphName() + "_ts_" + sdf.format(Calendar.getInstance().getTime()));
        } else {
          m_fw = new FileWriter(
              "/tmp/load_edge_" + m_opg.getGraphName() + "_ts_" + sdf.format(Calendar.getInstance().getTime()));
        }
      } catch (Throwable e) {
      }
    }

    long lStartTime = System.currentTimeMillis();
    long lWindowStartTime = lStartTime;
    // Counts lines since the last progress report; it starts at 1, is reset to 0 after each report
    // check and is incremented at the end of every line.
    long lWindowCount = 1;

    try {

      // The file is opened only when no stream was supplied; a missing file is wrapped in
      // OraclePropertyGraphException and thrown.
      if (!m_bUseStream) {
        try {
          m_is = new BufferedInputStream(new FileInputStream(m_szFile));
        } catch (FileNotFoundException ex) {
          if (ms_log.isDebugEnabled())
            ms_log.error("JDBCLoader run: hit FileNotFoundException", ex);
          String msg = "Hit FileNotFoundException in JDBCLoader. ";
          throw new OraclePropertyGraphException(msg, ex);
        }
      }

      // Without an explicit charset, InputStreamReader decodes with the platform default.
      BufferedReader br = new BufferedReader(new InputStreamReader(m_is));

      String delimiter = ",";
      // A property name equal to this token is treated like an empty name, and all five property
      // columns are bound to null.
      String emptyKey = "%20";
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
      // A single-element array, so handleVertexLine and handleEdgeLine can increment one error
      // count that accumulates across lines and is passed to continueOnError.
      long[] lErrors = new long[1];
      lErrors[0] = 0;

      long lLine = 0;
      String line = null;
      DataLoaderListener dll = m_opgdlconfig.getDataLoaderListener();
      int iDop = m_opgdlconfig.getDOP();
      // This local shadows the field; a zero value would make the modulo below throw
      // ArithmeticException.
      int iBatchSize = m_opgdlconfig.getBatchSize();
      while ((line = br.readLine()) != null) {
        // report to application listener
        if (dll != null) {
          if (lLine % dll.reportProgressFrequency() == 0)
            dll.progressTo(lLine, "JDBCLoader run: done to " + lLine);
        }

        if (ms_bShowProgress) {
          if (lLine % m_opgdlconfig.getBatchSizeToDebug() == 0) {
            // report on console every getBatchSizeToDebug() lines
            long lDurationTime = System.currentTimeMillis() - lStartTime;
            long lWindowDurTime = System.currentTimeMillis() - lWindowStartTime;
            if (lDurationTime != 0 && lWindowDurTime != 0) {
              // For example, 200000 lines in 120000 ms give 200000 * 60000 / 120000 = 100000
              // elements per minute.
              long elementsPerMinute = (lLine * 1000 * 60) / lDurationTime;
              long elementsPerMinWindow = (lWindowCount * 1000 * 60) / lWindowDurTime;
              reportProgress(m_fw, m_id, iDop, elementsPerMinute, elementsPerMinWindow, lLine,
                  lDurationTime);
              if (ms_log.isInfoEnabled()) {
                ms_log.info("JDBCLoader run: speed " + elementsPerMinute
                    + (m_bVertex ? " vertices" : " edges") + "/min,  done to " + lLine + " in ms "
                    + lDurationTime + " batchSize " + iBatchSize);
                ms_log.info("JDBCLoader run: window speed " + elementsPerMinWindow
                    + (m_bVertex ? " vertices" : " edges") + "/min,  done to " + lLine + " in ms "
                    + lWindowDurTime);
              }
            }
            // The window restarts whether or not a report was printed.
            lWindowCount = 0;
            lWindowStartTime = System.currentTimeMillis();
          }
        }

        if (m_bVertex) {
          handleVertexLine(m_ps, lLine, line, lErrors, delimiter, emptyKey, sdf, dll);
        } else {
          handleEdgeLine(m_ps, lLine, line, lErrors, delimiter, emptyKey, sdf, dll);
        }

        lLine++;

        if (lLine % iBatchSize == 0) {
          m_ps.executeBatch();
        }

        boolean bCommit = false;
        if (iBatchSize < iCurrentCommitFreq)
          bCommit = (lLine % iCurrentCommitFreq == 0);
        else
          bCommit = (lLine % (10 * iBatchSize) == 0);

        if (bCommit) {
          m_ps.getConnection().commit();
          iCurrentCommitFreq = getNextCommitFreq();
          if (ms_bShowProgress)
            if (ms_log.isInfoEnabled())
              ms_log.info("JDBCLoader run: commit called");
        }

        lWindowCount++;
      }

      // flush the last partial batch
      m_ps.executeBatch();
      // Commits the rows executed since the last commit, including those from the final flush.
      m_ps.getConnection().commit();

    } catch (FileNotFoundException ex) {
      // Each of these handlers stores one OraclePropertyGraphException in m_tSave and throws a
      // second, distinct instance that wraps the same cause.
      String msg = "JDBCLoader run: hit FileNotFoundException" + ex;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      bExceptionEncountered = true;
      m_tSave = new OraclePropertyGraphException(msg, ex);
      throw new OraclePropertyGraphException(msg, ex);
    } catch (IOException ex) {
      String msg = "JDBCLoader run: hit IOException" + ex;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      bExceptionEncountered = true;
      m_tSave = new OraclePropertyGraphException(msg, ex);
      throw new OraclePropertyGraphException(msg, ex);
    } catch (ParseException ex) {
      String msg = "JDBCLoader run: hit ParseException" + ex;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      bExceptionEncountered = true;
      m_tSave = new OraclePropertyGraphException(msg, ex);
      throw new OraclePropertyGraphException(msg, ex);
    } catch (java.lang.NumberFormatException ex) {
      String msg = "JDBCLoader run: hit NumberFormatException" + ex;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      bExceptionEncountered = true;
      m_tSave = new OraclePropertyGraphException(msg, ex);
      throw new OraclePropertyGraphException(msg, ex);
    } catch (SQLException ex) {
      // These two Oracle error codes are logged first. Every SQL failure is then recorded and
      // rethrown, since anything after the failing batch is neither loaded nor committed.
      if (ex.getErrorCode() == ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL) {
        ms_log.debug("JDBCLoader run: hit ORA_CAN_BIND_LONG_VALUE_ONLY_FOR_INSERT_INTO_LONG_COL exception.");
      } else if (ex.getErrorCode() == ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION) {
        ms_log.debug("JDBCLoader run: hit ORA_BUFFER_TOO_SMALL_FOR_CLOB_TO_CHAR_OR_BLOB_TO_RAW_CONVERSION exception.");
      }
      String msg = "Hit SQLException in JDBC Loader. " + ex;
      bExceptionEncountered = true;
      m_tSave = new OraclePropertyGraphException(msg, ex);
      throw new OraclePropertyGraphException(msg, ex);
    } finally {
      // Closes the progress file on both normal and exceptional exit; close failures are ignored.
      try {
        if (m_fw != null) {
          m_fw.close();
        }
      } catch (Throwable e) {
      }
    }

    long lEndTime = System.currentTimeMillis();
    // Whole seconds, truncated by integer division.
    long duration = (lEndTime - lStartTime) / 1000;

    if (ms_log.isDebugEnabled())
      ms_log.debug("JDBCLoader run: duration: " + duration + " seconds ");
  }

  /**
   * Prints one progress line to stdout and appends it to the progress file when one is open. The
   * estimates multiply this thread's count by iDop, treating all loader threads as progressing at
   * the same pace.
   */
  private void reportProgress(FileWriter fw, int id, int iDop, long elementsPerMin,
      long elementsPerMinWindow, long lLine, long lDurationTime) {
    try {
      // Next multiple of 100 million above the approximated total. For example, lLine = 10,000,000
      // and iDop = 4 give 40,000,000, so next100M = 100,000,000 and this thread still needs
      // 100,000,000 / 4 - 10,000,000 = 15,000,000 lines.
      long next100M = (lLine * iDop / 100000000 + 1) * 100000000;
      // Seconds left at the window rate: at 1,000,000 per minute this is 60 * 15,000,000 /
      // 1,000,000 = 900 seconds. A window rate of 0 throws ArithmeticException, which the catch
      // below only logs.
      long estTimeLeftToNext100M = 60 * (next100M / iDop - lLine) / elementsPerMinWindow;
      // Same estimate, for the next multiple of one billion.
      long next1B = (lLine * iDop / 1000000000 + 1) * 1000000000;
      long estTimeLeftToNext1B = 60 * (next1B / iDop - lLine) / elementsPerMinWindow;

      String szVal = "Thread[" + id + "] " + "load to " + lLine + " , elementsPerMin "
          + elementsPerMin + " , elementsPerMinWindow " + elementsPerMinWindow
          + " , lDurationTime_in_s " + lDurationTime / 1000 + " , estTimeLeftToNext100M_in_s  "
          + estTimeLeftToNext100M + ", elapsedTimeToCompleteNext100M_in_s "
          + (estTimeLeftToNext100M + lDurationTime / 1000) + " , estTimeLeftToNext1B_in_s  "
          + estTimeLeftToNext1B + ", elapsedTimeToCompleteNext1B_in_s "
          + (estTimeLeftToNext1B + lDurationTime / 1000);
      System.out.println(szVal);
      System.out.flush();
      if (fw != null) {
        fw.write(szVal);
        fw.write("\n");
        fw.flush();
      }
    } catch (Throwable t) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("reportProgress: ", t);
      }
    }
  }

  /**
   * Field 0 binds parameter 1, fields 1 to 5 feed parameters 2 to 6 through setStmtArgument, and
   * an optional seventh field sets parameter 7. The row is added to the batch only if every bind
   * succeeds.
   */
  private void handleVertexLine(OraclePreparedStatement ps, long lLine, String line, long[] lErrors,
      String delimiter, String emptyKey, SimpleDateFormat sdf, DataLoaderListener dll)
      throws ParseException, SQLException {

    try {
      // A limit of -1 keeps trailing empty fields, so a line ending in a comma still yields the
      // full field count used by the length test and the index lookups.
      String[] saFields = line.split(delimiter, -1);

      // vertex id
      ps.setLong(1, Long.parseLong(saFields[0]));
      // key, value type, string value, numeric value, date value
      setStmtArgument(1, 0, ps, saFields, emptyKey, sdf);

      // For example, "42,age,2,,30," splits into six fields: 42 goes to parameter 1, age is the
      // name, type 2 binds 30 as an int in parameter 5, and the string, date and label parameters
      // are null.
      if (saFields.length == 7) {
        ms_log.debug("handleVertexLine: line includes vertex label");
        // label
        String szLabel = saFields[6];
        if (szLabel != null && !szLabel.isEmpty()) {
          ps.setString(7, szLabel);
        } else
          ps.setString(7, null);
      } else
        ps.setString(7, null);

      ps.addBatch();
    } catch (java.lang.NumberFormatException ex) {
      // Every catch here follows one policy. Without a listener, the exception propagates to run;
      // with one, the shared count is incremented, and the line is skipped, without addBatch, if
      // continueOnError returns true.
      String msg = "handleVertexLine: hit NumberFormatException at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    } catch (ParseException ex) {
      String msg = "handleVertexLine: hit ParseException at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    } catch (SQLException ex) {
      String msg = "handleVertexLine: hit SQLException at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    } catch (Exception ex) {
      // Catches everything else, such as ArrayIndexOutOfBoundsException from a line with too few
      // fields, under the same policy.
      String msg = "handleVertexLine: hit exception at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    }
  }

  /**
   * Fields 0 to 2 are parsed as longs into parameters 1 to 3, field 3 goes to parameter 4 as a
   * string or as a typed null when empty, and fields 4 to 8 feed parameters 5 to 9 through
   * setStmtArgument.
   */
  private void handleEdgeLine(OraclePreparedStatement ps, long lLine, String line, long[] lErrors,
      String delimiter, String emptyKey, SimpleDateFormat sdf, DataLoaderListener dll)
      throws ParseException, SQLException {

    try {
      // Splits with limit -1, like the vertex path, so empty trailing fields survive.
      String[] saFields = line.split(",", -1);
      ps.setLong(1, Long.parseLong(saFields[0]));
      ps.setLong(2, Long.parseLong(saFields[1]));
      ps.setLong(3, Long.parseLong(saFields[2]));

      if (!saFields[3].isEmpty())
        ps.setString(4, saFields[3]);
      else
        ps.setNull(4, Types.NVARCHAR);

      setStmtArgument(4, 3, ps, saFields, emptyKey, sdf);
      ps.addBatch();
    } catch (java.lang.NumberFormatException ex) {
      // Same skip-or-rethrow policy as in handleVertexLine.
      String msg = "handleEdgeLine: hit NumberFormatException at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    } catch (ParseException ex) {
      String msg = "handleEdgeLine: hit ParseException at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    } catch (SQLException ex) {
      String msg = "handleEdgeLine: hit SQLException at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    } catch (Exception ex) {
      String msg = "handleEdgeLine: hit exception at line " + lLine;
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw ex;
      else {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw ex;
      }
    }
  }

  /**
   * Binds five consecutive parameters from argIdx + 1, taken from fields starting at fieldIdx + 1:
   * name, type code, string slot (fieldIdx + 3), number slot (fieldIdx + 4) and date slot
   * (fieldIdx + 5). The type code picks the slot that carries the value, and the other two get
   * typed nulls. A code not handled below throws OraclePropertyGraphException after the name and
   * type are already bound.
   */
  private void setStmtArgument(int argIdx, int fieldIdx, OraclePreparedStatement ps,
      String[] saFields, String emptyKey, SimpleDateFormat sdf)
      throws SQLException, ParseException {

    // In this case the type and value fields are never read, so they may be missing or malformed.
    if (saFields[fieldIdx + 1].isEmpty() || saFields[fieldIdx + 1].equals(emptyKey)) {
      // name
      ps.setNull(argIdx + 1, Types.NVARCHAR);
      // value type
      ps.setNull(argIdx + 2, Types.INTEGER);
      // string
      ps.setNull(argIdx + 3, Types.NVARCHAR);
      // number
      ps.setNull(argIdx + 4, Types.DOUBLE);
      // date
      ps.setNull(argIdx + 5, Types.DATE);
    } else {
      // property name
      ps.setString(argIdx + 1, saFields[fieldIdx + 1]);
      // property value type
      int t = Integer.parseInt(saFields[fieldIdx + 2]);
      // A non-numeric type field throws NumberFormatException here, which the caller's catch
      // handles.
      ps.setInt(argIdx + 2, t);
      // Codes 1, 20, 25 and 30 bind the string slot with the national character form, while 10 and
      // 101 bind it without setting the form.
      if (t == 1) {
        ps.setFormOfUse(argIdx + 3, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(argIdx + 3, saFields[fieldIdx + 3]);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 3) {
        // Codes 3, 2, 4, 7, 8 and 9 parse the number slot with Float, Integer, Double, Long, Short
        // and Byte respectively; an out-of-range value, such as 200 for code 9, throws
        // NumberFormatException.
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setFloat(argIdx + 4, Float.parseFloat(saFields[fieldIdx + 4]));
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 2) {
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setInt(argIdx + 4, Integer.parseInt(saFields[fieldIdx + 4]));
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 4) {
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setDouble(argIdx + 4, Double.parseDouble(Parameters.checkInput(saFields[fieldIdx + 4])));
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 7) {
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setLong(argIdx + 4, Long.parseLong(saFields[fieldIdx + 4]));
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 8) {
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setShort(argIdx + 4, Short.parseShort(saFields[fieldIdx + 4]));
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 9) {
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setByte(argIdx + 4, Byte.parseByte(saFields[fieldIdx + 4]));
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 10) {
        ps.setString(argIdx + 3, saFields[fieldIdx + 3]);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 5) {
        // Code 5 parses the date slot with the caller's SimpleDateFormat and binds it as a
        // Timestamp; text that does not match throws ParseException.
        ps.setNull(argIdx + 3, Types.NVARCHAR);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        // Dates must match the ISO-style pattern with milliseconds and an offset.
        ps.setTimestamp(argIdx + 5, new java.sql.Timestamp(sdf.parse(saFields[fieldIdx + 5]).getTime()));
      } else if (t == 6) {
        // Any value other than y or Y becomes N, so both "yes" and an empty field bind N.
        ps.setString(argIdx + 3, (saFields[fieldIdx + 3]).equalsIgnoreCase("Y") ? "Y" : "N");
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 20) {
        ps.setFormOfUse(argIdx + 3, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(argIdx + 3, saFields[fieldIdx + 3]);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 25) {
        ps.setFormOfUse(argIdx + 3, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(argIdx + 3, saFields[fieldIdx + 3]);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 30) {
        ps.setFormOfUse(argIdx + 3, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(argIdx + 3, saFields[fieldIdx + 3]);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else if (t == 101) {
        ps.setString(argIdx + 3, saFields[fieldIdx + 3]);
        ps.setNull(argIdx + 4, Types.DOUBLE);
        ps.setNull(argIdx + 5, Types.DATE);
      } else
        throw new OraclePropertyGraphException("setStmtArgument: unsupported type" + t);
    }
  }
}

/*
 * Stages vertex and edge rows for an Oracle property graph in temporary, external and SQL*Loader
 * work tables, then moves them into the graph's vertex and edge tables with generated SQL. The
 * load methods loadFromExistingVertexWorkTab and loadFromExistingEdgeWorkTab can disable indexes
 * and constraints, set session parallelism from a comma-separated option string, call
 * insertVertexTab or insertEdgeTab, rebuild the indexes, and then commit or roll back.
 * mergeVertexTab and mergeEdgeTab build clone tables and reuse the same insert methods to combine
 * old and new rows. Most statements are recorded in the active-statement fields while they run and
 * cleared afterwards. Commits check isDbTaskFailed and roll back instead when the task has failed
 * or been interrupted.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Index;
import com.tinkerpop.blueprints.Vertex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import oracle.pg.common.OracleDBTaskRunnable;
import oracle.pg.common.OracleDBTaskThread;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;

/**
 * The runnable callbacks are backed by two plain fields, so a second concurrent call on the same
 * instance overwrites the recorded statement of the first; apart from these and the tablespace
 * names the class keeps no instance state.
 */
abstract class LoaderBase implements OracleDBTaskRunnable, DataLoaderConstants {

  static SimpleLog ms_log           = SimpleLog.getLog(LoaderBase.class);
  /**
   * Both flags are read once when the class loads, so later changes to the log level or to the
   * show-progress parameter do not affect the debug and progress logging they guard.
   */
  static boolean   ms_bDebug        = ms_log.isDebugEnabled();
  static boolean   ms_bShowProgress = Parameters.getInstance().showProgress();

  // protected: can be accessed by subclasses or classes in the same package
  protected String    m_szTbs       = null;
  /**
   * Tablespace and tablespace-set names read by getTbsClause and getTbsSetClause; while they are
   * null or blank, those methods return a single space and the generated DDL carries no tablespace
   * clause.
   */
  protected String    m_szTbsSet    = null;

  /**
   * The statement currently executing and its SQL text, set just before each tracked execute call
   * and exposed through getActiveStatement and getActiveStatementString.
   */
  protected Statement m_currentStmt = null;
  protected String    m_szCurrentStmt = null;

  /**
   * Inside an OracleDBTaskThread the thread's own failure flag decides; on any other thread the
   * interrupt flag decides, read with isInterrupted so the flag is not cleared. The insert, commit
   * and load methods use this answer to choose rollback over commit and to skip work.
   */
  public boolean isDbTaskFailed() {
    if (Thread.currentThread() instanceof OracleDBTaskThread) {
      OracleDBTaskThread currentThread = (OracleDBTaskThread) 
                                           Thread.currentThread();
      return currentThread.isOracleDBTaskFailed();
    }
    return Thread.currentThread().isInterrupted();
  }

  /**
   * Replaces every dollar sign, single quote and double quote with an underscore, so "G$VT'x"
   * becomes "G_VT_x"; a null argument is rejected with IllegalArgumentException instead of failing
   * later with a NullPointerException.
   */
  protected String getOSFriendlyName(String s) {
    if (s == null) {
      throw new IllegalArgumentException(
        "getOSFriendlyName: s MUST not be null");
    }

    s = s.replace("$", "_");
    s = s.replace("'", "_");
    s = s.replace("\"", "_");

    return s;
  }

  @Override
  public void setActiveStatement(Statement stmt, String stmtStr) {
    // Only the reference is kept; the caller still owns the statement and closes it, and every
    // caller here then calls resetActiveStatement in the same finally block.
    m_currentStmt = stmt;
    m_szCurrentStmt = stmtStr;
    if (ms_bDebug) 
      ms_log.debug("setActiveStatement: set active statement to ", 
        m_currentStmt + " stmt string: " + m_szCurrentStmt);
  }

  @Override
  public void resetActiveStatement() {
    // Clears the statement but keeps the last SQL text, so getActiveStatementString can still
    // return the previous statement after it has finished.
    m_currentStmt = null;
    ms_log.debug("resetActiveStatement: active statement resetted");
  }

  @Override
  public Statement getActiveStatement() {
    return m_currentStmt;
  }

  @Override
  public String getActiveStatementString() {
    return m_szCurrentStmt;
  }

  // /////////////////////////////////////////////////////////
  // Create and drop work tables
  // /////////////////////////////////////////////////////////
  protected void dropTable(OraclePropertyGraph opg, String szTabName)
    throws SQLException {
    // A null name is a no-op, which lets the merge methods call this from their finally blocks for
    // clone names that were never assigned.
    if (szTabName == null) {
      return;
    }
    StringBuilder sbDropTab = new StringBuilder("\nDROP TABLE ")
                              .append(szTabName);
    Statement stmt = null;
    try {
      if (ms_bDebug) {
        ms_log.debug("dropTable: drop table stmt: ",
          sbDropTab.toString());
      }
      
      // Runs on the graph's connection; DROP TABLE is DDL, so Oracle commits the session's open
      // transaction when it runs.
      stmt = opg.getOracle().getConnection().createStatement();
      setActiveStatement(stmt, sbDropTab.toString());
      stmt.executeUpdate(sbDropTab.toString());
    } catch (SQLException ex) {
      // SQLException "ORA-00942: table or view does not exist"
      // is not propagated to the caller
      if (ex.getErrorCode() == Oracle.ORA_TABLE_NOT_EXISTS) {
        if (ms_bDebug) {
          ms_log.debug(
                  "dropTable: hit ORA_TABLE_NOT_EXISTS exception. Continue");
        }

        // Returning here makes dropping an absent table succeed, so cleanup can drop every clone
        // name even when an earlier step failed before that table was created.
        return;
      }
      if (ms_bDebug) {
        ms_log.debug("dropTable: hit SQLException.", ex);
      }
      // Any other database error reaches the caller; the finally block still closes the statement
      // and clears the active statement first.
      throw ex;
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  protected void deleteFile(String szFileName) {
    if (szFileName == null) {
      return;
    }

    try {
      // Util.myCheckName may reject the name with SQLException; that case is only logged in the
      // first catch below and the file is left in place.
      File file = new File(Util.myCheckName(szFileName));
      if (file.exists()) {
        // A false return from delete is logged in debug mode only; the caller is not told that the
        // file still exists.
        if (file.delete()) {
          if (ms_bDebug) {
            ms_log.debug("deleteFile: deleted file " + szFileName);
          }
        } else {
          if (ms_bDebug) {
            ms_log.debug("delete File: delete operation failed");
          }
        }
      }
    } catch (SQLException sqle) {
      ms_log.debug("deleteFile: hit name check problem ", szFileName);
    } catch (Exception ex) {
      if (ms_bDebug) {
        ms_log.debug("deleteFile: hit Exception");
      }
      // The rethrow compiles without a throws clause because only unchecked exceptions can reach
      // this catch, which Java's precise rethrow rule accepts.
      throw ex;
    }
  }

  /**
   * Creates a temporary vertex table with the vertex work table columns.
   * @param opg
   * @param szTmpVertexTabName
   * @throws SQLException
   */
  protected void createTmpVertexTable(OraclePropertyGraph opg,
    String szTmpVertexTabName) throws SQLException {
    // The DDL is built in three stages: the fixed vertex column list, then storage clauses chosen
    // by whether the database is sharded, then an 11g rewrite of the column widths.
    StringBuilder sbCreateTmpVertexTab = null;

	    sbCreateTmpVertexTab = new StringBuilder("\nCREATE ");
	    // On a sharded database the table is created as SHARDED and, further down, names the
	    // graph's vertex table as parent, is partitioned by hash of VID and takes a tablespace set
	    // instead of a tablespace.
	    if (opg.isShardingDb())
	      sbCreateTmpVertexTab.append(" SHARDED ");

	    sbCreateTmpVertexTab.append(" TABLE ")
	      .append(Util.enquoteNameSQLName(opg.getOracle().getConnection(), szTmpVertexTabName)).append("\n( ")
	    
	      .append(" VID number,")
	      .append(" K   nvarchar2(3100),")
	      .append(" T   integer,")
	      .append(" V   nvarchar2(15000),")
	      .append(" VN  number,")
	      .append(" VT  timestamp with time zone,")
	      .append(" VL  nvarchar2(3100)")
	      .append(")");

	    if (opg.isShardingDb()) {
	      sbCreateTmpVertexTab.append(" parent ").append(opg.getVertexTabName()).append(" partition by hash(vid) partitions auto ")
	        .append(" ").append(getTbsSetClause())
	        .append(" compress nologging");
	    }
	    else {
	      // A non-sharded table reserves no free space per block, starts with one transaction
	      // slot, uses 8M extents, basic compression and NOLOGGING, and takes the tablespace from
	      // getTbsClause when one is set.
	      sbCreateTmpVertexTab.append(" pctfree 0 initrans 1 storage(initial 8M next 8M) compress ")
	        .append(" ").append(getTbsClause())
	        .append(" nologging");
	    }
	    
	    String stmt = sbCreateTmpVertexTab.toString();
	    // On 11g both nvarchar2 widths are rewritten to 1900 by plain text replacement, so a
	    // change to the widths above must keep these exact strings or the rewrite stops matching
	    // without any error.
	    if (opg.isDB11g()) {
	      ms_log.debug("createTmpVertexTable: 11g");
	      stmt = stmt.replace("nvarchar2(3100)", "nvarchar2(1900)");
	      stmt = stmt.replace("nvarchar2(15000)", "nvarchar2(1900)");
	    }
	    
	    try {
	      // If a table of this name already exists, execCreateTabStmt returns without error and
	      // that table is kept as it is, with its columns and rows.
	      execCreateTabStmt(opg, stmt);
	    } catch (SQLException ex) {
	      if (ms_bDebug) {
	        ms_log.error("createTmpVertexTable: hit SQLException ", ex);
	      }
	      throw ex;
	    }
	  }

  /**
   * Creates a temporary edge table with the edge work table columns.
   * @param opg
   * @param szTmpEdgeTabName
   * @throws SQLException
   */
  protected void createTmpEdgeTable(OraclePropertyGraph opg,
    String szTmpEdgeTabName) throws SQLException {
    // Follows the rules of createTmpVertexTable with EID, SVID, DVID and EL in place of VID and
    // VL; on a sharded database the rows are hashed on EID.
    StringBuilder sbCreateTmpEdgeTab = null;
	    sbCreateTmpEdgeTab = new StringBuilder("\nCREATE ");
	    if (opg.isShardingDb())
	      sbCreateTmpEdgeTab.append(" SHARDED ");

	    sbCreateTmpEdgeTab.append(" TABLE ")
	      .append(Util.enquoteNameSQLName(opg.getOracle().getConnection(), szTmpEdgeTabName)).append("\n(")
	      .append(" EID  number,")
	      .append(" SVID number,")
	      .append(" DVID number,")
	      .append(" EL   nvarchar2(3100),")
	      .append(" K    nvarchar2(3100),")
	      .append(" T    integer,")
	      .append(" V    nvarchar2(15000),")
	      .append(" VN   number,")
	      .append(" VT   timestamp with time zone")
	      .append(")");
	    if (opg.isShardingDb()) {
	      sbCreateTmpEdgeTab.append(" parent ").append(opg.getVertexTabName()).append(" partition by hash(eid) partitions auto ")
	        .append(" ").append(getTbsSetClause())
	        .append(" compress nologging");
	    }
	    else {
	      sbCreateTmpEdgeTab.append(" pctfree 0 initrans 1 storage(initial 8M next 8M) compress ")
	        .append(" ").append(getTbsClause())
	        .append(" nologging");
	    }
	    
	    String stmt = sbCreateTmpEdgeTab.toString();
	    // As for vertices, this 11g rewrite only works while the width strings built above stay
	    // exactly as written.
	    if (opg.isDB11g()) {
	      ms_log.debug("createTmpEdgeTable: 11g");
	      stmt = stmt.replace("nvarchar2(3100)", "nvarchar2(1900)");
	      stmt = stmt.replace("nvarchar2(15000)", "nvarchar2(1900)");
	    }

	    try {
	      execCreateTabStmt(opg, stmt);
	    } catch (SQLException ex) {
	      if (ms_bDebug) {
	        ms_log.error("createTmpEdgeTable: hit SQLException ", ex);
	      }
	      throw ex;
	    }
	  }

  /**
   * Creates an external table over comma-separated flat files in the given database directory: one
   * record per line, AL32UTF8 text, missing trailing fields read as NULL, VT parsed with a mask
   * that has a literal T, nine fractional digits and an hour-minute zone offset, and rejected
   * records written to the bad file with no reject limit, so bad records do not make a query on
   * the table fail.
   */
  protected void createExVertexTable(OraclePropertyGraph opg,
      String szExVertexTabName, String szDir, String[] saFlatFileNames,
      String szLogFileName, String szBadFileName) throws SQLException {
    // File names are quoted and comma-joined by concatFileNames, so {"v1.dat","v2.dat"} becomes
    // 'v1.dat', 'v2.dat' inside LOCATION and the table reads both files as one row source.
    String szFileNames = concatFileNames(saFlatFileNames);
    StringBuilder sbCreateExVertexTab = new StringBuilder("\nCREATE TABLE ")
      .append(Util.enquoteNameSQLName(opg.getOracle().getConnection(), szExVertexTabName)).append("\n( ")
      .append(" VID number,")
      .append(" K   nvarchar2(3100),")
      .append(" T   integer,")
      .append(" V   nvarchar2(15000),")
      .append(" VN  number,")
      .append(" VT  timestamp with time zone,")
      .append(" VL  nvarchar2(3100)")
      .append(")")
      .append("\nORGANIZATION EXTERNAL")
      .append("  ( ")
      .append("   TYPE ORACLE_LOADER ")
      .append("   DEFAULT DIRECTORY ")
      .append(szDir)
      .append("   ACCESS PARAMETERS ")
      .append("  ( ")
      .append(" RECORDS DELIMITED by NEWLINE ")
      .append(" CHARACTERSET AL32UTF8 ")
      .append(" badfile ")
      .append(szDir)
      .append(":'")
      .append(szBadFileName)
      .append("'")
      .append("\n logfile ")
      .append(szDir)
      .append(":'")
      .append(szLogFileName)
      .append("'")
      .append("\n FIELDS TERMINATED BY ',' ")
      .append("\n MISSING FIELD VALUES ARE NULL ")
      .append("\n (VID,K char(3100),T,V char(15000),VN,")
      .append(" VT char(29) DATE_FORMAT timestamp with time zone")
      .append(" mask 'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM', VL char(3100)) ")
      .append("\n) ")
      .append("\n LOCATION (")
      .append(szFileNames)
      .append(")")
      .append("\n)")
      .append("\n REJECT LIMIT UNLIMITED");

    try {
      String szStmt = sbCreateExVertexTab.toString();
      // Besides the column types, this branch narrows the char field lengths in the access
      // parameters; the nvarchar2 replacements run first and cannot collide with these, because
      // "nvarchar2(3100)" does not contain the text "char(3100)".
      if (opg.isDB11g()) {
        ms_log.debug("createExVertexTable: 11g");
        szStmt = szStmt.replace("nvarchar2(3100)", "nvarchar2(1900)");
        szStmt = szStmt.replace("nvarchar2(15000)", "nvarchar2(1900)");
        szStmt = szStmt.replace("char(3100)", "char(1900)");
        szStmt = szStmt.replace("char(15000)", "char(1900)");
      }

      execCreateTabStmt(opg, szStmt);
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("createExVertexTable: hit SQLException", ex);
      }
      throw ex;
    }
  }

  protected void createExEdgeTable(OraclePropertyGraph opg,
      String szExEdgeTabName, String szDir, String[] saFlatFileNames,
      String szLogFileName, String szBadFileName) throws SQLException {
    // Uses the same external-table layout as createExVertexTable with the edge columns EID, SVID,
    // DVID and EL and no VL field, so each input line carries nine comma-separated fields.
    String szFileNames = concatFileNames(saFlatFileNames);
    StringBuilder sbCreateExEdgeTab = new StringBuilder("\nCREATE TABLE ")
      .append(Util.enquoteNameSQLName(opg.getOracle().getConnection(), szExEdgeTabName)).append("\n(")
      .append(" EID  number,")
      .append(" SVID number,")
      .append(" DVID number,")
      .append(" EL   nvarchar2(3100),")
      .append(" K    nvarchar2(3100),")
      .append(" T    integer,")
      .append(" V    nvarchar2(15000),")
      .append(" VN   number,")
      .append(" VT   timestamp with time zone")
      .append(")")
      .append("\n ORGANIZATION EXTERNAL")
      .append("\n(")
      .append("\n TYPE ORACLE_LOADER")
      .append("\n DEFAULT DIRECTORY ")
      .append(szDir)
      .append("\n ACCESS PARAMETERS")
      .append("\n(")
      .append("\n RECORDS DELIMITED by NEWLINE")
      .append("\n CHARACTERSET AL32UTF8")
      .append("\n badfile ")
      .append(szDir)
      .append(":'")
      .append(szBadFileName)
      .append("'")
      .append("\n logfile ")
      .append(szDir)
      .append(":'")
      .append(szLogFileName)
      .append("'")
      .append("\n FIELDS TERMINATED BY ','")
      .append("\n MISSING FIELD VALUES ARE NULL")
      .append("\n (EID,SVID,DVID,EL char(3100),K char(3100),T,V char(15000),VN,")
      .append(" VT char(29) DATE_FORMAT timestamp with time zone")
      .append(" mask 'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM') ")

      // LOCATION accepts a list of several input flat files
      .append("\n)")
      .append("\n LOCATION (")
      .append(szFileNames)
      .append(")")
      .append("\n)")
      .append("\n REJECT LIMIT UNLIMITED");

    try {
      String szStmt = sbCreateExEdgeTab.toString();
      // Applies the same 11g narrowing as for vertices to EL, K and V, in both the column list and
      // the field list.
      if (opg.isDB11g()) {
        ms_log.debug("createExEdgeTable: 11g");
        szStmt = szStmt.replace("nvarchar2(3100)", "nvarchar2(1900)");
        szStmt = szStmt.replace("nvarchar2(15000)", "nvarchar2(1900)");
        szStmt = szStmt.replace("char(3100)", "char(1900)");
        szStmt = szStmt.replace("char(15000)", "char(1900)");
      }

      execCreateTabStmt(opg, szStmt);
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("createExEdgeTable: hit SQLException", ex);
      }
      throw ex;
    }
  }

  /**
   * Because ORA-00955 is swallowed below, callers cannot tell a newly created table from one that
   * already existed, and an existing table keeps its rows.
   */
  protected void execCreateTabStmt(OraclePropertyGraph opg, String stmt) throws
    SQLException {
    Statement ostmt = null;
    try {
      // The full DDL is logged at info level when either debug logging or progress display is on.
      if (ms_bDebug || ms_bShowProgress) {
        ms_log.info("execCreateTabStmt: create table stmt: ", stmt);
      }

      ostmt = opg.getOracle().getConnection().createStatement();
      setActiveStatement(ostmt, stmt.toString());
      ostmt.executeUpdate(stmt.toString());
    } catch (SQLException ex) {
      // SQLException "ORA-00955: name is already used by an existing object"
      // is not propagated to the caller
      if (ex.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) {
        if (ms_bDebug) {
          ms_log.debug(
            "execCreateTabStmt: hit ORA_NAME_IN_USE_BY_EXISTING_OBJECT exception. Continue");
        }

        return;
      }

      if (ms_bDebug) {
        ms_log.error("execCreateTabStmt: hit exception", ex);
      }

      throw ex;
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(ostmt);
      resetActiveStatement();
    }
  }

  protected String concatFileNames(String[] saFileNames) {
    StringBuilder sbFileNames = new StringBuilder("");
    int iNumFiles = saFileNames.length;

    // An empty array yields null instead of an empty string; a null array throws
    // NullPointerException at the length read above.
    if (iNumFiles == 0) {
      return null;
    }

    // For {"a.dat","b.dat"} the loop produces 'a.dat', 'b.dat': each name is wrapped in single
    // quotes, and a comma and space follow every name except the last.
    for (int i = 0; i < iNumFiles; i++) {
      sbFileNames.append("'")
        .append(saFileNames[i])
        .append("'");
      if (i != (iNumFiles - 1)) {
        sbFileNames.append(", ");
      }
    }

    return sbFileNames.toString();
  } //end of concatFileNames

  // ////////////////////////////////////////////////////////////////
  // Method to generate temporary table names for merge and update
  // operations
  //
  // ////////////////////////////////////////////////////////////////

  protected String getTmpWorkTabName(OraclePropertyGraph opg, String szGraphName,
    String szMarker) throws SQLException {
    // Asks the database function opg_apis.GENERATE_GRAPH_TMP_WORK_TAB for a work table name built
    // from the graph name and a marker, both bound as parameters; null is returned if the query
    // yields no row.
    String szTabName = null;
    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      // the marker is limited to 10 characters
      if (szMarker.length() > 10) {
        // Truncation keeps the first ten characters, so a marker "$TWDLVTC1XY" would become
        // "$TWDLVTC1X"; every marker passed in this class, such as "$TWDLEEUC4", has ten
        // characters or fewer and passes whole. A null marker fails here with
        // NullPointerException.
        szMarker = szMarker.substring(0, 10);
      }
      String szQuery =
        "Select opg_apis.GENERATE_GRAPH_TMP_WORK_TAB(?, ?) From Dual";
      ps = opg.getOracle().getConnection().prepareStatement(szQuery);
      ps.setString(1, szGraphName);
      ps.setString(2, szMarker);
      rs = ps.executeQuery();
      if (rs.next()) {
        szTabName = rs.getString(1);
      }

      if (ms_bDebug) {
        ms_log.debug("getTmpWorkTabName: ", szTabName);
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.debug("getTmpWorkTabName: hit SQLException ", ex);
      }
      throw ex;
    } finally {
      // Nested finally blocks close the result set and then the statement, so the statement is
      // still closed if rs.close throws.
      try {
        if (rs != null) {
          rs.close();
        }
      } finally {
        OraclePropertyGraphUtils.quietlyCloseStmt(ps);
      }
    }

    return szTabName;
  }

  // ///////////////////////////////////////////////////
  // Generate SQLLoader control file
  // ///////////////////////////////////////////////////

  protected void generateCtlFile(String szCtlFileName, String szTmpTabName,
    boolean bVertex) throws FileNotFoundException, IOException, SQLException {
    // Builds an SQL*Loader control file that appends comma-separated AL32UTF8 records to the
    // temporary table without redo, with TRAILING NULLCOLS turning missing trailing fields into
    // NULL; the table name goes through Util.myCheckName, which can throw SQLException.
    StringBuilder sbCtl = new StringBuilder("UNRECOVERABLE")
      .append("\nLOAD DATA")
      .append("\nCHARACTERSET AL32UTF8")
      .append("\nAPPEND")
      .append("\nINTO TABLE ").append(Util.myCheckName(szTmpTabName))
      .append("\nFIELDS TERMINATED BY ','")
      .append("\nTRAILING NULLCOLS");

    // The field list follows the temporary table's column order: VID, K, T, V, VN, VT, VL for
    // vertices and EID, SVID, DVID, EL, K, T, V, VN, VT for edges.
    if (bVertex)  {
      sbCtl.append("\n(VID, K char(3100), T, V char(15000), VN, VT, VL char(4000))");
    }
    else {
      sbCtl.append("\n(EID, SVID, DVID, EL char(4000), K char(3100), T, V char(15000), VN, VT)");
    }

    FileOutputStream fos = null;
    try {
      // FileOutputStream opened without the append flag replaces any existing file of this name.
      fos = new FileOutputStream(Util.myCheckName(szCtlFileName));
      fos.write(sbCtl.toString().getBytes());
      fos.flush();
    } catch (FileNotFoundException ex) {
      if (ms_bDebug) {
        ms_log.error("generateCtlFile: hit FileNotFoundException", ex);
      }
      throw ex;
    } catch (IOException ex) {
      if (ms_bDebug) {
        ms_log.error("generateCtlFile: hit IOException", ex);
      }
      throw ex;
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("generateCtlFile: hit SQLException", ex);
      }
      throw ex;
    } finally {
      // close runs even after a write error; an IOException from close itself propagates and takes
      // the place of any earlier exception.
      if (fos != null) {
        fos.close();
      }
    }
  } //end of generateCtlFile

  // ////////////////////////////////////////////////////
  // Copy tables
  // ////////////////////////////////////////////////////

  protected void copyVertexTab(OraclePropertyGraph opg, String szOrgTabName,
    String szNewTabName, int iDop, boolean bEscaped, boolean bPopulateV ) throws SQLException {
    // Copies every row of szOrgTabName into a new work table through insertVertexTab, which
    // commits by itself; if szNewTabName already exists, creation is skipped and the rows are
    // appended to that table.
    if (ms_bDebug) {
      ms_log.debug("copyVertexTab: starts");
    }
    createTmpVertexTable(opg, szNewTabName);

    // The no_dup flag selects the plain INSERT ... SELECT, so rows are copied one for one without
    // removing repeated (VID, K) pairs, while bEscaped and bPopulateV still shape K and V on the
    // way.
    insertVertexTab(opg, szNewTabName, szOrgTabName, bEscaped, bPopulateV, iDop, "pdml=t,pddl=t,no_dup=t");
    
    commit(opg);

    if (ms_bDebug) {
      ms_log.debug("copyVertexTab: ends");
    }
  } //end of copyVertexTab

  /**
   * Edge form of copyVertexTab, with the same one-for-one copy and the same appending when the
   * target table already exists.
   */
  protected void copyEdgeTab(OraclePropertyGraph opg, String szOrgTabName,
    String szNewTabName, int iDop, boolean bEscaped, boolean bPopulateV ) throws SQLException {
    if (ms_bDebug) {
      ms_log.debug("copyEdgeTab: starts");
    }
    createTmpEdgeTable(opg, szNewTabName);

    insertEdgeTab(opg, szNewTabName, szOrgTabName, bEscaped, bPopulateV, iDop, "pdml=t,pddl=t,no_dup=t");
    
    commit(opg);

    if (ms_bDebug) {
      ms_log.debug("copyEdgeTab: ends");
    }
  }

  // /////////////////////////////////////////////////////////////////////
  // Data insertion. Useful for real-time update and also for workflow
  // where all the data are collected in an empty table and then load
  // into vertex or edge tables
  // /////////////////////////////////////////////////////////////////////
  protected String getNumToStrColConversion(OraclePropertyGraph opg, String szColName,
    String szTypeColumn) {
    // Produces SQL text of the form to_nchar(<column>, '<format>') with the graph's number-to-char
    // format string, for example to_nchar(VN, '...') when called for VN.
    return "to_nchar(" + szColName + ", '"
      + opg.getNumberToCharSqlFormatString()
      + "')";
  }

  protected String getTimeToStrColConversion(OraclePropertyGraph opg, String szColName,
    String szTypeColumn) {

    // Produces the same to_nchar text with the graph's time-to-char format string, used for the VT
    // column.
    return "to_nchar(" + szColName + ", '"
      + opg.getTimeToCharSqlFormatString()
      + "')";
  }

  /**
   * The parameter name is double-quoted because it begins with an underscore; once run, the
   * setting lasts for the rest of the session.
   */
  final String DISABLE_GATHER_STATS_STMT_STR = 
    "alter session set \"_optimizer_gather_stats_on_load\"=false";

  /**
   * Called before each insert when the gather-stats-off parameter is set; nothing here undoes it,
   * so later loads in the same session also run with the setting off.
   */
  protected void disableGatherStats(Connection conn) throws SQLException {
    Statement stmt = null;
    try {
      if (ms_bDebug)
        ms_log.debug("disableGatherStats: stmt = ", DISABLE_GATHER_STATS_STMT_STR);
  
      stmt = conn.createStatement();
      setActiveStatement(stmt, DISABLE_GATHER_STATS_STMT_STR);
  
      stmt.executeUpdate(DISABLE_GATHER_STATS_STMT_STR);
  
      ms_log.debug("disableGatherStats: turn off _optimizer_gather_stats_on_load done");
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  // With bEscaped, the encoded characters %2C (,), %0D, %0A, %20 (space),
  // %09 (tab) and %25 (%) are decoded while inserting.
  protected void insertVertexTab(OraclePropertyGraph opg, String szVertexTabName,
      String szSourceTabName, boolean bEscaped, boolean bPopulateV , int iDop,
      String szOptions)
    throws SQLException {

    // Builds one INSERT ... SELECT from the source into the vertex table and runs it; the option
    // string chooses between a straight copy and a de-duplicating query, and bEscaped and
    // bPopulateV choose how K and V are computed.
    StringBuilder sbInsertVertexTab = null;
    Statement stmt = null;
    
    // Options are matched as upper-cased substrings of "," + szOptions, so "pdml=t,no_dup=t"
    // enables this branch, and a null option string becomes ",null", which matches no flag.
    String s = "," + szOptions;
    if (s.toUpperCase().indexOf( "NO_DUP=T" ) >= 0) {
      // **********************************************
      // No duplicates in the VertexWorkTable 
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("insertVertexTab: there are no duplicates");

      // The append hint requests a direct-path insert, and parallel(iDop) sets the degree on both
      // the insert and its select.
      sbInsertVertexTab = new StringBuilder("\nINSERT /*+ append parallel(")
        .append(iDop).append(") */")
        .append("\nINTO ").append(szVertexTabName)
        .append("\n(VID,VL, K,T,V,VN,VT) ")
        .append("\n (SELECT /*+ parallel(")
        .append(iDop).append(") */")
        .append("\n VID,VL,");

      if (bEscaped) {
        // The innermost replace runs first and %25 is decoded last, so an escaped percent sign
        // survives: "a%252Cb" becomes "a%2Cb", not "a,b", while "a%2Cb" becomes "a,b". A NULL key
        // is stored as a single space.
        sbInsertVertexTab.append("\n decode(K, NULL, ' ', replace( replace( replace( ")
          .append("replace( replace( replace(K, '%2C', ','), '%0D', CHR(13)),")
          .append(" '%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%')) K,");
      }
      else {
        // Without escaping, K is copied as it is except that NULL becomes a single space, so every
        // inserted row has a non-null key.
        sbInsertVertexTab.append("\n decode(K, NULL, ' ', K) K,");
      }

      sbInsertVertexTab.append("\n T,");
      // When bPopulateV is set, type codes 2, 3, 4, 7, 8 and 9 take their V text from VN and code
      // 5 from VT, each formatted with the graph's format strings, while any other code keeps V,
      // decoded when bEscaped.
      if (bPopulateV) {
      // numeric and time values are also written to V as strings
      sbInsertVertexTab.append("\n ( CASE T ")
        .append("\n WHEN 2 THEN ")
        .append(getNumToStrColConversion(opg, "VN", "T"))
        .append("\n WHEN 3 THEN ")
        .append(getNumToStrColConversion(opg, "VN", "T"))
        .append("\n WHEN 4 THEN ")
        .append(getNumToStrColConversion(opg, "VN", "T"))
        .append("\n WHEN 5 THEN ")
        .append(getTimeToStrColConversion(opg, "VT", "T"))
        .append("\n WHEN 7 THEN ")
        .append(getNumToStrColConversion(opg, "VN", "T"))
        .append("\n WHEN 8 THEN ")
        .append(getNumToStrColConversion(opg, "VN", "T"))
        .append("\n WHEN 9 THEN ")
        .append(getNumToStrColConversion(opg, "VN", "T"));
        if (bEscaped)
    				sbInsertVertexTab.append("\n ELSE replace( replace( replace( replace( ")
                     .append("replace( replace(V, '%2C', ','), '%0D', CHR(13)), ")
                     .append("'%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') ");
        else
    				sbInsertVertexTab.append("\n ELSE V ");
    				
        sbInsertVertexTab.append("\n END ) V,");
      }
      else {
  			// Without bPopulateV, V is copied from the source, decoded when bEscaped, and typed
  			// rows keep whatever text the source had in V.
  			if (bEscaped)
          sbInsertVertexTab.append("\n replace( replace( replace( replace( replace(")
            .append(" replace(V, '%2C', ','), '%0D', CHR(13)), '%0A', CHR(10)),")
            .append(" '%20', ' '), '%09', CHR(9)), '%25', '%') V ,");
  			else
          sbInsertVertexTab.append("\n V ,");
  		}
      // VN and VT are always carried over unchanged, whatever V ends up holding.
      sbInsertVertexTab.append("\n VN,")
        .append("\n VT")
        .append("\n FROM ")
        .append(szSourceTabName)
        .append("\n )");
    }
    else {
      // **********************************************
      // There are duplicates in the VertexWorkTable 
      // Keep one row per (vid, k) and drop blank-key rows
      // of vertices that have other rows.
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("insertVertexTab: there are duplicates");
      // Uses the same column expressions as the no-duplicates branch; only the FROM clause
      // differs, where the source table is replaced by a de-duplicating subquery.
      sbInsertVertexTab = new StringBuilder("\nINSERT /*+ append parallel(")
        .append(iDop).append(") */")
        .append("\nINTO ").append(szVertexTabName)
        .append("\n(VID,VL, K,T,V,VN,VT) ")
        .append("\n (SELECT /*+ parallel(")
        .append(iDop).append(") */")
        .append("\n VID,VL,");

      if (bEscaped) {
        sbInsertVertexTab.append("\n decode(K, NULL, ' ', replace( replace( replace(")
          .append(" replace( replace( replace(K, '%2C', ','), '%0D',")
          .append(" CHR(13)), '%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%')) K ,");
      }
      else {
        sbInsertVertexTab.append("\n decode(K, NULL, ' ', K) K,");
      }
  		
      sbInsertVertexTab.append("\n T,");
      if (bPopulateV) {
        // numeric and time values are also written to V as strings
        sbInsertVertexTab.append("\n ( CASE T ")
          .append("\n WHEN 2 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 3 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 4 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 5 THEN ")
          .append(getTimeToStrColConversion(opg, "VT", "T"))
          .append("\n WHEN 7 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 8 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 9 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"));
        if (bEscaped)
          sbInsertVertexTab.append("\n ELSE replace( replace( replace( replace(")
            .append(" replace( replace(V, '%2C', ','), '%0D', CHR(13)), ")
            .append("'%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') ");
        else
          sbInsertVertexTab.append("\n ELSE V ");
  				
        sbInsertVertexTab.append("\n END ) V,");
      }
      else {
        if (bEscaped)
          sbInsertVertexTab.append("\n replace( replace( replace( replace( replace(")
            .append(" replace(V, '%2C', ','), '%0D', CHR(13)), '%0A', CHR(10)),")
            .append(" '%20', ' '), '%09', CHR(9)), '%25', '%') V ,");
        else
          sbInsertVertexTab.append("\n V ,");
      }

      // The innermost query numbers rows within each (VID, K) in no fixed order and keeps rn = 1,
      // so one row survives per vertex and key; the next level counts the survivors per VID as cn.
      // Example: rows (7,' '), (7,'name'), (7,'name') reduce to (7,' ') and (7,'name') with cn =
      // 2.
      sbInsertVertexTab.append("\n VN,")
        .append("\n VT")
        .append("\n FROM ")
        .append("\n (select vid, vl, k, t, v, vn, vt ")
        .append("\n from (")
        .append("\n select vid, vl, k, t, v, vn, vt,")
        .append("\n count(*) over (partition by vid) as cn")
        .append("\n from ")
        .append("\n ( select VID, vl, K, T, V, VN, VT ")
        .append("\n   from (select V.VID, V.VL, V.K, V.T, V.V, V.VN, V.VT,")
        .append("\n                row_number() over ( ")
        .append("\n                  partition by v.vid, v.k order by v.vid ")
        .append("\n                ) as rn ")
        .append("\n          from ")
        .append(szSourceTabName).append(" v ")
        .append("\n        ) ")
        .append("\n  where rn = 1 ) ")
        .append("\n )");
      
      // The blank-key test sees the raw source key, so with escaping a blank key is still spelled
      // %20 here. In the example, (7,' ') is dropped because cn = 2, while a vertex 8 whose only
      // row is (8,' ') keeps it because cn = 1. A NULL key is dropped whenever cn > 1, since the
      // comparison is unknown.
      if (bEscaped)
        sbInsertVertexTab.append("\n where not (k='%20' and cn>1))");
      else
        sbInsertVertexTab.append("\n where not (k=' ' and cn>1))");

      sbInsertVertexTab.append("\n )");

    }

    try {
      if (ms_bShowProgress || ms_bDebug) {
        ms_log.info("insertVertexTab: insert vertex table stmt:", 
          sbInsertVertexTab.toString());
      }

      // The session setting is changed before the insert statement is created, so it applies to
      // this insert.
      if (Parameters.getInstance().isOptimizerGatherStasOff()) {
        disableGatherStats(opg.getOracle().getConnection());
        ms_log.debug("insertVertexTab: turn off _optimizer_gather_stats_on_load");
      }

      long iRows = -1L;

      stmt = opg.getOracle().getConnection().createStatement();
      setActiveStatement(stmt, sbInsertVertexTab.toString());
      iRows = stmt.executeUpdate(sbInsertVertexTab.toString());
      if (ms_bDebug || ms_bShowProgress)
        ms_log.info("insertVertexTab: inserts " + iRows + " rows");
      
      // The insert commits or rolls back by itself: if the task failed while the statement ran,
      // its rows are rolled back instead of committed.
      long lCommitStartTime = System.currentTimeMillis();
      ms_log.debug("insertVertexTab: thread is " + Thread.currentThread().getClass().getName());
      if (!isDbTaskFailed()) {
        opg.commit(); 
        long lCommitEndTime = System.currentTimeMillis();
        ms_log.info("insertVertexTab: commit done in (ms) " + (lCommitEndTime - lCommitStartTime));
      }
      else {
        opg.rollback();
        long lCommitEndTime = System.currentTimeMillis();
        ms_log.info("insertVertexTab: interrupted rolled back in (ms) " + (lCommitEndTime - lCommitStartTime));
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("insertVertexTab: hit SQLException", ex);
      }
      // When the task has already failed, the SQLException is logged in debug mode and dropped, so
      // a failed or interrupted task returns normally from here; otherwise it propagates.
      if (!isDbTaskFailed()) throw ex;
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Creates szCloneTabName as a copy of the rows of szOrigTabName whose VID does not occur in
   * szNewTabName at all. Under SQL NOT IN, a single NULL VID in szNewTabName makes the condition
   * unknown for every row and the clone comes out empty.
   */
  private void cloneVertexTableDataVIDConstraint(String szCloneTabName, 
    Connection conn, int iDop, String szOrigTabName, String szNewTabName) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
      
      // Parallel, storage, compression, tablespace and NOLOGGING clauses are added only when iDop
      // is above 1; with 0 or 1 the clone is created with default storage settings.
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
      .append("\n(")
      .append("\n  SELECT * ")
      .append("\n  FROM ").append(szOrigTabName)
      .append("\n  WHERE")
      .append("\n  VID NOT IN (SELECT VID FROM ").append(szNewTabName).append("))");

      if (ms_bDebug) ms_log.debug("cloneVertexTableDataVIDConstraint: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Copies the rows of szOrigTabName whose (VID, K) pair is absent from szNewTabName. Example: if
   * the original has (7,'age') and (7,'name') and the new table has only (7,'name'), the clone
   * holds (7,'age').
   */
  private void cloneVertexTableDataVIDKConstraint(String szCloneTabName, 
    Connection conn, int iDop, String szOrigTabName, String szNewTabName) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
      
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
      .append("\n(")
      .append("\n  SELECT * ")
      .append("\n  FROM ").append(szOrigTabName)
      .append("\n  WHERE")
      .append("\n  (VID, K) NOT IN (SELECT VID, K FROM ").append(szNewTabName).append("))");

      if (ms_bDebug) ms_log.debug("cloneVertexTableDataVIDKConstraint: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * UNION removes duplicate rows, so a row found in both clones is written once; both clones come
   * from the same copy-side table, so their columns line up as UNION requires.
   */
  private void mergeVertexClonedTables(String szCloneTabName, 
    Connection conn, int iDop, String szCloneTabName1, String szCloneTabName2) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
 
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
      .append("\n(")
      .append("\n SELECT /*+ parallel(").append(iDop)
      .append(") */ * FROM ").append(szCloneTabName1).append("\n UNION ")
      .append("\n SELECT /*+ parallel(").append(iDop)
      .append(") */ * FROM ").append(szCloneTabName2).append("\n)");

      if (ms_bDebug) ms_log.debug("mergeVertexClonedTables: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }


  /**
   * Copies the edges of szOrigTabName whose EID does not occur in szNewTabName, with all of their
   * property rows.
   */
  private void cloneEdgeTableDataEIDConstraint(String szCloneTabName, 
    Connection conn, int iDop, String szOrigTabName, String szNewTabName) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
      
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
      .append("\n(")
      .append("\n  SELECT * ")
      .append("\n  FROM ").append(szOrigTabName)
      .append("\n  WHERE")
      .append("\n  EID NOT IN (SELECT EID FROM ").append(szNewTabName).append("))");

      if (ms_bDebug) ms_log.debug("cloneEdgeTableDataEIDConstraint: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Keeps matching rows instead of excluding them: a row is copied only when the same EID with the
   * same SVID and DVID also exists in szNewTabName, meaning the edge has the same endpoints in
   * both tables.
   */
  private void cloneEdgeTableDataEIDVIDConstraint(String szCloneTabName, 
    Connection conn, int iDop, String szOrigTabName, String szNewTabName) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
      
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
      .append("\n(")
      .append("\n  SELECT * ")
      .append("\n  FROM ").append(szOrigTabName)
      .append("\n  WHERE")
      .append("\n  (EID, SVID, DVID) IN (SELECT EID, SVID, DVID FROM ").append(szNewTabName).append("))");

      if (ms_bDebug) ms_log.debug("cloneEdgeTableDataEIDVIDConstraint: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Copies rows whose (EID, K) pair is absent from szNewTabName, meaning properties of an edge
   * that the other table does not set.
   */
  private void cloneEdgeTableDataEIDKConstraint(String szCloneTabName, 
    Connection conn, int iDop, String szOrigTabName, String szNewTabName) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
      
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
      .append("\n(")
      .append("\n  SELECT * ")
      .append("\n  FROM ").append(szOrigTabName)
      .append("\n  WHERE")
      .append("\n  (EID, K) NOT IN (SELECT EID, K FROM ").append(szNewTabName).append("))");

      if (ms_bDebug) ms_log.debug("cloneEdgeTableDataEIDKConstraint: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Builds szCloneTabName as clone1 UNION (clone2 INTERSECT clone3): every row of edges unknown to
   * the skip table, plus rows of edges with the same endpoints there whose key the skip table
   * lacks. Example: with edge 5 running 1 to 2 in both tables, its row (5,'since') is kept when
   * only the copy side sets 'since'; if edge 5 ran 1 to 3 on the skip side, clone2 would hold none
   * of its rows and nothing of it would be kept.
   */
  private void mergeEdgeClonedTables(String szCloneTabName, 
    Connection conn, int iDop, String szCloneTabName1, String szCloneTabName2, 
    String szCloneTabName3) throws SQLException {
    StringBuilder sbMergeTab = null;

    Statement stmt = null;
    try {
      String szValidatedTableName = 
        Util.enquoteNameSQLName(conn, szCloneTabName);
      sbMergeTab = new StringBuilder("\nCREATE TABLE ").append(szValidatedTableName);
      
      if (iDop > 1) 
        sbMergeTab
        .append("\nPARALLEL ").append(iDop)
        .append(" storage(initial 8M next 8M) compress ").append(getTbsClause())
        .append(" NOLOGGING");
      
      sbMergeTab.append("\nAS")
        .append("\n(")
        .append("\n SELECT /*+ parallel(").append(iDop)
          .append(") */ * FROM ").append(szCloneTabName1).append("\n UNION (")
        .append("\n   SELECT /*+ parallel(").append(iDop)
          .append(") */ * FROM ").append(szCloneTabName2).append("\n   INTERSECT ")
        .append("\n   SELECT /*+ parallel(").append(iDop)
          .append(") */ * FROM ").append(szCloneTabName3).append("\n ))");

      if (ms_bDebug) ms_log.debug("mergeEdgeClonedTables: clone table", sbMergeTab.toString());

      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * TRUNCATE is DDL, so Oracle commits the open transaction first, and the removed rows cannot be
   * rolled back.
   */
  private void truncateTable(String tableName, Connection conn) 
    throws SQLException {
    StringBuilder sbMergeTab = 
      new StringBuilder("\nTRUNCATE TABLE ").append(tableName);

    if (ms_bDebug) ms_log.debug("truncateTable: truncate table", sbMergeTab.toString());

    Statement stmt = null;
    try {
      stmt = conn.createStatement();
      setActiveStatement(stmt, sbMergeTab.toString());
      stmt.executeUpdate(sbMergeTab.toString());
   } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Combines the rows of szSourceTabName with those already in szVertexTabName so that each (VID,
   * K) pair takes its value from one side: the source when the options contain
   * USE_NEW_VAL_FOR_DUP_KEY=T, the vertex table otherwise. The three clone tables are work tables
   * named from the graph and a marker, and they are dropped in the finally block whether or not
   * the merge succeeds.
   */
  protected void mergeVertexTab(OraclePropertyGraph opg, String szVertexTabName,
      String szSourceTabName, boolean bEscaped, boolean bPopulateV, int iDop,
      String szOptions) throws SQLException, InterruptedException {

    String szCloneTabName1 = null;
    String szCloneTabName2 = null;
    String szCloneTabName3 = null;

    String szCopyFromTabName = null;
    String szSkipFromTabName = null;

    boolean bUseNewValForDupKey = false;

    Statement stmt = null;

    try {
      // In this branch the existing vertex table is the copy side and the source the skip side, so
      // the clones hold the old rows that the source does not replace.
      if (("," + szOptions).toUpperCase().indexOf( "USE_NEW_VAL_FOR_DUP_KEY=T" ) >= 0) {
        if (ms_bDebug) ms_log.debug("mergeVertexTab: USE_NEW_VAL_FOR_DUP_KEY=T");

        // copy from the vertex table, skipping what the source table has
        szCloneTabName1 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLVTC1");
        szCloneTabName2 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLVTC2");
        szCloneTabName3 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLVTC3");

        bUseNewValForDupKey = true;

        szCopyFromTabName = szVertexTabName; 
        szSkipFromTabName = szSourceTabName; 
      }
      else {
        // Clone names are assigned here only when the source name contains $TWDLEVU or $TWDLTVU; a
        // name containing both gets the $TWDLTVU names, because that check runs second.
        if (ms_bDebug) ms_log.debug("mergeVertexTab: USE_NEW_VAL_FOR_DUP_KEY=F");

        // copy from the source table, skipping what the vertex table has;
        // clone table names depend on the source work table marker
        if (szSourceTabName.contains("$TWDLEVU")) {
          szCloneTabName1 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEVUC1");
          szCloneTabName2 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEVUC2");
          szCloneTabName3 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEVUC3");
        }
        if (szSourceTabName.contains("$TWDLTVU")) {
          szCloneTabName1 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTVUC1");
          szCloneTabName2 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTVUC2");
          szCloneTabName3 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTVUC3");
        }

        bUseNewValForDupKey = false;

        szCopyFromTabName = szSourceTabName; 
        szSkipFromTabName = szVertexTabName;
      }
      
      // **********************************************
      // Step 1 
      // 	clone rows whose VID is not in the skip table
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("mergeVertexTab: part1, clone in szCloneTabName1 " + szCloneTabName1 + 
          " all data from " + szCopyFromTabName + " where (VID not in " + szSkipFromTabName);

      // Each clone step runs CREATE TABLE AS SELECT on the graph connection, DDL that commits any
      // pending work before it runs.
      cloneVertexTableDataVIDConstraint(szCloneTabName1, opg.getOracle().getConnection(), 
        iDop, szCopyFromTabName, szSkipFromTabName);

      // **********************************************
      // Step 2 
      // 	clone rows whose (VID, K) is not in the skip table
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("mergeVertexTab: part2, clone in szCloneTabName2 " + szCloneTabName2 + 
          " all data from " + szCopyFromTabName + " where (VID, K) not in " + szSkipFromTabName);

      cloneVertexTableDataVIDKConstraint(szCloneTabName2, opg.getOracle().getConnection(), 
          iDop, szCopyFromTabName, szSkipFromTabName);

      // **********************************************
      // Step 3 # Merge clone1 and clone2 into clone3
      // **********************************************
      if (ms_bDebug) ms_log.debug("mergeVertexTab: part 3, merge data from szCloneTabName1 " +
        szCloneTabName1 + " and szCloneTabName2 " + szCloneTabName2 + 
        " into szCloneTabName3 " + szCloneTabName3);

      mergeVertexClonedTables(szCloneTabName3, opg.getOracle().getConnection(), 
        iDop, szCloneTabName1, szCloneTabName2);
        
      // **********************************************
      // Step 4 
      // **********************************************
      if (bUseNewValForDupKey) {
        
        if (ms_bDebug) ms_log.debug("mergeVertexTab: merge vertex table stmt part4: truncate vertex table", szVertexTabName);
 
        // From here until the reinsert below commits, the vertex table is empty and the surviving
        // old rows exist only in clone3.
        truncateTable(szVertexTabName, opg.getOracle().getConnection());
        // reload the clone table into the vertex table with no dup
        
        if (ms_bDebug) ms_log.debug("mergeVertexTab: merge vertex table stmt part5: call insertVertexTab to insert clone table ", 
          szCloneTabName3 + " to vertex table " + szVertexTabName);
        // Clone rows already hold stored values, so they go back without decoding or V rebuilding,
        // and ",no_dup=t" is appended so the straight copy path runs whatever szOptions says.
        insertVertexTab(opg, szVertexTabName, szCloneTabName3, false, false,
                        iDop, szOptions + ",no_dup=t");
        
        // insertVertexTab has already committed or rolled back; this call commits again, or rolls
        // back if the task failed in the meantime.
        commit(opg);

        // **********************************************
        // Step 5 
        // Insert the source table into the vertex table
        // **********************************************
        if (ms_bDebug) ms_log.debug("mergeVertexTab: merge vertex table stmt part6: call insertVertexTab to insert source table ", 
          szSourceTabName + " into vertex table " + szVertexTabName);

        // The source goes in last with the caller's decoding and duplicate options, so its values
        // stand for every (VID, K) pair it contains.
        insertVertexTab(opg, szVertexTabName, szSourceTabName, bEscaped, 
          bPopulateV, iDop, szOptions);

        commit(opg);
      }
      else {
      // **********************************************
      // Step 4 
      // Insert the merged clone table into the vertex table
      // **********************************************
        if (ms_bDebug) ms_log.debug("mergeVertexTab: merge vertex table stmt part4: call insertVertexTab to insert clone table ", 
          szCloneTabName3 + " into vertex table " + szVertexTabName);

        // Here the clone holds only source rows that are new to the vertex table, so inserting it
        // leaves the stored values untouched.
        insertVertexTab(opg, szVertexTabName, szCloneTabName3, bEscaped,
                        bPopulateV, iDop, szOptions);
        
        commit(opg);
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("mergeVertexTab: hit SQLException", ex);
      }
      throw ex;
    } finally {
      // These drops run even after an error; dropTable accepts both null names and tables that
      // were never created.
      dropTable(opg, szCloneTabName1);
      dropTable(opg, szCloneTabName2);
      dropTable(opg, szCloneTabName3);
    }

  } //end of mergeVertexTab

  /**
   * Edge form of insertVertexTab with the same option matching, escaping and V rebuilding; EL is
   * decoded when bEscaped but, unlike K, a NULL EL stays NULL.
   */
  protected void insertEdgeTab(OraclePropertyGraph opg, String szEdgeTabName,
      String szSourceTabName, boolean bEscaped, boolean bPopulateV, int iDop,
      String szOptions)
    throws SQLException {

    StringBuilder sbInsertEdgeTab = null;
    Statement stmt = null;

    String s = "," + szOptions;
    if (s.toUpperCase().indexOf( "NO_DUP=T" ) >= 0 ) {
      // **********************************************
      // No duplicates in the EdgeWorkTable 
      // **********************************************
      if (ms_bDebug) ms_log.debug("insertEdgeTab: there are no duplicates");
      
      sbInsertEdgeTab = new StringBuilder("\nINSERT /*+ append parallel(")
        .append(iDop).append(") */")
        .append("\nINTO ").append(szEdgeTabName)
        .append("\n(")
        .append("\n EID,")
        .append("\n SVID,")
        .append("\n DVID,")
        .append("\n EL,")
        .append("\n K,")
        .append("\n T,")
        .append("\n V,")
        .append("\n VN,")
        .append("\n VT")
        .append("\n)")
        .append("\n(SELECT /*+ parallel(")
        .append(iDop).append(") */")
        .append("\n EID,")
        .append("\n SVID,")
        .append("\n DVID,");

      if (bEscaped) {
        sbInsertEdgeTab.append("\n replace( replace( replace( replace( replace(")
          .append(" replace(EL, '%2C', ','), '%0D', CHR(13)), '%0A',")
          .append(" CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') EL,");
      }
      else {
        sbInsertEdgeTab.append("\n EL,");
      }
      if (bEscaped) {
        sbInsertEdgeTab.append("\n decode(K, NULL, ' ', replace( replace( replace(")
          .append(" replace( replace( replace(K, '%2C', ','), '%0D',")
          .append(" CHR(13)), '%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%')) K,");
      }
      else {
        sbInsertEdgeTab.append("\n decode(K, NULL, ' ', K) K,");
      }

      sbInsertEdgeTab.append("\n T,");
      if (bPopulateV) {
        // numeric and time values are also written to V as strings
        sbInsertEdgeTab.append("\n ( CASE T ")
          .append("\n WHEN 2 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 3 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 4 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 5 THEN ")
          .append(getTimeToStrColConversion(opg, "VT", "T"))
          .append("\n WHEN 7 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 8 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 9 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"));
        if (bEscaped) {
          sbInsertEdgeTab.append("\n ELSE replace( replace( replace( replace(")
            .append(" replace( replace(V, '%2C', ','), '%0D', CHR(13)), ")
            .append("'%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') ");
        }
        else {
          sbInsertEdgeTab.append("\n ELSE V ");
        }

        sbInsertEdgeTab.append("\n END ) V,");
      }
      else if (bEscaped) {
          sbInsertEdgeTab.append("\n replace( replace( replace( replace( replace(")
            .append(" replace(V, '%2C', ','), '%0D', CHR(13)), '%0A',")
            .append(" CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') V,");
      }
      else {
        sbInsertEdgeTab.append("\n V,");
      }

      sbInsertEdgeTab.append("\n VN,")
        .append("\n VT")
        .append("\n FROM ")
        .append(szSourceTabName)
        .append("\n )");

    }
    else {
      // **********************************************
      // There are duplicates in the EdgeWorkTable 
      // Keep one row per (eid, k) and drop blank-key rows
      // of edges that have other rows.
      // **********************************************
      if (ms_bDebug) ms_log.debug("insertEdgeTab: there are duplicates");

      sbInsertEdgeTab = new StringBuilder("\nINSERT /*+ append parallel(")
        .append(iDop).append(") */")
        .append("\nINTO ").append(szEdgeTabName)
        .append("\n(")
        .append("\n EID,")
        .append("\n SVID,")
        .append("\n DVID,")
        .append("\n EL,")
        .append("\n K,")
        .append("\n T,")
        .append("\n V,")
        .append("\n VN,")
        .append("\n VT")
        .append("\n)")
        .append("\n(SELECT /*+ parallel(")
        .append(iDop).append(") */")
        .append("\n EID,")
        .append("\n SVID,")
        .append("\n DVID,");

      if (bEscaped) {
        sbInsertEdgeTab.append("\n replace( replace( replace( replace( replace(")
          .append(" replace(EL, '%2C', ','), '%0D', CHR(13)), '%0A',")
          .append(" CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') EL,");
      }
      else {
        sbInsertEdgeTab.append("\n EL,");
      }
      if (bEscaped) {
        sbInsertEdgeTab.append("\n decode(K, NULL, ' ', replace( replace( replace(")
          .append(" replace( replace( replace(K, '%2C', ','), '%0D',")
          .append(" CHR(13)), '%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%')) K,");
      }
      else {
        sbInsertEdgeTab.append("\n decode(K, NULL, ' ', K) K,");
      }

      sbInsertEdgeTab.append("\n T,");
      if (bPopulateV) {
        // numeric and time values are also written to V as strings
        sbInsertEdgeTab.append("\n ( CASE T ")
          .append("\n WHEN 2 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 3 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 4 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 5 THEN ")
          .append(getTimeToStrColConversion(opg, "VT", "T"))
          .append("\n WHEN 7 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 8 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"))
          .append("\n WHEN 9 THEN ")
          .append(getNumToStrColConversion(opg, "VN", "T"));
        if (bEscaped) {
          sbInsertEdgeTab.append("\n ELSE replace( replace( replace( replace(")
            .append(" replace( replace(V, '%2C', ','), '%0D',")
            .append(" CHR(13)), '%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') ");
        }
        else {
          sbInsertEdgeTab.append("\n ELSE V ");
        }

        sbInsertEdgeTab.append("\n END ) V,");
      }
      else if (bEscaped) {
          sbInsertEdgeTab.append("\n replace( replace( replace( replace(")
            .append(" replace( replace(V, '%2C', ','), '%0D',")
            .append(" CHR(13)), '%0A', CHR(10)), '%20', ' '), '%09', CHR(9)), '%25', '%') V,");
      }
      else {
        sbInsertEdgeTab.append("\n V,");
      }

      // Rows are kept one per (EID, K) and counted per EID, so the endpoints and label of each
      // kept row come from whichever row of that pair was numbered first.
      sbInsertEdgeTab.append("\n VN,")
        .append("\n VT")
        .append("\n FROM ")
        .append("\n (select eid, svid, dvid, el, k, t, v, vn, vt ")
        .append("\n from (")
        .append("\n select eid, svid, dvid, el, k, t, v, vn, vt,")
        .append("\n count(*) over (partition by eid) as cn")
        .append("\n from ")
        .append("\n ( select EID, SVID, DVID, EL, K, T, V, VN, VT ")
        .append("\n   from (select E.EID, E.SVID, E.DVID, E.EL, E.K, E.T, E.V, E.VN, E.VT,")
        .append("\n                row_number() over ( ")
        .append("\n                  partition by e.eid, e.k order by e.eid ")
        .append("\n                ) as rn ")
        .append("\n         from ")
        .append(szSourceTabName).append(" e ")
        .append("\n       ) ")
        .append("\n where rn = 1 ) ")
        .append("\n )");
      
      // As for vertices, the blank-key test uses the raw source key, spelled %20 when escaped, and
      // a NULL key is dropped whenever its edge has more than one row.
      if (bEscaped)
        sbInsertEdgeTab.append("\n where not (k='%20' and cn>1))");
      else
        sbInsertEdgeTab.append("\n where not (k=' ' and cn>1))");

      sbInsertEdgeTab.append("\n)");

    }

    try {
      if (ms_bDebug || ms_bShowProgress) {
        ms_log.info("insertEdgeTab: insert edge table stmt:", 
          sbInsertEdgeTab.toString());
      }

      if (Parameters.getInstance().isOptimizerGatherStasOff()) {
        ms_log.debug("insertEdgeTab: turn off _optimizer_gather_stats_on_load");
        disableGatherStats(opg.getOracle().getConnection());
      }

      long iRows = -1L;

      stmt = opg.getOracle().getConnection().createStatement();
      setActiveStatement(stmt, sbInsertEdgeTab.toString());
      iRows = stmt.executeUpdate(sbInsertEdgeTab.toString());
      if (ms_bDebug || ms_bShowProgress) {
        ms_log.info("insertEdgeTab: inserts " + iRows + " rows");
      }

      long lCommitStartTime = System.currentTimeMillis();
      if (!isDbTaskFailed()) {
        opg.commit(); 
        long lCommitEndTime = System.currentTimeMillis();
        ms_log.info("insertEdgeTab: commit done in (ms) " + (lCommitEndTime - lCommitStartTime));
      }
      else {
        opg.rollback();
        long lCommitEndTime = System.currentTimeMillis();
        ms_log.info("insertEdgeTab: interrupted rolled back in (ms) " + (lCommitEndTime - lCommitStartTime));
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("insertEdgeTab: hit SQLException", ex);
      }
      // Errors from the insert propagate whether or not the task has failed.
      throw ex;
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * Applies the two-way policy of mergeVertexTab per (EID, K), with an extra endpoint test: a row
   * of an edge that the skip side also holds is carried over only if that edge has the same SVID
   * and DVID there. Four clone tables are used, and all are dropped in the finally block.
   */
  protected void mergeEdgeTab(OraclePropertyGraph opg, String szEdgeTabName, 
    String szSourceTabName, boolean bEscaped, boolean bPopulateV, int iDop,
    String szOptions) throws SQLException, InterruptedException {

    String szCloneTabName1 = null;
    String szCloneTabName2 = null;
    String szCloneTabName3 = null;
    String szCloneTabName4 = null;

    String szCopyFromTabName = null;
    String szSkipFromTabName = null;

    boolean bUseNewValForDupKey = false;

    try {
      // With USE_NEW_VAL_FOR_DUP_KEY=T the edge table is the copy side and the source the skip
      // side; otherwise the roles are swapped below.
      if (("," + szOptions).toUpperCase().indexOf( "USE_NEW_VAL_FOR_DUP_KEY=T" ) >= 0) {
        if (ms_bDebug) ms_log.debug("mergeEdgeTab: USE_NEW_VAL_FOR_DUP_KEY=T");

        szCloneTabName1 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLGEC1");
        szCloneTabName2 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLGEC2");
        szCloneTabName3 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLGEC3");
        szCloneTabName4 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLGEC4");

        bUseNewValForDupKey = true;

        // copy from the edge table, skipping what the source table has
        szCopyFromTabName = szEdgeTabName; 
        szSkipFromTabName = szSourceTabName; 
      }
      else {
        // Clone names are set only for sources whose name contains $TWDLEEU or $TWDLTEU; if both
        // occur, the $TWDLTEU names win because that check runs second.
        if (ms_bDebug) ms_log.debug("mergeEdgeTab: USE_NEW_VAL_FOR_DUP_KEY=F");

        // clone table names depend on the source work table marker
        if (szSourceTabName.contains("$TWDLEEU")) {
          szCloneTabName1 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEEUC1");
          szCloneTabName2 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEEUC2");
          szCloneTabName3 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEEUC3");
          szCloneTabName4 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLEEUC4");
        }
        if (szSourceTabName.contains("$TWDLTEU")) {
          szCloneTabName1 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTEUC1");
          szCloneTabName2 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTEUC2");
          szCloneTabName3 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTEUC3");
          szCloneTabName4 = getTmpWorkTabName(opg, opg.getGraphName(), "$TWDLTEUC4");
        }

        bUseNewValForDupKey = false;

        // copy from the source table, skipping what the edge table has
        szCopyFromTabName = szSourceTabName; 
        szSkipFromTabName = szEdgeTabName;
      }

      // **********************************************
      // Step 1 
      //   clone rows whose EID is not in the skip table
      // **********************************************
      if (ms_bDebug) ms_log.debug("mergeEdgeTab: part1, clone in szCloneTabName1 " +
        szCloneTabName1 + " all data from " + szCopyFromTabName + " where (EID not in " + szSkipFromTabName);

      cloneEdgeTableDataEIDConstraint(szCloneTabName1, opg.getOracle().getConnection(), 
        iDop, szCopyFromTabName, szSkipFromTabName);

      // **********************************************
      // Step 2 
      //	clone rows whose (EID, SVID, DVID) is in the skip table
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("mergeEdgeTab: part2, clone in szCloneTabName2 " + szCloneTabName2 + 
          " all data from " + szCopyFromTabName + " where (EID, SVID, DVID) not in " + 
          szSkipFromTabName);

      cloneEdgeTableDataEIDVIDConstraint(szCloneTabName2, opg.getOracle().getConnection(), 
        iDop, szCopyFromTabName, szSkipFromTabName);

      // **********************************************
      // Step 3 
      //	clone rows whose (EID, K) is not in the skip table
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("mergeEdgeTab: part3, clone in szCloneTabName3 " + szCloneTabName3 + 
          " all data from " + szCopyFromTabName + " where (EID, K) not in " + 
          szSkipFromTabName);

      cloneEdgeTableDataEIDKConstraint(szCloneTabName3, opg.getOracle().getConnection(), 
        iDop, szCopyFromTabName, szSkipFromTabName);

      // **********************************************
      // Step 4 # Merge clone1, 2, 3 into clone4
      // **********************************************
      if (ms_bDebug)
        ms_log.debug("mergeEdgeTab: part 4, merge data from szCloneTabName1 " + szCloneTabName1 + 
          " and szCloneTabName2 " + szCloneTabName2 + " and szCloneTabName3 " + szCloneTabName3 + 
          " into szCloneTabName4 " + szCloneTabName4);

      mergeEdgeClonedTables(szCloneTabName4, opg.getOracle().getConnection(), iDop,
        szCloneTabName1, szCloneTabName2, szCloneTabName3);

      // **********************************************
      // Step 5 
      // **********************************************
      if (bUseNewValForDupKey) {
        if (ms_bDebug) ms_log.debug("mergeEdgeTab: merge edge table stmt part5: truncate edge table ", szEdgeTabName);
        // As in mergeVertexTab, the edge table stays empty until the clone rows are reinserted and
        // committed.
        truncateTable(szEdgeTabName, opg.getOracle().getConnection());
        // **********************************************
        // Step 6 
        // reload the clone table into the edge table with no dup
        // **********************************************
        if (ms_bDebug)
          ms_log.debug(
            "mergeEdgeTab: merge edge table stmt part6: call insertEdgeTab to insert clone table",
            szCloneTabName4 + " to edge table" + szEdgeTabName);
        // Clone rows go back undecoded with no_dup forced; the source is inserted afterwards with
        // the caller's options, so its values replace the old ones.
        insertEdgeTab(opg, szEdgeTabName, szCloneTabName4, false, false, iDop, 
          szOptions + ",no_dup=t");
        
        commit(opg);

        // **********************************************
        // Step 7 
        // Insert the source table into the edge table
        // **********************************************
        if (ms_bDebug)
          ms_log.debug("mergeEdgeTab: merge edge table stmt part7: call insertEdgeTab to insert source table",
            szSourceTabName + " into edge table " + szEdgeTabName);

        insertEdgeTab(opg, szEdgeTabName, szSourceTabName, bEscaped, bPopulateV, iDop, szOptions);

        commit(opg);
      }
      else {
        // **********************************************
        // Step 5 
        // Insert the merged clone table into the edge table
        // **********************************************
        if (ms_bDebug)
          ms_log.debug("mergeEdgeTab: part5, call insertEdgeTab to insert szCloneTabName4 " + szCloneTabName4 +
            " into edge table " + szEdgeTabName);

        // The clone holds only source rows that do not conflict with stored edges, so existing
        // values and endpoints are kept.
        insertEdgeTab(opg, szEdgeTabName, szCloneTabName4, bEscaped, bPopulateV, iDop, szOptions);
        
        commit(opg);
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("mergeEdgeTab: hit SQLException", ex);
      }
      throw ex;
    } finally {
      dropTable(opg, szCloneTabName1);
      dropTable(opg, szCloneTabName2);
      dropTable(opg, szCloneTabName3);
      dropTable(opg, szCloneTabName4);
    }

  } //end of mergeEdgeTab

  // is there any overlap between source (new data) and target (old
  // data) table?
  protected boolean isOverlap(OraclePropertyGraph opg, String szOldTabName,
    String szNewTabName) throws SQLException {
    // any row in the old table counts as an overlap
    boolean bOverlap = !isEmptyTable(opg, szOldTabName);
    if (ms_bDebug) {
      ms_log.debug("isOverlap: is there overlap between tables " +
        szOldTabName + " and  " + szNewTabName + "? " + bOverlap);
    }
    return bOverlap;
  } //end of isOverlap

  protected boolean isEmptyTable(OraclePropertyGraph opg, String szTabName)
    throws SQLException {
    boolean isEmpty = false;
    ResultSet rs = null;

    try {
      // The rownum limit makes the query return at most one row; a missing table raises
      // SQLException instead of returning true.
      rs = opg.getOracle().executeQuery("Select 1 from " + szTabName +
        " where rownum <= 1");
      if (!rs.next()) {
        isEmpty = true;
      }

      if (ms_bDebug) {
        ms_log.debug("isEmptyTable: is table " + szTabName + " is empty? " +
          isEmpty);
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("isEmptyTable: hit SQLException", ex);
      }
      throw ex;
    } finally {
      if (rs != null) {
        rs.close();
      }
    }

    return isEmpty;
  }

  /**
   * Deletes every blank-key row of an ID that has more than one row. Example: vertex 7 with rows
   * (7,' ') and (7,'age') loses (7,' '), while vertex 8 with only (8,' ') keeps it because its
   * count is 1.
   */
  protected void removeRowsWithDupIDandEmpKey(OraclePropertyGraph opg, String szTabName,
    boolean bVertex) throws SQLException {
    Statement stmt = null;
    try {
      StringBuilder sb = new StringBuilder("\nDelete from ")
                         .append(szTabName);

      if (bVertex) {

        sb.append("\nWhere (VID, K) IN")
          .append("\n(")
          .append("\n  Select VID, K From ")
          .append("\n  (")
          .append("\n    Select VID, K, T, V, VN, VT, count(*) over (partition by VID) as cn");
      }
      else {
        sb.append("\nWhere (EID, K) IN")
          .append("\n(")
          .append("\n  Select EID, K From ")
          .append("\n  (")
          .append("\n    Select EID, SVID, DVID, EL, K, T, V, VN, VT, count(*) over (partition by EID) as cn");
      } //end if

      // The blank key is matched as a single space, the form the insert methods store for NULL
      // keys; a raw %20 key is not matched.
      sb.append("\n    From ")
        .append(szTabName)
        .append("\n  )")
        .append("\n  Where K=' ' and cn>1")
        .append("\n)");

      if (ms_bDebug) {
        ms_log.debug("removeRowsWithDupIDandEmpKey: stmt: ", sb.toString());
      }

      stmt = opg.getOracle().getConnection().createStatement();

      long iRows = -1L;

      setActiveStatement(stmt, sb.toString());
      iRows = stmt.executeUpdate(sb.toString());
      if (ms_bDebug) {
        ms_log.debug("removeRowsWithDupIDandEmpKey: removed " + iRows +
          " rows");
      }
    } catch (SQLException ex) {
      if (ms_bDebug) {
        ms_log.error("removeRowsWithDupIDandEmpKey: hit SQLException", ex);
      }
      throw ex;
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  }

  /**
   * An edge table counts as clean when every EID has one SVID and one DVID across all its property
   * rows; the query lists the EIDs whose minimum and maximum endpoints differ, and the result is
   * true only if it lists none. Example: EID 5 with rows 1 to 2 and 1 to 3 has mind 2 and maxd 3,
   * so it is listed and the method returns false. MIN and MAX skip NULLs, so a NULL endpoint
   * beside a non-NULL one is not detected.
   */
  protected boolean isEdgeDataClean(OraclePropertyGraph opg, String szTabName,
    int iDop) throws SQLException {
    boolean bClean = false;
    ResultSet rs = null;
    try {
      StringBuilder sb = new StringBuilder("\nSelect /*+ parallel(")
                                      .append(iDop).append(") */ EID")
                                   .append("\nFrom")
                                   .append("\n(")
                                   .append("\n  Select EID, Min(SVID) mins, Max(SVID) maxs, Min(DVID) mind, Max(DVID) maxd")
                                   .append("\n  From ")
                                   .append(szTabName)
                                   .append("\n  Group By EID")
                                   .append("\n)")
                                   .append("\nWhere mins <> maxs or mind <> maxd");

      rs = opg.getOracle().executeQuery(sb.toString());
      if (!rs.next()) {
        bClean = true;
      }

      if (ms_bDebug) {
        ms_log.debug("isEdgeDataClean: is edge data clean? " + bClean);
      }
    } catch (SQLException ex) {
      if (ms_log.isErrorEnabled()) {
        ms_log.error("isEdgeDataClean: hit SQLException", ex);
      }
      throw ex;
    } finally {
      if (rs != null) {
        rs.close();
      }
    }
    return bClean;
  }

  /**
   * load vertices and properties
   */
  protected void loadFromExistingVertexWorkTab(OraclePropertyGraph opg, 
      String szVertexWorkTabName, boolean bEscaped, boolean bPopulateV, int iDop, 
      boolean bRebuildIndex, String szOptions)
    throws SQLException {

    // Runs the load in a fixed order: optional index and constraint disabling, session parallel
    // settings, the insert, index rebuilding, then commit or rollback and a reset of the parallel
    // DML degree. Each phase is timed for the summary line at the end.
    long lStartTime = System.currentTimeMillis();
    if (ms_bDebug) {
      ms_log.debug("loadFromExistingVertexWorkTab: loading starts");
    }

    // A task that has already failed returns before anything is disabled, so this call leaves no
    // index disabled.
    if (isDbTaskFailed()) {
      ms_log.debug("loadFromExistingVertexWorkTab: db task already failed, do nothing");
      return;
    }

    String szVertexTabName = opg.getVertexTabName();

    long lDisableIdxStartTime = System.currentTimeMillis();
    List<String> slIdxes = new LinkedList<String>();
    List<String> slConstraints = new LinkedList<String>();
    // Oracle Text auto indexes are dropped and recreated
    // through the Blueprints index API
    OracleTextAutoIndex<Vertex> vertexAutoIndex = null;
    OracleTextIndexParameters otip = null;
    boolean bExistsVertexAutoIndex = false;
    if (bRebuildIndex) {
      if (ms_bDebug)
        ms_log.debug("loadFromExistingVertexWorkTab: disable vertex table indices");
      // The returned names are kept and passed back to the rebuild calls below, which restore from
      // these lists.
      slIdxes = opg.disableVertexTableIndices();

      if (ms_bDebug)
        ms_log.debug("loadFromExistingVertexWorkTab: disable vertex table constraints");
      slConstraints = opg.disableVertexTableConstraints();

      // Only an Oracle Text auto index is handled: its parameters are saved and its key "*" is
      // dropped, and after the insert the same parameters are set as defaults and the key "*" is
      // indexed again.
      if ((Index)opg.getAutoIndex( Vertex.class ) != null && 
          (opg.getAutoIndex( Vertex.class ) instanceof OracleTextAutoIndex)) {
        if (ms_bDebug)
          ms_log.debug("loadFromExistingVertexWorkTab: disable vertex table oracle text indices");
        bExistsVertexAutoIndex = true;
        vertexAutoIndex = (OracleTextAutoIndex) opg.getAutoIndex(Vertex.class);
        otip = (OracleTextIndexParameters) vertexAutoIndex.getOracleIndexParameters();
        opg.dropKeyIndex( "*", Vertex.class );
      }
      else if (ms_bDebug) 
        ms_log.debug("loadFromExistingEdgeWorkTab: no oracle text indices on vertices, do nothing");
    }

    long lDisableIdxEndTime = System.currentTimeMillis();
    
    // Parallel DML and DDL change only when the options contain pdml=t or pddl=t; these session
    // settings outlast this method, apart from the DML degree reset at the end.
    handlePDML(opg, iDop, szOptions);
    handlePDDL(opg, iDop, szOptions);

    // insert table
    long lInsertTabStartTime = System.currentTimeMillis();
    SQLException insertEx = null;
    // An insert failure is held in insertEx instead of being thrown, so indexes, constraints and
    // the text index are still rebuilt before the error reaches the caller.
    try {
      if (!isDbTaskFailed()) {
        insertVertexTab(opg, szVertexTabName, szVertexWorkTabName, bEscaped, bPopulateV, iDop, szOptions);
      }
    } catch (SQLException ex) {
      insertEx = ex;
    }

    long lInsertTabEndTime = System.currentTimeMillis();

    long lRebuildIdxStartTime = System.currentTimeMillis();
    if (bRebuildIndex) {
      if (ms_bDebug) {
        ms_log.debug("loadFromExistingVertexWorkTab: enable vertex table indices");
      }

      opg.rebuildVertexTableIndices(slIdxes, iDop, null);

      if (ms_bDebug) {
        ms_log.debug("loadFromExistingVertexWorkTab: enable vertex table constraints");
      }
      opg.rebuildVertexTableConstraints(slConstraints, iDop, null);

      if (bExistsVertexAutoIndex) {
        if (ms_bDebug)
          ms_log.debug("loadFromExistingVertexWorkTab: enable vertex table oracle text indices");
        opg.setDefaultIndexParameters(otip);
        opg.createKeyIndex( "*", Vertex.class );
      }
    }
    long lRebuildIdxEndTime = System.currentTimeMillis();

    try {
      // Commits only when the insert succeeded and the task is still live; any other case rolls
      // back.
      if (insertEx == null && !isDbTaskFailed()) {
        commit(opg);
      }
      else {
        opg.rollback();
      }

    } finally {
      // reset the parallel DML degree to 1 to avoid ORA-12801
      if (ms_bDebug)
        ms_log.debug("loadFromExistingVertexWorkTab: to avoid ORA-12801, set parallel dml parallel 1 ");
      // The reset is in a finally block, so it runs even if the commit or rollback throws; an
      // exception from the reset itself would take the place of that earlier one.
      handlePDMLDOP(opg, 1);
    }
    // The held insert error is rethrown only after the rebuild and the degree reset, and in that
    // case no duration line is logged.
    if (insertEx != null) {
      throw insertEx;
    }

    long lEndTime = System.currentTimeMillis();
    // Durations are whole seconds from integer division, so 2500 ms is logged as 2.
    ms_log.info("loadFromExistingVertexWorkTab duration: total " + ((lEndTime - lStartTime)/1000) + 
                ", disable index " + ((lDisableIdxEndTime - lDisableIdxStartTime)/1000) + 
                ", insert table " + ((lInsertTabEndTime - lInsertTabStartTime)/1000) + 
                ", rebuild index " + ((lRebuildIdxEndTime - lRebuildIdxStartTime)/1000) + 
                " seconds"
               );
  } //end of loadFromExistingVertexWorkTab

  // loads edges from an existing edge work table
  protected void loadFromExistingEdgeWorkTab(OraclePropertyGraph opg, 
      String szEdgeWorkTabName, boolean bEscaped, boolean bPopulateV, int iDop, 
      boolean bRebuildIndex, String szOptions)
    throws SQLException {

    // Follows the sequence of loadFromExistingVertexWorkTab, preceded by an optional check that
    // each edge ID has a single pair of endpoints.
    long lStartTime = System.currentTimeMillis();
    if (ms_bDebug) {
      ms_log.debug("loadFromExistingEdgeWorkTab: loading starts");
    }

    if (isDbTaskFailed()) {
      ms_log.debug("loadFromExistingEdgeWorkTab: db task already failed, do nothing");
      return;
    }

    boolean bClean = true;
    // The check runs only when the options contain CHECK_EDGES=T; a null option string is tested
    // explicitly here and skips it.
    if (szOptions != null && szOptions.toUpperCase().contains("CHECK_EDGES=T")) {
      // is data clean?
      if (ms_bShowProgress && ms_log.isInfoEnabled())
        ms_log.info("loadFromExistingEdgeWorkTab: start checking if edges are clean");

      bClean = isEdgeDataClean(opg, szEdgeWorkTabName, iDop);

      if (ms_bShowProgress && ms_log.isInfoEnabled())
        ms_log.info("loadFromExistingEdgeWorkTab: done checking edges ");
    } //end if

    // The unclean case throws before any index is disabled or any row is written, so the edge
    // table is left as it was.
    if (!bClean) {
      String msg = 
        "loadFromExistingEdgeWorkTab: data in edge work table is not clean; " +
        " for instance, an edge ID maps to different (SVID, DVID).";
      throw new OraclePropertyGraphException(msg);
    }

    // //////////////////////////////////////////////////////////
    // disable idx and cons
    // //////////////////////////////////////////////////////////
    long lDisableIdxStartTime = System.currentTimeMillis();
    List<String> slIdxes = new LinkedList<String>();
    List<String> slConstraints = new LinkedList<String>();
    // Oracle Text auto indexes are dropped and recreated
    // through the Blueprints index API
    OracleTextAutoIndex<Edge> edgeAutoIndex = null;
    OracleTextIndexParameters otip = null;
    boolean bExistsEdgeAutoIndex = false;
    if (bRebuildIndex) {
      if (ms_bDebug) {
        ms_log.debug("loadFromExistingEdgeWorkTab: disable edge table indices");
      }
      slIdxes = opg.disableEdgeTableIndices();

      if (ms_bDebug) {
        ms_log.debug("loadFromExistingEdgeWorkTab: disable edge table constraints");
      }
      slConstraints = opg.disableEdgeTableConstraints();
      
      if ((Index)opg.getAutoIndex( Edge.class ) != null &&
          (opg.getAutoIndex( Edge.class ) instanceof OracleTextAutoIndex)) {
        if (ms_bDebug)
          ms_log.debug("loadFromExistingEdgeWorkTab: disable edge table oracle text indices");
         edgeAutoIndex = (OracleTextAutoIndex) opg.getAutoIndex(Edge.class);
         bExistsEdgeAutoIndex = true;
         otip = (OracleTextIndexParameters) edgeAutoIndex.getOracleIndexParameters();
         opg.dropKeyIndex( "*", Edge.class );
      }
      else if (ms_bDebug) 
        ms_log.debug("loadFromExistingEdgeWorkTab: no  oracle text indices on edges, do nothing");
    }
    long lDisableIdxEndTime = System.currentTimeMillis();

    handlePDML(opg, iDop, szOptions);
    handlePDDL(opg, iDop, szOptions);

    String szEdgeTabName = opg.getEdgeTabName();
 
    // ////////////////////////////////////
    // insert table
    // ////////////////////////////////////
    long lInsertTabStartTime = System.currentTimeMillis();
    // As for vertices, an insert error is held until indexes and constraints have been rebuilt.
    SQLException insertEx = null;
    try {
      if (!isDbTaskFailed()) {
        insertEdgeTab(opg, szEdgeTabName, szEdgeWorkTabName, bEscaped, bPopulateV, iDop, szOptions);
      }
    } catch (SQLException ex) {
      insertEx = ex;
    }

    long lInsertTabEndTime = System.currentTimeMillis();

    // rebuild/enable indices, constraints, and autoIndex
    long lRebuildIdxStartTime = System.currentTimeMillis();
    if (bRebuildIndex) {
      if (ms_bDebug) {
        ms_log.debug("loadFromExistingEdgeWorkTab: enable edge table indices");
      }
        
      opg.rebuildEdgeTableIndices(slIdxes, iDop, null);

      if (ms_bDebug) {
        ms_log.debug("loadFromExistingEdgeWorkTab: enable edge table constraints");
      }
      opg.rebuildEdgeTableConstraints(slConstraints, iDop, null);

      if (bExistsEdgeAutoIndex) {
        if (ms_bDebug) {
          ms_log.debug("loadFromExistingEdgeWorkTab: enable edge table oracle text indices");
        }
        opg.setDefaultIndexParameters(otip);
        opg.createKeyIndex( "*", Edge.class );
      }
    }
    long lRebuildIdxEndTime = System.currentTimeMillis();

    // //////////////////////////
    // perform a commit
    // /////////////////////////
    try {
      if (insertEx == null && !isDbTaskFailed())
        commit(opg);
      else 
        opg.rollback();
    } finally {
      // reset the parallel DML degree to 1 to avoid ORA-12801
      if (ms_bDebug) {
        ms_log.debug("loadFromExistingEdgeWorkTab: to avoid ORA-12801, set parallel dml parallel 1 ");
      }

      handlePDMLDOP(opg, 1); 
    } //end of finally
    if (insertEx != null) {
      throw insertEx;
    }
    
    long lEndTime = System.currentTimeMillis();
    ms_log.info("loadFromExistingEdgeWorkTab duration: total " + ((lEndTime - lStartTime)/1000) + 
                ", disable index " + ((lDisableIdxEndTime - lDisableIdxStartTime)/1000) + 
                ", insert table " + ((lInsertTabEndTime - lInsertTabStartTime)/1000) + 
                ", rebuild index " + ((lRebuildIdxEndTime - lRebuildIdxStartTime)/1000) + 
                " seconds"
               );
  } //end of loadFromExistingEdgeWorkTab

  /**
   * A null or whitespace-only name gives a single space, and a name TS1 gives " tablespace set
   * TS1"; the leading space lets callers append the result directly after the preceding clause.
   */
  protected String getTbsSetClause() {
    if (m_szTbsSet != null && m_szTbsSet.trim().length() > 0)
      return " tablespace set " + m_szTbsSet;
    
    return " ";
  }

  /**
   * Same rule as getTbsSetClause: TS1 gives " tablespace TS1", and a null or blank name gives a
   * single space.
   */
  protected String getTbsClause() {
    if (m_szTbs != null && m_szTbs.trim().length() > 0)
      return " tablespace " + m_szTbs;
    
    return " ";
  }

  /**
   * Commits the graph's connection unless the task has failed, in which case it rolls back, so a
   * failure noticed late still discards the open transaction.
   */
  protected void commit(OraclePropertyGraph opg) throws SQLException {
     try {
  
       if (!isDbTaskFailed()) {
         if (ms_bDebug)
           ms_log.debug("commit: commit start");
         opg.getOracle().getConnection().commit();
         if (ms_bDebug)
           ms_log.debug("commit: commit end");
       }
       else {
         if (ms_bDebug)
           ms_log.debug("commit: interrupted, rollback");
         opg.getOracle().getConnection().rollback();
         if (ms_bDebug)
           ms_log.debug("commit: rollback, ended");
       }
     } catch (SQLException ex) {
       if (ms_bDebug)
         ms_log.error("commit: hit SQLException", ex);
       throw ex;
     }
  }

  /**
   * The two FORCE strings end in "parallel " and take the degree appended as text, as in "alter
   * session force parallel dml parallel 4".
   */
  final String ENABLE_PARALLEL_DDL_STR = 
    "alter session enable parallel ddl";

  final String ENABLE_PARALLEL_DML_STR =
    "alter session enable parallel dml";

  final String FORCE_PARALLEL_DDL_STR =
    "alter session force parallel ddl parallel ";

  final String FORCE_PARALLEL_DML_STR =
    "alter session force parallel dml parallel ";

  /**
   * With pdml=t in the options, enables parallel DML for the session and then forces the given
   * degree through handlePDMLDOP; without the flag nothing changes.
   */
  protected void handlePDML(OraclePropertyGraph opg, int iDop, String szOptions) throws SQLException {
    String s = "," + szOptions;
    if (s.toUpperCase().indexOf( "PDML=T" ) >= 0) {
      ms_log.debug("handlePDML: enable PDML");
      if (ms_bShowProgress) {
        ms_log.info("handlePDML: " + ENABLE_PARALLEL_DML_STR);
        ms_log.info("handlePDML: " + FORCE_PARALLEL_DML_STR + iDop);
      }

      // The statement is created before the try block, so a failure to create it propagates
      // without touching the active statement.
      Statement stmt = opg.getOracle().getConnection().createStatement();
      try {
        String strStmt = 
          ENABLE_PARALLEL_DML_STR;
        setActiveStatement(stmt, strStmt);
        stmt.executeUpdate(strStmt);
      } finally {
        OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
        resetActiveStatement();
      }

      handlePDMLDOP(opg, iDop);
    }
  } //end of handlePDML

  /**
   * Forces parallel DML at iDop without enabling it first; the load methods call it with 1 after
   * their commit or rollback to bring the degree back down.
   */
  protected void handlePDMLDOP(OraclePropertyGraph opg, int iDop) throws SQLException {
    if (ms_bShowProgress)
      ms_log.info("handlePDDL: started with dop ", iDop);

    ms_log.debug("handlePDDL: enable PDML");

    // forces parallel DML with the given degree
    String strStmt = FORCE_PARALLEL_DML_STR + iDop;
    ms_log.debug("handlePDML: stmt = ", strStmt);
    Statement stmt = opg.getOracle().getConnection().createStatement(); 
    try {
      setActiveStatement(stmt, strStmt);
      stmt.executeUpdate(strStmt);
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
      resetActiveStatement();
    }
  } //end of handlePDMLDOP

  /**
   * With pddl=t, forces parallel DDL at iDop for the session, which then applies to later DDL such
   * as the CREATE TABLE AS SELECT statements used for clone tables; nothing in this class resets
   * it.
   */
  protected void handlePDDL(OraclePropertyGraph opg, int iDop, String szOptions) throws SQLException {
    String s = "," + szOptions;
    if (s.toUpperCase().indexOf( "PDDL=T" ) >= 0) {

      if (ms_bShowProgress)
        ms_log.info("handlePDDL: started with dop ", iDop);

      ms_log.debug("handlePDDL: enable PDDL");

      // forces parallel DDL with the given degree
      String strStmt = FORCE_PARALLEL_DDL_STR + iDop;
      ms_log.debug("handlePDDL: stmt = ", strStmt);
      Statement stmt = opg.getOracle().getConnection().createStatement();
      try {
        setActiveStatement(stmt, strStmt);
        stmt.executeUpdate(strStmt);
      } finally {
        OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
        resetActiveStatement();
      }
    }
  } //end of handlePDDL

}

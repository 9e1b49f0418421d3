/*
 * Loads one kind of graph element, vertices or edges as chosen by a constructor flag, from flat
 * files into a property graph in two stages: first into a temporary work table, then from that
 * work table into the graph's own tables. The work table is filled in one of three ways: as an
 * external table over all the files, by one SQLLoader runner thread per file, or by one JDBC
 * insert thread per file, each on its own cloned connection. Worker threads are all started, then
 * all joined, then checked in index order for a recorded exception, and handlers shared by the
 * whole set stop the other workers when one dies with an uncaught exception. After the graph
 * tables are filled, an enabled auto index is refreshed, and a finally block drops the work tables
 * and deletes the flat, control, log, bad and discard files unless the option string asks to keep
 * them. run is the entry point, and it stores any failure in m_tSave before rethrowing it.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Element;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OracleDBTaskThread;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.OracleAutoIndex;

/**
 * Loads vertex or edge flat files into a graph.
 */
class GraphLoader extends LoaderBase implements DataLoaderConstants
{

  /**
   * Static, so it is shared by all instances and by the handler code in setExceptionHandlers.
   */
  static SimpleLog ms_log = SimpleLog.getLog(GraphLoader.class);
  /**
   * Read once when the class loads, so a later change to the log level does not switch the guarded
   * debug calls below on or off.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  /**
   * Also read once at class load; it gates only the timing log for filling the work table in the
   * JDBC paths.
   */
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  /**
   * EXTERNALTABLE, SQLLOADER or JDBC; any other value makes loadVertex or loadEdge throw
   * IllegalArgumentException after the work table has already been dropped.
   */
  private OraclePropertyGraphDataLoader.LOADER_TYPE m_loaderFlag;
  /**
   * Decides both which load method run calls and the name that getName returns.
   */
  boolean m_bVertex;
  OraclePropertyGraph m_opg;
  /**
   * The user, password and database id are passed only to each SQLLoader runner; the JDBC path
   * clones the graph's connection instead.
   */
  String m_szUser;
  String m_szPassword;
  String m_szDbId;
  /**
   * Names are relative to the temporary work directory. In the SQLLOADER path their count must
   * equal the degree of parallelism, and the JDBC path and the cleanup loops read entries 0 to
   * DOP-1.
   */
  String[] m_saFlatFileNames;
  /**
   * One stream per JDBC worker, indexed like the file names, or null when no streams are given.
   */
  InputStream[] m_isa;
  
  /**
   * Holds the worker threads of the current load. Each SQLLOADER or JDBC load replaces it;
   * EXTERNALTABLE leaves it untouched.
   */
  Thread[] m_threads = null;

  // Oracle Datalaoder configuration infor
  OracleDataLoaderConfig m_opgdlconfig = null;
  
  // remember thread exception if any 
  Throwable m_tSave = null; 

  /**
   * Create a Graph Loader object
   *
   * @param loaderFlag
   * @param bVertex
   * @param opg
   * @param szUser
   * @param szPassword
   * @param szDbId
   * @param saFlatFileNames
   * @param isa inputStream array for piped stream
   *        null for OpenCSVInputSplitter
   * @param opgdlconfig configuration info
   * 
   */
  GraphLoader(OraclePropertyGraphDataLoader.LOADER_TYPE loaderFlag, boolean bVertex, OraclePropertyGraph opg, String szUser, 
              String szPassword, String szDbId, String[] saFlatFileNames, InputStream[] isa, OracleDataLoaderConfig opgdlconfig) {
    // Stores the arguments as given. Only the stream array is copied, so later writes to the
    // caller's array slots do not reach m_isa, while the stream objects themselves are shared.
    m_loaderFlag = loaderFlag;
    m_bVertex = bVertex;
    m_opg = opg;
    m_szUser = szUser;
    m_szPassword = szPassword;
    m_szDbId = szDbId;
    m_saFlatFileNames = saFlatFileNames;
    m_opgdlconfig = opgdlconfig;
    // m_szTbsSet is inherited from LoaderBase and is filled from the graph here, so opg must not
    // be null.
    m_szTbsSet = m_opg.getTablespaceSet();
    if (isa != null) {
      m_isa = new InputStream[isa.length];
      for (int i=0; i<isa.length; i++)
        m_isa[i] = isa[i];
    }
    else m_isa = null;
  }

  /**
   * return name of the thread
   *
   * @return name
   */
  public String getName() {
    // Only the vertex flag decides the name; the loader type plays no part.
    if (m_bVertex)
      return "VertexLoader";
    else
      return "EdgeLoader";
  }

  /**
   * run method for thread to load vertex or edge
   *
   */
  public void run() {
    if (ms_bDebug) 
      ms_log.debug("GraphLoader run: graph loader starts");
    
    // get elapsed load time
    long lStartTime = System.currentTimeMillis();

    // Any exception from the load is saved in m_tSave before it is rethrown. In either case the
    // duration at the end of run is not logged.
    try {
      if (m_bVertex)
        loadVertex();
      else
        loadEdge();
    }
    catch (InterruptedException e) {
      // thread interrupted
      m_tSave = e;
      // run declares no checked exceptions, so the interrupt is wrapped in an unchecked
      // RuntimeException.
      throw new RuntimeException("Thread interrupted ", e);
    }
    catch (Exception ex) {
      // other exceptions
      String msg = "GraphLoader run: hit exception";
      m_tSave = ex;
      throw new OraclePropertyGraphException(msg, ex);
    }

    // get elapsed load time
    long lEndTime = System.currentTimeMillis();
    // Whole seconds by integer division: a load of 2500 ms logs 2.
    long duration = (lEndTime - lStartTime) / 1000;
    if (ms_bDebug) 
      ms_log.debug("GraphLoader duration: " + duration + " seconds");
  }

  /**
   * Load vertex flat files to a graph
   *
   * @throws SQLException, IOException, InterruptedException
   * @return void
   */
  private void loadVertex()
      throws SQLException, IOException, InterruptedException
  {
    // get elapsed load time
    long lStartTime = System.currentTimeMillis();
    // Drops any leftover work table and fills a fresh one with the chosen loader. Unless a
    // database task failed, it then moves the rows into the graph's vertex tables through
    // loadFromExistingVertexWorkTab, refreshes the vertex auto index if enabled, and cleans up.
    // SQLException, IOException and InterruptedException are logged under debug and rethrown
    // unchanged, and the cleanup in finally runs on every path.
    if (ms_bDebug) 
      ms_log.debug("loadVertex: loading starts");

    // degree of parallelism
    int iDop = m_opgdlconfig.getDOP();

    // graph
    String szGraphName = m_opg.getGraphName();

    // Declared outside the try so that the finally cleanup can delete whatever files were named; a
    // name stays null when its loader type never sets it.
    String szCtlFileName = null;
    String szLogVertexFileName = null;
    String szBadVertexFileName = null;
    String szDiscardVertexFileName = null;

    // One slot per worker. The slots are filled only in the SQLLOADER path and are read back
    // during cleanup.
    String[] saLogFiles = new String[iDop];
    String[] saBadFiles = new String[iDop];
    String[] saDiscardFiles = new String[iDop];

    String szWorkDir = Parameters.getInstance().getTmpWorkDir();
    String szVertexWorkTabName = null;
    
    // An external table gets one shared log file and one shared bad file named after the work
    // table; the other types name these per input file further down.
    if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
     szVertexWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLEV"); // twdlev = table for working data load external vertices
     szLogVertexFileName = getOSFriendlyName(szVertexWorkTabName + ".log");
     szBadVertexFileName = getOSFriendlyName(szVertexWorkTabName + ".bad");
    }
    else
     szVertexWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLTV"); // twdltv = table for working data load regular vertices
    
    // May be null: the cleanup tests then build ",null", which matches no keep option, so
    // everything is removed.
    String szOptions = m_opgdlconfig.getOptions();
    boolean bRebuildIndex = m_opgdlconfig.rebuildIndex(); 
    // Passed to createExVertexTable in the EXTERNALTABLE path and to each SQLLoader in the
    // SQLLOADER path; the JDBC path does not use it.
    String  szDirOrSqlldrPath = m_opgdlconfig.getDirOrSqlldrPath();
    
    // profiling time 
    long lCreateTabStartTime = 0, lCreateTabEndTime = 0, lLoadTabStartTime = 0, lLoadTabEndTime = 0, lUpdateIndexStartTime = 0, lUpdateIndexEndTime = 0;

    try {
      // Removes a work table of the same name that may remain, for example from a run with
      // KEEP_WORK_TABS=T, before it is created again.
      dropTable(m_opg, szVertexWorkTabName);

      // create vertex work table and load to db
      lCreateTabStartTime = System.currentTimeMillis();
      if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
        // The external table covers all flat files at once, so this path starts no worker threads.
        createExVertexTable(m_opg, szVertexWorkTabName, szDirOrSqlldrPath,
                            m_saFlatFileNames, szLogVertexFileName, szBadVertexFileName);
      }
      else if (OraclePropertyGraphDataLoader.LOADER_TYPE.SQLLOADER.equals(m_loaderFlag)) {
        createTmpVertexTable(m_opg, szVertexWorkTabName);
        // One control file serves every runner, while each runner gets its own input, log, bad and
        // discard file.
        szCtlFileName = szWorkDir + "/" + getOSFriendlyName(szVertexWorkTabName + ".ctl");
        generateCtlFile(szCtlFileName, szVertexWorkTabName, true);

        // call sqlloader to load vertex work table from flat file(s)
        if (m_saFlatFileNames.length != iDop)
          throw new IllegalArgumentException("loadVertex: invalid dop; it should be equal to number of vertex flat files");
        
        // The check just above means each runner handles exactly one flat file: with a DOP of 4
        // there must be exactly 4 file names.
        SQLLoader[] sqlldrs = new SQLLoader[iDop];
        m_threads = new Thread[iDop];
    
        String szInFileName = null;
        String szInFileNameWOExt = null;
        int idx = -1;
        for (int i=0; i<iDop; i++) {
          szInFileName = szWorkDir + "/" + m_saFlatFileNames[i];
          // The extension is cut at the last dot of the full path. For work dir /w and file
          // v0.dat, the stem is /w/v0, which gives /w/v0.log, /w/v0.bad and /w/v0.dis before
          // getOSFriendlyName is applied. A path with no dot gives -1, and substring then throws
          // StringIndexOutOfBoundsException.
          idx = szInFileName.lastIndexOf(".");
          szInFileNameWOExt = szInFileName.substring(0, idx);
  
          // log file
          szLogVertexFileName = getOSFriendlyName(szInFileNameWOExt + ".log");
          saLogFiles[i] = szLogVertexFileName;
  
          // bad file
          szBadVertexFileName = getOSFriendlyName(szInFileNameWOExt + ".bad");
          saBadFiles[i] = szBadVertexFileName;
          
          // discard file
          szDiscardVertexFileName = getOSFriendlyName(szInFileNameWOExt + ".dis");
          saDiscardFiles[i] = szDiscardVertexFileName;
  
          sqlldrs[i] = new SQLLoader(szDirOrSqlldrPath, m_szUser, m_szPassword, 
                                     m_szDbId, szCtlFileName, szInFileName, 
                                     szLogVertexFileName, szBadVertexFileName, 
                                     szDiscardVertexFileName);
  
          // Thread names carry the worker index, for example SQLLoader_0 to SQLLoader_3 for a DOP
          // of 4.
          m_threads[i] = new Thread(sqlldrs[i], "SQLLoader_" + i);
        }

        // set uncaught exception handler for threads, then all threads
        // will get killed and exit on uncaught exceptions
        setExceptionHandlers(m_threads);
  
        // launch multiple sqlloder processes concurrently
        for (int i=0; i<iDop; i++)
          m_threads[i].start();
      
        // wait for all threads done
        for (int i=0; i<iDop; i++) 
          m_threads[i].join();
      
        // some SQLLoader encouters exception
        // we will pass this exception to main thread
        for (int i=0; i<iDop; i++) {
          // Checked only after every join, so all runners have finished. The lowest failing index
          // decides which exception is rethrown, and failures at later indexes are not reported.
          if (sqlldrs[i].encounterException()) {
            ms_log.debug("loadVertex: found exception in sqlloader thread " + i + ", propagate");
            throw new OraclePropertyGraphException(sqlldrs[i].getExceptionEncountered());
          }
        }    
      }
      else if (OraclePropertyGraphDataLoader.LOADER_TYPE.JDBC.equals(m_loaderFlag)) {
        // Each JDBC worker inserts through its own cloned connection and statement, so each worker
        // has its own transaction; all of them are ended together in the finally below.
        createTmpVertexTable(m_opg, szVertexWorkTabName);
        
        Connection[] connections = new Connection[iDop];
        OraclePreparedStatement[] pss = new OraclePreparedStatement[iDop];
        JDBCLoader[] jdbcs = new JDBCLoader[iDop];
        m_threads = new Thread[iDop];
        // Seven placeholders in the column order vid, k, t, v, vn, vt, vl; the setFormOfUse calls
        // below refer to these positions.
        String szInsertStmt = "\n   insert into " + szVertexWorkTabName + 
                              "\n   (vid, k, t, v, vn, vt, vl) \n   values(?, ?, ?, ?, ?, ?, ?)";
        try {
          // profiling time
          long lPopWorkTabStartTime = System.currentTimeMillis();
          
          OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag = m_opgdlconfig.getSplitterFlag();
          for (int i=0; i<iDop; i++) {
            // create JDBC based thread
            ms_log.debug("loadVertex: start a new connection");

            connections[i] = m_opg.getOracle().cloneConnection();

            PreparedStatement ps = connections[i].prepareStatement(szInsertStmt);
            pss[i] = (OraclePreparedStatement)ps;
            // Positions 2, 4 and 7 are k, v and vl, so those three values are bound as NCHAR data.
            pss[i].setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
            pss[i].setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
            pss[i].setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
            
            ms_log.debug("loadVertex: create a new JDBCLoader");

            // When m_isa is given it must hold at least iDop streams, otherwise m_isa[i]
            // throws; when it is null, no stream is passed. The boolean after it is true only for the piped-stream splitter, and the
            // next true marks this loader as a vertex load.
            jdbcs[i] = new JDBCLoader(i, m_opgdlconfig, m_opg, pss[i], 
                                      szWorkDir + "/" + m_saFlatFileNames[i], m_isa == null ? null : m_isa[i], 
                                      OraclePropertyGraphDataLoader.SPLITTER_TYPE.PIPEDSTREAM.equals(splitterFlag)?true:false, 
                                      true, szInsertStmt);
            // Unlike a plain Thread, an OracleDBTaskThread is stopped through stopOracleDbTask
            // when another worker fails.
            m_threads[i] = new OracleDBTaskThread(jdbcs[i], "JDBCLoader_" + i);
            ms_log.debug("loadVertex: start the new JDBCLoader");
          }

          // set uncaught exception handler for threads, then all threads
          // will get killed and exit on uncaught exceptions
          setExceptionHandlers(m_threads);

          ms_log.debug("loadVertex: wait for all JDBCLoader to join");

          // launch multiple jdbcloader processes concurrently
          for (int i=0; i<iDop; i++)
            m_threads[i].start();
        
          // wait for all threads done
          for (int i=0; i<iDop; i++) 
            m_threads[i].join();

          // profiling time 
          long lPopWorkTabEndTime = System.currentTimeMillis();
          // Logged only when progress display is set and info logging is on; the time covers
          // worker setup, start and join.
          if (ms_bShowProgress && ms_log.isInfoEnabled())
            ms_log.info("loadVertex: elapsed time for populating working table is (ms) " + 
                        (lPopWorkTabEndTime-lPopWorkTabStartTime));
        
          // some JDBCLoader encouters exception
          // we will pass this exception to main thread
          for (int i=0; i<iDop; i++) {
            // As in the SQLLOADER path, the lowest failing worker's exception is the one wrapped
            // and rethrown.
            if (jdbcs[i].encounterException()) {
              ms_log.debug("loadVertex: found exception in jdbcloader thread " + i + 
                           ", propagate");
              throw new OraclePropertyGraphException(jdbcs[i].getExceptionEncountered());
            }
          }
        } finally {
          // Runs whether the workers succeeded or not. Every statement is closed, and every opened
          // connection is committed only when m_tSave is null and isDbTaskFailed reports no
          // failure; otherwise it is rolled back. The connection is then closed. Errors in commit,
          // rollback or close are logged as warnings and swallowed, so the remaining connections
          // are still handled and any exception from the try keeps propagating.
          for (int i = 0; i < iDop; i++) {
            OracleElementIteratorImpl.quietlyCloseStmt(pss[i]);
            // Slots past the point where setup stopped were never filled and are skipped.
            if (connections[i] != null) {
              try {
                if(m_tSave == null && !isDbTaskFailed()){
                  connections[i].commit();
                  ms_log.debug("loadVertex: connections i commit " + i);                  
                } else {
                  connections[i].rollback();
                  ms_log.debug("loadVertex: exception found during loading, rollback " + i);
                }
              } catch (Throwable t) {
                ms_log.warn("loadVertex: exception in commit connection ", t);
              } finally {
                try {
                  connections[i].close();
                  ms_log.debug("loadVertex: connections i close " + i);
                } catch (Throwable t) {
                  ms_log.warn("loadVertex: exception in close connection ", t);
                }
              }
            }
          }
        }
      } else {
        // Reached for any other loader type. The finally block still drops the work table and
        // deletes the flat files.
        throw new IllegalArgumentException("loadVertex: iLoaderFlag has to be: EXTERNALTABLE, SQLLOADER, or JDBC");
      }

      ms_log.debug("loadVertex: load into work tab done");
      lCreateTabEndTime = System.currentTimeMillis();
      
      // check exception on db task
      if (!isDbTaskFailed()) {
        // load from work vertex table to actual vertex table
        lLoadTabStartTime = System.currentTimeMillis();
        // Skipped when isDbTaskFailed reports a failure. In that case its timings stay 0, while
        // the auto index update below still runs.
        loadFromExistingVertexWorkTab(m_opg, szVertexWorkTabName, true, true, iDop, 
                                      bRebuildIndex, szOptions);
        lLoadTabEndTime = System.currentTimeMillis();
      }

      // update auto index
      lUpdateIndexStartTime = System.currentTimeMillis();
      // Done after the move into the graph tables, and only when the vertex auto indexer is
      // enabled.
      if (m_opg.getOracleIndexManager().isVertexAutoIndexerEnabled()) {
        if (ms_bDebug) 
          ms_log.debug("loadVertex: VERTEX AUTO INDEX enabled, update index");
        updateAutoIndex(m_opg, m_opg.getOracleIndexManager().getVertexAutoIndexer());
      }
      lUpdateIndexEndTime = System.currentTimeMillis();
    }
    catch (SQLException ex) {
      if (ms_bDebug) 
        ms_log.error("loadVertex: hit SQLException", ex);
      // Rethrown unchanged after an optional debug log; the cleanup in finally still runs.
      throw ex;
    } 
    catch (IOException ex) {
      if (ms_bDebug) 
        ms_log.error("loadVertex: hit IOException", ex);
      throw ex;
    } 
    catch (InterruptedException ex) {
      if (ms_bDebug) 
        ms_log.error("loadVertex: hit InterruptedException", ex);
      throw ex;
    }
    finally {
      // remove work tables and temporary files after loading unless the
      // options ask to keep them
      if (("," + szOptions).toUpperCase().indexOf("KEEP_WORK_TABS=T") < 0) {
        // The options test ignores case and matches any value that begins with T:
        // "keep_work_tabs=true" uppercases to contain KEEP_WORK_TABS=T and keeps the table, while
        // KEEP_WORK_TABS=F or a missing option drops it.
        dropTable(m_opg, szVertexWorkTabName);
      }
      if (("," + szOptions).toUpperCase().indexOf("KEEP_TMP_FILES=T") < 0) {
        // Flat files are deleted from the work directory for every loader type, entries 0 to
        // DOP-1.
        for (int i=0; i<iDop; i++)
          deleteFile(szWorkDir + "/" + m_saFlatFileNames[i]);          
        if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
          // The external-table log and bad files are deleted under /tmp, not under the work
          // directory used for the other files.
          String szDBDirPath = "/tmp";
          deleteFile(szDBDirPath +"/" + szLogVertexFileName);
          deleteFile(szDBDirPath +"/" + szBadVertexFileName);
        }
        if (OraclePropertyGraphDataLoader.LOADER_TYPE.SQLLOADER.equals(m_loaderFlag)) {
          // Deletes the shared control file and each runner's log, bad and discard files, as
          // recorded in the arrays during setup.
          deleteFile(szCtlFileName);
          for (int i=0; i<iDop; i++) {
            deleteFile(saLogFiles[i]);
            deleteFile(saBadFiles[i]);
            deleteFile(saDiscardFiles[i]);
          }  
        }
      }
    }
    // get elapsed load time
    long lEndTime = System.currentTimeMillis();
    // Reached only when no exception escaped. Each phase is shown in whole seconds, and a skipped
    // phase shows 0.
    ms_log.info("loadVertex duration: total " + (lEndTime - lStartTime)/1000 +
                ", load vertex work table " + (lCreateTabEndTime-lCreateTabStartTime)/1000 +
                ", load graph vertex table " + (lLoadTabEndTime-lLoadTabStartTime)/1000 +
                ", update index " + (lUpdateIndexEndTime-lUpdateIndexStartTime)/1000 + " seconds");
  }

  /**
   * Refreshes one auto index over the stored elements through indexElements, and logs the elapsed
   * time when info logging is on.
   */
  private <T extends Element> void updateAutoIndex(OraclePropertyGraph opg, 
                                                   OracleAutoIndex<T> autoIndex) {
    long lStartTime = System.currentTimeMillis();
    autoIndex.indexElements();
    if(ms_log.isInfoEnabled())
      ms_log.info("auto index " + autoIndex.getIndexName() + " updated after load in " +
                  (System.currentTimeMillis() - lStartTime)/1000 + " ms.");
  }
  
  /**
   * Load one or more edge flat files
   *
   * @throws SQLException, IOException, InterruptedException
   * @return void
   */
  private void loadEdge()
      throws SQLException, IOException, InterruptedException
  {
    long lStartTime = System.currentTimeMillis();
    
    // Follows the same steps as loadVertex but with edge work tables. In the EXTERNALTABLE path,
    // it copies the external table into a second work table with copyEdgeTab and loads from that
    // copy. A failed database task returns right after the copy step, which skips the load into
    // the graph, the auto index update and the duration log.
    if (ms_bDebug) 
      ms_log.debug("loadEdge: loading starts");

    // degree of parallelism
    int iDop = m_opgdlconfig.getDOP();

    // graph
    String szGraphName = m_opg.getGraphName();

    String szCtlFileName = null;
    String szLogEdgeFileName = null;
    String szBadEdgeFileName = null;
    String szDiscardEdgeFileName = null;

    String[] saLogFiles = new String[iDop];
    String[] saBadFiles = new String[iDop];
    String[] saDiscardFiles = new String[iDop];

    String szWorkDir = Parameters.getInstance().getTmpWorkDir();
    // The copy table name is set only for EXTERNALTABLE. For the other types it stays null, yet it
    // is still passed to dropTable during cleanup.
    String szEdgeWorkTabName = null;
    String szCopyEdgeWorkTabName = null;
    
    if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
      // twdlee: table for working data load external edges
      szEdgeWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLEE"); 
      // Receives the copy of the external edge table; the load into the graph then reads from this
      // table rather than from the external one.
      szCopyEdgeWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLEEC"); 
      szLogEdgeFileName = getOSFriendlyName(szEdgeWorkTabName + ".log"); 
      szBadEdgeFileName = getOSFriendlyName(szEdgeWorkTabName + ".bad");
    }
    else {
      szEdgeWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLTE");
    }
    
    // profiling time 
    long lCreateTabStartTime = 0, lCreateTabEndTime = 0, lCopyTabStartTime = 0, lCopyTabEndTime = 0, 
         lLoadTabStartTime = 0, lLoadTabEndTime = 0, lUpdateIndexStartTime = 0, lUpdateIndexEndTime = 0;

    String szOptions = m_opgdlconfig.getOptions();
    boolean bRebuildIndex = m_opgdlconfig.rebuildIndex(); 
    // splitter type
    OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag = m_opgdlconfig.getSplitterFlag();
    // Passed to createExEdgeTable for EXTERNALTABLE and to each SQLLoader for SQLLOADER; the JDBC
    // path does not use it.
    String  szDirOrSqlldrPath = m_opgdlconfig.getDirOrSqlldrPath();
    
    try {
      // Only the main work table is dropped beforehand; the copy table is dropped only during
      // cleanup.
      dropTable(m_opg, szEdgeWorkTabName);

      // create edge work table and load to db
      lCreateTabStartTime = System.currentTimeMillis();
      if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
        createExEdgeTable(m_opg, szEdgeWorkTabName, szDirOrSqlldrPath, m_saFlatFileNames,
                          szLogEdgeFileName, szBadEdgeFileName);
      }
      else if (OraclePropertyGraphDataLoader.LOADER_TYPE.SQLLOADER.equals(m_loaderFlag)) { 
        createTmpEdgeTable(m_opg, szEdgeWorkTabName);
        szCtlFileName = szWorkDir + "/" + getOSFriendlyName(szEdgeWorkTabName + ".ctl");
        // Called with false here and with true in loadVertex; that flag is the only difference
        // between the two calls.
        generateCtlFile(szCtlFileName, szEdgeWorkTabName, false);

        // call sqlloader to load edge work table from flat file(s)
        if (m_saFlatFileNames.length != iDop)
          throw new IllegalArgumentException("loadEdge: invalid dop; it should be equal to number of edge flat files");
        
        SQLLoader[] sqlldrs = new SQLLoader[iDop];
        m_threads = new Thread[iDop];
    
        String szInFileName = null;
        String szInFileNameWOExt = null;
        int idx = -1;
        for (int i=0; i<iDop; i++) {
          szInFileName = szWorkDir + "/" + m_saFlatFileNames[i];
          idx = szInFileName.lastIndexOf(".");
          // Same stem rule as for vertices: /w/e0.dat gives /w/e0, and a path with no dot throws
          // StringIndexOutOfBoundsException.
          szInFileNameWOExt = szInFileName.substring(0, idx);
  
          // log file
          szLogEdgeFileName = getOSFriendlyName(szInFileNameWOExt + ".log");
          saLogFiles[i] = szLogEdgeFileName;
  
          // bad file
          szBadEdgeFileName = getOSFriendlyName(szInFileNameWOExt + ".bad");
          saBadFiles[i] = szBadEdgeFileName;
          
          // discard file
          szDiscardEdgeFileName = getOSFriendlyName(szInFileNameWOExt + ".dis");
          saDiscardFiles[i] = szDiscardEdgeFileName;
  
          sqlldrs[i] = new SQLLoader(szDirOrSqlldrPath, m_szUser, m_szPassword, m_szDbId,
                                     szCtlFileName, szInFileName, szLogEdgeFileName,
                                     szBadEdgeFileName, szDiscardEdgeFileName);
  
          m_threads[i] = new Thread(sqlldrs[i], "SQLLoader_" + i);
        }

        // set uncaught exception handler for threads, then all threads
        // will get killed and exit on uncaught exceptions
        setExceptionHandlers(m_threads);
  
        // launch multiple sqlloader processes concurrently
        for (int i=0; i<iDop; i++)
          m_threads[i].start();
      
        // wait for all threads done
        for (int i=0; i<iDop; i++) 
          m_threads[i].join();    
         
        // some SQLLoader encouters exception
        // we will pass this exception to main thread
        for (int i=0; i<iDop; i++) {
          // The lowest failing runner's exception is the one wrapped and rethrown.
          if (sqlldrs[i].encounterException()) {
            ms_log.debug("loadVertex: found exception in sqlloader thread " + i + ", propagate");
            throw new OraclePropertyGraphException(sqlldrs[i].getExceptionEncountered());
          }
        }
      }
      else if (OraclePropertyGraphDataLoader.LOADER_TYPE.JDBC.equals(m_loaderFlag)) {
        createTmpEdgeTable(m_opg, szEdgeWorkTabName);
 
        Connection[] connections = new Connection[iDop];
        OraclePreparedStatement[] pss = new OraclePreparedStatement[iDop];
        JDBCLoader[] jdbcs = new JDBCLoader[iDop];
        m_threads = new Thread[iDop];
        // Nine placeholders in the column order eid, svid, dvid, el, k, t, v, vn, vt.
        String szInsertStmt = "\n   insert into " + szEdgeWorkTabName + 
                              "\n   (eid, svid, dvid, el, k, t, v, vn, vt) \n   values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try {
          // profiling time
          long lPopWorkTabStartTime = System.currentTimeMillis();

          for (int i=0; i<iDop; i++) {
            // create JDBC based thread
            connections[i] = m_opg.getOracle().cloneConnection();

            PreparedStatement ps = connections[i].prepareStatement(szInsertStmt);
            pss[i] = (OraclePreparedStatement)ps;
            // Positions 4, 5 and 7 are el, k and v, bound as NCHAR; vertex loading uses positions
            // 2, 4 and 7 of its own column list.
            pss[i].setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
            pss[i].setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR);
            pss[i].setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
            ms_log.debug("loadEdge: create a new JDBCLoader");
            // When m_isa is given it must hold at least iDop streams, otherwise m_isa[i]
            // throws; when it is null, no stream is passed. The false argument marks this loader as an edge load.
            jdbcs[i] = new JDBCLoader(i, m_opgdlconfig, m_opg, pss[i], szWorkDir + "/" + m_saFlatFileNames[i], 
                                      m_isa == null ? null : m_isa[i], OraclePropertyGraphDataLoader.SPLITTER_TYPE.PIPEDSTREAM.equals(splitterFlag) ? true : false,
                                      false, szInsertStmt);
            // Named JDBCLoader_0 upward, and stopped through stopOracleDbTask if another worker
            // fails.
            m_threads[i] = new OracleDBTaskThread(jdbcs[i], "JDBCLoader_" + i);
            ms_log.debug("loadEdge: start the new JDBCLoader");
          }

          // set uncaught exception handler for threads, then all threads
          // will get killed and exit on uncaught exceptions
          setExceptionHandlers(m_threads);

          ms_log.debug("loadEdge: wait for all JDBCLoader to join");

          // launch multiple jdbcloader processes concurrently
          for (int i=0; i<iDop; i++)
            m_threads[i].start();
        
          // wait for all threads done
          for (int i=0; i<iDop; i++) 
            m_threads[i].join();

          // profiling time 
          long lPopWorkTabEndTime = System.currentTimeMillis();
          if (ms_bShowProgress && ms_log.isInfoEnabled())
            ms_log.info("loadEdge: elapsed time for populating working table is (ms) " + 
                        (lPopWorkTabEndTime-lPopWorkTabStartTime));
          
          // some JDBCLoader encouters exception
          // we will pass this exception to main thread
          for (int i=0; i<iDop; i++) {
            if (jdbcs[i].encounterException()) {
              ms_log.debug("loadVertex: found exception in jdbcloader thread " + i + ", propagate");
              throw new OraclePropertyGraphException(jdbcs[i].getExceptionEncountered());
            }
          }
        } finally {
          // Computed once before cleanup and used only to tag the log messages.
          String szInterrupted = isDbTaskFailed() ? "(interrupted)" : "";
          for (int i = 0; i < iDop; i++) {
            OracleElementIteratorImpl.quietlyCloseStmt(pss[i]);
            if (connections[i] != null) {
              try {
                // Same rule as for vertices: commit only when m_tSave is null and isDbTaskFailed
                // reports no failure, otherwise roll back.
                if(m_tSave == null && !isDbTaskFailed()){
                  connections[i].commit();
                  ms_log.debug("loadEdge " + szInterrupted + ": connections i commit " + i);                  
                } else {
                  connections[i].rollback();
                  ms_log.debug("loadEdge" + szInterrupted + ": exception found in threads, rollback connection i " + i);
                }
              } catch (Throwable t) {
                ms_log.warn("loadEdge" + szInterrupted + ": exception in commit connection ", t);
              } finally {
                try {
                  connections[i].close();
                  ms_log.debug("loadEdge" + szInterrupted + ": connections i close " + i);
                } catch (Throwable t) {
                  ms_log.warn("loadEdge" + szInterrupted + ": exception in close connection ", t);
                }
              }
            }
          }
        }
      } else {
        throw new IllegalArgumentException("loadEdge: iLoaderFlag has to be: EXTERNALTABLE, SQLLOADER, or JDBC");
      }

      lCreateTabEndTime = System.currentTimeMillis();
      
      // copy external edge work table to a separate edge work table
      lCopyTabStartTime = System.currentTimeMillis();
      // The copy runs only for external tables, and only when no database task has failed.
      if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
        // check exception on db task
        if (!isDbTaskFailed())
          copyEdgeTab(m_opg, szEdgeWorkTabName, szCopyEdgeWorkTabName, iDop, false, false);
      }
      lCopyTabEndTime = System.currentTimeMillis();
      
      // Returning here still runs the finally cleanup, but skips the load into the graph, the auto
      // index update and the duration log.
      if(isDbTaskFailed()) {
        return;
      }
      
      // load from work edge table to actual edge table
      lLoadTabStartTime = System.currentTimeMillis();
      // External loads read from the copy table; SQLLOADER and JDBC loads read from the work table
      // directly.
      loadFromExistingEdgeWorkTab(m_opg, OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag) ? 
                                  szCopyEdgeWorkTabName : szEdgeWorkTabName, true, true, iDop, 
                                  bRebuildIndex, szOptions);
      lLoadTabEndTime = System.currentTimeMillis();

      // update auto index
      lUpdateIndexStartTime = System.currentTimeMillis();
      // Done only after the edges are in the graph tables, and only when the edge auto indexer is
      // enabled.
      if (m_opg.getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
        if (ms_bDebug) 
          ms_log.debug("loadEdge: EDGE AUTO INDEX enabled, updated index");
        updateAutoIndex(m_opg, m_opg.getOracleIndexManager().getEdgeAutoIndexer());
      }
      lUpdateIndexEndTime = System.currentTimeMillis();
    }
    catch (SQLException ex) {
      if (ms_bDebug) 
        ms_log.error("loadEdge: hit SQLException", ex);
      throw ex;
    } 
    catch (IOException ex) {
      if (ms_bDebug) 
        ms_log.error("loadEdge: hit IOException", ex);
      throw ex;
    } 
    catch (InterruptedException ex) {
      if (ms_bDebug) 
        ms_log.error("loadEdge: hit InterruptedException", ex);
      throw ex;
    }
    finally {
      // remove work tables and temporary files after loading unless the
      // options ask to keep them
      if (("," + szOptions).toUpperCase().indexOf("KEEP_WORK_TABS=T") < 0) {
        // Drops both work tables, including the copy table that only the EXTERNALTABLE path
        // creates.
        dropTable(m_opg, szEdgeWorkTabName);
        dropTable(m_opg, szCopyEdgeWorkTabName);
      }
      if (("," + szOptions).toUpperCase().indexOf("KEEP_TMP_FILES=T") < 0) {
        // delete flat file
        for (int i=0; i<iDop; i++)  
          deleteFile(szWorkDir + "/" + m_saFlatFileNames[i]);          
        if (OraclePropertyGraphDataLoader.LOADER_TYPE.EXTERNALTABLE.equals(m_loaderFlag)) {
          // delete log and bad files
          String szDBDirPath = "/tmp";
          // As for vertices, these files are deleted under /tmp.
          deleteFile(szDBDirPath +"/" + szLogEdgeFileName);
          deleteFile(szDBDirPath +"/" + szBadEdgeFileName);
        }
        if (OraclePropertyGraphDataLoader.LOADER_TYPE.SQLLOADER.equals(m_loaderFlag)) {
          // delete ctl file, log, bad, and discard files    
          deleteFile(szCtlFileName);
          for (int i=0; i<iDop; i++) {
            deleteFile(saLogFiles[i]);
            deleteFile(saBadFiles[i]);
            deleteFile(saDiscardFiles[i]);
          }  
        }
      }
    }
    long lEndTime = System.currentTimeMillis();
    // Each phase is shown in whole seconds; the copy phase shows 0 for the non-external types.
    ms_log.info("loadEdge duration: total " + (lEndTime - lStartTime)/1000 +
                ", load edge work table " +  (lCreateTabEndTime-lCreateTabStartTime)/1000 + 
                ", copy edge work table " + (lCopyTabEndTime-lCopyTabStartTime)/1000 + 
                ", load graph edge table " +  (lLoadTabEndTime-lLoadTabStartTime)/1000 + 
                ", update index " + (lUpdateIndexEndTime-lUpdateIndexStartTime)/1000 + " seconds");
  }
  
  /**
   * Installs one handler per thread. When a thread dies with an uncaught exception, its handler
   * walks the whole array and stops every thread still alive, using stopOracleDbTask for an
   * OracleDBTaskThread and interrupt for any other thread. It then applies the same stop to the
   * thread it was installed on. Both load methods call this before starting the threads, so a
   * worker that fails right away is still covered.
   */
  public static void setExceptionHandlers(final Thread[] threadAr) {
    for (final Thread procThread : threadAr) {
      procThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
          public void uncaughtException(Thread t, Throwable e) {
            if(ms_log.isDebugEnabled())
              ms_log.debug("uncaughtException: caught exception on loader workers,", " stop worker threads");
            for (Thread pThread : threadAr) {
              // Only threads that are still running are stopped; finished ones are left alone.
              if(pThread != null && pThread.isAlive()){
                if(pThread instanceof OracleDBTaskThread){
                  ((OracleDBTaskThread)pThread).stopOracleDbTask();
                } else {
                  pThread.interrupt();
                }
              }
            }
            // procThread is the thread this handler was installed on, captured from the loop;
            // since it is also in threadAr, the loop above reaches it as well.
            if(procThread != null && procThread.isAlive()){
              if(procThread instanceof OracleDBTaskThread){
                ((OracleDBTaskThread)procThread).stopOracleDbTask();
              } else {
                procThread.interrupt();
              }
            }
          }
        });
    }
  }
}

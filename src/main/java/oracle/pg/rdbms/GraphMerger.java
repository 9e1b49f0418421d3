/*
 * Loads a batch of vertex or edge rows into a graph's database tables as a runnable task; a flag
 * set at construction chooses vertices or edges. Rows first go into a work table through one of
 * three paths: an external table over the flat files, one SQLLoader thread per file, or one
 * JDBCLoader thread per cloned connection reading a file or a stream. The work table is then
 * copied into an unescaped work table, checked for overlap with the graph table and counted, and
 * merged or bulk-loaded into the graph table. Work tables and temporary files are then removed
 * unless the options keep them. Loader failures and exceptions from run are stored in m_tSave
 * rather than thrown, and isDbTaskFailed is checked between steps so that work is skipped once the
 * task is marked failed or interrupted.
 */
package oracle.pg.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OracleDBTaskThread;
import oracle.pg.common.SimpleLog;

/**
 * Table creation, copying, committing and parallel-DML settings come from unqualified helpers such
 * as dropTable, copyVertexTab, commit and handlePDML, which this class inherits. This class only
 * sequences those calls and runs the loader threads.
 */
class GraphMerger extends LoaderBase
{
   static SimpleLog ms_log = SimpleLog.getLog(GraphMerger.class);
   
   /**
    * Read once when the class loads, so a later change to the log level does not affect it; the
    * methods below call isDebugEnabled directly each time.
    */
   static boolean ms_bDebug = ms_log.isDebugEnabled();
   static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
   
   //IN data
   OraclePropertyGraphDataLoader.MERGER_TYPE m_mergerFlag;
   /**
    * True selects mergeVertex in run and the "VertexMerger" name; false selects mergeEdge and
    * "EdgeMerger".
    */
   boolean                                   m_bVertex;
   OraclePropertyGraph                       m_opg;
   /**
    * The user, password and database id are passed only to each SQLLoader; the JDBC path clones
    * the graph's own connection instead.
    */
   String       szUser;
   String       szPassword;
   String       szDbId;
   /**
    * File names are relative to the temporary work directory, and entry i is handed to loader i.
    * The SQLLOADER path requires exactly DOP entries, and the cleanup loops read DOP entries.
    */
   String[]     saFlatFileNames;
   
   /**
    * Optional per-slot input streams, where entry i goes to JDBCLoader i. When the array is null,
    * each loader receives a null stream.
    */
   InputStream[] isa;
   
   /**
    * Holds the first failure seen. It is set by run when a merge throws, or from a loader's
    * reported exception. Once set, the merge methods stop after the load step and the JDBC path
    * rolls back every connection.
    */
   Throwable m_tSave = null;
   
   /**
    * Supplies the DOP, the directory or loader path, the splitter type, the option string and the
    * rebuild-index flag. The merge methods read these at the start of each run.
    */
   private OracleDataLoaderConfig m_opgdlconfig;
   
   @Override
   public String getName()
   {
      // Gives the task a readable name based on m_bVertex.
      if (m_bVertex)
         return "VertexMerger";
      else 
         return "EdgeMerger";
   }
   
   /**
    * Returns if this task has been failed by Oracle DB exception, 
    * subsequent operations should be terminated.
    */
   @Override
   public boolean isDbTaskFailed()
   {
      // On an OracleDBTaskThread, the failure flag comes from that thread. On any other thread, an
      // interrupt counts as failure; isInterrupted does not clear the flag, so repeated checks
      // keep returning true.
      if (Thread.currentThread() instanceof OracleDBTaskThread)
      {
         OracleDBTaskThread currentThread = (OracleDBTaskThread) Thread.currentThread();
         return currentThread.isOracleDBTaskFailed();
      }
      else
         return Thread.currentThread().isInterrupted();
   }
   

   /*
    * Constructor
    * NOT managing resource
    */
   GraphMerger( OraclePropertyGraphDataLoader.MERGER_TYPE mergerFlag, boolean bVertex, 
                OraclePropertyGraph opg, 
                String szUser, String szPassword, String szDbId, 
                String[] saFlatFileNames, InputStream isa[],
                OracleDataLoaderConfig opgdlconfig ) {
      // Stores the references as given, without opening connections or files.
      m_mergerFlag = mergerFlag;
      m_bVertex = bVertex;
      m_opg = opg;
      this.szUser = szUser;
      this.szPassword = szPassword;
      this.szDbId = szDbId;
      this.saFlatFileNames = saFlatFileNames;
      m_opgdlconfig = opgdlconfig;
      
      // Fills an inherited field from the graph when the object is built, so later table-creation
      // helpers see the graph's tablespace setting.
      m_szTbsSet = m_opg.getTablespaceSet();
      
      // The array is copied into a new one of the same length, so the caller can no longer change
      // which stream a slot receives. The streams themselves are shared, not duplicated.
      if( isa != null)
      {
         this.isa = new InputStream[isa.length];
         for( int i = 0; i< isa.length; i++ )
            this.isa[i] = isa[i];
      }
      else
      {
         this.isa = null;
      }
   }
   
   
   /* 
    * Main function 
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run()
   {
      // Runs either the vertex or the edge merge on the calling thread and logs how long it took.
      if( ms_log.isDebugEnabled() ) ms_log.debug( "GraphMerger run: graph merger starts" );
      
      long lStartTime, lEndTime;
      lStartTime = System.currentTimeMillis();
      // Any Exception from the merge is wrapped in an OraclePropertyGraphException and kept in
      // m_tSave instead of escaping run. A caller therefore learns of the failure only through
      // m_tSave. Errors that are not Exceptions are not caught here.
      try {
         if( m_bVertex )
            mergeVertex();
         else
            mergeEdge();
      }
      catch( Exception ex ) {
         String msg = "GraphMerger run: hit exception";
         m_tSave = new OraclePropertyGraphException( msg, ex );
      }
      lEndTime = System.currentTimeMillis();
      long duration; 
      // Integer division truncates to whole seconds; for example, 2500 ms logs as 2.
      duration = (lEndTime-lStartTime)/1000;
      
      if( ms_log.isDebugEnabled() ) ms_log.debug("GraphMerger duration: " + duration + " seconds" );
      
   }
   
   /**
    * Fills a vertex work table, unescapes it into a second work table, and merges or loads that
    * table into the graph's vertex table. The finally block drops the work tables and deletes
    * temporary files whether the method returns early, finishes or throws. SQL, IO and interrupt
    * exceptions are logged at debug level and rethrown for run to capture.
    */
   private void mergeVertex() 
     throws SQLException, IOException, InterruptedException 
   {
      long lStartTime = System.currentTimeMillis();
      if( ms_log.isDebugEnabled() ) ms_log.debug( "mergeVertex: merging starts" );
      
      // The DOP sets the number of loader threads and connections, the parallel hint in the count
      // queries, and the partition value passed to the merge.
      int iDop = m_opgdlconfig.getDOP();
      String szDirOrSqlldrPath = m_opgdlconfig.getDirOrSqlldrPath();
      OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag = m_opgdlconfig.getSplitterFlag();
      String szOptions = m_opgdlconfig.getOptions();
      boolean bRebuildIndex = m_opgdlconfig.rebuildIndex();
      
      String szVertexTabName = m_opg.getVertexTabName();
      
      String szCtlFileName = null, szLogVertexFileName = null, szBadVertexFileName = null, szDiscardVertexFileName=null;
      // These arrays are sized by the DOP but filled only on the SQLLOADER path, so that the
      // finally block can delete each file's log, bad and discard outputs.
      String[] saLogFiles = new String[iDop];
      String[] saBadFiles = new String[iDop];
      String[] saDiscardFiles = new String[iDop];
      
      // Flat files, the control file and the SQL*Loader outputs all live under this directory.
      String szWorkDir = Parameters.getInstance().getTmpWorkDir();
        
      //remove work tables
      // EXTERNALTABLE will create a work table of name szVertexWorkTabName
      
      String szVertexWorkTabName = null;
      String szUnescapedVertexWorkTabName = null;
      
      // Each load path uses its own name prefix for the work tables. Only the external-table path
      // names its single log and bad file after the work table here; the SQLLOADER path names them
      // per input file later.
      if( OraclePropertyGraphDataLoader.MERGER_TYPE.EXTERNALTABLE.equals(m_mergerFlag) )
      {
         szVertexWorkTabName = getTmpWorkTabName(m_opg, m_opg.getGraphName(), "$TWDLEV" ); 
         szUnescapedVertexWorkTabName = getTmpWorkTabName(m_opg, m_opg.getGraphName(), "$TWDLEVU" ); 
         
         szLogVertexFileName = getOSFriendlyName(szVertexWorkTabName+".log" );
         szBadVertexFileName = getOSFriendlyName(szVertexWorkTabName+".bad" );
      }
      else // SQLLOADER and JDBCLOADER
      {
         szVertexWorkTabName = getTmpWorkTabName(m_opg, m_opg.getGraphName(), "$TWDLTV" );
         szUnescapedVertexWorkTabName = getTmpWorkTabName(m_opg, m_opg.getGraphName(), "$TWDLTVU" );
      }
      
      long lCreateTabStartTime = 0, lCreateTabEndTime = 0, lUnescapeTabStartTime = 0, lUnescapeTabEndTime = 0;
      long lMergeTabStartTime = 0, lMergeTabEndTime;
      
      ResultSet rs = null;
      
      try {
        // 1. load data into vertex work table szVertexWorkTabName
        // 1.1 remove old tmp table
        
        dropTable(m_opg, szVertexWorkTabName);
      
        // 1.2 load data into table
        lCreateTabStartTime = System.currentTimeMillis();
        
        if( OraclePropertyGraphDataLoader.MERGER_TYPE.EXTERNALTABLE.equals(m_mergerFlag) )
        {
          // Creates an external table over the flat files in the given directory, so the data is
          // read in place rather than inserted.
          createExVertexTable(m_opg, szVertexWorkTabName, szDirOrSqlldrPath, saFlatFileNames, szLogVertexFileName, szBadVertexFileName);
          // May throw SQLException
        }
        else if( OraclePropertyGraphDataLoader.MERGER_TYPE.SQLLOADER.equals(m_mergerFlag) )
        {
          // Creates the empty table that the SQLLoader threads insert into.
          createTmpVertexTable(m_opg, szVertexWorkTabName);
        
          // generate CTL file
          szCtlFileName = szWorkDir +"/"+ getOSFriendlyName(szVertexWorkTabName+".ctl" );
          // One control file, shared by every loader thread, describes the vertex work table
          // layout.
          generateCtlFile(szCtlFileName, szVertexWorkTabName, /* bVertex */ true);
          // Each loader takes exactly one file, so four files need a DOP of 4. This check runs
          // after the table and control file exist, so a mismatch still leaves them for the
          // finally block to clean up.
          if( saFlatFileNames.length != iDop )
            throw new IllegalArgumentException( "mergeVertex: invalid dop; it should be equal to number of vertex flat files" );
          
          SQLLoader sqlldrs[] = new SQLLoader[iDop];
          Thread sqlldrThreads[] = new Thread[iDop];
          String szInFileName = null, szInFileNameWOExt = null;
          int idx = -1;
          for( int i=0; i<iDop; i++ )
          {
            szInFileName = szWorkDir +"/"+ saFlatFileNames[i];
            // The file name must contain a dot. Without one, idx is -1 and substring throws. For
            // example, "v0.dat" yields a stem of workDir/v0, from which v0.log, v0.bad and v0.dis
            // are derived through getOSFriendlyName.
            idx = szInFileName.lastIndexOf(".");
            szInFileNameWOExt = szInFileName.substring(0, idx);
            
            szLogVertexFileName = getOSFriendlyName( szInFileNameWOExt + ".log" );
            // Per-file output names are kept so the finally block can delete them.
            saLogFiles[i] = szLogVertexFileName;
            
            szBadVertexFileName = getOSFriendlyName( szInFileNameWOExt + ".bad" );
            saBadFiles[i] = szBadVertexFileName;
            
            szDiscardVertexFileName = getOSFriendlyName( szInFileNameWOExt + ".dis" );
            saDiscardFiles[i] = szDiscardVertexFileName;
            
            sqlldrs[i] = new SQLLoader( szDirOrSqlldrPath, szUser, szPassword, szDbId, 
                                        szCtlFileName, szInFileName, szLogVertexFileName, szBadVertexFileName, szDiscardVertexFileName );
            // Every thread is started before any join, so all files load at the same time.
            sqlldrThreads[i] = new Thread(sqlldrs[i]);
            sqlldrThreads[i].start();
          }
          // All threads are joined before any status is read, so no loader is still running when
          // the results are checked.
          for( int i=0; i<iDop; i++ )
          {
            sqlldrThreads[i].join();
          }
          
          // Only the first loader that reports an exception with a non-null throwable is recorded;
          // any later failures are not kept.
          for( int i=0; i<iDop; i++ )
          {
            if( sqlldrs[i].encounterException())
            {
              Throwable t = sqlldrs[i].getExceptionEncountered();
              if( t != null ){
                m_tSave = t;
                break;
              }
            }
          }
        }
        else if( OraclePropertyGraphDataLoader.MERGER_TYPE.JDBC.equals(m_mergerFlag) )
        {
          // Creates the empty table that the JDBCLoader threads insert into through their prepared
          // statements.
          createTmpVertexTable(m_opg, szVertexWorkTabName);
          
          // Load from flat files or streams, one loader thread per connection
          Connection[] connections = new Connection[iDop];
          // Index i of each array belongs to the same slot: connection, statement, loader and
          // thread.
          OraclePreparedStatement pss[] = new OraclePreparedStatement[ iDop ];
          JDBCLoader[] jdbcs = new JDBCLoader[iDop];
          Thread[] jdbcThreads = new Thread[iDop];
          
          try{
            
            for( int i=0; i<iDop; i++ )
            {
              // Each slot gets its own cloned connection, so its inserts form a separate
              // transaction that the finally block commits or rolls back after all threads finish.
              connections[i] = m_opg.getOracle().cloneConnection();
              
              // The column order fixes the bind positions: 1 vid, 2 k, 3 t, 4 v, 5 vn, 6 vt, 7 vl.
              String szInsertStmt = "\n   insert into " + szVertexWorkTabName +
                                 "\n   (vid, k, t, v, vn, vt, vl) " +
                                 "\n   values(?, ?, ?, ?, ?, ?, ?)";
              PreparedStatement ps = connections[i].prepareStatement( szInsertStmt );
              pss[i] = (OraclePreparedStatement)ps;
              // Positions 2, 4 and 7 (k, v and vl) are bound as national character data so that
              // non-ASCII text keeps its characters. The other positions use the default form.
              pss[i].setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
              pss[i].setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
              pss[i].setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);   //UTF8 should not affect ASCII data
                     
              //load into vertex work table
              ms_log.debug( "mergeVertex: create a new JDBCLoader" );
              // Loader i gets flat file i under the work directory, and stream isa[i] when streams
              // were supplied. The boolean argument is true only for the PIPEDSTREAM splitter.
              jdbcs[i] = new JDBCLoader( i, m_opgdlconfig, m_opg,
                                         pss[i], 
                                         szWorkDir +"/"+ saFlatFileNames[i], isa == null ? null : isa[i],
                                         (OraclePropertyGraphDataLoader.SPLITTER_TYPE.PIPEDSTREAM).equals(splitterFlag),
                                         /*bVertex*/true, szInsertStmt );
              jdbcThreads[i] = new Thread( jdbcs[i] );
              ms_log.debug( "mergeVertex: start the new JDBCLoader" );
              // Threads start inside the loop, so one slot may already be inserting while the next
              // connection is still being cloned.
              jdbcThreads[i].start();
            } // end of iDop
            ms_log.debug( "mergeVertex: wait for all JDBCLoader to join" );
            for( int i=0; i<iDop; i++ )
            {
              // Waits for every loader before the status check and before the commit or rollback
              // in the finally block.
              jdbcThreads[i].join();
            }
            
            //check return status
            for( int i=0; i<iDop; i++ )
            {
              // Keeps the first non-null loader exception; this mirrors the SQLLOADER status
              // check.
              if( jdbcs[i].encounterException())
              {
                Throwable t = jdbcs[i].getExceptionEncountered();
                if( t != null ){
                  m_tSave = t;
                  break;
                }
              }
            }
          }
          finally{
            // Runs even if cloning or preparing failed partway through the loop. Slots that were
            // never reached hold null connections, which the null check skips.
            for( int i=0; i<iDop; i++ ) 
            {
              OracleElementIteratorImpl.quietlyCloseStmt( pss[i] );
              if( connections[i] != null )
              {
                try{
                  // The decision is shared by all slots: one failed loader, or a failed task,
                  // rolls back every connection, so the work table gets all rows or none from this
                  // path. A commit or rollback error is only logged and is not added to m_tSave.
                  if ( m_tSave != null || isDbTaskFailed() ){
                    connections[i].rollback();
                    ms_log.debug( "mergeVertex: exception found when loading, rollback connection i "+i );
                  }
                  else{
                    connections[i].commit();
                    ms_log.debug( "MergeVertex: connections i commit "+i );
                  }
                }
                catch( Throwable t ){
                  ms_log.warn( "MergeVertex: exception in commit connection ", t );
                }
                finally{
                  // Close is attempted even when commit or rollback threw, so no cloned connection
                  // stays open.
                  try{
                    connections[i].close();
                    ms_log.debug( "MergeVertex: connections i close "+i );
                  }
                  catch( Throwable t ){
                    ms_log.warn( "MergeVertex: exception in close connection ", t );
                  }
                }
              }
            }
          }
        } // end of JDBCLOADER
        
        else
            throw new IllegalArgumentException( "mergeVertex: iMergerFlag has to be: EXTERNALTABLE, SQLLOADER, or JDBC" );
        
        // A loader failure recorded in m_tSave stops here; the finally block still cleans up.
        if( m_tSave != null )
          return;
        
        // The timing for the load phase stops here; phases that never run keep their zero start
        // and end times, so they log as 0 seconds.
        lCreateTabEndTime = System.currentTimeMillis();
      
        // 2. unescape
        if( !isDbTaskFailed() )
        {
          lUnescapeTabStartTime = System.currentTimeMillis();
          // Builds the unescaped work table from the loaded one, passing the DOP as the partition
          // value. This step is skipped when the task has already been marked failed.
          copyVertexTab( m_opg, szVertexWorkTabName, szUnescapedVertexWorkTabName, iDop, true, false );
          lUnescapeTabEndTime = System.currentTimeMillis();
        }
      
        // 3. commit table
        if( !isDbTaskFailed() )
          commit(m_opg);
      
        //4. merge into main table
        boolean bOverlap = true;
        // A comma is prepended and the text uppercased before the substring search, so
        // "dop=4,Overlap=f" becomes ",DOP=4,OVERLAP=F" and matches. A null option string becomes
        // ",null" and matches nothing. If the option is absent, isOverlap asks the database
        // instead.
        if( ("," + szOptions).toUpperCase().indexOf("OVERLAP=F") >= 0 )
        {
          bOverlap = false;
        }
        else
        {
          // Compares the graph vertex table with the unescaped work table; true leads to the merge
          // path below, false to the plain load.
          bOverlap = isOverlap( m_opg, szVertexTabName, szUnescapedVertexWorkTabName );
        }
        ms_log.debug( "mergeVertex: bOverlap = "+bOverlap );
      
        // 4.1 check size of vertex_tmp table
        //   vertex_tmp table table row <=0
        int iNewRows = 0;
        try
        {
          // Counts the new rows with a parallel hint equal to the DOP.
          rs = m_opg.getOracle().executeQuery( "Select /*+ parallel("+iDop+") */ count(1) from " + szUnescapedVertexWorkTabName.toUpperCase());
          if( rs.next() )
          {
            iNewRows = (rs.getInt(1));
          }
          ms_log.debug( "mergeVertex: iNewRows = ", iNewRows );
          
          // An empty work table returns early, skipping the merge and the final commit; the outer
          // finally block still drops the tables and deletes the files. The inner finally closes
          // rs, so the outer close later acts on a closed ResultSet, which JDBC treats as a no-op.
          if( iNewRows == 0 ) 
          {
            ms_log.debug( "mergeVertex: no vertices to be merged, return." );
            return;
          }
        }
        finally{
          OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
        }

        // 4.2 check relative threshold between above new_count and main table row
        int iOldRows = 0;
        // This ResultSet is not closed here; the outer finally block closes it.
        rs = m_opg.getOracle().executeQuery( "Select /*+ parallel("+iDop+") */ count(1) from " + szVertexTabName.toUpperCase() );
        if( rs.next() ) 
           iOldRows = (rs.getInt(1));
        ms_log.debug( "mergeVertex: iOldRows = ", iOldRows );
      
        double dRelThreshold = Parameters.getInstance().getRelThreshold();
        int iAbsThreshold = Parameters.getInstance().getAbsThreshold();
      
        double fRatio = 0;
        // For an empty graph table, the ratio is set to the relative threshold. The ratio test is
        // then false, and the small/large decision rests on the absolute count alone.
        if( iOldRows == 0 )
          fRatio = dRelThreshold;
        else
          fRatio = ((double)iNewRows)*1.0 / ((double)iOldRows) * 1.0;
        ms_log.debug( "mergeVertex: fRatio = ", fRatio );
      
        // here we decide small or big load
        boolean bSmall = (fRatio < dRelThreshold) || (iNewRows < iAbsThreshold);
        ms_log.debug( "mergeVertex: bSmall = "+bSmall );

        //merge to vertex table
        lMergeTabStartTime = System.currentTimeMillis();
        // When overlap is possible, the merge path is used, which also removes duplicate rows
        // after merging. Otherwise, the rows are loaded from the work table without matching
        // existing ones.
        if( bOverlap )
          mergeFromExistingVertexWorkTab( m_opg, szUnescapedVertexWorkTabName, /*bEscaped*/false, /*bPopulateV*/true, 
                                          /*iVertexTabPartRangeVal*/ iDop, bRebuildIndex, szOptions );
        else
          loadFromExistingVertexWorkTab( m_opg, szUnescapedVertexWorkTabName, /*bEscaped*/false, /*bPopulateV*/true, 
                                         /*iVertexTabPartRangeVal*/ iDop, bRebuildIndex, szOptions );
        lMergeTabEndTime = System.currentTimeMillis();
      
        // 5. commit the change
        // after this point, the vertex table is not empty
        commit(m_opg);
      
      }
      catch( SQLException ex )
      {
        // Logged only when debug is on; rethrown so run can wrap and store it.
        if(ms_log.isDebugEnabled())ms_log.error( "mergeVertex: hit SQLException", ex );
        throw ex;
      }
      catch( IOException ex )
      {
        if(ms_log.isDebugEnabled())ms_log.error( "mergeVertex: hit IOException", ex );
        throw ex;
      }
      catch( InterruptedException ex )
      {
        if(ms_log.isDebugEnabled())ms_log.error( "mergeVertex: hit InterruptedException", ex );
        throw ex;
      }
      finally{
        // Cleanup runs on every exit, including the early returns after a loader failure or an
        // empty work table.
        if(rs!=null) rs.close();
        
        // drop work tables
        if( ("," + szOptions).toUpperCase().indexOf("KEEP_WORK_TABS=T") < 0 )
        {
          dropTable(m_opg, szVertexWorkTabName);
          dropTable(m_opg, szUnescapedVertexWorkTabName);
        }
        
        //remove text files
        if( ("," + szOptions).toUpperCase().indexOf("KEEP_TMP_FILES=T") < 0 )
        {
          // The flat files are deleted on every load path unless KEEP_TMP_FILES=T is given.
          for( int i=0; i<iDop; i++ )
            deleteFile( szWorkDir +"/"+ saFlatFileNames[i] );
          
          if( OraclePropertyGraphDataLoader.MERGER_TYPE.EXTERNALTABLE.equals(m_mergerFlag) )
          {
            // The external table's log and bad files are looked for under /tmp, not under the
            // configured directory.
            String szDBDirPath = "/tmp";
            deleteFile( szDBDirPath + "/" + szLogVertexFileName );
            deleteFile( szDBDirPath + "/" + szBadVertexFileName );
          }
          if( OraclePropertyGraphDataLoader.MERGER_TYPE.SQLLOADER.equals( m_mergerFlag ) )
          {
            // Removes the shared control file and each input file's log, bad and discard files
            // recorded during the SQLLOADER launch.
            deleteFile( szCtlFileName );
            
            for( int i=0; i<iDop; i++ )
            {
              deleteFile( saLogFiles[i] );
              deleteFile( saBadFiles[i] );
              deleteFile( saDiscardFiles[i] );
            }
          }
        }
      }
      // Reports the total time and each phase in whole seconds.
      long lEndTime = System.currentTimeMillis();
      ms_log.info( "mergeVertex duration: total " + (lEndTime-lStartTime)/1000 + ", " + 
                   "load vertex work table " + (lCreateTabEndTime-lCreateTabStartTime)/1000 + ", "+
                   "unescape vertex work table " + (lUnescapeTabEndTime-lUnescapeTabStartTime)/1000 + ", "+
                   "merge with graph vertex table " + (lMergeTabEndTime-lMergeTabStartTime)/1000 + " seconds" );
   }

   /**
    * Follows the same steps as mergeVertex for edges, with three differences. The insert statement
    * sets no national-character bind forms. The merge into the edge table and the final commit run
    * only while the task has not failed. Failed JDBC slots are rolled back with an error-level
    * log.
    */
   private void mergeEdge() 
   throws SQLException, IOException, InterruptedException
   {
      long lStartTime = System.currentTimeMillis();
      if( ms_log.isDebugEnabled() ) ms_log.debug( "mergeEdge: merging starts" );
      
      // The DOP is also the hash-partition value handed to copyEdgeTab and the partition value
      // handed to the edge merge.
      int iDop = m_opgdlconfig.getDOP();
      String szDirOrSqlldrPath = m_opgdlconfig.getDirOrSqlldrPath();
      OraclePropertyGraphDataLoader.SPLITTER_TYPE splitterFlag = m_opgdlconfig.getSplitterFlag();
      String szOptions = m_opgdlconfig.getOptions();
      boolean bRebuildIndex = m_opgdlconfig.rebuildIndex();

      String szGraphName = m_opg.getGraphName();
      String szEdgeTabName = m_opg.getEdgeTabName();
      
      String szCtlFileName = null, szLogEdgeFileName = null, szBadEdgeFileName = null, szDiscardEdgeFileName=null;
      String[] saLogFiles = new String[iDop];
      String[] saBadFiles = new String[iDop];
      String[] saDiscardFiles = new String[iDop];
      
      String szWorkDir = Parameters.getInstance().getTmpWorkDir();

     // remove work tables
      String szEdgeWorkTabName = null;
      String szUnescapedEdgeWorkTabName = null;
      
      if( OraclePropertyGraphDataLoader.MERGER_TYPE.EXTERNALTABLE.equals( m_mergerFlag ) )
      {
         // The external-table path uses its own prefixes and names a single log and bad file after
         // the work table. The other paths use a separate prefix pair.
         szEdgeWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLEE" );
         szUnescapedEdgeWorkTabName = getTmpWorkTabName(m_opg, szGraphName, "$TWDLEEU" );
         szLogEdgeFileName = getOSFriendlyName(szEdgeWorkTabName+".log" );
         szBadEdgeFileName = getOSFriendlyName(szEdgeWorkTabName+".bad" );
      }
      else // SQLLOADER and JDBCLOADER
      {
         szEdgeWorkTabName = getTmpWorkTabName(m_opg, m_opg.getGraphName(), "$TWDLTE" );
         szUnescapedEdgeWorkTabName = getTmpWorkTabName(m_opg, m_opg.getGraphName(), "$TWDLTEU" );
      }

      long lCreateTabStartTime = 0, lCreateTabEndTime = 0, lUnescapeTabStartTime = 0, lUnescapeTabEndTime = 0;
      long lMergeTabStartTime = 0, lMergeTabEndTime = 0;
      
      ResultSet rs = null;
      try {
        //1. load data into edge temporary table
        
        // 1.1 remove old tmp table
        dropTable( m_opg, szEdgeWorkTabName );
        
        // 1.2 load data into table
        lCreateTabStartTime = System.currentTimeMillis();
        // Picks how the edge work table is filled; a flag not among the three listed throws
        // IllegalArgumentException.
        if( OraclePropertyGraphDataLoader.MERGER_TYPE.EXTERNALTABLE.equals( m_mergerFlag ) )
        {
          // Creates an external table over the flat files, so no rows are inserted through the
          // client.
          createExEdgeTable(m_opg, szEdgeWorkTabName, szDirOrSqlldrPath, saFlatFileNames, szLogEdgeFileName, szBadEdgeFileName);
          // May throw SQLException
        }
        else if( OraclePropertyGraphDataLoader.MERGER_TYPE.SQLLOADER.equals( m_mergerFlag ) )
        {
          // Creates the empty table that the SQLLoader threads fill, then writes one control file
          // describing the edge layout.
          createTmpEdgeTable(m_opg, szEdgeWorkTabName);
          
          // generate CTL file
          szCtlFileName = szWorkDir +"/"+ getOSFriendlyName(szEdgeWorkTabName+".ctl" );
          generateCtlFile(szCtlFileName, szEdgeWorkTabName, /* bVertex */ false);
          // One flat file per loader thread; a count that differs from the DOP aborts after the
          // table and control file exist, and cleanup still runs.
          if( saFlatFileNames.length != iDop )
            throw new IllegalArgumentException( "mergeEdge: invalid dop; it should be equal to number of edge flat files" );
          
          SQLLoader[] sqlldrs = new SQLLoader[iDop];
          Thread[] sqlldrThreads = new Thread[iDop];
          String szInFileName = null, szInFileNameWOExt = null;
          int idx = -1;
          for( int i=0; i<iDop; i++ )
          {
            szInFileName = szWorkDir +"/"+ saFlatFileNames[i];
            // A file name without a dot leaves idx at -1, and substring throws. "e1.dat" produces
            // e1.log, e1.bad and e1.dis next to it.
            idx = szInFileName.lastIndexOf(".");
            szInFileNameWOExt = szInFileName.substring(0, idx);
            
            szLogEdgeFileName = getOSFriendlyName( szInFileNameWOExt + ".log" );
            saLogFiles[i] = szLogEdgeFileName;
            
            szBadEdgeFileName = getOSFriendlyName( szInFileNameWOExt + ".bad" );
            saBadFiles[i] = szBadEdgeFileName;
            
            szDiscardEdgeFileName = getOSFriendlyName( szInFileNameWOExt + ".dis" );
            saDiscardFiles[i] = szDiscardEdgeFileName;
            
            // Each SQLLoader gets the same control file and its own input and output files.
            sqlldrs[i] = new SQLLoader( szDirOrSqlldrPath, szUser, szPassword, szDbId,
                                        szCtlFileName, szInFileName, szLogEdgeFileName, szBadEdgeFileName, szDiscardEdgeFileName );
            sqlldrThreads[i] = new Thread(sqlldrs[i]);
            sqlldrThreads[i].start();
          }
          for( int i=0; i<iDop; i++ )
          {
            sqlldrThreads[i].join();
          }
          
          // After every thread is joined, the first loader with a non-null exception is stored in
          // m_tSave.
          for( int i=0; i<iDop; i++ )
          {
            if( sqlldrs[i].encounterException())
            {
              Throwable t = sqlldrs[i].getExceptionEncountered();
              if( t != null ){
                m_tSave = t;
                break;
              }
            }
          }
        }
        else if( OraclePropertyGraphDataLoader.MERGER_TYPE.JDBC.equals( m_mergerFlag ) )
        {
          // Creates the empty edge work table for the JDBC inserts.
          createTmpEdgeTable(m_opg, szEdgeWorkTabName);
          
          // Load from flat files or streams, one loader thread per connection
          Connection[] connections = new Connection[iDop];
          OraclePreparedStatement[] pss = new OraclePreparedStatement[ iDop ];
          JDBCLoader[] jdbcs = new JDBCLoader[iDop];
          Thread[] jdbcThreads = new Thread[iDop];
          
          try {
            for( int i=0; i<iDop; i++ )
            {
              // One cloned connection per slot keeps each loader's inserts in its own transaction.
              connections[i] = m_opg.getOracle().cloneConnection();
              
              // Bind positions follow this column list: 1 eid, 2 svid, 3 dvid, 4 el, 5 k, 6 t, 7
              // v, 8 vn, 9 vt.
              String szInsertStmt = "\n   insert into " + szEdgeWorkTabName +
                                 "\n   (eid, svid, dvid, el, k, t, v, vn, vt) " +
                                 "\n   values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
              PreparedStatement ps = 
                  connections[i].prepareStatement( szInsertStmt );
              // Unlike the vertex path, no positions are switched to national-character form, so
              // every bind uses the default form.
              pss[i] = (OraclePreparedStatement)ps;
        
              //load into edge work table
              ms_log.debug( "mergeEdge: create a new JDBCLoader" );
              // Loader i reads flat file i, or stream isa[i] when streams exist, and is told it
              // handles edges.
              jdbcs[i] = new JDBCLoader( i, m_opgdlconfig, m_opg,
                                         pss[i], 
                                         szWorkDir +"/"+ saFlatFileNames[i], isa == null ? null : isa[i],
                                         (OraclePropertyGraphDataLoader.SPLITTER_TYPE.PIPEDSTREAM).equals(splitterFlag),
                                         /*bVertex*/false, szInsertStmt );
              jdbcThreads[i] = new Thread( jdbcs[i] );
              ms_log.debug( "mergeEdge: start the new JDBCLoader" );
              jdbcThreads[i].start();
            } // end of iDop
            ms_log.debug( "mergeEdge: wait for all JDBCLoader to join" );
            
            // Joins every loader before any status is read.
            for( int i=0; i<iDop; i++ )
              jdbcThreads[i].join();
            
            //check return status
            for( int i=0; i<iDop; i++ )
            {
              // Records the first loader failure that carries a throwable.
              if( jdbcs[i].encounterException())
              {
                Throwable t = jdbcs[i].getExceptionEncountered();
                if( t != null ){
                  m_tSave = t;
                  break;
                }
              }
            }
          }
          finally{
            // Closes each statement and settles each connection, skipping slots where cloning
            // never happened.
            for( int i=0; i<iDop; i++ )
            {
              OracleElementIteratorImpl.quietlyCloseStmt( pss[i] );
              if( connections[i] != null )
              {
                try{
                  // Every connection commits only when no loader failed and the task is not marked
                  // failed; otherwise all roll back. Errors from commit or rollback are logged,
                  // not rethrown.
                  if( m_tSave == null && !isDbTaskFailed() ){
                    connections[i].commit();
                    ms_log.debug( "loadEdge: connections i commit "+i );
                  }
                  else{
                    connections[i].rollback();
                    ms_log.error( "loadEdge: exception found during loading, rollback connection i "+i );
                  }
                }
                catch( Throwable t ){
                  ms_log.warn( "loadEdge: exception in commit connection ", t );
                }
                finally{
                  // Close is attempted whatever happened to the commit or rollback.
                  try{
                    connections[i].close();
                    ms_log.debug( "loadEdge: connections i close "+i );
                  }
                  catch( Throwable t ){
                    ms_log.warn( "loadEdge: exception in close connection ", t );
                  }
                }
              }
            }
          }
        } // end of JDBCLOADER

        else
            throw new IllegalArgumentException("mergeEdge: iMergerFlag has to be: EXTERNALTABLE, SQLLOADER, or JDBC" );
        // A loader failure recorded in m_tSave stops here; the finally block still cleans up.
        if( m_tSave != null )
          return;
        // Reached only when no loader failure was recorded.
        lCreateTabEndTime = System.currentTimeMillis(); 
        
        //2. unescape the edge work table to create unescaped edge work table
        if( !isDbTaskFailed() )
        {
          lUnescapeTabStartTime = System.currentTimeMillis();
          // Produces the unescaped edge work table from the loaded one; skipped when the task is
          // already marked failed.
          copyEdgeTab( m_opg, szEdgeWorkTabName, szUnescapedEdgeWorkTabName, 
                       /*iEdgeTabHashPartVal*/ iDop, true, false );
          lUnescapeTabEndTime = System.currentTimeMillis();
        }
        
        //3. commit table
        if( !isDbTaskFailed() )
          commit(m_opg);
        
        //4. merge into main table
        boolean bOverlap = true;
        // Same option check as for vertices: ",OVERLAP=F" anywhere in the uppercased,
        // comma-prefixed options skips the database overlap test.
        if( ("," + szOptions).toUpperCase().indexOf("OVERLAP=F") >= 0 )
        {
          bOverlap = false;
        }
        else
        {
          // Checks whether the new edges may collide with rows already in the graph edge table.
          bOverlap = isOverlap( m_opg, szEdgeTabName, szUnescapedEdgeWorkTabName );
        }
        ms_log.debug( "mergeEdge: bOverlap = "+bOverlap );

        //4.1 check size of edge_tmp table
        int iNewRows = 0;
        try
        {
          // Counts new edges; the inner finally closes this ResultSet whether or not the method
          // returns here.
          rs = m_opg.getOracle().executeQuery( "Select /*+ parallel("+iDop+") */ count(1) from " + szUnescapedEdgeWorkTabName.toUpperCase());
          if( rs.next() )
            iNewRows = (rs.getInt(1));
          ms_log.debug( "mergeEdge: iNewRows = ", iNewRows );
          
          // No new edges means no merge and no final commit; the tables and files are still
          // cleaned up by the outer finally.
          if( iNewRows == 0 ) 
          {
            ms_log.debug( "mergeEdge: no edges to be merged, return." );
            return;
          }
        }
        finally{
          OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
        }

        //4.2 check relative threshold between above new_count and main table row
        int iOldRows = 0;
        // Counts the existing edges, for the ratio below; the outer finally closes this ResultSet.
        rs = m_opg.getOracle().executeQuery( "Select /*+ parallel("+iDop+") */ count(1) from " + szEdgeTabName.toUpperCase() );
        if( rs.next() ) 
           iOldRows = (rs.getInt(1));
        ms_log.debug( "mergeEdge: iOldRows = ", iOldRows );
      
        double dRelThreshold = Parameters.getInstance().getRelThreshold();
        int iAbsThreshold = Parameters.getInstance().getAbsThreshold();
      
        double fRatio = 0;
        // An empty edge table gives a ratio equal to the relative threshold, so only the absolute
        // threshold can make the load small.
        if( iOldRows == 0 )
          fRatio = dRelThreshold;
        else
          fRatio = ((double)iNewRows)*1.0 / ((double) iOldRows) * 1.0;
        ms_log.debug( "mergeEdge: fRatio = ", fRatio );
        
        // For example, 300 new edges against 6000 existing gives 0.05; with a relative threshold
        // of 0.1 the load is small whatever the absolute threshold.
        boolean bSmall = (fRatio < dRelThreshold) || (iNewRows < iAbsThreshold);
        ms_log.debug( "mergeEdge: bSmall = "+bSmall );
      
        //merge into edge table
        lMergeTabStartTime = System.currentTimeMillis();
        // The merge runs only while the task is not marked failed; bOverlap picks
        // merge-with-matching or plain load.
        if( !isDbTaskFailed() )
        {
          if( bOverlap ){
            mergeFromExistingEdgeWorkTab( m_opg, szUnescapedEdgeWorkTabName, /*bEscaped*/false, 
                                          /*bPopulateV*/true, /*iEdgeTabPartRangeVal*/ iDop, bRebuildIndex, szOptions );
          }
          else{
            loadFromExistingEdgeWorkTab( m_opg, szUnescapedEdgeWorkTabName, /*bEscaped*/false, 
                                          /*bPopulateV*/true, /*iEdgeTabPartRangeVal*/ iDop, bRebuildIndex, szOptions );
          }
        }
        lMergeTabEndTime = System.currentTimeMillis();
        
        // The final commit is also skipped for a failed task, leaving the merge uncommitted on the
        // graph's connection.
        if( !isDbTaskFailed() )
          commit(m_opg);
        
      }
      catch( SQLException ex )
      {
        // Debug-gated logging; the exception is rethrown so run stores it in m_tSave.
        if(ms_log.isDebugEnabled())ms_log.error( "mergeEdge: hit SQLException", ex );
        throw ex;
      }
      catch( IOException ex )
      {
        if(ms_log.isDebugEnabled())ms_log.error( "mergeEdge: hit IOException", ex );
        throw ex;
      }
      catch( InterruptedException ex )
      {
        if(ms_log.isDebugEnabled())ms_log.error( "mergeEdge: hit InterruptedException", ex );
        throw ex;
      }
      finally{
        // Cleanup runs on every exit, as in mergeVertex.
        if(rs!=null) rs.close();
        
        // drop work tables
        if( ("," + szOptions).toUpperCase().indexOf("KEEP_WORK_TABS=T") < 0 )
        {
          dropTable( m_opg, szEdgeWorkTabName );
          dropTable( m_opg, szUnescapedEdgeWorkTabName );
        }
        
        //remove text files
        if( ("," + szOptions).toUpperCase().indexOf("KEEP_TMP_FILES=T") < 0 )
        {
          // Flat files are removed for every load path unless KEEP_TMP_FILES=T is set.
          for( int i=0; i<iDop; i++ )
            deleteFile(szWorkDir +"/"+ saFlatFileNames[i]);
          
          if( OraclePropertyGraphDataLoader.MERGER_TYPE.EXTERNALTABLE.equals( m_mergerFlag ) )
          {
            // The external-table log and bad files are deleted from /tmp.
            String szGPDirPath = "/tmp";
            deleteFile(szGPDirPath + "/" + szLogEdgeFileName);
            deleteFile(szGPDirPath + "/" + szBadEdgeFileName);
          }
          
          if( OraclePropertyGraphDataLoader.MERGER_TYPE.SQLLOADER.equals( m_mergerFlag ) )
          {
            // Removes the control file and each input file's SQL*Loader outputs.
            deleteFile( szCtlFileName );
            
            for( int i=0; i<iDop; i++ )
            {
              deleteFile( saLogFiles[i] );
              deleteFile( saBadFiles[i] );
              deleteFile( saDiscardFiles[i] );
            }
          }
        }
      }
      // Logs total and per-phase durations in whole seconds.
      long lEndTime = System.currentTimeMillis();
      ms_log.info( "mergeEdge duration: total " + (lEndTime-lStartTime)/1000 + ", " + 
                   "load edge work table " + (lCreateTabEndTime-lCreateTabStartTime)/1000 + ", "+
                   "unescape edge work table " + (lUnescapeTabEndTime-lUnescapeTabStartTime)/1000 + ", "+
                   "merge with graph edge table " + (lMergeTabEndTime-lMergeTabStartTime)/1000 + " seconds" );
   }
   
   /* Merge from existing vertex work table into the graph vertex table
    * @param pg                        pg instance to get DB connection
    * @param szVertexWorkTabName       existing vertex work table name
    * @param bEscaped                  indicating if work table data is escaped or not
    * @param bPopulateV                need to populate V for new attribute inserted
    * @param iVertexTabPartRangeVal    vertex table partition/range values (DOP)
    * @param szOptions                 options
    */
   private void mergeFromExistingVertexWorkTab( OraclePropertyGraph pg, String szVertexWorkTabName, boolean bEscaped, 
                                                boolean bPopulateV, int iVertexTabPartRangeVal, boolean bRebuildIndex,
                                                String szOptions )
   throws SQLException
   {
      // Disables indexes and constraints when a rebuild is requested, then turns on parallel DML
      // and DDL and merges the work table into the graph vertex table. After a commit, it removes
      // duplicate rows serially only if a row with key ' ' exists. Finally it rebuilds what was
      // disabled and commits.
      long lStartTime = System.currentTimeMillis();
      if(ms_log.isDebugEnabled())ms_log.debug( "mergeFromExistingVertexWorkTab: merging starts" );
      long lDisableIdxStartTime = System.currentTimeMillis();
      // Empty lists stand in when no rebuild is requested; the rebuild step is then skipped
      // entirely.
      List<String> slIdxes = new LinkedList<String>();
      List<String> slConstraints = new LinkedList<String>();
      if( bRebuildIndex )
      {
         // The returned names are kept so the same indexes and constraints can be rebuilt after
         // the merge.
         slIdxes = pg.disableVertexTableIndices();  //temporary disable
         slConstraints = pg.disableVertexTableConstraints(); //temporary disable
      }
      long lDisableIdxEndTime = System.currentTimeMillis();
      
      // Turn on parallel merge
      handlePDML( pg, /*iDop*/iVertexTabPartRangeVal, szOptions );
      //PDDL
      handlePDDL( pg, /*iDop*/iVertexTabPartRangeVal, szOptions );
      
      final String szVertexTabName = pg.getVertexTabName();
      
      long lMergeTabStartTime = System.currentTimeMillis();
      // InterruptedException is wrapped in OraclePropertyGraphException so it fits this method's
      // throws clause.
      try{
        //merge from existing vertex work table
        mergeVertexTab( pg, szVertexTabName, szVertexWorkTabName, bEscaped, bPopulateV, iVertexTabPartRangeVal, szOptions );
      }
      catch( InterruptedException ex )
      {
        final String msg = "mergeFromExistingVertexWorkTab: hit InterruptedException";
        throw new OraclePropertyGraphException( msg, ex );
      }
      
      // The merge is committed before duplicate removal starts.
      long lMergeTabEndTime = System.currentTimeMillis();
      
      // 2. commit table
      commit( pg );
      
      // The duplicate scan below runs whether or not anything was merged.
      long lRemoveDupStartTime = System.currentTimeMillis();
      
      // 3. remove duplicates
      ResultSet rs = pg.getOracle().executeQuery("select 1 from "+szVertexTabName+" where k = ' '");
      // Duplicate removal runs only when at least one row has key ' '.
      if( rs.next() )
      {
        // Parallel DML is dropped to a DOP of 1 before removing duplicates, as the existing
        // comment notes about serialization. The finally block restores the parallel setting even
        // if removal throws.
        try{
          PreparedStatement ps = null;
          // Turn off parallel DU, which affect serialize level
          handlePDMLDOP( pg, /*iDop*/1 );
          //remove duplicates
          removeRowsWithDupIDandEmpKey( pg, szVertexTabName, /*bVertexTab*/true );
        }
        finally {
          // This ResultSet is closed only inside this branch.
          if(rs!=null) rs.close();
          
          // 4. commit table
          if( !isDbTaskFailed() )
            commit( pg );
          
          //Turn on parallel DU
          handlePDML( pg, /*iDop*/iVertexTabPartRangeVal, szOptions );
        }
      }
      long lRemoveDupEndTime = System.currentTimeMillis();
      
      //rebuild indexes
      long lRebuildIdxStartTime = System.currentTimeMillis();
      // Rebuilds exactly the indexes and constraints disabled above, using the DOP as the parallel
      // value.
      if( bRebuildIndex )
      {
         pg.rebuildVertexTableIndices( slIdxes, iVertexTabPartRangeVal, null );
         pg.rebuildVertexTableConstraints( slConstraints, iVertexTabPartRangeVal, null );
      }
      long lRebuildIdxEndTime = System.currentTimeMillis();
      
      // The last commit is skipped when the task has been marked failed.
      if( !isDbTaskFailed() )
        commit( pg );
      long lEndTime = System.currentTimeMillis();
      // Reports each phase's duration in whole seconds.
      ms_log.info( "mergeFromExistingVertexWorkTab duration: total " + (lEndTime-lStartTime)/1000 + ", " + 
                   "disable index " + (lDisableIdxEndTime-lDisableIdxStartTime)/1000 + ", "+
                   "merge table " + (lMergeTabEndTime-lMergeTabStartTime)/1000 + ", "+
                   "remove duplicates " + (lRemoveDupEndTime-lRemoveDupStartTime)/1000 + ", "+
                   "rebuild index " + (lRebuildIdxEndTime-lRebuildIdxStartTime)/1000 + " seconds" );
   }
   
   /* Merge from existing edge work table into the graph edge table
    * @param opg                       pg instance to get DB connection
    * @param szEdgeWorkTabName         existing edge work table name
    * @param bEscaped                  indicating if work table data is escaped or not
    * @param bPopulateV                need to populate V for new attribute inserted
    * @param iEdgeTabPartRangeVal      edge table partition/range values (DOP)
    * @param szOptions                 options
    */
   private void mergeFromExistingEdgeWorkTab( OraclePropertyGraph opg, String szEdgeWorkTabName, boolean bEscaped, 
                                              boolean bPopulateV, int iEdgeTabPartRangeVal, boolean bRebuildIndex,
                                              String szOptions )
   throws SQLException
   {
      // Runs the same sequence as the vertex variant, but first rejects work-table data that is
      // inconsistent. Duplicate removal, the index rebuild and the last commit are each also gated
      // on the task not having failed.
      long lStartTime = System.currentTimeMillis();
      if(ms_log.isDebugEnabled())ms_log.debug( "mergeFromExistingEdgeWorkTab: merging starts" );
      
      // Verify data in the existing work table is consistent
      boolean bClean = isEdgeDataClean( opg, szEdgeWorkTabName, iEdgeTabPartRangeVal );
      // The check runs before any index is disabled, so a rejection leaves the edge table
      // untouched. An example of bad data is one edge ID appearing with two different (SVID, DVID)
      // pairs.
      if( !bClean )
      {
         final String msg = "mergeFromExistingEdgeWorkTab: data in edge work table is not clean; " +
                                    "for instance, an edge ID maps to different (SVID, DVID).";
         throw new OraclePropertyGraphException( msg );
      }

      // Index and constraint names are recorded only when a rebuild is requested, so the same set
      // can be restored later.
      long lDisableIdxStartTime = System.currentTimeMillis();
      List<String> slIdxes =  new LinkedList<String>();
      List<String> slConstraints = new LinkedList<String>();
      if( bRebuildIndex )
      {
         slIdxes = opg.disableEdgeTableIndices(); //temporary disable
         slConstraints = opg.disableEdgeTableConstraints(); //temporary disable
      }
      long lDisableIdxEndTime = System.currentTimeMillis();
      
      //Turn on parallel merge
      handlePDML( opg, /*iDop*/iEdgeTabPartRangeVal, szOptions );
      //PDDL
      handlePDDL( opg, /*iDop*/iEdgeTabPartRangeVal, szOptions );

      
      final String szEdgeTabName = opg.getEdgeTabName();
      
      // 2. merge from existing edge work table
      long lMergeTabStartTime = System.currentTimeMillis();
      try{
        // Merges the unescaped edge work table into the graph edge table in parallel; an interrupt
        // is wrapped so it fits the throws clause.
        mergeEdgeTab( opg, szEdgeTabName, szEdgeWorkTabName, bEscaped, bPopulateV, iEdgeTabPartRangeVal, szOptions );
      }
      catch( InterruptedException ex )
      {
        final String msg = "mergeFromExistingEdgeWorkTab: hit InterruptedException";
        throw new OraclePropertyGraphException( msg, ex );
      }
      long lMergeTabEndTime = System.currentTimeMillis();
      
      // 3. commit table
      commit( opg );
      
      long lRemoveDupStartTime = System.currentTimeMillis();
      
      // 4. remove duplicates
      ResultSet rs = opg.getOracle().executeQuery("select 1 from "+szEdgeTabName+" where k = ' '");
      // Duplicate removal is attempted only when at least one edge row has key ' ', and is skipped
      // if the task has failed.
      if( rs.next() )
      {
        try{
          // Turn off PDML, or it will affect serialize level
          handlePDMLDOP( opg, /*iDop*/1 );
          //remove duplicates
          if( !isDbTaskFailed() )
            removeRowsWithDupIDandEmpKey( opg, szEdgeTabName, /*bVertexTab*/false );
        }
        finally {
          // The parallel DML setting is restored and the removal committed even when removal
          // throws.
          if(rs!=null) rs.close();
        
          // 5. commit table
          if( !isDbTaskFailed() )
            commit( opg );
          
          //Turn on parallel merge
          handlePDML( opg, /*iDop*/iEdgeTabPartRangeVal, szOptions );
        }
      }
      long lRemoveDupEndTime = System.currentTimeMillis();
      
      // rebuild indexes
      long lRebuildIdxStartTime = System.currentTimeMillis();
      // When the task has failed, the rebuild is skipped, so the indexes and constraints disabled
      // above stay as left by that step.
      if( bRebuildIndex && !isDbTaskFailed() )
      {
         opg.rebuildEdgeTableIndices( slIdxes, iEdgeTabPartRangeVal, null );
         opg.rebuildEdgeTableConstraints( slConstraints, iEdgeTabPartRangeVal, null );
      }
      long lRebuildIdxEndTime = System.currentTimeMillis();
      
      if( !isDbTaskFailed() ) 
        commit( opg );
      
      long lEndTime = System.currentTimeMillis();
      // Logs the phase timings in whole seconds, as the vertex variant does.
      ms_log.info( "mergeFromExistingEdgeWorkTab duration: total " + (lEndTime-lStartTime)/1000 + ", " + 
                   "disable index " + (lDisableIdxEndTime-lDisableIdxStartTime)/1000 + ", "+
                   "merge table " + (lMergeTabEndTime-lMergeTabStartTime)/1000 + ", "+
                   "remove duplicates " + (lRemoveDupEndTime-lRemoveDupStartTime)/1000 + ", "+
                   "rebuild index " + (lRebuildIdxEndTime-lRebuildIdxStartTime)/1000 + " seconds" );
   }

}

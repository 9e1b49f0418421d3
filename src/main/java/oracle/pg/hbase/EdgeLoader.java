/*
 * Reads comma-separated edge lines from one reader and loads each line as an edge with its
 * key/value data into a property graph, as one of several loader threads that each have their own
 * reader. run counts lines and reports progress to the listener and, when showProgress is set, to
 * a file under /tmp. It passes each line to loadEdgeLine, which parses the ids and label, finds or
 * creates the edge, and hands the remaining fields to OracleDataLoaderUtils.loadKeyValue. A bad
 * line either throws or, when a DataLoaderListener is set and agrees to go on, is counted and
 * skipped. On a failure, run records the exception and closes every reader in the shared array, so
 * the other loaders stop reading too.
 */
package oracle.pg.hbase;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OracleDataLoaderUtils;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * <p>Edge loader to insert rows from delimited text HDFS file to HBase table.</p>
 */
class EdgeLoader implements Runnable, MesgConsts
{
	OraclePropertyGraph m_opg;	
	BufferedReader m_br;
	/**
	 * Readers of all the parallel loaders, this loader's own reader included; run closes each of
	 * them after a failure.
	 */
	BufferedReader[] m_bra;
	FileWriter m_fw = null;
	/**
	 * Index of this loader among the parallel ones; it is passed on in progress reports.
	 */
	int m_id;
	int m_iDop;
	DataLoaderListener m_dll;
	/**
	 * Set together with m_tSave only in run's catch blocks; the caller reads both through
	 * encounterException and getExceptionEncountered once the thread has ended.
	 */
	boolean m_bExceptionEncountered = false;
	Throwable m_tSave = null;
	SimpleLog ms_log = SimpleLog.getLog(EdgeLoader.class);
	private OracleDataLoaderConfig m_config;
	/**
	 * When true, the vertex lookups in loadEdgeLine don't create missing vertices, so an edge that
	 * names a vertex that isn't found becomes a ghost-vertex error instead.
	 */
	private boolean m_bSkipGhostVertices;
	
	public boolean encounterException()
	{
		return m_bExceptionEncountered;
	}
	
	public Throwable getExceptionEncountered()
	{
		return m_tSave;
	}
	
	/**
	 * <p>Constructor.</p>
	 * @param id unique id for process assignment
	 * @param opg OraclePropertyGraph instance subclass
	 * @param br BufferedReader stream
	 * @param bra array of all loaders' BufferedReaders
	 * @param config OracleDataLoaderConfig description 
	 */

	public EdgeLoader(int id, OraclePropertyGraph opg, BufferedReader br, BufferedReader[] bra, OracleDataLoaderConfig config)
	{
		// The DOP, the listener and the ghost-vertex flag are copied here, while the batch size
		// for speed reports is read from m_config on every line.
		m_opg = opg;
		m_br = br;
		m_bra = bra;
		m_id = id;
		m_iDop = config.getDOP();
		m_dll = config.getDataLoaderListener();
		m_config = config;
		m_bSkipGhostVertices = config.isSkipGhostVerticesOn();
	}
	
	/**
	 * <p>Override the Runnable.run method.</p>
	 */
	public void run()
	{
		if(ms_log.isDebugEnabled())
		{
			ms_log.debug("EdgeLoader run: edge loader starts");
		}
		//initial setup, get parameters
		if(Parameters.getInstance().showProgress()){
			// The speed file name holds the graph name and the start time; any failure to open it
			// is ignored and leaves m_fw null.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			try{
				m_fw = new FileWriter("/tmp/load_edge_"+m_opg.getGraphName()+"_ts_"+ sdf.format(Calendar.getInstance().getTime()) );
			}catch(Throwable th){}
    	}
        
		// define vars
		long lStartTime = System.currentTimeMillis();
		long lWindowStartTime = lStartTime, lWindowCount = 1;
		
		try
		{
            final String delimiter = ",";
            // Passed on to loadKeyValue, which uses it as the token for an empty key.
            final String emptyKey = OraclePropertyGraphUtils.unescape("%20");  // Token for empty key
            // A one-element array, so that loadEdgeLine and loadKeyValue can add to one shared
            // error count; the listener always gets the running total.
            final long[] lErrors = new long[1]; lErrors[0]=0; //Total errors seen so far 
            
            long lLine = 1;
            String line = null;
            while ((line = m_br.readLine()) != null)
            {
            	if( (m_dll != null) && ((lLine % m_dll.reportProgressFrequency()) == 0))
            	{
            		m_dll.progressTo(lLine, "EdgeLoader run: done to line "+lLine);
            	}
            		
        		// The speed report is made before the line with this number is loaded.
        		if( (lLine % m_config.getBatchSizeToDebug()) == 0 )
        		{
        			long lDurationTime = System.currentTimeMillis() - lStartTime;
        			long lWindowDurTime = System.currentTimeMillis() - lWindowStartTime;
        			// Rate per minute: 5000 lines in 2500 ms gives 5000*60000/2500 = 120000. Each
        			// divisor is taken as at least 1 ms, for a report within the same millisecond as
        			// the start or the last window reset.
        			long edgesPerMinute = (lLine*60000) / Math.max(1L, lDurationTime);
        			long edgesPerMinWindow = (lWindowCount*60000) / Math.max(1L, lWindowDurTime);

        			OracleDataLoaderUtils.reportProgress(m_fw, m_id, edgesPerMinute, edgesPerMinWindow, lLine, lDurationTime, m_iDop);
        			
        			if(ms_log.isInfoEnabled())
        			{
        				ms_log.info("EdgeLoader run: speed " + edgesPerMinute + " edges lines/min,  done to " + lLine + " in ms " + lDurationTime);
        				ms_log.info("EdgeLoader run: window speed " + edgesPerMinWindow + " edges lines/min,  done to " + lLine + " in ms " + lWindowDurTime);        				
        			}
        			
        			//reset window so up to this point elapsed time
        			//every batch-size-to-debug lines
        			lWindowCount = 0;
        			lWindowStartTime = System.currentTimeMillis(); 
        		}

        		loadEdgeLine(m_opg, lLine, line, lErrors, delimiter, emptyKey, m_dll);
                lLine++;
        		lWindowCount++;
            }
        }
        catch (oracle.pg.common.OraclePropertyGraphException ex)
        {
            if (ms_log.isDebugEnabled())
            {
                Message msg = new Message("ERR_HIT_OPGE", "EdgeLoader run");
                ms_log.debug(msg.toString() + ex.getMessage());
            }

            // The failure is recorded before the rethrow, so that the finally block below closes
            // the readers and the caller can find the cause after the join.
            m_bExceptionEncountered = true;
            m_tSave = ex;
            throw ex;
        }
        catch (IOException ex)
        {
        	if( ms_log.isDebugEnabled() )
        	{
        		Message msg = new Message("ERR_HIT_IO", "EdgeLoader run");
        		ms_log.debug(msg.toString() + ex.getMessage());
        	}

            m_bExceptionEncountered = true;
            m_tSave = ex;  
        	
        	// IOException and ParseException are wrapped because run, as a Runnable, can only
        	// throw unchecked exceptions; OraclePropertyGraphException is one of those.
        	throw new OraclePropertyGraphException(ex);
        }
        catch (ParseException ex)
        {
        	if( ms_log.isDebugEnabled() )
        	{
        		Message msg = new Message("ERR_HIT_PARSEE", "EdgeLoader run");
        		ms_log.debug(msg.toString() + ex.getMessage());
        	}

            m_bExceptionEncountered = true;
            m_tSave = ex;   
            
        	throw new OraclePropertyGraphException(ex);
        }
		finally
		{
			//close the progress writer; on error also close all readers
			//so the other loader threads stop as well
			try
			{
				if( m_fw != null )
				{
					m_fw.close();
				}
			}
			catch(Throwable th)
			{
			}
			
			// The readers are closed only after a caught failure; a normal end leaves m_br and the
			// other readers open.
			if(m_bExceptionEncountered)
			{
				if( ms_log.isDebugEnabled() )
				{
					ms_log.debug("EdgeLoader run: close the buffered reader due to error");
				}

				try
				{
					if ( m_br!=null )
						m_br.close();
				} 
				catch(Throwable th)
				{
				}
				finally
				{
					if( ms_log.isDebugEnabled() )
					{
						ms_log.debug("EdgeLoader run: close all buffered readers due to error");
					}

					//close other readers
					for(int i=0; i < m_bra.length; i++)
					{
						// The array also holds this loader's own reader, which was already closed
						// above; closing a closed BufferedReader does nothing.
						if(m_bra[i] != null)
						{
							try {
								m_bra[i].close();
							} catch (Throwable th) {
							}
							if( ms_log.isDebugEnabled() )
							{
								ms_log.debug("EdgeLoader run: close buffered reader " + i + " due to error");
							}
						}
					}
				}
			}
		}
		
		long lEndTime = System.currentTimeMillis();
		// The duration is counted in whole seconds, rounded down. It is logged only when no
		// exception has left the try block.
		long duration = (lEndTime - lStartTime) / 1000;
		
		if( ms_log.isDebugEnabled() )
		{
			ms_log.debug("EdgeLoader run: edge loader duration: "+duration+" seconds ");
		}
	}
	
    /**
     * Each check below that fails either throws or, when the listener allows it, counts the error
     * and returns without loading anything from the line.
     */
    private void loadEdgeLine(final OraclePropertyGraph opg,
		      final long lLine,
		      final String line,
		      final long[] lErrors,
		      final String delimiter,
		      final String emptyKey,
		      final DataLoaderListener dll)
		      throws OraclePropertyGraphException, IOException, ParseException
    {
      // The limit of -1 keeps trailing empty fields, so "1,2,3,knows,,,,," still splits into 9
      // fields with empty key/value fields.
      String[] saFields = line.split(delimiter, -1);
      // Edge lines need exactly 9 fields: eid, svid, dvid, label, then key/value fields from index
      // 3 on. If the listener lets a bad line go on, the line is skipped.
      if (saFields.length != 9)
      {
    	Message mesg = new Message("ERR_INVALID_NUM_FIELDS", 
    			"loadEdgeLine: line " + lLine + ": [" + line + "]"
    	);

        String msg= mesg.toString();
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug(msg);
        }

        // Without a listener, any bad line ends the whole load.
        if (dll == null)
        {
          throw new OraclePropertyGraphException(msg);
        }

        // The count is raised before continueOnError is called, so the listener's total includes
        // this error.
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
          throw new OraclePropertyGraphException(msg);
        }
        return;
      }

      // When the listener allows a bad number, the line is skipped.
      Long eid = Long.valueOf(0L);
      try
      {
        // Long.valueOf accepts only an optional sign and decimal digits, so a field with spaces
        // around the number, such as " 7", fails.
        eid = Long.valueOf(saFields[0]);
      }
      catch (NumberFormatException ex)
      {
        Message mesg = new Message("ERR_INVALID_NUMBER",
        		"loadEdgeLine: line " + lLine + ": [" + line + "]",
        		"eid => [" + saFields[0] + "]"
        		);

        String msg = mesg.toString();
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug(msg);
        }

        if (dll == null) {
          throw new OraclePropertyGraphException(msg, ex);
        }

        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
          throw new OraclePropertyGraphException(msg, ex);
        }
        return;
      }

      // The source id and destination id get the same check and the same error handling as eid.
      Long svid = Long.valueOf(0L);
      try
      {
        svid = Long.valueOf(saFields[1]);
      }
      catch (NumberFormatException ex)
      {
        Message mesg = new Message("ERR_INVALID_NUMBER",
        		"loadEdgeLine: line " + lLine + ": [" + line + "] ",
        		"svid => [" + saFields[1] + "]"
        		);
        String msg = mesg.toString();
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug(msg);
        }

        if (dll == null) {
          throw new OraclePropertyGraphException(msg, ex);
        }

        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
          throw new OraclePropertyGraphException(msg, ex);
        }
        return;
      }

      Long dvid = Long.valueOf(0L);
      try
      {
        dvid = Long.valueOf(saFields[2]);
      }
      catch (NumberFormatException ex)
      {
        Message mesg = new Message("ERR_INVALID_NUMBER",
        		"loadEdgeLine: line " + lLine + ": [" + line + "] ",
        		"dvid => [" + saFields[2] + "]"
        		);
        String msg = mesg.toString();
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug(msg);
        }

        if (dll == null) {
          throw new OraclePropertyGraphException(msg, ex);
        }

        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
          throw new OraclePropertyGraphException(msg, ex);
        }
        return;
      }

      // Only the label field is unescaped; the three id fields are parsed as they stand.
      String el = OraclePropertyGraphUtils.unescape(saFields[3]);

      OracleEdge oe = null;
      // The edge is looked up without creating it, then read from the database, and a new edge is
      // built only when both of these miss. For an edge that is found, the ids and label on this
      // line are not used, and only its key/value fields are loaded.
      oe = OracleEdge.getInstance(opg, eid, false);
      if (oe == null)
      {
        oe = opg.readEdgeFromDB(eid);
        if (oe == null)
        {
          // With ghost-vertex skipping on, the vertex lookups below must not create missing
          // vertices, so a null result marks a ghost vertex.
          boolean bCreateIfAbsentFromCache = true;
          if (m_bSkipGhostVertices) {
            bCreateIfAbsentFromCache = false;
          }
          else {
            bCreateIfAbsentFromCache = true;
          }

          OracleVertex outVertex = (OracleVertex)OracleVertex.getInstance(opg, svid, bCreateIfAbsentFromCache, true);

          OracleVertex inVertex = (OracleVertex)OracleVertex.getInstance(opg, dvid, bCreateIfAbsentFromCache, true);

          // The message depends on which end is missing; when both ends are null, one message
          // names both ids.
          if ((outVertex == null) || (inVertex == null))
          {
            String msgEx;
            //If suppressing ghost vertices
            if ((outVertex == null) && (inVertex == null))
            {
              msgEx = "loadEdgeLine: hit GhostVertex: line " + lLine + ": [" + line + "] " + " " + "svid => [" + svid + "] and " + " dvid => [" + dvid + "] ghost vertices";
            }
            else
            {
              if (outVertex == null) {
                msgEx = "loadEdgeLine: hit GhostVertex: line " + lLine + ": [" + line + "] " + " " + "svid => [" + svid + "] ghost vertex";
              }
              else
              {
                msgEx = "loadEdgeLine: hit GhostVertex: line " + lLine + ": [" + line + "] " + " " + "dvid => [" + dvid + "] ghost vertex";
              }
            }
            if (ms_log.isDebugEnabled()) {
              ms_log.debug(msgEx);
            }

            if (dll == null) {
              throw new OraclePropertyGraphException(msgEx);
            }

            lErrors[0]++;
        	  
            if (!dll.continueOnError(lErrors[0], lLine, line, msgEx)) {
              throw new OraclePropertyGraphException(msgEx);
            }
            return;
          }

          // If the listener lets a ghost vertex go on, the line is skipped before addEdge.
          oe = ((OracleEdge)opg.addEdge(eid, outVertex, inVertex, el));
        }

      }

      // This runs for a newly added edge and for a found one alike; the fields from index 3 on go
      // to loadKeyValue with the same error count and listener.
      OracleDataLoaderUtils.loadKeyValue(opg, oe, lLine, line, lErrors, 3, saFields, emptyKey, dll);
    }
}

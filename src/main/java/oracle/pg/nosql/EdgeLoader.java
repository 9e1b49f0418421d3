/*
 * Loads edges into an OraclePropertyGraph from one comma-separated text stream, one line per edge.
 * run() reads lines in order and reports throughput to the listener, the log and an optional
 * progress file. It hands each line to loadEdgeLine, which parses the edge id, both vertex ids and
 * the label, finds or creates the edge, then passes the remaining fields to
 * OracleDataLoaderUtils.loadKeyValue. A bad line either aborts the load or is counted and skipped,
 * as the listener decides. On a failure run() records the exception, closes its own reader and
 * every reader in the array it was given, and rethrows.
 */
package oracle.pg.nosql;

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
 * An exception from run() ends the call, but the failure is also kept in m_bExceptionEncountered
 * and m_tSave, so encounterException() and getExceptionEncountered() can report it after run() has
 * thrown.
 */
class EdgeLoader implements Runnable, MesgConsts {
	OraclePropertyGraph m_opg;
         BufferedReader   m_br;
         /**
          * Readers closed together with m_br, but only when this loader hits an error.
          */
         BufferedReader[] m_bra;
         /**
          * Set only when Parameters.showProgress() is on and the file could be opened; otherwise
          * it stays null and reportProgress receives null.
          */
         FileWriter       m_fw = null;
	int 		  m_id; 	 ;
	int 		  m_iDop;
	 DataLoaderListener m_dll;
	/**
	 * Set by the catch blocks of run() just before rethrowing; the finally block reads it to
	 * decide whether to close the readers.
	 */
	boolean 		   m_bExceptionEncountered = false;
	Throwable 		   m_tSave = null;
	
	SimpleLog ms_log = SimpleLog.getLog(EdgeLoader.class); 

         public boolean encounterException( )
         {
         	return m_bExceptionEncountered;
         }
         
         public Throwable getExceptionEncountered( )
         {
         	return m_tSave;
         }

         /**
          * Copies the settings it needs from config once; m_config is kept because run() reads the
          * debug batch size from it on every line.
          */
         public EdgeLoader(int id, OraclePropertyGraph opg, BufferedReader br, BufferedReader[] bra, OracleDataLoaderConfig config) {
                  m_opg = opg;
                  m_br  = br;
                  m_bra = bra;
         	m_id = id;
         	m_iDop = config.getDOP();
         	m_dll = config.getDataLoaderListener();
         	m_config = config;
         	
         	// When on, loadEdgeLine does not create missing endpoint vertices and treats such a
         	// line as an error.
         	m_bSkipGhostVertices = config.isSkipGhostVerticesOn();
         }

         private OracleDataLoaderConfig m_config;
         private boolean                m_bSkipGhostVertices;	

        @Override
         public void run() {
         	if (ms_log.isDebugEnabled())
         	{
         		ms_log.debug("EdgeLoader run: edge loader starts");
         	}
         	
         	if (Parameters.getInstance().showProgress())
         	{
         	 	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
         	 	
         	 	
         	 	// Any failure to create the file is ignored and leaves m_fw null, so loading goes
         	 	// on without a progress file.
         	 	try {
         	 	m_fw = new FileWriter("/tmp/load_edge_"+m_opg.getGraphName()+"_ts_"+sdf.format(Calendar.getInstance().getTime()));
         	 	}
         	 	catch (Throwable t)
         	 	{
         	 		// no-op
         	 	}
         	}

                  long lStartTime         = System.currentTimeMillis();
                  long lWindowStartTime   = lStartTime;
                  long lWindowCount       = 1;
                  try {
                           // The regex escapes the comma, so split treats it as a plain comma.
                           String    delimiter   = "\\,";
                           String    emptyKey = OraclePropertyGraphUtils.unescape("%20");
                           // A one-element array, so loadEdgeLine and loadKeyValue can increment
                           // the same count; the count passed to continueOnError runs over this
                           // loader's whole input.
                           long[]    lErrors  = new long[1];
                           lErrors[0] = 0;
                           // lLine is 1-based and names the current line in every message and
                           // progress report.
                           long      lLine    = 1;
                           String    line     = null;
                           while ((line = m_br.readLine()) != null) {
                        	   if (m_dll != null)
                        	   {
                        		   if (((lLine) % m_dll.reportProgressFrequency()) == 0)
                        		   {
                        			   m_dll.progressTo(lLine, "EdgeLoader run: done to line "+ lLine);
                        		   }
                        	   }
                        	   
                                    // The current line is counted as done here although it is
                                    // loaded only after the report.
                                    if ((lLine % m_config.getBatchSizeToDebug()) == 0)
                                      {
                                    	long lDurationTime    = System.currentTimeMillis() - lStartTime;
                                    	long lWindowDurTime   = System.currentTimeMillis() - lWindowStartTime;
                                          // The rate is scaled from per-millisecond to per-minute.
                                          // For example, 10000 lines in 20000 ms gives
                                          // 10000*60000/20000 = 30000 edges per minute. Each
                                          // divisor is taken as at least 1 ms, for a report within
                                          // the same millisecond as the start or the last window.
                                          long edgesPerMinute  = lLine * 60 * 1000 / Math.max(1L, lDurationTime);
                                          long edgesPerMinWindow = lWindowCount * 60 * 1000 / Math.max(1L, lWindowDurTime);
                                          
                                          
                                          // Gets the worker id and the degree of parallelism along
                                          // with both rates; m_fw may be null here.
                                          OracleDataLoaderUtils.reportProgress(m_fw, m_id,  edgesPerMinute, edgesPerMinWindow, lLine, lDurationTime, m_iDop);

                        	    if (ms_log.isInfoEnabled())
                        	    {
                                          ms_log.info( "EdgeLoader run: speed "  +  edgesPerMinute   + " edges lines/min,"         + "  done to " +  lLine + " in ms " + lDurationTime );
                               	    ms_log.info( "EdgeLoader run: window speed "      +  edgesPerMinWindow  + " edges lines/min,"         + "  done to " + lLine + " in ms " +  lWindowDurTime );
                        	    }
                                          
                                          // Starts the next window at the current line; see the
                                          // initial count of 1 for why each window still counts a
                                          // full batch.
                                          lWindowCount       = 0;
                                          lWindowStartTime   = System.currentTimeMillis();                          	  
                                      }
                                 
                                    // Returns normally both for a loaded line and for a bad line
                                    // the listener chose to skip; any other outcome is an
                                    // exception that leaves the loop.
                                    loadEdgeLine(m_opg,  lLine,  line, lErrors, delimiter, emptyKey, m_dll);
                                    lLine += 1;
                                    lWindowCount ++;
                           }
                  } 
				catch (oracle.pg.common.OraclePropertyGraphException ex)
                  {
                         	if (ms_log.isDebugEnabled())
                         	{
                         		Message msg = new Message("ERR_HIT_OPGE", "EdgeLoader run");
                         		ms_log.debug( msg.toString() +  ex.getMessage());
                         	}
                         	// Recorded before rethrowing so that the finally block closes the
                         	// readers and callers can read the failure back.
                         	m_bExceptionEncountered = true;
                         	m_tSave = ex;
                         	
                      	throw ex;                       	
                  }		
                catch (IOException ex)
                {
                  	if (ms_log.isDebugEnabled())
                  	{   
                          	Message msg = new Message("ERR_HIT_IO", "EdgeLoader run");
                          	ms_log.debug(msg.toString() + ex.getMessage());
                  	}
					
					m_bExceptionEncountered = true;
                  	m_tSave = ex;
                          	
                	// IOException from reading and ParseException declared by loadEdgeLine are
                	// checked, so they are wrapped in OraclePropertyGraphException, which run()
                	// can throw without declaring it.
                	throw new OraclePropertyGraphException (ex);
				}
                 catch (java.text.ParseException ex)
                 {
                 	if (ms_log.isDebugEnabled())
                 	{   
                         	Message msg = new Message("ERR_HIT_PARSEE", "EdgeLoader run");
                         	ms_log.debug(msg.toString() + ex.getMessage());
                 	}
					
					m_bExceptionEncountered = true;
                 	m_tSave = ex;
                         	
                		throw new OraclePropertyGraphException (ex);
					 	
                 }
                 
				finally {
				try {
					// The progress file is closed on every path, success or failure, and close
					// errors are ignored.
					if (m_fw != null)
					{
						m_fw.close();
					}
				} catch (Throwable t) {
					// no-op
				}
				
				// Readers are closed only after an error; after a normal end of input they are
				// left open.
				if (m_bExceptionEncountered)
				{
					if (ms_log.isDebugEnabled())
					{
						ms_log.debug("EdgeLoader run: close the buffered reader due to error");
					}
					try {
						if (m_br != null)
						{
							m_br.close();
						}
						}
						catch (Throwable t)
						{
							
						}
						finally {
							
							if (ms_log.isDebugEnabled())
							{
								ms_log.debug("EdgeLoader run: close all buffered readers due to error");
							}
							// Each reader is closed on its own, so one failing close does not stop
							// the rest; null slots are skipped.
							for (int i = 0; i < m_bra.length; i ++)
							{
									if (m_bra[i] != null)
									{
										try {
									m_bra[i].close();
										}
										catch (Throwable t)
										{
											
										}
										if (ms_log.isDebugEnabled())
										{
											ms_log.debug("EdgeLoader run: close buffered reader " +i+ " due to error");
										}										
									}
							}
					}
					}
				}			
                                long lEndTime          = System.currentTimeMillis();
                                // Whole seconds, truncated: a 2500 ms run logs 2. Reached only
                                // when the loop ends without an exception.
                                long duration          = (lEndTime - lStartTime) / 1000;
                                
                                if (ms_log.isDebugEnabled())
                                {
                                	ms_log.debug( "EdgeLoader run: edge loader duration: "  + duration + " seconds " );
                                }
                               
         }
         
         /**
          * Each invalid case follows one rule. With no listener it throws. Otherwise it adds one
          * to lErrors[0] and throws only if continueOnError returns false; else it returns and
          * skips the line.
          */
         private void loadEdgeLine(OraclePropertyGraph opg, long lLine, String line, long[] lErrors, String delimiter, String emptyKey, DataLoaderListener dll)
         		throws OraclePropertyGraphException, IOException, java.text.ParseException {
        
                         // The limit -1 keeps trailing empty strings, so a line ending in empty
                         // values still splits into nine fields.
                         String[] saFields = line.split(delimiter, -1);
                         if (saFields.length != 9) {
             				Message mesg = new Message("ERR_INVALID_NUM_FIELDS", "loadEdgeLine: line "+lLine+": ["+line+"]");
             				
             				String msg = mesg.toString();
                                  if (ms_log.isDebugEnabled()) {
                                           ms_log.debug(msg);
                                  }
                                  
                                  if ( dll == null ){
                                   throw new OraclePropertyGraphException(msg);
                                  }
                                  
                                  lErrors[0] += 1;
                                  
                                  if (!dll.continueOnError(lErrors[0], lLine, line, msg))
                                  {
                                  	 throw new OraclePropertyGraphException(msg);
                                  }
                                  return;
                         }
                         // If the listener lets loading go on after a bad number, the line is
                         // skipped.
                         Long eid = 0L;
                         try {
                                  // Long.valueOf rejects empty or non-numeric text and values
                                  // beyond the long range with NumberFormatException.
                                  eid = Long.valueOf(saFields[0]);
                         } catch (NumberFormatException ex) {      
                        	 Message mesg = new Message("ERR_INVALID_NUMBER", "loadEdgeLine: line "+lLine+": ["+line+"]" , "eid => ["+saFields[0] +"]");
                             String msg = mesg.toString();
                             if (ms_log.isDebugEnabled()) {
                                      ms_log.debug(msg);
                             }
                             
                             if ( dll == null ){
                             	throw new OraclePropertyGraphException(msg, ex);
                             }
                             
                             lErrors[0] += 1;                                                
                             
                             if (!dll.continueOnError(lErrors[0], lLine, line, msg))
                             {
                             	throw new OraclePropertyGraphException(msg, ex);
                             }
                             return;
                         }
                         
                         
                         Long svid = 0L;
                         try {
                                  svid = Long.valueOf(saFields[1]);
                         } catch (NumberFormatException ex) {
                        	 Message mesg = new Message("ERR_INVALID_NUMBER", "loadEdgeLine: line "+lLine+": ["+line+"] " , "svid => ["+saFields[1] +"]");
                             String msg = mesg.toString();
                             if (ms_log.isDebugEnabled()) {
                                      ms_log.debug(msg);
                             }
                         	
                             if ( dll == null ){
                             	throw new OraclePropertyGraphException(msg, ex);
                             }
                             
                             lErrors[0] += 1;                                                
                             
                             if (!dll.continueOnError(lErrors[0], lLine, line, msg))
                             {
                             	throw new OraclePropertyGraphException(msg, ex);
                             }
                             return;
                         }
                         
                         
                         Long dvid = 0L;
                         try {
                                  dvid = Long.valueOf(saFields[2]);
                         } catch (NumberFormatException ex) {
                        	 Message mesg = new Message("ERR_INVALID_NUMBER", "loadEdgeLine: line "+lLine+": ["+line+"] " , "dvid => ["+saFields[2] +"]");
                             String msg = mesg.toString();
                             if (ms_log.isDebugEnabled()) {
                                      ms_log.debug(msg);
                             }
                         	
                             if ( dll == null ){
                              throw new OraclePropertyGraphException(msg, ex);
                             }		
                             
                             lErrors[0] += 1;                                                
                             
                             if (!dll.continueOnError(lErrors[0], lLine, line, msg))
                             {
                             	throw new OraclePropertyGraphException(msg, ex);
                             }                                
                             return;
                         }
                         
                         
        
                         
                         // The label is used only if a new edge is created below.
                         String el = OraclePropertyGraphUtils.unescape(saFields[3]);
                         
                            OracleEdge oe = null;
                            // An edge found here or in the database keeps its stored endpoints and
                            // label; the line then only adds key-values to it.
                            oe = OracleEdge.getInstance(opg, eid, false);
                     
			if ( oe == null)   // fall back to the edge stored in the database
	                    oe = opg.readEdgeFromDB(eid);
	                
				if (oe == null)
	                {
					boolean bCreateIfAbsentFromCache = true;        // by default, create vertices on the fly
                           
					// With skipping on, an endpoint that getInstance does not return comes back
					// null, and the line becomes a ghost-vertex error.
					if (m_bSkipGhostVertices)
					{
						bCreateIfAbsentFromCache = false;
					}
					else
					{
						bCreateIfAbsentFromCache = true;
					}
				
					OracleVertex outVertex = OracleVertex.getInstance(opg, svid, bCreateIfAbsentFromCache, true);
					OracleVertex inVertex  = OracleVertex.getInstance(opg, dvid, bCreateIfAbsentFromCache, true);
	
					if (outVertex != null && inVertex != null)
					{
						// The returned element is cast to OracleEdge so it can go to loadKeyValue.
						oe = (OracleEdge)opg.addEdge(eid, outVertex, inVertex, el);
					}
					else // an endpoint is a ghost vertex
					{
						String msgEx; 
			
						// The message names whichever ids were missing: both, only svid, or only
						// dvid.
						if ((outVertex == null) && (inVertex == null))
						{
							msgEx = "loadEdgeLine: hit GhostVertex: line "+lLine+": ["+line+"] " + 
						    " svid => ["+svid +"]" + " and " + " dvid => ["+dvid +"] ghost vertices";
						}
						else
							if  (outVertex == null) 
							{
								msgEx = "loadEdgeLine: hit GhostVertex: line "+lLine+": ["+line+"] " + 
										" svid => ["+svid +"]" +  " ghost vertex";
								
							}
							else  // (inVertex == null)
							{
								msgEx = "loadEdgeLine: hit GhostVertex: line "+lLine+": ["+line+"] " + 
									" dvid => ["+dvid +"] ghost vertex";
								
							}
			
			                            if (ms_log.isDebugEnabled())
										{
							              ms_log.debug(msgEx);
										}
									
							              if ( dll == null )
										{
										       throw new OraclePropertyGraphException(msgEx);
										}
											
							              lErrors[0] += 1;
							                                                
					                    if ( !dll.continueOnError(lErrors[0], lLine, line, msgEx  ))
							              {
							                           throw new OraclePropertyGraphException(msgEx);
							              }
			
							    // If the listener accepts a ghost endpoint, the line is skipped.
							    return;
					}
		         } // if
		
                            
              // Reached with a found or newly added edge; the field array, start index 3, the
              // error counter and the listener go to loadKeyValue.
              OracleDataLoaderUtils.loadKeyValue(opg,  oe, lLine, line, lErrors, 3, saFields, emptyKey, dll);
         } // loadEdgeLine
    }

/*
 * Splits comma-separated vertex or edge source lines across output streams by the numeric ID in
 * each line's first field, shifting IDs by configured offsets on the way. run opens one writer per
 * degree-of-parallelism slot, passes each source in turn to processFile, and processFile sends
 * every kept line to the writer picked from its ID. One error-count array is shared by all
 * processFile calls in a run, so a listener sees a running total across sources. An error that
 * ends the run is kept in m_tSave as well as thrown.
 */
package oracle.pg.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class OracleFileSplitter implements Runnable
{
  /**
   * Each entry is a String file path or an open InputStream; run treats anything that is not a
   * String as an InputStream.
   */
  Object[] m_oaFlatFileNames;
  /**
   * Must hold at least getDOP() entries, since run wraps and closes entries 0 to DOP-1 without a
   * bound check.
   */
  OutputStream[] m_osa;
  OracleFileSplitterConfig m_opgdlconfig;
  /**
   * True rewrites only the first field as a vertex ID; false rewrites the first three fields as
   * edge, source and destination IDs.
   */
  boolean m_bVertex;
  static SimpleLog ms_log =
    SimpleLog.getLog(OracleFileSplitter.class);
  
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  // the error that ended the split, which the data loader reports after the load
  OraclePropertyGraphException m_tSave = null;

  public Throwable getInternalThrowable()
  {
    return m_tSave;
  }
	
  /**
   * The constructor for the file splitter
   * @param bVertex whether processing vertex file, processing edge file otherwise
   * @param oaFlatFileNames source file names
   * @param osa output streams for different partitions
   * @param opgdlconfig configurations for data loading
   */
  public OracleFileSplitter(
    boolean bVertex,
    Object[] oaFlatFileNames,
    OutputStream[] osa,
    OracleFileSplitterConfig opgdlconfig)
  {
    m_bVertex = bVertex;

    // Copying the arrays keeps later changes to the caller's arrays from changing the sources or
    // streams used; the elements are shared.
    m_oaFlatFileNames = new Object[oaFlatFileNames.length];
 
    for (int i = 0; i < oaFlatFileNames.length; i++) 
    {
      m_oaFlatFileNames[i] = oaFlatFileNames[i];
    }

	m_osa = new OutputStream[osa.length];
 
    for (int i = 0; i < osa.length; i++) 
    {
      m_osa[i] = osa[i];
    }

    m_opgdlconfig = opgdlconfig;    
  }

  public String getName()
   {
  	String szName;
  
   	if(m_bVertex)
   	  szName = "VertexFileSplitter";
    else
      szName = "EdgeFileSplitter";
    return(szName);
   }

  @Override
  public void run()
  {
	if(ms_bDebug)
      ms_log.debug("run("+ getName() + "): starts");
	
	long lStartTime = System.currentTimeMillis();
	// extract relevant info from config
    int dop = m_opgdlconfig.getDOP();
    DataLoaderListener dll = m_opgdlconfig.getDataLoaderListener();
    if(ms_bDebug)
      ms_log.debug("run("+ getName() + "): using DOP ", dop);

    BufferedReader brIn = null;
    OutputStreamWriter[] bwOuts = new OutputStreamWriter[dop];
    String msg = null;
    long[] lErrors = new long[]{0};
    try
    {
      for(int i = 0; i < dop; i++)
        bwOuts[i] = new OutputStreamWriter(m_osa[i]);
      
      // Sources are read one after another on this thread; the line index, skip count and line
      // limit restart for each one.
      int iFileCounter = m_oaFlatFileNames.length;
      for(int i=0; i<iFileCounter; i++) {
		try {
		  if(m_oaFlatFileNames[i] instanceof String) 
			brIn = new BufferedReader(
					new InputStreamReader(
						OraclePropertyGraphUtilsBase.handleGZipInputStream(
							new FileInputStream(
								new File((String)m_oaFlatFileNames[i])))), 1048576);
		  else
		    brIn = new BufferedReader(new InputStreamReader((InputStream)m_oaFlatFileNames[i]), 1048576);

		  processFile(brIn, bwOuts, lErrors);
		}
		finally {
		  if(ms_bDebug){
			ms_log.debug("run("+ getName()  + "): done reading close stream");        	
		  }		
		  if(brIn != null)
		   brIn.close();
		}
	  }
      
      for(int i = 0; i < dop; i++)
    	  if(bwOuts[i] != null)
    	    bwOuts[i].flush();    	
    }
    catch (OraclePropertyGraphException ex) 
    {
      // These catches sit outside the source loop, so an error stops the remaining sources from
      // being read even when the listener chooses to continue.
      msg = "(" + getName() + "): Hit OraclePropertyGraphException. " + ex.getMessage();
      if(ms_bDebug)
        ms_log.debug(msg);
      // With a listener the error joins the shared count; if continueOnError returns true the
      // error is swallowed and run ends normally.
      if(dll != null)
      {
        ++lErrors[0];
        if(!dll.continueOnError(lErrors[0],  -1, null, msg))
          throw m_tSave = new OraclePropertyGraphException(msg, ex);
      }
      else
        throw m_tSave = new OraclePropertyGraphException(msg, ex);
    } 
    catch (FileNotFoundException ex) 
    {
      //unable to continue either loading or calling DataLoaderListener, throw
      msg = "(" + getName() + "): Hit FileNotFoundException. ";
      if(ms_bDebug)
        ms_log.debug(msg);
      // This catch must stay ahead of the IOException one, because FileNotFoundException is its
      // subclass and Java rejects the reverse order.
      throw m_tSave = new OraclePropertyGraphException(msg, ex);
    } 
    catch (IOException ex) 
    {
      msg = "(" + getName() + "): Hit IOException.";
      if(ms_bDebug)
        ms_log.debug(msg);
      if(dll != null)
      {
        ++lErrors[0];
        if(!dll.continueOnError(lErrors[0],  -1, null, msg))
          throw m_tSave = new OraclePropertyGraphException(msg, ex);
      }
      else
        throw m_tSave = new OraclePropertyGraphException(msg, ex);
    } 
    finally {
    	// Each writer is closed in its own try, so one failure does not leave the others open.
    	for(int i = 0; i < dop; i++) {
    		if(bwOuts[i] != null) {
    			try{
    		      bwOuts[i].close();
    			}
    		    catch(Throwable e) {
    		    	//nothing to do
    		    }
    		    if(ms_bDebug)
    		      ms_log.debug("(" + getName() + ") run: close output stream " + i);    			
    		}
    	}    			    		    	
    	// Closing the raw streams as well covers any stream whose writer was never created because
    	// setup failed part way.
    	for (int i = 0; i < dop; i++) {
    		OraclePropertyGraphUtilsBase.quietlyClose(m_osa[i]);
        if (ms_log.isDebugEnabled()) {
    		  ms_log.debug("(" + getName() + ") run: close output stream "+ i);
        }
    	}
    }

    long lEndTime = System.currentTimeMillis();
    // Integer division truncates: a 1999 ms run logs as 1 second.
    long duration = (lEndTime - lStartTime)/1000;
    if(ms_bDebug)
    	ms_log.debug("(" + getName() + ") run: " + duration + " seconds");
  }

  /**
   * to compute/split now index for vertex, and from index/to index for edge 
   * @param brIn input stream for a source file
   * @param bwOuts output stream for different partitions
   * @param lErrors indicating number of errors 
   * @throws IOException
   */
  private void processFile(BufferedReader brIn, OutputStreamWriter[] bwOuts, long[] lErrors) 
      throws IOException
  {
  	long lLineIdx = 0;
    long lPartitions = m_opgdlconfig.getTotalPartitions();
    long lOffset = m_opgdlconfig.getPartitionsOffset();
    int dop = m_opgdlconfig.getDOP();
    DataLoaderListener dll = m_opgdlconfig.getDataLoaderListener();

    //offset and maxlines for source data
    long lSrcOffsetlines , lSrcMaxlines;

    if(m_bVertex)
    {
      lSrcOffsetlines = m_opgdlconfig.getVertexSrcOffsetlines();
      lSrcMaxlines = m_opgdlconfig.getVertexSrcMaxlines();
    }
    else
    {
      lSrcOffsetlines = m_opgdlconfig.getEdgeSrcOffsetlines();
      lSrcMaxlines = m_opgdlconfig.getEdgeSrcMaxlines();
    }
    long lVertexIDOffset = m_opgdlconfig.getVertexIDOffset();
    long lEdgeIDOffset   = m_opgdlconfig.getEdgeIDOffset();

    // skip the first lSrcOffsetlines lines
    for(; lLineIdx < lSrcOffsetlines;)
    {
      String szLine;
      if((szLine = brIn.readLine()) != null)
        ++lLineIdx;
      else
        break;
    }
  	
    long lRemainder;
    long lFirstID, lSecondID, lThirdID;
    String subStr = null;
    int iFirstComma, iSecondComma, iThirdComma;
    String szLine;
    // Scales partitions to slots: with 2 partitions, DOP 4 and offset 1 there are 8 slots, and
    // this splitter owns slots 4 to 7.
    lOffset *= dop;
    lPartitions *= dop;

    //read lines until lSrcMaxlines is reached; copy each line of this
    //partition with the offset ids
    while((lSrcMaxlines == -1L || lLineIdx < lSrcMaxlines) && ((szLine = brIn.readLine()) != null))
    {
      // find the correct indexing information for the line
      iFirstComma = szLine.indexOf(",");
      // A line without a comma gives index -1, so substring throws; an empty or non-numeric field
      // makes parseLong throw; both count as a bad line.
      lFirstID = 0;
      try {
        subStr = szLine.substring(0, iFirstComma);
        lFirstID = Long.parseLong(subStr);
      }
      catch(NumberFormatException | StringIndexOutOfBoundsException ex)
      {
      	String msg = "(" + getName() + "): Hit NumberFormatException in line " + lLineIdx + ": [" + szLine +
                      "]," + 
                      subStr;
        // Without a listener a bad line ends the source; with one, the listener either stops the
        // split or lets the line be skipped.
        if(dll == null)
          throw new OraclePropertyGraphException(msg, ex);
        else
        {
          ++lErrors[0];
          if(!dll.continueOnError(lErrors[0], lLineIdx, szLine, msg))
            throw new OraclePropertyGraphException(msg, ex);
          ++lLineIdx;
          continue;
        }
      }
  
      // Java's remainder keeps the dividend's sign, so a negative ID is folded: -13 % 8 is -5,
      // taken as slot 5.
      lRemainder = lFirstID % (lPartitions);      
      if (lRemainder < 0) 
        lRemainder = -lRemainder;      
      
      // skip lines that belong to another partition
      if (lRemainder < lOffset ||
          lRemainder > lOffset + dop - 1) {
        // With 8 slots and lOffset 4, ID 10 lands in slot 2 and is dropped, while ID 13 lands in
        // slot 5 and is kept.
        ++lLineIdx;
        continue;	  
      }
  
      // if the current line has to be copied to a new file
      // find the output stream for this line
      int idxOutStream = (int)(lRemainder % dop);
  
      // Slot 5 with DOP 4 goes to writer 1; because the owned slots run consecutively from a
      // multiple of DOP, each writer gets exactly one slot.
      StringBuilder sbLineWithNewID =   new StringBuilder();
      if(m_bVertex)
      {
        // With a vertex offset of 1000, "13,a" becomes "1013,a"; the text after the first comma is
        // copied unchanged.
        sbLineWithNewID.append(String.valueOf(lFirstID + lVertexIDOffset));
        sbLineWithNewID.append(',');
        sbLineWithNewID.append(szLine.substring(iFirstComma + 1));
      }
      else
      {
  		// to compute/split now index for edge
        // from index which is instanceof Long
        lSecondID = 0;
        // Edge lines need at least three commas; a missing one yields index -1 and a substring
        // exception for that field.
        iSecondComma =
          szLine.indexOf(",", iFirstComma + 1);
  
        try {
          subStr = szLine.substring(iFirstComma + 1, iSecondComma);
          lSecondID = Long.parseLong(subStr); 
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException ex) 
        {        	
          String msg = "(" + getName() + "): Hit NumberFormatException: line " + lLineIdx + ": [" + szLine + "]," + 
                        subStr;
          if(ms_bDebug)
            ms_log.debug(msg);
          if(dll == null)
            throw new OraclePropertyGraphException(msg, ex);
          else
          {
            ++lErrors[0];
            if(!dll.continueOnError(lErrors[0], lLineIdx, szLine, msg))
              throw new OraclePropertyGraphException(msg, ex);
            ++lLineIdx;
            continue;
          }
        }

        // to index instanceof Long
        lThirdID = 0;
        iThirdComma = szLine.indexOf(",", iSecondComma + 1);
  
        try {
          subStr = szLine.substring(iSecondComma + 1, iThirdComma); 
          lThirdID = Long.parseLong(subStr); 
        }
        catch (NumberFormatException | StringIndexOutOfBoundsException ex) 
        {
          String msg = "(" + getName() + "): hit NumberFormatException: line " + lLineIdx + ": [" + szLine + "],"
              + subStr;
          if(ms_bDebug)
            ms_log.debug(msg);
          if(dll == null)
            throw new OraclePropertyGraphException(msg, ex);
          else
          {
            ++lErrors[0];
            if(!dll.continueOnError(lErrors[0], lLineIdx, szLine, msg))
              throw new OraclePropertyGraphException(msg, ex);
            ++lLineIdx;
            continue;
          }
        }
        // Both endpoints take lVertexIDOffset, so they match vertex IDs rewritten with the same
        // offset.
        sbLineWithNewID.append(String.valueOf(lFirstID + lEdgeIDOffset));
        sbLineWithNewID.append(',');
        sbLineWithNewID.append(String.valueOf(lSecondID + lVertexIDOffset));
        sbLineWithNewID.append(',');
        sbLineWithNewID.append(String.valueOf(lThirdID + lVertexIDOffset));
        sbLineWithNewID.append(',');
        sbLineWithNewID.append(szLine.substring(iThirdComma + 1));
      }
      bwOuts[idxOutStream].write(sbLineWithNewID.toString());
      bwOuts[idxOutStream].write("\n");
      ++lLineIdx; //increment after inserting the line successing
    }
  }
  private long getLongObjectFromSubstring(int iLineIdx, String szLine, String subStr, DataLoaderListener dll, long []lErrors) throws Exception
  {
  	long lID = 0;  	
	 try {
	     lID = Long.parseLong(subStr);
	     return lID;
	   } catch (NumberFormatException ex) {
	   	 String msg = "(" + getName() + "): NumberFormatException in FileSplitter: line " + iLineIdx + ": [" + szLine + "]," + subStr;
	   	 if(ms_bDebug)
	       ms_log.debug(msg);
	     if(dll != null)
	     {
	       ++lErrors[0];
	       if(!dll.continueOnError(lErrors[0], iLineIdx, szLine, msg))
	         throw new OraclePropertyGraphException(msg, ex);
	       else
	         return lID;
	     }
	     else //dll is null
	       throw new OraclePropertyGraphException(msg, ex);
	 }
  }
}

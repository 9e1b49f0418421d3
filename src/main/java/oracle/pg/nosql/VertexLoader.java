/*
 * Loads vertices from one text source, one line at a time, as a Runnable that writes into an
 * OraclePropertyGraph. run reads lines from m_br and passes each to loadVertexLine. loadVertexLine
 * splits the line on commas into 6 or 7 fields, parses field 0 as the vertex id, finds or creates
 * that vertex, hands the fields to loadKeyValue, and sets the optional seventh field as the label.
 * Failures are stored in m_bExceptionEncountered and m_tSave, which the caller reads through
 * encounterException and getExceptionEncountered once run ends.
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
 * Vertices load thread, each instance load one file via buffered reader
 */
class VertexLoader implements Runnable, MesgConsts
{
  OraclePropertyGraph m_opg;
  BufferedReader      m_br;
  /**
   * All the readers of the load, not just this loader's; each non-null one is closed when this
   * loader records an error.
   */
  BufferedReader[]    m_bra;
  /**
   * Progress file, opened only when progress display is on; it stays null if the file cannot be
   * created.
   */
  FileWriter          m_fw = null;
  int                 m_id;
  int                 m_iDop;
  DataLoaderListener  m_dll;
  /**
   * Set only by the catch blocks in run, together with m_tSave, which keeps the exception that was
   * caught.
   */
  boolean             m_bExceptionEncountered = false;
  Throwable           m_tSave = null;
  SimpleLog           ms_log =
    SimpleLog.getLog(VertexLoader.class);

  private OracleDataLoaderConfig      m_config;
  
  public boolean encounterException()
  {
    return m_bExceptionEncountered;
  }
  
  public Throwable getExceptionEncountered()
  {
    return m_tSave;
  }

  /**
   * The listener and degree of parallelism are read from config once, here; m_dll may be null,
   * which makes every bad line fatal.
   */
  public VertexLoader(int id, OraclePropertyGraph opg, 
    BufferedReader br, BufferedReader[] bra, OracleDataLoaderConfig config)
  {
    m_opg  = opg;
    m_br  = br;
    m_bra  = bra;
    m_id = id;
    m_dll = config.getDataLoaderListener();
    m_iDop = config.getDOP();
    m_config = config;
  }

  public void run()
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("VertexLoader run: vertex loader starts");
    
    // The file name ends in a second-resolution timestamp, so two loaders of the same graph that
    // start in the same second get the same name.
    if (Parameters.getInstance().showProgress())
    {
      java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
      try {
        m_fw = new FileWriter("/tmp/load_vertex_" + m_opg.getGraphName() + "_ts_" + 
          sdf.format(Calendar.getInstance().getTime()));
      }
      catch (Throwable t)
      {
        m_fw = null;
      }
    }
    
    long lStartTime = System.currentTimeMillis();
    long lWindowStartTime = lStartTime;
    long lWindowDurTime;
    // Starts at 1 because it is incremented after each line; at the first checkpoint it equals
    // lLine, for example 1000 when the debug batch size is 1000.
    long lWindowCount = 1;
    long lDurationTime;
    long verticesPerMinute;
    long verticesPerMinWindow;
    
    try
    {
      String delimiter   = ",";
      String emptyKey = OraclePropertyGraphUtils.unescape("%20");
      // A one-element array, so loadVertexLine and loadKeyValue can raise the same error count
      // that is passed to the listener's continueOnError.
      long [] lErrors = new long[1]; // errors	counter
      lErrors[0] = 0;

      String line = null;
      long lLine = 1;
      while ((line = m_br.readLine ()) != null)
      {
        if (this.m_dll != null && lLine % this.m_dll.reportProgressFrequency() == 0)
          this.m_dll.progressTo(lLine,"VertexLoader run: done to line " + lLine);
        if (lLine % m_config.getBatchSizeToDebug() == 0)
        {
          lDurationTime = System.currentTimeMillis() - lStartTime;
          lWindowDurTime = System.currentTimeMillis() - lWindowStartTime;
          // Reached only when lLine is a multiple of the debug batch size, so lLine is never zero
          // here; lDurationTime can still be 0 ms on a fast start, so the divisor is taken as 1 ms.
          verticesPerMinute = lLine*60000L/Math.max(lDurationTime, 1L);
          // Worked example: 1000 lines in a window of 30000 ms gives 1000*60000/30000 = 2000
          // vertex lines per minute.
          verticesPerMinWindow = lWindowCount*60000L/Math.max(lWindowDurTime, 1L);
          
          OracleDataLoaderUtils.reportProgress(m_fw, m_id, verticesPerMinute, 
            verticesPerMinWindow, lLine, lDurationTime, m_iDop);
          if (ms_log.isInfoEnabled())
          {
            ms_log.info("VertexLoader run: speed " + verticesPerMinute + 
              " vertices lines/min,  done to " + lLine + " in ms " + lDurationTime);
            ms_log.info("VertexLoader run: window speed " + verticesPerMinWindow + 
              " vertices lines/min,  done to " + lLine + " in ms " + lWindowDurTime);
          }
          // The next line's increment brings the count back to 1, so every window after the first
          // also counts exactly one batch.
          lWindowCount = 0;
          lWindowStartTime = System.currentTimeMillis();
        }
        loadVertexLine(m_opg, lLine, line, lErrors, delimiter, 
          emptyKey, m_dll);
        lLine++;
        lWindowCount++;
      }
    }
    catch(oracle.pg.common.OraclePropertyGraphException ex)
    {
      // This exception is recorded but not rethrown, so run returns normally and the caller must
      // check encounterException.
      Message mesg = new Message("ERR_HIT_OPGE","VertexLoader run:");
      if (ms_log.isDebugEnabled())
        ms_log.debug(mesg.toString() + ex.getMessage());
      m_bExceptionEncountered = true;
      m_tSave = ex;
    }
    catch(IOException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        Message mesg = new Message("ERR_HIT_IO","VertexLoader run:");
        ms_log.debug(mesg.toString() + ex.getMessage());
      }
      m_bExceptionEncountered = true;
      m_tSave = ex;
      // The exception is recorded before the wrapped exception is rethrown, so
      // getExceptionEncountered still returns the original IOException.
      throw new OraclePropertyGraphException(ex);
    }
    catch(ParseException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        Message mesg = new Message("ERR_HIT_PARSEE","VertexLoader run:");
        ms_log.debug(mesg.toString() + ex.getMessage());
      }
      m_bExceptionEncountered = true;
      m_tSave = ex;
      throw new OraclePropertyGraphException(ex);
    }
    finally {
      // Closing the progress file always happens, and any failure while closing is ignored.
      try { if (m_fw != null) m_fw.close(); } catch(Throwable t){};
      // The readers are closed only after an error; after a normal end, m_br is left open.
      if (m_bExceptionEncountered)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("VertexLoader run: close current buffered reader due to error");
        try {
          if (m_br != null)
            m_br.close();
        }
        catch(Throwable t) {}
        finally {
          if (ms_log.isDebugEnabled())
            ms_log.debug("VertexLoader run: close all buffered readers due to error");
          for (int i=0; i < m_bra.length; i++)
          {
            if (m_bra[i] != null)
            {
              try { m_bra[i].close(); }
              catch(Throwable t1){}
              if (ms_log.isDebugEnabled())
                ms_log.debug("VertexLoader run: close buffered reader " + i + " due to error");
            }
          }
        }
      }
    }
    long lEndTime = System.currentTimeMillis();
    // Integer division, so a run shorter than one second is logged as 0 seconds.
    long duration = (lEndTime - lStartTime)/1000;
    if (ms_log.isDebugEnabled())
      ms_log.debug("VertexLoader run: vertex loader duration: " + duration + " seconds ");
  }

  private void loadVertexLine(OraclePropertyGraph opg,
                              long lLine, String line,
                              long[] lErrors,
                              String delimiter, String emptyKey,
                              DataLoaderListener dll)
    throws OraclePropertyGraphException,IOException, ParseException
  {
    // A limit of -1 keeps trailing empty fields, so "a,b,c,d,e,f," splits into 7 fields with an
    // empty label; without it, the same line would have 6.
    String[] saFields = line.split(delimiter, -1);
    // On a wrong count with a listener that chooses to continue, this line is skipped.
    if (saFields.length != 7 && saFields.length != 6) // 6 without label, 7 with label
    {
      Message mesg = new Message("ERR_INVALID_NUM_FIELDS",
        "loadVertexLine: line " + lLine + ": [" + line + "]");
      String msg = mesg.toString();
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw new OraclePropertyGraphException(msg);
      else
      {
        lErrors[0]++;
        if (dll.continueOnError(lErrors[0], lLine, line, msg) == false)
          throw new OraclePropertyGraphException(msg);
        return;
      }
    }

    // If the id fails to parse and the listener lets loading continue, this line is skipped.
    Long vid = 0L;
    try
    {
      // Throws NumberFormatException for an empty or non-numeric field, which the catch below
      // turns into a listener decision.
      vid = Long.valueOf(saFields[0]);
    }
    catch (NumberFormatException ex)
    {
      Message mesg = new Message("ERR_INVALID_NUMBER",
        "loadVertexLine: line " + lLine + ": [" + line + "]",
        "vid => [" + saFields[0] + "]");
      String msg = mesg.toString();
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw new OraclePropertyGraphException(msg);
      else
      {
        lErrors[0]++;
        if (dll.continueOnError(lErrors[0], lLine, line, msg) == false)
          throw new OraclePropertyGraphException(msg);
        return;
      }
    }

    // The vertex is looked up in the instance cache first and then in the database, and a new
    // vertex is added only when both return null.
    OracleVertex ov =
      OracleVertex.getInstance(opg, vid, false);
    if (ov == null) {
      ov = opg.readVertexFromDB(vid);
      if (ov == null) {
        ov = (OracleVertex)opg.addVertex(vid);
      }
    }
    
    // The key/value fields follow field 0, the vertex id; loadKeyValue reads the key at fieldIdx + 1.
    OracleDataLoaderUtils.loadKeyValue(opg, ov, lLine, line, lErrors, 0, saFields, emptyKey, dll);

    // support label for Oracle Property Graph
    if (saFields.length == 7) // the seventh field holds the label
    {
      String szLabel = saFields[6];
      if (ms_log.isDebugEnabled())
        ms_log.debug("loadVertexLine: vertex line includes label, label is ", szLabel);
      // An empty seventh field leaves the vertex label unchanged.
      if (szLabel != null && !szLabel.isEmpty())
        ov.setLabel(szLabel);
    }
  }
}

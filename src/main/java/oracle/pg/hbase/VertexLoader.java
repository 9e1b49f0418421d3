/*
 * Loads vertices from a comma-separated text stream into an OraclePropertyGraph, one line per
 * vertex, as a Runnable that can run alongside other loaders. run() reads m_br line by line,
 * reports throughput at intervals, and hands each line to loadVertexLine. That method parses the
 * id, finds or creates the vertex, and attaches key/values and an optional label. Per-line errors
 * go to the DataLoaderListener when one is set. A fatal error is stored for the caller to query
 * through encounterException() and getExceptionEncountered(), and it closes every reader in the
 * shared array.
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
 * Vertex Store Loader 
 */
class VertexLoader implements Runnable, MesgConsts
{
  OraclePropertyGraph m_opg;

  /**
   * Reader this loader consumes; it is closed by run() only when an error was recorded.
   */
  BufferedReader m_br;

  /**
   * All readers handed to the loaders; on a recorded error, run() closes each non-null entry, not
   * just m_br.
   */
  BufferedReader[] m_bra;

  /**
   * Progress file, opened only when progress display is on; stays null if opening fails, and
   * reportProgress receives it either way.
   */
  FileWriter m_fw = null;

  int m_id;

  int m_iDop;

  DataLoaderListener m_dll;

  /**
   * Set together with m_tSave in run()'s catch blocks; also decides whether the readers are closed
   * in its finally block.
   */
  boolean m_bExceptionEncountered = false;

  Throwable m_tSave = null;

  public boolean encounterException()
  {
    return m_bExceptionEncountered;
  }

  public Throwable getExceptionEncountered()
  {
    return m_tSave;
  }

  SimpleLog ms_log = SimpleLog.getLog( VertexLoader.class );

  private OracleDataLoaderConfig m_config;

  public VertexLoader( int id, OraclePropertyGraph opg, BufferedReader br,
      BufferedReader[] bra, OracleDataLoaderConfig config )
  {
    m_opg = opg;
    m_br = br;
    m_bra = bra;
    m_id = id;
    m_dll = config.getDataLoaderListener();
    m_iDop = config.getDOP();
    m_config = config;
  }

  public void run()
  {
    if ( ms_log.isDebugEnabled() )
    {
      ms_log.debug( "VertexLoader run: vertex loader starts" );
    }
    if ( Parameters.getInstance().showProgress() )
    {
      SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd-HH:mm:ss" );
      try
      {
        m_fw = new FileWriter( 
          "/tmp/load_vertex_" + m_opg.getGraphName() + "_ts_"
              + sdf.format( Calendar.getInstance().getTime() ) );
      }
      catch ( Throwable t )
      {
      }
    }
    long lStartTime = System.currentTimeMillis();
    long lWindowStartTime = lStartTime;
    long lWindowCount = 1;
    try
    {
      String delimiter = ",";
      // Passed through unchanged to OracleDataLoaderUtils.loadKeyValue for each line.
      String emptyKey = OraclePropertyGraphUtils.unescape( "%20" );
      // A one-element array acts as a mutable error counter shared by every line and by
      // loadKeyValue. It is bumped before continueOnError is called, so the first bad line reports
      // 1.
      long[] lErrors = new long[1];
      lErrors[0] = 0;
      String line = null;
      long lLine = 1;
      while ( ( line = m_br.readLine() ) != null )
      {
        if ( m_dll != null )
        {
          long lProgress = m_dll.reportProgressFrequency();
          if ( ( lLine % lProgress ) == 0 )
            m_dll.progressTo( lLine, "VertexLoader run: done to line " + lLine );
        }
        // Rates divide by elapsed milliseconds; if a batch boundary is reached within the same
        // millisecond as the start or last window, the divisor is taken as 1 ms.
        // Example: 120000 lines in 60000 ms gives 120000 lines/min.
        if ( lLine % m_config.getBatchSizeToDebug() == 0 )
        {
          long lDurationTime = System.currentTimeMillis() - lStartTime;
          long lWindowDurTime = System.currentTimeMillis() - lWindowStartTime;
          long verticesPerMinute = ( lLine * 60000l ) / Math.max( lDurationTime, 1l );
          long verticesPerMinWindow = ( lWindowCount * 60000l )
              / Math.max( lWindowDurTime, 1l );
          OracleDataLoaderUtils.reportProgress( m_fw, m_id, verticesPerMinute,
              verticesPerMinWindow, lLine, lDurationTime, m_iDop );
          if ( ms_log.isInfoEnabled() )
          {
            ms_log.info( "VertexLoader run: speed " + verticesPerMinute + 
                " vertices lines/min,  done to " + lLine + " in ms " + lDurationTime );
            ms_log.info( "VertexLoader run: window speed " + verticesPerMinWindow
                + " vertices lines/min,  done to " + lLine + " in ms " + lWindowDurTime );
          }
          lWindowCount = 0;
          lWindowStartTime = System.currentTimeMillis();
        }
        loadVertexLine( m_opg, lLine, line, lErrors, delimiter, 
                        emptyKey, m_dll );
        lLine++;
        lWindowCount++;
      }
    }
    catch (oracle.pg.common.OraclePropertyGraphException ex)
    {
      // An oracle.pg.common.OraclePropertyGraphException is recorded but not rethrown, so the
      // thread ends normally and callers must check encounterException().
      Message mesg = new Message( "ERR_HIT_OPGE", "VertexLoader run:" );
      if (ms_log.isDebugEnabled())
        ms_log.debug(mesg.toString() + ex.getMessage());
      m_bExceptionEncountered = true;
      m_tSave = ex;
    }
    catch (IOException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        Message mesg = new Message( "ERR_HIT_IO", "VertexLoader run:" );
        ms_log.debug(mesg.toString() + ex.getMessage());
      }
      m_bExceptionEncountered = true;
      m_tSave = ex;
      // IO and parse failures are recorded and also rethrown wrapped, after the finally block has
      // closed the readers.
      throw new OraclePropertyGraphException(ex);
    }
    catch (ParseException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        Message mesg = new Message( "ERR_HIT_PARSEE", "VertexLoader run:" );
        ms_log.debug(mesg.toString() + ex.getMessage());
      }
      m_bExceptionEncountered = true;
      m_tSave = ex;
      throw new OraclePropertyGraphException(ex);
    }
    finally
    {
      try
      {
        if (m_fw != null)
          m_fw.close();
      }
      catch (Throwable t1)
      {
      }

      if (m_bExceptionEncountered)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("VertexLoader run: close current buffered reader due to error");
        try
        {
          if (m_br != null)
            m_br.close();
        }
        catch (Throwable t1)
        {
          ;
        }
        finally
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("VertexLoader run: close all buffered readers due to error");
          // Closing every reader in m_bra, not just this thread's, lets the error reach all input;
          // a close failure on one reader does not stop the rest.
          for (int i = 0; i < m_bra.length; i++)
          {
            if (m_bra[i] == null)
              continue;
            try
            {
              m_bra[i].close();
            }
            catch (Throwable t1)
            {
              ;
            }
            if (ms_log.isDebugEnabled())
              ms_log.debug("VertexLoader run: close buffered reader " + i + " due to error");
          }
        }
      }
    }
    long lEndTime = System.currentTimeMillis();
    // Integer division truncates, so a 1999 ms run logs 1 second.
    long duration = ( lEndTime - lStartTime ) / 1000;
    if (ms_log.isDebugEnabled())
      ms_log.debug( "VertexLoader run: vertex loader duration: " + duration + " seconds "  );
  }

  private void loadVertexLine( OraclePropertyGraph opg, long lLine,
      String line, long[] lErrors, String delimiter, String emptyKey, 
      DataLoaderListener dll ) throws OraclePropertyGraphException,
      IOException, ParseException
  {
    // The limit of -1 keeps trailing empty fields, so "7,a,b,c,d," still yields 6 fields instead
    // of 5.
    String[] saFields = line.split( delimiter, -1 );

    // With a listener that chooses to continue, a line with the wrong field count is skipped.
    if ( ( saFields.length != 6 ) && ( saFields.length != 7 ) ) 
    {
      Message mesg = 
              new Message("ERR_INVALID_NUM_FIELDS", "loadVertexLine: line "
                              + lLine + ": [" + line + "]");
      String msg = mesg.toString();
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null)
        throw new OraclePropertyGraphException(msg);
      else
      {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw new OraclePropertyGraphException(msg);
        return;
      }
    }
    // If the id cannot be parsed and the listener continues, this line is skipped.
    Long vid = 0l;
    try
    {
      vid = Long.valueOf( saFields[0] );
    }
    catch (NumberFormatException ex)
    {
      Message mesg = new Message("ERR_INVALID_NUMBER", "loadVertexLine: line "
          + lLine + ": [" + line + "]", "vid => [" + saFields[0] + "]");
      String msg = mesg.toString();
      if (ms_log.isDebugEnabled())
        ms_log.debug(msg);
      if (dll == null) 
        throw new OraclePropertyGraphException( msg );
      else
      {
        lErrors[0]++;
        if (!dll.continueOnError(lErrors[0], lLine, line, msg))
          throw new OraclePropertyGraphException( msg );
        return;
      }
    }

    // Lookup order is OracleVertex.getInstance, then the database, and a new vertex is added only
    // when both return null. Repeated ids therefore update one vertex instead of duplicating it.
    OracleVertex ov = OracleVertex.getInstance( opg, vid, false );
    if (ov == null)
    {
      ov = opg.readVertexFromDB( vid );
      if (ov == null)
        ov = (OracleVertex) opg.addVertex( vid );
    }

    // load the key/value fields of the line onto the vertex
    OracleDataLoaderUtils.loadKeyValue( opg, ov, lLine, line, lErrors, 0,
        saFields, emptyKey, dll );
    // An empty seventh field leaves the vertex label unchanged.
    if ( saFields.length == 7 )
    { // KV file includes vertex label.
      String szLabel = saFields[6];
      if (ms_log.isDebugEnabled())
        ms_log.debug("loadVertexLine: vertex line includes label, label is ", szLabel);
      if (szLabel != null && !szLabel.isEmpty())
      {
        ov.setLabel(szLabel);
      }
    }
  }
}

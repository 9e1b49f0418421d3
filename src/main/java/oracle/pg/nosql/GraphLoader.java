/*
 * Runs one parallel load pass for either vertices or edges. Each of the m_iDop input streams is
 * wrapped in a reader, and stream i is paired with graph handle i in its own VertexLoader or
 * EdgeLoader thread. All threads are started, all are joined, and any worker errors are then
 * combined into one OraclePropertyGraphException. The config supplies the thread count, the
 * listener and the ghost-vertex flag. setExceptionHandlers links the workers so that an uncaught
 * failure in one interrupts the rest.
 */
package oracle.pg.nosql;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;

public class GraphLoader
    implements Runnable, MesgConsts
{
  /**
   * One graph handle per worker, used at the same index as the matching stream in m_isa.
   */
  OraclePropertyGraph[]  m_opgs;
  InputStream[]  m_isa;
  /**
   * Thread count taken from config.getDOP(); opgs and isa must hold at least this many entries, or
   * the per-worker loops throw ArrayIndexOutOfBoundsException.
   */
  int m_iDop;
  boolean m_bVertex;
  OracleDataLoaderConfig m_config = null;
  DataLoaderListener m_dll;
  /**
   * Holds the exception that ended run, so a caller can read it after the thread ends; it stays
   * null when no failure was caught.
   */
  Throwable m_tSave = null;
  boolean m_bSkipGhostVertices = false;
  public Throwable getInternalThrowable()
  {
    return m_tSave;
  }

  static SimpleLog ms_log = SimpleLog.getLog( GraphLoader.class );

  public GraphLoader( OraclePropertyGraph[] opgs, InputStream[] isa, boolean bVertex, OracleDataLoaderConfig config )
  {
    m_config = config;
    m_opgs  = opgs;
    m_isa   = isa;
    m_iDop  = config.getDOP();
    m_bVertex = bVertex;
    m_dll = m_config.getDataLoaderListener();
    m_bSkipGhostVertices =m_config.isSkipGhostVerticesOn();
  }
  
  public void run()
  {
    if( ms_log.isDebugEnabled() )
    {
       ms_log.debug("GraphLoader run: graph loader starts");
    }
    long lEndTime, lStartTime, duration;
    lStartTime = System.currentTimeMillis();
    
    try
    {
      if( m_bVertex )
      {
        loadVertex();
      }
      else
      {
        loadEdge();
      }
    }
    catch( Exception ex )
    {
      // Saved before rethrowing, because an exception leaving run only reaches the thread's
      // uncaught handler and not the code that started the thread.
      m_tSave = ex;
      throw new OraclePropertyGraphException(ex);
    }

    lEndTime = System.currentTimeMillis();
    // Integer division truncates to whole seconds, e.g. 1999 ms is logged as 1.
    duration=(lEndTime - lStartTime)/1000;
    if( ms_log.isDebugEnabled() )
      ms_log.debug("GraphLoader run: graph loader duration : " + duration + " seconds");

  }




  private void loadVertex() throws InterruptedException
  {
    if( ms_log.isDebugEnabled() )
        ms_log.debug("loadVertex: loading starts");

    long lEndTime, lStartTime, duration;
    lStartTime = System.currentTimeMillis();

    BufferedReader[] bra = new BufferedReader[m_iDop];
    // All readers are built before any worker exists; each worker gets its own reader plus the
    // whole array.
    for (int i=0; i<m_iDop; i++ )
      bra[i] = new BufferedReader(new InputStreamReader(m_isa[i]));

    VertexLoader[] vertexLoaders = new VertexLoader[m_iDop];
    Thread[] vertexLoaderThreads = new Thread[m_iDop];

    for (int i=0; i<m_iDop; i++)
    {
      vertexLoaders[i] = new VertexLoader(i, m_opgs[i], bra[i], bra, m_config);
      vertexLoaderThreads[i] = new Thread(vertexLoaders[i]);
    }

    // Handlers are installed before any thread starts, so a failure in an early thread can already
    // interrupt the others.
    setExceptionHandlers(vertexLoaderThreads);
    for (int i=0; i<m_iDop; i++)
    {
      vertexLoaderThreads[i].start();
    }
    // Joining every thread before inspecting the loaders means the error checks below read each
    // worker's final state.
    for (int i=0; i<m_iDop; i++)
    {
      OraclePropertyGraphUtilsBase.joinLoader(vertexLoaderThreads[i]);
    }

    Throwable tCause = null;
    // Every worker is checked, not only the first failing one; loadErrorCause folds each error
    // into tCause, which starts as null.
    for (int i=0; i<m_iDop; i++)
    {
      if (vertexLoaders[i].encounterException() )
      {
        ms_log.debug("loadVertex: found exception in sqlloader thread " + i + ", propagate");
        tCause = OraclePropertyGraphUtilsBase.loadErrorCause(tCause, vertexLoaders[i].getExceptionEncountered());
      }
    }
    // Raised only after all workers finished; on failure the duration is not logged.
    if (tCause != null)
      throw new OraclePropertyGraphException(tCause);



    lEndTime = System.currentTimeMillis();
    duration=(lEndTime - lStartTime)/1000;

    if( ms_log.isDebugEnabled() )
        ms_log.debug("loadVertex: duration: " + duration + " seconds ");
  }



  /**
   * Each handler captures the whole array, so one thread's uncaught failure interrupts every
   * sibling that is still alive.
   */
  public static void setExceptionHandlers( final Thread[]  threadAr)
  {
    for ( final Thread procThread: threadAr)
    {
      procThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {

          // stop all threads
          ms_log.debug("uncaughtException: caught exception on loader workers, stop worker threads") ;
          // kill all the other threads
          for (Thread pThread: threadAr){
            // Null slots are skipped, so a partly filled array can be passed.
            if (pThread != null) {
              if ( pThread.isAlive() ) {
                pThread.interrupt();
              }
            }
          }

          if (procThread != null && procThread.isAlive() ) {
             procThread.interrupt();
          }


        }
      });
    }
  }


  /**
   * Same sequence as loadVertex with EdgeLoader workers: build readers, create workers, install
   * handlers, start, join, then collect errors.
   */
  private void loadEdge() throws InterruptedException
 {

    if( ms_log.isDebugEnabled() )
        ms_log.debug("loadEdge: loading starts");

    long lEndTime, lStartTime, duration;
    lStartTime = System.currentTimeMillis();

    BufferedReader[] bra = new BufferedReader[m_iDop];
    for (int i=0; i<m_iDop; i++ )
      bra[i] = new BufferedReader(new InputStreamReader(m_isa[i]));

    EdgeLoader[] edgeLoaders = new EdgeLoader[m_iDop];
    Thread[] edgeLoaderThreads = new Thread[m_iDop];

    for (int i=0; i<m_iDop; i++)
    {
      edgeLoaders[i] = new EdgeLoader(i, m_opgs[i], bra[i], bra, m_config);
      edgeLoaderThreads[i] = new Thread(edgeLoaders[i]);
    }

    setExceptionHandlers(edgeLoaderThreads);
    for (int i=0; i<m_iDop; i++)
    {
      edgeLoaderThreads[i].start();
    }
    for (int i=0; i<m_iDop; i++)
    {
      OraclePropertyGraphUtilsBase.joinLoader(edgeLoaderThreads[i]);
    }

    Throwable tCause = null;
    // Combines every failed edge worker's error, as in the vertex pass.
    for (int i=0; i<m_iDop; i++)
    {
      if (edgeLoaders[i].encounterException() )
      {
        ms_log.debug("loadVertex: found exception in sqlloader thread " + i + ", propagate");
        tCause = OraclePropertyGraphUtilsBase.loadErrorCause(tCause, edgeLoaders[i].getExceptionEncountered());
      }
    }
    if (tCause != null)
      throw new OraclePropertyGraphException(tCause);



    lEndTime = System.currentTimeMillis();
    duration=(lEndTime - lStartTime)/1000;

    if( ms_log.isDebugEnabled() )
        ms_log.debug("loadEdge: duration: " + duration + " seconds ");
 }//end loadEdge

}

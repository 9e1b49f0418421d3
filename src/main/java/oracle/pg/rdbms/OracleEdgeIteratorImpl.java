/*
 * Turns consecutive result set rows into edges. With no optimization flag, each row holds edge ID,
 * source and destination vertex IDs, label and one property key/value, and rows sharing an edge ID
 * are folded into one edge. next() reads ahead until the ID changes, leaving the cursor on the
 * first row of the following edge. Optimization flags return after one row with less data. After
 * each full edge it checks the timeout and counts the edge; every 100000 edges it may log
 * throughput and, with a shared AtomicLong array, slow a thread that runs ahead of the others.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * Edge iterator.
 */
public class OracleEdgeIteratorImpl extends OracleElementIteratorImpl
  implements Iterator<Edge>
{

  static SimpleLog ms_log = SimpleLog.getLog (OracleEdgeIteratorImpl.class);
  /**
   * Edges returned through the full path; the early optimization-flag returns do not increase it.
   */
  long m_lCount = 0;

  /**
   * Time of the last progress log line, used to print the interval for each block of 100000 edges.
   */
  long m_lPrevTime = System.currentTimeMillis ();
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;

  /**
   * One placeholder per iterator, handed out for every row under DO_NOT_CREATE_OBJECT.
   */
  private OracleEdge EMPTY_EDGE = OracleEdge.getEmptyInstance ();

  @Override
  public OracleEdge next ()
  {
    if (ms_log.isDebugEnabled () && Parameters.getInstance ().isSuperVerboseOn ())
      ms_log.debug ("next: start");

    // next() may be called without a prior hasNext(); in that case hasNext() is run here, and an
    // empty result raises NoSuchElementException.
    if (!bNextInvoked)
    {
      boolean b = hasNext ();
      // throw a NoSuchElementException when there is nothing to consume
      if (!b)
        throw new NoSuchElementException (MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString ());
    }

    OracleEdge oe = null;
    try
    {
      boolean bObjInfoComplete = false;
      // Processing layout: id, outVId, inVID, label, key, val
      OracleEdge v = null;
      // These track the edge built in this call and start unset, so the first row read always
      // begins a new edge.
      long lPreviousID = 0;
      OracleEdge ePrevious = null;
      while (!bNextExhausted)
      {
        // Rows of one edge must be adjacent, since only the immediately preceding edge ID is
        // compared.
        Long lEID = rs.getLong (1);
        // Check optimization flags that need no more than the edge ID and label
        if (m_optFlag != null
            && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT))
        {
          moveCursor ();
          return EMPTY_EDGE;
        }
        if (m_optFlag != null
            && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID))
        {
          oe = OracleEdge.getInstance (m_opg, lEID, true, getSkipStoreToCache());
          oe.setCreatedWithOptFlag (true);
          moveCursor ();
          return oe;
        }
        else if (m_optFlag != null
            && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID))
        {
          // In this mode the label sits in column 2, right after the edge ID, not in column 4.
          String szLabel = rs.getString (2);
          // The EMPTY_LBL marker in the label column is turned into the empty string.
          if (szLabel != null && szLabel.equals (OracleEdge.EMPTY_LBL))
            szLabel = "";
          oe = OracleEdge.getInstance (m_opg, lEID, szLabel, true, getSkipStoreToCache());
          oe.setCreatedWithOptFlag (true);
          moveCursor ();
          return oe;
        }

        Long lSVID = rs.getLong (2);
        Long lDVID = rs.getLong (3);
        String szLabel = null;
        // Only the full path and JUST_LABEL_VERTEX_EDGE_ID read column 4; under
        // JUST_VERTEX_EDGE_ID the label stays null.
        if (m_optFlag == null
            || OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals (m_optFlag))
        {
          szLabel = rs.getString (4);
          if (szLabel != null && szLabel.equals (OracleEdge.EMPTY_LBL))
            szLabel = "";
        }

        // Example: rows (7, .., name, a), (7, .., age, 3), (8, ..) give edge 7 with two properties
        // on the first call, and the row for edge 8 starts the next call.
        if (ePrevious != null && lEID == lPreviousID)
        {
          ms_log.debug ("next: the same Edge. reuse");
          oe = ePrevious;
        }
        else
        {
          if (ms_log.isDebugEnabled ())
            ms_log.debug ("next: a different Edge. ", lEID);
          // The cursor is not advanced before breaking, so the row of the new edge is read again
          // by the following next() call.
          if (ePrevious != null) // return the previous one if it exists
            break;

          // Need to start processing a new edge
          OracleVertex outVertex = OracleVertex
              .getInstance (m_opg, lSVID, true, getSkipStoreToCache());
          // Endpoint vertices are built from their IDs alone, so they are marked partial.
          outVertex.setPartial (true);
          OracleVertex inVertex = OracleVertex
              .getInstance (m_opg, lDVID, true, getSkipStoreToCache());
          inVertex.setPartial (true);
          // if only need to return the Edge and its vertices/label without
          // storing the properties
          if (m_optFlag != null
              && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID))
          {
            // Advances past this row before returning, since these modes consume exactly one row
            // per edge.
            moveCursor ();
            outVertex.setCreatedWithOptFlag (true);
            inVertex.setCreatedWithOptFlag (true);
            oe = OracleEdge
                .getInstance (m_opg, outVertex, inVertex, lEID, true, getSkipStoreToCache());
            oe.setCreatedWithOptFlag (true);
            return oe;
          }
          else if (m_optFlag != null
              && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID))
          {
            moveCursor ();
            outVertex.setCreatedWithOptFlag (true);
            inVertex.setCreatedWithOptFlag (true);
            oe = OracleEdge.getInstance (m_opg, outVertex, inVertex, szLabel,
                lEID, true, getSkipStoreToCache());
            oe.setCreatedWithOptFlag (true);
            return oe;
          }
          oe = OracleEdge.getInstance (m_opg, outVertex, inVertex, szLabel,
              lEID, true, getSkipStoreToCache());
          lPreviousID = lEID;
        }
        ePrevious = oe;
        String szKey = rs.getString (5);
        Object val = OraclePropertyGraph.readObjFromResultSet (rs, 6, m_opg.getTreatTimestampTzAsStr ());
        // A null value adds no property, so such a row contributes only the edge and its vertices.
        if (val != null)
        {
          oe.setProperty (szKey, val, true, true);
        }
        if (ms_log.isDebugEnabled ())
          ms_log.debug ("next: oe ", oe.getId ());

        // prepare for iterating
        moveCursor ();
      }

      // Check the timeout once the current edge is complete or the result set
      // is exhausted
      if (m_gracefulTimeout)
      {
        // In graceful mode a timeout is only recorded in m_bTimedOut and the edge is still
        // returned; otherwise any exception from checkQueryExecutionTimeOut goes through the
        // handler below.
        m_bTimedOut = checkGracefulTimeout ();
      }
      else
      {
        checkQueryExecutionTimeOut ();
      }
    }
    catch (Exception sqle)
    {
      ms_log.debug ("next: Exception ", sqle);
      try
      {
        // On any failure the result set is closed and set to null; errors raised while closing are
        // ignored so the original exception is the one reported.
        safeCloseAndDeregisterIfNeeded (rs);
        rs = null;
      }
      catch (Exception exc)
      {
      }
      if (sqle instanceof SQLException)
      {
        // Error code 1013 is treated as a query timeout: it is remembered in m_bHitTimeoutAlready,
        // and in graceful mode the edge built so far, possibly null, is returned instead of an
        // exception.
        if (((SQLException)sqle).getErrorCode () == 1013)
        {
          m_bHitTimeoutAlready = true;
          ms_log.debug ("next: Query timeout exception(1013)");
          // return an edge in graceful timeout mode if one was obtained 
          if (m_gracefulTimeout)
          {
            return oe;
          }
        }
      }
      else
      {
        ms_log.debug ("next: exception ", sqle);
      }

      throw new OraclePropertyGraphException (sqle);
    } // try-catch
    m_lCount++;

    // for performance report the progress
    m_lWindowCount ++;
    if (m_lCount % 100000 == 0 && ms_bShowProgress)
    {
      ms_log.info ("next: progress to " + m_lCount + " in (ms) " + (System
          .currentTimeMillis () - m_lPrevTime));
      m_lPrevTime = System.currentTimeMillis ();
      long lDurationTime = System.currentTimeMillis () - m_lStartTime;
      long lWindowDurTime = System.currentTimeMillis () - m_lWindowStartTime;
      // Rates are scaled to edges per minute: 100000 edges after 30000 ms gives 100000 * 60000 /
      // 30000 = 200000.
      long edgesPerMinute = m_lCount * 60000 / lDurationTime;
      long edgesPerMinWindow = m_lWindowCount * 60000 / lWindowDurTime;
      reportProgress (edgesPerMinute, edgesPerMinWindow, m_lCount, lDurationTime);
      m_lWindowCount = 0;
      m_lWindowStartTime = System.currentTimeMillis ();
    }

    if (Parameters.getInstance ().getUseIteratorBalancer () && m_lCount % 100000 == 0 && atomicLongArray != null && atomicLongArray.length > 1)
    {
      // Publishes this iterator's count in its own slot so iterators sharing the array can compare
      // progress.
      atomicLongArray[atomicIdx].set (m_lCount);
      double dAllProgress = 0.0;
      double dMin = Double.MAX_VALUE;
      double dMax = Double.MIN_VALUE;

      for (int iProgIdx = 0; iProgIdx < atomicLongArray.length; iProgIdx++)
      {
        double d = atomicLongArray[iProgIdx].doubleValue ();
        if (d > dMax)
          dMax = d;
        if (d < dMin)
          dMin = d;
        dAllProgress += d;
      }
      dAllProgress /= atomicLongArray.length;
      double dCurProgress = m_lCount;
      if (ms_bShowProgress & ms_log.isInfoEnabled ())
      {
        ms_log.info ("next: relative progress: current thread=> " + atomicLongArray[atomicIdx].longValue () + " , average " + (long) dAllProgress + " [ " + (long) dMin + " , " + (long) dMax);
      }

      // Throttles only when this count exceeds the slowest slot by more than 20 percent.
      if (dCurProgress > dMin * 1.2) // 20 % more
      {
        try
        {
          // Example: count 300000 against minimum 200000 waits 300000 / 200001 * 1000, about 1499
          // ms; with minimum 0 a count of 100000 would give 100000000 ms and is capped at 10000.
          long lWait = (long) (dCurProgress / (dMin + 1.0) * 1000.0);
          if (lWait > 10000)
            lWait = 10000;
          if (ms_bShowProgress & ms_log.isInfoEnabled ())
          {
            ms_log.info ("next: sleep ............................................... for a bit (in ms) " + lWait);
          }
          // Interruption or any other failure of the sleep is only logged at debug level, and the
          // edge is still returned.
          Thread.currentThread ().sleep (lWait);
        }
        catch (Throwable t)
        {
          ms_log.debug ("next: sleep adjustment exception ", t);
        }
      }
    }

    return oe;
  }

  /**
   * Start of the whole run and of the current reporting window, both set when the iterator is
   * constructed.
   */
  private long m_lStartTime = System.currentTimeMillis ();
  private long m_lWindowStartTime = m_lStartTime;
  /**
   * Starts at 1 but is reset to 0 after each report, so only the first window counts one extra
   * edge.
   */
  private long m_lWindowCount = 1;

  private void reportProgress (long elementsPerMin, long elementsPerMinWindow, long lLine
      , long lDurationTime)
  {
    try
    {
      String szVal =
          "OracleElementIteratorImpl: load to " + lLine
              + " , elementsPerMin " + elementsPerMin
              + " , elementsPerMinWindow " + elementsPerMinWindow
              + " , lDurationTime_in_s " + lDurationTime / 1000;
      System.out.println (szVal);
      System.out.flush ();
      ms_log.info (szVal);
    }
    catch (Throwable t)
    {
      if (ms_log.isDebugEnabled ())
        ms_log.debug ("reportProgress: ", t);
    }
  }

  /**
   * Read once when the class is initialized; gates both the throughput reports and the balancer
   * log lines.
   */
  static boolean ms_bShowProgress = Parameters.getInstance ().showProgress ();

  /**
   * Each constructor clears bNextInvoked and bNextExhausted, so the first next() goes through
   * hasNext().
   */
  OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs
      , OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    super ();
    ms_log.debug ("OracleEdgeIteratorImpl: constructor");

    m_opg = opg;
    this.rs = rs;
    m_optFlag = optFlag;
    bNextInvoked = false;
    bNextExhausted = false;
  }

  OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs
      , OraclePropertyGraphBase.OptimizationFlag optFlag
      , int queryFetchSize) throws SQLException
  {
    super ();
    ms_log.debug ("OracleEdgeIteratorImpl: constructor");

    m_opg = opg;
    this.rs = rs;
    m_optFlag = optFlag;
    // The fetch-size constructors declare SQLException because of this call, which the plain
    // constructor does not make.
    setQueryFetchSize (queryFetchSize);
    bNextInvoked = false;
    bNextExhausted = false;
  }
  
  OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs
      , OraclePropertyGraphBase.OptimizationFlag optFlag
      , int queryFetchSize
      , boolean skipStoreToCache) throws SQLException
  {
    super ();
    ms_log.debug ("OracleEdgeIteratorImpl: constructor");

    m_opg = opg;
    this.rs = rs;
    m_optFlag = optFlag;
    setQueryFetchSize (queryFetchSize);
    setSkipStoreToCache (skipStoreToCache);
    bNextInvoked = false;
    bNextExhausted = false;
  }
  
  OracleEdgeIteratorImpl(OraclePropertyGraph opg, ResultSet rs
      , OraclePropertyGraphBase.OptimizationFlag optFlag
      , int queryFetchSize
      , boolean skipStoreToCache
      , AtomicLong[] atomicLongArray, int atomicIdx) throws SQLException
  {
    super ();
    ms_log.debug ("OracleEdgeIteratorImpl: constructor (atomicLongArray in place)");

    m_opg = opg;
    this.rs = rs;
    // Shared counters and this iterator's slot index, used only by the balancing step in next(); a
    // null array or one with a single slot disables it.
    this.atomicLongArray = atomicLongArray;
    this.atomicIdx   = atomicIdx;
    
    m_optFlag = optFlag;
    setQueryFetchSize (queryFetchSize);
    setSkipStoreToCache (skipStoreToCache);
    
    bNextInvoked = false;
    bNextExhausted = false;
  }
  
  private AtomicLong[] atomicLongArray = null;
  private int atomicIdx = 0;
}

/*
 * Walks an array of HBase result scanners in round-robin order, exposing one Result with cells at
 * a time, and releases scanners and transient graphs when iteration ends. hasNextInternal checks
 * timeouts, then calls moveCursor only when no result is pending. moveCursor reads m_rsAr starting
 * at m_iIdxRsAr, clears and counts each scanner that runs dry, and leaves the found row in
 * m_resultCurrent. Subclasses supply the split count, column family and table name. The static
 * quietlyClose helpers skip nulls and swallow any Throwable from close.
 */
package oracle.pg.hbase;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.filter.Filter;

public abstract class OracleElementIteratorImpl extends OracleCommonIteratorImpl
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleElementIteratorImpl.class);

  /**
   * m_rsAr holds one scanner per slot, and moveCursor sets a slot to null once its scanner returns
   * no more rows; m_currentRs is the scanner read last.
   */
  protected OracleResultScanner m_currentRs;
  protected OracleResultScanner[] m_rsAr;

  // counter used to iterate through the ResultScanner array
  protected int m_iIdxRsAr = 0;

  // the current result
  protected Result m_resultCurrent = null;
  
  // Filter list for different filters
  protected List<Filter> m_filterList = null;
  
  protected OracleElementIteratorImpl()
  {
    super();
  }
  
  /**
   * Any Throwable from close is swallowed, so a loop closing many scanners keeps going after one
   * fails.
   */
  static void quietlyCloseOracleResultScanner(OracleResultScanner rs)
  {
    if (null == rs) return;

    try {
      rs.close();
    }
    catch (Throwable t)
    {
      ;
    }
  }

  static void quietlyCloseResultScanner(ResultScanner rs)
  {
    if (null == rs) return;

    try {
      rs.close();
    }
    catch (Throwable t)
    {
      ;
    }
  }

  /**
   * Only iterators that implement Closeable are closed; any other iterator is left untouched.
   */
  static void quietlyCloseIterator(Iterator iter)
  {
    if (null == iter) return;

    try {
      if (iter instanceof Closeable)
      {
        ((Closeable)iter).close();
      }
    }
    catch (Throwable t)
    {
      ;
    }
  }

  static void quietlyCloseHTable(HTableInterface hTable)
  {
    if (null == hTable) return;

    try {
      hTable.close();
    }
    catch (Throwable t)
    {
      ;
    }
  }

  static void quietlyCloseOracleResultScanners(OracleResultScanner[] rsAr)
  {
    if (null == rsAr) return;

    for (int idx = 0; idx < rsAr.length; idx++)
    {
      quietlyCloseOracleResultScanner(rsAr[idx]);
    }
  }

  static void quietlyCloseResultScanners(ResultScanner[] rsAr)
  {
    if (null == rsAr) return;

    for (int idx = 0; idx < rsAr.length; idx++)
    {
      quietlyCloseResultScanner(rsAr[idx]);
    }
  }
  
  static void quietlyCloseHTables(HTableInterface[] hTables)
  {
    if (null == hTables) return;

    for (int idx = 0; idx < hTables.length; idx++)
    {
      quietlyCloseHTable(hTables[idx]);
    }
  }

  /*
   * Closes the result scanners and disposes a transient graph instance.
   */
  @Override
  public void close()
  {
    // Makes close idempotent, so scanners are not closed twice and a transient graph is not
    // disposed twice.
    if (m_bClosed) return;

    // close all result scanners
    quietlyCloseOracleResultScanners(m_rsAr);

    // check transient pg
    if (m_opg.isTransientPropertyGraphInstance())
    {
      ms_log.debug("close instance ", m_opg);
      m_opg.dispose();
    }

    m_bClosed = true;

  }

  @Override
  protected boolean hasNextInternal()
  {
    if(ms_log.isDebugEnabled() && 
        Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("hasNextInternal: start");

    try
    {
      // A graceful timeout seen on an earlier call ends the iteration quietly instead of throwing.
      if (m_bTimedOut && m_gracefulTimeout)
      {
        ms_log.debug("hasNextInternal: graceful timeout kicks in ");
        close();
        return(false);
      }

      // In graceful mode the timeout is only recorded here, and the iterator stops on the next
      // call; otherwise the query execution timeout check is used.
      if(m_gracefulTimeout)
        m_bTimedOut = checkGracefulTimeout();
      else
        checkQueryExecutionTimeOut();
      
      if (m_rsAr == null)
      {
        ms_log.debug("hasNextInternal: m_rsAr is null, and no connection array found");
        close();
        return(false);
      }

      // moveCursor sets bNextInvoked, so a repeated call that finds it set does not advance past
      // the pending result.
      if (bNextInvoked == false)
      {
        ms_log.debug("hasNextInternal: move cursor");
        moveCursor();
      }

      return(m_resultCurrent != null);
    }
    catch(Exception e)
    {
      // Every scanner is closed and both references are cleared, so a later call sees m_rsAr as
      // null and returns false.
      if (m_rsAr != null)
      {
        ms_log.debug("hasNextInternal: close result scanners after exception found");
        for(int idx = 0; idx < m_rsAr.length; idx++)
        {
          safeCloseAndDeregisterIfNeeded(m_rsAr[idx]);
        }
      }
      m_rsAr = null;
      m_currentRs = null;
      
      if (m_gracefulTimeout)
      {
        ms_log.debug("hasNextInternal: gracefulTimeout. return false for hasNext");
        close();
        return false;
      }
      else
      {
        throw new OraclePropertyGraphException(e);
      }
    }
  }
  
  /**
   * moveCursor increments this when it nulls a slot; once it reaches the array length, moveCursor
   * clears bNextInvoked and returns early.
   */
  protected int m_closedScanners = 0;

  @Override
  protected void moveCursor()
  {
    ms_log.debug("moveCursor: start");
    bNextInvoked = true;


    boolean bContinue = true;

    m_resultCurrent = null;

    int iCountMoves = 0;
    while (bContinue)
    {
      if (ms_bDebug)
        ms_log.debug("moveCursor: get current resultscanner from index ", m_iIdxRsAr);

      // The index wraps around the array. For example, with 3 scanners and m_iIdxRsAr at 2, the
      // next read starts at slot 0.
      m_currentRs = m_rsAr[m_iIdxRsAr];
      
      // increase the array pointer
      m_iIdxRsAr++;
      if (m_iIdxRsAr >= m_rsAr.length)
        m_iIdxRsAr -= m_rsAr.length;
      iCountMoves++;

      // More moves than slots means every slot was tried without data. With 3 slots, this happens
      // on the fourth move.
      if (iCountMoves > m_rsAr.length)
      {
        ms_log.debug("moveCursor: completed a round, found no more resultss");
        // full round passed already
        m_resultCurrent = null;
        bNextExhausted = true;
        if (m_closedScanners >= m_rsAr.length) {
          bNextInvoked = false;
          return;
        }
      }

      ms_log.debug("moveCursor: increase idxRss");

      // A slot already set to null by an earlier exhaustion is skipped during the first round of
      // this call; after that it stops the search and marks the iterator exhausted.
      if (m_currentRs == null)
      {
        // A null slot is skipped during the first round; after the first round it ends the search.
        if (iCountMoves <= m_rsAr.length)
          continue;
        bNextExhausted = true;
        break;
      }
      else
      {
        try 
        {
          m_resultCurrent = m_currentRs.next();
        } 
        catch (Throwable t) 
        {
          throw new OraclePropertyGraphException(t);
        }

        if (ms_bDebug)
          ms_log.debug("moveCursor: m_resultCurrent is null ? " + 
              (m_resultCurrent == null ? "YES" : "NO"));

        if (m_resultCurrent == null)
        {
          // no match in this result. continue with next one
          safeCloseAndDeregisterIfNeeded(m_currentRs);
          // The index was already advanced, so the slot just read is one behind it, and adding the
          // length keeps the value non-negative. For example, an index of 0 with 3 slots clears
          // slot 2.
          m_rsAr[(m_iIdxRsAr + m_rsAr.length - 1) % m_rsAr.length] = null;
          m_currentRs = null;
          m_closedScanners++;
          continue;
        }
        else
        {
          // A Result whose listCells is null does not end the loop, so reading continues with the
          // next scanner.
          if(m_resultCurrent.listCells()!=null)
          {
            // there is data returned
            bContinue = false;
            bNextExhausted = false;
            break;
          }
        }
      }
    }
  }
  
  protected abstract int getTotalSplits();
  
  protected abstract byte[] getColumnFamily();
  
  protected abstract String getTableName();
}

/*
 * Base for iterators over NoSQL table rows, holding a TableIterator and the row last read.
 * hasNextInternal prefetches one row into m_rowCurrent and sets bNextInvoked, so repeated calls do
 * not advance the cursor. moveCursor advances to the next row, marks exhaustion, and closes and
 * drops the table iterator at the end. Timeouts are checked on each hasNextInternal; in graceful
 * mode, expiry or errors end iteration with false instead of an exception.
 */
package oracle.pg.nosql;

import java.io.IOException;
import java.util.NoSuchElementException;

import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OracleCommonIteratorBase;
import oracle.pg.common.SimpleLog;

public  abstract class  OracleCommonIteratorImpl extends OracleCommonIteratorBase
{
  static SimpleLog ms_log = SimpleLog.getLog( OracleCommonIteratorImpl.class );
  
  protected OracleCommonIteratorImpl()
  {
  }


  protected TableIterator<Row> m_tableIter = null;
  protected Row m_rowCurrent = null;
  protected Table m_table;
  /**
   * Default 1000; only stored and returned by getQueryFetchSize, never applied to the table
   * iterator.
   */
  protected int queryFetchSize = 1000;

  void setQueryFetchSize( int size ) throws IOException
  {
    // Non-positive sizes are ignored and the previous value kept, e.g. 0 leaves 1000.
    if( size <= 0 )
    {
      ms_log.debug("setQueryFetchSize: query fetch size should be positive, no op");
    }
    else
    {
     queryFetchSize = size ;
    }
    if( m_tableIter != null )
    {
      if( ms_log.isDebugEnabled() )
      {
        ms_log.debug("setQueryFetchSize: no op for NoSQL");
      }
    }

  }

  int getQueryFetchSize()
  {
    return queryFetchSize;
  }



  @Override
  protected boolean hasNextInternal()
  {

    if( ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
    {
       ms_log.debug("hasNextInternal: start");
    }

    try
    {
      // Once a graceful timeout has been recorded, the next call closes the iterator and reports
      // no more rows.
      if( m_bTimedOut && m_gracefulTimeout )
      {
        ms_log.debug("hasNextInternal: graceful timeout kicks in ");
        close();
        return false;
      }
      else
      {
        // Graceful mode records expiry and lets this call finish; otherwise any exception from the
        // strict check falls into the catch below.
        if( m_gracefulTimeout )
          m_bTimedOut = checkGracefulTimeout();
        else
          checkQueryExecutionTimeOut();

      }
   
     // A null iterator means nothing was opened or moveCursor already released it at the end, so
     // iteration stops.
     if( m_tableIter == null)
     {
        ms_log.debug("hasNextInternal: rs is null");
        close();
        return false;
     }

      // With no row buffered, one is fetched now and kept in m_rowCurrent for the consumer.
      if( !bNextInvoked )
      {
        if( ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
        {
          ms_log.debug("hasNextInternal: move cursor");
        }

        if (!m_tableIter.hasNext())
        {
          ms_log.debug("hasNextInternal: close statement");
          close();
          bNextInvoked = true;
          return false;
        }
        else
        {
          m_rowCurrent = m_tableIter.next();
          boolean b = (m_rowCurrent !=  null);
          if( !b )
          {
            ms_log.debug("hasNextInternal: close statement");
            close();
          }
          bNextInvoked = true;
          return b;
        }

      }
      else
      {

        if( ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn()) 
          ms_log.debug("hasNextInternal: not move cursor");

        // A row is already buffered, so the answer comes from the exhaustion flag set by
        // moveCursor.
        if( bNextExhausted )
          return false;
        else
          return true;
      }
    }
    catch( Exception e )
    {
      // Any failure closes the iterator; graceful mode then reports the end of iteration instead
      // of throwing.
      close();
      if( m_gracefulTimeout )
      {
        ms_log.debug("hasNextInternal: gracefulTimeout. return false for hasNext");
        return false;
      }
       
      else
        throw new OraclePropertyGraphException( e );
    }
  }


  /**
   * A null iterator is ignored; otherwise it is closed quietly without deregistration.
   */
  void safeCloseAndDeregisterIfNeeded( TableIterator tableIter)
  {
    ms_log.debug("safeCloseAndDeregisterIfNeeded: start");
    if ( tableIter == null )
      return;
    // no need to deregister. Just close rs and statement
    ms_log.debug("safeCloseAndDeregisterIfNeeded: no need to deregister. Just close rs and statement");
    OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
  }



  protected void moveCursor() throws IOException {

    if( ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
    {
       ms_log.debug("moveCursor: start");
    }

    try
    {
      if (m_tableIter.hasNext()) {
        m_rowCurrent = m_tableIter.next();
      } else {
        m_rowCurrent = null;
        // Clears the prefetch flag so the next hasNextInternal re-checks; because the iterator is
        // set to null below, that check returns false.
        bNextInvoked = false;
      }

      // A null row is the only signal of exhaustion.
      bNextExhausted = (m_rowCurrent == null);
    }
    catch (NoSuchElementException nee)
    {
      close();
      throw nee;
    }
    
    try
    {
      // The iterator is released as soon as rows run out, rather than waiting for close.
      if ( bNextExhausted )
      {
        safeCloseAndDeregisterIfNeeded(m_tableIter);
        m_tableIter = null;
      }
    }
    catch( Throwable t)
    {
   
      // A failure while releasing is logged as fatal, then the iterator is closed and the error
      // wrapped.
      if( ms_log.isFatalEnabled() )
      {
        ms_log.fatal("moveCursor: close  ", t);
      }
      close();
      throw new OraclePropertyGraphException( t );
    }

    if( ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
    {
      ms_log.debug("moveCursor: end");
    }
  }

}

/*
 * Returns column 1 of each result-set row as a Long, one row for each call. It checks that no id
 * is smaller than the previous one. Cursor state and timeout handling come from
 * OracleCommonIteratorImpl. close does nothing, so whoever created the result set must close it,
 * although a failure inside next closes it. SQL error 1013 with graceful timeout returns the id
 * read so far instead of throwing.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;

public class OrderedVertexIdIteratorImpl extends OracleCommonIteratorImpl
  implements Iterator<Long>
{
  static SimpleLog ms_log = SimpleLog.getLog(OrderedVertexIdIteratorImpl.class);

  /**
   * True until the first id is read, because there is no earlier id to compare with.
   */
  protected boolean bFirstItem;
  /**
   * Last id returned, used for the ascending-order check.
   */
  protected long    longPrevID;

  OrderedVertexIdIteratorImpl (ResultSet resultSet)
  {
    ms_log.debug("OrderedVertexIdIteratorImpl: constructor");

    this.rs = resultSet;
    this.bNextInvoked                   = false;
    this.bNextExhausted                 = false;
    bFirstItem = true;
  }

  @Override
  public void close()
  {
    // do nothing in close because we don't know if the underlying 
    // result set has already been closed
  }

  @Override
  public Long next()
  {
    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("next: start");

    if (bNextInvoked == false)
    {
      boolean b = this.hasNext();

      if (b == false)
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
    }

    Long lVID = null;

    try
    {
      lVID = rs.getLong(1);

      if (bFirstItem == true)
      {
        bFirstItem = false;
      }
      else
      {
        // Equal ids pass, so 5 then 5 is allowed while 5 then 3 throws. This exception is caught
        // below, so it also closes the result set and is wrapped again.
        if (lVID < longPrevID)
          throw new OraclePropertyGraphException("Values are not in ascending order: longPrevID " + longPrevID +
                                                 ", lVID " + lVID);
      }
      longPrevID = lVID;
      // The cursor moves only after the id has passed the order check.
      moveCursor();

      if (m_gracefulTimeout == true)
      {
        m_bTimedOut = checkGracefulTimeout();
      }
      else
      {
        checkQueryExecutionTimeOut();    
      }
    }
    catch (Exception sqle)
    {
      ms_log.debug("next: Exception ", sqle);
          
      try
      {
        safeCloseAndDeregisterIfNeeded(rs);
        rs = null;
      } 
      catch (Exception excp) {}
      
      if (sqle instanceof SQLException)
      {
        if (((SQLException)sqle).getErrorCode() == 1013)
        {
          m_bHitTimeoutAlready = true;
          ms_log.debug("next: Query timeout exception(1013)");
          
          if (m_gracefulTimeout == true)
          {
            // lVID is null here if reading column 1 itself failed.
            return lVID;
          }
        }
      }
      else
      {
        ms_log.debug("next: exception ", sqle);
      }
      throw new OraclePropertyGraphException(sqle);
    }

    return lVID;
  }  
}

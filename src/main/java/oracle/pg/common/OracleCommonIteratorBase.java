package oracle.pg.common;

import java.io.Closeable;
import java.io.IOException;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Defines the common base for oracle property graph iterators.
 * 
 */
public abstract class OracleCommonIteratorBase implements MesgConsts, Closeable {
   /**
    * Base for iterators that close themselves once exhausted and enforce a per-query deadline.
    */
   static SimpleLog  ms_log                       = SimpleLog.getLog(OracleCommonIteratorBase.class);
   public final static boolean ms_bDebug          = ms_log.isDebugEnabled();

   // messages
   protected static final Message MSG_ERR_NO_OP_SUPPORTED = new Message("ERR_NO_OP_SUPPORTED", "remove");
   protected static final Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message("ERR_NO_ELEM_TO_BE_CONSUMED");
   protected static final Message MG_ERR_USER_REQ_OP_CANCEL = new Message("ERR_USER_REQ_OP_CANCEL");

   /**
    * Tracks the number of times the next method is called
    */
   protected long  m_lNextCallCount               = 0;
   /**
    * Tracks if the next method has been invoked
    */
   protected boolean bNextInvoked                 = false;
   /**
    * Tracks if the iterator has exhausted all elements from the result set
    */
   protected boolean bNextExhausted               = false;
   /**
    * The time stamp to indicate when the query execution started
    */
   protected long  m_lQueryStartTime              = 0L;
   /**
    * The gracefulTimeout flag to indicate if the code has specially allocated time 
    * at the time of timeout notification to finish any critical path cleanup operations 
    *  (e.g. after query is cancelled, pooled connection is closed, cached pooled insert statement is closed and set to null)
    */
   protected boolean m_gracefulTimeout            = false;
   /**
    * The time out value for query execution in seconds
    */
   protected long m_lQueryTimeOut                 = 0L;
   /**
    * The time stamp to indicate when the query execution ends
    */
   protected long m_lQueryDeadLine = 0L;
   /**
    * the flag to indicate if we have seen a hit of time-out exeception
    */
   protected boolean m_bHitTimeoutAlready         = false;
   /**
    * Latched true on the first false from hasNextInternal; after that, hasNext never calls the
    * subclass again.
    */
   protected boolean       m_bNoMoreItems         = false;
   /**
    * The flag to indicate if query has timed out.
    */
   protected boolean m_bTimedOut = false;

   /**
    * set the gracefulTimeout flag to indicate if the code has specially allocated time to finish any critical 
    *  operations at the time of timeout, false if no such allocation happens
    * @param gracefulTimeout the flag to set
    */
   public final void setGracefulTimeout(boolean gracefulTimeout) {
       if(ms_log.isDebugEnabled()) ms_log.debug("setGracefulTimeout ", Boolean.toString(gracefulTimeout));
       m_gracefulTimeout = gracefulTimeout;
   }

   public final void remove() {
      throw new UnsupportedOperationException(OracleMessageConstants.MSG_ERR_NO_OP_SUPPORTED.toString());
   }

   /**
    * close runs once, at the point the iterator is exhausted, so subclasses release resources
    * without callers having to close.
    */
   public final boolean hasNext() {
       if(m_bNoMoreItems) {
           return false;
       }
       boolean b=hasNextInternal();
       if(!b) {
           m_bNoMoreItems=true;
           close();
       }
       return b;
   }
   
   protected abstract boolean hasNextInternal();

    @Override
    public abstract void close();
   
   /**
    * The time stamp to indicate when the query execution started
    * @return queryStartTime
    */
   public final long getQueryStartTime() {
      return m_lQueryStartTime;
   }

   /**
    * Sets the query start time
    * @param queryStartTime The time stamp to indicate when the query execution started
    */
   public final void setQueryStartTime(long queryStartTime) {
      this.m_lQueryStartTime = queryStartTime;
      ms_log.debug("setQueryStartTime:",queryStartTime);
   }
   /**
    * The time stamp to indicate when the query will end
    * @return queryDeadline
    */
   public final long getQueryDeadline() {
      return m_lQueryDeadLine;
   }
   /**
    * The time out value for query execution in seconds
    * @return The queryTimeOut
    */
   public final long getQueryTimeOut() {
      return m_lQueryTimeOut;
   }
   /**
    * set the time out value for query execution
    * @param timeOut for query
    */
   public final void setQueryTimeOut(long timeOut) {
      // Resets the start time, so the deadline counts from this call. For example, a 30-second
      // timeout gives a deadline 30000 ms after now. A timeout of 0 means no time limit, so the
      // deadline is left at 0 and no deadline is enforced.
      this.m_lQueryTimeOut = timeOut;
      this.m_lQueryStartTime = System.currentTimeMillis();
      m_lQueryDeadLine = (timeOut == 0) ? 0L : getQueryStartTime() + 1000 * timeOut;  //time out in seconds, multiply by 1000 to compare with time
   }
   /**
    * @return true if graceful timeout is on and the query deadline has passed. Otherwise return false
    */
   protected final boolean checkGracefulTimeout() {
      if (!m_gracefulTimeout) {
         return false;
      }

      long queryStart = getQueryStartTime();
      long queryDeadline = getQueryDeadline();

      // No deadline is enforced until setQueryTimeOut or setQueryStartTime has set both values.
      if (queryStart != 0 && queryDeadline != 0) {
         //check if there's DB query timeout
         if(ms_log.isDebugEnabled()) ms_log.debug("checkGracefulTimeout: time and deadline:", System.currentTimeMillis() + " " + queryDeadline);
         // Adds 10 ms of slack past the deadline, the same as checkQueryExecutionTimeOut, so both
         // checks agree.
         return System.currentTimeMillis() > queryDeadline + 10; 
      }
      return false;  
   }
   /**
    * Query execution timeout check
    * @throws IOException if query execution has timed out
    */
   protected final void checkQueryExecutionTimeOut() throws IOException {
      long queryStart = getQueryStartTime();
      long queryDeadline = getQueryDeadline();

      if (queryStart != 0 && queryDeadline != 0) {
         //check if there's DB query timeout
         final long lCurrent=System.currentTimeMillis();
         if(ms_log.isDebugEnabled()) ms_log.debug("checkQueryExecutionTimeOut: called, time out in (ms, negative means due already) = ", Long.toString(queryDeadline-lCurrent));
         // The flag is set before throwing so later code can tell this cancel came from the
         // timeout check.
         if(lCurrent>queryDeadline+10) {
            ms_log.debug("checkQueryExecutionTimeOut: time out due. send out 1013 exception");
            m_bHitTimeoutAlready=true;
            throw new IOException(MG_ERR_USER_REQ_OP_CANCEL.toString());
         }
      }
   }
   
}

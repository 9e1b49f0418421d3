package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

/**
 * The OracleKeyValueEdgeIteratorImpl implements the hasNext() and next() methods of the Iterator interface. 
 * This manages the iterator for all the results fetched 
 *
 */
class OracleKeyValueEdgeIteratorImpl extends OracleCommonIteratorImpl  implements Iterator<Edge> {
	 
  static SimpleLog ms_log = SimpleLog.getLog( OracleKeyValueEdgeIteratorImpl.class );
  
  protected ResultScanner m_rs = null;
  protected Result m_resultCurrent = null;
 
  OracleKeyValueEdgeIteratorImpl(OraclePropertyGraph opg, ResultScanner rs )
  {
    ms_log.debug( "OracleKeyValueEdgeIteratorImpl: constructor" );
    m_opg = opg;
    m_rs = rs;
  }
  
  
  /**
   * A one-element lookahead: bNextInvoked marks that m_resultCurrent already holds the next row,
   * so repeated hasNext calls do not consume rows.
   */
  @Override
  protected boolean hasNextInternal() {
 
	if( ms_log.isDebugEnabled() && Parameters.getInstance( ).isSuperVerboseOn( ) ) {
      ms_log.debug( "hasNextInternal: start" );
    }

    try {
    	 // Once a graceful timeout has been detected, the scanner is released and iteration ends
    	 // instead of throwing.
    	 if( m_bTimedOut && m_gracefulTimeout) {
           ms_log.debug( "hasNextInternal: graceful timeout kicks in " );
           safeCloseAndDeregisterIfNeeded( m_rs );
           close( );
           return false;
         }
    	 
    	 if( m_gracefulTimeout ) {
           // The timeout result is only acted on at the next call, so the current element is still
           // returned.
           m_bTimedOut = checkGracefulTimeout( );
         } 
         else {
           // check if execution time out
           checkQueryExecutionTimeOut( );
         }
    	 if ( m_rs == null  )  {
    	        ms_log.debug( "hasNextInternal: m_rs is null");
    	     
    	        return false;
    	      }
    	      
    	      if( !bNextInvoked ) { 
    	        ms_log.debug( "hasNextInternal: move cursor");
    	        moveCursor( );
    	      }
    	      return ( m_resultCurrent != null );
    	  
    
    }
    catch ( Exception e ) {
      if( m_rs != null ) {
        ms_log.debug( "hasNextInternal: close result scanners after exception found" );
        safeCloseAndDeregisterIfNeeded( m_rs );
      }
      // Cleared so later calls return false rather than touching a closed scanner.
      m_rs = null;
      // in case it is a graceful timeout, hasNext will just
      // return false so iteration stops gracefully
      if( m_gracefulTimeout ) {
        ms_log.debug( "hasNextInternal: gracefulTimeout. return false for hasNext" );
        return false;
      }
      else {
        throw new OraclePropertyGraphException( e );
      }
    }
  }

  @Override
  protected void moveCursor() {
    ms_log.debug( "moveCursor: start" );

    // Set before reading so a failure inside next() does not cause a second cursor move on retry.
    bNextInvoked = true;
    m_resultCurrent = null;
    
    if( m_rs != null ) {
      try 
      {
        m_resultCurrent = m_rs.next();
      } 
      catch ( Throwable t ) {
        throw new OraclePropertyGraphException( t );
      }
      ms_log.debug( "moveCursor: m_resultCurrent is null ? " +
        ( (m_resultCurrent == null) ? "YES" : "NO" )
      );
      
      if( m_resultCurrent == null ) {
    	
        // End of scan: the scanner is closed at once so resources are released even if the caller
        // stops iterating.
        safeCloseAndDeregisterIfNeeded( m_rs );
        m_rs = null;
        return;
      }
     
      
    }
  }
  @Override
  public OracleEdge next() {

    if( ms_log.isDebugEnabled() && Parameters.getInstance( ).isSuperVerboseOn( ) ) {
      ms_log.debug( "next: start" );
    }

    m_lNextCallCount ++;
    if( ms_log.isDebugEnabled() ) {
      ms_log.debug( "next: m_lNextCallCount ", Long.toString( m_lNextCallCount ) );
    }

    // if hasNext() is not invoked explicitly, need to invoke
    // so first element can be made available in m_resultCurrent
    if( !bNextInvoked ) {
      ms_log.debug( "next: invoke hasNext because bNextInovked is false" );
      boolean b = hasNext();
      if( !b ) {
        throw new NoSuchElementException("no element in this iterator to be consumed");
      }
    }

    // hasNext() already moved the cursor and has
    // m_resultCurrent available, just return the current one
    //
    // at the end of this call, move cursor so that next next()
    // call will have m_resultCurrent available
    OracleEdge oe = null;

    try {

         ms_log.debug( "next: get edge" ); 
         // Row keys come from the secondary index, so the edge id is decoded from the key and the
         // edge itself is fetched with a separate lookup.
         Long lEID = m_opg.getIDFromSecondaryIndexRowKey(m_resultCurrent.getRow());
         oe = m_opg.getEdge(lEID);
         return oe;

    } catch( Throwable t ) {
        Message msg = new Message( "ERR_HIT_EXCEPTION", "moveCursor" );
        throw new OraclePropertyGraphException( msg.toString() );
    } finally {
        // Always advances, even if the lookup failed, so one bad row does not make the iterator
        // return the same row forever.
        moveCursor( );
    }
   }

}

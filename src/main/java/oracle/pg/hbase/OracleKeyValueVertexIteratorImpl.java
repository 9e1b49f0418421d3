package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

/**
 * The OracleKeyValueVertexIteratorImpl implements the hasNext() and next() methods of the Iterator interface. 
 * This manages the iterator for all the results fetched 
 *
 */
 class OracleKeyValueVertexIteratorImpl extends OracleCommonIteratorImpl implements Iterator<Vertex> {

   static SimpleLog ms_log = SimpleLog.getLog( OracleKeyValueVertexIteratorImpl.class );
   
   protected ResultScanner m_rs = null;
   protected Result m_resultCurrent = null;
   
 
   OracleKeyValueVertexIteratorImpl(OraclePropertyGraph opg, ResultScanner rs )
   {
     ms_log.debug( "OracleKeyValueVertexIteratorImpl: constructor" );
     m_opg = opg;
     m_rs = rs;
   }
 /**
  * One-element lookahead; m_resultCurrent holds the row that the next call to next() will return.
  */
 @Override
   protected boolean hasNextInternal() {

     if( ms_log.isDebugEnabled() && Parameters.getInstance( ).isSuperVerboseOn( ) ) {
       ms_log.debug( "hasNextInternal: start" );
     }

     try {
    	 // A graceful timeout ends the iteration quietly on the call after it was detected.
    	 if( m_bTimedOut && m_gracefulTimeout) {
           ms_log.debug( "hasNextInternal: graceful timeout kicks in " );
           safeCloseAndDeregisterIfNeeded( m_rs );
           close( );
           return false;
         }
    	 
    	 if( m_gracefulTimeout ) {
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
       // Cleared so any further hasNext call returns false.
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

     bNextInvoked = true;
     // Cleared first so a read failure or the end of the scan leaves no stale row behind.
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
     	
         // The scanner is closed as soon as it is exhausted rather than waiting for the caller.
         safeCloseAndDeregisterIfNeeded( m_rs );
         m_rs = null;
         return;
       }
      
       
     }
   }
   @Override
   public OracleVertex next() {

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
     OracleVertex ov = null;

     try {

          ms_log.debug( "next: get vertex" ); 
          // The vertex id is decoded from the index row key and the vertex is loaded with a
          // separate lookup.
          Long lVID = m_opg.getIDFromSecondaryIndexRowKey(m_resultCurrent.getRow());
          ov = m_opg.getVertex(lVID);
          return ov;

     } catch( Throwable t ) {
         Message msg = new Message( "ERR_HIT_EXCEPTION", "moveCursor" );
         throw new OraclePropertyGraphException( msg.toString() );
     } finally {
         // Advances in all cases so the following call sees the next row.
         moveCursor( );
     }
    }
}

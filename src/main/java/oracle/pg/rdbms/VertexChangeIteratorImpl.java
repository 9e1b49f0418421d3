/*
 * Converts rows of a change-query ResultSet into VertexChange objects, one row per next() call.
 * Each row's operation string is turned into a ChangeAction, and the cursor is advanced after each
 * row is built. Query timeouts are checked after each row; the inherited timeout and cursor state
 * decide whether the iterator ends quietly or throws.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.pg.common.SimpleLog;

public class VertexChangeIteratorImpl extends OracleCommonIteratorImpl
    implements Iterator<VertexChange> {

   static SimpleLog ms_log =
       SimpleLog.getLog(VertexChangeIteratorImpl.class);

   /**
    * Takes over the given ResultSet; both flags start false, so the first next() calls hasNext()
    * itself.
    */
   VertexChangeIteratorImpl (
       ResultSet rs,
       boolean bTreatTimestampTzAsStr) {

     ms_log.debug("VertexChangeIteratorImpl: constructor");

     this.rs = rs;

     m_bTreatTimestampTzAsStr = bTreatTimestampTzAsStr;

     bNextInvoked  = false;
     bNextExhausted = false;

     return;
   }

   /**
    * Does not close the result set; it is closed only when next() hits an exception.
    */
   @Override
   public void close () {

     // The result set is left open here
   }

   @Override
   public VertexChange next () {

     if (ms_log.isDebugEnabled() &&
         Parameters.getInstance().isSuperVerboseOn())
       ms_log.debug("next: start");

     // Lets next() be called without a prior hasNext(); if no row exists it throws instead of
     // reading a closed or empty cursor.
     if (! bNextInvoked) {

       boolean b = hasNext();

       if (! b) {

         throw new OraclePropertyGraphException(
                 MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
       }
     }

     VertexChange vc = null;

     try {

       // Reads fixed positions: 1 to 3 for the ID, key and value, and 7 to 11 for the operation,
       // SCNs, XID and label; positions 4 to 6 are not read directly here.
       Long lVID = rs.getLong(1);
       String szKey = rs.getString(2);
       Object val =
           OraclePropertyGraph.readObjFromResultSet(rs, 3, m_bTreatTimestampTzAsStr);
       String szOperation = rs.getString(7);
       Long longStartSCN = rs.getLong(8);
       Long longEndSCN = rs.getLong(9);
       String szXID = rs.getString(10);
       String szLabel = rs.getString(11);

       vc =
            VertexChange.getInstance(
                DataChange.translateIntoChangeAction(szOperation),
                lVID,
                szKey,
                val,
                longStartSCN,
                longEndSCN,
                szXID,
                szLabel);

       // Advances only after the object is built, so the current row's columns are still readable
       // above.
       moveCursor();

       // In graceful mode the timeout only sets a flag that ends the iteration; otherwise the
       // check may throw.
       if (m_gracefulTimeout) {

         m_bTimedOut = checkGracefulTimeout();

       } else {

      // Test timeout
         checkQueryExecutionTimeOut();
       }

       return vc;

     } catch (Exception sqle) {

       ms_log.debug("next: Exception ", sqle);

       try {

         // Closes the result set on any failure and nulls the field, so later calls cannot use it.
         safeCloseAndDeregisterIfNeeded(rs);
         rs = null;

       } catch (Exception e) {

      // Ignore any exception while closing

       }

       if (sqle instanceof SQLException) {

         // Error 1013 is the Oracle user-requested cancel that a query timeout produces; it is
         // recorded so that later code can see the timeout has already happened.
         if (((SQLException) sqle).getErrorCode() == 1013) {

           m_bHitTimeoutAlready = true;

           ms_log.debug("next: Query timeout exception(1013)");

           // Returns vc, which is null if the failure came before the object was built.
           if (m_gracefulTimeout) {

           // Return the partial result

             return vc;  // This may be null
           }
         }

       } else {

         ms_log.debug("next: exception ", sqle);
       }

       throw new OraclePropertyGraphException(sqle);
     }
   }
}

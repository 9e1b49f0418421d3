package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 *  Implements <code>EdgeChangeIteratorImpl</code> 
 *  
 * 
 */
public class EdgeChangeIteratorImpl extends OracleCommonIteratorImpl 
                                    implements Iterator<EdgeChange>, MesgConsts{
  static SimpleLog ms_log = SimpleLog.getLog(EdgeChangeIteratorImpl.class);

  /**
   *
   * Constructor of class EdgeChangeIteratorImpl. 
   * 
   * @param rs [input] result set (input-only)
   * @param bTreatTimestampTzAsStr [input] treat timestamp with time zone as string
   */
  EdgeChangeIteratorImpl(ResultSet rs,
      boolean bTreatTimestampTzAsStr){
    ms_log.debug("EdgeChangeIteratorImpl: constructor");
    this.rs = rs;
    this.m_bTreatTimestampTzAsStr = bTreatTimestampTzAsStr;
    bNextInvoked = false;
    bNextExhausted = false;
  }

  @Override
  /**
   * @see oracle.pg.rdbms.OracleCommonIteratorImpl#close()
   */
  public void close() {
   //Nothing to do
  }

  Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED =  new Message("ERR_NO_ELEM_TO_BE_CONSUMED");
  @Override
  /**
   * @see java.util.Iterator#next()
   */
  public EdgeChange next() {
    if( ms_log.isDebugEnabled() 
     && Parameters.getInstance().isSuperVerboseOn() ){
      ms_log.debug("next: start");
    }
    // If next() is called without hasNext() first, it calls hasNext() itself so the cursor is
    // valid, and throws NoSuchElementException when there are no rows.
    if (!bNextInvoked ){
      boolean b = hasNext();
      if( !b ){
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      }
    }
    EdgeChange ec = null;
    try {       
      final Long    lVID = rs.getLong(1);
      final String  szKey = rs.getString(2);
      final Object  val = OraclePropertyGraph.readObjFromResultSet(rs, 3, this.m_bTreatTimestampTzAsStr);
      final String  szOperation =rs.getString(7);
      // getLong returns 0 for SQL NULL, so a null SCN or vertex id shows up as 0L, not null.
      final Long  longStartSCN = rs.getLong(8);
      final Long  longEndSCN = rs.getLong(9);
      final String  szXID =rs.getString(10);
      String  szLbl =rs.getString(11);
      final Long longSVID = rs.getLong(12);
      final Long longDVID = rs.getLong(13);
      
      //Convert the stored empty-label marker back to an empty string.
      if( szLbl!=null && szLbl.equals(OracleEdge.EMPTY_LBL) )
        szLbl = "";

      ec = EdgeChange.getInstance(DataChange.translateIntoChangeAction(szOperation),
                 lVID, szKey, val, longStartSCN, 
                 longEndSCN, szXID, szLbl,
                 longSVID, longDVID
                 );
      
      // The row has been fully read into ec before the cursor moves, so the values are not lost.
      moveCursor();
      
      if( m_gracefulTimeout ){
        m_bTimedOut = checkGracefulTimeout();
      }else{
        checkQueryExecutionTimeOut();
      }
      
      return ec;
    } catch (Exception sqle){
      ms_log.debug("next: Exception ", sqle);
      try {
        //To release resources of result set when error occurs, release it 
        //ASAP. Do NOT include stmt here as the cycle would never terminate
        //in the case of time out.
        safeCloseAndDeregisterIfNeeded(rs);
        rs = null;
      }catch (Exception e){
        
      }
      
      if( sqle instanceof SQLException ){
        // ORA-01013 marks a query timeout. In graceful timeout mode this returns ec, which is null
        // if the timeout hit while reading the row; every other case throws
        // OraclePropertyGraphException.
        if( ((SQLException)sqle).getErrorCode()==1013 ){ //Query timeout
          m_bHitTimeoutAlready = true;
          ms_log.debug("next: Query timeout exception(1013)");
          if( m_gracefulTimeout ){
            return ec;
          }
        }
      }else{
        ms_log.debug("next: exception ", sqle);
      }

      throw new OraclePropertyGraphException(sqle);
    }
  }
  
}

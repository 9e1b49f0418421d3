/*
 * Walks an array of HBase Results, reading each cell's qualifier as an edge ID. It yields only
 * edges whose property under m_szKey matches m_value, or every edge when m_value is null.
 * moveCursor finds the next matching edge ahead of time and stores it in m_edgeCurrent.
 * hasNextInternal triggers it once and then reports whether an edge is waiting, and next returns
 * that edge before advancing. The position is kept as an index into the array plus an index into
 * the current result's cell list.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class OracleSndIndexEdgeIteratorImpl extends OracleCommonIteratorImpl implements
    Iterator<Edge>{

  static SimpleLog ms_log = SimpleLog.getLog(OracleSndIndexEdgeIteratorImpl.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Cells of the result being walked; null when a new result must be fetched.
   */
  private List<Cell> m_lCells = null;
  private int m_iLCellsIdx = 0;
  private Result []m_lResults;
  /**
   * Index of the next result to read; once the array is used up it can run one past its length.
   */
  private int m_ilResultIdx;
  private OracleEdge m_edgeCurrent;
  private Result m_resultCurrent;
  private String m_szKey;
  private Object m_value;
  
 
  //Return true if there is at least another edge matching the key/value
  protected boolean hasNextInternal() {
    if (ms_bDebug && Parameters.getInstance().isSuperVerboseOn()){
      ms_log.debug("hasNextInternal: start");
    }
    try { 
      if (m_bTimedOut && m_gracefulTimeout){
        ms_log.debug("hasNextInternal: graceful timeout kicks in ");
        close();
        return false;
      }
      
      if (m_gracefulTimeout){ 
        m_bTimedOut = checkGracefulTimeout(); //will set m_bTimedOut to true after timeout
      }else{
        checkQueryExecutionTimeOut();
      }
      
      // Only the first call searches; after that next keeps m_edgeCurrent pointing at the
      // following match.
      if (!bNextInvoked){
        ms_log.debug("hasNextInternal: move cursor");
        moveCursor();
      }
      return (m_edgeCurrent != null);
    } catch (Exception e) {
      if (m_gracefulTimeout) {
        ms_log.debug("hasNextInternal: gracefulTimeout. return false for hasNext");
        return false;
      } else {
        close();
        throw new OraclePropertyGraphException(e); 
      }
    }
  }

  
  @Override
  public OracleEdge next() {
    // A fresh iterator searches for its first edge here.
    if(!bNextInvoked){
      ms_log.debug("next: invoke hasNext because bNextInovked is false");    
      boolean b = hasNext();
      if(!b){
        throw new NoSuchElementException("no element in this iterator to be consumed");
      }
    }
    
    try{
      ms_log.debug("next: get edge");
      // The return value is taken before the finally block runs, so the caller gets the current
      // edge and the cursor then advances to the next match.
      return m_edgeCurrent;
    }catch(Throwable t){
      Message msg = new Message("ERR_HIT_EXCEPTION", "moveCursor");
      throw new OraclePropertyGraphException(msg.toString());
    }finally{
      moveCursor();
    }
  }
  
  @Override
  protected void moveCursor() {
    ms_log.debug("moveCursor: start");
    bNextInvoked = true;  
    m_resultCurrent = null;
    
    boolean bContinue = true;
  
    while(bContinue){
      if(m_lCells == null || m_iLCellsIdx >= m_lCells.size()){
        ms_log.debug("moveCursor: move to next result if exits");
        m_iLCellsIdx = 0;
        m_lCells = null;
      }else{
        ms_log.debug("moveCursor: more elements found in current result, evaluate result");
        Cell cell = m_lCells.get(m_iLCellsIdx);
        m_iLCellsIdx++;
        Long lEID = Bytes.toLong(CellUtil.cloneQualifier(cell));
        OracleEdge oe = m_opg.getEdge(lEID);
        try{
          oe.forceRefresh();
          Object val = oe.getProperty(m_szKey);
          // With a null value any edge named by the index is accepted; otherwise the property must
          // be non-null and compare equal, and a mismatch moves on to the next cell.
          if(m_value != null){
            if(val != null && OraclePropertyGraphUtilsBase.compareValueObjects(val, m_value)){
              m_edgeCurrent = oe; 
              bContinue = false;
              return;
            }else{
              continue;
            }
          }
          m_edgeCurrent = oe; 
          bContinue = false;
          return;
        }catch(Exception e){
          close();
          throw new OraclePropertyGraphException(e); 
        }
      }
      // No array, or every result read: clear the current edge and reset bNextInvoked, so a later
      // hasNext searches again and finds nothing.
      if (m_lResults==null || m_ilResultIdx>= m_lResults.length) {
        ms_log.debug("moveCursor: no results found, return false");
        m_edgeCurrent = null;
        bContinue = false;
        bNextInvoked = false;
        return;
      } else {
        // Skips null and empty results. For example, with two empty results, indexes 0 and 1 are
        // read and skipped. The third pass finds index 2 past the end, leaves m_resultCurrent null
        // and stops at index 3, so iteration ends.
        do {
          m_resultCurrent = null;
          if (m_ilResultIdx < m_lResults.length) {
            m_resultCurrent = m_lResults[m_ilResultIdx];
          }
          m_ilResultIdx++;
        } while ((m_resultCurrent == null || m_resultCurrent
            .isEmpty())
            && m_ilResultIdx <= m_lResults.length);
        if (m_resultCurrent != null) {
          m_lCells = m_resultCurrent.listCells();
          m_iLCellsIdx = 0;
          // Loop back to evaluate the first cell of this result.
          continue;
        } else {
          ms_log.debug("moveCursor: no more elements found, return false");
          m_edgeCurrent = null;
          bNextInvoked = false;
          bContinue = false;
          return;
        }
      }
    }
  }
 
 /**
  * A null value turns off filtering by property value.
  */
 OracleSndIndexEdgeIteratorImpl(OraclePropertyGraph opg,
                                                        Result[] results, String key, Object value){
   ms_log.debug("OracleSecIndexEdgeIteratorImpl: constructor");
   m_opg = opg;
   m_lResults = results;
   m_iLCellsIdx = 0;
   m_resultCurrent = null; 
   m_ilResultIdx = 0;
   m_szKey = key;
   m_value = value;
 }
 OracleSndIndexEdgeIteratorImpl(OraclePropertyGraph opg,
                                                        Result[] results,
                                                        boolean skipStoreToCache,
                                                        String key,
                                                        Object value){
   this(opg,results, key, value);
   setSkipStoreToCache(skipStoreToCache);
   if(ms_bDebug){
     ms_log.debug("OracleSecIndexEdgeIteratorImpl(constructor: skipStoreToCache set to ", skipStoreToCache);
   }
 }

}

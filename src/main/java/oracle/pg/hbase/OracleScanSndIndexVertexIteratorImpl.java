/*
 * Turns the rows of an HBase ResultScanner into vertices: each cell of each row carries a vertex
 * ID in its qualifier, and next decodes it as a long and loads the vertex through the graph.
 * moveCursor keeps the position as scanner, current row and cell within that row. It also sets
 * bNextInvoked and bNextExhausted, which hasNextInternal and next read to tell whether a cell
 * still waits to be consumed. Timeouts are checked on every hasNextInternal call, and the scanner
 * is closed and deregistered when the scan ends or fails.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

class OracleScanSndIndexVertexIteratorImpl extends OracleCommonIteratorImpl implements
    Iterator<Vertex>{
  
  static SimpleLog ms_log = SimpleLog.getLog(OracleScanSndIndexVertexIteratorImpl.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Becomes null once the scanner returns no more rows, after which hasNextInternal reports false.
   */
  private ResultScanner m_currentRs = null;
  private Result m_resultCurrent = null;
  private CellScanner m_cellScanner = null;
  /**
   * The cell that the next call to next turns into a vertex; null when nothing is left.
   */
  private Cell m_currentCell = null;
  //Return true if there is at least another vertex
  protected boolean hasNextInternal() {
    if (ms_bDebug && Parameters.getInstance().isSuperVerboseOn()){
      ms_log.debug("hasNextInternal: start");
    }
    try { 
      // A graceful timeout recorded on an earlier call ends iteration here instead of throwing.
      if (m_bTimedOut && m_gracefulTimeout){
        ms_log.debug("hasNextInternal: graceful timeout kicks in ");
        safeCloseAndDeregisterIfNeeded(m_currentRs);
        close();
        return false;
      }
      
      // In graceful mode a timeout is only recorded, and this call still moves the cursor; the
      // stop takes effect on the following call.
      if (m_gracefulTimeout){ 
        m_bTimedOut = checkGracefulTimeout(); //will set m_bTimedOut to true after timeout
      }else{
        checkQueryExecutionTimeOut();
      }
      
      if (m_currentRs==null){
        ms_log.debug("hasNextInternal: m_currentRs is null");
        return false;
      }
      
      // Only the first call loads a cell; after that next keeps the cursor advanced.
      if (!bNextInvoked){
        ms_log.debug("hasNextInternal: move cursor");
        moveCursor();
      }
      return (m_currentCell != null);
    } catch (Exception e) {
      
      // In graceful mode any failure is reported as the end of iteration rather than as an error.
      if (m_gracefulTimeout) {
        ms_log.debug("hasNextInternal: gracefulTimeout. return false for hasNext");
        return false;
      } else {
        safeCloseAndDeregisterIfNeeded(m_currentRs);
        Message msg = new Message("ERR_HIT_EXCEPTION", "hasNextInternal");
        throw new OraclePropertyGraphException(msg.toString(),e);
      }
    }
  }

  
  
  @Override
  public void moveCursor() {
    bNextInvoked = true;
    
    try {
      // Try the next cell of the current row first, so a row holding several IDs yields several
      // vertices.
      if (m_cellScanner != null && m_cellScanner.advance()) {
        bNextExhausted = false;
        m_currentCell = m_cellScanner.current();
        return;
      }
    } catch (IOException e) {
      Message msg = new Message("ERR_HIT_IO", "moveCursor");
      throw new OraclePropertyGraphException(msg.toString(),e);
    }
    m_currentCell = null;
    m_cellScanner = null;
    
    // Fetch rows until one has at least one cell; rows without cells are skipped.
    while (m_currentRs != null) {
      try {
        m_resultCurrent = m_currentRs.next();
      } catch (Throwable t) {
        Message msg = new Message("ERR_HIT_EXCEPTION", "moveCursor");
        throw new OraclePropertyGraphException(msg.toString(),t);
      }
      if (ms_bDebug) {
        ms_log.debug("moveCursor: m_resultCurrent is null ? "
            + ((m_resultCurrent == null) ? "YES" : "NO"));
      }
      // End of scan: release the scanner and mark the iterator exhausted so no further row is
      // requested.
      if (m_resultCurrent == null) {
        safeCloseAndDeregisterIfNeeded(m_currentRs);
        m_currentRs = null;
        bNextExhausted = true;
        return;
      }
      m_cellScanner = m_resultCurrent.cellScanner();
      try {
        if (m_cellScanner != null && m_cellScanner.advance()) {
          bNextExhausted = false;
          m_currentCell = m_cellScanner.current();
          return;
        }else{
          continue;
        }
      } catch (IOException e) {
        Message msg = new Message("ERR_HIT_IO", "moveCursor");
        safeCloseAndDeregisterIfNeeded(m_currentRs);
        close();
        throw new OraclePropertyGraphException(msg.toString(),e);
      }
    }
    
    bNextExhausted = true; 

  }
  
  @Override
  public OracleVertex next() {
    // An unconsumed cell is checked with hasNext first; on a fresh iterator this also loads the
    // first cell.
    if(!bNextExhausted && !hasNext()){
      ms_log.debug("next: no more elements found, return null");       
      throw new NoSuchElementException("no element in this iterator to be consumed");
    }
    
    bNextExhausted = true;
    OracleVertex oe = null;
    
    try{
       ms_log.debug("next: get edge");
       // The qualifier holds the vertex ID as a long; the cursor moves on only after the vertex is
       // loaded, and a failure closes the scanner.
       Long lEID = Bytes.toLong(CellUtil.cloneQualifier(m_currentCell));
       oe = m_opg.getVertex(lEID);
       moveCursor();
       return oe;
     }catch(Throwable t){
      Message msg = new Message("ERR_HIT_EXCEPTION", "next");
      safeCloseAndDeregisterIfNeeded(m_currentRs);
      close();
      throw new OraclePropertyGraphException(msg.toString(),t);
    }
  }
  

  
 OracleScanSndIndexVertexIteratorImpl(OraclePropertyGraph opg,
                               ResultScanner result){
   ms_log.debug("OracleSecIndexVertexIteratorImpl: constructor");
   m_opg = opg;
   m_currentRs = result;
   m_currentCell = null; 
   m_resultCurrent = null;
   m_cellScanner = null;
   bNextInvoked = false; 
   bNextExhausted = false;
 }
 
 /**
  * Runs the two-argument constructor, then records skipStoreToCache through the base class.
  */
 OracleScanSndIndexVertexIteratorImpl(OraclePropertyGraph opg,
                                ResultScanner result,
                                boolean skipStoreToCache){
   this(opg,result);
   setSkipStoreToCache(skipStoreToCache);
   if(ms_bDebug){
     ms_log.debug("OracleSecIndexVertexIteratorImpl(constructor: skipStoreToCache set to ", skipStoreToCache);
   }
 }

}

/*
 * Deletes from an HBase table every row that a given Scan returns, packaged as a Runnable. run
 * opens a scanner on the table and issues one Delete per returned row key. It then flushes
 * buffered writes and closes the table. The finally block closes the scanner and the table again,
 * quietly, whether or not an error occurred.
 */
package oracle.pg.hbase;

import java.io.IOException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;

class OracleRowRemoverWorker implements Runnable, MesgConsts{
  
  static SimpleLog ms_log = SimpleLog.getLog(OracleRowRemoverWorker.class);
  
  private Scan m_scan;
  private HTableInterface m_hTable;
  
  /**
   * Used only to tag the debug message.
   */
  private int m_iThreadIdx;
  
  public OracleRowRemoverWorker(int iThreadIdx, Scan scan, HTableInterface hTable){
    m_iThreadIdx = iThreadIdx;
    m_scan = scan;
    m_hTable = hTable;
  }
  
  public HTableInterface getHTable(){
    return m_hTable;
  }
  
  public void run(){
    OracleResultScanner rsScanner = null;
    try{
      long lStartTime = System.currentTimeMillis();
      
      rsScanner = new OracleResultScanner(m_hTable.getScanner(m_scan),
                                          m_hTable);
      
      if (ms_log.isDebugEnabled()){
        ms_log.debug("RegionWorker[" + m_iThreadIdx + "] done in ", (System.currentTimeMillis()-lStartTime));
      }
      
      //delete every row returned by the scan from the hbase table
      Result result = null;
      while((result = rsScanner.next()) != null){
        m_hTable.delete(new Delete(result.getRow()));
      }
      
      // Deletes may sit in the client write buffer, so they are flushed before the table is
      // closed.
      m_hTable.flushCommits();
      m_hTable.close();
      
    }catch(IOException ioe){
      Message msg = new Message("ERR_HIT_IO", "run");
      throw new OraclePropertyGraphException(msg.toString(),ioe);
    }finally{
      OracleElementIteratorImpl.quietlyCloseOracleResultScanner(rsScanner);
      OraclePropertyGraph.quietlyClose(m_hTable);
    }  
    
  }
  
}

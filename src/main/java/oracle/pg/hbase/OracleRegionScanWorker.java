/*
 * A Runnable that opens an HBase scanner for one Scan on one table and keeps it, paired with the
 * table, in an OracleResultScanner. getResultScanner returns null until run has finished, or if
 * opening failed. An IOException is rethrown as OraclePropertyGraphException, so it surfaces in
 * whatever thread runs the worker.
 */
package oracle.pg.hbase;

import java.io.IOException;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;

class OracleRegionScanWorker implements Runnable, MesgConsts {

  static SimpleLog ms_log = SimpleLog.getLog(OracleRegionScanWorker.class);

  private Scan m_scan;
  private HTableInterface m_hTable;
  /**
   * Used only to label the timing log line.
   */
  private int m_iThreadIdx;
  private OracleResultScanner m_rsScanner;

  public OracleRegionScanWorker(int iThreadIdx, Scan scan, HTableInterface hTable) {
    m_iThreadIdx = iThreadIdx;
    m_scan = scan;
    m_hTable = hTable;
  }

  public HTableInterface getHTable() {
    return m_hTable;
  }

  public OracleResultScanner getResultScanner() {
    return m_rsScanner;
  }

  @Override
  public void run() {
    try {
      long lStartTime = System.currentTimeMillis();
      m_rsScanner = new OracleResultScanner(m_hTable.getScanner(m_scan), m_hTable);

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("RegionWorker[" + m_iThreadIdx + "] done in ",
            Long.valueOf(System.currentTimeMillis() - lStartTime));
      }
    } catch (IOException ioe) {
      Message msg = new Message("ERR_HIT_IO", "run ");
      throw new OraclePropertyGraphException(msg.toString(), ioe);
    }
  }
}

/*
 * Pairs a scanner with the table it was opened on, so close releases both through the quiet close
 * helpers. next passes rows through; with no scanner it closes and returns null, and on an
 * IOException it closes before rethrowing.
 */
package oracle.pg.hbase;

import java.io.IOException;

import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;

class OracleResultScanner {
  private HTableInterface m_table;
  private ResultScanner m_rs;

  OracleResultScanner(ResultScanner rs, HTableInterface hTableClone) {
    m_table = hTableClone;
    m_rs = rs;
  }

  public void close() {
    OracleElementIteratorImpl.quietlyCloseResultScanner(m_rs);
    OracleElementIteratorImpl.quietlyCloseHTable(m_table);
  }

  public Result next() {
    try {
      if (m_rs != null) {
        return m_rs.next();
      }
      close();
      return null;
    } catch (IOException io) {
      close();
      throw new OraclePropertyGraphException(io);
    }

  }
}

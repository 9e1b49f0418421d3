/*
 * Shared base for the HBase iterators, holding the graph, the optimization flag, the cache-skip
 * setting, a row counter and a closed flag, while subclasses supply moveCursor. close disposes the
 * graph only when it is a transient instance. The two scanner helpers close either kind of scanner
 * and ignore null.
 */
package oracle.pg.hbase;

import java.text.SimpleDateFormat;

import oracle.pg.common.OracleCommonIteratorBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.ResultScanner;

public abstract class OracleCommonIteratorImpl extends OracleCommonIteratorBase {
  static SimpleLog ms_log = SimpleLog.getLog(OracleCommonIteratorImpl.class);

  protected static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  protected long m_lCount = 0;
  protected long m_lPrevTime = System.currentTimeMillis();
  protected OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;
  protected OraclePropertyGraph m_opg = null;
  protected boolean m_bSkipStoreToCache = true;
  protected boolean m_bClosed = false;

  public final SimpleDateFormat getSimpleDateFormat() {
    return m_sdf;
  }

  /**
   * Formats timestamps as ISO-8601 with milliseconds and an offset such as +01:00 or Z;
   * SimpleDateFormat is not thread-safe, so each iterator keeps its own.
   */
  protected final SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  protected OracleCommonIteratorImpl() {
  }

  public void close() {
    // Repeated close calls return here, so a transient graph is disposed at most once; m_opg must
    // be set before close, or it throws NullPointerException.
    if (m_bClosed)
      return;

    m_bClosed = true;

    if (m_opg.isTransientPropertyGraphInstance()) {
      ms_log.debug("close instance ", m_opg);
      m_opg.dispose();
    }
  }

  protected abstract void moveCursor();

  void safeCloseAndDeregisterIfNeeded(ResultScanner rs) {
    ms_log.debug("safeCloseAndDeregisterIfNeeded: start");

    if (rs == null)
      return;

    // no need to deregister. Just close rs and statement
    ms_log.debug("safeCloseAndDeregisterIfNeeded: no need to deregister. Just close rs and statement");
    OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
    rs = null;
  }

  void safeCloseAndDeregisterIfNeeded(OracleResultScanner rs) {
    ms_log.debug("safeCloseAndDeregisterIfNeeded: start");

    if (rs == null)
      return;

    // no need to deregister. Just close rs and statement
    ms_log.debug("safeCloseAndDeregisterIfNeeded: no need to deregister. Just close rs and statement");
    rs.close();
    rs = null;
  }

  protected int m_closedScanners = 0;

  protected boolean getSkipStoreToCache() {
    return m_bSkipStoreToCache;
  }

  protected void setSkipStoreToCache(boolean skipStoreToCache) {
    if (ms_log.isDebugEnabled())
      ms_log.debug("setSkipStoreToCache: new value " + skipStoreToCache);

    m_bSkipStoreToCache = skipStoreToCache;
  }

  public OraclePropertyGraph getPropertyGraph() {
    return m_opg;
  }

  public void printProgress() {
    // Logs whenever the count is a multiple of 100000, including while it is still 0, reporting
    // milliseconds since the previous log and then resetting that mark.
    if ((m_lCount % 100000) == 0 && ms_bShowProgress) {
      ms_log.info("next: progress to " + m_lCount + " in (ms) " +
                  (System.currentTimeMillis() - m_lPrevTime));

      m_lPrevTime = System.currentTimeMillis();
    }
  }
}

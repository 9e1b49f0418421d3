package oracle.pg.nosql;

import java.util.List;

import oracle.kv.stats.DetailedMetrics;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

/** A concatenation of two TableIterator's
 * Brings the next element from (ti1), or, once ti1 is exhausted,
 * the next element from ti2 which is not a loop-back edge.
 */
class ConcatenateTableIterator implements TableIterator {
  static SimpleLog ms_log = SimpleLog.getLog(ConcatenateTableIterator.class);
  private TableIterator<Row> m_ti1 = null;
  private TableIterator<Row> m_ti2 = null;
  // The second iterator kept after it is used up, so its metrics stay available
  private TableIterator<Row> m_ti2Last = null;
  /**
   * The cursor is moved at once so hasNext is correct before the first next call.
   */
  public ConcatenateTableIterator(TableIterator<Row> ti1, TableIterator<Row> ti2) {
    m_ti1 = ti1;
    m_ti2 = ti2;
    moveCursor();
  }
  @Override
  public void close() {
    OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti1);
    OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti2);
  }
  // Current row that potentially has a value
  private Row m_rowCur = null;
  @Override
  public boolean hasNext() {
    if(m_rowCur == null)
      return false;
    else 
      return true;
  }
  @Override
  public Row next() {
    try {
      // The current row is returned and then the cursor advances, so hasNext reflects the
      // following row.
      return m_rowCur;
    }
    finally {
      moveCursor();
    }
  }
  private void moveCursor() {
    // Rows from the first iterator are returned as they are; loop filtering applies only to the
    // second.
    if(m_ti1 == null || m_ti1.hasNext() == false) {
      if(m_ti1 != null) {
        OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti1);
        m_ti1 = null;
      }
      m_rowCur = null;
      while(m_ti2 != null && m_ti2.hasNext() == true) {
        m_rowCur = (Row)m_ti2.next();
        // Rows whose source and destination vertex ids match are skipped, so a loop edge already
        // seen in the first iterator is not returned twice.
        if(m_rowCur.get("svid").asLong().get() != m_rowCur.get("dvid").asLong().get())
          return;
        else
          // loop-back edge, skip it
          m_rowCur = null;
      }
      // Both iterators are closed as soon as they are used up, so callers that stop at hasNext
      // false leak nothing.
      OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti2);
      if(m_ti2 != null)
        m_ti2Last = m_ti2;
      m_ti2 = null;
    }
    else{
      m_rowCur = (Row)m_ti1.next();
    }
  }
  @Override
  public List<DetailedMetrics> getShardMetrics() { 
    if(m_ti1 != null && m_ti1.hasNext() == true) 
      return m_ti1.getShardMetrics(); 
    // Once the first iterator is done, metrics come from the second; after exhaustion the
    // closed second iterator still supplies them.
    return (m_ti2 != null ? m_ti2 : m_ti2Last).getShardMetrics(); 
  }
  @Override
  public List<DetailedMetrics> getPartitionMetrics() {
    if(m_ti1 != null && m_ti1.hasNext() == true)
      return m_ti1.getPartitionMetrics();
    return (m_ti2 != null ? m_ti2 : m_ti2Last).getPartitionMetrics();
  }
  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove: not supported");
  }
}

/*
 * Stand-in for the key-value store client library (not used here): options of an iteration.
 * Only the direction changes anything here.
 */
package oracle.kv.table;

import java.util.concurrent.TimeUnit;

import oracle.kv.Consistency;
import oracle.kv.Direction;

public class TableIteratorOptions
{
  private final Direction m_direction;
  private final Consistency m_consistency;
  private final long m_lTimeout;
  private final TimeUnit m_timeoutUnit;
  private final int m_iMaxConcurrentRequests;
  private final int m_iResultsBatchSize;
  private final int m_iMaxResultsBatches;

  public TableIteratorOptions(Direction direction, Consistency consistency, long lTimeout,
                              TimeUnit timeoutUnit, int iMaxConcurrentRequests,
                              int iResultsBatchSize, int iMaxResultsBatches)
  {
    m_direction = direction;
    m_consistency = consistency;
    m_lTimeout = lTimeout;
    m_timeoutUnit = timeoutUnit;
    m_iMaxConcurrentRequests = iMaxConcurrentRequests;
    m_iResultsBatchSize = iResultsBatchSize;
    m_iMaxResultsBatches = iMaxResultsBatches;
  }

  public Direction getDirection() { return m_direction; }
  public Consistency getConsistency() { return m_consistency; }
  public long getTimeout() { return m_lTimeout; }
  public TimeUnit getTimeoutUnit() { return m_timeoutUnit; }
  public int getMaxConcurrentRequests() { return m_iMaxConcurrentRequests; }
  public int getResultsBatchSize() { return m_iResultsBatchSize; }
  public int getMaxResultsBatches() { return m_iMaxResultsBatches; }
}

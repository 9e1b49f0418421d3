/*
 * Chains an array of OracleHitsCollector into one iterator of Lucene Documents, reading each
 * collector in array order and closing it once it yields no more. The iterator works one document
 * ahead: moveCursor prefetches the next document into m_currentDoc, and the first hasNext triggers
 * that first prefetch. next hands back the prefetched document and, in its finally block,
 * prefetches the following one. currentDirectory reports the array index of the collector that
 * produced the document most recently returned by next.
 */
package oracle.pg.text.lucene;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;

class OracleMultiHitsCollector
{
  private static SimpleLog ms_log = SimpleLog
      .getLog(OracleMultiHitsCollector.class);

  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  private OracleHitsCollector[] m_collectors;

  /**
   * Set by the first moveCursor, so later hasNext calls report the prefetched document instead of
   * advancing again.
   */
  private boolean bNextInvoked = false;

  private Document m_currentDoc;

  private int m_iIdxHitsCollector;

  private OracleHitsCollector m_currentHitsCollector;

  boolean bNextExhausted = false;

  private int m_iNextCallCount;

  /**
   * Index of the collector currently being read, which may already be ahead of the one that
   * produced the last returned document.
   */
  private int m_currentDirectory;

  /**
   * Snapshot of m_currentDirectory taken in next before the lookahead moves on, so
   * currentDirectory stays correct even when the prefetch has switched to the next collector.
   */
  private int m_returnedDirectory;

  public OracleMultiHitsCollector(OracleHitsCollector[] collectors)
  {
    m_collectors = collectors;
  }

  protected void moveCursor()
  {
    ms_log.debug("moveCursor: start");
    bNextInvoked = true;
    boolean bContinue = true;
    m_currentDoc = null;
    while (bContinue)
    {
      // A collector is read until hasNext is false or next yields null; either case falls through
      // to closing it and trying the next array entry.
      if ((m_currentHitsCollector != null) && m_currentHitsCollector.hasNext())
      {
        {
          try
          {
            m_currentDoc = m_currentHitsCollector.next();
          } catch (Throwable t)
          {
            ms_log.error("moveCursor: close  ", t);
            throw new OraclePropertyGraphException(t);
          }
          ms_log.debug("moveCursor: m_currentDoc is null ? "
              + ((m_currentDoc == null) ? "YES" : "NO"));
          if (m_currentDoc != null)
          {
            bContinue = false;
            bNextExhausted = false;
          } else
          // No more documents in the current hits collector
          {
            safeCloseAndDeregisterIfNeeded(m_currentHitsCollector);
            m_currentHitsCollector = null;
          }
        }
      } else
      { // Check if there are more hits collectors to read from
        // A null array, or running past its last entry, ends iteration with m_currentDoc left
        // null.
        if (m_collectors != null)
        {
          if (m_iIdxHitsCollector < m_collectors.length)
          {
            m_currentHitsCollector = m_collectors[m_iIdxHitsCollector];
            // Recorded before the index is incremented, so it holds the array position of the
            // collector that produced the current document.
            m_currentDirectory = m_iIdxHitsCollector;
            m_iIdxHitsCollector++;
          } else
          {
            bNextExhausted = true;
            break;
          }
        } else
        {
          bNextExhausted = true;
          break;
        }
      }
    }// while
  }// moveCursor

  void safeCloseAndDeregisterIfNeeded(OracleHitsCollector collector)
  {
    ms_log.debug("safeCloseAndDeregisterIfNeeded: start");
    // Null entries are ignored, so callers may pass any array slot.
    if (collector == null) return;
    ms_log.debug("safeCloseAndDeregisterIfNeeded: no need to deregister. Just close rs and statement");

    collector.close();

  }// safeCloseAndDeregisterIfNeeded

  /**
   * The first call triggers the initial prefetch; later calls only check whether a prefetched
   * document exists.
   */
  public boolean hasNext()
  {
    if (ms_log.isDebugEnabled()) ms_log.debug("hasNext: start");
    try
    {
      if (m_collectors == null)
      {
        ms_log.debug("hasNext: m_collectors is null");
        return false;
      }
      if (!bNextInvoked)
      {
        ms_log.debug("hasNext: move cursor");
        moveCursor();
      }
      return (m_currentDoc != null);
    } catch (Exception e)
    {
      // On any failure, every collector is closed and the array dropped, so later hasNext calls
      // return false without touching closed collectors.
      if (m_collectors != null)
      {
        ms_log.debug("hasNext: close result scanners after exception found");
        for (int idx = 0; idx < m_collectors.length; idx++)
        {
          safeCloseAndDeregisterIfNeeded(m_collectors[idx]);
        }
      }
      m_collectors = null;
      m_currentHitsCollector = null;
      throw new OraclePropertyGraphException(e);
    }
  }// hasNext

  public Document next()
  {
    if (ms_bDebug) ms_log.debug("next: start");
    m_iNextCallCount++;
    if (ms_bDebug) ms_log.debug("next: m_lNextCallCount ",
        Long.toString(m_iNextCallCount));
    // Allows next without a prior hasNext; it throws when there is nothing at all to return.
    if (!bNextInvoked)
    {
      ms_log.debug("next: invoke hasNext because bNextInovked is false");
      boolean b = hasNext();
      if (!b) throw new OraclePropertyGraphException(
          "No element in this iterator to be consumed");
    }
    try
    {
      m_returnedDirectory = m_currentDirectory;
      return m_currentDoc;
    } catch (Throwable t)
    {
      throw new OraclePropertyGraphException("moveCursor: ", t);
    } finally
    {
      // Runs after the return value has been fixed, so the caller gets the current document while
      // the cursor advances to the one after it.
      moveCursor();
    }
  }

  public int currentDirectory()
  {
    return m_returnedDirectory;
  }

}

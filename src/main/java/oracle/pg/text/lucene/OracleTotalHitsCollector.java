/*
 * A Lucene Collector that counts hits by loading each matching document's stored fields through
 * the searcher and counting those that come back non-null. Scores are ignored, and the count
 * accumulates across segments for the life of the instance.
 */
package oracle.pg.text.lucene;

import java.io.IOException;

import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;

/**
 * Counts the total number of hits.
 */
class OracleTotalHitsCollector extends Collector
{
  private long lCount = 0;

  private IndexSearcher m_indexSearcher;

  /**
   * Logs under OracleHitsCollector's log name rather than this class's.
   */
  private static SimpleLog ms_log = SimpleLog
      .getLog(OracleHitsCollector.class);

  public OracleTotalHitsCollector(IndexSearcher indexSearcher)
  {
    m_indexSearcher = indexSearcher;
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException
  {
  }

  /**
   * Order does not affect a count, so Lucene may deliver documents out of order.
   */
  @Override
  public boolean acceptsDocsOutOfOrder()
  {
    return true;
  }

  /**
   * docBase of the current segment; collect receives segment-relative ids, and adding this gives
   * the index-wide id that IndexSearcher.doc expects.
   */
  private int m_base;

  public void collect(int doc) throws IOException
  {
    try
    {
      Document document = m_indexSearcher.doc(doc + m_base);
      if (document == null)
      {
        ms_log.debug("collect: document is null, do nothing");
        return;
      }
      lCount++;
    } catch (IOException e)
    {
      // A document that fails to load is printed and not counted, and collection continues.
      e.printStackTrace();
    }
  }

  @Override
  public void setNextReader(AtomicReaderContext context) throws IOException
  {
    m_base = context.docBase;
  }

  public long getTotalHits()
  {
    return lCount;
  }

}

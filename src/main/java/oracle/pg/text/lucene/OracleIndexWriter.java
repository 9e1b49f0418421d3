/*
 * Extends Lucene's IndexWriter with a running count of indexed documents and a commit threshold.
 * Callers grow the count with addToIndexedDocs, ask isCommitRequired whether to commit, and reset
 * it with setIndexedDocs. In the code shown, the count changes only through those two methods and
 * the constructors.
 */
package oracle.pg.text.lucene;

import java.io.IOException;

import oracle.pg.common.SimpleLog;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;

public class OracleIndexWriter extends IndexWriter
{

  private long m_lIndexedData;

  /**
   * Threshold that isCommitRequired compares against; the two-argument constructor sets it to
   * 100000.
   */
  private long m_lCommitBatchSize;

  static SimpleLog ms_log = SimpleLog.getLog(OracleIndexWriter.class);



  public OracleIndexWriter(Directory directory, IndexWriterConfig config)
      throws IOException
  {
    super(directory, config);
    setIndexedDocs(0L);
    this.m_lCommitBatchSize = 100000L;
    m_lIndexedData = 0;
    ms_log.debug("constructor: done");
  }

  public OracleIndexWriter(Directory directory, IndexWriterConfig config,
      int commitBatchSize) throws IOException
  {
    // Runs the two-argument constructor first, which sets the default batch size; that default is
    // then overwritten with the caller's value.
    this(directory, config);
    setIndexedDocs(0L);
    this.m_lCommitBatchSize = commitBatchSize;
    m_lIndexedData = 0;
    if (ms_log.isDebugEnabled()) ms_log.debug("constructor: done, batch size is ",
        commitBatchSize);
  }

  public long getNumberIndexedDocs()
  {
    return m_lIndexedData;
  }

  public void addToIndexedDocs(long number)
  {
    this.m_lIndexedData += number;
  }

  public void setIndexedDocs(long number)
  {
    this.m_lIndexedData = number;
  }

  public boolean isCommitRequired()
  {
    // Strictly greater, so with a batch size of 100000 a commit is required at 100001 documents,
    // not at 100000.
    if (this.m_lIndexedData > this.m_lCommitBatchSize) return true;
    return false;
  }
  public boolean isDataUncommited()
  {
    if (this.m_lIndexedData > 0) return true;
    return false;
  }
}

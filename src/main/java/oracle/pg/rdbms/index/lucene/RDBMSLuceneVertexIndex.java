package oracle.pg.rdbms.index.lucene;

import com.tinkerpop.blueprints.Parameter;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePool;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.Parameters;
import oracle.pg.text.OracleIndexException;
import oracle.pg.text.lucene.LuceneIndexUtils;
import oracle.pg.text.lucene.LuceneVertexIndex;
import oracle.pg.text.lucene.OracleDirectory;
import oracle.pg.text.lucene.OracleIndexWriter;

/**
 * Lucene-backed vertex index for the RDBMS graph, reading removed vertex ids from the database
 * between two SCNs to keep the index in step.
 */
public class RDBMSLuceneVertexIndex extends LuceneVertexIndex
{

  private static SimpleLog ms_log =
      SimpleLog.getLog(RDBMSLuceneVertexIndex.class);

  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  /**
   * This constructor create a new vertex lucene index
   * 
   * @param indexName name of the vertex lucene index
   * @param oraclePropertyGraph
   * @param indexParameters
   * @param erase true will clear the index, false will preserve the current content
   */
  public RDBMSLuceneVertexIndex(String indexName,
      OraclePropertyGraph oraclePropertyGraph, Parameter<String, Object>[] indexParameters,
      boolean erase)
  {
    super(indexName, oraclePropertyGraph, indexParameters, erase);
  }

  /**
   * Ids of vertices removed between the two SCNs, fetched with the given query degree of
   * parallelism; a SQLException is rethrown unchecked as OraclePropertyGraphException.
   */
  protected Iterator<Long> getRemovedElements(long lStartSCN, long lEndSCN,
      int iQueryDOP)
  {
    try
    {
      return ((OraclePropertyGraph) m_opg).getRemovedVertices(lStartSCN, lEndSCN,
          iQueryDOP, null);
    }
    catch (SQLException e)
    {
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Pending batches are flushed both before and after the removal pass, so the removal query never
   * runs against unflushed deletes and every delete queued by the pass reaches the writers before
   * they are closed.
   */
  @Override
  public void refreshIndex(long lStartSCN, long lEndSCN)
  {
    // Parallelism comes from the graph session, so every refresh uses whatever DOP the session
    // currently has.
    int iQueryDOP = ((OraclePropertyGraph) m_opg).getSessionQueryDOP();

    OracleIndexWriter[] indexWriters = getOracleIndexWriters();

    // flush delete before query the table
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush delete batch before executing query");

      flushDelBatch(indexWriters, true);
    }

    if (!isUpdatesBatchEmpty())
    {
      ms_log.debug("refreshIndex: flush updates batch before executing query");

      flushUpdatesBatch(true, indexWriters);
    }

    if (ms_bShowProgress)
      ms_log.info("refreshIndex: get removed elements from start SCN "
          + lStartSCN, " to end SCN " + lEndSCN);
    Iterator<Long> removedElements = getRemovedElements(lStartSCN, lEndSCN,
        iQueryDOP);
    // A null iterator means nothing was removed; the method then closes the writers and returns
    // before the final flush.
    if (removedElements == null)
    {
      ms_log.debug("refreshIndex: no removed elements found");
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);

      return; // no elements removed
    }
    while (removedElements.hasNext())
    {

      // remove the id from the appropriated lucene sub-directory
      Long id = removedElements.next();
      // Each id maps to one Lucene sub-directory, so the delete goes only to the writer that can
      // hold it.
      int indexDir = getSubDirectoryFromID(id);

      ms_log.info("refreshIndex: remove element ", id);

      // Queues a delete only if the id is present, so ids never indexed cost no write.
      removeIfExists(id, indexDir);

    }
    // remaining deletes..
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush delete batch before executing query");

      flushDelBatch(indexWriters, true);
    }

    if (!isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush batches");

      flushUpdatesBatch(true, indexWriters);
    }

    ms_log.debug("refreshIndex: closing index writer");

    // Writers are closed after every refresh, so a later refresh gets them again through
    // getOracleIndexWriters.
    LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);

  }

  /**
   * Returns the Oracle directory of this index, creating it on first use
   * 
   * @return OracleDirectory instance, or null if it cannot be created
   */
  @Override
  public OracleDirectory getOracleDirectory()
  {
    // The directory is created lazily once and cached; a failed attempt returns null and leaves
    // the field null, so the next call tries again.
    if (m_directory == null)
    {

      OracleDirectory.DirectoryType dirType = getIndexParameters()
          .getDirectoryType();

      // The number of sub-directories sets how many partitions the directory is split into, and it
      // is passed as dop to both directory kinds.
      int dop = getIndexParameters().getNumSubDirs();

      if (ms_bShowProgress)
        ms_log.info("getOracleDirectory: number of subdirectires " + dop);
      try
      {
        // Any directory type other than FS or JDBC leaves the field null, so the method returns
        // null without logging an error.
        if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals(dirType))
        {

          ms_log.debug("getOracleDirectory: use Lucene FS Directory");

          String[] location = getIndexParameters().getLocation();
          m_directory = OracleDirectory.getFSOracleDirectory(getDirectoryName(),
              location, dop);
        }
        else if (OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY
            .equals(dirType))
        {

          ms_log.debug("getOracleDirectory: use Oracle JDBC Directory");

          // the connection pool may be part of the index parameter Map
          OraclePool[] pool = getOraclePool(getIndexParameters()
              .getParametersMap());

          m_directory = RDBMSLuceneDirectory.getJdbcRDBMSDirectory(
              getDirectoryName(), pool, dop);
        }
      }
      catch (OracleIndexException e)
      {

        if (ms_log.isErrorEnabled())
          ms_log
              .error("getOracleDirectory: directory cannot be created, Exception is ",
                  e);
        return null;
      }
    }
    return m_directory;
  }

  /**
   * Cached pool built by getOraclePool; it stays null when the caller supplies a pool through the
   * parameters.
   */
  private OraclePool[] m_pool = null;

  // Utility method to return a JDBC connections pool that will be used by the
  // JDBC directory implementation
  public OraclePool[] getOraclePool(Map<String, Object> indexParams)
  {

    // A pool given under "oracle-pool" takes precedence and is returned without being cached in
    // this field.
    if (m_pool == null)
    {

      if (indexParams.containsKey("oracle-pool"))
        return (OraclePool[]) (OraclePool[]) indexParams.get("oracle-pool");

      // create the connection pool here

      Properties prop = new Properties();

      // Defaults for a pool created here: 5 to 20 connections, starting with 5, 1800 s inactivity
      // timeout, 900 s abandoned timeout, property check every 60 s.
      prop.setProperty("MinLimit", "5");
      prop.setProperty("MaxLimit", "20");
      prop.setProperty("InitialLimit", "5");
      prop.setProperty("InactivityTimeout", "1800");
      prop.setProperty("AbandonedConnectinTimeout", "900");
      prop.setProperty("PropertyCheckInterval", "60");

      // Wrapped in a one-element array to match the pool-array signature of the JDBC directory.
      m_pool = new OraclePool[]
      { ((OraclePropertyGraph) m_opg).getOracle().createPool(prop) };
    }
    return m_pool;
  }

}

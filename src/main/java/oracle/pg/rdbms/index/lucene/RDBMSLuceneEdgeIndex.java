/*
 * Keeps a Lucene edge index in step with the property graph and supplies the storage it is written
 * to. refreshIndex first flushes any pending delete and update batches. It then asks the graph for
 * the edges removed between two SCNs and deletes each one from the subdirectory its ID maps to,
 * then flushes again and closes the writers. getOracleDirectory builds the directory once, either
 * on the file system or, for the JDBC type, in database tables. The JDBC case uses pools that
 * getOraclePool takes from the index parameters or creates itself, and m_directory and m_pool keep
 * these results across calls.
 */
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
import oracle.pg.text.lucene.LuceneEdgeIndex;
import oracle.pg.text.lucene.LuceneIndexUtils;
import oracle.pg.text.lucene.OracleDirectory;
import oracle.pg.text.lucene.OracleIndexWriter;

public class RDBMSLuceneEdgeIndex extends LuceneEdgeIndex
{
  private static SimpleLog ms_log = 
    SimpleLog.getLog(RDBMSLuceneEdgeIndex.class);
  /**
   * Read once when the class loads, so changing the log level later does not switch these debug
   * messages on or off.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();
  /**
   * Package-visible and also read once, from the global Parameters, when the class loads.
   */
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  
  public RDBMSLuceneEdgeIndex(String indexName, OraclePropertyGraph 
      oraclePropertyGraph, Parameter<String,Object>[] indexParameters, 
      boolean erase)
  {
    super(indexName, oraclePropertyGraph, indexParameters, erase);
  }
  
  /**
   * Hands the SCN range and degree of parallelism to the graph, which returns the IDs of edges
   * removed in that range. A SQLException is rethrown as the unchecked
   * OraclePropertyGraphException, so refreshIndex needs no checked handling.
   */
  protected Iterator<Long> getRemovedElements(long lStartSCN, long lEndSCN, 
    int iQueryDOP)
  {
    try
    {
      return(((OraclePropertyGraph)m_opg).getRemovedEdges(lStartSCN, 
        lEndSCN, iQueryDOP, null));
    }
    catch (SQLException e)
    {
      throw new OraclePropertyGraphException(e);
    }   
  }
  
  @Override
  public void refreshIndex(long lStartSCN, long lEndSCN)
  {
    // The parallelism for the removed-edge query comes from the graph's session setting, not from
    // the index parameters.
    int iQueryDOP = ((OraclePropertyGraph)m_opg).getSessionQueryDOP();
    OracleIndexWriter[] indexWriters = getOracleIndexWriters();
    
    // get removed edges
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush delete batch before executing " +
            "query");
      flushDelBatch(indexWriters, true);
    }
    if (!isUpdatesBatchEmpty())
    {
      ms_log.debug("refreshIndex: flush updates batch before executing " +
        "query");
      flushUpdatesBatch(true, indexWriters);
    }
    
    if (ms_bShowProgress)
      ms_log.info("refreshIndex: get removed elements from start SCN " +
        lStartSCN, " to end SCN " + lEndSCN);
   
    Iterator<Long> removedElements = getRemovedElements(lStartSCN, 
      lEndSCN, iQueryDOP);
    // A null iterator means no removed edges. The method then closes the writers and returns
    // before the final flush.
    if (removedElements == null)
    {
      ms_log.debug("refreshIndex: no removed elements found");
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
      return;
    }  
   
    while (removedElements.hasNext())
    {
      Long id = removedElements.next();
      // The ID decides which index subdirectory holds the edge's documents; any deletes that
      // removeIfExists leaves batched are written by the flushes after the loop.
      int indexDir = getSubDirectoryFromID(id);
      ms_log.info("refreshIndex: remove element ", id);
      removeIfExists(id, indexDir);
    }
    
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush delete batch before executing " +
            "query");
      flushDelBatch(indexWriters, true);
    }
    if (!isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush batches");
      flushUpdatesBatch(true, indexWriters);
    }
    
    // close indexWriter
    ms_log.debug("refreshIndex: closing index writer");
    LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
  }
  
  @Override
  public OracleDirectory getOracleDirectory()
  {
    // Built on the first call and kept in m_directory. A directory type other than the two handled
    // leaves it null, and a creation failure is logged and returns null without caching, so a
    // later call tries again.
    if (m_directory == null)
    {
      OracleDirectory.DirectoryType dirType = 
        getIndexParameters().getDirectoryType();
      int dop = getIndexParameters().getNumSubDirs();
      if (ms_bShowProgress)
        ms_log.info("getOracleDirectory: number of subdirectires " + dop);
     
      try
      {
        if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals(dirType))
        {
          ms_log.debug("getOracleDirectory: use Lucene FS Directory");
          String[] location = getIndexParameters().getLocation();    
          m_directory = OracleDirectory.getFSOracleDirectory(
            getDirectoryName(), location, dop);
        }
        else if (OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY.equals(
          dirType))
        {
          ms_log.debug("getOracleDirectory: use Oracle JDBC Directory");
          // The JDBC directory needs database pools, which come from the "oracle-pool" parameter
          // when present.
          OraclePool[] pool = getOraclePool(getIndexParameters().
            getParametersMap());
          m_directory = RDBMSLuceneDirectory.getJdbcRDBMSDirectory(
            getDirectoryName(), pool, dop);      
        }
      }
      catch (OracleIndexException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("getOracleDirectory: directory cannot be created, " +
            "Exception is ", e);
        return null;
      }
    }
    return m_directory;
  } 
  
  private OraclePool[] m_pool = null;
  /**
   * A pool array supplied in the parameters is returned as is and not stored, so the map is read
   * again on each call. Otherwise one pool is created from the graph's Oracle handle and cached in
   * m_pool, after which the map is no longer consulted.
   */
  public OraclePool[] getOraclePool(Map<String,Object> indexParams)
  {
    if (m_pool == null)
     {
       if (indexParams.containsKey("oracle-pool"))
         return ((OraclePool[])indexParams.get("oracle-pool"));
       
       Properties prop = new Properties();
       // Fallback pool of 5 to 20 connections, starting at 5; the timeouts and check interval are
       // in seconds, so 1800 is 30 minutes.
       prop.setProperty("MinLimit", "5");
       prop.setProperty("MaxLimit", "20");
       prop.setProperty("InitialLimit", "5");
       prop.setProperty("InactivityTimeout", "1800"); // 30 min
       prop.setProperty("AbandonedConnectinTimeout", "900"); // 15 min
       prop.setProperty("PropertyCheckInterval", "60"); // 1 min
       
       m_pool = new OraclePool[]{((OraclePropertyGraph)m_opg).getOracle().
           createPool(prop)}; 
     }
    return m_pool;
  }
}

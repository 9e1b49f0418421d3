/*
 * Gives a Lucene vertex auto index its data from the NoSQL graph. One KVStoreConfig is cloned from
 * the graph's config for each configured connection, and the array is built on first request and
 * cached in m_connectionsAr. The cached configs are then used to read vertices partition by
 * partition, one partition per connection. Refreshing by SCN range is not supported and throws.
 */
package oracle.pg.nosql.index.lucene;

import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.SimpleLog;
import oracle.pg.nosql.OraclePropertyGraph;
import oracle.pg.nosql.OraclePropertyGraphException;
import oracle.pg.text.lucene.LuceneVertexAutoIndex;

public class NoSQLLuceneVertexAutoIndex extends LuceneVertexAutoIndex 
{
  private static SimpleLog ms_log = SimpleLog.getLog(NoSQLLuceneVertexAutoIndex.class);  
  /**
   * The debug flag is read only at class load, so later changes to the log level are not picked
   * up.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();
  OraclePropertyGraph m_opgNoSQL = null;
  
  public NoSQLLuceneVertexAutoIndex(String indexName,
    OraclePropertyGraph oraclePropertyGraph,
    Parameter<String, Object>[] indexParameters,
    boolean erase) 
  {
    super(indexName, oraclePropertyGraph, indexParameters, erase);
    m_opgNoSQL = oraclePropertyGraph;
  }
 
  @Override
  public void closeConnectionsArray()
  {
    // The cached configs are forgotten here, not closed; a zero-length array is left in place
    // because of the length check.
    if (m_connectionsAr != null && m_connectionsAr.length > 0)
      m_connectionsAr = null;
  }

  @Override
  public Object [] getConnectionsArray() throws IOException 
  {
    if (m_connectionsAr == null)
    {
      int iNumConnections = getIndexParameters().getNumConnections();
      if (ms_bDebug)
        ms_log.debug("getConnectionsArray: create connections ", iNumConnections);
      m_connectionsAr = new KVStoreConfig[iNumConnections];
      int idx;
      KVStoreConfig kvsc = m_opgNoSQL.getKVStoreConfig();
      for (idx = 0; idx < m_connectionsAr.length; idx++)
      {
        if (ms_bDebug)
          ms_log.debug("getConnectionsArray: create connection ", idx);
        // Cloning gives every partition a separate config, all of them made from the graph's
        // KVStoreConfig.
        m_connectionsAr[idx] = kvsc.clone();
      }
    }
    return m_connectionsAr;
  }
 
  @Override
  public int getPartitionsNumber() 
  {
    return getIndexParameters().getNumConnections();
  }

  @Override
  public Iterable<Vertex>[] getElementsFromPG(String [] keys, 
    Object [] connArray, int iStartSplitId) 
  {
    KVStoreConfig [] conns = new KVStoreConfig[connArray.length];
    for (int idx=0; idx < connArray.length; idx++)
      conns[idx] = (KVStoreConfig)connArray[idx];
    // The connArray entries are expected to be the KVStoreConfig objects from getConnectionsArray,
    // and iStartSplitId and keys are passed on to the graph unchanged.
    return m_opgNoSQL.getVerticesPartitioned(conns, true, iStartSplitId, keys);
  }

  @Override
  public void refreshIndex(long lStartSCN, long lEndSCN) 
  {
    throw new OraclePropertyGraphException("Not implemented yet");    
  }
}

/*
 * Builds a Lucene auto index over edges stored in HBase by plugging HBase access into
 * LuceneEdgeAutoIndex. The partition count comes from the edge table's split count. The connection
 * array is created lazily, one HConnection per configured connection, each built from its own copy
 * of the graph's Configuration. getElementsFromPG casts that array back to HConnections and asks
 * the graph for partitioned edge iterables. closeConnectionsArray releases the connections and
 * clears the array, so the next getConnectionsArray call opens a fresh set.
 */
package oracle.pg.hbase.index.lucene;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;

import java.io.IOException;

import oracle.pg.common.SimpleLog;
import oracle.pg.hbase.OraclePropertyGraph;
import oracle.pg.hbase.OraclePropertyGraphException;
import oracle.pg.text.lucene.LuceneEdgeAutoIndex;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

public class HBaseLuceneEdgeAutoIndex extends LuceneEdgeAutoIndex
{
    private static SimpleLog ms_log = SimpleLog.getLog(HBaseLuceneEdgeAutoIndex.class);
    /**
     * Read once when the class loads, so a later change to the log level does not affect the
     * guarded debug calls.
     */
    private static boolean ms_bDebug = ms_log.isDebugEnabled();
    private OraclePropertyGraph m_opgHBase=null;
    public HBaseLuceneEdgeAutoIndex(String indexName, OraclePropertyGraph oraclePropertyGraph,
                  Parameter<String, Object>[] indexParameters, boolean erase)
    {
        super(indexName, oraclePropertyGraph, indexParameters, erase);
        m_opgHBase = oraclePropertyGraph;
    }

    @Override
    public int getPartitionsNumber() 
    {
      return getPartitionsNumber(getIndexedKeys().size());
    }

    @Override
    public Iterable<Edge>[] getElementsFromPG(String[] keys, Object[] connArray, int iStartSplitId)
    {
      HConnection[] conns = new HConnection[connArray.length];
      for (int idx=0; idx < connArray.length; idx++) {
        conns[idx] = (HConnection)connArray[idx];
      }
      ms_log.debug("getElementsFromPG: start split ", iStartSplitId);
      ms_log.debug("getElementsFromPG: num connections ", connArray.length);
      return m_opgHBase.getEdgesPartitioned(conns, true, iStartSplitId, keys);
    }
    
    /**
     * The key count is ignored; the result is the number of edge table splits, or 1 if reading the
     * splits throws IOException.
     */
    protected int getPartitionsNumber(int indexedKeysSize) 
    {
      try {
        return m_opgHBase.getEdgeTableSplits();
      }
      catch(IOException e) {
        ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
      }
      return 1;
    }
    
    @Override
    public Object[] getConnectionsArray() throws IOException {
      // Connections are created only on the first call and reused until closeConnectionsArray sets
      // the array back to null.
      if (m_connectionsAr == null) {
        int iNumConnections = getIndexParameters().getNumConnections();
        if (ms_bDebug) {
          ms_log.debug("getConnectionsArray: create connections ", iNumConnections);
        }
        m_connectionsAr = new HConnection[iNumConnections];
        for (int idx=0; idx < m_connectionsAr.length; idx++) {
          if (ms_bDebug) {
            ms_log.debug("getConnectionsArray: create connection ", idx);
          }
          Configuration conf = new Configuration(m_opgHBase.getConfiguration());
          m_connectionsAr[idx] = HConnectionManager.createConnection(conf);          
        }
      }
      return m_connectionsAr;
    }

    @Override
    public void closeConnectionsArray() {
      if ((m_connectionsAr == null) ||
          (m_connectionsAr.length <=0))
        return;
      for (int idx=0; idx < m_connectionsAr.length; idx++) {
        if (m_connectionsAr[idx] == null)
          continue;
        if (ms_bDebug) {
          ms_log.debug("closeConnectionArray: closing connection connection ", idx);
        }
        // A failed close is logged and the loop goes on, so one bad connection does not keep the
        // others open.
        try {
          ((HConnection)m_connectionsAr[idx]).close();
        }
        catch(IOException e) {
          ms_log.error("closeConnectionArray: connection cannot be closed."+
                       " Exception is", e);
        }
      }
      m_connectionsAr = null;      
    }

    @Override
    public void refreshIndex(long lStartSCN, long lEndSCN) {
      throw new OraclePropertyGraphException("Not implemented yet");
    }
}

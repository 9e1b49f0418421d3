package oracle.pg.hbase.index.solr;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;

import java.io.IOException;

import oracle.pg.common.SimpleLog;
import oracle.pg.hbase.OraclePropertyGraph;
import oracle.pg.hbase.OraclePropertyGraphException;
import oracle.pg.text.solr.SolrEdgeAutoIndex;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 *  Solr connector to support auto indexing in HBase. 
 */

public class HBaseSolrEdgeAutoIndex extends SolrEdgeAutoIndex {

  // logger
  private static SimpleLog ms_log = SimpleLog.getLog(HBaseSolrEdgeAutoIndex.class);
  /**
   * Debug flag is read once at class load, so later changes to the log level do not affect the
   * guarded debug calls below.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  // HBASE specific params
  private OraclePropertyGraph m_opgHBase = null;



  /**
   * Constructor
   */
  public HBaseSolrEdgeAutoIndex(String strIdxName, OraclePropertyGraph opg, Parameter<String, Object>[] parameters, boolean bDropIfExists) {

    super(strIdxName, opg, parameters, bDropIfExists);
    // Kept as the HBase graph type so HBase-only calls such as partitioned edge scans and region
    // splits are reachable without casting.
    m_opgHBase = opg;

  }

  /** 
   * get elements connecting to database 
   * @param: propKeys       property keys
   * @param: conns          Connection objects sent from the client.
   * @param: iStartSplitId  partition id
   * @return: edges from the partition
   */

  @Override
  public Iterable<Edge>[] getElementsFromPG(String[] propKeys, Object[] conns,
      int iStartSplitId) {

    // Each element must be an HConnection, as created by getConnectionsArray; any other type fails
    // here with ClassCastException.
    HConnection[] connAr = new HConnection[conns.length];
    for (int iIdx = 0; iIdx < conns.length; iIdx++) {
      connAr[iIdx] = (HConnection) conns[iIdx]; 
    }

    ms_log.debug("getElementsFromPG: start split ", iStartSplitId);
    ms_log.debug("getElementsFromPG: num connections ", conns.length);

    // The true flag and start split are passed straight through; the number of returned iterables
    // is decided by the graph, not by this class.
    Iterable<Edge>[] edges =  
      m_opgHBase.getEdgesPartitioned(connAr, true, iStartSplitId, propKeys);

    return edges;         
  }

  /**
   * Get Array of Connections
   * @return Array of connections
   */
  @Override
  public Object[] getConnectionsArray() throws IOException {
    // Connections are created lazily once and reused until closeConnectionsArray resets the field
    // to null.
    if(m_connectionsAr == null) {
      int iNumConnections = getIndexParameters().getNumConnections();
      if(ms_bDebug)
        ms_log.debug("getConnectionsArray: create connections ", iNumConnections);
      m_connectionsAr = new HConnection[iNumConnections];
      for (int iIdx = 0; iIdx < m_connectionsAr.length; iIdx++ ) {
        if(ms_bDebug)
          ms_log.debug("getConnectionsArray: create connection ", iIdx);

        // Each connection gets its own copy of the graph configuration, so changes made while
        // connecting do not leak into the graph or into other connections.
        Configuration conf = new Configuration(m_opgHBase.getConfiguration());
        // If creation fails partway, connections already made stay in the array and are released
        // by closeConnectionsArray.
        m_connectionsAr[iIdx] = HConnectionManager.createConnection(conf);
      }
    }

    return m_connectionsAr;
  }

  /**
   * Close Array of Connections
   */
  @Override
  public void closeConnectionsArray() {

    if(m_connectionsAr != null && m_connectionsAr.length > 0) {
      for (int iIdx = 0; iIdx < m_connectionsAr.length; iIdx++ ) {
        // Null slots are skipped, which covers an array left partly filled by a failed create.
        if(m_connectionsAr[iIdx] != null) {

          if(ms_bDebug)
            ms_log.debug("closeConnectionArray: closing connection connection ", iIdx);            
          try {
            ((HConnection)m_connectionsAr[iIdx]).close();
          }
          catch (IOException e) {
            // A failed close is logged and the loop goes on, so one bad connection does not keep
            // the others open.
            ms_log.error("closeConnectionArray: connection cannot be closed. Exception is", e);
          }
        }
      }

      // Reset so the next getConnectionsArray call builds a fresh set.
      m_connectionsAr = null;
    }
  }



  /**
   * Get number of Partitions for the graph. 
   * In this case, num of edge regions.
   * @return partition number
   */
  @Override
  public int getPartitionsNumber() {
    int indexedKeysSize = getIndexedKeys().size();
    
    return getPartitionsNumber(indexedKeysSize);
  }
  
  /**
   * The indexed key count is ignored here; partitions always follow the edge table region splits.
   */
  protected int getPartitionsNumber(int indexedKeysSize) {
    int iPartition = 1;
    try {
      iPartition = m_opgHBase.getEdgeTableSplits();
    }
    catch (IOException e) {
      // On failure the partition count falls back to 1, so indexing still runs as a single
      // partition.
      ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
    }

    return iPartition;
  }
  
  /**
   * Refresh the index. HBase does not support this.
   * @param startSCN
   * @param endSCN
   */
  @Override
  public void refreshIndex(long startSCN, long endSCN) {
    // Always throws; HBase auto indexes cannot be refreshed by SCN range.
    throw new OraclePropertyGraphException("Not implemented yet");
  }
}

package oracle.pg.hbase.index.solr;

import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;

import oracle.pg.common.SimpleLog;
import oracle.pg.hbase.OraclePropertyGraph;
import oracle.pg.hbase.OraclePropertyGraphException;
import oracle.pg.text.solr.SolrVertexAutoIndex;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 *  Solr connector to support auto indexing in HBase. 
 */

public class HBaseSolrVertexAutoIndex extends SolrVertexAutoIndex {

  // logger
  private static SimpleLog ms_log = SimpleLog.getLog(HBaseSolrVertexAutoIndex.class);
  /**
   * Debug flag is read once at class load, so later log level changes do not affect the guarded
   * debug calls.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  // HBASE specific params
  private OraclePropertyGraph m_opgHBase = null;



  /**
   * Constructor
   * @param strIdxName
   * @param opg
   * @param parameters
   * @param bDropIfExists
   */
  public HBaseSolrVertexAutoIndex(String strIdxName, OraclePropertyGraph opg, Parameter<String, Object>[] parameters, boolean bDropIfExists) {

    super(strIdxName, opg, parameters, bDropIfExists);
    // Kept as the HBase graph type for partitioned vertex scans and region split lookups.
    m_opgHBase = opg;
  }

  /**
   * get elements on a partition connection from database
   * @param: propKeys       property keys
   * @param: conns          Connection objects sent from the client.
   * @param: iStartSplitId  partition id
   * @return: vertices from the partition
   */

  @Override
  public Iterable<Vertex>[] getElementsFromPG(String[] propKeys, Object[] conns,
      int iStartSplitId) {
    // Every element must be an HConnection from getConnectionsArray, otherwise a
    // ClassCastException is thrown.
    HConnection[] connAr = new HConnection[conns.length];
    for (int iIdx = 0; iIdx < conns.length; iIdx++) {
      connAr[iIdx] = (HConnection) conns[iIdx]; 
    }

    return m_opgHBase.getVerticesPartitioned(connAr, true, iStartSplitId, propKeys);
  }


  /**
   * Get Array of Connections
   * @return Array of connections
   * @throws IOException 
   */
  @Override
  public Object[] getConnectionsArray() throws IOException {
    // Created lazily once and reused until closeConnectionsArray sets the field back to null.
    if(m_connectionsAr == null) {
      int iNumConnections = getIndexParameters().getNumConnections();
      if(ms_bDebug)
        ms_log.debug("getConnectionsArray: create connections ", iNumConnections);
      m_connectionsAr = new HConnection[iNumConnections];
      for (int iIdx = 0; iIdx < m_connectionsAr.length; iIdx++ ) {
        if(ms_bDebug) {
          ms_log.debug("getConnectionsArray: create connection ", iIdx);
        }
        // A separate configuration copy per connection keeps connections from sharing mutable
        // settings with the graph.
        Configuration conf = new Configuration(m_opgHBase.getConfiguration());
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
        // Null slots from a partial creation are skipped.
        if(m_connectionsAr[iIdx] != null) {

          if(ms_bDebug)
            ms_log.debug("closeConnectionArray: closing connection connection ", iIdx);            
          try {
            ((HConnection)m_connectionsAr[iIdx]).close();
          }
          catch (IOException e) {
            // Close errors are only logged so the remaining connections are still closed.
            ms_log.error("closeConnectionArray: connection cannot be closed. Exception is", e);
          }
        }
      }

      // Cleared so the next request creates new connections.
      m_connectionsAr = null;
    }
  }



  /**
   * Get number of Partitions for the graph. 
   * In this case, num of vertex regions.
   * 
   * @return partition number
   */
  @Override
  public int getPartitionsNumber() {

    int iPartition = 1;
    try {
      // Partition count follows the vertex table region splits; on IOException it stays 1.
      iPartition = m_opgHBase.getVertexTableSplits();
    }
    catch (IOException e) {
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
    // Always throws; SCN range refresh is unsupported on HBase.
    throw new OraclePropertyGraphException("Not implemented yet");
  }

}

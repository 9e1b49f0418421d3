package oracle.pg.hbase;

import com.tinkerpop.blueprints.Direction;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.VertexCache;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableNotEnabledException;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Oracle Property Graph implementation for Apache HBase.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase {
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Read once at class load, so later changes to the log level are not seen by the guarded debug
   * calls.
   */
  static boolean   ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Also fixed at class load; the refresh-indices timing counters below only grow when this is
   * true.
   */
  protected final static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  private HTableInterface m_htiVertex = null;
  private HTableInterface m_htiEdge = null;
  private HTableInterface m_htiLucene = null;
 
  private Configuration m_conf = null;
  final static byte [] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
  final static byte [] ms_baVerINbrColPreAttr = HBaseCommon.ms_baVerINbrColPreAttr;
  final static byte [] ms_baVerONbrColPreAttr = HBaseCommon.ms_baVerONbrColPreAttr;
  final static byte [] TYPE_BADT_STRING = HBaseCommon.TYPE_BADT_STRING;
  final static byte [] TYPE_BADT_INTEGER = HBaseCommon.TYPE_BADT_INTEGER;
  final static byte [] TYPE_BADT_FLOAT = HBaseCommon.TYPE_BADT_FLOAT;
  final static byte [] TYPE_BADT_DOUBLE = HBaseCommon.TYPE_BADT_DOUBLE;
  final static byte [] TYPE_BADT_DATE = HBaseCommon.TYPE_BADT_DATE;
  final static byte [] TYPE_BADT_BOOL = HBaseCommon.TYPE_BADT_BOOL;
  final static byte [] TYPE_BADT_LONG = HBaseCommon.TYPE_BADT_LONG;
  final static byte [] TYPE_BADT_SHORT = HBaseCommon.TYPE_BADT_SHORT;
  final static byte [] TYPE_BADT_BYTE = HBaseCommon.TYPE_BADT_BYTE;
  final static byte [] TYPE_BADT_CHAR = HBaseCommon.TYPE_BADT_CHAR;
  final static byte [] TYPE_BADT_URI = HBaseCommon.TYPE_BADT_URI;
  final static byte [] TYPE_BADT_SPATIAL = HBaseCommon.TYPE_BADT_SPATIAL;
  final static byte [] TYPE_BADT_JSON = HBaseCommon.TYPE_BADT_JSON;
  final static byte [] TYPE_BADT_SERI = HBaseCommon.TYPE_BADT_SERI;
  private VertexCache m_vertexCache = null;
  private EdgeCache  m_edgeCache = null;
  /**
   * Pending adds and removals, applied by flushUpdates. maintainQueue keeps at most one entry per
   * id per element kind.
   */
  private List<OracleElement> m_vecElements = new ArrayList<OracleElement>();
  
  /**
   * When any of these flags is true, clearing does not delete rows: affected tables are dropped
   * and recreated so new settings take effect.
   */
  private boolean m_bNumVIRegionsChanged = false;
  private boolean m_bNumGERegionsChanged = false;
  private boolean m_bNumEIRegionsChanged = false;

  private boolean m_bCompressionChanged = false;
  private boolean m_bDataBlockEncodingChanged = false;

  
  /** Update element in the queue.
   * @param oe Property graph element.
   * @param qa Choose whether to add to the queue or remove from the queue.
   * @return None.
   */
  private void maintainQueue( OracleElement oe, OraclePropertyGraphConstants.QueueAction qa )
  {
    // Any action other than the two add actions marks the element for removal.
    if (qa==OraclePropertyGraphConstants.QueueAction.ADD)
      oe.setFlag( OracleElement.FLAG.TO_BE_ADDED );
    else if (qa==OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES)
      oe.setFlag( OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES );
    else
      oe.setFlag( OracleElement.FLAG.TO_BE_REMOVED );    

    // take it out if it has already in it
    for (int idx=0; idx<m_vecElements.size(); idx++)
    {
      if (oe instanceof OracleVertex && m_vecElements.get(idx) instanceof OracleVertex &&
        oe.getId().equals(m_vecElements.get(idx).getId()))
      {
        ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");        
        m_vecElements.remove(idx);        
        break;
      }
      else if ( oe instanceof OracleEdge && m_vecElements.get(idx) instanceof OracleEdge &&
        oe.getId().equals(m_vecElements.get(idx).getId()))
      {
        ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");        
        m_vecElements.remove(idx);        
        break;
      }
    }

    m_vecElements.add( oe );

    // The queue holds up to getQueueSize() entries. Adding one more triggers a flush, e.g. with a
    // size of 100 the 101st entry flushes all 101.
    if (m_vecElements.size() >getQueueSize())
      flushUpdates();
  }
  
  /**
   * Converts a property value (of supported data types) to bytes.
   * @param szMarker marker to identify this operation. Used for debugging purpose only.
   * @return original data is converted to bytes. Data type information is also preserved. 
   */
  protected byte [] convertValueToBytes( String szMarker, Object value )
    throws IOException
  {
    if (value==null)
      return null;

    // Each value is stored as its bytes followed by a type marker so the type can be restored on
    // read. Character is stored as a one-character string, Boolean as "Y" or "N", and Date as text
    // in getSimpleDateFormat's pattern, so precision is limited to that pattern.
    if (value instanceof String) 
      return concatenate(Bytes.toBytes((String)value), HBaseCommon.TYPE_BADT_STRING);
    else if (value instanceof Float) 
      return concatenate(Bytes.toBytes( ((Float)value).floatValue()), HBaseCommon.TYPE_BADT_FLOAT);
    else if (value instanceof Integer) 
      return concatenate(Bytes.toBytes( ((Integer)value).intValue()), HBaseCommon.TYPE_BADT_INTEGER);
    else if (value instanceof Double) 
      return concatenate(Bytes.toBytes( ((Double)value).doubleValue()), HBaseCommon.TYPE_BADT_DOUBLE);
    else if (value instanceof Long) 
      return concatenate(Bytes.toBytes( ((Long)value).longValue()), HBaseCommon.TYPE_BADT_LONG);
    else if (value instanceof Short) 
      return concatenate(Bytes.toBytes( ((Short)value).shortValue()), HBaseCommon.TYPE_BADT_SHORT);
    else if (value instanceof Byte) 
      return concatenate(new byte[]{((Byte)value).byteValue()}, HBaseCommon.TYPE_BADT_BYTE);
    else if (value instanceof Character) 
      return concatenate(Bytes.toBytes(String.valueOf( ((Character)value).charValue())), HBaseCommon.TYPE_BADT_CHAR);
    else if (value instanceof Date) 
    {
      Date d = (Date)value;
      return concatenate(Bytes.toBytes(getSimpleDateFormat().format(d)), 
        HBaseCommon.TYPE_BADT_DATE);
    }
    else if (value instanceof Boolean) 
      return concatenate(Bytes.toBytes( ((Boolean)value).booleanValue() ? "Y" : "N"), HBaseCommon.TYPE_BADT_BOOL);
    else if (value instanceof SimpleRdfDataWrapper) 
      return concatenate(Bytes.toBytes( ((SimpleRdfDataWrapper)value).serialize()), 
        HBaseCommon.TYPE_BADT_URI);
    else if (value instanceof SimpleJsonDataWrapper) 
      return concatenate(Bytes.toBytes( ((SimpleJsonDataWrapper)value).serialize()), 
        HBaseCommon.TYPE_BADT_JSON);
    else if (value instanceof SimpleSpatialDataWrapper) 
      return concatenate(Bytes.toBytes( ((SimpleSpatialDataWrapper)value).serialize()), 
        HBaseCommon.TYPE_BADT_SPATIAL);
    else if (value instanceof Serializable) 
    {
      // String, Date, the boxed numbers, Boolean and Character are all Serializable, so their
      // branches must stay above this one or they would lose their own type marker.
      return concatenate(Bytes.toBytes(serializableToStr((Serializable)value)),
        HBaseCommon.TYPE_BADT_SERI);
    }
    else
      throw new OraclePropertyGraphException(szMarker+": TODO  unsupported type. "+
        value.getClass().getName());
  }

  protected void removeAdjacentEdges( Direction dir, 
    OracleVertex v ) throws IOException
  {
    Delete d = null;
    byte [] baKey;
    long lVID;
    long lEID;
    byte [] baEI;
    byte [] baOV;
    byte [] baIV;

    if (dir==null)
    {
      ms_log.debug("removeAdjacentEdges: vertex is null, do nothing");  
      return;
    }

    if (v==null)
    {
      ms_log.debug("removeAdjacentEdges: vertex is null, do nothing");      
      return;
    }
    
    if ( ms_bDebug )
    {
      ms_log.debug("removeAdjacentEdges: started with vertex ", v.getId());
      ms_log.debug("removeAdjacentEdges: get adjacent edges for direction ", dir);
    }    
    final byte [] baVID = Bytes.toBytes(v.getId().longValue());
    ms_log.debug("removeAdjacentEdges: adjacent edges found");    
    // Passing null for the labels requests all adjacent cells in this direction.
    List<Cell> lCells = v.getAdjacentElementCells(dir, (String [])null);
    if (lCells!=null && lCells.size()>0)
    {
   
      for (Cell cell : lCells)
      {        
        baKey = CellUtil.cloneQualifier(cell);        
        // Qualifier layout read here: one prefix byte, then the neighbour vertex id as a long at
        // offset 1 and the edge id as a long at offset 9, 17 bytes in all. removeEdgeInternal
        // writes the same layout when it deletes columns.
        lVID = Bytes.toLong(baKey, 1);
        lEID = Bytes.toLong(baKey, 9);        
        baEI = Bytes.toBytes(lEID);
        
        // update opposite vertices columns
        if (dir.equals(Direction.IN))
        {
          baOV = Bytes.toBytes(lVID);
          if ( ms_bDebug )
            ms_log.debug("removeAdjacentEdges: update IN columns for vertex ", lVID);    
          // One Delete is sent per neighbour column and per edge row, not batched.
          d = new Delete( saltVertex(baOV) );
          d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerONbrColPreAttr, baVID, baEI));
          m_htiVertex.delete( d );
        }
        else if (dir.equals(Direction.OUT))
        {
          baIV = Bytes.toBytes(lVID);
          if ( ms_bDebug )
            ms_log.debug("removeAdjacentEdges: update OUT columns for vertex ", lVID);    
          d = new Delete( saltVertex(baIV) );
          d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerINbrColPreAttr, baVID, baEI));
          m_htiVertex.delete( d );
        }
        
        if ( ms_bDebug )
          ms_log.debug("removeAdjacentEdges: remove edge ", lEID);      
        d = new Delete( saltEdge(baEI) );
        m_htiEdge.delete(d);        
      }
      return;
    }
    else
    {
      ms_log.debug("removeAdjacentEdges: no adjacent edges found, do nothing");  
    }
  }
  
  private void removeVertexInternal( OracleVertex v ) throws IOException
  {
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: start removing Vertex ", v);
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: flush hbase commits before removal");
    // Buffered HBase writes are pushed first so they cannot land after the deletes below.
    flushHbaseCommits();
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove K/V pairs from vertex secondary index table");
    // Secondary index entries and adjacent edges are found through this vertex's properties and
    // adjacency cells, so they are removed before the vertex row itself.
    removeVertexFromSecondaryIndex( v, v.getPropertyKeys() );
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove IN adjacent edges");
    removeAdjacentEdges( Direction.IN, v ); 
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove OUT adjacent edges");
    removeAdjacentEdges( Direction.OUT, v );
    ms_log.debug("removeVertex: remove vertex from auto-indices");    
    getOracleIndexManager().remove( v, false );    
    if ( ms_bDebug )
      ms_log.debug("removeVertexInternal: remove vertex from table");    
    final Delete d = new Delete( saltVertex(Bytes.toBytes(v.getId().longValue())) );
    m_htiVertex.delete( d );    
  }
  
  boolean m_bSkipRefreshIndices = false;
  /** Controls whether flushUpdates skips refreshing the indices caches (true means skip).
   * @param skip true to skip the refresh
   * @return None
  */   
  void setSkipRefreshIndices(boolean skip)
  {
    m_bSkipRefreshIndices = skip;
  }
  
  boolean isSkipRefreshIndicesEnabled()
  {
    return m_bSkipRefreshIndices;
  }
  
  private void removeEdgeInternal( OracleEdge e ) throws IOException
  {
    if ( ms_bDebug ) ms_log.debug("removeEdgeInternal: start removing edge ", e.getId());
    if ( ms_bDebug ) ms_log.debug("removeEdgeInternal: flush hbase commits before removal");
    flushHbaseCommits();
    final byte [] baEI = Bytes.toBytes(e.getId().longValue());    

    final byte [] baIV = Bytes.toBytes(e.getInVertex().getId().longValue());
    final byte [] baOV = Bytes.toBytes(e.getOutVertex().getId().longValue()); 

    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove K/V pairs from vertex secondary index table");
    removeEdgeFromSecondaryIndex( e, e.getPropertyKeys(), baEI );
    ms_log.debug("removeEdgeInternal: remove edge from indices");    
    getOracleIndexManager().remove( e, false ); 
    
    Delete d = null;    
    if ( ms_bDebug )  ms_log.debug("removeEdgeInternal: update OUT column from vertex", e.getOutVertex().getId());
    d = new Delete( saltVertex(baOV) );
    // The out-vertex's OUT column is keyed by the in-vertex id and edge id. The in-vertex's IN
    // column is keyed by the out-vertex id and edge id.
    d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerONbrColPreAttr, baIV, baEI));
    getVertexHTable().delete( d );

    if ( ms_bDebug )  ms_log.debug("removeEdgeInternal: update IN column from vertex", e.getInVertex().getId());
    d = new Delete( saltVertex(baIV) );
    d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerINbrColPreAttr, baOV, baEI));
    getVertexHTable().delete( d );

    if ( ms_bDebug )   ms_log.debug("removeEdgeInternal: remove edge from table");
    d = new Delete( saltEdge( Bytes.toBytes(e.getId().longValue()) ) );
    m_htiEdge.delete(d);    
    ms_log.debug("removeEdgeInternal: done....");
  }
    
  long m_lTimeSpentInRefreshIndices = 0;
  long m_lCountRefreshIndicesCall = 0;
  
  /** Flush all updates.
   * @return None.
   */
  synchronized void flushUpdates(  )
  {    
    ms_log.debug("flushUpdates: start");
    long lStartTime = 0;
    long duration = 0;
    
    // An empty queue returns before the indices cache refresh, so a no-op flush costs nothing.
    if ( m_vecElements.size() == 0 )
    {
      ms_log.debug("flushUpdates: no op ");
      return;
    }
    
    // The indices cache is refreshed once per flush, before any element is applied. Timing is
    // recorded only when progress display is on.
    if (!isSkipRefreshIndicesEnabled())
    {
      if (ms_bShowProgress)
        lStartTime = System.currentTimeMillis();
      ms_log.debug("flushUpdates: refresh indices caches");
      getOracleIndexManager().refreshIndicesCache();
      if (ms_bShowProgress)
      {
        duration = System.currentTimeMillis()-lStartTime;
        m_lCountRefreshIndicesCall++;
        m_lTimeSpentInRefreshIndices += duration;
      }
    }
      
    // Elements are applied in queue order. On IOException the queue is not cleared, so elements
    // already written stay queued and are applied again on the next flush. The error surfaces
    // unchecked as OraclePropertyGraphException.
    try
    {
      // add elements
      for (int idx=0; idx<m_vecElements.size(); idx++)
      {
         
        final OracleElement oe = m_vecElements.get(idx);

        // vertex
        if (oe instanceof OracleVertex)
        {
          if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
          {
            ms_log.debug("flushUpdates: physically add vertex");
            addVertexInternal( (OracleVertex)oe, false );
          }
          else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
          {
            ms_log.debug("flushUpdates: physically add vertex and update indices");
            addVertexInternal( (OracleVertex)oe, true );
          }
          else 
          {             
            ms_log.debug("flushUpdates: physically remove vertex");
            removeVertexInternal((OracleVertex)oe);
          }
        }
        
        // edge
        else
        {
          if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
          {
            ms_log.debug("flushUpdates: physically add edge");
            addEdgeInternal((OracleEdge)oe, false);
          }
          else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
          {
            ms_log.debug("flushUpdates: physically add edge and update indices");
            addEdgeInternal((OracleEdge)oe, true);
          }
          else 
          {             
            ms_log.debug("flushUpdates: physically remove edge");                
            removeEdgeInternal((OracleEdge)oe);
          }
        }

      }
      // clear the batch
      ms_log.debug("flushUpdates: clear updates batch");      
      m_vecElements.clear();      
    }
    catch (IOException ioe)
    {
      ms_log.error("flushUpdates: ioe ", ioe);
      throw new OraclePropertyGraphException(ioe);
    }
    ms_log.debug("flushUpdates: done");
  }
  
  @Override
  public void clearCache()
  {
    ms_log.debug("clearCache: start");
    if (m_edgeCache!=null)
      m_edgeCache.clearCache();

    if (m_vertexCache!=null)
      m_vertexCache.clearCache();
    
    ms_log.debug("clearCache: done");
  }
    
  public void dropIndexTable() throws MasterNotRunningException, IOException
  {
    ms_log.debug("dropIndexTable: start");
    HBaseAdmin admin = null;
    
    try
    {
      admin = new HBaseAdmin(m_conf);
      // The client handle is closed and cleared before the table is disabled and deleted, so it is
      // not used on a dropped table.
      m_htiLucene.close();
      m_htiLucene = null;
      admin.disableTable(getLuceneTabName());
      admin.deleteTable(getLuceneTabName());
      if ( ms_bDebug ) ms_log.debug("dropIndexTable: index table dropped ", getLuceneTabName());
    }
    finally
    {
      if (admin!=null)
        admin.close();
      ms_log.debug("dropIndexTable: done");
    }
  }

  @Override
  public synchronized void clearRepository() 
    throws MasterNotRunningException, IOException
  {
    // The clearing mode comes from Parameters.clearUsingRemoveAll().
    clearRepository(Parameters.getInstance().clearUsingRemoveAll());
  }
  
  /**
   * Clears repository (truncate all tables and rebuild if necessary))
   */
  public synchronized void clearRepository(boolean removeUsingIterators) 
    throws MasterNotRunningException, IOException
  {
    ms_log.debug("clearRepository: start");
    HBaseAdmin admin = null;
    // Compression and encoding are resolved once and reused for every table that has to be
    // recreated.
    final Compression.Algorithm ca = getCompressionAlgorithm( getCompression() );
    final DataBlockEncoding dbe=getDataBlockEncoding();
    
    try
    {
      admin = new HBaseAdmin(m_conf);  
      
      // drop indices
      ms_log.debug("clearRepository: drop all indices");
      // Indices are dropped first. Each cache is cleared after its tables are emptied, and the
      // pending queue is cleared last so queued elements are not written into the emptied tables.
      getOracleIndexManager().dropAllIndices();
      

      // edge secondary index
      ms_log.debug("clearRepository: clear secondary index edge table");
      clearHBaseTable(admin, 
                      getEdgeSndIndexHTable(), 
                      "edge secondary index",
                      getEdgeSndIndexTabName(),
                      ca, dbe,
                      "e", 
                      true,
                      getEdgeSndIndexTableRowKeyLength(),
                      getEdgeSndIndexBlockCacheSize(),
                      getEdgeInitialNumRegions(),
                      m_bNumEIRegionsChanged,
		      removeUsingIterators);

      // edge table
      ms_log.debug("clearRepository: clear edge table");
      clearHBaseTable(admin, 
                      getEdgeHTable(), 
                      "edge index",
                      getEdgeTabName(),
                      ca, dbe,
                      "e", 
                      true,
                      getEdgeTableRowKeyLength(),
                      getEdgeBlockCacheSize(),
                      getEdgeInitialNumRegions(),
                      m_bNumVIRegionsChanged,
		      removeUsingIterators);
      if (m_edgeCache!=null)
        m_edgeCache.clearCache();
      
      // vertex secondary index
      ms_log.debug("clearRepository: clear secondary index vertex table");      
      clearHBaseTable(admin, 
                      getVertexSndIndexHTable(), 
                      "vertex secondary index",
                      getVertexSndIndexTabName(),
                      ca, dbe,
                      "v", 
                      false,
                      getVertexSndIndexTableRowKeyLength(),
                      getVertexSndIndexBlockCacheSize(),
                      getVertexInitialNumRegions(),
                      m_bNumGERegionsChanged,
		      removeUsingIterators);
      // vertex table
      ms_log.debug("clearRepository: clear vertex table");
      clearHBaseTable(admin, 
                      getVertexHTable(), 
                      "vertex",
                      getVertexTabName(),
                      ca, dbe,
                      "v", 
                      true,
                      getVertexTableRowKeyLength(),
                      getVertexBlockCacheSize(),
                      getVertexInitialNumRegions(),
                      m_bNumEIRegionsChanged,
		      removeUsingIterators);
      if (m_vertexCache!=null)
        m_vertexCache.clearCache();     

      // clear queue
      if (m_vecElements!=null)
        m_vecElements.clear();      
    }
    finally
    {
      if (admin!=null)
        admin.close();
      ms_log.debug("clearRepository: done");
    }
  }

  /**
   * Clear hbase table either by re-create it or use remove all
   */
  private void clearHBaseTable(HBaseAdmin admin, 
                               HTableInterface hti, 
                               String tableType,
                               String szTableName,
                               Compression.Algorithm ca,
                               DataBlockEncoding dbe, 
                               String szColFamily,
                               boolean splitTable,
                               int rowKeySize,
                               int blockSize,
                               int initialRegions,
                               boolean bRegionsChanged,
			       boolean removeUsingIterators) throws MasterNotRunningException, IOException
  {
    // removeUsingIterators forces row-by-row deletion regardless of setting changes or table size.
    if (removeUsingIterators)
    {
      if ( ms_bDebug ) ms_log.debug("clearHTable: clear table "+szTableName,
                                  " using removeAllRows");
      removeAllRows(hti);
    }
    else
    {
      // check if we can do a truncate
      if ( !bRegionsChanged && !m_bDataBlockEncodingChanged && !m_bCompressionChanged && !tableExceedsThreshold(hti))
      {
	if ( ms_bDebug ) ms_log.debug("clearHTable: clear table "+szTableName,
				      " using removeAllRows");
	removeAllRows(hti);
      }
      else
      {
	// drop table entry
	if ( ms_bDebug ) ms_log.debug("clearHTable: drop table ", szTableName);
	if (existsHBaseTable(admin, szTableName))
	{
	  try 
	  {
	    // HBase only deletes disabled tables. An already disabled table throws
	    // TableNotEnabledException, which is ignored here.
	    admin.disableTable(szTableName);      
	  }
	  catch (TableNotEnabledException tnee)
	  {
	    ms_log.debug("clearHTable: table not enabled to begin with, carry on");
	  }
	  admin.deleteTable(szTableName);
	}
	
	// re-create tables
	if ( ms_bDebug ) ms_log.debug("clearRepository: re create table ", szTableName);      
	createHBaseTable(admin, 
			 tableType, 
			 szTableName, 
			 ca,
			 dbe,
			 szColFamily, 
			 splitTable, 
			 rowKeySize,
			 blockSize,
			 initialRegions);
	
	bRegionsChanged = false;
      }
    }
  }

  private boolean tableExceedsThreshold(HTableInterface hti)
  {
    ResultScanner rs = null;
    long lCount = 0l;
    try
    {
      Scan scan = new Scan();
      scan.setCaching(getScanCachingSize());
      rs = hti.getScanner(scan);
      // Counting stops one row past the threshold, e.g. with a threshold of 1000 it returns true
      // on the 1001st row and scans at most 1001 rows. An empty table returns false.
      while (rs.next()!=null)
      {
	lCount++;
	if (lCount > getTableRemovalThreshold())
        {
	  ms_log.debug("tableExceedsThreshold: table size exceeds threshold");          
          return true;
        }
      }
      ms_log.debug("tableExceedsThreshold: table size does not exceeds threshold");              
      return false;
    }
    catch (IOException ioe)
    {
      ms_log.debug("tableExceedsThreshold: exception found, return true. Exception is ", ioe);              
      return true;
    }                  
    finally
    {
      // Runs on every return path, including the early one inside the loop.
      ms_log.debug("tableExceedsThreshold: quietly close result scanner");
      OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
    }
  }
  
  private long getTableRemovalThreshold()
  {
    return Parameters.getInstance().getTableRemovalThreshold();
  }

}

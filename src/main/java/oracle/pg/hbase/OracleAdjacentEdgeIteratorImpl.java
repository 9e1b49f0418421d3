/*
 * Turns the adjacency cells of a vertex row into OracleEdge objects, one per cell, taking the edge
 * ID from the qualifier, the label from the cell value and the two end vertex IDs from the row key
 * and qualifier. The optimization flag decides how far next() goes: a shared empty edge, an edge
 * with only its ID, ID plus label, ID plus end vertices, or the full partial edge. Objects come
 * from the getInstance factories, and the skip-store-to-cache setting is forwarded to each
 * creating call.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 
 * OracleAdjacentEdgeIteratorImpl (not part of the public API)
 * 
 * Iterator returned from getEdges method of a vertex
 * 
 */
public class OracleAdjacentEdgeIteratorImpl implements Iterator<Edge>, MesgConsts
{

  static SimpleLog                  ms_log  = SimpleLog.getLog(OracleAdjacentEdgeIteratorImpl.class);

  /**
   * Position of the next cell to hand out; it only grows, so the iterator is single-pass.
   */
  protected List<Cell>              m_lCells = null;
  protected int                     m_iLCellsIdx = 0;
  protected OraclePropertyGraph     m_opg;
  /**
   * Forwarded as the last argument to each getInstance call in next() that takes it; defaults to
   * false.
   */
  protected boolean                 m_bSkipStoreToCache = false;

  private OraclePropertyGraphBase.OptimizationFlag m_optFlag     = null;

  /**
   * One shared instance returned for DO_NOT_CREATE_OBJECT, so callers in that mode get the same
   * object for every cell.
   */
  private OracleEdge                EMPTY_EDGE    = OracleEdge.getEmptyInstance();

  @Override
  public OracleEdge next()
  {

    OracleEdge oe = null;
    
    if (!hasNext()) {
      ms_log.debug("next: no more elements found, return null");
      throw new NoSuchElementException("no element in this iterator to be consumed");
    }
    
    Cell cell = m_lCells.get(m_iLCellsIdx);
    // The index advances before any flag check, so each successful call consumes one cell, even
    // when it returns the shared empty edge.
    m_iLCellsIdx++;

    if (m_optFlag != null
    && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT))
      return EMPTY_EDGE;
      

    byte[] baKey = CellUtil.cloneQualifier(cell);

    ms_log.debug("next: get edge ID");
    // qualifier layout: 1 prefix byte, 8 bytes neighbor vertex ID, 8 bytes edge ID
    long lEID = Bytes.toLong(baKey, 9) ;
    // an edge that the cache held before this scan keeps loading its properties on use
    boolean bCached = m_optFlag != null && OracleEdge.getInstance(m_opg, lEID, false) != null;

    // The cache probe above must run before this creating lookup; if the order were reversed, the
    // edge would always look cached and never be marked as built under an optimization flag.
    if (m_optFlag != null
        && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID))
    {
      
      oe = OracleEdge.getInstance(m_opg, lEID, true, getSkipStoreToCache());
      if (!bCached)
        oe.setCreatedWithOptFlag(true);
      return oe;
    }

    ms_log.debug("next: get edge label");
    String szEdgeLabel = null;
    byte[] baValue = CellUtil.cloneValue(cell);
    // The cell value is the label text; the NULL_LBL sentinel stands for an edge without a label
    // and becomes null.
    if (!OracleEdge.NULL_LBL.equals(Bytes.toString(baValue)))
      szEdgeLabel = Bytes.toString(baValue);
    else
      ms_log.debug("next: null label");


    if (m_optFlag != null
        && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID))
    {
      oe = OracleEdge.getInstance(m_opg, lEID, szEdgeLabel, true, getSkipStoreToCache());
      if (!bCached)
        oe.setCreatedWithOptFlag(true);
      return oe;
    }


    long lOID, lIID;
    // For an 'o' cell the row belongs to the out vertex and the qualifier names the in vertex;
    // otherwise the roles swap. The row's vertex ID is read after the salt, e.g. a row of 8 salt
    // bytes followed by the long 42 gives 42.
    if (baKey[0] == OraclePropertyGraph.ms_baVerONbrColPreAttr[0])
    {
      ms_log.debug("next: get OUT vertex id");
      lOID = Bytes.toLong(CellUtil.cloneRow(cell)
          , OraclePropertyGraph.getSaltSize());
      lIID = Bytes.toLong(baKey, 1);
    }
    else
    {
      ms_log.debug("next: get IN vertex id");
      lOID = Bytes.toLong(baKey, 1);
      lIID = Bytes.toLong(CellUtil.cloneRow(cell)
          , OraclePropertyGraph.getSaltSize());
    }

    // an end vertex that the cache held before this scan keeps loading its properties under the
    // optimization flags below
    boolean bInCached = m_optFlag != null && OracleVertex.getInstance(m_opg, lIID, false) != null;
    boolean bOutCached = m_optFlag != null && OracleVertex.getInstance(m_opg, lOID, false) != null;
    ms_log.debug("next: get IN vertex instance");
    // Both end vertices are marked partial, since only their IDs are known from this cell.
    OracleVertex  inVertex = OracleVertex.getInstance(m_opg, lIID, true
        , getSkipStoreToCache());
    inVertex.setPartial(true);

    ms_log.debug("next: get OUT vertex instance");
    OracleVertex  outVertex = OracleVertex.getInstance(m_opg, lOID, true
        , getSkipStoreToCache());
    outVertex.setPartial(true);

    if (m_optFlag != null
        && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID))
    {
      if (!bOutCached)
        outVertex.setCreatedWithOptFlag(true);
      if (!bInCached)
        inVertex.setCreatedWithOptFlag(true);
      oe = OracleEdge.getInstance(m_opg
          , outVertex
          , inVertex
          , lEID
          , true
          , getSkipStoreToCache());
       if (!bCached)
         oe.setCreatedWithOptFlag(true);
       return oe;

    }

    if (m_optFlag != null
        && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID))
    {
      if (!bOutCached)
        outVertex.setCreatedWithOptFlag(true);
      if (!bInCached)
        inVertex.setCreatedWithOptFlag(true);
      oe = OracleEdge.getInstance(m_opg
          , outVertex
          , inVertex
          , szEdgeLabel
          , lEID
          , true
          , getSkipStoreToCache());
      if (!bCached)
        oe.setCreatedWithOptFlag(true);
      return oe;
    }

    // With no flag, or a flag not handled above, the full edge is built from its ID, label and end
    // vertices and marked partial; it is not flagged as built under an optimization.
    ms_log.debug("next: get edge instance");
    oe = OracleEdge.getInstance(m_opg, outVertex, inVertex, szEdgeLabel, lEID, true, getSkipStoreToCache());
    oe.setPartial(true);

    return oe;

  }
  

  OracleAdjacentEdgeIteratorImpl(OraclePropertyGraph opg
      , List<Cell> lCells, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("OracleAdjacentEdgeIteratorImpl: constructor");
    m_opg   = opg;
    m_lCells = lCells;
    m_iLCellsIdx = 0;
    this.m_optFlag = flag;
  }
  @Override
  public boolean hasNext()
  {
    // A null or empty cell list means there are no edges.
    if(m_lCells == null || m_lCells.size() == 0){
      ms_log.debug("hasNext: key/value list is null or empty, return false");
      return false;
    }
    
    if(m_iLCellsIdx < m_lCells.size()) return true;
    
    ms_log.debug("hasNext: no more elements found, return false");
    return false;
  }
  
  protected boolean getSkipStoreToCache() {
    return m_bSkipStoreToCache;
  }

  /**
   * Must be called before iterating to affect the objects that next() creates.
   */
  protected void setSkipStoreToCache(boolean skipStoreToCache) {
    if(ms_log.isDebugEnabled())
      ms_log.debug("setSkipStoreToCache: new value " + skipStoreToCache);
    m_bSkipStoreToCache = skipStoreToCache;
  }
  
  /**
   * Removal is not supported; this call always throws.
   */
  @Override
  public void remove()
  {
    Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
    throw new UnsupportedOperationException(msg.toString());
  }

}

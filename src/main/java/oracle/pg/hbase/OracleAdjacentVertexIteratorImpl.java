/*
 * Walks a list of HBase cells whose column qualifiers encode neighbor vertex IDs and hands each
 * one out as an OracleVertex through the Iterator protocol. A single index into the list is the
 * only cursor: hasNext compares it with the list size, and next reads the cell there and then
 * advances it. The optimization flag chosen at construction decides whether next returns a shared
 * empty vertex or a graph vertex marked partial.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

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

public class OracleAdjacentVertexIteratorImpl implements Iterator<Vertex>, MesgConsts {
  static SimpleLog ms_log = SimpleLog.getLog(OracleAdjacentVertexIteratorImpl.class);

  protected List<Cell> m_lCells = null;
  protected int m_iLCellsIdx = 0;
  protected OraclePropertyGraph m_opg;
  protected boolean m_bSkipStoreToCache = true;
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;
  /**
   * Shared placeholder that next returns for every cell under DO_NOT_CREATE_OBJECT, so that flag
   * yields the same object at each position.
   */
  private OracleVertex EMPTY_VERTEX = OracleVertex.getEmptyInstance();

  OracleAdjacentVertexIteratorImpl(OraclePropertyGraph opg, List<Cell> lCells, OraclePropertyGraphBase.OptimizationFlag flag) {
    ms_log.debug("OracleAdjacentVertexIteratorImpl: constructor");

    m_opg = opg;
    m_lCells = lCells;
    m_optFlag = flag;
  }

  public boolean hasNext() {
    // A null list is treated like an empty one, so the iterator simply reports no elements.
    if (m_lCells == null || m_lCells.size() == 0) {
      ms_log.debug("hasNext: key/value list is null or empty, return false");
      return false;
    }

    if (m_iLCellsIdx >= m_lCells.size()) {
      ms_log.debug("hasNext: no more elements found, return false");
      return false;
    }

    return true;
  }

  public OracleVertex next() {
    long lID;

    if (hasNext() == false) {
      ms_log.debug("next: no more elements found, return null");
      throw new NoSuchElementException("no element in this iterator to be consumed");
    }

    Cell cell = m_lCells.get(m_iLCellsIdx);
    // The index advances before the flag check, so the placeholder path still consumes one cell
    // per call.
    m_iLCellsIdx++;

    if (m_optFlag != null && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT))
      return EMPTY_VERTEX; // just use one global empty vertex for this scenario

    byte[] baKey = CellUtil.cloneQualifier(cell);
    // Byte 0 of the qualifier is skipped and the next eight bytes are read as a big-endian long,
    // e.g. a nine-byte qualifier ending in 00 00 00 00 00 00 00 2A gives ID 42.
    lID = Bytes.toLong(baKey, 1);

    if (ms_log.isDebugEnabled())
      ms_log.debug("next: get vertex instance for VID", lID);

    // a vertex that the cache held before this scan keeps loading its properties on use
    boolean bCached = m_optFlag != null && OracleVertex.getInstance(m_opg, lID, false) != null;
    OracleVertex ov = OracleVertex.getInstance(m_opg, lID, true, getSkipStoreToCache());
    // Only a vertex absent from the cache before this call gets the JUST_VERTEX_ID mark.
    if (!bCached && m_optFlag != null && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID))
      ov.setCreatedWithOptFlag(true);

    ov.setPartial(true);

    return ov;
  }

  protected boolean getSkipStoreToCache() {
    return m_bSkipStoreToCache;
  }

  protected void setSkipStoreToCache(boolean skipStoreToCache) {
    if (ms_log.isDebugEnabled())
      ms_log.debug("setSkipStoreToCache: new value " + skipStoreToCache);

    m_bSkipStoreToCache = skipStoreToCache;
  }

  public void remove() {
    Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
    throw new UnsupportedOperationException(msg.toString());
  }
}

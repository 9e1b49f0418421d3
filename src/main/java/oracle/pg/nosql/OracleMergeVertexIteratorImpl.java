/*
 * Merges two streams of index key pairs, one keyed by the DVID column and one by the SVID column,
 * into one sequence of vertices. The iterator holds one look-ahead key pair from each stream.
 * moveCursor puts the smaller long ID into m_lVID and advances the stream that supplied it. next
 * then loads that vertex from the graph and moves the cursor again. Ascending inputs give
 * ascending output.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;

import oracle.kv.table.KeyPair;
import oracle.pg.common.SimpleLog;

class OracleMergeVertexIteratorImpl extends OracleElementIteratorImpl implements Iterator<Vertex>
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleMergeVertexIteratorImpl.class);
  
  protected Iterator<KeyPair> m_iterDVID = null;
  protected Iterator<KeyPair> m_iterSVID = null;
  private String m_szColNameDVID;
  private String m_szColNameSVID;
  
  boolean iterHasNext(Iterator<KeyPair> ti)
  {
    if (null==ti)
      return false;
    else
      return ti.hasNext();
  }
  
  /**
   * A null iterator and an exhausted one both return null, and the merge treats null as that side
   * being finished.
   */
  KeyPair iterNextElement(Iterator<KeyPair> ti)
  {
    if (null==ti)
      return (KeyPair)null;
    else if (ti.hasNext())
      return ti.next();
    else
      return null;      
  }

  @Override
  protected boolean hasNextInternal()
  {
    return m_bHasNext;
  }
  
  /**
   * The vertex for the ID chosen by the previous moveCursor is fetched first; the finally block
   * then picks the following ID, keeping the cursor one step ahead of the caller.
   */
  public OracleVertex next()
  {
    try
    {
      return m_opg.getVertex(m_lVID);
    }
    finally
    {
      moveCursor();
    }
  }
  
  OracleMergeVertexIteratorImpl(OraclePropertyGraph opg, 
                                Iterator<KeyPair> iterDVID,
                                String szDVIDColName,
                                Iterator<KeyPair> iterSVID, 
                                String szSVIDColName)
  {
    ms_log.debug("OracleMergeVertexIteratorImpl: constructor");
    m_opg = opg;
    m_iterDVID  = iterDVID;
    m_iterSVID  = iterSVID;
    m_table     = m_opg.getVertexNoSQLTab();
    
    m_kpDVID = iterNextElement(m_iterDVID);
    m_kpSVID = iterNextElement(m_iterSVID);
    
    m_szColNameDVID = szDVIDColName;
    m_szColNameSVID = szSVIDColName;
    // The column names must already be set here, because isDVIDLessOrEq reads them to pull IDs
    // from the index keys; this call leaves the first ID ready.
    moveCursor();
  }
  
  /**
   * Stores the smaller ID in m_lVID and writes the side to advance into sbFlag; equal IDs give
   * BOTH, so an ID in both streams is returned once. Example: DVID 3,5 and SVID 3,4 yield 3
   * (BOTH), 4 (svid), then 5 (dvid) after SVID runs out.
   */
  private boolean isDVIDLessOrEq(KeyPair kpDVID, 
                                 KeyPair kpSVID,
                                 StringBuilder sbFlag)
  {
    if (null == kpDVID)
    {
      m_lVID = kpSVID.getIndexKey().get(m_szColNameSVID).asLong().get();
      sbFlag.append("svid");
      return false;
    }
    if (null == kpSVID)
    {
      m_lVID = kpDVID.getIndexKey().get(m_szColNameDVID).asLong().get();
      sbFlag.append("dvid");
      return true;
    }
   
    long lDVID = kpDVID.getIndexKey().get(m_szColNameDVID).asLong().get();
    long lSVID = kpSVID.getIndexKey().get(m_szColNameSVID).asLong().get();
    if (lDVID == lSVID)
    {
      m_lVID             = lDVID;  
      sbFlag.append("BOTH");
      return true;
    }
    else if (lDVID < lSVID)
    {  
      m_lVID             = lDVID;  
      sbFlag.append("dvid");
      return true;
    }
    else
    {    
      m_lVID             = lSVID;  
      sbFlag.append("svid");
      return false;
    }
  }
  
  private void advance(String szFlag)
  {
    if ("svid".equals(szFlag))
      m_kpSVID = iterNextElement(m_iterSVID);
    else if   ("dvid".equals(szFlag))
      m_kpDVID = iterNextElement(m_iterDVID);
    else if   ("BOTH".equals(szFlag))
    {
      m_kpSVID = iterNextElement(m_iterSVID);
      m_kpDVID = iterNextElement(m_iterDVID);
    }
    else
      throw new OraclePropertyGraphException("advance: flag MUST be svid, dvid, or BOTH");
  }
  
  private boolean m_bHasNext = false;
  
  @Override
  protected void moveCursor()
  {
    // Past this check at least one head is non-null, which isDVIDLessOrEq relies on when it reads
    // the other side's ID.
    if (null == m_kpDVID && null== m_kpSVID)
    {
      m_bHasNext = false;
      return;
    }
    
    StringBuilder sbFlag = new StringBuilder();
    
    if (isDVIDLessOrEq(m_kpDVID, m_kpSVID, sbFlag))
      m_kpCurr = m_kpDVID;
    else
      m_kpCurr = m_kpSVID;
    
    if (null == m_kpCurr)
      m_bHasNext = false;
    else
      m_bHasNext = true;
    
    advance(sbFlag.toString());
  }
  
  KeyPair m_kpDVID = null;
  KeyPair m_kpSVID = null;
  KeyPair m_kpCurr = null;
  KeyPair m_kpPrev = null;
  long    m_lVID   = 0;
}

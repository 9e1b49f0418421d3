/*
 * Wraps two index-key scans in one Blueprints vertex Iterable. Each table iterator is wrapped in
 * an OracleUniqKPIterator with its ID column name. Both wrapped iterators go to a single
 * OracleMergeVertexIteratorImpl, which the constructor builds once.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Vertex;

import oracle.kv.table.KeyPair;
import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

class OracleMergeVertexIterableImpl implements Iterable<Vertex>
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleMergeVertexIterableImpl.class);
  private OracleMergeVertexIteratorImpl m_iterator = null;
  private OraclePropertyGraph           m_opg      = null;
  
  OracleMergeVertexIterableImpl(OraclePropertyGraph opg,
                                TableIterator<KeyPair> tableIterDVID,
                                String szDVIDColName,  
                                TableIterator<KeyPair> tableIterSVID,
                                String szSVIDColName)
  {
    ms_log.debug("OracleMergeVertexIterableImpl: constructor");
    m_opg       = opg;
    m_iterator  = new OracleMergeVertexIteratorImpl(m_opg, 
                                                    new OracleUniqKPIterator(tableIterDVID, szDVIDColName),
                                                    szDVIDColName,
                                                    new OracleUniqKPIterator(tableIterSVID, szSVIDColName),
                                                    szSVIDColName);
  }
  
  /**
   * Returns the same iterator object on every call, so a second for-each over this Iterable
   * resumes where the previous one stopped instead of starting over.
   */
  public OracleMergeVertexIteratorImpl iterator()
  {
    ms_log.debug("iterator: return iterator");
    return m_iterator;
  }
}

/*
 * Turns rows of a vertex table scan into vertices. The id comes from each row's vid column, and
 * unless an optimization flag cuts the work short, the kvs map is copied into properties and the
 * label. Cursor state, timeout handling and the table iterator come from the inherited element
 * iterator, and next calls moveCursor after each row to advance. A count of returned vertices
 * drives optional progress logging every 100000 vertices.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.kv.table.MapValue;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleVertexIteratorImpl
       extends OracleElementIteratorImpl
       implements Iterator<Vertex> {

  static SimpleLog     ms_log       = SimpleLog.getLog(OracleVertexIteratorImpl.class);
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;

  /**
   * One shared placeholder is returned for every row under DO_NOT_CREATE_OBJECT, so each such call
   * yields the same object.
   */
  private static OracleVertex EMPTY_VERTEX = OracleVertex.getEmptyInstance();


  long m_lCount =0;

  /**
   * Both times are taken at construction. m_lPrevTime is reset after each progress report so the
   * next report times only its own batch.
   */
  long m_lStartTime = System.currentTimeMillis();

  long m_lPrevTime = System.currentTimeMillis();

  @Override
  public OracleVertex next()
  {
    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("next: start");
    // Calling next without a preceding hasNext still goes through hasNext first, so an empty scan
    // throws NoSuchElementException.
    if (bNextInvoked == false) {
      ms_log.debug("next: invoke hasNext because bNextInovked is false");
      boolean b = hasNext();
      if (b == false) {
        throw new NoSuchElementException(
            "No element in this iterator to be consumed");
      }
    }
    OracleVertex ov = null;
    try {
      boolean bReuse = false;
      boolean bObjInfoComplete = false;
      // When the scan is already exhausted, no row is read and ov stays null. Null is returned
      // after the timeout check and the counters.
      if (bNextExhausted == false) {

        if (m_optFlag != null
            && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT)) {

          if (ms_log.isDebugEnabled()) {
            ms_log.debug("next: OptimizationFlag = DO_NOT_CREATE_OBJECT ");
          }
          // This early return, like the JUST_VERTEX_ID one, skips the timeout check and both
          // counters below.
          moveCursor();
          return EMPTY_VERTEX;
        }

        Long lVID = m_rowCurrent.get("vid")
            .asLong().get();

        // a vertex that the cache held before this scan keeps loading its properties on use
        boolean bCached = m_optFlag != null && OracleVertex.getInstance(m_opg, lVID, false) != null;
        ov = OracleVertex.getInstance(m_opg, lVID, true,
            this.getSkipStoreToCache());

        if (m_optFlag != null
            && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID)) {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("next: OptimizationFlag = JUST_VERTEX_ID ");
          }
          moveCursor();
          if (!bCached)
            ov.setCreatedWithOptFlag(true);

          // The vertex is returned with only its id; no kvs entries are copied into it.
          return (ov);

        }
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("next: OptimizationFlag = NULL ");
        }

        MapValue mv = m_rowCurrent.get("kvs").asMap();

        if (mv != null) {

          int iKVSize = mv.size();
          if (iKVSize != 0) {

            String[] saKeys = new String[iKVSize];
            String[] saValues = new String[iKVSize];
            OraclePropertyGraph.decodeKVS(mv, saKeys, saValues);
            // Each saKeys[idx] is paired with saValues[idx] as decodeKVS filled them, and each
            // value is decoded by the graph before use.
            for (int idx = 0; idx < iKVSize; idx++) {
              String szKey = saKeys[idx];
              Object objVal = m_opg.decodeObject(saValues[idx]);

              boolean skipQueue = true;
              boolean skipLucene = true;

              // The _vertexLabel entry sets the label instead of a property, falling back to
              // "vertex" when its decoded value is null.
              if (!szKey.equals("_vertexLabel")) {
                ov.setProperty(szKey, objVal, skipQueue);
              }
              else {
                if (objVal != null) {
                  ov.setLabel((String) objVal, skipQueue, skipLucene);
                }
                else {
                  ov.setLabel("vertex",
                      skipQueue, skipLucene);
                }

              }
            }
          }
        }
        
        if (ms_log.isDebugEnabled())
          ms_log.debug("next: ov ", ov.getId());
        
        moveCursor();
        
      }
      
      // With a graceful timeout, the result is only recorded in m_bTimedOut. Otherwise
      // checkQueryExecutionTimeOut is called.
      if (m_gracefulTimeout) {
        m_bTimedOut = checkGracefulTimeout();
      }
      else
        checkQueryExecutionTimeOut();
    }
    catch (Exception sqle) {

      ms_log.debug("next: Exception ", sqle);

      // The table iterator is closed and dropped first, and a failure while closing is ignored so
      // that the original exception is the one handled.
      try {
        safeCloseAndDeregisterIfNeeded(m_tableIter);
        m_tableIter = null;
      }
      catch (Exception e) {
      }
      
      // An IOException is treated as a query timeout. With a graceful timeout, the vertex built so
      // far (possibly null) is counted and returned instead of raising.
      if (sqle instanceof IOException) {
        m_bHitTimeoutAlready = true;
        ms_log.debug("next: Query timeout exception(1013)");
        if (m_gracefulTimeout) {
          m_lNextCallCount++;
          return ov;
        }
      }
      else
        ms_log.debug("next: exception ", sqle);

      throw new OraclePropertyGraphException(sqle);
    }

    m_lNextCallCount++;

    m_lCount++;

    // With progress on, the report at m_lCount 200000 shows the ms since the report at 100000 and
    // the ms since construction.
    if (
        Parameters.getInstance().showProgress() && m_lCount % 100000 == 0)
    {
      ms_log.info(Thread.currentThread().getName()
          + " next: progress to "
           + m_lCount + " in (ms) "
          + (System.currentTimeMillis() - m_lPrevTime) + ", after (ms) "
          + ( System.currentTimeMillis() - m_lStartTime  ));

      m_lPrevTime = System.currentTimeMillis();

    }

    if (ms_log.isDebugEnabled())
      ms_log.debug(
          "next: m_lNextCallCount "
            , Long.toString(m_lNextCallCount));
    return ov;
  }

  OracleVertexIteratorImpl(
      OraclePropertyGraph      opg,
      TableIterator<Row>       tableIter
                          )
  {
    this(opg, tableIter, opg.getDefaultVertexOptFlag());
  }

  OracleVertexIteratorImpl(
      OraclePropertyGraph      opg,
      TableIterator<Row>       tableIter,
      OraclePropertyGraphBase.OptimizationFlag optFlag )
  {


    ms_log.debug("OracleVertexIteratorImpl: constructor");

    m_opg = opg;

    m_tableIter = tableIter;

    // The vertex table comes from the graph, not the caller. Both cursor flags start false, so the
    // first next call goes through hasNext.
    m_table = m_opg.getVertexNoSQLTab();

    m_optFlag = optFlag;

    bNextInvoked = false;

    bNextExhausted = false;
  }
 
  
}

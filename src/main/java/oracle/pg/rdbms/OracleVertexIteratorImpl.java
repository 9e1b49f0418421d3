/*
 * Builds vertices from result-set rows in which column 1 is the vertex id, column 2 the label,
 * column 3 a property key and column 4 its value. next merges consecutive rows with the same id
 * into one vertex and stops at the first row with a different id, which stays current for the next
 * call. The optimization flag can short-circuit this: DO_NOT_CREATE_OBJECT returns one shared
 * empty vertex per row, and JUST_VERTEX_ID returns a partial vertex built from the id alone.
 * Cursor state, moveCursor and the timeout checks come from OracleElementIteratorImpl. On an error
 * the result set is closed, and SQL error 1013 is handled as a query timeout.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Vertex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleVertexIteratorImpl extends OracleElementIteratorImpl implements Iterator<Vertex>
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleVertexIteratorImpl.class);

  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;
  
  /**
   * The same empty instance is returned for every row under DO_NOT_CREATE_OBJECT, so callers must
   * not change it or treat the results as separate vertices.
   */
  private OracleVertex EMPTY_VERTEX = OracleVertex.getEmptyInstance();
 
  @Override
  public OracleVertex next()
  {
    if (ms_log.isDebugEnabled() &&
        Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("next: start");
    
    // If the caller skipped hasNext, call it here so the cursor is on a row, and throw when there
    // is none.
    if (bNextInvoked == false)
    {
      ms_log.debug("next: invoke hasNext because bNextInovked is false");
      boolean b = this.hasNext();
      
      if (b == false)
        throw new NoSuchElementException ("No element in this iterator to be consumed");
    }

    /*
     * Rows arrive sorted by vertex ID, so consecutive rows with the same ID
     * are merged into a single OracleVertex instance that collects all of
     * its key/value properties.
     */
    
    OracleVertex ov = null;
    try
    {
      boolean bReuse = false;
      boolean bObjInfoComplete = false;
      OracleVertex v = null;
      // Id of the vertex being assembled in this call, used to spot the row where the next vertex
      // begins.
      long lPreviousID = 0l;
      OracleVertex vPrevious=null;
      
      // Each pass consumes one row through moveCursor at the end of the loop, except for the pass
      // that breaks on a new id.
      while (bNextExhausted == false)
      {
        Long lVID = rs.getLong (1);
 
        if (m_optFlag != null &&
            m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT))
        {
          moveCursor();  
          return EMPTY_VERTEX;
        }
        else if (m_optFlag != null &&
                 m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID))
        {  
          moveCursor();
          v  = OracleVertex.getInstance(m_opg, lVID, true, getSkipStoreToCache());
          v.setCreatedWithOptFlag (true);
          // only the id is read: the properties are loaded when they are asked for
          v.setPartial (true);
          return v;
        }
        else if (vPrevious != null && lVID == lPreviousID)
        {
          ms_log.debug("next: the same Vertex. reuse");
          ov = vPrevious;
          bReuse = true;
        }
        else
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("next: a different Vertex. ", lVID);
          
          // vPrevious is null only on the first row of this call, so the label is read once for
          // each vertex.
          if (vPrevious == null)
          {
            // start of a new vertex
            String szLabel = rs.getString (2);
            ov = OracleVertex.getInstance(m_opg, lVID, true, getSkipStoreToCache(), szLabel);
            lPreviousID = lVID.longValue();
            bReuse = false;
          }
          else
          {
            // Leave without moveCursor so that this row with a new id remains current for the next
            // call.
            break;
          }  
        }

        vPrevious = ov;

        String szKey = rs.getString (3);
        Object  val  = OraclePropertyGraph.readObjFromResultSet (rs, 4, m_opg.getTreatTimestampTzAsStr());

        // A row whose value is null adds no property, but the vertex is still created and
        // returned.
        if (val != null)
          ov.setProperty (szKey, val,
                          true,  // bUseCurrency,
                          true   // bFetchFromServer
                          );
     
        if (ms_log.isDebugEnabled())
          ms_log.debug("next: ov ", ov.getId());

        moveCursor(); 
      }
 
      // The timeout is checked only after a full vertex has been assembled. In graceful mode the
      // result is recorded instead of thrown.
      if (m_gracefulTimeout == true)
      {
        m_bTimedOut = checkGracefulTimeout();
      }
      else
      {
        checkQueryExecutionTimeOut();    
      }
    } 
	catch (Exception sqle)
    {
      ms_log.debug("next: SQLException ", sqle);

      try
      {
        // The result set is closed and cleared on any failure, so this iterator cannot read
        // further rows.
        safeCloseAndDeregisterIfNeeded(rs);
        rs = null;
      } 
      catch (Exception e) {}  // just ignore
      
      if (sqle instanceof SQLException)
      {
        if (((SQLException)sqle).getErrorCode() == 1013)
        {
          m_bHitTimeoutAlready = true;
          ms_log.debug("next: Query timeout exception(1013)");
          
          // With graceful timeout the vertex built so far is returned, which can be null or can
          // hold only the properties read before the error.
          if (m_gracefulTimeout == true)
          {
            m_lNextCallCount++;
            return ov;            
          }            
        }  
      }
      else
      {
        ms_log.debug("next: exception ", sqle);
      }
      // Every other failure, including a 1013 error when graceful timeout is off, is rethrown
      // wrapped.
      throw new OraclePropertyGraphException (sqle);
    }

    // Counts vertices returned normally. The graceful-timeout return also increments it.
    m_lNextCallCount++;
    
    if (ms_log.isDebugEnabled())
      ms_log.debug("next: m_lNextCallCount ", Long.toString(m_lNextCallCount));
    
    return ov;
  }
  
  /**
   * No rows are read here, so the first row is fetched by the first hasNext or next call.
   */
  OracleVertexIteratorImpl(OraclePropertyGraph opg, ResultSet resultSet, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    this.ms_log.debug("OracleVertexIteratorImpl: constructor");
    this.m_opg = null;
    this.rs   = null;
    this.m_optFlag = null;
    this.m_opg = opg;
    this.rs   = resultSet;
    this.m_optFlag = optFlag;

    this.bNextInvoked                   = false;
    this.bNextExhausted                 = false;
  }

  OracleVertexIteratorImpl(OraclePropertyGraph opg, ResultSet resultSet, OraclePropertyGraphBase.OptimizationFlag optFlag, int queryFetchSize)
  throws SQLException
  {
    this.ms_log.debug("OracleVertexIteratorImpl: constructor");
    this.m_opg = null;
    this.rs    = null;
    this.m_optFlag = null;

    this.m_opg = opg;
    this.rs    = resultSet;
    this.m_optFlag = optFlag;

    // The fetch size is applied before any row is read.
    this.setQueryFetchSize(queryFetchSize);

    this.bNextInvoked                   = false;
    this.bNextExhausted                 = false;
  }

  OracleVertexIteratorImpl(OraclePropertyGraph opg, ResultSet resultSet, OraclePropertyGraphBase.OptimizationFlag optFlag,
                           int queryFetchSize, boolean bSkipStoreToCache)
  throws SQLException
  {
    this.ms_log.debug("OracleVertexIteratorImpl: constructor");
    this.m_opg = null;
    this.rs    = null;
    this.m_optFlag = null;

    this.m_opg = opg;
    this.rs   = resultSet;
    this.m_optFlag = optFlag;

    this.setQueryFetchSize(queryFetchSize);
    // Every vertex this iterator creates receives this flag through getSkipStoreToCache.
    this.setSkipStoreToCache (bSkipStoreToCache);

    this.bNextInvoked                   = false;
    this.bNextExhausted                 = false;
  }

}

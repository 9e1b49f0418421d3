/*
 * Iterates over vertices named by a batch of HBase secondary-index results. Each cell's qualifier
 * is read as a long vertex id, and the vertex is fetched from the graph and refreshed. It is kept
 * only when its property m_szKey passes OraclePropertyGraphUtilsBase.compareValueObjects against
 * m_value, or always when m_value is null. moveCursor walks the cells of the current Result, then
 * loads the next non-empty Result, and leaves the match in m_vertexCurrent, or null at the end.
 * bNextInvoked marks the cursor as positioned: hasNextInternal moves it only when unset, and next
 * hands out the prefetched vertex and then moves again.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class OracleSndIndexVertexIteratorImpl extends OracleCommonIteratorImpl implements
    Iterator<Vertex>
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleSndIndexVertexIteratorImpl.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Cells of the Result being walked; null before the first load and after each Result is used up.
   */
  private List<Cell> m_lCells = null;
  /**
   * Index of the next cell in m_lCells to examine.
   */
  private int        m_iLCellsIdx = 0;
  /**
   * Index-lookup results given at construction; a null array gives an empty iterator.
   */
  private Result  []     m_lResults = null;

  /**
   * Index of the next entry of m_lResults to load; it can end up past the array length, which the
   * bounds check in moveCursor treats as exhausted.
   */
  private int             m_ilResultIdx;

  
  /**
   * Property key read from each candidate vertex; m_value is what it must match, and a null
   * m_value accepts every vertex.
   */
  private String          m_szKey;
  private Object          m_value;
  // caches the vertex that was just read from HBase
  private OracleVertex m_vertexCurrent;
  /**
   * Result whose cells are in m_lCells; cleared at the start of each moveCursor.
   */
  private Result          m_resultCurrent;

  /**
   * Check if there is a next element in the iterator.
   * 
   * @return true if there is more; otherwise, return false.
   */
  @Override
  protected boolean hasNextInternal()
  {
    if (ms_bDebug && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("hasNextInternal: start");

    // Once the base class has flagged no more items, report false without reading anything.
    if (m_bNoMoreItems)
      return false;

    try
    {
      // A graceful timeout recorded on an earlier call ends iteration here: resources are closed
      // and false is returned instead of an exception.
      if (m_bTimedOut && m_gracefulTimeout)
      {
        ms_log.debug("hasNextInternal: graceful timeout kicks in ");
        close();
        return false;
      }
      // In graceful mode the timeout is only recorded, so this call still moves the cursor and the
      // next call stops.
      if (m_gracefulTimeout)
        m_bTimedOut = checkGracefulTimeout();
      else
        checkQueryExecutionTimeOut();

      // if next() is not invoked, let's move the cursor
      if (!bNextInvoked)
      {
        ms_log.debug("hasNextInternal: move cursor");
        moveCursor();
      }

      // moveCursor leaves null in m_vertexCurrent when no matching vertex remains.
      return m_vertexCurrent != null; 
    }
    catch (Exception e)
    {
      // cleanup
      close();
      // Errors in graceful mode end iteration quietly after close; otherwise they are wrapped in
      // OraclePropertyGraphException.
      if (m_gracefulTimeout)
      {
        ms_log.debug("hasNextInternal: gracefulTimeout. return false for hasNext");
        return false;
      }
      else
        throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Return the next vertex in the iterator
   * 
   * @return the next vertex
   */
  @Override
  public OracleVertex next()
  {
    // An unpositioned cursor is positioned through hasNext; false means no vertex is left.
    if (!bNextInvoked)
    {
      ms_log.debug("next: invoke hasNext because bNextInovked is false");
      boolean b = hasNext();
      if (!b)
        throw new NoSuchElementException("no element in this iterator to be consumed");
    }
    
    try
    {
      ms_log.debug("next: get vertex");
      // Returns the vertex prefetched by the last cursor move; the finally block then prefetches
      // the following one, so a later hasNext only inspects m_vertexCurrent.
      return m_vertexCurrent;

    }
    catch (Throwable t)
    {
      Message msg = new Message("ERR_HIT_EXCEPTION", "moveCursor");
      throw new OraclePropertyGraphException(msg.toString());
    }
    finally
    {
      // cursor always moves at the end of the call
      moveCursor();
    }
  }

  @Override
  protected void moveCursor()
  {
    ms_log.debug("moveCursor: start");
    // Marks the cursor as positioned; both exhaustion branches below reset it to false, so a later
    // hasNext runs this method again and again finds nothing.
    bNextInvoked = true;
    m_resultCurrent = null;
    boolean bContinue = true;
    
    while (bContinue)
    {
      // Remaining cells of the current Result are examined before another Result is loaded.
      if (m_lCells!=null && (m_iLCellsIdx < m_lCells.size()))
      {
        ms_log.debug("moveCursor: more elements found in current result, evaluate result"); 
        
        Cell cell = m_lCells.get(m_iLCellsIdx);
        m_iLCellsIdx++;
        // the cell qualifier holds the vertex id
        Long lVID = Bytes.toLong(CellUtil.cloneQualifier(cell));
        OracleVertex ov = m_opg.getVertex(lVID);
        try 
        {
          ov.forceRefresh();
          Object val = ov.getProperty(m_szKey); 
          // With a match value, a vertex whose property is null or does not match is skipped and
          // the loop tries the next cell.
          if (m_value != null)
          {
            if (val != null && OraclePropertyGraphUtilsBase.compareValueObjects(val,m_value))
            {
              m_vertexCurrent = ov;
              bContinue = false;
              break;
            } 
         }
         else 
         {
           // With no match value, every indexed vertex is returned.
           m_vertexCurrent = ov;
           bContinue = false;
           break;
         }
        }
        catch (Exception e)
        {
          // cleanup
          close();
          // Failures while refreshing or reading the property close the iterator first and surface
          // as OraclePropertyGraphException.
          throw new OraclePropertyGraphException(e);
        }
      }
      else
      {
        ms_log.debug("moveCursor: move to next result if exits");
        // The current Result is used up: clear the cell state and try the next Result.
        m_iLCellsIdx = 0;
        m_lCells = null;

        // A null results array, or an index at or past its end, means no vertex remains.
        if(m_lResults == null || (m_ilResultIdx >= m_lResults.length))
        {
          ms_log.debug("moveCursor: no results found, return false");
          m_vertexCurrent = null;
          bNextInvoked = false;
          bContinue = false;
          break;
        }
        // Skips null or empty Results. Example with [empty, R, empty]: index 0 is skipped and
        // index 1 loads R, leaving the index at 2; on a later pass index 2 is empty and index 3 is
        // beyond the array, so m_resultCurrent ends null.
        do
        {
          m_resultCurrent = null;
          if(m_ilResultIdx < m_lResults.length)
            m_resultCurrent = m_lResults[m_ilResultIdx];
          
          m_ilResultIdx++;
        } while((m_resultCurrent == null || m_resultCurrent.isEmpty()) && m_ilResultIdx<= m_lResults.length);

        // The loop exits with a non-null Result only when it is non-empty, so the while loop
        // restarts on real cells.
        if(m_resultCurrent != null)
        {
          m_lCells = m_resultCurrent.listCells();
          m_iLCellsIdx = 0;
        }
        else
        {
          ms_log.debug("moveCursor: no more elements found, return false");
          m_vertexCurrent = null;
          bContinue = false;
          bNextInvoked = false;
          break;
        }
      } 
    } 
  }

  /**
   * Nothing is read from HBase here; cells are loaded by the first cursor move.
   */
  OracleSndIndexVertexIteratorImpl(OraclePropertyGraph opg, Result[] results, String key, Object value)
  {
    ms_log.debug("OracleSecIndexVertexIteratorImpl: constructor");
    this.m_opg = opg;
    this.m_lResults = results;
    this.m_iLCellsIdx = 0;
    this.m_resultCurrent = null;
    this.m_ilResultIdx = 0;
    this.m_szKey = key;
    this.m_value = value;
  }

  /**
   * Same as the other constructor, plus the base-class skipStoreToCache setting.
   */
  OracleSndIndexVertexIteratorImpl(OraclePropertyGraph opg, Result[] results, boolean skipStoreToCache, String key, Object value)
  {
    this(opg, results, key, value);
    setSkipStoreToCache(skipStoreToCache);
    if (ms_bDebug)
      ms_log.debug("OracleSecIndexVertexIteratorImpl(constructor: skipStoreToCache set to ", Boolean.valueOf(skipStoreToCache));
  }

}

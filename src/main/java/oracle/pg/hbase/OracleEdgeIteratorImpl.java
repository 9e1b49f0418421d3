/*
 * Turns rows from a set of edge-table scanners into edges, one call to next at a time. Cursor
 * movement and scanner bookkeeping come from the base element iterator, which this class points at
 * the edge table, its column family and its split count. Rows that share an edge ID in a row are
 * merged into one edge by adding each row's key/value cells to it. An optional optimization flag
 * cuts the work short and returns a partial edge or a shared empty placeholder. Timeouts are
 * checked after each full edge is built.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

public class OracleEdgeIteratorImpl extends OracleElementIteratorImpl
  implements Iterator<Edge>, MesgConsts
{
  static SimpleLog ms_log = SimpleLog.getLog (OracleEdgeIteratorImpl.class);
  /**
   * The single placeholder that this iterator returns for every row under DO_NOT_CREATE_OBJECT, so
   * no edge object is allocated per row.
   */
  private OracleEdge EMPTY_EDGE = OracleEdge.getEmptyInstance (); 
  
  OracleEdgeIteratorImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr)
  {
    this (opg, rsAr, (OraclePropertyGraphBase.OptimizationFlag)null);  
  }

  /**
   * Starts at the first scanner in the array with no current scanner, and with neither the invoked
   * nor the exhausted state set.
   */
  OracleEdgeIteratorImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug ("OracleEdgeIteratorImpl: constructor");
    
    m_opg = opg;
    m_rsAr = rsAr;
    m_currentRs = null;
    m_iIdxRsAr = 0;
    m_optFlag = optFlag;
    
    bNextInvoked = false;
    bNextExhausted = false;
  };
  
  OracleEdgeIteratorImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache)
  {
    this (opg, rsAr);
    setSkipStoreToCache (skipStoreToCache);
  };
  
  /**
   * Runs the chain that sets a null flag and then replaces it with the given flag, so the cache
   * setting and the flag both take effect.
   */
  OracleEdgeIteratorImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    this (opg, rsAr, skipStoreToCache);
    m_optFlag = optFlag; 
  };
  
  @Override 
  public OracleEdge
  next ()
  {
    if (ms_bDebug && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug ("next: start");
    
    // A pending result from an earlier hasNext call is used as it stands, otherwise hasNext is
    // asked to find one.
    if (bNextInvoked == true || hasNext ())
    {
      OracleEdge oe = null;
  
      try 
      {
        // The first row of a call always starts a new edge, because ePrevious is still null, so
        // the starting value of zero is never compared.
        long lPreviousID = 0;
        OracleEdge ePrevious = null;
        
        // consecutive rows with the same edge ID are merged into one edge
        while (!bNextExhausted)
        {
          // Advances before returning, so the next call reads the following row.
          if (m_optFlag != null && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT))
          {
            moveCursor ();
            return EMPTY_EDGE;
          }
          
          ms_log.debug ("next: get edge ID from current result");
          
          // The row key holds the salt bytes first, and the edge ID is the 8-byte long that
          // follows them.
          Long lEID =  Bytes.toLong(m_resultCurrent.getRow(),
                                    OraclePropertyGraph.getSaltSize());
          // an edge that the cache held before this scan keeps loading its properties on use
          boolean bCached = m_optFlag != null && OracleEdge.getInstance (m_opg, lEID, false) != null;
          
          // The flag checks run from the smallest result to the largest, and each branch reads
          // what it needs from the row before moving the cursor.
          if (m_optFlag != null && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID))
          {
            moveCursor ();
            oe = OracleEdge.getInstance (m_opg, lEID, true, getSkipStoreToCache ());
            if (!bCached)
              oe.setCreatedWithOptFlag (true);
            return oe;
          }
          
          ms_log.debug ("next: get label from current result");
          
          String szEdgeLabel = null;
          byte[] baValue = m_resultCurrent.getValue (OraclePropertyGraph.ms_baEdgeColFamily, OraclePropertyGraph.EDGE_LABEL);
          // A label stored as the NULL_LBL marker comes back as a null label.
          if (!OracleEdge.NULL_LBL.equals (Bytes.toString (baValue)))
          {
            szEdgeLabel = Bytes.toString (baValue);
          }
          else
          {
            ms_log.debug ("next: null label");
          }
          
          if (m_optFlag != null && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID))
          {
            moveCursor ();
            oe = OracleEdge.getInstance (m_opg, lEID, szEdgeLabel, true, getSkipStoreToCache ());
            if (!bCached)
              oe.setCreatedWithOptFlag (true);
            return oe;
          }
          
          ms_log.debug ("next: get IN vertex ID from current result");
          // Endpoint IDs are read from every row, but only the first row of an edge uses them.
          long lIID = Bytes.toLong (m_resultCurrent.getValue (OraclePropertyGraph.ms_baEdgeColFamily,
                                                            OraclePropertyGraph.EDGE_INVERTEX));
          
          ms_log.debug ("next: get OUT vertex ID from current result");
          long lOID = Bytes.toLong (m_resultCurrent.getValue (OraclePropertyGraph.ms_baEdgeColFamily,
                                                            OraclePropertyGraph.EDGE_OUTVERTEX));
          
          // For rows with edge IDs 7, 7, 9: the second row reuses edge 7 and adds its cells, and
          // row 9 leads to the break below.
          if (ePrevious != null && (lEID.longValue() == lPreviousID))
          {
            ms_log.debug ("next: the same Edge. reuse");
            oe = ePrevious;
          }
          else
          {
            if (ms_bDebug)
              ms_log.debug ("next: a different Edge. ", lEID);
            
            // Leaves the cursor on the row of the next edge so that the following call starts
            // there.
            if (ePrevious != null) break;
            
            // Both endpoints are created as partial vertices holding only their IDs. An endpoint
            // that the cache held before this scan keeps loading its properties under the
            // optimization flags below.
            boolean bInCached = m_optFlag != null && OracleVertex.getInstance (m_opg, lIID, false) != null;
            boolean bOutCached = m_optFlag != null && OracleVertex.getInstance (m_opg, lOID, false) != null;
            OracleVertex inVertex  = OracleVertex.getInstance (m_opg, lIID, true, getSkipStoreToCache ()); 
            inVertex.setPartial (true); 
            
            OracleVertex outVertex = OracleVertex.getInstance (m_opg, lOID, true, getSkipStoreToCache ());
            outVertex.setPartial (true); 
            
            if (m_optFlag != null && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID))
            {
              moveCursor ();
              if (!bOutCached)
                outVertex.setCreatedWithOptFlag (true);
              if (!bInCached)
                inVertex.setCreatedWithOptFlag (true);
              oe = OracleEdge.getInstance (m_opg, outVertex, inVertex, lEID, true, getSkipStoreToCache ());
              if (!bCached)
                oe.setCreatedWithOptFlag (true);
              return oe;
            }
            else
            if (m_optFlag != null && m_optFlag.equals (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID))
            {
              moveCursor ();
              if (!bOutCached)
                outVertex.setCreatedWithOptFlag (true);
              if (!bInCached)
                inVertex.setCreatedWithOptFlag (true);
              oe = OracleEdge.getInstance (m_opg, outVertex, inVertex, szEdgeLabel, lEID, true, getSkipStoreToCache ());
              if (!bCached)
                oe.setCreatedWithOptFlag (true);
              return oe;
            }
  
            // Full path: reads every row of this edge before returning, and records its ID for the
            // comparison above.
            oe = OracleEdge.getInstance (m_opg, outVertex, inVertex, szEdgeLabel, lEID, true, getSkipStoreToCache ());
            
            lPreviousID = lEID;
          }
          
          ePrevious = oe;
            
          List<Cell> lCells = m_resultCurrent.listCells ();
          
          // Copies this row's property cells onto the edge, so properties spread over several rows
          // end up on one edge.
          m_opg.populateKVPairs (OraclePropertyGraph.ms_baEdgeColPreKV[0], oe, lCells, m_sdf);
          
          if (ms_bDebug)
            ms_log.debug ("next: oe ", oe.getId ());
          
          moveCursor ();
        }
  
        // In graceful mode an exceeded time is only recorded in m_bTimedOut; otherwise the check
        // may end the query. The early returns for optimization flags skip this check, the count
        // and the progress output.
        if (m_gracefulTimeout)
        {
          ms_log.debug ("next: check if graceful timeout exceeded");
          m_bTimedOut = checkGracefulTimeout ();
        }
        else
        {  
          ms_log.debug ("next: check if timeout exceeded");
          checkQueryExecutionTimeOut ();
        }
      }
      catch (ParseException | IOException ex)
      {
        ms_log.debug ("next: Exception ", ex);
        
        // On failure every scanner is closed and the current one is cleared before the exception
        // is handled.
        safeCloseAndDeregisterIfNeeded (m_currentRs);
        
        OracleElementIteratorImpl.quietlyCloseOracleResultScanners (m_rsAr);
  
        m_currentRs = null;
        
        if (ex instanceof IOException)
        {
          m_bHitTimeoutAlready = true;
          ms_log.debug ("next: Query timeout exception(1013)");
          
          // In graceful mode an IOException does not throw: the edge built so far, which may be
          // null, is returned.
          if (m_gracefulTimeout) return (oe);
        }
        else
          ms_log.debug ("next: exception ", ex);
          
        // Wraps the checked exception in the graph's unchecked exception.
        throw new OraclePropertyGraphException (ex);
      }
      
      ++m_lCount;
      
      printProgress ();
      
      return oe;
    }
    
    // Reached when no pending result exists and hasNext finds none.
    throw new NoSuchElementException (MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
  }
  
  @Override
  protected boolean hasNextInternal ()
  {
    return super.hasNextInternal ();
  }

  /**
   * An IOException from the split lookup is rethrown unchecked, because the overridden method
   * declares no checked exceptions.
   */
  @Override
  protected int getTotalSplits ()
  {
    try
    {
      return m_opg.getEdgeTableSplits ();
    }
    catch (IOException e)
    {
      throw new OraclePropertyGraphException (e);
    }
  }

  /**
   * Points the shared scanning logic in the base class at the edge table rather than the vertex
   * table.
   */
  @Override
  protected String getTableName ()
  {
    return m_opg.getEdgeTabName ();
  }
  
  @Override
  protected byte [] getColumnFamily ()
  {
    return OraclePropertyGraph.ms_baEdgeColFamily;
  }

  OracleEdgeIteratorImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache,
      boolean clonedGraph)
  {
    this (opg, rsAr, skipStoreToCache, clonedGraph, (OraclePropertyGraphBase.OptimizationFlag)null);
  }

  /**
   * Builds through the three-argument constructor, then sets the optimization flag.
   */
  OracleEdgeIteratorImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache,
      boolean clonedGraph, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    this (opg, rsAr, skipStoreToCache);
    m_optFlag = optFlag;
  }
};

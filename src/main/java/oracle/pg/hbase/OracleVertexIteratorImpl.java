/*
 * Turns rows of the vertex table, read through the base element iterator's scanners, into
 * OracleVertex objects. Through its overrides it gives the base class the vertex table name, split
 * count and column family. next() converts the row under the cursor and then always moves the
 * cursor in its finally block. The optimization flag decides how much is built: a shared empty
 * vertex, a vertex from its id alone, or a full vertex with its label and properties.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.util.Bytes;

public class OracleVertexIteratorImpl extends OracleElementIteratorImpl
      implements Iterator<Vertex>, MesgConsts
{
    static SimpleLog ms_log = 
      SimpleLog.getLog(OracleVertexIteratorImpl.class);
    /**
     * A single placeholder is returned for every row under DO_NOT_CREATE_OBJECT, so those results
     * are not distinct vertices.
     */
    private static OracleVertex EMPTY_VERTEX = OracleVertex.getEmptyInstance();

    @Override
    public OracleVertex next()
    {
        if (ms_bDebug && Parameters.getInstance().isSuperVerboseOn())
            ms_log.debug("next: start");

        // Counts every call, including ones that return placeholders or fail; m_lCount below
        // counts only fully built vertices.
        m_lNextCallCount++;

        if (ms_bDebug)
            ms_log.debug("next: m_lNextCallCount ", Long.toString(this.m_lNextCallCount));

        // if next() is not invoked, let's invoke hasNext
        if (!bNextInvoked)
        {
            ms_log.debug("next: invoke hasNext because bNextInovked is false");
            boolean b = hasNext();
            if (!b)
                throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
        }

        OracleVertex ov = null;

        try
        {
            // DO_NOT_CREATE_OBJECT skips reading the row entirely; the finally block still
            // advances the cursor.
            if (m_optFlag != null && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT))
              return EMPTY_VERTEX; 
          
      // the vertex id follows the salt prefix in the row key
            Long lVID = Bytes.toLong(m_resultCurrent.getRow(), OraclePropertyGraph.getSaltSize());

            // The id decoded above is taken by Bytes.toLong as the 8 bytes after the salt, so with
            // a salt size of 1 it comes from row bytes 1 to 8; JUST_VERTEX_ID then skips reading
            // the label and properties.
            if (m_optFlag != null && m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_ID))
            {
              // Built from the id alone without reading the properties. The flag set next marks it
              // as partial. A vertex that the cache held before this scan keeps loading its
              // properties on use.
              boolean bCached = OracleVertex.getInstance(m_opg, lVID, false) != null;
              ov = OracleVertex.getInstance(m_opg, lVID, true, getSkipStoreToCache());
              if (!bCached)
                ov.setCreatedWithOptFlag(true);
              return ov;
            }
              
            String szVertexLabel = null;
            // A stored label equal to OracleEdge.NULL_LBL means none was set, and the vertex gets
            // the default label "vertex".
            byte[] baValue = m_resultCurrent.getValue(
                    OraclePropertyGraph.ms_baVertexColFamily, OraclePropertyGraph.VERTEX_LABEL);
            if (!OracleEdge.NULL_LBL.equals(Bytes.toString(baValue)))
                szVertexLabel = Bytes.toString(baValue);
            else
            {
                ms_log.debug("readVertexFromDB: null label, use default label");
                szVertexLabel = "vertex";
            }
            
            // The instance receives the label and the skipStoreToCache setting; its properties are
            // filled in next.
            ov = OracleVertex.getInstance(m_opg, lVID, true, getSkipStoreToCache(),szVertexLabel);
          
            // vertex table key-value pair will be populated into the vertex
            List<Cell> lkv = m_resultCurrent.listCells();

            // Properties are populated only when the row has cells, using the first entry of
            // ms_baVertexColPreKV and the iterator's m_sdf.
            if (!m_resultCurrent.isEmpty())
            {
                // ok, we fetched everything, and now populate
                m_opg.populateKVPairs(
                        OraclePropertyGraph.ms_baVertexColPreKV[0], ov, lkv, m_sdf);
            }
            else
                ms_log.debug("next: vertex has no K/V pairs");

            if (ms_bDebug)
                ms_log.debug("next: ov ", ov.getId());

            // Only fully built vertices count toward the progress report.
            m_lCount++;
            printProgress();

            return ov;
        }
        catch (Throwable t)
        {
            // Any failure while building the vertex is wrapped with its cause; the cursor still
            // moves, so the failing row is not retried.
            Message msg = new Message("ERR_HIT_EXCEPTION", "next");
            throw new OraclePropertyGraphException(msg.toString(), t);
        }
        finally
        {
            // Runs after every return or throw in the try, advancing past the row just handled.
            moveCursor();
        }
    }

    OracleVertexIteratorImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
      boolean skipStoreToCache, OraclePropertyGraphBase.OptimizationFlag flag)
    {
        // Chains through the skipStoreToCache constructor, then sets the flag.
        this(opg, rsAr, skipStoreToCache);
        m_optFlag = flag;
    }

    @Override
    protected boolean hasNextInternal()
    {
        // Delegates unchanged to the base implementation.
        return super.hasNextInternal();
    }

    @Override
    protected int getTotalSplits()
    {
        try
        {
            // IOException from the split lookup is rethrown unchecked.
            return m_opg.getVertexTableSplits();
        }
        catch (IOException e)
        {
            throw new OraclePropertyGraphException(e);
        }
    }

    @Override
    protected String getTableName()
    {
        // Tells the base iterator which table holds vertex rows.
        return m_opg.getVertexTabName();
    }

    @Override
    protected byte[] getColumnFamily()
    {
        // Vertex rows are read from this column family.
        return OraclePropertyGraph.ms_baVertexColFamily;
    }

    /**
     * Constructor for OracleVertexIteratorImpl
     * 
     * @param opg
     * @param rss
     */
    OracleVertexIteratorImpl(OraclePropertyGraph opg, OracleResultScanner[] rss)
    {
        // Resets the cursor state: no current scanner, scanner index 0, cursor neither positioned
        // nor exhausted, and no optimization flag.
        ms_log.debug("OracleVertexIteratorImpl: constructor");
        this.m_opg              = opg;
        this.m_rsAr             = rss;
        this.m_currentRs        = null;
        this.m_iIdxRsAr         = 0;
        this.m_optFlag          = null;
        this.bNextInvoked       = false;
        this.bNextExhausted     = false;
    }

    OracleVertexIteratorImpl(OraclePropertyGraph opg, OracleResultScanner[] rss,
      OraclePropertyGraphBase.OptimizationFlag flag)
    {
      // Chains to the base constructor, then sets the flag.
      this(opg, rss);
      this.m_optFlag = flag;
    }
    
    OracleVertexIteratorImpl(OraclePropertyGraph opg, OracleResultScanner[] rss,
      boolean skipStoreToCache)
    {
      // Chains to the base constructor, then applies the cache setting.
      this(opg, rss);
      setSkipStoreToCache(skipStoreToCache);
    }


  OracleVertexIteratorImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
    boolean skipStoreToCache, boolean clonedGraph, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    // Chains through the skipStoreToCache constructor, then sets the optimization flag.
    this(opg, rsAr, skipStoreToCache);
    this.m_optFlag          = flag;
  }


  OracleVertexIteratorImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
    boolean skipStoreToCache, boolean clonedGraph)
  {
    // Chains through the skipStoreToCache constructor, leaving the optimization flag null.
    this(opg, rsAr, skipStoreToCache);
  }
}

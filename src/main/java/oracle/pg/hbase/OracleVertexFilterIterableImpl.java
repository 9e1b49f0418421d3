/*
 * Wraps graph scanners in an OracleVertexIteratorImpl and then in an
 * OracleVertexFilterIteratorImpl, which keeps only the vertices that the VertexFilterCallback
 * accepts. Each constructor builds that one iterator up front; the shorter ones chain with a null
 * optimization flag. iterator() hands back the same object every time, so the Iterable gives a
 * single pass, and a second loop continues where the first stopped.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

public class OracleVertexFilterIterableImpl implements Iterable<Vertex>
{
    static SimpleLog                       ms_log                    = SimpleLog
                                                                         .getLog(
                                                                           OracleVertexFilterIterableImpl.class);

    /**
     * Built once in the constructor and shared by every iterator() call.
     */
    private OracleVertexFilterIteratorImpl m_iterator                = null;
    

    OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
      OracleResultScanner[] rsAr, VertexFilterCallback vfc)
    {
         // A null flag leaves the underlying vertex iterator without optimization.
         this(opg, rsAr, vfc, (OraclePropertyGraphBase.OptimizationFlag)null);
    }
    
    /**
     * Constructor for OracleVertexFilterIterableImpl.
     * 
     * @param opg
     * @param rsAr
     * @param vfc
     * @param flag
     */
    OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
      OracleResultScanner[] rsAr, VertexFilterCallback vfc, OraclePropertyGraphBase.OptimizationFlag flag)
    {
        ms_log.debug("OracleVertexIterableImpl: constructor");
        // The vertex iterator here gets no skipStoreToCache setting.
        this.m_iterator = new OracleVertexFilterIteratorImpl(
            new OracleVertexIteratorImpl(opg, rsAr, flag), vfc);
    }
    
    OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
      OracleResultScanner[] rsAr, VertexFilterCallback vfc, boolean skipStoreToCache)
    {
       // Chains with a null optimization flag.
       this(opg, rsAr, vfc, skipStoreToCache, (OraclePropertyGraphBase.OptimizationFlag) null);
    }

    OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
      OracleResultScanner[] rsAr, VertexFilterCallback vfc, boolean skipStoreToCache, OraclePropertyGraphBase.OptimizationFlag flag)
    {
        ms_log.debug("OracleVertexIterableImpl: constructor");
        // Forwards skipStoreToCache to the vertex iterator beneath the filter.
        this.m_iterator = new OracleVertexFilterIteratorImpl(
            new OracleVertexIteratorImpl(opg, rsAr, skipStoreToCache, flag), vfc);
    }

    /**
     * Return the filtering iterator.
     */
    @Override
    public OracleVertexFilterIteratorImpl iterator()
    {
        ms_log.debug("iterator: return iterator");
        // Same instance each time; once it is closed or has run out, later passes yield nothing.
        return this.m_iterator;
    }
    
    /**
     * Constructor for OracleVertexFilterIterableImpl that takes additional 
     * boolean value to indicate whether use cloned graph
     * 
     * @param opg
     * @param rsAr
     * @param vfc
     */
    OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
      OracleResultScanner[] rsAr, VertexFilterCallback vfc, boolean skipStoreToCache
    , boolean clonedGraph)
     {
         // Chains with a null optimization flag.
         this(opg, rsAr, vfc, skipStoreToCache, clonedGraph, (OraclePropertyGraphBase.OptimizationFlag)null);
     }
     
    
     OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
      OracleResultScanner[] rsAr, VertexFilterCallback vfc, boolean skipStoreToCache
    , boolean clonedGraph, OraclePropertyGraphBase.OptimizationFlag flag)
     {
         ms_log.debug("OracleVertexIterableImpl: constructor");
         // Forwards skipStoreToCache, clonedGraph and the flag to the vertex iterator.
         this.m_iterator = new OracleVertexFilterIteratorImpl(
             new OracleVertexIteratorImpl(opg, rsAr, skipStoreToCache, clonedGraph, flag), vfc);
     }

}

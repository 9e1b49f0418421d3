/*
 * Iterable view over vertex rows from an array of result scanners, backed by one
 * OracleVertexIteratorImpl created in the constructor. The constructors differ only in which of
 * skipStoreToCache, clonedGraph and the optimization flag they forward; an optimization flag they
 * do not take is passed as null. iterator() returns that single instance, so the rows can be
 * walked only once.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleVertexIterableImpl implements Iterable<Vertex> {
    static SimpleLog ms_log = SimpleLog.getLog(OracleVertexIterableImpl.class);

    /**
     * Created by every constructor and returned unchanged by iterator().
     */
    private OracleVertexIteratorImpl m_iterator = null;

    /**
     * Constructor for OracleVertexIterableImpl with cache and optimization options
     * 
     * @param opg
     * @param rsAr
     * @param skipStoreToCache
     * @param flag
     */
    OracleVertexIterableImpl(OraclePropertyGraph opg,
            OracleResultScanner[] rsAr, boolean skipStoreToCache, OraclePropertyGraphBase.OptimizationFlag flag) {
        ms_log.debug("OracleVertexIterableImpl: constructor");
        // Forwards both the cache setting and the optimization flag.
        this.m_iterator = new OracleVertexIteratorImpl(opg, rsAr, skipStoreToCache, flag);
    }

    /**
     * Constructor for OracleVertexIterableImpl
     * 
     * @param opg
     * @param rsAr
     */
    OracleVertexIterableImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr) {
        // Chains with a null optimization flag.
        this(opg, rsAr, (OraclePropertyGraphBase.OptimizationFlag) null);
    }

    OracleVertexIterableImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
            OraclePropertyGraphBase.OptimizationFlag flag) {
        ms_log.debug("OracleVertexIterableImpl: constructor");
        // Leaves skipStoreToCache at the iterator's default.
        this.m_iterator = new OracleVertexIteratorImpl(opg, rsAr, flag);
    }

    /**
     * Constructor for OracleVertexIterableImpl that takes additional boolean value to indicate
     * whether to skip storing vertices to the cache
     * 
     * @param opg
     * @param rsAr
     */

    OracleVertexIterableImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
            boolean skipStoreToCache) {
        ms_log.debug("OracleVertexIterableImpl: constructor");
        // Leaves the optimization flag at the iterator's default.
        this.m_iterator = new OracleVertexIteratorImpl(opg, rsAr, skipStoreToCache);
    }

    OracleVertexIterableImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
            boolean skipStoreToCache, boolean clonedGraph) {
        // Chains with a null optimization flag.
        this(opg, rsAr, skipStoreToCache, clonedGraph, (OraclePropertyGraphBase.OptimizationFlag) null);
    }

    OracleVertexIterableImpl(OraclePropertyGraph opg, OracleResultScanner[] rsAr,
            boolean skipStoreToCache, boolean clonedGraph, OraclePropertyGraphBase.OptimizationFlag flag) {
        ms_log.debug("OracleVertexIterableImpl: constructor");
        // Forwards every option to the iterator.
        this.m_iterator = new OracleVertexIteratorImpl(opg, rsAr, skipStoreToCache, clonedGraph,
                flag);
    }

    @Override
    public OracleVertexIteratorImpl iterator() {
        ms_log.debug("iterator: return iterator");
        // Same instance on every call; a second pass continues where the first stopped.
        return this.m_iterator;
    }

}

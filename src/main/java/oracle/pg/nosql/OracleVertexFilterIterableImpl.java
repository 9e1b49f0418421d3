/*
 * Turns a table iterator of rows into an iterable of vertices accepted by a VertexFilterCallback:
 * OracleVertexIteratorImpl builds vertices from rows, and OracleVertexFilterIteratorImpl screens
 * them. The iterator is built once in the constructor and every iterator() call returns that same
 * object, so the vertices can be traversed only once.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Vertex;

import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

/** ************************************************************************
 * Iterable of vertices filtered by a VertexFilterCallback
 ************************************************************************** */
public class OracleVertexFilterIterableImpl implements Iterable<Vertex>
{
    static SimpleLog ms_log = SimpleLog.getLog(OracleVertexFilterIterableImpl.class);
    private OracleVertexFilterIteratorImpl m_iterator = null;
    private OraclePropertyGraph m_opg = null;
    private TableIterator<Row> m_tableIter = null;
    private VertexFilterCallback m_vfc = null;

    OracleVertexFilterIterableImpl(OraclePropertyGraph opg, 
                                   TableIterator<Row> tableIter, 
                                   VertexFilterCallback vfc)
    {
        // Uses the graph's default vertex optimization flag when none is given.
        this(opg, tableIter, vfc, opg.getDefaultVertexOptFlag());
    }

    OracleVertexFilterIterableImpl(OraclePropertyGraph opg, 
                                   TableIterator<Row> tableIter, 
                                   VertexFilterCallback vfc, 
                                   OraclePropertyGraphBase.OptimizationFlag optFlag)
    {
        ms_log.debug("OracleVertexFilterIterableImpl: constructor");

        m_opg = opg;
        m_tableIter = tableIter;
        m_vfc = vfc;
        // Built eagerly here, so the table iterator is bound to this single iterator from
        // construction.
        m_iterator = new 
        OracleVertexFilterIteratorImpl(new OracleVertexIteratorImpl(m_opg,
                                                                    m_tableIter,
                                                                    optFlag),
                                                                    m_vfc);
    }

    public OracleVertexFilterIteratorImpl iterator()
    {
        ms_log.debug("iterator: return iterator");
        // A second call continues from where earlier iteration stopped rather than starting over.
        return m_iterator;
    }
}

/*
 * Exposes a list of indices as a Blueprints Iterable of Index. Each iterator() call creates a new
 * OracleIndexIteratorImpl over the same list, so the list can be walked again after an earlier
 * iterator has closed itself.
 */
package oracle.pg.text;

import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Index;

import java.util.Iterator;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

class OracleIndexIterableImpl<T extends Element> implements Iterable<Index<T>>
{
    static SimpleLog ms_log = SimpleLog.getLog( OracleIndexIterableImpl.class );
    private List<OracleIndex<T>> m_indices         = null;
    protected OraclePropertyGraphBase m_opg        ;
    
    public OracleIndexIterableImpl (OraclePropertyGraphBase pg,
                                    List<OracleIndex<T>> indices)
    {
        m_opg         = pg;
        m_indices     = indices;
    }

    @Override
    public Iterator<Index<T>> iterator()
    {
        ms_log.debug( "iterator: return iterator "+m_indices );
        return new OracleIndexIteratorImpl<>(m_indices);
    }
}

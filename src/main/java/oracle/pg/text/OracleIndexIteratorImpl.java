/*
 * Steps through the given list of indices by position, reading it without ever copying it.
 */
package oracle.pg.text;

import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Index;

import java.util.Iterator;
import java.util.List;

import oracle.pg.common.SimpleLog;

/**
 * Iterator over a list of indices; once exhausted it closes itself
 * and returns null from next().
 */
class OracleIndexIteratorImpl<T extends Element> implements Iterator<Index<T>>
{
    static SimpleLog ms_log         = SimpleLog.getLog( OracleIndexIteratorImpl.class );
    private List<OracleIndex<T>> m_indices        ;
    /**
     * Position of the next index to return; it starts at 0 and only next() advances it.
     */
    private int                  index            = 0;
    private boolean              m_bClosed        = false;

    OracleIndexIteratorImpl(List<OracleIndex<T>> indices)
    {
        m_indices = indices;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("remove operation not supported");
    }

    @Override
    public boolean hasNext()
    {
        // The closed check comes first because close() nulls m_indices; the null check also covers
        // a null list handed to the constructor.
        if ( m_bClosed )
        {
            ms_log.debug( "hasNext: iterator already closed, return false");
            return false;
        }
        if ( this.m_indices == null)
        {
            ms_log.debug( "hasNext: index array is null, return false");
            return false;
        }
        if ( ( index >= 0 ) && ( index < m_indices.size() ) )
        {
            ms_log.debug( "hasNext: indices found, return true");
            return true;
        }
        else
        {
            ms_log.debug( "hasNext: no more indices left, close and return false");
            // Running off the end closes the iterator, so every later hasNext() or next() answers
            // from the closed flag without touching the list.
            close();
            return false;
        }
    }
    
    private void close()
    {
        if ( m_bClosed )
        {
            ms_log.debug( "close: iterator already closed");
            return;
        }
        ms_log.debug( "close: close inner document iterators");
        m_bClosed = true;
        m_indices = null;
    }

    /**
     * Narrows the return type to OracleIndex, which is allowed because OracleIndex extends Index.
     */
    @Override
    public OracleIndex<T> next()
    {
        if ( m_bClosed )
        {
            ms_log.debug( "next: iterator is already closed, return null");
            return null;
        }
        // Calling hasNext() here means the next() that finds the list exhausted also closes the
        // iterator. For example, with two indices the third next() closes it and returns null.
        if ( !hasNext())
        {
            ms_log.debug( "next: no more elements left, return null");
            return null;
        }
        ms_log.debug( "next: return next element");
        OracleIndex<T> lastIndex = m_indices.get(index);
        index++;
        return lastIndex;
    }


}

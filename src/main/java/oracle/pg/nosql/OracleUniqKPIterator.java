/*
 * Wraps an ordered table iterator of key pairs and yields only those whose long value in the named
 * index column differs from the last pair yielded, so only adjacent duplicates are dropped. Each
 * next returns the pair fetched ahead and then fetches the following one, so hasNext reports an
 * already buffered pair.
 */
package oracle.pg.nosql;

import java.util.Iterator;

import oracle.kv.table.KeyPair;
import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

class OracleUniqKPIterator implements Iterator {
    static SimpleLog ms_log = SimpleLog.getLog(OracleUniqKPIterator.class);
    private TableIterator<KeyPair> m_tableIter = null;
    private String m_szColName; 
    private KeyPair m_kpCurr = null;
    private KeyPair m_kpPrev = null;
    private boolean m_bHasNext;
    
    OracleUniqKPIterator(TableIterator<KeyPair> tableIter, String szColName)
    {
        ms_log.debug("OracleUniqKPIterator: constructor");
        m_tableIter = tableIter;
        m_szColName = szColName;
        // Fetching ahead here makes hasNext correct before the first call to next.
        moveCursor();
    }
    
    public void remove()
    {
        throw new UnsupportedOperationException("remove: not supported by OracleUniqKPIterator");
    }
    
    public boolean hasNext()
    {
        return m_bHasNext;
    }
 
    public KeyPair next()
    {
        if (m_bHasNext)
        {
            try
            {
                return m_kpCurr; 
            }
            finally
            {
                // The finally block advances after the current pair has been chosen as the return
                // value.
                moveCursor();
            }
        }
        // When exhausted, this returns null instead of throwing.
        return null;
    }
    
    
    // advances to the next key pair whose index column value differs from the previous one
    private void moveCursor()
    {
        if (m_tableIter != null)
        {
            while (m_tableIter.hasNext())
            {
                m_kpCurr = m_tableIter.next();
                // Column values 5, 5, 7 yield 5 then 7; only a yielded pair updates m_kpPrev.
                if (m_kpPrev == null || 
                    !m_kpCurr.getIndexKey().get(m_szColName).asLong().equals(m_kpPrev.getIndexKey().get(m_szColName).asLong()))
                {
                    m_kpPrev = m_kpCurr;
                    m_bHasNext = true;
                    return;
                }
                ms_log.debug("moveCursor: hit a dup");
            }
            m_bHasNext = false;
            ms_log.debug("moveCursor: runs out of data");
        }
        else
        {
            // A null iterator is treated as empty.
            m_bHasNext = false;
        }
    }
}

/*
 * LinkedHashMap used as a bounded cache. After each insert it drops the eldest entry whenever the
 * size exceeds the capacity given at construction; with accessOrder true, the eldest is the least
 * recently accessed entry.
 */
package oracle.pg.nosql;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pg.common.SimpleLog;

// bounded map that drops the eldest entry once the initial capacity is exceeded
class OracleLinkedHashMap<K1, K2> extends LinkedHashMap<K1, K2>
{
    static SimpleLog m_log = SimpleLog.getLog(OracleLinkedHashMap.class);
    private int m_initialCapacity;

    public OracleLinkedHashMap(int initialCapacity, 
        float loadFactor, boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);
        m_initialCapacity = initialCapacity; 
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K1,K2> eldest)
    {
        // For example, with a capacity of 2, a third put raises the size to 3 and the eldest entry
        // is removed.
        boolean b = (size() > m_initialCapacity);

        if (m_log.isDebugEnabled() && 
            (Parameters.getInstance()).isSuperVerboseOn()) {
            m_log.debug( 
                "removeEldestEntry: ", b ? "true" : "false");
        }
        return b;
    }
}

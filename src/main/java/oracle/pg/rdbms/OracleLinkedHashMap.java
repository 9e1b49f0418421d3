package oracle.pg.rdbms;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pg.common.SimpleLog;

/***
 * Helper class for maintaining a bounded cache. 
 * The eldest entry is removed once the size exceeds the initial capacity.
 *
 * @param <K1>
 * @param <K2>
 */
class OracleLinkedHashMap<K1, K2> extends LinkedHashMap<K1, K2>
{
    /**
     * Cache whose size limit is the initial capacity given to the constructor.
     */
    static SimpleLog m_log = SimpleLog.getLog(OracleLinkedHashMap.class);
    
    static boolean ms_bDebug = false;
    
    static
    {
    	ms_bDebug = m_log.isDebugEnabled();
    }
    
    private int m_initialCapacity;
    public OracleLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);
        this.m_initialCapacity = initialCapacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K1, K2> eldest)
    {
    	// The eldest entry is evicted once the size passes the limit. For example, with a limit of
    	// 3, the fourth put removes the eldest. If accessOrder is true, that is the least recently
    	// accessed entry.
    	boolean b = size() > m_initialCapacity;
    	
    	if(ms_bDebug)
    	{
    		if(Parameters.getInstance().isSuperVerboseOn())
    		{
    	  	m_log.debug("removeEldestEntry: ", b ? "true" : "false");
    		}
    	}
    	
        return b;
    }
}

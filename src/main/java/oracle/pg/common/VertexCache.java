/*
 * Keeps one vertex cache per graph object, created on first request through getInstance and reused
 * after that. Each cache splits vertices by ID over ms_iCachePtnNum partition maps, and getPtnID
 * picks the partition, so put, remove and get for one ID always reach the same map. get returns
 * null without a lookup when the graph disables its built-in element cache. Otherwise it counts
 * hits and misses, and dumpStatistics prints these counts with the put and remove counts.
 */
package oracle.pg.common;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The vertex cache manager.
 * 
 * One instance per OPG, with the cached vertices spread over partitions.
 */
public class VertexCache extends CommonCache
{
  static SimpleLog ms_log = SimpleLog.getLog(VertexCache.class);

  private Map<Long, OracleVertexBase> m_hmCache = null;
  
  /**
   * One map per partition, indexed by getPtnID(id); it is filled in the constructor, so it is
   * never null after construction.
   */
  private Map<Long, OracleVertexBase> m_hmPtnCaches[] = null;
  
  Map getInternalMap()
  {
    return m_hmCache;
  }

  private VertexCache(OraclePropertyGraphBase opg)
  {
    super(opg);
    ms_log.debug("VertexCache: Constructor, graphName ", opg.getGraphName());

    // The configured size is cast to int and passed to each partition map along with 0.75 and
    // true.
    long lCacheSize = ParametersBase.getInstance().getVertexCacheSize();

    m_hmPtnCaches = new Map[ms_iCachePtnNum];
    for(int idx = 0; idx < m_hmPtnCaches.length; idx++) 
    {
      // When syncCache is set, each partition is wrapped with Collections.synchronizedMap, so
      // calls on one partition are serialized; otherwise this class adds no locking of its own.
      if(ParametersBase.getInstance().syncCache())
      {
        ms_log.debug("VertexCache: syncCache");
        m_hmPtnCaches[idx] = Collections.synchronizedMap(new OracleLinkedHashMap<>(
          (int) lCacheSize, 0.75f, true));
      }
      else
      {
        ms_log.debug("VertexCache: not syncCache");
        m_hmPtnCaches[idx] = new OracleLinkedHashMap<>(
          (int) lCacheSize, 0.75f, true);
      }
    }
  }

  private static ConcurrentHashMap<OraclePropertyGraphBase, VertexCache> ms_chm = new ConcurrentHashMap<>();
  public static VertexCache getInstance(OraclePropertyGraphBase opg)
  {
    VertexCache vc = null;

    // The lookup and the insert run under one lock, so two threads asking for the same graph get
    // the same instance.
    synchronized (ms_chm)
    {
      vc = ms_chm.get(opg);
      if (vc == null)
      {
        ms_log.debug("getInstance: start a new VertexCache for ", opg.getGraphName());
        vc = new VertexCache(opg);
        ms_chm.put(opg, vc);
      }
    }
    return vc;
  }

  /**
   * Only the partition contents are emptied; the hit, miss, put and remove counters keep their
   * values.
   */
  public void clearCache()
  {
    for(int idx = 0; idx < m_hmPtnCaches.length; idx++) 
    {
      m_hmPtnCaches[idx].clear();
    }
  }


  public void put(OracleVertexBase v)
  {
    // The vertex ID must be a Long, or the cast throws ClassCastException.
    put((Long)v.getId(), v);
  }

  public void put(Long lID, OracleVertexBase v)
  {
    m_hmPtnCaches[getPtnID(lID)].put(lID, v);
    m_lPuts++;
  }

  protected final static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  public OracleVertexBase remove(OracleVertexBase v)
  {
    return remove((Long)v.getId());
  }

  public OracleVertexBase remove(Long lID)
  {
    OracleVertexBase v = null;
    v = m_hmPtnCaches[getPtnID(lID)].remove(lID);
    // This counts every call, even when the ID was not cached and null is returned.
    m_lRems++;
    return v;
  }

  public void dumpStatistics(PrintStream ps)
  {
    ps.println("EdgeCache: m_lHits " + m_lHits);
    ps.println("EdgeCache: m_lMiss " + m_lMiss);
    ps.println("EdgeCache: m_lPuts " + m_lPuts);
    ps.println("EdgeCache: m_lRems " + m_lRems);
  }

  private long m_lHits = 0;
  private long m_lMiss = 0;
  private long m_lPuts = 0;
  private long m_lRems = 0;

  public OracleVertexBase get(Long lID)
  {
    if(ms_log.isDebugEnabled() &&  ParametersBase.getInstance().isSuperVerboseOn())
    {
      ms_log.debug("get: trace ", new Throwable());
    }

    // When the graph disables the cache, reads return null without changing the hit or miss
    // counts, although put still stores vertices.
    if(m_opg.isBuiltinElementsCacheDisabled())
    {
      ms_log.debug("get: skip cache read due to cache setting");
      return null;
    }
    else
    {
      OracleVertexBase v = null;
      v = m_hmPtnCaches[getPtnID(lID)].get(lID);

      if (v != null)
      {
        m_lHits++;
        if (ms_log.isDebugEnabled()) ms_log.debug("get: found a hit in cache using lID ", lID.toString());
        return v;
      }
      else
      {
        m_lMiss++;
        return null;
      }
    }
  }
}

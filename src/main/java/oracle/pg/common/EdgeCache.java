package oracle.pg.common;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One per graph instance; edges are spread over ms_iCachePtnNum maps keyed by edge id.
 */
public class EdgeCache extends CommonCache {
   static SimpleLog ms_log             = SimpleLog.getLog(EdgeCache.class);
   static boolean ms_bDebug           = ms_log.isDebugEnabled();
   /**
    * Keyed by graph object, so two graph objects for the same graph name get separate caches.
    */
   private static ConcurrentHashMap<OraclePropertyGraphBase, EdgeCache> ms_chm =
              new ConcurrentHashMap<OraclePropertyGraphBase, EdgeCache>();

   /**
    * Plain longs updated without locking, so under concurrent use the counts are approximate.
    */
   private long m_lHits = 0;
   private long m_lMiss = 0;
   private long m_lPuts = 0;
   private long m_lRems = 0;

   private Map<Long, OracleEdgeBase>          m_hmCache = null;
   private Map<Long, OracleEdgeBase>[] m_hmPtnCaches = null;

   /**
    * Returns m_hmCache, which the constructor never assigns, so this returns null.
    */
   Map getInternalMap() {
      return m_hmCache;
   }

   /**
    * Constructor for an edge caching object.
    *
    * @param opg Oracle property graph instance
    */
   private EdgeCache(OraclePropertyGraphBase opg) {
      super(opg);

      ms_log.debug("EdgeCache: Constructor, graphName ", opg.getGraphName());

      // Each partition gets the full configured edge cache size as its capacity, so the total can
      // reach ms_iCachePtnNum times that size.
      long lCacheSize = ParametersBase.getInstance().getEdgeCacheSize();
      ms_log.debug("EdgeCache: ConcurrentHashMap: ptned cache");
      m_hmPtnCaches = new Map[ms_iCachePtnNum];

      for(int idx=0; idx<m_hmPtnCaches.length; idx++) {
         if ( ParametersBase.getInstance().syncCache() ) {
            ms_log.debug("EdgeCache: syncCache");
            // The final true argument requests access order, as with LinkedHashMap, so reads
            // reorder entries. That makes get a structural change, hence the synchronized wrapper
            // option.
            m_hmPtnCaches[idx]        = Collections.
                                            synchronizedMap(
                                                             new OracleLinkedHashMap<Long, OracleEdgeBase>(
                                                             (int)lCacheSize, 
                                                             0.75f, 
                                                             true));
           } else {
              ms_log.debug("EdgeCache: not syncCache");
              m_hmPtnCaches[idx]  = new OracleLinkedHashMap<Long, OracleEdgeBase>((int)lCacheSize, 
                                                                                  0.75f, 
                                                                                    true);
         }
      }
   }

   /**
    * Retrieves the edge caching object of the given graph, creating it if needed.
    *
    * @param opg Oracle property graph instance
    *
    * @return the edge caching object of the graph
    */
   public static EdgeCache getInstance(OraclePropertyGraphBase opg) {
      EdgeCache ec = null;
      // Check and insert run under one lock so two callers cannot create separate caches for the
      // same graph.
      synchronized(ms_chm) {
         ec = ms_chm.get(opg);
         if(ec==null) {
            ms_log.debug("getInstance: start a new EdgeCache for ", opg.getGraphName());
            ec = new EdgeCache(opg);
            ms_chm.put(opg,ec);
         }
         return ec;
      }
   }

   /**
    * Put the edge into the edge cache object.
    *
    * @param e edge object to be added to the cache
    */
   public void put(OracleEdgeBase e) {
      // The id must be a Long; any other id type throws ClassCastException here.
      put((Long)e.getId(), e);
   }

   /**
    * Put the edge into the cache object.
    *
    * @param lID edge identifier
    * @param e edge object to be added to the cache
    */
   public void put(Long lID, OracleEdgeBase e) {
      // A null id throws NullPointerException when unboxed for getPtnID.
      m_hmPtnCaches[getPtnID(lID)].put(lID, e);
      m_lPuts++;
   }
      
   protected static final boolean ms_bShowProgress    = ParametersBase.getInstance().showProgress();

   /**
    * Removes the edge from the cache object.
    *
    * @param e edge object to be removed from the cache
    * @return edge object that may or may not be null 
    */
   public OracleEdgeBase remove(OracleEdgeBase e) {
      return remove((Long)e.getId());
   }

   /**
    * Removes the edge from the cache object.
    *
    * @param lID edge identifier
    * @return edge object that may or may not be null
    */
   public OracleEdgeBase remove(Long lID) {
      OracleEdgeBase e = null;
      e = m_hmPtnCaches[getPtnID(lID)].remove(lID);
      // Counted even when nothing was removed.
      m_lRems++;

      return e;
   }

   /**
    * Clears the edge cache object.
    */
   public void clearCache() {
      // Only the entries are dropped; the hit, miss, put and remove counters keep their values.
      for(int idx=0; idx<m_hmPtnCaches.length; idx++) {
         m_hmPtnCaches[idx].clear();
      }
   }

   /**
    * Prints the statistics for the edge cache object
    */
   public void dumpStatistics(PrintStream ps) {
      ps.println("EdgeCache: m_lHits "+m_lHits);    
      ps.println("EdgeCache: m_lMiss "+m_lMiss);    
      ps.println("EdgeCache: m_lPuts "+m_lPuts);    
      ps.println("EdgeCache: m_lRems "+m_lRems);    

      return;
   }

   /**
    * Retrieve the edge object using the edge identifier.
    *
    * @param lID edge identifier
    * @return edge object that may or may not be null 
    */
   public OracleEdgeBase get(Long lID) {
      // Builds a Throwable only when both debug and super-verbose are on, because capturing a
      // stack trace on every read is costly.
      if(ms_bDebug&&ParametersBase.getInstance().isSuperVerboseOn()) {
         ms_log.debug("get: trace ", new Throwable());
      }
      // When the graph disables the built-in cache, reads always miss and are not counted; put and
      // remove still change the maps.
      if(m_opg.isBuiltinElementsCacheDisabled()) {
         ms_log.debug("get: skip cache read due to cache setting");
         return null;
      }

      OracleEdgeBase e = null;
      e = m_hmPtnCaches[getPtnID(lID)].get(lID);
      if(e!=null) {
         m_lHits++;
         if(ms_bDebug) {
            ms_log.debug("get: found a hit in cache using lID ", lID.toString());
         }
      }
      else {
         m_lMiss++;
         return null;
      }

      return e;
   }
}

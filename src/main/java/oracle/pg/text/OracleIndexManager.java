package oracle.pg.text;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Index;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.ExceptionFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;

/**
 * OracleIndexManager provides the index management functionality required by OraclePropertyGraphBase
 * including primitives such as create/drop/get etc index.
 * <p>
 * OracleIndexManager also provides logic to handle auto indexing functionality.
 **/

public abstract class OracleIndexManager
{
   /**
    * The logger is shared by all instances. The debug flag is read once at class load, so later
    * changes to the log level do not affect the guarded debug calls.
    */
   private static SimpleLog ms_log    = SimpleLog.getLog(OracleIndexManager.class);
   private static boolean   ms_bDebug = ms_log.isDebugEnabled();

   // indices cache
   protected Map<String,OracleIndex<Vertex>>  m_vertexIndices;
   protected Map<String,OracleIndex<Edge>>    m_edgeIndices;

   // current PG
   protected OraclePropertyGraphBase          m_opg;

   // auto indexer
   private boolean                            m_bEdgeAutoIndexerEnabled   = false;
   private boolean                            m_bVertexAutoIndexerEnabled = false;

   /**
    * Auto indices are stored under these fixed names. The refresh methods recognise them among the
    * database indices by these names.
    */
   private final String                       m_szVertexAutoIndexName     = "VERTEX_AUTO_INDEX";
   private final String                       m_szEdgeAutoIndexName       = "EDGE_AUTO_INDEX";

   protected OracleAutoIndex<Vertex>          m_vertexAutoIndex;
   protected OracleAutoIndex<Edge>            m_edgeAutoIndex;

   /**
    * Integer codes for the index class, used in both directions by getEntityTypeAsInt and
    * getEntityTypeAsClass.
    */
   public final static int                    VERTEX_CLASS_ID             = 1;
   public final static int                    EDGE_CLASS_ID               = 2;

   // flag to state manager is closed
   private boolean                            m_bClosed;

   // locks for the vertex/edge index caches
   protected ReentrantReadWriteLock.WriteLock m_vertexIndexCacheLock;
   /**
    * Only the write half of each read/write lock is kept, so every guarded access is exclusive.
    */
   protected ReentrantReadWriteLock.WriteLock m_edgeIndexCacheLock;

   /**
    * Caches and locks are set up before createIndexTable, the subclass hook that runs at the end
    * of construction.
    */
   public OracleIndexManager(OraclePropertyGraphBase opg)
   {
      // assign current PG
      m_opg = opg;

      m_vertexAutoIndex           = null;
      m_edgeAutoIndex             = null;
      // disable automatic indexers (default)
      m_bEdgeAutoIndexerEnabled   = false;
      m_bVertexAutoIndexerEnabled = false;

      // init indices cache
      m_vertexIndices             = new HashMap<String,OracleIndex<Vertex>>();
      m_edgeIndices               = new HashMap<String,OracleIndex<Edge>>();

      // init locks for synchronized operations on vertex/edge index caches
      m_vertexIndexCacheLock      = new ReentrantReadWriteLock().writeLock();
      m_edgeIndexCacheLock        = new ReentrantReadWriteLock().writeLock();

      // create index table if required
      createIndexTable();
      if (ms_bDebug)
         ms_log.debug("constructor: done");
   }

   /**
    * This method refreshes the index cache to perform all index 
    * management ops with up-to-date information from database.
    * 
    */
   public void refreshIndicesCache()
   {
      // A full refresh covers manual and auto indices for both vertices and edges.
      refreshAllIndicesCache();
   }

   /**
    * This method refreshes the index cache for the vertex 
    *  auto index.
    * 
    */
   public void refreshVertexAutoIndexCache()
   {
      // refresh vertex auto index info
      ms_log.debug("refreshVertexAutoIndexCache: started, update vertex auto index");
      // The enabled flag is set from the database before the getter runs, because
      // getVertexAutoIndexer only loads an index while the flag is true.
      m_bVertexAutoIndexerEnabled = existsAutoIndexInDB(Vertex.class);

      if (m_bVertexAutoIndexerEnabled)
      {
         ms_log.debug("refreshVertexAutoIndexCache: vertex auto index enabled");
         // GET vertex auto index and assign it to the cache.
         m_vertexAutoIndex = getVertexAutoIndexer((Parameter[]) null);
      } // end if (m_bVertexAutoIndexerEnabled)
      else
      {
         ms_log.debug("refreshVertexAutoIndexCache: vertex auto index disabled");
         // vertex auto index no longer exists
         disableVertexAutoIndexer();
      } // end else { if (m_bVertexAutoIndexerEnabled)
   }   // end public void refreshVertexAutoIndexCache() {...

   /**
    * This method obtains an array list of all indices
    *
    * @return List<OracleIndex> a list of all indices from database
    */
   protected abstract List<OracleIndex> getAllIndicesFromDB();

   /**
    * This method refreshes the index cache for all auto and manual indices 
    * for vertices and edges.
    * 
    */
   public <T extends Element> void refreshAllIndicesCache()
   {
      ms_log.debug("refreshAllIndicesCache: get current list of manual and auto indices for edges and vertices");
      // Every index known to the database, vertex and edge, manual and auto. Indices that match a
      // cached entry are removed from this list as the method runs, so at the end it holds only
      // the indices that still need to be added to a cache.
      List<OracleIndex>          indices     = getAllIndicesFromDB();
      // Maps each index name to the object read from the database, for lookups by name. If two
      // entries share a name, the later one wins.
      Map<String, OracleIndex>   indicesFromDB = new HashMap<String, OracleIndex>();

      if (indices != null)
      {
         for (int idx = 0; idx < indices.size(); idx++)
         {
            indicesFromDB.put(indices.get(idx).getIndexName(), indices.get(idx));
         }  // end for (int idx = 0; idx < indices.size(); idx++) {...
      }     // end if (indices != null) {...

      // refresh vertex auto index cache
      if (!indicesFromDB.containsKey(getVertexAutoIndexName()))
      {
         ms_log.debug("refreshAllIndicesCache: vertex auto index no longer exists");
         // vertex auto index no longer exists
         disableVertexAutoIndexer();
      } // end if (!indicesFromDB.containsKey(getVertexAutoIndexName())) {...
      else
      {
         // Passing a null array means no explicit parameters. If the indexer is enabled but not
         // yet loaded, this call may load or create it.
         if (getVertexAutoIndexer((Parameter[]) null) != null)
         {
            if (ms_bDebug)
               ms_log.debug("refreshAllIndicesCache: vertex auto index " + getVertexAutoIndexName(), " already in cache ");
            // The auto index is already held in memory, so the copy just read from the database is
            // dropped from the map and the list and closed. This keeps the cached object in use
            // and stops the auto index from later being added to the manual index caches.
            OracleIndex<Vertex> indexTmp = indicesFromDB.remove(getVertexAutoIndexName());
            indices.remove(indexTmp);
            indexTmp.close();
         } // end if (getVertexAutoIndexer() != null) {...
         else
         {
            if (ms_bDebug)
               ms_log.debug("refreshAllIndicesCache: add vertex auto index " + getVertexAutoIndexName(), " to cache ");
            // No auto index object is cached yet, so the database copy becomes the cached auto
            // index and the indexer is enabled. It is taken out of the list, so the final loop
            // does not put it into a manual index cache.
            OracleAutoIndex<Vertex> index = (OracleAutoIndex<Vertex>) indicesFromDB.remove(getVertexAutoIndexName());
            indices.remove(index);
            m_vertexAutoIndex = index;
            m_bVertexAutoIndexerEnabled = true;
         } // end else { if (getVertexAutoIndexer() != null) {...
      }    // if (!indicesFromDB.containsKey(getVertexAutoIndexName())) {...

      // refresh edge auto index cache
      if (!indicesFromDB.containsKey(getEdgeAutoIndexName()))
      {
         ms_log.debug("refreshAllIndicesCache: edge auto index no longer exists");
         // edge auto index no longer exists
         disableEdgeAutoIndexer();
      } // end if (!indicesFromDB.containsKey(getEdgeAutoIndexName())) {...
      else
      {
         if (getEdgeAutoIndexer((Parameter[]) null) != null)
         {
            if (ms_bDebug)
               ms_log.debug("refreshAllIndicesCache: edge auto index " + getEdgeAutoIndexName(), " already in cache ");
            OracleIndex<Edge> indexTmp = indicesFromDB.remove(getEdgeAutoIndexName());
            indices.remove(indexTmp);
            indexTmp.close();
         } // end if (getEdgeAutoIndexer() != null) {...
         else
         {
            if (ms_bDebug)
               ms_log.debug("refreshAllIndicesCache: add edge auto index " + getEdgeAutoIndexName(), " to cache ");
            OracleAutoIndex<Edge> index = (OracleAutoIndex<Edge>) indicesFromDB.remove(getEdgeAutoIndexName());
            indices.remove(index);
            m_edgeAutoIndex = index;
            m_bEdgeAutoIndexerEnabled = true;
         } // end else { if (getEdgeAutoIndexer() != null) {...
      }    // if (!indicesFromDB.containsKey(getEdgeAutoIndexName())) {...

      Object[] cachedIndices = null;

      // vertex index cache
      if (ms_bDebug)
         ms_log.debug("refreshAllIndicesCache: get lock for manual vertex indices cache");
      // Both caches stay locked for the whole merge. Locking vertex first and then edge matches
      // refreshManualIndicesCache, so two refreshes cannot each hold one lock while waiting for
      // the other.
      m_vertexIndexCacheLock.lock();

      // edge index cache
      if (ms_bDebug)
         ms_log.debug("refreshAllIndicesCache: get lock for manual edge indices cache");
      m_edgeIndexCacheLock.lock();
      try
      {

      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
            if (indicesFromDB != null && indicesFromDB.containsKey(index.getIndexName()))
            {
               if (ms_bDebug)
                  ms_log.debug("refreshAllIndicesCache: index " + index.getIndexName(), " already in vertex cache ");
               OracleIndex<Vertex> indexTmp = indicesFromDB.remove(index.getIndexName());
               // The cached object is kept, so callers that already hold a reference keep working.
               // The fresh duplicate is closed so its resources are released.
               indices.remove(indexTmp);
               indexTmp.close();
            } // end if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
            else
            {
               // remove vertex index from cached vertex indices
               if (ms_bDebug)
                  ms_log.debug("refreshAllIndicesCache: index " + index.getIndexName(),
                               " no longer exists, remove from vertex cache ");
               // Indices no longer in the database leave the cache and are closed.
               m_vertexIndices.remove(index.getIndexName());
               // close index
               index.close();
            } // end else { if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
         }    // end for (Object obj : cachedIndices) {...
      }       // end if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...

      // synchronize edge indices
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get edge indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
            if (indicesFromDB != null && indicesFromDB.containsKey(index.getIndexName()))
            {
               if (ms_bDebug)
                  ms_log.debug("refreshAllIndicesCache: index " + index.getIndexName(), " already in cache ");
               OracleIndex<Edge> indexTmp = indicesFromDB.remove(index.getIndexName());
               indices.remove(indexTmp);
               indexTmp.close();
            } // end if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
            else
            {
               // remove edge index from cached edge indices
               if (ms_bDebug)
                  ms_log.debug("refreshAllIndicesCache: index " + index.getIndexName(),
                               " no longer exists, remove from edge cache ");
               m_edgeIndices.remove(index.getIndexName());
               // close index
               index.close();
            } // end else { if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
         }    // end for (Object obj : cachedIndices) {...
      }       // end if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...

      // add remaining indices obtained from db
      ms_log.debug("refreshAllIndicesCache: add remaining indices found in db");
      // Only indices that match nothing in the cache remain here. Each one is sent to the vertex
      // or edge cache by its index class, and any class that is not a vertex goes to the edge
      // cache.
      if (indices != null)
      {
         for (OracleIndex index : indices)
         {
            if (ms_bDebug)
               ms_log.debug("refreshAllIndicesCache: add index " + index.getIndexName(), " obtained from db ");
            if (Vertex.class.isAssignableFrom(index.getIndexClass()))
               m_vertexIndices.put(index.getIndexName(), index);
            else
               m_edgeIndices.put(index.getIndexName(), index);
         } // end for (OracleIndex index : indices) {...
      }    // end if (indices != null) {...

      }
      finally
      {
      // release lock for manual vertex indices cache
      if (ms_bDebug)
         ms_log.debug("refreshAlllIndicesCache: release lock  for manual vertex indices cache");
      // Unlocked in the same order the locks were taken, in a finally block so that an exception
      // during the merge still releases both locks.
      m_vertexIndexCacheLock.unlock();

      // release lock for manual edge indices cache
      if (ms_bDebug)
         ms_log.debug("refreshAllIndicesCache: release lock  for manual edge indices cache");
      m_edgeIndexCacheLock.unlock();
      }

      ms_log.debug("refreshAllIndicesCache: done");
   }     // public <T extends Element> void refreshAllIndicesCache() {...

   /**
    * This method refreshes the vertex index cache to perform all 
    * vertex index management ops with up-to-date information from database.
    * 
    */
   public void refreshVertexIndicesCache()
   {
      ms_log.debug("refreshVertexIndicesCache: get current list of manual indices for vertices");
      // Only vertex indices are read, and only the vertex cache lock is taken.
      List<OracleIndex<Vertex>>        indices     = getIndicesFromDB(Vertex.class);
      Map<String, OracleIndex<Vertex>> indicesFromDB = new HashMap<String, OracleIndex<Vertex>>();
      if (indices != null)
      {
         for (int idx = 0; idx < indices.size(); idx++)
         {
            indicesFromDB.put(indices.get(idx).getIndexName(), indices.get(idx));
         }  // end for (int idx = 0; idx < indices.size(); idx++) {...
      }     // end if (indices != null) {...

      Object[] cachedIndices = null;

      // vertex index cache
      if (ms_bDebug)
         ms_log.debug("refreshVertexIndicesCache: get lock for manual vertex indices cache");
      m_vertexIndexCacheLock.lock();
      try
      {

      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
            if (indicesFromDB != null && indicesFromDB.containsKey(index.getIndexName()))
            {
               if (ms_bDebug)
                  ms_log.debug("refreshVertexIndicesCache: index " + index.getIndexName(), " already in cache ");
               OracleIndex<Vertex> indexTmp = indicesFromDB.remove(index.getIndexName());
               indices.remove(indexTmp);
               indexTmp.close();
            } // end if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
            else
            {
               // remove vertex index from cached vertex indices
               if (ms_bDebug)
                  ms_log.debug("refreshVertexIndicesCache: index " + index.getIndexName(),
                               " no longer exists, remove from cache ");
               m_vertexIndices.remove(index.getIndexName());
               // close index
               index.close();
            } // end else { if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
         }    // end for (Object obj : cachedIndices) {...

         // add remaining indices obtained from db
         ms_log.debug("refreshVertexIndicesCache: add remaining indices found in db");
         // After matched entries are removed, what remains in the list is new to the cache.
         if (indices != null)
         {
            for (OracleIndex<Vertex> index: indices)
            {
               if (ms_bDebug)
                  ms_log.debug("refreshVertexIndicesCache: add index " + index.getIndexName(), " obtained from db ");
               m_vertexIndices.put(index.getIndexName(), index);
            } // end for (OracleIndex<Vertex> index : indices) {...
         }    // end if (indices != null) {...
      }       // end if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...
      // add indices obtained from db
      else if (indices != null && !indices.isEmpty())
      {
         ms_log.debug("refreshVertexIndicesCache: cache empty, add indices found in db");
         for (Object obj: indices)
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
            m_vertexIndices.put(index.getIndexName(), index);
         } // end for (Object obj : indices) {...
      }    // end else if (indices != null && !indices.isEmpty()) {...

      }
      finally
      {
      // release lock for manual vertex indices cache
      if (ms_bDebug)
         ms_log.debug("refreshVertexIndicesCache: release lock  for manual vertex indices cache");
      m_vertexIndexCacheLock.unlock();
      }

      ms_log.debug("refreshVertexIndicesCache: done");
   } // public void refreshVertexIndicesCache() {...

   /**
    * This method refreshes the edge auto index cache.
    * 
    */
   public void refreshEdgeAutoIndexCache()
   {
      // refresh edge auto index info
      ms_log.debug("refreshEdgeAutoIndexCache: started, update edge auto index");
      // Same flow as the vertex version. The flag comes from the database before the getter is
      // consulted.
      m_bEdgeAutoIndexerEnabled = existsAutoIndexInDB(Edge.class);

      if (m_bEdgeAutoIndexerEnabled)
      {
         ms_log.debug("refreshEdgeAutoIndexCache: edge auto index enabled");
         // get edge auto index and assign it to the cache.
         m_edgeAutoIndex = getEdgeAutoIndexer((Parameter[]) null);
      } // end if (m_bEdgeAutoIndexerEnabled) {...
      else
      {
         ms_log.debug("refreshEdgeAutoIndexCache: edge auto index disabled");
         // edge auto index no longer exists
         disableEdgeAutoIndexer();
      } // end else { if (m_bEdgeAutoIndexerEnabled) {...
   }   // end public void refreshEdgeAutoIndexCache() {...

   /**
    * This method refreshes the Edge index cache to perform all 
    * Edge index management ops with up-to-date information from database.
    * 
    */
   public void refreshEdgeIndicesCache()
   {
      ms_log.debug("refreshEdgeIndicesCache: get current list of manual indices for edges");
      // Only edge indices are read, and only the edge cache lock is taken.
      List<OracleIndex<Edge>>        indices     = getIndicesFromDB(Edge.class);
      Map<String, OracleIndex<Edge>> indicesFromDB = new HashMap<String, OracleIndex<Edge>>();
      if (indices != null)
      {
         for (int idx = 0; idx < indices.size(); idx++)
         {
            indicesFromDB.put(indices.get(idx).getIndexName(), indices.get(idx));
         }  // end for (int idx = 0; idx < indices.size(); idx++) {...
      }     // end if (indices != null) {...

      Object[] cachedIndices = null;

      // edge index cache
      if (ms_bDebug)
         ms_log.debug("refreshEdgeIndicesCache: get lock for manual edge indices cache");
      m_edgeIndexCacheLock.lock();
      try
      {

      // synchronize edge indices
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get Edge indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
            if (indicesFromDB != null && indicesFromDB.containsKey(index.getIndexName()))
            {
               if (ms_bDebug)
                  ms_log.debug("refreshEdgeIndicesCache: index " + index.getIndexName(), " already in cache ");
               OracleIndex<Edge> indexTmp = indicesFromDB.remove(index.getIndexName());
               indices.remove(indexTmp);
               indexTmp.close();
            } // end if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
            else
            {
               // remove Edge index from cached Edge indices
               if (ms_bDebug)
                  ms_log.debug("refreshEdgeIndicesCache: index " + index.getIndexName(),
                               " no longer exists, remove from cache ");
               m_edgeIndices.remove(index.getIndexName());
               // close index
               index.close();
            } // end else { if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
         }    // end for (Object obj : cachedIndices) {...

         // add remaining indices obtained from db
         ms_log.debug("refreshEdgeIndicesCache: add remaining indices found in db");
         if (indices != null)
         {
            for (OracleIndex<Edge> index: indices)
            {
               if (ms_bDebug)
                  ms_log.debug("refreshEdgeIndicesCache: add index " + index.getIndexName(), " obtained from db ");
               m_edgeIndices.put(index.getIndexName(), index);
            } // end for (OracleIndex<Edge> index : indices) {...
         }    // end if (indices != null) {...
      }       // end if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...
      // add indices obtained from db
      else if (indices != null && !indices.isEmpty())
      {
         ms_log.debug("refreshEdgeIndicesCache: cache empty, add indices found in db");
         for (Object obj: indices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
            m_edgeIndices.put(index.getIndexName(), index);
         } // end for (Object obj : indices) {...
      }    // end else if (indices != null && !indices.isEmpty()) {...

      }
      finally
      {
      // release lock for manual Edge indices cache
      if (ms_bDebug)
         ms_log.debug("refreshEdgeIndicesCache: release lock  for manual edge indices cache");
      m_edgeIndexCacheLock.unlock();
      }

      ms_log.debug("refreshEdgeIndicesCache: done");
   } // public void refreshEdgeIndicesCache() {...

   /**
    * This method persists metadata of the index (and the indexed key,
    * if any) into the index metadata database table.
    *
    * @see #getIndexedKeys(String, Class)
    * @see #deleteIndexMetadata(String, String, Class)
    */
   abstract protected <T extends Element> void addIndexMetadata(OracleIndex<T> index, String key);

   /**
    * This method clears all existing manual indices in the index
    * cache as well as the vertex and edge auto indices.
    * The indices will be kept in memory and will be available for 
    * use after reindexing elements.
    *
    * @see OracleIndex#reindexElements(String)
    */
   public final void clearIndices()
   {
      // make sure cache is updated
      ms_log.debug("clearIndices: refresh indices cache before executing operation");
      // The caches are synchronized with the database first, so indices created elsewhere are
      // cleared as well.
      refreshIndicesCache();

      if (ms_bDebug)
         ms_log.debug("clearIndices: clear opened indexes");

      // vertex manual indices cached
      if (m_vertexIndices != null)
      {
         if (ms_bDebug)
            ms_log.debug("clearIndices: vertex indices opened, get and clear them");
         Iterator<OracleIndex<Vertex>> indices = m_vertexIndices.values()
                                                               .iterator();
         while (indices.hasNext())
         {
            OracleIndex<Vertex> index = indices.next();
            if (ms_bDebug)
               ms_log.debug("clearIndices: clear index ", index.getIndexName());
            // clear index
            index.clearIndex();
         }      // end while (...) {...
      }         // end if {m_vertexIndices != null) {...

      // edge manual indices cached
      if (m_edgeIndices != null)
      {
         if (ms_bDebug)
            ms_log.debug("clearIndices: edge indices opened, get and clear them");
         Iterator<OracleIndex<Edge>> indices = m_edgeIndices.values()
                                                            .iterator();
         while (indices.hasNext())
         {
            OracleIndex<Edge> index = indices.next();
            if (ms_bDebug)
               ms_log.debug("clearIndices: clear index ", index.getIndexName());
            // clear index
            index.clearIndex();
         }      // end while (...) {...
      }         // end if {m_edgeIndices != null) {...

      // clear vertex auto index
      if (ms_bDebug)
         ms_log.debug("clearIndices: clear and disable vertex auto index ");
      // Auto indices are cleared but stay enabled and cached.
      if (m_vertexAutoIndex != null)
         m_vertexAutoIndex.clearIndex();

      // clear edge auto index
      if (ms_bDebug)
         ms_log.debug("clearIndices: clear and disable edge auto index ");
      if (m_edgeAutoIndex != null)
         m_edgeAutoIndex.clearIndex();

      if (ms_bDebug)
         ms_log.debug("clearIndices: done... ");
   }      // end public final void clearIndices() {...

   /**
    * This method drops all defined manual and auto indices.
    * The index cache is refreshed before dropping the indices.
    *
    */
   public final <T extends Element> void dropIndices()
   {
      // refresh indices cache
      ms_log.debug("dropAllManualIndices: refresh manual indices cache");
      // The cache is refreshed once here. The drop calls below pass false so that they do not
      // refresh again.
      refreshIndicesCache();
      // drop existing indices
      if (ms_bDebug)
         ms_log.debug("dropIndices: drop existing manual indices");
      // Manual indices are dropped before auto indices.
      dropAllManualIndices(false);

      // drop auto indices
      if (ms_bDebug)
         ms_log.debug("dropIndices: drop auto indices ");
      dropAllAutoIndices(false);

      if (ms_bDebug)
         ms_log.debug("dropIndices: done... ");
   }      // end public final void dropIndices() {...

   /**
    * This method drops all manual indices. The index cache is 
    * refreshed before dropping the indices.
    *
    */
   public final void dropAllManualIndices()
   {
      dropAllManualIndices(true);
   }

   /**
    * This method drops all manual indices. If refresh is true, the
    * index cache is refreshed before dropping the indices.
    *
    */
   public final void dropAllManualIndices(boolean refresh)
   {
      if (refresh)
      {
         ms_log.debug("dropAllManualIndices: refresh indices cache before dropping indexes");
         // A refresh before the drop catches manual indices created by other sessions.
         refreshIndicesCache();
      }

      if (ms_bDebug)
         ms_log.debug("dropAllManualIndices: clear opened indexes");
      Object[] cachedIndices = null;

      // vertex manual indices
      if (ms_bDebug)
         ms_log.debug("dropAllManualIndices: get lock for manual vertex indices cache");
      // Vertex and edge caches are locked one after the other, never together, and each lock is
      // released before the next one is taken.
      m_vertexIndexCacheLock.lock();

      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
            if (ms_bDebug)
               ms_log.debug("dropAllManualIndices: drop index " + index.getIndexName(), " and remove from cache ");
            // The entry leaves the cache before the drop, so a failed drop still leaves the index
            // out of the cache.
            m_vertexIndices.remove(index.getIndexName());
            // drop index
            index.dropIndex();
         } // end for (Object obj : cachedIndices) {...

         if (ms_bDebug)
         {
            // release lock for manual vertex indices cache
            ms_log.debug("dropAllManualIndices: release lock  for manual vertex indices cache");
         }
      }    // end  if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...
      // release lock for manual vertex indices cache
      m_vertexIndexCacheLock.unlock();

      // edge manual indices
      if (ms_bDebug)
         ms_log.debug("dropAllManualIndices: get lock for manual edge indices cache");
      // synchronize edge indices
      m_edgeIndexCacheLock.lock();
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get edge indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
            if (ms_bDebug)
               ms_log.debug("dropAllManualIndices: drop index " + index.getIndexName(), " and remove from cache ");
            m_edgeIndices.remove(index.getIndexName());
            // drop index
            index.dropIndex();
         } // end for (Object obj : cachedIndices) {...

         if (ms_bDebug)
         {
            // release lock for manual edge indices cache
            ms_log.debug("dropAllManualIndices: release lock  for manual edge indices cache");
         }
      }    // if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...
      // release lock for manual edge indices cache
      m_edgeIndexCacheLock.unlock();

      if (ms_bDebug)
         ms_log.debug("dropAllManualIndices: done... ");
   }      // end public final void dropAllManualIndices(boolean refresh) {...

   /**
    * This method refreshes the indices cache to perform all manual index 
    * management ops with up-to-date information from database.
    * 
    */
   public <T extends Element> void refreshManualIndicesCache()
   {
      ms_log.debug("refreshManualIndicesCache: get current list of manual indices for edges and vertices");
      // A null class asks for indices of every class. Unlike refreshAllIndicesCache, the auto
      // index entries are not handled separately here.
      List<OracleIndex<T>>        indices     = getIndicesFromDB((Class<T>) null);
      Map<String, OracleIndex> indicesFromDB = new HashMap<String, OracleIndex>();
      if (indices != null)
      {
         for (int idx = 0; idx < indices.size(); idx++)
         {
            indicesFromDB.put(indices.get(idx).getIndexName(), indices.get(idx));
         }  // end for (int idx = 0; idx < indices.size(); idx++) {...
      }     // end if (indices != null) {...

      Object[] cachedIndices = null;

      // vertex index cache
      if (ms_bDebug)
         ms_log.debug("refreshManualIndicesCache: get lock for manual vertex indices cache");
      // Vertex lock first and then edge, the same order as refreshAllIndicesCache.
      m_vertexIndexCacheLock.lock();

      // edge index cache
      if (ms_bDebug)
         ms_log.debug("refreshManualIndicesCache: get lock for manual edge indices cache");
      m_edgeIndexCacheLock.lock();
      try
      {

      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
            if (indicesFromDB != null && indicesFromDB.containsKey(index.getIndexName()))
            {
               if (ms_bDebug)
                  ms_log.debug("refreshManualIndicesCache: index " + index.getIndexName(), " already in vertex cache ");
               OracleIndex<Vertex> indexTmp = indicesFromDB.remove(index.getIndexName());
               indices.remove(indexTmp);
               indexTmp.close();
            } // end if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
            else
            {
               // remove vertex index from cached vertex indices
               if (ms_bDebug)
                  ms_log.debug("refreshManualIndicesCache: index " + index.getIndexName(),
                               " no longer exists, remove from vertex cache ");
               m_vertexIndices.remove(index.getIndexName());
               // close index
               index.close();
            } // end else { if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
         }    // end for (Object obj : cachedIndices) {...
      }       // end if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...

      // synchronize edge indices
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get edge indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
            if (indicesFromDB != null && indicesFromDB.containsKey(index.getIndexName()))
            {
               if (ms_bDebug)
                  ms_log.debug("refreshManualIndicesCache: index " + index.getIndexName(), " already in cache ");
               OracleIndex<Edge> indexTmp = indicesFromDB.remove(index.getIndexName());
               indices.remove(indexTmp);
               indexTmp.close();
            } // end if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
            else
            {
               // remove edge index from cached edge indices
               if (ms_bDebug)
                  ms_log.debug("refreshManualIndicesCache: index " + index.getIndexName(),
                               " no longer exists, remove from edge cache ");
               m_edgeIndices.remove(index.getIndexName());
               // close index
               index.close();
            } // end else { if (indicesFromDB != null && ...containsKey(index.getIndexName())) {...
         }    // end for (Object obj : cachedIndices) {...
      }       // end if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...

      // add remaining indices obtained from db
      ms_log.debug("refreshManualIndicesCache: add remaining indices found in db");
      if (indices != null)
      {
         for (OracleIndex index : indices)
         {
            if (ms_bDebug)
               ms_log.debug("refreshManualIndicesCache: add index " + index.getIndexName(), " obtained from db ");
            // Anything that is not a vertex index is filed under edges.
            if (Vertex.class.isAssignableFrom(index.getIndexClass()))
               m_vertexIndices.put(index.getIndexName(), index);
            else
               m_edgeIndices.put(index.getIndexName(), index);
         } // end for (OracleIndex index : indices) {...
      }    // end if (indices != null) {...

      }
      finally
      {
      // release lock for manual vertex indices cache
      if (ms_bDebug)
         ms_log.debug("refreshManualIndicesCache: release lock  for manual vertex indices cache");
      m_vertexIndexCacheLock.unlock();

      // release lock for manual edge indices cache
      if (ms_bDebug)
         ms_log.debug("refreshManualIndicesCache: release lock  for manual edge indices cache");
      m_edgeIndexCacheLock.unlock();
      }

      ms_log.debug("refreshManualIndicesCache: done");
   }      // public <T extends Element> void refreshManualIndicesCache() {...

   /**
    * This method drops all auto indices. 
    *
    */
   public final void dropAllAutoIndices()
   {
      dropAllAutoIndices(true);
   }

   /**
    * This method drops all auto indices.
    *
    */
   public final void dropAllAutoIndices(boolean refresh)
   {
      // refresh indices cache 
      if (refresh)
      {
         ms_log.debug("dropAllAutoIndices: refresh indices cache");
         // The refresh brings the enabled flags and auto index objects in line with the database,
         // because the disable calls below only act while a flag is set.
         refreshAllIndicesCache();
      }

      // clear and disable vertex auto index
      if (ms_bDebug)
         ms_log.debug("dropAllAutoIndices: clear and disable vertex auto index ");
      // Disabling drops the auto index and deletes its key metadata.
      disableVertexAutoIndexer();

      // clear and disable edge auto index
      if (ms_bDebug)
         ms_log.debug("dropAllAutoIndices: clear and disable edge auto index ");
      disableEdgeAutoIndexer();

      if (ms_bDebug)
         ms_log.debug("dropAllAutoIndices: done... ");
   }

   /**
    * This method clears and closes all opened indices. Manual indices are
    * also removed from the cache.
    *
    */
   public final void clearAndCloseIndices()
   {
      if (ms_bDebug)
         ms_log.debug("clearAndCloseIndices: clear opened indexes and close them");
      Object[] cachedIndices = null;

      // sync cache
      ms_log.debug("clearAndCloseIndices: refresh indices cache");
      // Refreshed first so that indices created elsewhere are cleared and closed as well.
      refreshIndicesCache();

      // vertex manual indices
      if (ms_bDebug)
         ms_log.debug("clearAndCloseIndices: get lock for manual vertex indices cache");
      m_vertexIndexCacheLock.lock();

      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
            if (ms_bDebug)
               ms_log.debug("clearAndCloseIndices: clear, close index " + index.getIndexName(),
                            " and remove from cache ");
            m_vertexIndices.remove(index.getIndexName());
            // The index is cleared before it is closed, because clearing needs an open index.
            index.clearIndex();
            index.close();
         } // end for (Object obj : cachedIndices) {...

         if (ms_bDebug)
            // release lock for manual vertex indices cache
            ms_log.debug("clearAndCloseIndices: release lock  for manual vertex indices cache");
      }    // end  if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...
      // release lock for manual vertex indices cache
      m_vertexIndexCacheLock.unlock();

      // edge manual indices
      if (ms_bDebug)
         ms_log.debug("clearAndCloseIndices: get lock for manual edge indices cache");
      // synchronize edge indices
      m_edgeIndexCacheLock.lock();
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get edge indices
         for (Object obj: cachedIndices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
            if (ms_bDebug)
               ms_log.debug("clearAndCloseIndices: clear, close index " + index.getIndexName(),
                            " and remove from cache ");
            m_edgeIndices.remove(index.getIndexName());
            index.clearIndex();
            index.close();
         } // end for (Object obj : cachedIndices) {...

         if (ms_bDebug)
            // release lock for manual edge indices cache
            ms_log.debug("clearAndCloseIndices: release lock  for manual edge indices cache");
      }    // if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...
      // release lock for manual edge indices cache
      m_edgeIndexCacheLock.unlock();

      // clear and close vertex auto index
      if (m_vertexAutoIndex != null)
      {
         if (ms_bDebug)
            ms_log.debug("clearAndCloseIndices: clear and close vertex auto index ", m_vertexAutoIndex.getIndexName());
         m_vertexAutoIndex.clearIndex();
         // The auto index objects stay assigned after closing. closeIndices, by contrast, sets
         // them to null.
         m_vertexAutoIndex.close();
      }

      // clear and close edge auto index
      if (m_edgeAutoIndex != null)
      {
         if (ms_bDebug)
            ms_log.debug("clearAndCloseIndices: clear and close edge auto index ", m_edgeAutoIndex.getIndexName());
         m_edgeAutoIndex.clearIndex();
         m_edgeAutoIndex.close();
      }
      if (ms_bDebug)
         ms_log.debug("clearAndCloseIndices: done... ");
   }    // end public final void clearAndCloseIndices() {...

   public void close()
   {
      // A second close only logs a warning. This flag is the only guard against repeated closing.
      if (m_bClosed)
      {
         ms_log.warn("close: index manager already closed, do nothing");
         return;
      } // end if (m_bClosed) {...

      if (ms_bDebug)
         ms_log.debug("close: close opened indices");
      closeIndices();
   }      // end public void close() {...

   /**
    * This method closes all cached indexes and removes them 
    * from the cache.
    *
    */
   public final void closeIndices()
   {
      if (ms_bDebug)
         ms_log.debug("closeIndices: commit opened indexes and close them");

      Object[] cachedIndices = null;

      // sync cache
      ms_log.debug("closeIndices: refresh indices cache");
      // Refreshed first so that indices only present in the database are closed and released too.
      refreshIndicesCache();

      // vertex manual indices
      if (ms_bDebug)
         ms_log.debug("closeIndices: get lock for manual vertex indices cache");
      m_vertexIndexCacheLock.lock();
      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj : cachedIndices) 
         {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>)obj;
            if (ms_bDebug) ms_log.debug("closeIndices: close index " + index.getIndexName(), " and remove from cache ");
            m_vertexIndices.remove(index.getIndexName());
            // Each index is removed from the cache before it is closed, so the cache never holds a
            // closed manual index.
            index.close();
         }      // end for (Object obj : cachedIndices) {...
         if (ms_bDebug) ms_log.debug("closeIndices: release lock  for manual vertex indices cache");
      }         // end  if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...
      m_vertexIndexCacheLock.unlock();

      // edge manual indices
      if (ms_bDebug) ms_log.debug("closeIndices: get lock for manual edge indices cache");
      m_edgeIndexCacheLock.lock();

      // synchronize edge indices
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get edge indices
         for (Object obj : cachedIndices)
         {
            OracleIndex<Edge> index = (OracleIndex<Edge>)obj;
            if (ms_bDebug) ms_log.debug("closeIndices: close index " + index.getIndexName(), " and remove from cache ");
            m_edgeIndices.remove(index.getIndexName());
            index.close();
         }       // end for (Object obj : cachedIndices) {...
         if (ms_bDebug) ms_log.debug("closeIndices: release lock  for manual edge indices cache");
      }          // if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...
      m_edgeIndexCacheLock.unlock();

      // close vertex auto index
      if (m_vertexAutoIndex != null)
      {
         if (ms_bDebug) ms_log.debug("closeIndices: close vertex auto index ", m_vertexAutoIndex.getIndexName());
         m_vertexAutoIndex.close();
         // Set to null so that a later getVertexAutoIndexer call reloads or recreates the index
         // instead of handing back the closed one.
         m_vertexAutoIndex = null;
      } // end if (m_vertexAutoIndex != null) {...

      // close edge auto index
      if (m_edgeAutoIndex != null)
      {
         if (ms_bDebug) ms_log.debug("closeIndices: close edge auto index ", m_edgeAutoIndex.getIndexName());
         m_edgeAutoIndex.close();
         m_edgeAutoIndex = null;
      }  // end if (m_edgeAutoIndex != null) {...

      if (ms_bDebug) ms_log.debug("closeIndices: done... ");
   }     // end public final void closeIndices() {...

   /**
    * This method commits all cached indexes.
    *
    */
   public void commitIndices()
   {
      if (ms_bDebug) ms_log.debug("commitIndices: commit opened indexes");

      // sync cache
      ms_log.debug("commitIndices: refresh  indices cache");
      // The refresh lets indices added by other sessions be committed too.
      refreshIndicesCache();

      Object[] cachedIndices = null;

      // vertex manual indices
      if (ms_bDebug) ms_log.debug("commitIndices: get lock for manual vertex indices cache");
      m_vertexIndexCacheLock.lock();
      try
      {
      // synchronize vertex indices
      if (m_vertexIndices != null && !m_vertexIndices.isEmpty())
      {
         // get cached vertex indices
         cachedIndices = m_vertexIndices.values().toArray();
         // get vertex indices
         for (Object obj : cachedIndices) {
            OracleIndex<Vertex> index = (OracleIndex<Vertex>)obj;
            if (ms_bDebug) ms_log.debug("commitIndices: commit index " + index.getIndexName());
            index.commit();
         }              // end for (Object obj : cachedIndices) {...
         if (ms_bDebug) 
            // release lock for manual vertex indices cache
            ms_log.debug("commitIndices: release lock  for manual vertex indices cache");
      }         // end  if (m_vertexIndices != null && !m_vertexIndices.isEmpty()) {...
      }
      finally
      {
      m_vertexIndexCacheLock.unlock();
      }

      // edge manual indices
      if (ms_bDebug) ms_log.debug("commitIndices: get lock for manual edge indices cache");
      // synchronize edge indices
      m_edgeIndexCacheLock.lock();
      try
      {
      if (m_edgeIndices != null && !m_edgeIndices.isEmpty())
      {
         // get cached edge indices
         cachedIndices = m_edgeIndices.values().toArray();
         // get edge indices
         for (Object obj : cachedIndices) {
            OracleIndex<Edge> index = (OracleIndex<Edge>)obj;
            if (ms_bDebug) ms_log.debug("commitIndices: commit index " + index.getIndexName());
            index.commit();
         }              // end for (Object obj : cachedIndices) {...
         if (ms_bDebug) 
            // release lock for manual edge indices cache
            ms_log.debug("commitIndices: release lock  for manual edge indices cache");
      }        // if (m_edgeIndices != null && !m_edgeIndices.isEmpty()) {...
      }
      finally
      {
      m_edgeIndexCacheLock.unlock();
      }

      // commit vertex auto index
      if (getVertexAutoIndexer() != null)
      {
         if (ms_bDebug) ms_log.debug("commitIndices: commit vertex auto index ", m_vertexAutoIndex.getIndexName());
         m_vertexAutoIndex.commit();
      }

      // commit edge auto index
      if (getEdgeAutoIndexer() != null)
      {
         if (ms_bDebug) ms_log.debug("commitIndices: commit edge auto index ", m_edgeAutoIndex.getIndexName());
         m_edgeAutoIndex.commit();
      }

      if (ms_bDebug) ms_log.debug("commitIndices: done... ");
   }

   /**
    * This method returns whether the specified key is auto indexed or not. If all
    * keys are auto indexed ("*" in the metadata), return true.
    *
    * @return boolean true if key is in auto index, false otherwise
    */
   public final <T extends Element> boolean containsIndexedKey (String key, Class<T> indexClass)
   {
      // The vertex test comes first. A class that matches neither Vertex nor Edge returns false
      // instead of throwing.
      if (Vertex.class.isAssignableFrom(indexClass))
      {
         if (ms_bDebug) ms_log.debug("containsIndexedKey: index class is a vertex, check ", "vertex auto index metadata in db ");
         // check whether all keys are enabled. In the table * represents all keys
         if (containsIndexedKeyFromDB("*", getVertexAutoIndexName(), Vertex.class))
         {
           if (ms_bDebug) ms_log.debug("containsIndexedKey: all keys enabled return true");
           return true;
         } // end if (containsIndexedKeyFromDB(...)) {...

         // check whether key is in metadata database table
         return containsIndexedKeyFromDB (key, getVertexAutoIndexName(), Vertex.class);
      } // end if (Vertex.class.isAssignableFrom(indexClass)) {...
      else if (Edge.class.isAssignableFrom(indexClass)) {
         if (ms_bDebug) ms_log.debug("containsIndexedKey: index class is an edge, check ", "edge auto index metadata in db ");
         // check whether all keys are enabled. In the table * represents all keys
         if (containsIndexedKeyFromDB("*", getEdgeAutoIndexName(), Edge.class))
         {
           if (ms_bDebug) ms_log.debug("containsIndexedKey: all keys enabled return true");
           return true;
         } // end if (containsIndexedKeyFromDB(...)) {...

         return containsIndexedKeyFromDB (key, getEdgeAutoIndexName(), Edge.class);
      } // end if (Vertex.class.isAssignableFrom(indexClass)) { else if (Edge.class.isAssignableFrom(indexClass))

      return false;
   }   // public final <T extends Element> boolean containsIndexedKey(...) {...

   /**
    * This method checks whether the indexed key in a key associated with a particular
    * index class is enabled or not
    */
   abstract protected <T extends Element> boolean containsIndexedKeyFromDB (String key, String indexName, Class<T> indexClass);

   /**
    * This method creates a new index on the Property Graph with the specified name.
    * If an index with that name is already cached, the cached index is returned.
    * 
    * indexParameters, if specified, name the index, and other metadata such as 
    * the text table name, or tablespace such that the defaults would be overridden.
    *
    * @param indexName name of the new index.
    * @param indexClass vertex or edge
    * @param indexParameters The type and sub type of the <tt>Index</tt> to create. 
    * It can be a general index or spatial index.
    * It can be a text index or a value index (default). 
    * @return the new <tt>Index</tt> created
    *
    */
   public synchronized final <T extends Element> OracleIndex<T> createIndex(String indexName, 
                                                                            Class<T> indexClass,
                                                                            OraclePropertyGraphBase pg,
                                                                            Parameter ... indexParameters)
   { 
      // Passing true persists the index metadata when the index is new.
      return createInternalIndex(indexName, indexClass,pg, true, indexParameters);
   }

   /**
    * This method creates index on the Property Graph with the specified parameters.
    *
    * @param indexName name of the new index.
    * @param indexClass vertex or edge
    * @param indexParameters The type and sub type of the <tt>Index</tt> to create. 
    * It can be a general index or spatial index.
    * It can be a text index or a value index (default).
    * @param erase whether the index is created anew and its metadata persisted
    *
    * @return the new <tt>Index</tt> created
    */
   private synchronized final <T extends Element> OracleIndex<T> createInternalIndex(String indexName, Class<T> indexClass, OraclePropertyGraphBase pg, 
                                                                                     boolean erase, Parameter ... indexParameters )
   {
      // check index class is a vertex
      if (Vertex.class.isAssignableFrom(indexClass))
      {
         if (ms_bDebug)
            ms_log.debug("createInternalIndex: create index " + indexName, " as vertex index");

         // return cached index if already created
         if (m_vertexIndices != null && m_vertexIndices.containsKey(indexName))
         {
            if (ms_bDebug)
               ms_log.debug("createInternalIndex: get index from cache");
            return (OracleIndex<T>)m_vertexIndices.get(indexName);
         }

         // init index
         OracleIndex<Vertex> index = getVertexIndexFromPG(indexName, indexParameters, erase);

         if (index != null)
         {
            if (erase)
            {
               // persist index data
               if (ms_bDebug)
                  ms_log.debug("createInternalIndex: persist index into index metadata table");

               // A null key records only the index itself, with no indexed key.
               addIndexMetadata(index, null);
            }

            // add index to vertex cache
            m_vertexIndexCacheLock.lock();
            // init cache if required
            if (m_vertexIndices == null)
            {
               if (ms_bDebug)
                  ms_log.debug("createInternalIndex: initialize vertex index cache");
               m_vertexIndices = new HashMap<String,OracleIndex<Vertex>>();
            }

            // add index to vertex indices cache
            if (ms_bDebug)
               ms_log.debug("createInternalIndex: add index to vertex index cache");
            m_vertexIndices.put(indexName, index);

            m_vertexIndexCacheLock.unlock();
         } // end if (index != null) { ... 

         return (OracleIndex<T>)index;
      } // end if (Vertex.class.isAssignableFrom(indexClass)) {...
      else if (Edge.class.isAssignableFrom(indexClass))
      {
         if (ms_bDebug)
            ms_log.debug("createInternalIndex: create index " + indexName, " as edge index");

         // return cached index if already created
         if (m_edgeIndices != null && m_edgeIndices.containsKey(indexName))
         {
            return (OracleIndex<T>)m_edgeIndices.get(indexName);
         }

         // init index
         OracleIndex<Edge> index = getEdgeIndexFromPG(indexName, indexParameters, erase);

         if (index != null)
         {
            if (erase)
            {
               // persist index data
               if (ms_bDebug)
                  ms_log.debug("createInternalIndex: persist index into index metadata table");

               addIndexMetadata(index, null);
            }
            // add index to edge cache
            m_edgeIndexCacheLock.lock();
            // init cache if required
            if ( m_edgeIndices == null)
            {
               if (ms_bDebug)
                  ms_log.debug("createInternalIndex: initialize edge index cache");
               m_edgeIndices = new HashMap<String,OracleIndex<Edge>>();
            }
            // add index to edge cache
            if (ms_bDebug)
               ms_log.debug("createInternalIndex: add index to edge index cache");
            m_edgeIndices.put(indexName, index);
            m_edgeIndexCacheLock.unlock();
         }  // end if (index != null) {...

         return (OracleIndex<T>) index;
      } // end else if (Edge.class.isAssignableFrom(indexClass)) {...

      // index class is neither vertex or edge, throw exception
      throw ExceptionFactory.classIsNotIndexable(indexClass);
   }

   /**
    * This method deletes the metadata of the index with the given name (and key, 
    * if specified) of indexClass from the index metadata database table. 
    */
   abstract protected <T extends Element> void deleteIndexMetadata(String indexName, String key, Class<T> indexClass);

   /**
    * This method disables automatic indexing for edges.
    * <br>
    * <br>By disabling automatic indexing, automatic edge index will be dropped from in-memory collection (if any) 
    * and from the database.
    */

   public final void disableEdgeAutoIndexer()
   {
      // The method does nothing while the indexer is already disabled. Call paths that must clean
      // up set the flag from the database first.
      if (!m_bEdgeAutoIndexerEnabled)
      {
         ms_log.debug("disableEdgeAutoIndexer: index already disabled");
         return;
      }

      m_bEdgeAutoIndexerEnabled = false;

      if (m_edgeAutoIndex != null)
      {
         if (ms_bDebug)
            ms_log.debug("disableEdgeAutoIndexer: remove all and close index");
         // The index data is dropped first. Its name is still read from the object afterwards in
         // order to delete the per-key metadata.
         m_edgeAutoIndex.dropIndex();

         // delete edge auto indexing metadata
         String indexName = m_edgeAutoIndex.getIndexName();
         Class indexClass = Edge.class;
         // Every indexed key row of the auto index is deleted one by one. A null key list deletes
         // nothing.
         List<String> keys = getIndexedKeys(indexName,indexClass);
         if (keys != null)
         {
            for (String key: keys)
            {
               deleteIndexMetadata(indexName, key, indexClass);
            } // end for (String key : keys) {...
         } // end if (keys != null) {...

         m_edgeAutoIndex = null;
      } // end if (m_edgeAutoIndex != null) {...

      m_edgeAutoIndex = null;
   }

   /**
    * This method disables automatic indexing for vertices.
    * <br>
    * <br>By disabling automatic indexing, automatic vertex index will be dropped from in-memory collection (if any) 
    * and from the database.
    */
   public final void disableVertexAutoIndexer()
   {
      // The method does nothing while the indexer is already disabled. The refresh methods set the
      // flag from the database before calling this.
      if (!m_bVertexAutoIndexerEnabled)
      {
         ms_log.debug("disableVertexAutoIndexer: index already disabled");
         return;
      }  // end if (!m_bVertexAutoIndexerEnabled) {...

      m_bVertexAutoIndexerEnabled = false;

      if (m_vertexAutoIndex != null)
      {
         if (ms_bDebug)
            ms_log.debug("disableVertexAutoIndexer: remove all and close index");
         // drop auto index
         m_vertexAutoIndex.dropIndex();

         String indexName = m_vertexAutoIndex.getIndexName();
         Class indexClass = Vertex.class;
         List<String> keys = getIndexedKeys(indexName, indexClass);
         if (keys != null)
         {
            for (String key: keys)
            {
               // delete auto index metadata for the key
               deleteIndexMetadata(indexName, key, indexClass);
            } // end for (String key : keys) {...
         } // end if (keys != null) {...

         m_vertexAutoIndex = null;
      } // end if (m_vertexAutoIndex != null) {...

      m_vertexAutoIndex = null;
   }  // end public final void disableVertexAutoIndexer() {...

   /**
    * This method drops existing index (if any) which matches the name with indexName
    *
    * @param indexName the name of the <tt>Index</tt> to remove.
    */
   public final void dropIndex(String indexName)
   {
      dropIndex(indexName, true);
   }

   /**
    * This method drops existing index (if any) which matches the name with indexName.
    * Refresh can be done to sync the cache with database before deleting the index.
    *
    * @param indexName the name of the <tt>Index</tt> to remove.
    * @param refresh whether the cache is synchronized with the database before 
    * removing the index.
    */
   public final void dropIndex(String indexName, boolean refresh)
   {
      if (ms_bDebug)
         ms_log.debug("dropIndex: started with index ", indexName);

      if (refresh)
      {
         ms_log.debug("dropIndex: refresh indices cache");
         // Refreshed so that the vertex/edge checks below see indices defined by other sessions.
         refreshIndicesCache();
      }

      // check index is on vertices
      if (existVertexIndex(indexName))
      {
         if (ms_bDebug)
            ms_log.debug("dropIndex: index is a vertex index");
         // get index from cache or database
         OracleIndex<Vertex> index = getVertexIndex(indexName, false);
         // if not stop execution, index is not defined
         if (index == null)
         {
            ms_log.debug("dropIndex: index not defined");
            return;
         }
         else
         {
            if (ms_bDebug)
               ms_log.debug("dropIndex: drop index data");
            // drop index
            index.dropIndex();

            // remove index from cache
            m_vertexIndexCacheLock.lock();
            if (m_vertexIndices != null && m_vertexIndices.containsKey(indexName))
            {
               if (ms_bDebug)
                  ms_log.debug("dropIndex: remove index from vertex cache");
               m_vertexIndices.remove(indexName);
            }
            m_vertexIndexCacheLock.unlock();

            // delete index meta data from database
            if (ms_bDebug) 
               ms_log.debug("dropIndex: delete index meta data from index table");
            // A null key deletes the metadata of the whole index and not just one key.
            deleteIndexMetadata(indexName, null, Vertex.class);
         }
      } // end if (existVertexIndex(indexName)) {...
      else if (existEdgeIndex(indexName))
      {
         if (ms_bDebug)
            ms_log.debug("dropIndex: index is a vertex index");
         OracleIndex<Edge> index = getEdgeIndex(indexName, false);
         // if not stop execution, index is not defined
         if (index == null)
         {
            ms_log.debug("dropIndex: index not defined");
            return;
         } // end if (index == null) {...
         else
         {
            if (ms_bDebug)
               ms_log.debug("dropIndex: drop index data");
            // drop index
            index.dropIndex();

            // remove index from cache
            m_edgeIndexCacheLock.lock();
            if (m_edgeIndices != null && m_edgeIndices.containsKey(indexName))
            {
               if (ms_bDebug)
                  ms_log.debug("dropIndex: remove index from edges cache");
               m_edgeIndices.remove(indexName);
            }
            m_edgeIndexCacheLock.unlock();

            // delete index meta data from database
            if (ms_bDebug) 
               ms_log.debug("dropIndex: delete index meta data from index table");
            deleteIndexMetadata(indexName, null, Edge.class);
         }  // end else { if (index == null) {...
      } // end else if (existEdgeIndex(indexName)) {...
   } // end public final void dropIndex(String indexName, boolean refresh) {...

   /**
    * This method drops all existing indices and their metadata
    *
    */
   public final void dropAllIndices()
   {
      if (ms_bDebug)
         ms_log.debug("dropAllIndices: started, drop all indices");
      // Indices are dropped first, while their metadata still exists, and only then is the
      // metadata table emptied.
      dropIndices();

      if (ms_bDebug)
         ms_log.debug("dropAllIndices: delete indices from table");
      dropIndexMetadata();
   }

   /**
    * This method removes all indices from metadata of index manager
    *
    */
   abstract protected void dropIndexMetadata();

   /**
    * Enables edge automatic indexing.
    */
   public final void enableEdgeAutoIndexer()
   {
      // This only sets the flag. The auto index object is created or loaded lazily by
      // getEdgeAutoIndexer.
      if (!m_bEdgeAutoIndexerEnabled)
         m_bEdgeAutoIndexerEnabled = true;
   } // end public final void enableEdgeAutoIndexer() {...

   /**
    * Enables vertex automatic indexing.
    */
   public final void enableVertexAutoIndexer()
   {
      // This only sets the flag. The auto index object is created or loaded lazily by
      // getVertexAutoIndexer.
      if (!m_bVertexAutoIndexerEnabled)
         m_bVertexAutoIndexerEnabled = true;
   } // end public final void enableVertexAutoIndexer() {...

   /**
    * This method returns true if an edge index with name indexName exists, false otherwise.
    * First search is done with cached indices. If the index is in the cache, function returns true.
    * Otherwise, the function searches the database index metadata table to find the index using  name of index.  
    */
   public final boolean existEdgeIndex(String indexName)
   {
      // The cache is checked first, so the database is queried only on a cache miss.
      return (m_edgeIndices != null && m_edgeIndices.containsKey(indexName)) || existsIndexInDB(indexName, Edge.class);

   } // end public final boolean existEdgeIndex(String indexName) {...

   /**
    * This method checks whether an index with name indexName exists according to
    * the class of index specified.
    */
   abstract protected <T extends Element> boolean existsIndexInDB(String indexName, Class<T> indexClass);

   /**
    * This method checks whether a manual index is defined on the index class
    * in the database
    */
   protected final <T extends Element> boolean existsManualIndexesInDB(Class<T> indexClass)
   {
      // The false flag selects manual indices.
      return existsIndexesInDB(indexClass, false);
   }

   /**
    * This method checks whether an auto index is defined on the index class
    * in the database.
    */
   protected final <T extends Element> boolean existsAutoIndexInDB(Class<T> indexClass)
   {
      // The true flag selects the auto index.
      return existsIndexesInDB(indexClass, true);
   }

   /**
    * This method checks whether a manual or auto index exist on a particular 
    * set. True for auto indices, false for manual.
    */
   abstract protected <T extends Element> boolean existsIndexesInDB(Class<T> indexClass, boolean auto);

   /**
    * This method returns true if a vertex index with name indexName exists, false otherwise.
    * Initial search is done with cached indices. If the index is in the cache, function returns true.
    * Otherwise, the index table is searched to find the index using the name of index.  
    */
   public final boolean existVertexIndex(String indexName)
   {
      return (m_vertexIndices != null && m_vertexIndices.containsKey(indexName)) || existsIndexInDB(indexName, Vertex.class);
   } // end public final boolean existVertexIndex(String indexName) {...

   /**
    * This method gets the auto index with the given name and class from the database.
    *
    * @return OracleAutoIndex&lt;T&gt; the auto index
    */
   abstract protected <T extends Element> OracleAutoIndex<T> getAutoIndexFromDB(String indexName, Class<T> indexClass);

   /**
    * This method gets edge auto indexer property graph if enabled. Returns null
    * otherwise.
    *
    * @return OracleIndex&lt;Edge&gt; edge auto indexer
    */
   public OracleAutoIndex<Edge> getEdgeAutoIndexer(Parameter... indexParameters)
   {
      // The auto index is resolved only once, while enabled and not yet cached. After that the
      // cached object is returned and the parameters are ignored.
      if (isEdgeAutoIndexerEnabled() && m_edgeAutoIndex == null)
      {
         // A new auto index is created only when none is recorded in the database. Otherwise the
         // stored one is loaded, so that it is not overwritten.
         if (!existsAutoIndexInDB(Edge.class))
         {
            if (ms_bDebug)
               ms_log.debug("getEdgeAutoIndexer: create new edge auto indexer");

            // if indexParameters sent in - use them
            if (indexParameters != null && indexParameters.length > 0)
               ms_log.debug("getEdgeAutoIndexer: use indexParameters passed in");
            // get from the graph
            else if (m_opg.getDefaultIndexParameters() != null)
               indexParameters = m_opg.getDefaultIndexParameters().getParameters();
            else
               // using global default
               indexParameters = OracleIndexParameters.defaultIndexParams();

            // create it
            m_edgeAutoIndex = getEdgeAutoIndexFromPG(indexParameters, true);
         } // end if (!existsAutoIndexInDB(Edge.class)) {...
         else
         {
            if (ms_bDebug)
               ms_log.debug("getEdgeAutoIndexer: get edge auto indexer from DB");

            // auto index exists in DB, load it
            m_edgeAutoIndex = getAutoIndexFromDB(getEdgeAutoIndexName(), Edge.class);
         } // end else { if (!existsAutoIndexInDB(Edge.class)) {...
      } // end if (isEdgeAutoIndexerEnabled() && m_edgeAutoIndex == null) {...
      else if (!isEdgeAutoIndexerEnabled())
      {
         // A disabled indexer always returns null and drops the cached reference, without closing
         // it.
         m_edgeAutoIndex = null;
         if (ms_bDebug)
            ms_log.debug("getEdgeAutoIndexer: disabled, return null");
      } // end else if (!isEdgeAutoIndexerEnabled()) {...

      if (ms_bDebug)
         ms_log.debug("getEdgeAutoIndexer: return edge auto index");
      // return edge auto index
      return m_edgeAutoIndex;
   } // end public OracleAutoIndex<Edge> getEdgeAutoIndexer(...) {...

   /**
    * This method gets and returns the edge <tt>Index</tt> with the specified name, cache is refreshed. 
    * Cost is high since it requires synchronization.
    * 
    * @param indexName name of edge <tt>Index</tt> to retrieve
    * @return OracleIndex<Edge> the previously created <tt>Index</tt> with the provided name
    */
   public final <T extends Element> OracleIndex<T> getEdgeIndex(String indexName)
   {
      return getEdgeIndex(indexName, true);
   }

   /**
    * This method gets and returns the edge <tt>Index</tt> with the specified name. 
    * If refresh is true, the index cache is refreshed first. 
    * If the index is not in the cache, it is obtained from the database and cached.
    * 
    * Cost is high if refresh is true since it requires cache refresh. 
    * Consequently, lower cost when false is desired unless it is felt that 
    * the index is not in the cache.
    * 
    * @param indexName name of edge <tt>Index</tt> to retrieve
    * @param refresh whether the index cache is refreshed before executing operation
    * @return OracleIndex<Edge> the previously created <tt>Index</tt> with the provided name
    */
   public final <T extends Element> OracleIndex<T> getEdgeIndex(String indexName, boolean refresh)
   {
      if (ms_bDebug)
         ms_log.debug("getEdgeIndex: search index ", indexName);

      // sync cache with DB
      if (refresh)
      {
         ms_log.debug("getEdgeIndex: refresh indices cache");
         // synchronize cache and db indices
         refreshIndicesCache();
      }

      // check if it is searching for the edge auto index
      if (getEdgeAutoIndexName().equals(indexName))
         // return auto index
         return (OracleIndex<T>)getEdgeAutoIndexer();

      // check index is in the cache
      if (m_edgeIndices != null && m_edgeIndices.containsKey(indexName))
      {
         if (ms_bDebug)
            ms_log.debug("getEdgeIndex: index is in cache, return from cache");

         return (OracleIndex<T>)m_edgeIndices.get(indexName);
      } // end if (m_edgeIndices.containsKey(indexName) {...
      else
      {
         if (ms_bDebug)
            ms_log.debug("getEdgeIndex: get index from database");

         // get index from db
         OracleIndex<T> index = getIndexFromDB(indexName);

         // add it to the cache
         if (index != null)
            m_edgeIndices.put(indexName, (OracleIndex<Edge>)index);

         return index;
      } // end else { if (m_edgeIndices.containsKey(indexName) {...

   }    // end public final OracleIndex<T> getEdgeIndex(String indexName, boolean refresh) {...

   /**
    * This method refreshes the edge indices cache and returns
    * all cached edge indices.
    * 
    */
   private final Iterator<OracleIndex<Edge>> getEdgeIndices()
   {
      // refresh indices
      ms_log.debug("getEdgeIndices: refresh edge indices cache");
      // Only the edge cache is refreshed. The returned iterator reads the live map, so later
      // changes to the cache are visible through it.
      refreshEdgeIndicesCache();

      // cache is upToDate with db, return all cached indices for edges
      if (m_edgeIndices != null)
      {
         if (ms_bDebug)
            ms_log.debug("getEdgeIndices: indices found in database");
         return m_edgeIndices.values()
                             .iterator();
      } // end if (m_edgeIndices != null) {...
      else
      {
         if (ms_bDebug)
            ms_log.debug("getEdgeIndices: no indices found in database, return null");
      } // end else { if (m_edgeIndices != null) {...

      return null;
   }

   protected final <T extends Element> Class<T> getEntityTypeAsClass(int type)
   {
      // The reverse of getEntityTypeAsInt: 1 gives Vertex and 2 gives Edge. Any other value, for
      // example 3, throws.
      if (type == VERTEX_CLASS_ID)
         return (Class<T>)Vertex.class;
      else if (type == EDGE_CLASS_ID)
         return (Class<T>)Edge.class;
      throw new OraclePropertyGraphException("Type " + type + " is not Vertex or Edge class ID");
   }

   /**
    * This method returns entity class as an integer 
    *
    * @return VERTEX_CLASS_ID if Vertex, EDGE_CLASS_ID if Edge
    */
   public final static <T extends Element> int getEntityTypeAsInt(Class<T> indexClass)
   {
      // Subinterfaces and implementations count as well, through isAssignableFrom. A null class
      // throws instead of returning a code.
      if (indexClass != null && Vertex.class.isAssignableFrom(indexClass))
         return VERTEX_CLASS_ID;
      else if (indexClass != null && Edge.class.isAssignableFrom(indexClass))
         return EDGE_CLASS_ID;
      throw new OraclePropertyGraphException("Class " + indexClass + " is not Vertex or Edge");
   }   // end public final static int getEntityTypeAsInt(Class<T> indexClass)

   /**
    * This method retrieves the keys that have automatic index enabled
    * @return a list of index keys for an indexClass Vertex or class Edge
    */
   public abstract <T extends Element> List<String> getIndexedKeys (String indexName, Class<T> indexClass);

   /**
    * This method obtains the index with the given name from the database.
    *
    * @return OracleIndex the index obtained from database
    */
   abstract protected OracleIndex getIndexFromDB(String indexName);

    /**
     * This method gets and returns all of the <tt>Index</tt>s related with this <tt>Graph</tt>
     * associated with the database settings
     *
     * @see Index
     * @return Iterable<Index<? extends Element>> the collection of all indices in the PG
     */
   public final Iterable<Index<? extends Element>> getIndices()
   {
      if (ms_bDebug)
         ms_log.debug("getIndices: get indices from database index meta data");

      // return indices read from database
      return new OracleIndexIterableImpl(m_opg,getIndicesFromDB());
   }     // end public Iterable<Index<? extends Element>> getIndices() {...

   /**
    * This method obtains an array list of all indices regardless of the class
    *
    * @return List<OracleIndex<T>> a list of all vertex and edge indices
    */
   protected final <T extends Element> List<OracleIndex<T>> getIndicesFromDB()
   {
      // A null class means indices of every class.
      return getIndicesFromDB(null);
   }

   /**
    * This method obtains an array list of all indices with the class
    *
    * @return List<OracleIndex<T>> indices get a list of indices from database for a particular class
    */
   abstract protected <T extends Element> List<OracleIndex<T>> getIndicesFromDB(Class<T> indexClass);

   /**
    * This method gets vertex auto indexer property graph if enabled. Returns null
    * otherwise.
    *
    * @return OracleIndex&lt;Vertex&gt; vertex auto indexer
    */
   public final OracleAutoIndex<Vertex> getVertexAutoIndexer(Parameter... indexParameters)
   {
      // Same resolution as the edge getter: create the auto index if none is stored in the
      // database, load it if one is, and reuse the cached object afterwards.
      if (isVertexAutoIndexerEnabled() && m_vertexAutoIndex == null)
      {
         if (!existsAutoIndexInDB(Vertex.class))
         {
            if (ms_bDebug)
               ms_log.debug("getVertexAutoIndexer: create new vertex auto indexer");
            // Explicit parameters win. Otherwise the graph defaults are used, and then the global
            // defaults.
            if (indexParameters != null && indexParameters.length > 0)
            {
               ms_log.debug("getVertexAutoIndexer: use indexParameters passed in");
               // create 
               m_vertexAutoIndex = getVertexAutoIndexFromPG(indexParameters, true);
            } // end if (indexParameters != null && indexParameters.length > 0) {...
            // use parameters in graph
            else
            {
               if (ms_bDebug)
                  ms_log.debug("getVertexAutoIndexer: use parameters from graph");
               if (m_opg.getDefaultIndexParameters() != null)
                  indexParameters = m_opg.getDefaultIndexParameters().getParameters();
               else
                  // using global default
                  indexParameters = OracleIndexParameters.defaultIndexParams();
               m_vertexAutoIndex = getVertexAutoIndexFromPG(indexParameters, true);
            } // end else { if (indexParameters != null && indexParameters.length > 0) {...
         } // end if (!existsAutoIndexInDB(Vertex.class)) {...
         else
         {
            if (ms_bDebug)
               ms_log.debug("getVertexAutoIndexer: get vertex auto indexer from DB");

            // auto index exists in DB, load it
            m_vertexAutoIndex = getAutoIndexFromDB(getVertexAutoIndexName(), Vertex.class);
         } // end else { if (!existsAutoIndexInDB(Vertex.class)) {...
      } // end if (isVertexAutoIndexerEnabled() && m_vertexAutoIndex == null) {...
      else if (!isVertexAutoIndexerEnabled())
      {
         // A disabled indexer returns null and drops the cached reference, without closing it.
         m_vertexAutoIndex = null;
         if (ms_bDebug)
            ms_log.debug("getVertexAutoIndexer: disabled, return null");
      } // end else if (!isVertexAutoIndexerEnabled()) {...

      if (ms_bDebug)
         ms_log.debug("getVertexAutoIndexer: return vertex auto index");
      // return vertex auto index
      return m_vertexAutoIndex;
   } // end public final OracleAutoIndex<Vertex> getVertexAutoIndexer(...) {...

   /**
    * This method gets and returns the vertex <tt>Index</tt> with the specified name. 
    * In this case, the index cache is refreshed. 
    * Use getVertexIndex(String indexName, boolean refresh) and set refresh
    * to false to lower cost
    * 
    * @param indexName name of vertex <tt>Index</tt> to retrieve
    * @return OracleIndex<Vertex> the previously created <tt>Index</tt> with the provided name
    */
   public final <T extends Element> OracleIndex<T> getVertexIndex(String indexName)
   {
      return getVertexIndex(indexName, true);
   }

   /**
    * This method gets and returns the vertex <tt>Index</tt> with the specified name. 
    * If refresh is true, the index cache is refreshed first. 
    * If the index is not in the cache, it is obtained from the database and cached.
    * 
    * Cost is high if refresh is true since it requires cache refresh. 
    * Consequently, lower cost when false is desired unless it is felt that 
    * the index is not in the cache.
    * 
    * @param indexName name of vertex <tt>Index</tt> to retrieve
    * @param refresh whether the index cache is refreshed before executing operation
    * @return OracleIndex<Vertex> the previously created <tt>Index</tt> with the provided name
    */
   public final <T extends Element> OracleIndex<T> getVertexIndex(String indexName, boolean refresh)
   {
      if (ms_bDebug)
         ms_log.debug("getVertexIndex: search index ", indexName);
      // sync cache with DB
      if (refresh)
      {
         ms_log.debug("getVertexIndex: refresh indices cache");
         // synchronize cache and db indices
         refreshIndicesCache();
      }

      // check if it is searching for the vertex auto index
      if (getVertexAutoIndexName().equals(indexName))
         // return auto index
         return (OracleIndex<T>)getVertexAutoIndexer();

      // check index is in the cache
      if (m_vertexIndices != null && m_vertexIndices.containsKey(indexName))
      {
         if (ms_bDebug)
            ms_log.debug("getVertexIndex: index is in cache, return from cache");
         return (OracleIndex<T>)m_vertexIndices.get(indexName);
      } // end if (m_vertexIndices != null && m_vertexIndices.containsKey(indexName)) {...
      else
      {
         if (ms_bDebug)
            ms_log.debug("getVertexIndex: get index from database");
         // get index from db
         OracleIndex<T> index = getIndexFromDB(indexName);

         // add it to the cache
         if (index != null)
            m_vertexIndices.put(indexName, (OracleIndex<Vertex>)index);

         return index;
      } // end else { if (m_vertexIndices != null && m_vertexIndices...) {...

   }    // end public final OracleIndex<T> getVertexIndex(String indexName, boolean refresh) {...

   /**
    * This method refreshes the vertex indices cache and returns
    * all cached vertex indices.
    * 
    */
   private final Iterator<OracleIndex<Vertex>> getVertexIndices()
   {
      ms_log.debug("getVertexIndices: refresh vertex indices cache");
      // synchronize db and cache
      refreshVertexIndicesCache();

      // return all cached indices for vertices
      if (m_vertexIndices != null)
      {
         if (ms_bDebug)
            ms_log.debug("getVertexIndices: indices found in database");
         return m_vertexIndices.values()
                               .iterator();
      } // end if (m_vertexIndices != null) {...
      else
      {
         // no vertex indices are specified
         if (ms_bDebug)
            ms_log.debug("getVertexIndices: no indices found in database, return null");
      } // end else { if (m_vertexIndices != null) {...

      return null;
   } // end private final Iterator<OracleIndex<Vertex>> getVertexIndices() {...

   /**
    * This method checks whether an index is already created on a
    * particular index class.
    * <p>
    *
    * @return an index with indexName exists for the class, indexClass
    */
   public final <T extends Element> boolean indexAlreadyExists(String indexName, Class<T> indexClass)
   {
      // Only the database is checked. The cache is not consulted.
      return existsIndexInDB(indexName, indexClass);
   }

   protected final static boolean inTrace()
   {
      // Only the exact lowercase value "true" turns this on. "TRUE" or " true" leave it off.
      String str = System.getProperty("opg.inTrace");
      if (str != null && str.equals("true"))
         return true;
      return false;
   }
   /**
    * This method indicates whether auto indexing for edges are enabled
    * 
    * @return true if edge auto indexing is enabled, and false when disabled
    */
   public final boolean isEdgeAutoIndexerEnabled()
   {
      return m_bEdgeAutoIndexerEnabled;
   }

   /**
    * This method indicates whether auto indexing for vertices are enabled
    * 
    * @return true if vertex auto indexing is enabled, and false when disabled
    */
   public final boolean isVertexAutoIndexerEnabled()
   {
      return m_bVertexAutoIndexerEnabled;
   }

   /**
    * This method removes an edge/vertex object from all indices
    *
    * @param element the element attempt to remove
    */
   public final void remove(Object element)
   {
      remove(element, true);
   }

   /**
    * This method removes an edge/vertex object from all indices
    *
    * @param element the element attempt to remove
    * @param forceRefresh whether the cache is synchronized with the database before 
    * removing elements
    */
   public final void remove(Object element, boolean forceRefresh)
   {
      // The refresh makes sure that indices defined elsewhere also have the element removed from
      // them.
      if (forceRefresh) 
      {
         ms_log.debug("remove: refresh indices caches before starting");
         // this forces refresh of auto/manual indices
         refreshIndicesCache();
      }

      // check element class. expect vertex or edge
      if (element instanceof Vertex)
      {
         if (ms_bDebug)
            ms_log.debug("remove: element is a vertex, get vertex indices for vertex", ((Vertex)element).getId());
         // get all vertex associated indices
         Iterator<OracleIndex<Vertex>> vIndices = m_vertexIndices.values()
                                                                 .iterator();

         if (vIndices != null)
            while (vIndices.hasNext())
            {
               if (ms_bDebug)
                  ms_log.debug("remove: get next vertex index");
               OracleIndex<Vertex> index = vIndices.next();
               if (ms_bDebug)
                  ms_log.debug("remove: remove vertex from index ", index.getIndexName());
               // remove the element from the index
               index.remove((Vertex)element);
            } // end while (vIndices.hasNext()) {...
         // The getter may load the auto index if it is enabled but not yet cached.
         if (getVertexAutoIndexer() != null)
         {
            if (ms_bDebug)
               ms_log.debug("remove: remove vertex from auto index");
            getVertexAutoIndexer().remove((Vertex)element);
         } // end if (getVertexAutoIndexer() != null) {...
      } // end if (element instanceof Vertex) {...
      else if (element instanceof Edge)
      {
         if (ms_bDebug)
            ms_log.debug("remove: element is a edge, get edge indices for edge ", ((Edge) element).getId());
         Iterator<OracleIndex<Edge>> eIndices = m_edgeIndices.values().iterator();
         if (eIndices != null)
         {
            while (eIndices.hasNext())
            {
               if (ms_bDebug)
                  ms_log.debug("remove: get next edge index");
               OracleIndex<Edge> index = eIndices.next();
               if (ms_bDebug)
                  ms_log.debug("remove: remove edge from index ", index.getIndexName());
               // remove the element from the index
               index.remove((Edge) element);
            } // end while (eIndices.hasNext()) {...
         } // end if (eIndices != null) {...
         if (getEdgeAutoIndexer() != null)
         {
            ms_log.debug("remove: remove edge from auto index");
            getEdgeAutoIndexer().remove((Edge) element);
         } // end if (getEdgeAutoIndexer() != null) {...
      } // end else if (element instanceof Edge) {...
   } // end public final void remove(Object element, boolean forceRefresh) {...

   /**
    * This method removes the key of the specified element from the
    * corresponding auto index, if auto indexing is enabled.
    * 
    * @param key that is going to be deleted from the specified element
    * @param element the element that key is going to be removed from (Vertex/Edge)
    */
   public final void removePropertyFromIndices(String key, Object element)
   {
      if (ms_bDebug)
         ms_log.debug("removePropertyFromIndices: started ");

      if (element instanceof Vertex)
      {
         if (ms_bDebug)
            ms_log.debug("removePropertyFromIndices: element is vertex, ", "remove from edge auto index");
         // enabled, remove key from vertex auto index
         if (isVertexAutoIndexerEnabled() && getVertexAutoIndexer() != null)
         {
            ms_log.debug("removePropertyFromIndices: auto index enabled, remove key");
            getVertexAutoIndexer().remove(key, null, (Vertex)element);
         } // end if (isVertexAutoIndexerEnabled() && ... != null) {...
         else {
            ms_log.debug("removePropertyFromIndices: auto index not enabled, do no op");
         } // end else { if (isVertexAutoIndexerEnabled() && ... != null) {

      } // end if (element instanceof Vertex) {...
      else if (element instanceof Edge)
      {
         if (ms_bDebug)
            ms_log.debug("removePropertyFromIndices: element is edge,, ", "remove from edge auto index");
         // enabled, remove key from edge auto index
         if (isEdgeAutoIndexerEnabled() && getEdgeAutoIndexer() != null)
         {
            ms_log.debug("removePropertyFromIndices: auto index enabled, remove key");
            getEdgeAutoIndexer().remove(key, null, (Edge)element);
         } // end if (isEdgeAutoIndexerEnabled() && getEdgeAutoIndexer() != null) {...
         else {
            ms_log.debug("removePropertyFromIndices: auto index not enabled, do no op");
         } // end else { if (isEdgeAutoIndexerEnabled() && getEdgeAutoIndexer() != null) {...

      } // end else if (element instanceof Edge) {...
   } // end public final void removePropertyFromIndices(String key, Object element) {...

   /**
    * This method starts auto indexing for key. If key 
    * is not added as indexed key, the key-value pairs
    * of elements (vertices or edges) are not indexed. 
    * It is only indexed if key is explicitly added as
    * key to be indexed.
    * <p>
    *
    *
    * @param key index key
    * @param elementClass element class
    */
   public final <T extends Element> void startAutoIndexingProperty(String key, Class<T> elementClass)
   {
      if (Vertex.class.isAssignableFrom(elementClass))
      {
         if (ms_bDebug)
            ms_log.debug("startAutoIndexingProperty: add key " + key + " to indexed keys of auto index " + getVertexAutoIndexName());
         // enable vertex auto index
         if (!isVertexAutoIndexerEnabled())
         {
            if (ms_bDebug)
               ms_log.debug("startAutoIndexingProperty: vertex auto index is not ", "enabled, enable it");
            enableVertexAutoIndexer();
         }  // end if (!isVertexAutoIndexerEnabled()) {...

         // check if key is auto indexed for vertices
         if (!containsIndexedKeyFromDB (key, getVertexAutoIndexName(), Vertex.class))
         {
            if (ms_bDebug)
               ms_log.debug("startAutoIndexingProperty: reindex data with respect to ", "key " + key);
            // start indexing for key 
            addIndexMetadata(getVertexAutoIndexer(), key);

            // update indexes
            getVertexAutoIndexer().reindexElements(key);
         } // end if (!containsIndexedKeyFromDB(key, ..., Vertex.class)) {...
      } // end if (Vertex.class.isAssignableFrom(elementClass)) {...
      else if (Edge.class.isAssignableFrom(elementClass))
      {
         if (ms_bDebug)
            ms_log.debug("startAutoIndexingProperty: add key " + key + " to indexed keys of auto index " + getEdgeAutoIndexName());
         // enable edge auto index
         if (!isEdgeAutoIndexerEnabled())
         {
            if (ms_bDebug)
               ms_log.debug("startAutoIndexingProperty: edge auto index is not ", "enabled, enable it");
            enableEdgeAutoIndexer();
         }  // end if (!isEdgeAutoIndexerEnabled()) {...

         if (!containsIndexedKeyFromDB (key, getEdgeAutoIndexName(), Edge.class))
         {
            if (ms_bDebug)
               ms_log.debug("startAutoIndexingProperty: reindex data with respect to ", "key " + key);
            // start indexing for key 
            addIndexMetadata(getEdgeAutoIndexer(), key);

            // update indexes
            getEdgeAutoIndexer().reindexElements(key);
         } // end if (!containsIndexedKeyFromDB(key, ..., Edge.class)) {...
      } // end else if (Edge.class.isAssignableFrom(elementClass)) {...
      else
         throw ExceptionFactory.classIsNotIndexable(elementClass);

   }      // public final void startAutoIndexingProperty(String key, Class<T>
          // elementClass) {...

   /**
    * This method starts auto indexing for a set of keys. If key 
    * is not added as indexed key, the key-value pairs
    * of elements (vertices or edges) are not indexed. 
    * It is only indexed if key is explicitly added as
    * key to be indexed.
    * <p>
    *
    *
    * @param keys array of index keys
    * @param elementClass element class
    */
   public final <T extends Element> void startAutoIndexingProperties(String[] keys, Class<T> elementClass)
   {
      // A null keys array throws NullPointerException. An empty array still enables the indexer
      // and runs a full reindex.
      if (Vertex.class.isAssignableFrom(elementClass))
      {
         if (ms_bDebug)
         {
            StringBuilder keysSb = new StringBuilder();
            for (int idx = 0; idx < keys.length; idx++)
            {
               keysSb.append(keys[idx]);
               if (idx < keys.length - 1)
                  keysSb.append(", ");
            } // end for (int idx = 0; idx < keys.length; idx++) {...
            ms_log.debug("startAutoIndexingProperties: add keys [" + keysSb.toString() + "] to indexed keys of auto index " + getVertexAutoIndexName());
         } // end if (ms_bDebug) {...

         // enable vertex auto index
         if (!isVertexAutoIndexerEnabled())
         {
            if (ms_bDebug)
               ms_log.debug("startAutoIndexingProperties: vertex auto index is not ", "enabled, enable it");
            enableVertexAutoIndexer();
         }  // end if (!isVertexAutoIndexerEnabled()) {...

         for (int i = 0; i < keys.length; i++)
         {
            String key = keys[i];
            // check if key is auto indexed for vertices
            if (!containsIndexedKeyFromDB (key, getVertexAutoIndexName(), Vertex.class))
            {
               if (ms_bDebug)
                  ms_log.debug("startAutoIndexingProperties: add indexed key " + key, "to metadata");
               // start indexing for key 
               addIndexMetadata(getVertexAutoIndexer(), key);
            } // end if (!containsIndexedKeyFromDB(key, ..., Vertex.class)) {...
         } // end for (int i = 0; i < keys.length; i++) {...

         // reindex elements with respect to keys
         if (ms_bDebug)
            ms_log.debug("startAutoIndexingProperties: reindex data with respect to key");
         // update indexes
         getVertexAutoIndexer().reindexElements();
      } // end if (Vertex.class.isAssignableFrom(elementClass)) {...
      else if (Edge.class.isAssignableFrom(elementClass)) {
         if (ms_bDebug)
         {
            StringBuilder keysSb = new StringBuilder();
            for (int idx = 0; idx < keys.length; idx++)
            {
               keysSb.append(keys[idx]);
               if (idx < keys.length - 1)
                  keysSb.append(", ");
            } // end for (int idx = 0; idx < keys.length; idx++) {...
            ms_log.debug("startAutoIndexingProperties: add keys [" + keysSb + "] to indexed keys of auto index " + getEdgeAutoIndexName());
         } // end if (ms_bDebug) {...

         // enable edge auto index
         if (!isEdgeAutoIndexerEnabled())
         {
            if (ms_bDebug)
               ms_log.debug("startAutoIndexingProperties: edge auto index is not ", "enabled, enable it");
            enableEdgeAutoIndexer();
         }  // end if (!isEdgeAutoIndexerEnabled()) {...

         for (int i = 0; i < keys.length; i++)
         {
            // check if key is auto indexed for edges
            String key = keys[i];

            if (!containsIndexedKeyFromDB (key, getEdgeAutoIndexName(), Edge.class))
            {
               if (ms_bDebug)
                  ms_log.debug("startAutoIndexingProperties: add indexed key " + key, "to metadata");
               addIndexMetadata(getEdgeAutoIndexer(), key);
            } // end if (!containsIndexedKeyFromDB(key, ..., Edge.class)) {...
         }

         // reindex elements with respect to new set of keys
         if (ms_bDebug)
            ms_log.debug("startAutoIndexingProperties: reindex data with respect ", "to new keys");
         // update indexes
         getEdgeAutoIndexer().reindexElements();
      } // end else if (Edge.class.isAssignableFrom(elementClass)) {...
      else
         throw ExceptionFactory.classIsNotIndexable(elementClass);

   }   // public final void startAutoIndexingProperties(String[] keys, Class<T>
       // elementClass) {...

   /**
    * This method stops auto indexing for a set of keys. 
    *
    * @param keys array of index keys
    * @param elementClass element class
    */
   public final <T extends Element> void stopAutoIndexingProperties(String[] keys, Class<T> elementClass)
   {
      if (Vertex.class.isAssignableFrom(elementClass))
      {
         // The reindex runs only if at least one key was actually removed. Unknown keys change
         // nothing.
         boolean bReindex = false;
         for (int idx = 0; idx < keys.length; idx++)
         {
            if (containsIndexedKeyFromDB (keys[idx], getVertexAutoIndexName(), Vertex.class))
            {
               if (ms_bDebug)
                  ms_log.debug("stopAutoIndexingProperties: remove key " + keys[idx] + " from vertex auto index");
               // must cleanup index 
               deleteIndexMetadata(getVertexAutoIndexName(), keys[idx], Vertex.class);

               // remove index value from tables
               getVertexAutoIndexer().removeAll(keys[idx]);

               bReindex = true;
            } // end if (containsIndexedKeyFromDB(keys[idx], ...)) {...
         } // end for (int idx = 0; idx < keys.length; idx++) {...

         if (bReindex)
         {
            // refresh index, must cleanup index to remove related rows
            if (ms_bDebug)
               ms_log.debug("stopAutoIndexingProperties: reindex data with respect to indexed keys");
            getVertexAutoIndexer().reindexElements();
         } // end if (bReindex) {...
      } // end if (Vertex.class.isAssignableFrom(elementClass)) {...
      else if (Edge.class.isAssignableFrom(elementClass))
      {
         boolean bReindex = false;
         for (int idx = 0; idx < keys.length; idx++)
         {
            if (containsIndexedKeyFromDB (keys[idx], getEdgeAutoIndexName(), Edge.class))
            {
               if (ms_bDebug)
                  ms_log.debug("stopAutoIndexingProperties: remove key " + keys[idx] + " from edge auto index");
               // must cleanup index 
               deleteIndexMetadata(getEdgeAutoIndexName(), keys[idx], Edge.class);
               // remove index value from tables
               getEdgeAutoIndexer().removeAll(keys[idx]);
               bReindex = true;
            } // end if (containsIndexedKeyFromDB(keys[idx], ...)) {...
         } // end for (int idx = 0; idx < keys.length; idx++) {...

         if (bReindex)
         {
            // refresh index, must cleanup index to remove related rows
            if (ms_bDebug)
               ms_log.debug("stopAutoIndexingProperties: reindex data with respect to indexed keys");
            getEdgeAutoIndexer().reindexElements();
         } // end if (bReindex) {...
      } // end else if (Edge.class.isAssignableFrom(elementClass)) {...
   } // end stopAutoIndexingProperties

   /**
    * This method stops auto indexing for a particular key. 
    *
    * @param key index key
    * @param elementClass element class
    */
   public <T extends Element> void stopAutoIndexingProperty(String key, Class<T> elementClass)
   {
      // Keys that are not auto indexed are ignored without error.
      if (Vertex.class.isAssignableFrom(elementClass) && containsIndexedKeyFromDB (key, getVertexAutoIndexName(), Vertex.class))
      {
         if (ms_bDebug)
            ms_log.debug("stopAutoIndexingProperty: remove key " + key + " from vertex auto index");
         // must cleanup index 
         deleteIndexMetadata(getVertexAutoIndexName(), key, Vertex.class);
         if (ms_bDebug)
            ms_log.debug("stopAutoIndexingProperty: reindex data with respect to key");
         // The key list is read after this key's metadata is deleted, so it holds only the keys
         // that remain.
         List<String> indexedKeys = getIndexedKeys(getVertexAutoIndexName(), Vertex.class);
         if (indexedKeys != null && indexedKeys.size() > 0)
         {
            // remove index value from tables
            getVertexAutoIndexer().removeAll(key);
         } // end if (indexedKeys != null && indexedKeys.size() > 0) {...
         else {
            // no indexed keys left, disable auto indexing
            disableVertexAutoIndexer();
         } // end else { if (indexedKeys != null && indexedKeys.size() > 0) {...
      } // end if (Vertex.class.isAssignableFrom(elementClass) && ...) {...
      else if (Edge.class.isAssignableFrom(elementClass) && containsIndexedKeyFromDB (key, getEdgeAutoIndexName(), Edge.class))
      {
         if (ms_bDebug)
            ms_log.debug("stopAutoIndexingProperty: remove key " + key + " from edge auto index");
         // must cleanup index 
         deleteIndexMetadata(getEdgeAutoIndexName(), key, Edge.class);
         if (ms_bDebug)
            ms_log.debug("stopAutoIndexingProperty: reindex data with respect to key");
         List<String> indexedKeys = getIndexedKeys(getEdgeAutoIndexName(), Edge.class);
         if (indexedKeys != null && indexedKeys.size() > 0)
         {
            // remove index value from tables
            getEdgeAutoIndexer().removeAll(key);
         } // end if (indexedKeys != null && indexedKeys.size() > 0) {...
         else {
            // no indexed keys left, disable auto indexing
            disableEdgeAutoIndexer();
         } // end else { if (indexedKeys != null && indexedKeys.size() > 0) {...
      } // end else if (Edge.class.isAssignableFrom(elementClass) && ...) {...
   } // end public void stopAutoIndexingProperty(String key, Class<T> elementClass) {...

   /**
    * This method returns the default name of vertex auto index 
    */
   public final String getVertexAutoIndexName() {
      return m_szVertexAutoIndexName;
   }    // end getVertexAutoIndexName() {...

   /**
    * This method returns the default name of edge auto index 
    */
   public final String getEdgeAutoIndexName() {
      return m_szEdgeAutoIndexName;
   }  // end getEdgeAutoIndexName() {...

   abstract protected void createIndexTable();

   abstract protected OracleAutoIndex<Vertex> getVertexAutoIndexFromPG(Parameter [] indexParameters, boolean erase);

   abstract protected OracleIndex<Vertex> getVertexIndexFromPG(String indexName, 
                                                               Parameter [] indexParameters,
                                                               boolean erase);

   abstract protected OracleIndex<Edge> getEdgeIndexFromPG(String indexName, 
                                                           Parameter [] indexParameters, 
                                                           boolean erase);


   /**
    * This method creates a new edge auto indexer on PG. 
    *
    *
    * @param indexParameters index parameters that specify what type of index must be created
    * @return the new <tt>Index</tt> created
    */
   abstract protected OracleAutoIndex<Edge> getEdgeAutoIndexFromPG(Parameter[] indexParameters, boolean erase);

   /**
    * This method updates indexes associated with PG by re-indexing graph elements if automatic indexing is enabled.
    */
   public void refreshAutoIndices()
   {
      // check auto index enabled
      if (isVertexAutoIndexerEnabled() && getVertexAutoIndexer() != null)
      {
         ms_log.debug("refreshAutoIndices: vertex auto index enabled, reindex ");
         getVertexAutoIndexer().reindexElements();
      }
      else {
         ms_log.debug("refreshAutoIndices: vertex auto index not enabled, do no op");
      } // end else { if (isVertexAutoIndexerEnabled() && ...getVertexAutoIndexer() != null) {...

      // Edges are reindexed after vertices and independently of them.
      if (isEdgeAutoIndexerEnabled() && getEdgeAutoIndexer() != null) {
         ms_log.debug("refreshAutoIndices: edge auto index enabled, reindex");
         getEdgeAutoIndexer().reindexElements();
      }
      else {
         ms_log.debug("refreshAutoIndices: edge auto index not enabled, do no op");
      } // end else { if (isEdgeAutoIndexerEnabled() && ...getEdgeAutoIndexer() != null) 
   }             // end refreshAutoIndices() {...
}                // end public abstract class OracleIndexManager {...

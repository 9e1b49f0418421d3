package oracle.pg.nosql;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pg.common.EdgeCache;
import oracle.pg.common.OracleCommonUtils;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.tinkerpop.gremlin.structure.Property;

/**
 * Oracle edge implementation. Methods in this class just
 * delegate to Oracle Graph engines.<p>
 */
public class OracleEdge extends OracleElement implements OracleEdgeBase,MesgConsts, Comparable
{
  /**
   * Debug checks below mostly read this flag, which is sampled once at class load, so later log
   * level changes are not seen by them.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OracleEdge.class);
  static boolean   ms_bDebug = ms_log.isDebugEnabled();
  private String m_szEdgeLabel = null;
  /**
   * A one-character string holding the NUL char, distinct from both null and the empty string.
   */
  static final String NULL_LBL = Character.toString((char) 0);
  /**
   * Lazily built shared instance returned by getEmptyInstance; the null check and assignment there
   * are unsynchronized.
   */
  private static OracleEdge ms_emptyEdge = null;
  private OracleVertex m_vOut;
  private OracleVertex m_vIn;

  /**
   * Bare instance with no graph, id or vertices; only getEmptyInstance uses it here.
   */
  OracleEdge()
  {
  }

  /**
   * Partial edges carry only an id, and the label and endpoints stay null until filled in from the
   * store.
   */
  OracleEdge(OraclePropertyGraph opg, Long eid)
  {
    super();
    m_bPartial = true;
    m_opg = opg;
    m_lID = eid;
  }

  OracleEdge(OraclePropertyGraph opg, Long eid, String edgeLabel)
  {
    super();
    m_bPartial = true;
    m_opg = opg;
    m_lID = eid;
    m_szEdgeLabel = edgeLabel;
  }

  /**
   * Fully populated edge; m_bPartial keeps its default, and the vertex casts throw
   * ClassCastException for non-OracleVertex arguments.
   */
  OracleEdge(OraclePropertyGraph opg, OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, Long eid)
  {
    super();
    m_opg = opg;
    m_lID = eid;
    m_szEdgeLabel = edgeLabel;
    m_vOut = (OracleVertex)outVertex;
    m_vIn = (OracleVertex)inVertex;
  }
  
  /**
   * Orders edges by numeric id only, so two edges with equal ids compare as 0 even when labels or
   * endpoints differ. A non-OracleEdge argument throws ClassCastException.
   */
  public int compareTo(Object o){
	if (o == null){
		throw new NullPointerException("Input argument must not be null");
	}
    OracleEdge e = (OracleEdge)o;
    long lthis = m_lID.longValue();
    long lthat = e.getId().longValue();
    if(lthis < lthat)
      return -1;
    else if(lthis == lthat)
          return  0;
    else
          return 1;
   }

  /**
   * Get an edge instance, create a new one if not found in cache
   *
   *@param opg OraclePropertyGraph
   *@param eid Long Id 
   *
   *@return OracleEdge new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid)
  {
    return getInstance(opg, eid, true);
  }

  /**
   * Get an edge instance, create a new one if not found in cache 
   * per bCreatIfAbsentFromCache
   *
   *@param opg OraclePropertyGraph
   *@param eid Long Id
   *@param bCreateIfAbsentFromCache boolean, tells to create new oedge if not in cache
   *
   *@return OracleEdge new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid, 
                                       boolean bCreateIfAbsentFromCache)
  {
    return getInstance(opg, eid, bCreateIfAbsentFromCache, false);
  }

  /**
   * Get an edge instance, create a new one if not found in cache
   * per bCreatIfAbsentFromCache
   *
   *@param opg OraclePropertyGraph
   *@param eid Long Id
   *@param bCreateIfAbsentFromCache boolean, tells to create new oedge if not in cache
   *@param bSkipStoreToCache boolean, tells not to update the cache with new oedge
   *
   *@return OracleEdge which already exist in cache, or new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid,
                                       boolean bCreateIfAbsentFromCache,
                                       boolean bSkipStoreToCache)
  {
    // Cache lookup first, so a cached edge is returned as is and the create flags are ignored.
    if (ms_log.isDebugEnabled())
      ms_log.debug("getInstance: start with only eid ", eid);
    EdgeCache ec = opg.getEdgeCache();
    OracleEdge oe = (OracleEdge)ec.get(eid);
    if (oe != null)
    {
      ms_log.debug("getInstance: fetched one edge from the cache");
      return oe;
    }
    // With creation off, a cache miss returns null; with bSkipStoreToCache set, the new edge is
    // returned but later lookups will not find it.
    if (bCreateIfAbsentFromCache)
    {
      oe = new OracleEdge(opg, eid);
      if (!bSkipStoreToCache)
      {
        ms_log.debug("getInstance: start a new edge and put into the cache");
        ec.put(oe);
      }
      else
      {
        ms_log.debug("getInstance: start a new edge. skip caching");
      }
    }
    else
    {
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }
    return oe;
  }

  /**
   * Get an edge instance, create a new one if not found in cache
   * 
   *@param opg OraclePropertyGraph
   *@param eid Long Id
   *@param edgeLabel edge label
   *@param bCreateIfAbsentFromCache boolean, tells to create new oedge if not in cache
   *@param bSkipStoreToCache boolean, tells not to update the cache with new oedge
   *
   *@return OracleEdge which already exist in cache, or new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid,
                                       String edgeLabel,
                                       boolean bCreateIfAbsentFromCache,
                                       boolean bSkipStoreToCache)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getInstance: start with only eid ", eid);
    // Same flow as the id-only overload, except that a newly created edge starts with the given
    // label. A cached hit keeps its own label and the argument is dropped.
    EdgeCache ec = opg.getEdgeCache();
    OracleEdge oe = (OracleEdge)ec.get(eid);
    if (oe != null)
    {
      ms_log.debug("getInstance: fetched one edge from the cache");
      return oe;
    }
    if (bCreateIfAbsentFromCache)
    {
      oe = new OracleEdge(opg, eid, edgeLabel);
      if (!bSkipStoreToCache)
      {
        ms_log.debug("getInstance: start a new edge and put into the cache");
        ec.put(oe);
      }
      else
      {
        ms_log.debug("getInstance: start a new edge. skip caching");
      }
    }
    else
    {
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }
    return oe;
  }

  /**
   * Get an edge instance, create a new one if not found in cache
   * 
   *@param opg OraclePropertyGraph
   *@param outVertex OracleVertexBase
   *@param inVertex OracleVertexBase
   *@param edgeLabel edge label
   *@param eid Long Id
   *
   *@return OracleEdge which already exist in cache, or new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg,
                                       OracleVertexBase outVertex, OracleVertexBase inVertex,
                                       String edgeLabel,Long eid)
  {
    return getInstance(opg, outVertex, inVertex, edgeLabel, eid, true);
  }

  /**
   * Get an edge instance, create a new one if not found in cache
   * per bCreatIfAbsentFromCache
   *
   *@param opg OraclePropertyGraph
   *@param outVertex OracleVertexBase
   *@param inVertex OracleVertexBase
   *@param edgeLabel edge label
   *@param eid Long Id
   *@param bCreateIfAbsentFromCache 
   *
   *@return OracleEdge which already exist in cache, or new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg,
                                       OracleVertexBase outVertex, OracleVertexBase inVertex,
                                       String edgeLabel,
                                       Long eid, boolean bCreateIfAbsentFromCache)
  {
    return getInstance(opg, outVertex, inVertex, edgeLabel, 
                       eid, bCreateIfAbsentFromCache, false);
  }

  /**
   * Get an edge instance, create a new one if not found in cache 
   * per bCreatIfAbsentFromCache
   *
   *@param opg OraclePropertyGraph
   *@param outVertex OracleVertexBase
   *@param inVertex OracleVertexBase
   *@param eid Long Id
   *@param bCreateIfAbsentFromCache 
   *@param bSkipStoreToCache
   *
   *@return OracleEdge which already exist in cache, or new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg,
                                       OracleVertexBase outVertex, OracleVertexBase inVertex,
                                       Long eid, boolean bCreateIfAbsentFromCache,
                                       boolean bSkipStoreToCache)
  {
    // Passes the cached edge's own label, or null when the edge is not cached.
    OracleEdge oeCached = (OracleEdge)opg.getEdgeCache().get(eid);
    return getInstance(opg, outVertex, inVertex, oeCached == null ? null : oeCached.getLabel(),
                       eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  /**
   * Get an edge instance, create a new one if not found in cache 
   * per bCreatIfAbsentFromCache
   *
   *@param opg OraclePropertyGraph
   *@param outVertex OracleVertexBase
   *@param inVertex OracleVertexBase
   *@param edgeLabel edge label
   *@param eid Long Id
   *@param bCreateIfAbsentFromCache 
   *@param bSkipStoreToCache
   *
   *@return OracleEdge which already exist in cache, or new Edge instance, can be null
   */
  public static OracleEdge getInstance(OraclePropertyGraph opg,
                                       OracleVertexBase outVertex, OracleVertexBase inVertex,
                                       String edgeLabel,
                                       Long eid, boolean bCreateIfAbsentFromCache,
                                       boolean bSkipStoreToCache)
  {
    // outVertex and inVertex must be non-null when debug logging is on, because their ids are read
    // for the message.
    if (ms_log.isDebugEnabled())
      ms_log.debug("getInstance: start with outVertex "+ outVertex.getId() +
                   ", inVertex " + inVertex.getId() +
                   ", edgeLabel " + edgeLabel +
                   ", eid " + eid );
    EdgeCache ec = opg.getEdgeCache();
    OracleEdge oe = (OracleEdge)ec.get(eid);
    if (oe != null)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("getInstance: edge is in cache");
      // Unlike the id-only overloads, a cache hit is overwritten with the caller's label and
      // endpoints, so every holder of this shared instance sees the new values. None of this is
      // queued as an update.
      oe.m_szEdgeLabel = edgeLabel;
      oe.m_vOut = (OracleVertex)outVertex;
      oe.m_vIn = (OracleVertex)inVertex;
      return oe;
    }
    else
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("getInstance: edge is absent from cache");
    }
    if (bCreateIfAbsentFromCache)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("getInstance: create an new edge");
      oe = new OracleEdge(opg, outVertex, inVertex,
                          edgeLabel, eid);
      if (bSkipStoreToCache)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("getInstance: skip store to cache");
      }
      else
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("getInstance: update cache");
        ec.put(oe);
      }
    }
    else
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }
    return oe;
  }

  /**
   * Set the key/value property pair
   *
   *@param key String the key 
   *@param value Object the value
   */
  public void setProperty(String key, Object value)
  {
    setProperty(key, value, false);
  }

  /**
   * Set the key/value property pair.
   *
   *@param key String the key
   *@param value Object the value
   *@param skipQueue boolean to signal whether the operation should be queued or not
   */
  public void setProperty(String key, Object value, boolean skipQueue)
  {
    // "label" is reserved for the edge label; label changes go through setLabel, which queues the
    // change.
    if (key != null && key.equals("label"))
      throw new IllegalArgumentException("Key for element " + getId() +
                                         " cannot be label");
    setPropertyCommon(key, value, skipQueue);
  }

  /**
   * Set edge label
   *
   *@param s String the label
   */
  void setEdgeLabel(String s)
  {
    m_szEdgeLabel = s;
  }

  /**
   * Set in vertex
   *
   *@param v Vertex the in vertex
   */
  void setInVertex(OracleVertex v)
  {
    m_vIn = v;
  }

  /**
   * Set out vertex
   *
   *@param v Vertex the out vertex
   */
  void setOutVertex(OracleVertex v)
  {
    m_vOut = v;
  }

  /**
   * Get the edge label
   *
   *@return String
   */
  public String getLabel()
  {
    return m_szEdgeLabel;
  }

  /**
   * Set the label
   *
   *@param label String
   */
  public void setLabel(String label)
  {
    // Transient graphs are read-only, so this check comes before any state is changed.
    if (m_opg.isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    
    // An unchanged label, including null to null, returns early so that no redundant update is
    // queued.
    if (label == null && m_szEdgeLabel == null)
    {
      ms_log.debug("setLabel: both labels are equal to NULL, do nothing");
      return;
    }
    if (label != null && m_szEdgeLabel != null)
    {
      if (label.equals(m_szEdgeLabel))
      {
        ms_log.debug("setLabel: both labels are not null, but the same, do nothing");
        return;
      }
    }
    ms_log.debug("setLabel: label changed, update and add to queue");
    m_szEdgeLabel = label;
    // Queues the edge so that the new label is persisted later.
    m_opg.addUpdatedEdge(this);
  }

  /**
   * Get the vertex given the direction
   *
   *@param direction Direction either in or out
   *
   *@return Vertex 
   */
  public Vertex getVertex(Direction direction)
  {
    // Only IN and OUT are accepted. BOTH and null both end in IllegalArgumentException.
    if (Direction.IN.equals(direction))
      return m_vIn;
    if (Direction.OUT.equals(direction))
      return m_vOut;
    Message msg = new Message("ERR_EDGE_DIR_NOT_BOTH");
    throw new IllegalArgumentException(msg.toString());
  }

  /**
   * Get the in vertex 
   *
   *@return OracleVertex 
   */
  public OracleVertex getInVertex()
  {
    return m_vIn;
  }

  /**
   * Get the out vertex
   *
   *@return OracleVertex 
   */
  public OracleVertex getOutVertex()
  {
    return m_vOut;
  }

  /**
   * Get the id of the in vertex 
   *
   *@return Object ID
   */
  public Object getInVertexID()
  {
    // A partial edge whose in vertex has not been set yet is loaded first. The same applies to
    // getOutVertexID.
    if (m_vIn == null) refresh();
    return m_vIn.getId();
  }

  /**
   * Get the id of the out vertex
   *
   *@return Object ID
   */
  public Object getOutVertexID()
  {
    if (m_vOut == null) refresh();
    return m_vOut.getId();
  }

  public void remove()
  {
    ms_log.debug("remove: start");
    if (m_opg.isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    
    // The store removal runs before cleanup, so the graph still sees the edge's state while
    // removing it.
    m_opg.removeEdge(this);
    cleanup();
  }

  /**
   * Refresh from DB
   * @throws Exception
   */
  public void forceRefresh() throws Exception
  {
    // Reloads this instance in place from the database by its id.
    m_opg.readEdgeFromDB(m_lID, this, true);
  }

  /**
   * Get an empty edge instance
   *
   *@return OracleEdge singleton
   */
  public static OracleEdge getEmptyInstance()
  {
    if (ms_emptyEdge == null)
    {
      ms_emptyEdge = new OracleEdge();
      ms_emptyEdge.setCreatedWithOptFlag(true);
    }
    return ms_emptyEdge;
  }

  /**
   * Check if objects are the same
   */
  public boolean equals(Object o)
  {
    ms_log.debug("equals: starts");
    // Equality calls refresh on both edges before comparing, so it may hit the store. It compares
    // id, property keys and values, label, then both endpoints.
    if (o == null) { ms_log.debug("equals: object to compare is null, return false"); return false; }
    if (this == o) { ms_log.debug("equals: object is the same, return true"); return true; }
    if (getClass() != o.getClass()) 
    { 
      if (ms_bDebug)
        ms_log.debug("equals: object class are different, o class is ", o.getClass().getName());
      return false;
    }
    if (ms_bDebug)
      ms_log.debug("equals: refresh this object, to get most updated state");
    refresh();
    if (ms_bDebug)
      ms_log.debug("equals: refresh object to compare, to get most updated state");
    OracleEdge oe = (OracleEdge)o;
    oe.refresh();
    if (!getId().equals(oe.getId())) { if (ms_bDebug) ms_log.debug("equals: ids are different, return false"); return false; }
    Set<String> setKeys = getPropertyKeys(), setKeys2 = oe.getPropertyKeys();
    if (setKeys.size() != setKeys2.size()) 
    { 
      if (ms_bDebug)
        ms_log.debug("equals: different key sets, return false");
      return false; 
    }
    for (String szKey : setKeys)
    {
      Object obj = getProperty(szKey), obj1 = oe.getProperty(szKey);
      if (obj == null && obj1 != null) 
      { 
        if (ms_bDebug)
          ms_log.debug("equals: value exists for key " + szKey + "in the object", 
                       " to compare but not in this one ");
        return false; 
      }
      // A key whose value is null only on the other edge makes the edges unequal.
      if (obj1 == null) 
      { 
        if (ms_bDebug)
          ms_log.debug("equals: value exists for key " + szKey + "in this object", 
                       " but not in object to compare ");
        if (obj != null)
          return false;
        continue; 
      }
      if (!obj.equals(obj1)) 
      { 
        if (ms_bDebug)
          ms_log.debug("equals: different values for key " + szKey + ", this object: " + obj, 
                       ", other vertex: " + obj1);
      
        // For these value types, equals has already failed, so there is no further fallback.
        if (obj instanceof String || obj instanceof Integer || 
            obj instanceof Long || obj instanceof Double ||
            obj instanceof Float || obj instanceof Date || 
            obj instanceof Boolean || obj instanceof Byte ||
            obj instanceof Short || obj instanceof Character)
        {
          if (ms_bDebug)
            ms_log.debug("equals: primitive types return false");
          return false;
        }
        // Other values count as equal when both serialize to the same string. Any exception, or a
        // null string, means not equal.
        if (obj instanceof Serializable && obj1 instanceof Serializable)
        {
          ms_log.debug("equals: parse serializable objects and compare");
          try
          {
            String str1 = OraclePropertyGraph.serializableToStr((Serializable) obj);
            String str2 = OraclePropertyGraph.serializableToStr((Serializable) obj1);
            if (ms_bDebug)
              ms_log.debug("equals: str1: ", str1 + ", str2: " + str2);
            if (str1 == null || str2 == null || !str1.equals(str2))
              return false;
          }
          catch (Exception e)
          {
            if (ms_bDebug)
              ms_log.debug("equals: exception found when trying to parse serializable ", e);
            return false;
          }
        }
        else {
          if (ms_bDebug)
            ms_log.debug("equals: different values even in serializable");
          return false;
        }
      }
    }
    String szEdgeLabel = getLabel();
    if (szEdgeLabel == null && oe.getLabel() != null) return false;
    if (szEdgeLabel != null && !szEdgeLabel.equals(oe.getLabel())) return false;
    OracleVertex ovIn = getInVertex();
    if (ovIn == null && oe.getInVertex() != null) return false;
    if (ovIn != null && !ovIn.equals(oe.getInVertex())) return false;
    OracleVertex ovOut = getOutVertex();
    if (ovOut == null && oe.getOutVertex() != null) return false;
    if (ovOut != null && !ovOut.equals(oe.getOutVertex())) return false;
    ms_log.debug("equals: true");
    return true;
  }

  /**
   * Mixes in id, key count, each key and value, label and endpoints. A null property value here
   * throws NullPointerException. No refresh is done, unlike equals.
   */
  public int hashCode()
  {
    ms_log.debug("hashCode: start");
    int hc = getId().hashCode();
    Set<String> setKeys = getPropertyKeys();
    hc = OracleCommonUtils.revolve(hc, setKeys.size());
    for (String szKey : setKeys)
    {
      hc = OracleCommonUtils.revolve(hc, szKey.hashCode());
      Object obj = getProperty(szKey);
      hc = OracleCommonUtils.revolveValue(hc, obj);
    }
    if (getLabel() != null) hc = OracleCommonUtils.revolve(hc, getLabel().hashCode());
    if (getInVertex() != null) hc = OracleCommonUtils.revolve(hc, getInVertex().hashCode());
    if (getOutVertex() != null) hc = OracleCommonUtils.revolve(hc, getOutVertex().hashCode());
    return hc;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder("Edge ID ");
    sb.append(m_lID).append(" from ").append(m_vOut).append(" =[").
      append(m_szEdgeLabel==null?"NULL" : m_szEdgeLabel).append("]=> ").append(m_vIn).append(" edgeKV[").append(getAttributes()).append("]");
    return sb.toString();
  }

  @Override
  public void setPropertyGraph(OraclePropertyGraphBase opg)
  {
    m_opg = (OraclePropertyGraph)opg;
  }

  @Override
  public <V> OracleProperty<V> property(String key)
  {
    // Wraps the current value, which may be null when the key is absent.
    return new OracleProperty(this, key, getProperty(key));
  }

  @Override
  public OracleProperty property(String key, Object value)
  {
    setProperty(key, value);
    return new OracleProperty(this, key, value);
  }

  public <V> Iterator<Property<V>> properties(String... propertyKeys)
  {
    List<Property<V>> properties = new ArrayList();
    // With no keys given, or an empty array, every property of the edge is returned.
    if (propertyKeys == null || propertyKeys.length <= 0)
    {
      Set<String> keys = getPropertyKeys();
      propertyKeys = new String[keys.size()];
      propertyKeys = keys.toArray(propertyKeys);
    }
    for (String key : propertyKeys)
    {
      properties.add(this.<V>property(key));
    }
    return properties.iterator();
  }
}

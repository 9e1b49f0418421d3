package oracle.pg.hbase;

import org.apache.tinkerpop.gremlin.structure.Graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.messages.MesgConsts;

/**
 * Base implementation of a property graph element.
 * 
 */
public abstract class OracleElement implements OracleElementBase, MesgConsts
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleElement.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  // start of instance
  protected OraclePropertyGraph m_opg = null;
  protected Long m_lID = null;

  // basic KV array
  private String[] m_szKeys = null;
  private int m_iKVIdx ; // index to both m_szKeys and m_objVals
  protected boolean m_bPartial = false;
  private volatile boolean m_bNeedToRecreateKeySets = false;
  
  // HashSet representation, lazily created.
  private HashSet<String> m_hsKeys = null;

  // in-memory maps to track the added/deleted property keys
  private HashMap<String, List<Object>> m_hmDeletedKeys = null;
  private HashMap<String, Object> m_hmAddedKeys = null;
  private HashSet<String> m_hsKeysSnapshot = null;

  // the values for the properties, parallel to m_szKeys
  private Object[] m_objVals = null;

  // empty set for the getPropertyKeys call
  final static Set<String> ms_setEmpty = new HashSet<String>();

  // cached information
  static enum FLAG {UNKNOWN, TO_BE_ADDED, TO_BE_REMOVED, TO_BE_ADDED_UPDATE_INDICES}
  FLAG m_flag = FLAG.UNKNOWN;


  /*
   * 
   * A partially filled vertex/edge will be filled fully before 
   * any of the get/getProperties methods will be called.
   * 
   */
  public boolean isPartial()
  {
    return m_bPartial;
  }
  
  @Override
  public void setPartial(boolean partial)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("setPartial: partial ", partial ? "true" : "false");
    m_bPartial = partial;
  }

  protected boolean m_bCreatedWithOptFlag = false;
  boolean getCreatedWithOptFlag()
  {
    return m_bCreatedWithOptFlag;
  }
  void setCreatedWithOptFlag(boolean b)
  {
    m_bCreatedWithOptFlag = b;
  }

  public void refresh()
  {
    // Only a partial element is loaded; once loaded, or when it was created with the optimization
    // flag, m_bPartial is cleared and later reads skip loading.
    if (m_bPartial)
    {
      ms_log.debug("refresh: force refresh");
      try 
      {
        if (getCreatedWithOptFlag())
        {
          ms_log.debug("refresh: optimization flag on, do not refresh");
        }
        else
        {
          forceRefresh();
        }
      }
      catch(Exception ioe)
      {
        ms_log.debug("refresh: hit ioe ", ioe);
        throw new OraclePropertyGraphException(ioe);
      }
      ms_log.debug("refresh: done force refresh");
      m_bPartial = false;
    }
    else
    {
      ms_log.debug("refresh: m_bPartial false, no op");
    }
  }
  
  @Override
  public abstract void forceRefresh() throws Exception;

  /**
   * Clears only the slots in the current arrays and resets the count; the arrays are not shrunk.
   */
  protected void cleanup()
  {
    ms_log.debug("cleanup: start/initialize");
    for(int idx = 0; idx < m_szKeys.length; idx++)
    {
      m_szKeys[idx] = null;
      m_objVals[idx] = null;
    }
    cleanUpAddedDeletedKeys();
  }

  /**
   * Both maps must already exist; the constructor creates them before calling cleanup.
   */
  protected void cleanUpAddedDeletedKeys()
  {
    // reset the kvs array index
    if(m_hmDeletedKeys.size() > 0)
      m_hmDeletedKeys.clear();
    if(m_hmAddedKeys.size() > 0)
      m_hmAddedKeys.clear();

    m_iKVIdx = 0;
  }

  public OracleElement()
  {
    ms_log.debug("OracleElement: Constructor start");

    // Keys and values live in two parallel arrays indexed together; m_iKVIdx is the number of used
    // slots.
    int iArraySize = Parameters.getInstance().getInitialKVAS();
    m_szKeys = new String[iArraySize];
    m_objVals = new Object[iArraySize];
    m_hmDeletedKeys = new HashMap<String, List<Object>>();
    m_hmAddedKeys = new HashMap<String, Object>();

    cleanup();
  }
  
  /*
   *  Implementation of the Element methods
   */

  /**
   * Gets the identifier of the vertex or edge.
   * 
   * @return The identifier of the vertex or edge.
   */
  @Override
  public Long getId()
  {
    if(ms_bDebug && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("getId: start");
    return m_lID;
  }

  /**
   * Gets the value of the property given the specified key.
   * 
   * @param key The key of the property.
   * 
   * @return The value of the property. If the property does not exist, null is
   * returned.
   */
  @Override
  public Object getProperty(String key)
  {
    if(ms_bDebug && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("getProperty: start with key ", key);

    refresh();

    Object obj = null;
    // Keys are searched linearly in insertion order; the first match wins, and keys are kept
    // unique by setPropertyCommon.
    for(int idx = 0; idx < m_iKVIdx; idx++)
    {
      if (m_szKeys[idx].equals(key))
      {
        ms_log.debug("getProperty: found a match");
        obj = m_objVals[idx];
        break;
      }
    }

    return(obj);
  }

  /**
   * Gets all the property keys.
   * 
   * @return The set of keys of all the properties. If no properties exists for
   * this element, an empty set is returned.
   */
  @Override
  public Set<String> getPropertyKeys()
  {
    ms_log.debug("getPropertyKeys: start " );

    refresh();

    // The same shared empty set is returned for every element with no properties, so callers must
    // not modify it.
    if (m_iKVIdx == 0) return (ms_setEmpty);

    if (m_hsKeys == null) {
      m_bNeedToRecreateKeySets = true;
      m_hsKeys = new HashSet<String>(m_iKVIdx);

      ms_log.debug("getPropertyKeys: build a new Set");

      for(int idx = 0; idx < m_iKVIdx; idx++)
      {
        m_hsKeys.add(m_szKeys[idx]);
      }
    }
    
    // check if a new snapshot of the keys is needed
    if (m_bNeedToRecreateKeySets) {
      m_hsKeysSnapshot = new HashSet<String>(m_hsKeys);
      m_bNeedToRecreateKeySets = false;
    }
    
    // just return the snapshot
    return m_hsKeysSnapshot;

  }

  @Override
  public String getAttributes() {
    refresh();
    final StringBuilder sb = new StringBuilder();
    sb.append("{");
    for(int idx = 0; idx < m_iKVIdx; idx++) {
      if (idx > 0) {
        sb.append(", ");
      }
      sb.append(m_szKeys[idx]);
      sb.append(":").append(OraclePropertyGraph.getStringForObj(m_objVals[idx]));
    }
    sb.append("}");
    return sb.toString();
    
  }
  
  /**
   * Removes the property with the given key.
   * 
   * @param key The key of the property.
   * @return The previous property value associated with the specified key, or
   * null if there was no mapping for the key.
   */
  @Override
  public Object removeProperty(String key)
  {
    // A transient graph refuses all removals, whatever the key.
    if (m_opg.isTransientPropertyGraphInstance()) 
    {
      throw new OraclePropertyGraphException(
          "Property Graph is a transient graph, no update operations allowed");
    }
    
    refresh();
    if(ms_bDebug && Parameters.getInstance().isSuperVerboseOn())
      ms_log.debug("removeProperty: start with key ", key);

    boolean bFoundMatch = false;
    int iMatchIdx = 0;
    for(int idx = 0; idx < m_iKVIdx; idx++)
    {
      if (m_szKeys[idx].equals(key))
      {
        iMatchIdx = idx;
        bFoundMatch = true;
        break;
      }
    }

    if (!bFoundMatch)
    {
      ms_log.debug("removeProperty: no match for key. return directly");
      return(null);
    }

    Object obj = m_objVals[iMatchIdx];

    if(m_hsKeys != null)
    {
      ms_log.debug("removeProperty: remove key from key's hash set ");
      m_hsKeys.remove(key);
    }

 
    if(m_hmAddedKeys != null && m_hmAddedKeys.containsKey(key))
    {
      ms_log.debug("removeProperty: remove key from added keys");
      m_hmAddedKeys.remove(key);
    }
    
    if(null != m_hmDeletedKeys)
    {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("removeProperty: add value to list of properties ", " to remove from secondary index");
        ms_log.debug("removeProperty: value: ", obj);
        ms_log.debug("removeProperty: key: ", key);
      }
      List<Object> values = m_hmDeletedKeys.get(key);
      if (null == values) {
        values = new ArrayList<Object>();
      }
      // Each distinct old value is recorded once per key, so repeated remove/set cycles do not
      // grow the list with duplicates.
      if (!values.contains(obj)) {
        values.add(obj);
        m_hmDeletedKeys.put(key, values);
      }
    }

    ms_log.debug("removeProperty: shrink array by removing key/value");
    int idx = iMatchIdx;
    // shrink the key/value array
    for(idx = iMatchIdx; idx < (m_iKVIdx- 1); idx++)
    {
      m_szKeys[idx] = m_szKeys[idx+1];
      m_objVals[idx] = m_objVals[idx+1];
    }
    ms_log.debug("removeProperty: set last cell to null");
    // take care of the last KV
    m_szKeys[idx] = null;
    m_objVals[idx] = null;
    m_iKVIdx--;
       
    ms_log.debug("removeProperty: add element into queue");
    
    // Removal always queues the element with index updates, since the removed value must leave the
    // secondary index.
    m_opg.addUpdatedElementWithIndices(this);
    m_bNeedToRecreateKeySets = true;
    
    return(obj);
  }

  /**
   * Sets the value of the property with the specified key. Previous value
   * set for that key is replaced with the new one.
   * 
   * @param key The key of the property. The key cannot be <code>id</code>.
   * @param value The value of the property. The value can only be of type
   * <code>String</code>, <code>Integer</code>, <code>Long</code>,
   * <code>Double</code>, <code>Float</code>, <code>Date</code>,
   * <code>Boolean</code>, <code>java.io.Serializable</code>, 
   * <code>SimpleSpatialDataWrapper</code>, 
   * <code>SimpleRdfDataWrapper</code>, or
   * <code>SimpleJsonDataWrapper</code>.
   */
  @Override
  public void setProperty(String key, Object value)
  {
    setProperty( key,  value,false);
   }

  protected List<Object> getDeletedProperties(String key) 
  {
    return m_hmDeletedKeys.get(key);
  }

  protected List<Object> clearDeletedProperties(String key) 
  {
    return m_hmDeletedKeys.remove(key);
  }
  
  protected Set<String> getDeletedKeys()
  {
    return m_hmDeletedKeys.keySet();
  }

  protected void clearDeletedKeys()
  {
    m_hmDeletedKeys.clear();
  }

  protected void clearAddedKeys()
  {
    m_hmAddedKeys.clear();
  }

  protected Set<String> getAddedKeys()
  {
    return m_hmAddedKeys.keySet();
  }

  @Override
  public void setProperty(String key, Object value, boolean skipQueue)
  {
    setPropertyCommon(key, value, skipQueue,false);
  }
  
  @Override
  public void setProperty(String key, Object value, boolean skipQueue,boolean skipLucene)
  {
    setPropertyCommon(key, value, skipQueue,skipLucene);
  }
      
  public void setPropertyCommon(String key, Object value, boolean skipQueue)
  {
    setPropertyCommon(key, value, skipQueue, false);
  }
  
  protected void setPropertyCommon(String key, Object value, boolean skipQueue,boolean skipLucene)
  {
    // With skipQueue the transient-graph check is skipped, so loading values into a transient
    // graph still works.
    if (!skipQueue && m_opg.isTransientPropertyGraphInstance() ) 
    {
      throw new OraclePropertyGraphException(
          "Property Graph is a transient graph, no update operations allowed");
    }
    
    // sanity input checks
    if((key == null) || (key.trim().length() == 0)) 
      throw new IllegalArgumentException(
          "key cannot be null or empty for element with ID " + (m_lID == null ? "null" : m_lID));

    // sanity check on the input.
    if (key.equals("id")) 
      throw new IllegalArgumentException(
          "key cannot be id for element with ID " + (m_lID == null ? "null" : m_lID));

    if (key.equals(OraclePropertyGraph.VERTEX_LABEL)) 
      throw new IllegalArgumentException(
          "key cannot be vertex label identifier[" + OraclePropertyGraph.VERTEX_LABEL + 
          "] for element with ID " + (m_lID == null ? "null" : m_lID));

    if(value == null) 
      throw new IllegalArgumentException(
          "value cannot be null for element with ID " + (m_lID == null ? "null" : m_lID));

    ms_log.debug("setPropertyCommon: value class is ", value.getClass().getName());

    // Serializable already covers String, Integer, Long, Double, Float, Date and Boolean, so those
    // tests only document the accepted types.
    if (!(value instanceof String) &&
        !(value instanceof Integer) &&
        !(value instanceof Long) &&
        !(value instanceof Double) &&
        !(value instanceof Float) &&
        !(value instanceof Date) &&
        !(value instanceof Boolean) &&
        !(value instanceof Serializable) &&
        !(value instanceof SimpleSpatialDataWrapper) &&
        !(value instanceof SimpleRdfDataWrapper) &&
        !(value instanceof SimpleJsonDataWrapper))
    {
      throw new IllegalArgumentException(
          "value type not accepted " + value.getClass().getName() + 
          " for element with ID " + (m_lID == null ? "null" : m_lID));
    }

    // a partial element is loaded first, so that the reload does not overwrite this update
    if (!skipQueue)
      refresh();

    if(ms_bDebug) 
    {
      ms_log.debug("setPropertyCommon: start with key ", key);
      ms_log.debug("setPropertyCommon: start with value ", OraclePropertyGraph.getStringForObj(value));
    }
    boolean bObjUpdated = false;
    
    boolean bFoundMatch = false;
    Object oldValue = null;
    int idx =0;

    for(idx = 0; idx < m_iKVIdx; idx++)
    {
      if (m_szKeys[idx].equals(key))
      {
        bFoundMatch = true;
        // The identity test comes first as a cheap path; stored values are never null because null
        // values are rejected above, so equals is safe here.
        if (m_objVals[idx] == value || m_objVals[idx].equals(value))
        {
          ms_log.debug("setPropertyCommon: found a match, but the same object. Skip.");
        }
        else
        {
          ms_log.debug("setPropertyCommon: found a match, different object. Update.");
          oldValue = m_objVals[idx];
          m_objVals[idx] = value;
          bObjUpdated = true;
        }
        break;
      }
    }

    if (!bFoundMatch)
    {
      // The arrays grow by a fixed step from Parameters rather than doubling, so a copy happens on
      // every growth-step-th new key beyond the initial size.
      if (m_iKVIdx >= m_szKeys.length)
      {
        // grow array duplication
        // create new arrays
        int iCurrentSize = m_szKeys.length;
        int iNewSize = iCurrentSize + Parameters.getInstance().getGrowthKVAS();
        if (ms_bDebug)
        {
          ms_log.debug("setPropertyCommon: grow array from " + iCurrentSize + " => " + iNewSize);
        }
        String saNew[] = new String[iNewSize];
        Object oaNew[] = new Object[iNewSize];
        // copy the arrays
        System.arraycopy(m_szKeys, 0, saNew, 0, iCurrentSize);
        System.arraycopy(m_objVals, 0, oaNew, 0, iCurrentSize);
        // make the new ones active
        m_szKeys = saNew;
        m_objVals = oaNew;
      }
               
      // append the new key/value at the end of the arrays
      m_szKeys[m_iKVIdx] = key;
      m_objVals[m_iKVIdx] = value;

      if (null != m_hsKeys)
      {
        m_hsKeys.add(key);
      }
      
      m_bNeedToRecreateKeySets = true;

      if (ms_bDebug)
      {
        ms_log.debug("setPropertyCommon: increase m_iKVIdx, " + 
            "new obj value is ", OraclePropertyGraph.getStringForObj(m_objVals[m_iKVIdx]));
      }
      m_iKVIdx++;
    }

    if (skipQueue)
    {
      ms_log.debug("setPropertyCommon: skip queue true");
    }
    else
    {
      // Rewriting a key with an equal value neither queues the element nor touches the
      // added/deleted maps.
      if (bObjUpdated || !bFoundMatch)
      {
        // Only add element into queue when the value is new
        // (i) Property not found or (ii) value changed
        
        if(null != m_hmDeletedKeys)
        {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("setPropertyCommon: update deleted key/values for secondary index update");
            ms_log.debug("setPropertyCommon: key: ", key);
          }
          List<Object> values = m_hmDeletedKeys.get(key);
          if (null == values) {
            values = new ArrayList<Object>();
          }
          // A value that is set again after being removed is taken off the pending-delete list, so
          // the index entry it is about to get is not removed at flush.
          if (values.contains(value)) {
            // if new value is on the list to delete, remove it from the list
            if (ms_log.isDebugEnabled()) {
              ms_log.debug("setPropertyCommon: remove new value from list of properties ", " to remove from secondary index");
              ms_log.debug("setPropertyCommon: new value: ", value);
            }
            values.remove(value);
            m_hmDeletedKeys.put(key,values);
          }
          // Only the replaced value is queued for removal from the secondary index; for a
          // brand-new key oldValue stays null and nothing is queued.
          if (null != oldValue && !values.contains(oldValue)) {
            if (ms_log.isDebugEnabled()) {
              ms_log.debug("setPropertyCommon: add old value to list of properties ", " to remove from secondary index");
              ms_log.debug("setPropertyCommon: new value: ", oldValue);
            }
            values.add(oldValue);
            m_hmDeletedKeys.put(key,values);
          }
        }
      
        if(null != m_hmAddedKeys)
        {
          ms_log.debug("setPropertyCommon: add key to added keys list");
          m_hmAddedKeys.put(key,value);
        }

        // skipLucene queues the element without index updates; otherwise index updates are queued
        // as well.
        if (skipLucene)
        {
          m_opg.addUpdatedElement(this);
        }
        else
        {
          m_opg.addUpdatedElementWithIndices(this);
        }
      }
    }
  }

  protected void setFlag(FLAG f)
  {
    if (ms_bDebug)
      ms_log.debug("setFlag: flag set change from " + m_flag + " to " + f);
    m_flag = f;
  }

  protected FLAG getFlag()
  {
    return(m_flag);
  }

  public void setPropertyGraph(OraclePropertyGraph opg) { m_opg = opg; }
  public OraclePropertyGraph getPropertyGraph() { return(m_opg); }

  @Override
  public Object id() {
      return getId();
  }

  @Override
  public Graph graph() {
      return getPropertyGraph();
  }
}

/*
 * Holds an element's properties in two parallel arrays kept in insertion order, with m_iKVIdx
 * counting the live pairs, and records each change for the graph to write back. setProperty and
 * removeProperty edit the arrays, note the key in the added or deleted map, then register the
 * element with m_opg as updated. Readers and writers call refresh first, so a partial element is
 * reloaded by the subclass's forceRefresh before it is read or changed. The key set is built
 * lazily and handed out as a snapshot that is rebuilt only after a change.
 */
package oracle.pg.rdbms;

import org.apache.tinkerpop.gremlin.structure.Graph;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.pg.common.OracleCommonUtils;
import oracle.pg.common.OracleElementBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * A base element that holds key/value properties and tracks
 * the property modifications that need to be made to the database.
 */
public abstract class OracleElement implements OracleElementBase, MesgConsts 
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleElement.class);

	/**
	 * Read once when the class loads, so a log level changed later does not switch debug output on
	 * or off here.
	 */
	static boolean ms_bDebug = false;
	static {
		ms_bDebug = ms_log.isDebugEnabled();
	}
	
  /**
   * Owning graph that receives update registrations. It is null after the constructor, and
   * removeProperty and setPropertyCommon dereference it, so it must be set before either is
   * called.
   */
  protected OraclePropertyGraph m_opg = null;
  protected Long m_lID = null;
  
  // KVASBegin
  
  Message MSG_ERR_INPUT_NOT_NULL = new Message("ERR_INPUT_NOT_NULL");
  
  private String[] m_szKeys = null;		// maintain insertion ordering
  private Object[] m_objVals = null;		// corresponding to m_szKeys
  /**
   * Number of live pairs; slots from this index up to the array length are unused.
   */
  private int m_iKVIdx;		// keep track of next available index
  // KVASEnd

  protected boolean m_bPartial = false;
  
  public boolean isPartial() 
  {
  	return m_bPartial;
  }
  
  /**
   * Returned by getCreatedWithOptFlag and changed only through setCreatedWithOptFlag.
   */
  protected boolean m_bCreatedWithOptFlag = false;

  boolean getCreatedWithOptFlag()
  {
    return m_bCreatedWithOptFlag;
  }

  /**
   * Reloads only a partial element, also one that a scan with an optimization flag left with its
   * id alone. A failure is wrapped in OraclePropertyGraphException and leaves m_bPartial true, so
   * the next call tries again.
   */
  public void refresh()
  {
  	if(m_bPartial)
  	{
      if(ms_bDebug)ms_log.debug("refresh: force refresh");

      try
      {
        forceRefresh();
      }
      catch(Exception ioe)
      {
        if(ms_bDebug)ms_log.debug("refresh: hit ioe ", ioe);
        throw new oracle.pg.common.OraclePropertyGraphException(ioe);
      }


      if(ms_bDebug)ms_log.debug("refresh: done force refresh");
  		// Cleared only after a successful reload.
  		m_bPartial = false;
  	}
  	else if(ms_bDebug)ms_log.debug("refresh: m_bPartial false, no op");
  }

  /**
   * Each subclass supplies the reload that refresh calls for a partial element.
   */
  @Override
  public abstract void forceRefresh() throws Exception;


  void setCreatedWithOptFlag(boolean b)
  {
    m_bCreatedWithOptFlag = b;
  }

  public OraclePropertyGraph getPropertyGraph()
  {
    return m_opg;
  }

  /* BEGIN Constructors */

  protected void cleanup()
  {
  	// Needs both arrays and both change maps to exist already, which is why the constructor
  	// allocates them before calling this.
  	if(ms_bDebug)ms_log.debug("cleanup: start/initialize");
  	for(int idx = 0; idx < m_szKeys.length; idx++)
  	{
    	m_szKeys[idx] = null;
    	m_objVals[idx] = null;
  	}
  	
  	m_iKVIdx = 0;
  	
  	cleanUpAddedDeletedKeys();
  }
  
  protected void cleanUpAddedDeletedKeys()
  {
  	if(m_hmDeletedKeys.size() > 0)
  		m_hmDeletedKeys.clear();
  	if(m_hmAddedKeys.size() > 0)
  		m_hmAddedKeys.clear();
  	m_iKVIdx = 0;
  }

  public OracleElement()
  {
    if(ms_bDebug)ms_log.debug("OracleElement: Constructor start");
    // Starting array capacity comes from the shared Parameters instance; setPropertyCommon grows
    // the arrays when they fill.
    int iArraySize = Parameters.getInstance().getInitialKVAS();
   	m_szKeys = new String[iArraySize];
  	m_objVals = new Object[iArraySize];

  	// Created before cleanup, since cleanUpAddedDeletedKeys reads their sizes.
  	m_hmDeletedKeys = new HashMap<String, Object>();
  	m_hmAddedKeys = new HashMap<String, Object>();
  	cleanup();
  }

  /* END Constructors */

  /* BEGIN blueprints standard methods */
  @Override
  public Long getId()
    {
    if(ms_bDebug)
    {
      if(Parameters.getInstance().isSuperVerboseOn())
        if(ms_bDebug)ms_log.debug("getId: start");
    }
    // Returns the id without calling refresh, so it works on a partial element too.
    return m_lID;
    }

  @Override
  public Object getProperty(String key)
  {
    if(ms_bDebug)
    {
      if(Parameters.getInstance().isSuperVerboseOn())
      if(ms_bDebug)ms_log.debug("getProperty: start with key ", key);
    }
    
    // Loads a partial element first; the scan then returns the first matching key's value, or null
    // when the key is absent.
    refresh();
  	Object obj = null;
    for(int idx = 0; idx < m_iKVIdx; idx++)
    {
      if(m_szKeys[idx].equals(key))
      {
        if(ms_bDebug)ms_log.debug("getProperty: found a match");
        // found a match
        if(m_opg.getPGViewOnRDFFlag() && (m_objVals[idx] instanceof String))
        {
          if(ms_bDebug)ms_log.debug("getProperty: getPGViewOnRDFFlag = true, apply unescapeLiteral to object " + (String) m_objVals[idx]);
          obj = OracleCommonUtils.unescapeLiteral( (String) m_objVals[idx]);
        }
        else
          obj = m_objVals[idx];
        break;
      }
    }
    
  	return obj;
  }

  @Override
  public Set<String> getPropertyKeys()
  {
    if(ms_bDebug)ms_log.debug("getPropertyKeys: start ");

    refresh();

    // The same static empty set is returned by every element with no properties.
    if(m_iKVIdx == 0)
    	return ms_setEmpty;

    // Built from the arrays on the first call; later adds and removes update it directly.
    if(m_hsKeys == null)
    {
    	m_bNeedToRecreateKeySets = true;
    	m_hsKeys = new HashSet<String>(m_iKVIdx);
    	if(ms_bDebug)ms_log.debug("getPropertyKeys: build a new Set");
    	for(int idx = 0; idx < m_iKVIdx; idx++)
    	{
    		m_hsKeys.add(m_szKeys[idx]);
    	}
    }
    
    // A new copy is made only after a change; between changes every caller gets the same snapshot
    // object.
    if(m_bNeedToRecreateKeySets)
    {
    	// hand out a copy so later changes to m_hsKeys do not affect callers
    	m_hsKeysSnapshot = new HashSet<String> (m_hsKeys);
    	m_bNeedToRecreateKeySets = false;
    }
    
    return m_hsKeysSnapshot;
  }

  @Override
  public String getAttributes()
  {
    refresh();

  	// Produces keys in insertion order, each as key:value, separated by ", " inside braces, for
  	// example {a:1, b:2} for two pairs.
  	StringBuilder sb = new StringBuilder();
  	sb.append("{");
    for(int idx = 0; idx < m_iKVIdx; idx++)
    {
    	if(idx > 0)
    		sb.append(", ");
    	sb.append(m_szKeys[idx]);
    	sb.append(":").append(OraclePropertyGraph.getStringForObj(m_objVals[idx]));
    }
    sb.append("}");
    
    return sb.toString();
  }


  @Override
  public Object removeProperty(String key)
  {
    // The transient check comes before refresh, so a transient graph is never reloaded here.
    if(m_opg.isTransientPropertyGraphInstance())
    {
      throw new oracle.pg.common.OraclePropertyGraphException( "Property Graph is a transient graph, no update operations allowed");
    }
    
    refresh();
    if(ms_bDebug)
    {
      if(Parameters.getInstance().isSuperVerboseOn())
      if(ms_bDebug)ms_log.debug("removeProperty: start with key ", key);
    }
  	boolean bFoundMatch = false;
  	int iMatchIdx = 0;
  	for(int idx = 0; idx < m_iKVIdx; idx++)
	  {
      if(m_szKeys[idx].equals(key))
      {
      	iMatchIdx = idx;
      	bFoundMatch = true;
      	break;
      }
    }
  	
  	// An absent key changes nothing: no bookkeeping and no graph registration.
  	if(!bFoundMatch)
  	{
  	  if(ms_bDebug)ms_log.debug("removeProperty: no match for key. return directly");
  		return null;
  	}
  	
  	Object obj = m_objVals[iMatchIdx];
  	
    if(m_hsKeys != null)
    {
    	// remove from the key sets
    	m_hsKeys.remove(key);
    }

    // Removing a key added since the last clear cancels that addition.
    if(m_hmAddedKeys != null && m_hmAddedKeys.containsKey(key))
    {
      if(ms_bDebug)ms_log.debug("removeProperty: remove key from added keys");
    	m_hmAddedKeys.remove(key);
    }

    if(m_hmDeletedKeys != null)
    {
      if(ms_bDebug)ms_log.debug("removeProperty: add key to deleted keys list");
    	// Keeps the value held at removal time, which getDeletedProperty can later return.
    	m_hmDeletedKeys.put(key, obj);
    }

  	// shift subsequent entries down
  	for(int idx = iMatchIdx; idx < m_iKVIdx - 1; idx++)
  	{
  		m_szKeys[idx] = m_szKeys[idx + 1];
  		m_objVals[idx] = m_objVals[idx + 1];
  	}
  	m_iKVIdx--;

    // Removals always register with index updates; there is no skipLucene path here.
    m_opg.addUpdatedElementWithIndices(this);
    
    m_bNeedToRecreateKeySets = true;
    
    return obj;
  }
  
  protected Object getDeletedProperty(String key)
  {
  	return m_hmDeletedKeys.get(key);
  }
  
  /**
   * The returned set is the map's live key view, so clearDeletedKeys also empties it.
   */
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
  
  /**
   * Also a live key view, emptied by clearAddedKeys.
   */
  protected Set<String> getAddedKeys()
  {
  	return m_hmAddedKeys.keySet();
  }
  
  @Override
  public void setProperty(String key, Object value)
  {
    // Defaults to queuing the change and updating indices.
    setProperty(key, value, false);
  }

  @Override
  public void setProperty(String key, Object value, boolean skipQueue)
  {
    setPropertyCommon(key, value, skipQueue);
  }
  
  @Override
  public void setProperty(String key, Object value, boolean skipQueue, boolean skipLucene)
  {
    setPropertyCommon(key, value, skipQueue, skipLucene);
  }

  public void setPropertyCommon(String key, Object value, boolean skipQueue)
  {
    setPropertyCommon(key, value, skipQueue, false);
  }
  
  Message MSG_ERR_KEY_CANNOT_BE_NULL_EMPTY = new Message("ERR_KEY_CANNOT_BE_NULL_EMPTY");
  Message MSG_ERR_KEY_CANNOT_BE_ID = new Message("ERR_KEY_CANNOT_BE_ID");
  Message MSG_ERR_VALUE_CANNOT_BE_NULL = new Message("ERR_VALUE_CANNOT_BE_NULL");

  protected void setPropertyCommon(String key, Object value, boolean skipQueue, 
                                          boolean skipLucene)
  {
    // With skipQueue set, the transient check is skipped as well as the bookkeeping below.
    if(!skipQueue)
    {
      if(m_opg.isTransientPropertyGraphInstance())
      {
        throw new oracle.pg.common.OraclePropertyGraphException( "Property Graph is a transient graph, no update operations allowed");
      }
    }
    
  	// A key made only of whitespace counts as empty and is rejected.
  	if(key == null || key.trim().length() == 0)
    throw new IllegalArgumentException (
        "key cannot be null or empty for element with ID " 
        + ((m_lID == null) ? "null" : m_lID)
        );
	
    // The reserved names id and _vertexLabel are refused as property keys.
    if(key.equals("id"))
  	{
      throw new IllegalArgumentException (
          "key cannot be id for element with ID " 
          + ((m_lID == null) ? "null" : m_lID)
          );
  	}
  	
    if(key.equals("_vertexLabel"))
    {
      throw new IllegalArgumentException ("key cannot be vertex label identifier[_vertexLabel] for element with ID " 
      + ((m_lID == null) ? "null" : m_lID)
      );
    }
    
    if(value == null)
    {
      throw new IllegalArgumentException (
          "value cannot be null for element with ID " 
          + ((m_lID == null) ? "null" : m_lID) 
          );
    }
    if(ms_bDebug)ms_log.debug("setPropertyCommon: value class is ", value.getClass().getName());
    
    // String, the boxed numbers, Date and Boolean are all Serializable, so the check admits any
    // Serializable value or one of the three wrapper types.
    if(!(value instanceof java.lang.String) 
        && !(value instanceof java.lang.Integer)
        && !(value instanceof java.lang.Long)
        && !(value instanceof java.lang.Double)
        && !(value instanceof java.lang.Float)
        && !(value instanceof Date)
        && !(value instanceof java.lang.Boolean)
        && !(value instanceof Serializable) 
        && !(value instanceof SimpleSpatialDataWrapper)
        && !(value instanceof SimpleRdfDataWrapper)
        && !(value instanceof SimpleJsonDataWrapper)
      )
  	{
    	throw new IllegalArgumentException (
    	    "value type not accepted " + value.getClass().getName() 
    	    + " for element with ID " 
    	    + ((m_lID == null) ? "null" : m_lID) 
    	    );
  	}

    // a partial element is loaded first, so that the reload does not overwrite this update
    if (!skipQueue)
      refresh();

    if(ms_bDebug)
    {
      if(ms_bDebug)ms_log.debug("setPropertyCommon: start with key ", key);
      if(ms_bDebug)ms_log.debug("setPropertyCommon: start with value ", OraclePropertyGraph.getStringForObj(value));
    }
  	
  	boolean bObjUpdated = false;
  	boolean bFoundMatch = false;

    // An existing key is overwritten in place and keeps its position.
    for(int idx = 0; idx < m_iKVIdx; idx++)
  	{
    	// traverse all k-v pairs and see if we have a match
  		if(m_szKeys[idx].equals(key))
  		{
  			// if found, modify
  			bFoundMatch = true;
  			m_objVals[idx] = value;
  			bObjUpdated = true;
        break;
  		}
  	}

    if(!bFoundMatch)
    {
    	// Need to add one
    	// check if we need to grow the array first
    	if(m_iKVIdx >= m_szKeys.length)
    	{
    		int iCurrentSize = m_szKeys.length;
    		int iNewSize = (iCurrentSize + Parameters.getInstance().getGrowthKVAS());
        if(ms_bDebug)ms_log.debug("setPropertyCommon: grow array from " + iCurrentSize + " => " + iNewSize);
    		String[] saNew = new String[iNewSize];
    		Object[] oaNew = new Object[iNewSize];
    		// copy old values
        System.arraycopy(m_szKeys, 0, saNew, 0, iCurrentSize);
        System.arraycopy(m_objVals, 0, oaNew, 0, iCurrentSize);
        // reset array ref
        m_szKeys = saNew;
        m_objVals = oaNew;
    	}
    	
  		m_szKeys[m_iKVIdx] = key;
  		m_objVals[m_iKVIdx] = value;

  		// The cached set is updated only if getPropertyKeys has already built it.
  		if(m_hsKeys != null)
      {
      	// only update if m_hsKeys is already initialized
      	m_hsKeys.add(key);
      }
      // no matter what m_hsKeys is, it is outdated
      m_bNeedToRecreateKeySets = true;		

      // Logged before the increment, so m_iKVIdx still points at the new slot.
      if(ms_bDebug)ms_log.debug("setPropertyCommon: increase m_iKVIdx, new obj value is ", OraclePropertyGraph.getStringForObj(m_objVals[m_iKVIdx]));

      m_iKVIdx++;
    }
    
    // With skipQueue the arrays change but nothing is recorded and the graph is not told.
    if(skipQueue)
    {
      if(ms_bDebug)ms_log.debug("setPropertyCommon: skip queue true");
    }
    else if(bObjUpdated || !bFoundMatch)
    {
      // A key removed and then set again is taken off the deleted map, so the two steps net out to
      // an add.
      if(m_hmDeletedKeys != null && m_hmDeletedKeys.containsKey(key))
      {
        if(ms_bDebug)ms_log.debug("setPropertyCommon: remove key from deleted keys");
      	m_hmDeletedKeys.remove(key);
      }

      if(m_hmAddedKeys != null)
      {
        if(ms_bDebug)ms_log.debug("setPropertyCommon: add key to added keys list");
      	// Holds the latest value for each key set since the last clear.
      	m_hmAddedKeys.put(key, value);
      }

      // skipLucene registers the element without index updates; otherwise it goes through the
      // index path like removeProperty.
      if(skipLucene)
        m_opg.addUpdatedElement(this);
      else
        m_opg.addUpdatedElementWithIndices(this);
    }
  	
  }
	
  
  /**
   * Set by every add or remove and cleared when getPropertyKeys makes a new snapshot.
   */
  private volatile boolean m_bNeedToRecreateKeySets = false;
  private HashSet<String> m_hsKeys = null;
  private HashSet<String> m_hsKeysSnapshot = null;
  private HashMap<String, Object> m_hmDeletedKeys = null;  
  

  private HashMap<String, Object> m_hmAddedKeys = null;
  
  final static Set<String> ms_setEmpty;		// shared
  static 
  {
    ms_setEmpty = new HashSet<String>();
  }

  /**
   * Stored and read only through setFlag and getFlag.
   */
  enum FLAG {UNKNOWN, TO_BE_ADDED, TO_BE_REMOVED, TO_BE_ADDED_UPDATE_INDICES};
  FLAG m_flag = FLAG.UNKNOWN;

  protected void setFlag(FLAG f)
  {
    if(ms_bDebug)
      ms_log.debug("setFlag: flag set change from " + m_flag + " to " + f);
    m_flag = f;
  }

  protected FLAG getFlag()
  {
    return m_flag;
  }


  @Override
  public void setPartial(boolean partial)
  {
    if(ms_bDebug)
      ms_log.debug("setPartial: partial ", partial ? "true" : "false");
    // Setting true makes the next refresh, and so the next read or queued write, call
    // forceRefresh.
    m_bPartial = partial;
  }


  @Override
  public Object id()
  {
    // TinkerPop-style accessors that delegate to getId and getPropertyGraph.
    return getId();
  }

  @Override
  public Graph graph()
  {
    return getPropertyGraph();
  }


    /* END blueprints standard methods */

}

/*
 * Holds the state common to vertices and edges: the owning graph, the id, and the properties kept
 * in two parallel arrays filled up to m_iKVIdx. It also keeps maps of the keys added and deleted
 * since the last cleanup. Property reads and removeProperty call refresh() first, so a partial
 * element loads its stored data through the subclass forceRefresh() before use; setProperty does
 * so only when skipQueue is false. Writes update the arrays and the change maps and queue the
 * element with the graph, which persists and indexes it. The key set is handed out as a snapshot
 * that is rebuilt only after a change.
 */
package oracle.pg.nosql;

import org.apache.tinkerpop.gremlin.structure.Graph;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.pg.common.OracleElementBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;

/**
 * Base class for vertices and edges.
 *
 */
public abstract class OracleElement implements OracleElementBase {

    static SimpleLog ms_log = SimpleLog.getLog(OracleElement.class);

    // The parent PropertyGraph.
    protected OraclePropertyGraph m_opg = null;
    // The id that uniquely identifies this Vertex or Edge.
    protected Long m_lID = null; 

    // Property keys and values are stored in two parallel arrays
    // The typical use case will have a few number of property keys
    // so there is no need to be sorted.
    private String[] m_szKeys = null;
    /**
     * Slots 0 to m_iKVIdx-1 hold entries and the rest are null. Keys are unique because every
     * write searches before appending.
     */
    private Object[] m_objVals = null;

    /**
     * Deleted maps each key to the value it had when it was removed; added maps each key to its
     * latest value. Each set or remove takes the key out of the other map, so a key is never in
     * both.
     */
    private HashMap<String, Object> m_hmDeletedKeys = null;
    private HashMap<String, Object> m_hmAddedKeys = null;

    // the index denote where the next available slot is.
    private int m_iKVIdx;

    /**
     * A partial element has not yet loaded its stored properties; refresh() clears this flag.
     */
    protected boolean m_bPartial = false;
    public boolean isPartial() {
        return m_bPartial;
    }

    // in element creation, if invoked from 
    // edge iter where just eid is needed, 
    // or from the vertex iter with just vid is needed (or just vid and label)
    boolean m_bCreatedWithOptFlag = false;

    boolean getCreatedWithOptFlag() {
        return m_bCreatedWithOptFlag;
    }

    void setCreatedWithOptFlag(boolean b) {
        m_bCreatedWithOptFlag = b;
    }

    @Override
    public void setPartial(boolean b) {
        if (ms_log.isDebugEnabled()) {
            ms_log.debug( 
                "setPartial: partial ", b ? "true" : "false");
        }
        m_bPartial = b;
    }

    /**
     * Loads a partial element at most once. The flag is cleared even when the load is skipped for
     * an element created under an optimization flag, so later calls do nothing. If the load fails,
     * the flag stays set and the next call tries again.
     */
    public void refresh () {
        
        if (m_bPartial) {
            ms_log.debug( 
                "refresh: force refresh");
            try {
                if (!getCreatedWithOptFlag()) {
                    forceRefresh();
                }
            }
            catch(Exception ioe) {
                ms_log.debug( 
                    "refresh: hit ioe ", ioe);
                throw new oracle.pg.common.OraclePropertyGraphException(ioe); 
            }
            ms_log.debug( 
                "refresh: done force refresh");
            m_bPartial = false;
        }
        else {
            ms_log.debug( 
                "refresh: m_bPartial false, no op");
        }
    }

    /**
     * Subclasses reload this element's stored data from the graph.
     */
    @Override
    public abstract void forceRefresh()
        throws Exception;

    /**
     * Nulls every slot in both arrays, not only the used ones, and empties both change maps. It
     * needs the arrays and maps to exist already.
     */
    protected void cleanup() {
        ms_log.debug( 
            "cleanup: start/initialize");
        for (int idx = 0; idx < m_szKeys.length; idx++) {
            m_szKeys[idx] = null;
            m_objVals[idx] = null;
        }
        m_iKVIdx = 0;
        cleanUpAddedDeletedKeys(); 
    }

    /**
     * Besides emptying both change maps, this also sets m_iKVIdx to 0, so afterwards the element
     * reports no properties.
     */
    protected void cleanUpAddedDeletedKeys() {
        if (m_hmDeletedKeys.size() > 0) {
            m_hmDeletedKeys.clear();
        }
        if (m_hmAddedKeys.size() > 0) {
            m_hmAddedKeys.clear();
        }
        m_iKVIdx = 0; 
    }


    // in memory, the key indexing size can be a configurable parameter
    public OracleElement() {
        ms_log.debug( 
            "OracleElement: Constructor start");

        // The starting array size comes from Parameters. The maps must be created before
        // cleanup(), which clears them.
        int iArraySize = (Parameters.getInstance()).getInitialKVAS();
        m_szKeys = new String[iArraySize];
        m_objVals = new Object[iArraySize];
        m_hmDeletedKeys = new HashMap<String, Object>();
        m_hmAddedKeys = new HashMap<String, Object>();
        cleanup();
    }

    /** 
     * Return the unique identifier.  
     * @return The id.
     */
    @Override
    public Long getId() {
        if (ms_log.isDebugEnabled() && 
            (Parameters.getInstance()).isSuperVerboseOn()) {
            ms_log.debug( 
                "getId: start");
        }

        // Does not call refresh(), so a partial element's id is available without loading it.
        return m_lID;
    }

    /**
     * Returns the value the key had when it was removed, or null if the key is not in the deleted
     * map.
     */
    protected Object getDeletedProperty(String key) { 
        return m_hmDeletedKeys.get(key);
    }

    /**
     * Both key sets are live views of their HashMaps, so they change as properties are set or
     * removed.
     */
    protected Set<String> getDeletedKeys() {
        return m_hmDeletedKeys.keySet();
    }

    protected void clearAddedKeys() {
        m_hmAddedKeys.clear();
    }

    protected Set<String> getAddedKeys() {
        return m_hmAddedKeys.keySet();
    }

    protected void clearDeletedKeys() {
        m_hmDeletedKeys.clear();
    }
    
    /** 
     * Return the value of a property, or null if the property does not exist.
     * @param key   The name of the property.
     * @return The value of the property, or null.
     */
    @Override
    public Object getProperty(String key) {
        if (ms_log.isDebugEnabled() && 
            (Parameters.getInstance()).isSuperVerboseOn()) {
            ms_log.debug( 
                "getProperty: start with key ", key);
        }
 
        // After the refresh, a linear scan of the filled slots finds the value; null means the key
        // is absent.
        refresh();

        Object obj = null;

        for (int idx = 0; idx < m_iKVIdx; idx++) {
             if (m_szKeys[idx].equals(key)) {
                ms_log.debug( 
                    "getProperty: found a match");
                 obj = m_objVals[idx];
                 break;
             }
        }
        return obj;
    } 

    /**
     * m_hsKeys is a live set kept in step by set and remove. Callers get m_hsKeysSnapshot, a copy,
     * so later changes never alter a set already returned. The flag marks the copy as stale.
     */
    private volatile boolean m_bNeedToRecreateKeySets  = false;
    private HashSet<String> m_hsKeys = null;
    private HashSet<String> m_hsKeysSnapshot = null;
    /**
     * A shared empty set, returned whenever the element has no properties.
     */
    static final Set<String> ms_setEmpty = new HashSet<String>();

    /** 
     * Return the set of property keys for this element.
     * @return The set of property keys for this element.
     */
    @Override
    public Set<String> getPropertyKeys() {
        ms_log.debug( "getPropertyKeys: start ");

        refresh(); // where a partial object should get refreshed
        if (m_iKVIdx == 0) {
            return ms_setEmpty;
        }

        // The live set is built from the arrays on first use; after that, setPropertyCommon and
        // removeProperty update it in place.
        if (m_hsKeys == null) {
            m_bNeedToRecreateKeySets = true;
            m_hsKeys = new HashSet<String>(m_iKVIdx);
            ms_log.debug( "getPropertyKeys: build a new Set");
            for (int idx = 0; idx < m_iKVIdx; idx++) {
                m_hsKeys.add(m_szKeys[idx]);
            }
        }

        // For example, set "a" and call this to get {a}; then set "b", which raises the flag, and
        // the next call returns a new {a, b} while the earlier {a} is unchanged.
        if (m_bNeedToRecreateKeySets) {
            m_hsKeysSnapshot = new HashSet<String>(m_hsKeys);
            m_bNeedToRecreateKeySets = false;
        }

        return m_hsKeysSnapshot;
    } 

    @Override
    public String getAttributes() {
        // Produces "{k1:v1, k2:v2}" in storage order, with values rendered by getStringForObj, or
        // "{}" when the element has no properties.
        refresh(); // where a partial object should get refreshed
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        for (int idx = 0; idx < m_iKVIdx; idx++) {
            if (idx > 0) {
                sb.append(", ");
            }
            sb.append(m_szKeys[idx]);
            sb.append(":").
                append(OraclePropertyGraph.getStringForObj(m_objVals[idx]));
        }
        sb.append("}");
        return sb.toString();
    }

    /** 
     * Remove a property.
     * @param key   The name of the property to remove.
     * @return The previous value of the property, or null if there was none. 
     */
    @Override
    public Object removeProperty(String key) {
        // Transient graphs reject every removal, even of a key that does not exist.
        if (m_opg.isTransientPropertyGraphInstance()) {
            throw new oracle.pg.common.OraclePropertyGraphException(
                "Property Graph is a transient graph, no update operations allowed");
        }
        // The refresh must come before the search, or a partial element would not find its stored
        // keys.
        refresh(); // whether a partial object should get refreshed
        if (ms_log.isDebugEnabled() && 
            (Parameters.getInstance()).isSuperVerboseOn()) {
            ms_log.debug( 
                "removeProperty: start with key ", key);
        }
 
        boolean bFoundMatch = false;
        int iMatchIdx = 0;
        for (int idx = 0; idx < m_iKVIdx; idx++) {
            if (m_szKeys[idx].equals(key)) {
                iMatchIdx = idx;
                bFoundMatch = true;
                break;  
            }
        }

        if (!bFoundMatch) {
            ms_log.debug( 
                "removeProperty: no match for key. return directly");
            // A missing key changes nothing and is not queued.
            return null;  
        }

        Object obj = m_objVals[iMatchIdx];
        if (m_hsKeys != null) {
            m_hsKeys.remove(key);
        }

        if (m_hmAddedKeys != null && m_hmAddedKeys.containsKey(key)) {
            ms_log.
                debug( 
                    "removeProperty: remove key from added keys");
            m_hmAddedKeys.remove(key);
        }

        if (m_hmDeletedKeys != null) {
            ms_log.
                debug( 
                    "removeProperty: add key to deleted keys list");
            // The old value is kept so the graph can tell what was removed.
            m_hmDeletedKeys.put(key, obj);
        }

        int idx;
        // Shifts later entries left to keep the order. For example, with keys [a, b, c], removing
        // b copies c into slot 1, nulls slot 2 and drops the count from 3 to 2.
        for (idx = iMatchIdx; idx < (m_iKVIdx - 1); idx++) {
            m_szKeys[idx] = m_szKeys[idx + 1];
            m_objVals[idx] = m_objVals[idx + 1];
        }
        m_szKeys[idx] = null;
        m_objVals[idx] = null;

        m_iKVIdx -= 1;

        // Queued with indices, so the removal also reaches the indexes.
        m_opg.addUpdatedElementWithIndices(this);

        m_bNeedToRecreateKeySets = true;
 
        return obj; 
    } 

    /** 
     * Set a property.  
     * The key and value parameters should be non-null.
     * @param key   The name of the property  (must be non-null) .
     * @param value The value of the property (must be non-null).
     * @throws IllegalArgumentException will be thrown if key or value is null.
     * Or other runtime exception if the property value object fails for other
     * constraints.
     */
    @Override
    public void setProperty (String key, Object value) {
        // A public set is always queued, refreshed first and indexed.
        setProperty(key, value, false);
    }


    @Override
    public void setProperty (String key, Object value,
        boolean skipQueue) {
        setPropertyCommon(key, value, skipQueue);
    }

    @Override
    public void setProperty(String key, 
        Object value, boolean skipQueue, boolean skipLucene) {
        setPropertyCommon(key, value, skipQueue, skipLucene);
    }


    public void setPropertyCommon(String key, 
        Object value, boolean skipQueue) {
        setPropertyCommon(key, value, skipQueue, false);
    }

    /**
     * skipQueue true is used when loading stored data: it skips the transient-graph check, the
     * refresh and the queueing, but still records the key as added. skipLucene true queues the
     * element without updating its indices.
     */
    protected void setPropertyCommon(String key, Object value,
            boolean skipQueue, boolean skipLucene) {
    
        if (!skipQueue && m_opg.isTransientPropertyGraphInstance()) {
            throw new oracle.pg.common.OraclePropertyGraphException(
                "Property Graph is a transient graph, no update operations allowed");
        }

        // Validation runs in this order. Empty or blank keys are rejected, "id" and "_vertexLabel"
        // are reserved, and null values are rejected, so every stored value is non-null.
        if (key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException(
                "key cannot be null or empty for element with ID "+
                   ((m_lID == null) ? "null" : m_lID));
        } else if (key.equals("id")) {
            throw new IllegalArgumentException(
                "key cannot be id for element with ID " + 
                ((m_lID == null) ? "null" : m_lID));
        } else if (key.equals("_vertexLabel")) {
            throw new IllegalArgumentException(
                "key cannot be vertex label identifier[_vertexLabel] for element with ID " + 
                    ((m_lID == null) ? "null" : m_lID));
        } else if (value == null) {
            throw new IllegalArgumentException(
                "value cannot be null for element with ID " + 
                    ((m_lID == null) ? "null" : m_lID));
        }
        else {
            ms_log.
                debug( 
                    "setPropertyCommon: value class is ", 
                         value.getClass().getName());

            // Validate class of this value
            if (!((value instanceof String) ||   
                (value instanceof Integer) ||   
                (value instanceof Long) ||   
                (value instanceof Double) ||   
                (value instanceof Float) ||   
                (value instanceof Date) ||   
                (value instanceof Boolean) ||   
                (value instanceof Serializable) ||   
                (value instanceof SimpleSpatialDataWrapper) ||
                (value instanceof SimpleRdfDataWrapper) ||
                (value instanceof SimpleJsonDataWrapper)))
            {
                // A value matching none of the listed types is rejected before anything is
                // changed.
                throw new IllegalArgumentException(
                    "value type not accepted " +  
                        value.getClass().getName() +
                            " for element with ID " +
                            ((m_lID == null) ? "null" : m_lID));
            }
        }
    
        // a partial element is loaded first, so that the reload does not overwrite this update
        if (!skipQueue) {
            refresh();
        }

        if (ms_log.isDebugEnabled()) {
            ms_log.
                debug( 
                    "setPropertyCommon: start with key ", key);
            ms_log.
                debug( 
                    "setPropertyCommon: start with value ", 
                    OraclePropertyGraph.getStringForObj(value));
        }
 
        boolean bObjUpdated = false;
        boolean bFoundMatch = false;

        for (int idx = 0; idx < m_iKVIdx; idx++) {
            if (m_szKeys[idx].equals(key)) {
                bFoundMatch = true;
                // A stored value is never null, so equals() is safe here. An equal value is a
                // no-op that is not queued.
                if ((m_objVals[idx] == value) || (m_objVals[idx].equals(value))) {
                    ms_log.
                        debug( 
                            "setPropertyCommon: found a match, but the same object. Skip.");
                }
                else {
                    ms_log.
                        debug( 
                            "setPropertyCommon: found a match, different object. Update.");
                    m_objVals[idx] = value; 
                    bObjUpdated = true;
                }
                break;  
            }
        }

        if (!bFoundMatch) {
            // Arrays grow by the growth size from Parameters. For example, with an initial size of
            // 4 and a growth of 4, adding a fifth key makes both arrays 8 long.
            if (m_iKVIdx >= m_szKeys.length) {
                int iCurrentSize = m_szKeys.length;
                int iNewSize = iCurrentSize + Parameters.getInstance().getGrowthKVAS();
    
                if (ms_log.isDebugEnabled()) {
                    ms_log.
                        debug( 
                            "setPropertyCommon: grow array from "+
                                iCurrentSize + " => " + iNewSize);
                }
    
                String[] saNew = new String[iNewSize]; 
                Object[] oaNew = new Object[iNewSize]; 
                System.arraycopy(m_szKeys, 0, saNew, 0, iCurrentSize);
                System.arraycopy(m_objVals, 0, oaNew, 0, iCurrentSize);
    
                m_szKeys = saNew;
                m_objVals = oaNew;
            }
    
            m_szKeys[m_iKVIdx] = key;
            m_objVals[m_iKVIdx] = value;

            if (m_hsKeys != null) {
                m_hsKeys.add(key);
            }

            m_bNeedToRecreateKeySets = true;

            if (ms_log.isDebugEnabled()) {
                ms_log.
                    debug( 
                        "setPropertyCommon: increase m_iKVIdx, new obj value is ", 
                            OraclePropertyGraph.getStringForObj(m_objVals[m_iKVIdx]));
            }
    
            m_iKVIdx += 1;
        }

        // Setting a key again after removing it cancels the pending deletion.
        if (m_hmDeletedKeys != null && 
                    m_hmDeletedKeys.containsKey(key)) {
            ms_log.
                debug( 
                    "setPropertyCommon: remove key from deleted keys");
            m_hmDeletedKeys.remove(key);
        }

        if (m_hmAddedKeys != null) {
            ms_log.
                debug( 
                    "setPropertyCommon: add key to added keys list");
            // The key is recorded as added even when its value did not change.
            m_hmAddedKeys.put(key, value);
        }

        if (skipQueue) {
            ms_log.
                debug( 
                    "setPropertyCommon: skip queue true");
        }
        else if (bObjUpdated || !bFoundMatch) {

            // Elements are queued only for a new key or a changed value.
            if (skipLucene) {
                m_opg.addUpdatedElement(this);
            }
            else {
                m_opg.addUpdatedElementWithIndices(this);
            }
        }
    } 

    @Override
    public void setPropertyGraph(OraclePropertyGraphBase opg) {
        // The graph must be the NoSQL OraclePropertyGraph; any other implementation fails with
        // ClassCastException.
        m_opg = (OraclePropertyGraph)opg;
    }

    public OraclePropertyGraph getPropertyGraph() {
        return m_opg;
    }

    @Override
    public Object id() {
        return getId();
    }

    @Override
    public Graph graph() {
        return getPropertyGraph();
    }

    /**
     * The pending action recorded for this element through setFlag; it starts as UNKNOWN.
     */
    enum FLAG {
        UNKNOWN,
        TO_BE_ADDED,
        TO_BE_REMOVED,
        TO_BE_ADDED_UPDATE_INDICES
    }

    FLAG m_flag = FLAG.UNKNOWN;
    protected void setFlag(FLAG f) {
        if (ms_log.isDebugEnabled()) {
           ms_log.debug( 
               "setFlag: flag set change from " + m_flag + " to " + f);
        }
        m_flag = f;
    }

    protected FLAG getFlag() {
        return m_flag; 
    }
}

/*
 * Represents one graph vertex stored in an Oracle NoSQL edge table and serves both the Blueprints
 * and the TinkerPop 3.0 vertex APIs, the 3.0 methods delegating to the Blueprints ones after
 * converting directions. Instances come from getInstance, which checks the graph's vertex cache by
 * ID before building a new object, and every method works through the shared graph object m_opg.
 * Edge and neighbor lookups flush the graph's pending updates, then scan the edge table's svid or
 * dvid secondary index and wrap label-filtered iterators in lazily consumed iterables. Removals
 * and label changes are sent back to the graph, which either queues the vertex for writing or, for
 * labels, can leave the change in memory only.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.kv.table.Index;
import oracle.kv.table.IndexKey;
import oracle.kv.table.KeyPair;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OracleCommonUtils;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleTinkerpop30EdgeIteratorImpl;
import oracle.pg.common.OracleTinkerpop30VertexIteratorImpl;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.OracleVertexQuery;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * Ordering in compareTo uses the numeric ID alone, while equals also compares properties, so two
 * vertices that compare as 0 can still be unequal.
 */
public class OracleVertex extends OracleElement implements OracleVertexBase, Comparable{
    static SimpleLog ms_log = SimpleLog.getLog(OracleVertex.class);
    /**
     * This flag is read once when the class loads, so the debug guards that test it keep that
     * value even if the logger level changes later.
     */
    static boolean ms_bDebug = ms_log.isDebugEnabled();

    /**
     * Created lazily by getEdgesNoFlush's sibling getEmptyInstance and then shared by every caller
     * that asks for an empty vertex.
     */
    private static OracleVertex ms_emptyVertex = null;
    /**
     * Starts as "vertex" and may become null through setLabel(null); label() puts the default back
     * when it finds null.
     */
    private String m_szLabel = "vertex";

    // NO op constructor, it will not be available outside the package
    OracleVertex()
    {
    }
    
    /**
     * A given vertex is more than the other, if its ID is larger
     * @param o
     *          the other vertex object
     */
    public int compareTo(Object o) {
        
        // A null argument raises NullPointerException instead of sorting first.
        if(o == null) {
            throw new NullPointerException("Input argument must not be null");
        }
        // An argument that is not an OracleVertex fails here with ClassCastException.
        OracleVertex v = (OracleVertex)o;

        // Example: IDs 5 and 9 give -1, 9 and 5 give 1, and equal IDs give 0.
        long lthis = m_lID;
        long lthat = v.getId();
        if(lthis < lthat) {
            return -1;
        }
        else if(lthis == lthat) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * This constructor uses an in memory cache, 
     * and in order to keep multiple copies of the attributes to a minimum, 
     * do not allow this constructor to be used from outside the package
     * @param opg
     * @param vid
     */
    OracleVertex(OraclePropertyGraph opg, Long vid)
    {
        // Only the graph and ID are set; properties and the label are loaded later, for example
        // through refresh.
        m_opg = opg;
        m_lID = vid;
    }


    public String toString()
    {
        refresh(); // the label of a partial vertex is read with its properties
        // Example: a vertex with ID 7 and label person prints as "Vertex ID 7 [person] " followed
        // by its attributes, and a null label prints as NULL.
        StringBuilder sb = new StringBuilder("Vertex ID ")
        .append(m_lID)
        .append(" [")
        .append((m_szLabel==null)?"NULL":m_szLabel)
        .append("] ")
        .append(getAttributes());
        return sb.toString();
    }

    public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid)
    {
        // Defaults to creating the vertex on a cache miss and storing it in the cache.
        return getInstance(opg, vid, true);
    }

    public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid, boolean bCreateIfAbsentFromCache)
    {
        // Same as the four-argument form with caching of a newly built vertex left on.
        return getInstance(opg, vid, bCreateIfAbsentFromCache, false);
    }

    public static OracleVertex getInstance(OraclePropertyGraph opg, 
                                            Long vid, 
                                            boolean bCreateIfAbsentFromCache,
                                            boolean bSkipStoreToCache)
    {
        OracleVertex ov = null;
        // The graph may have no vertex cache; then every call either builds a fresh object or
        // returns null.
        VertexCache vc = opg.getVertexCache();
        if ( vc != null )
        {
            ov = (OracleVertex)vc.get(vid);
        }

        // A cache hit is returned regardless of the two flags, which only matter on a miss.
        if ( ov != null )
        {
            ms_log.debug("getInstance: fetched one vertex from the cache");
            return ov;
        }

        // On a miss with creation turned off the method returns null.
        if ( bCreateIfAbsentFromCache )
        {
            ov = new OracleVertex(opg, vid);
            // A new vertex is stored only when a cache exists and skipping was not asked for; an
            // uncached copy means a later getInstance for the same ID yields a different object.
            if ( vc != null && !bSkipStoreToCache)
            {
                ms_log.debug("getInstance: start a new vertex and put into the cache");
                vc.put(ov);
            }
            else
            {
                ms_log.debug("getInstance: start a new vertex. skip caching");
            }
        }
        else
        {
            ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
        }
        return ov;
    }


    /** ************************************************************************
     * Returns the edges of a vertex for the given direction and labels.
     ************************************************************************** */
    public Iterable<Edge> getEdges(Direction direction, String... labels) 
    {       
        // The whole logging block is guarded so the string concatenation and label loop run only
        // when debug output is on.
        if ( ms_log.isDebugEnabled() )
        {
            ms_log.debug("getEdges: for vertex ", 
                         getId() + 
                         " , start with direction and labels. Direction is " + 
                         direction);

            if( labels != null && (labels.length > 0 ))
            {
                for (String szLbl: labels)
                {
                    ms_log.debug("getEdges: label used is ",
                                   szLbl);
                }
            }
            else
            {
                ms_log.debug("getEdges: no label specified ");
            }
        }

        // Pending graph updates are flushed first so the index scan below sees them;
        // getEdgesNoFlush on its own reads without this step.
        m_opg.flushUpdates();

        return getEdgesNoFlush(direction, labels);
    }

    /**
     * Builds a lazy edge iterable: OUT scans the "XS" index for svid equal to this ID, IN scans
     * the "XD" index for dvid, and BOTH concatenates the outgoing scan followed by the incoming
     * one. A direction matching none of the three, including null, leaves iterable null and
     * returns null. Under BOTH, an edge from this vertex to itself matches both scans and appears
     * twice.
     */
    Iterable<Edge> getEdgesNoFlush(Direction direction, 
                                   String... labels)
    {
        // The set of edges for this vertex and given direction

        ms_log.debug("getEdgesNoFlush: starts ");
        // The iterators are declared outside the try so the catch block can close whichever ones
        // were already opened.
        TableIterator<Row> iterSVID = null;
        TableIterator<Row> iterDVID = null;

        FilterTableIterator  iterSVIDFilter = null;
        FilterTableIterator  iterDVIDFilter = null;
 
        ConcatenateTableIterator cti = null;
        OracleEdgeIterableImpl iterable = null;
        try
        {
            TableAPI tableH = m_opg.getTableAPI();
            Table tParent = m_opg.getEdgeNoSQLTab();


            Index idxSVID = null;
            Index idxDVID = null;
            
            IndexKey idxSVIDKey = null;
            IndexKey idxDVIDKey = null;

            // for each row, need to get also the destination
            if (Direction.OUT.equals(direction))
            {
                ms_log.debug("getEdges: OUT");

                // use SVID as index
                idxSVID = 
                    tParent.getIndex(m_opg.getEdgeTabIdxName("XS"));
                
                idxSVIDKey = idxSVID.createIndexKey();
                idxSVIDKey.put("svid", getId().longValue());

                // Despite its name, iterDVID here is a scan of the svid index, so its rows are
                // this vertex's outgoing edges.
                iterDVID = 
                    tableH.tableIterator(idxSVIDKey,
                                         null,
                                         m_opg.getTableIteratorOptions());
                
                // Rows pass through FilterTableIterator with the requested labels and the graph's
                // ignore-case setting before becoming edges.
                iterDVIDFilter = new FilterTableIterator(iterDVID,
                                                         labels,
                                                         m_opg.getIgnoreCaseInLabels());
                iterable = new OracleEdgeIterableImpl(m_opg, 
                                                      iterDVIDFilter);
            } 
            else if (Direction.IN.equals(direction))
            {
                ms_log.debug("getEdges: IN");

                idxDVID = 
                    tParent.getIndex(m_opg.getEdgeTabIdxName("XD"));
                
                idxDVIDKey = idxDVID.createIndexKey();
                idxDVIDKey.put("dvid", getId().longValue());

                // Likewise iterSVID is a scan of the dvid index, so its rows are this vertex's
                // incoming edges.
                iterSVID = 
                    tableH.tableIterator(idxDVIDKey, 
                                         null, 
                                         m_opg.getTableIteratorOptions());
                
                iterSVIDFilter = new FilterTableIterator(iterSVID,
                                                         labels,
                                                         m_opg.getIgnoreCaseInLabels());
                iterable = new OracleEdgeIterableImpl(m_opg, 
                                                      iterSVIDFilter);
            } 
            else if (Direction.BOTH.equals(direction))
            {
                ms_log.debug("getEdges: BOTH");
                idxSVID = tParent.getIndex(m_opg.getEdgeTabIdxName("XS"));
                
                idxSVIDKey = idxSVID.createIndexKey();
                idxSVIDKey.put("svid", getId().longValue());

                // Filter if labels are specified
                iterDVID = tableH.tableIterator(idxSVIDKey, 
                                                null, 
                                                m_opg.getTableIteratorOptions());
                iterDVIDFilter = new FilterTableIterator(iterDVID, 
                                                         labels, 
                                                         m_opg.getIgnoreCaseInLabels());
                
                // Cannot use the same secondary key
                idxDVID = 
                    tParent.getIndex(m_opg.getEdgeTabIdxName("XD"));
                // A second index key is built because the incoming scan searches the dvid column
                // of a different index.
                idxDVIDKey = idxDVID.createIndexKey();
                idxDVIDKey.put("dvid", getId().longValue());

                // Filter if labels are specified
                iterSVID = 
                    tableH.tableIterator(idxDVIDKey,
                                         null,
                                         m_opg.getTableIteratorOptions());
                
                iterSVIDFilter = new FilterTableIterator(iterSVID, 
                                                         labels, 
                                                         m_opg.getIgnoreCaseInLabels());

                // Outgoing edges are returned before incoming edges because the outgoing filter is
                // the first argument.
                cti = new ConcatenateTableIterator(iterDVIDFilter,
                                                   iterSVIDFilter);
                iterable = new OracleEdgeIterableImpl(m_opg, 
                                                      cti);
                
            }
        }
        catch (Exception e)
        {
            // Each filter and raw iterator opened before the failure is closed before the error is
            // rethrown wrapped in OraclePropertyGraphException.
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterSVIDFilter);
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterSVID);
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterDVIDFilter);
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterDVID);
            OracleElementIteratorImpl.quietlyCloseTableIterator(cti);
            throw new OraclePropertyGraphException("getEdges: ",
                                                   e);
        }
        finally 
        {
            // On success nothing is closed here; the open iterators are owned by the returned
            // iterable.
            ms_log.debug("getEdges: done ________");
        }
        return iterable;
    }

    /** ************************************************************************
     * Returns the vertices of a vertex for the given direction and labels.
     ************************************************************************** */
    public Iterable<Vertex> getVertices(Direction direction, String... labels) 
    {

        // Returns neighbor vertices rather than edges; like getEdges it flushes pending updates
        // before scanning.
        ms_log.debug("getVertices: start with direction and labels");
        if ( ms_log.isDebugEnabled() )
        {
            ms_log.debug("getVertices: start with direction and labels. Direction is ", direction);
        }

        if( labels != null && (labels.length > 0 ))
        {
            int iLblCount = 0;
            for (String szLbl: labels)
            {
                iLblCount++;
                ms_log.debug("getVertices: label used is ",
                               szLbl);
            }
        }
        else
        {
            ms_log.debug("getVertices: no label specified ");
        }
        
        // Flushed for the same reason as in getEdges, so the key scans see pending changes.
        m_opg.flushUpdates();
 
        TableIterator<KeyPair> iterSVID = null;
        TableIterator<KeyPair> iterDVID = null;

        FilterTableKeysIterator  iterSVIDFilter = null;
        FilterTableKeysIterator  iterDVIDFilter = null;
 
        OracleMergeVertexIterableImpl iterable = null;
        try
        {
            TableAPI tableH = m_opg.getTableAPI();
            Table tParent = m_opg.getEdgeNoSQLTab();
 
            Index idxSVID = null;
            Index idxDVID = null;
            
            IndexKey idxKeySVID = null;
            IndexKey idxKeyDVID = null;

            if (Direction.OUT.equals(direction))
            {
                ms_log.debug("getVertices: OUT");
                
                idxSVID = 
                    tParent.getIndex(m_opg.getEdgeTabIdxName("XS"));
                
                idxKeySVID = idxSVID.createIndexKey();
                idxKeySVID.put("svid", 
                               getId().longValue());
                
                // tableKeysIterator yields only key pairs, so neighbor IDs come from index and
                // primary key columns without reading whole rows.
                iterDVID = tableH.tableKeysIterator(idxKeySVID, 
                                                    null, 
                                                    m_opg.getTableIteratorOptions());
                
                iterDVIDFilter = 
                    new FilterTableKeysIterator(iterDVID,
                                                labels,
                                                m_opg.getIgnoreCaseInLabels());
                // Since start with SVID, as it is OUT
                // Use DVID, SVID as vertex column names in index
                iterable = new OracleMergeVertexIterableImpl(m_opg, 
                                                             iterDVIDFilter,
                                                             "dvid",
                                                             null,
                                                             "svid");
            } 
            else if (Direction.IN.equals(direction))
            {
                ms_log.debug("getVertices: IN");

                idxDVID = tParent.getIndex(m_opg.getEdgeTabIdxName("XD"));
                
                idxKeyDVID = idxDVID.createIndexKey();


                idxKeyDVID.put("dvid", getId().longValue());

                iterSVID = tableH.tableKeysIterator(idxKeyDVID, 
                                                    null, 
                                                    m_opg.getTableIteratorOptions());
                
                iterSVIDFilter = 
                    new FilterTableKeysIterator(iterSVID,
                                                labels,
                                                m_opg.getIgnoreCaseInLabels());

                // Since start with DVID as it is IN
                // Use DVID, SVID as vertex column names in index
                iterable =  new OracleMergeVertexIterableImpl(m_opg, 
                                                              null,
                                                              "dvid",
                                                              iterSVIDFilter,
                                                              "svid");
            } 
            else if (Direction.BOTH.equals(direction))
            {
                ms_log.debug("getVertices: BOTH");

                // For BOTH, iterSVID scans the dvid index (incoming edges) and iterDVID scans the
                // svid index (outgoing edges), and both are handed to the merge iterable.
                idxDVID = tParent.getIndex(m_opg.getEdgeTabIdxName("XD"));
                idxKeyDVID = idxDVID.createIndexKey();
                idxKeyDVID.put("dvid", getId().longValue());
                
                idxSVID = tParent.getIndex(m_opg.getEdgeTabIdxName("XS"));
                idxKeySVID = idxSVID.createIndexKey();
                idxKeySVID.put("svid", getId().longValue());

                // Filter if labels are specified
                iterSVID = tableH.tableKeysIterator(idxKeyDVID, 
                                                    null, 
                                                    m_opg.getTableIteratorOptions());
                iterSVIDFilter = 
                    new FilterTableKeysIterator(iterSVID, 
                                                labels, 
                                                m_opg.getIgnoreCaseInLabels());
                
                // Filter if labels are specified
                iterDVID = tableH.tableKeysIterator(idxKeySVID, 
                                                    null, 
                                                    m_opg.getTableIteratorOptions());
                
                iterDVIDFilter =
                    new FilterTableKeysIterator(iterDVID, 
                                                labels, 
                                                m_opg.getIgnoreCaseInLabels());

                // Use DVID, SVID as vertex column names in index
                
                iterable =  new OracleMergeVertexIterableImpl(m_opg, 
                                                              iterDVIDFilter,
                                                              "dvid",
                                                              iterSVIDFilter,
                                                              "svid");
            }

        }
        catch (Exception e)
        {

            // Both raw and filtered key iterators opened before the failure are closed before the
            // wrapped exception is thrown.
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterSVID);
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterDVID);
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterSVIDFilter);
            OracleElementIteratorImpl.quietlyCloseTableIterator(iterDVIDFilter);
            throw new OraclePropertyGraphException("getVertices: ", e);
        }
        finally 
        {
            ms_log.debug("getVertices: done ________");
        }

        // Null is returned when the direction is none of OUT, IN or BOTH.
        return iterable;
    }

    /** ************************************************************************
     * Returns the number of edges of a vertex for the given direction and labels.
     ************************************************************************** */
    public long getDegree(Direction direction, String... labels) 
    {   
        
        if ( ms_log.isDebugEnabled() )
        {
            ms_log.debug("getDegree: for vertex ", 
                         getId() + ", start with direction and labels. Direction is " + direction);
        }

        // getEdges flushes pending updates, and every matching edge is then read once, so the cost
        // grows with the vertex's edge count. Example: 3 outgoing and 2 incoming edges give 5 for
        // BOTH, and a self-loop adds 2.
        Iterator<Edge> iter = getEdges(direction, labels).iterator();
        
        long lDegree = 0;
        try
        {
            for (; iter.hasNext();)
            {
                iter.next();
                lDegree++;
            }
        }
        finally
        {
            // The iterator is closed even if counting throws, which releases the underlying table
            // scans.
            OracleElementIteratorImpl.quietlyCloseIterator(iter);
        }
        ms_log.debug("getDegree: done ________");
        return lDegree;
    }

    /** ************************************************************************
     * Returns a vertex query for this vertex.
     ************************************************************************** */
    public VertexQuery query() 
    {
        ms_log.debug("query: start TODO");

        // The query object is built over this vertex and runs against it when evaluated.
        return new OracleVertexQuery(this);
    }

    public void remove()
    {
        ms_log.debug("remove: start");
        // Transient graphs reject every change, and the check comes before anything is removed.
        if(m_opg.isTransientPropertyGraphInstance()) {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        
        m_opg.removeVertex(this);
        // cleanup runs only after removeVertex returns without throwing.
        cleanup();
    }


    public Edge addEdge(String label, 
            Vertex inVertex) 
    {
        ms_log.debug("addEdge: start");
        
        // Same transient-graph rule as remove; the edge runs from this vertex to inVertex.
        if(m_opg.isTransientPropertyGraphInstance()) 
        {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        
        // No caller-supplied edge ID is passed, and inVertex is forwarded unchecked to the graph.
        Edge e = m_opg.addEdge(null,            // user generated EID 
                                this,           // parent OracleVertex 
                                inVertex,       // child TinkerVertex
                                label);         // Label 
        ms_log.debug("addEdge: done");
        return e;
    }

    public void forceRefresh() throws Exception
    {
        // Reads this vertex's stored state into this same object; any read failure propagates to
        // the caller.
        m_opg.readVertexFromDB(m_lID, this, true);       
    }
    
    /**
     * Returns a shared empty vertex instance
     */
    public static OracleVertex getEmptyInstance()
    {
        // Built on the first call and reused afterwards, so any change to it is seen by every
        // caller.
        if(ms_emptyVertex == null)
        {
            ms_emptyVertex = new OracleVertex();
            ms_emptyVertex.setCreatedWithOptFlag(true);
        }        
        return ms_emptyVertex;
    }

    /**
     * Compares ids and property values after refreshing both vertices
     * @param o
     * @return
     */
    public boolean equals(Object o)
    {

        ms_log.debug("equals: starts");
        if (o == null) {
            ms_log.debug("equals: object to compare is null, return false");
            return false;
        }
        if (this == o) {
            ms_log.debug("equals: object is the same, return true");
            return true;
        }

        // Classes must match exactly, so a subclass instance never equals an OracleVertex.
        if (getClass() != o.getClass())
        {
            if(ms_bDebug) ms_log.debug("equals: object class are different, o class is ", o.getClass().getName());
            return false;
        }
        
        if(ms_bDebug) ms_log.debug("equals: refresh this object, to get most updated state");
        // Both vertices are refreshed from the store first, so equals can trigger reads and
        // compares stored rather than stale state.
        this.refresh();

        if(ms_bDebug) ms_log.debug("equals: refresh object to compare, to get most updated state");
        OracleVertex ov = (OracleVertex)o;
        ov.refresh();

        if ( !getId().equals(ov.getId())) {
            if(ms_bDebug) ms_log.debug("equals: ids are different, return false");
            return false;
        }
        
        // Compare attributes, first keys, then values
        Set<String> setKeys = getPropertyKeys();
        Set<String> setKeys2 = ov.getPropertyKeys();;
        // Key counts must match; each key of this vertex is then looked up on the other, so a key
        // missing there shows up as a null value below.
        if(setKeys.size() != setKeys2.size())
        {
            if(ms_bDebug) ms_log.debug("equals: different key sets, return false");
            return false;
        }

        for(String szKey : setKeys)
        {
            Object obj = getProperty(szKey);
            Object obj1 = ov.getProperty(szKey);
            
            // A key whose value is null on both sides is skipped, a null on only one side makes
            // the vertices unequal.
            if(obj == null && obj1 != null)
            {
                if(ms_bDebug) ms_log.debug("equals: value exists for key " + szKey + "in the object", " to compare but not in this one ");
                return false;
            }
            else if(obj == null)
            {
                continue;
            }
            else if(obj1 == null)
            {
                if(ms_bDebug) ms_log.debug("equals: value exists for key " + szKey + "in this object", " but not in object to compare ");
                return false;
            }
                
            // Unequal values of String, Date or boxed primitive types end the comparison at once;
            // other types get a second chance below.
            if(!obj.equals(obj1))
            {
                if(ms_bDebug) ms_log.debug("equals: different values for key " + szKey  + ", this object: " + obj, ", other vertex: " + obj1);
                if ( ! (obj instanceof String) &&
                     ! (obj instanceof Integer) && 
                     ! (obj instanceof Long) && 
                     ! (obj instanceof Double) && 
                     ! (obj instanceof Float) && 
                     ! (obj instanceof Date) && 
                     ! (obj instanceof Boolean) && 
                     ! (obj instanceof Byte) && 
                     ! (obj instanceof Short) && 
                     ! (obj instanceof Character))
                {
                    // Check if the objects are serializable
                    // Compare serializing to strings
                    if((obj instanceof Serializable) && (obj1 instanceof Serializable))
                    {
                        ms_log.debug("equals: parse serializable objects and compare");
                        String str1;
                        String str2;
                        try
                        {
                            str1 = OraclePropertyGraph.serializableToStr((Serializable)obj);
                            str2 = OraclePropertyGraph.serializableToStr((Serializable)obj1);
                            if(ms_bDebug) ms_log.debug("equals: str1: ", str1 + ", str2: " + str2);

                            // A null string from either side counts as a mismatch and falls
                            // through to return false.
                            if((str1 != null) && (str2 != null))
                            {
                                if(str1.equals(str2))
                                {
                                    continue;
                                }
                            }
                        }
                        catch(Exception e)
                        {
                            // A serialization failure is treated as inequality rather than
                            // propagated.
                            if(ms_bDebug) ms_log.debug("equals: exception found when trying to parse serializable ", e);
                            return false;
                        }
                    }
                    if(ms_bDebug) ms_log.debug("equals: different values even in serializable");
                    return false;
                }
                else
                {
                    if(ms_bDebug) ms_log.debug("equals: primitive types return false");
                  // Primitive types, Strings can be compared now
                   return false;
                }
            }        
        }
        ms_log.debug("equals: true");
        return true;
    }

    /**
     * Unlike equals, this method does not call refresh itself, so it hashes whatever ID and
     * property values getPropertyKeys and getProperty return at that moment.
     */
    public int hashCode() {
        ms_log.debug("hashCode: start");

        // Hash mixes the ID, the key count, and each key and value in the property key set's
        // iteration order, so the result depends on that order.
        int hc = getId().hashCode();
        // Revolving hash is used to minimize collisions
        Set<String> setKeys = getPropertyKeys();
        hc = OracleCommonUtils.revolve(hc, setKeys.size());
        for(String szKey : setKeys)
        {
            hc = OracleCommonUtils.revolve(hc, szKey.hashCode());
            Object obj = getProperty(szKey);
            hc = OracleCommonUtils.revolveValue(hc, obj);
        }
        
        return hc;
    }

    /** ************************************************************************
     * Sets the property graph this vertex belongs to.
     ************************************************************************** */
    public void setPropertyGraph(OraclePropertyGraphBase opg) {
        // A graph that is not an OraclePropertyGraph fails here with ClassCastException.
        m_opg = (OraclePropertyGraph)opg;
    }
    
    /**
     * The following methods implement the TinkerPop 3.0 structure API
     */

    public  <V> OracleVertexProperty<V> property(String key)
    {
         // The cast to V is unchecked, so a value of another type fails only when the caller uses
         // it as V.
         return new OracleVertexProperty<V>(this, key, (V) getProperty(key));
    }

    @Override
    public OracleVertexProperty property(String key, Object value)
    {
        // The value is written through setProperty first; the returned wrapper holds the value
        // that was passed in.
        this.setProperty(key, value);
        return new OracleVertexProperty(this, key, value);
    }

    public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys)
    {
        List<VertexProperty<V>> properties = new ArrayList<VertexProperty<V>>();
        // A null or empty key list means all keys. Example: a vertex with name and age yields two
        // wrappers for properties(), while properties("name", "zip") also yields two, the second
        // wrapping whatever getProperty returns for zip.
        if (propertyKeys == null || propertyKeys.length<=0) 
        {
            // add all properties
            Set<String> keys = this.getPropertyKeys();
            propertyKeys = new String[keys.size()];
            propertyKeys = keys.toArray(propertyKeys);
        }
        
        for (String key : propertyKeys)
        {
            properties.add(this.property(key));
        }
        // The list is filled before returning, so later property changes do not alter the
        // iteration.
        return properties.iterator();
    }

    /**
     * Adds an edge to the given vertex and attaches the given properties
     * @param label
     * @param inVertex
     * @return
     */
    public org.apache.tinkerpop.gremlin.structure.Edge addEdge(String label, 
                                                               org.apache.tinkerpop.gremlin.structure.Vertex inVertex, 
                                                               Object... keyValues) 
    {
        ms_log.debug("addEdge: start");
        
        if(m_opg.isTransientPropertyGraphInstance()) 
        {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        // A null destination raises IllegalArgumentException, and a destination of another
        // implementation raises OraclePropertyGraphException.
        if (null == inVertex)
            throw new IllegalArgumentException("Destination vertex cannot be null");

        if(!(inVertex instanceof oracle.pg.nosql.OracleVertex)) 
        {
            throw new OraclePropertyGraphException("Cannot add vertex as it is not an instance of OracleVertex");
        }

        // ElementHelper rejects an invalid label before anything is written.
        ElementHelper.validateLabel(label);
        
        // keyValues must be key/value pairs; an odd length or an illegal key is rejected here.
        ElementHelper.legalPropertyKeyValueArray(keyValues);

        // Get the edgeId if set
        Object idValue = ElementHelper.getIdValue(keyValues).orElse(null);

        OracleVertexBase oInVertex = (OracleVertexBase) inVertex;
        OracleEdge e = (OracleEdge) m_opg.addEdge(idValue, // user generated EID 
                                this,           // parent TinkerVertex 
                                oInVertex,       // child TinkerVertex
                                label);         // Label 
        
        ms_log.debug("addEdge: append properties");
        
        // Properties are attached only after the edge exists, since attachProperties needs the
        // created edge.
        ElementHelper.attachProperties(e, keyValues);
        
        ms_log.debug("addEdge: done");

        return e;
    }    

    @Override
    public Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices(org.apache.tinkerpop.gremlin.structure.Direction direction, String... edgeLabels)
    {
        // The TinkerPop 3.0 direction is converted and getVertices does the work, so updates are
        // flushed here too.
        Direction directionTinker23 = OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(direction);
        Iterator<Vertex> vertices = this.getVertices(directionTinker23, edgeLabels).iterator();
        return new OracleTinkerpop30VertexIteratorImpl(vertices);
    }

    @Override
    public Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edges(org.apache.tinkerpop.gremlin.structure.Direction direction, String... edgeLabels)
    {
        Direction directionTinker23 = OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(direction);
        // Same conversion as vertices, reusing getEdges and wrapping its iterator for the 3.0 API.
        Iterator<Edge> edges = this.getEdges(directionTinker23, edgeLabels).iterator();
        return new OracleTinkerpop30EdgeIteratorImpl(edges);
    }

    public String label()
    {
        // Refreshing first ensures the label of a partially loaded vertex has been read.
        refresh();
        if(m_szLabel == null)
        {
            ms_log.debug("label: label cannot be null, use default");
            // The default is stored in the field directly, without queueing any update to the
            // graph.
            m_szLabel = "vertex";
        }
        
        return m_szLabel;
    }

    @Override
    public void setLabel(String szLbl)
    {
        // Defaults to queueing the change together with index updates.
        setLabel(szLbl, false, false);
    }
    
    @Override
    public void setLabel(String szLbl, boolean skipQueue, boolean skipLucene)
    {
        // Nothing is queued when the label is unchanged, whether both are null or both are equal
        // strings.
        if(szLbl == null && m_szLabel == null)
        {
            ms_log.debug("setLabel: both labels are equal to NULL, do nothing");
            return;
        }
        if((szLbl != null) && (m_szLabel != null) && szLbl.equals(m_szLabel))
        {
            ms_log.debug("setLabel: both labels are not null, but the same, do nothing");
            return;
        }
        ms_log.debug("setLabel: label changed, check update and add to queue");
        
        // The field is set before queueing so the queued vertex already carries the new label.
        m_szLabel = szLbl;
         
        // With skipQueue the label changes only in memory and the graph is not told.
        if(skipQueue)
        {
            if(ms_bDebug) ms_log.debug("setLabel: skipQueue set to true, do nothing");
        }
        else
        {
            if(skipLucene)
            {
                if(ms_bDebug) {
                    ms_log.debug("setLabel: skipLucene set to true, call addUpdatedElement");
                }
                // With skipLucene the vertex is queued through addUpdatedElement instead of the
                // variant that also updates indices.
                m_opg.addUpdatedElement(this);
            }
            else
            {
                if(ms_bDebug) {
                    ms_log.debug("setLabel: skipLucene set to false, call addUpdatedElementWithIndices");
                }
                m_opg.addUpdatedElementWithIndices(this);
            }
        }
    }
}

/*
 * Models one edge of the HBase-backed property graph: its ID, label and out- and in-vertices, with
 * property storage inherited from OracleElement. The static getInstance overloads look the ID up
 * in the graph's EdgeCache, if there is one. They return the cached edge, overwriting its
 * endpoints and, in one overload, its label. Otherwise they build a new edge, often partial, and
 * store it unless skipStoreToCache is set. setLabel and remove refuse to run on a transient graph
 * and report the edge to the graph through addUpdatedEdge or removeEdge. equals refreshes both
 * sides and then compares ID, properties, label and endpoints; hashCode folds the same data, while
 * compareTo orders by ID alone.
 */
package oracle.pg.hbase;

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
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.tinkerpop.gremlin.structure.Property;

/**
 * Implement Edge interface for the HBASE graph store
 */
public class OracleEdge extends OracleElement 
                      implements OracleEdgeBase, MesgConsts, Comparable {
  /**
   * Shared logger; ms_bDebug is read once when the class is initialised, so the calls guarded by
   * it ignore later changes to the log level.
   */
  static SimpleLog         ms_log     = SimpleLog.getLog(OracleEdge.class);
  static boolean           ms_bDebug  = ms_log.isDebugEnabled();

  /**
   * edge label
   */
  private String           m_szEdgeLabel = null;
  /**
   * null character
   */
  final static String      NULL_LBL   = Character.toString('\0');
  
  /**
   * Created lazily by getEmptyInstance; the one object is handed to every caller.
   */
  private static OracleEdge ms_emptyEdge = null;

  /**
   * Endpoints stay null on edges built from an ID, or an ID and label, until a getInstance
   * overload or the package setters fill them; getInVertexID and getOutVertexID call refresh when
   * they are null.
   */
  private OracleVertex     m_vOut;
  private OracleVertex     m_vIn;


  /**
   * default constructor
   */
  OracleEdge()
  {
    // No-argument form, used by getEmptyInstance.
    super();
  }

  /**
   * Construct an edge with only ID
   * @param opg
   * @param eid
   */
  OracleEdge( OraclePropertyGraph opg, Long eid )
  {
    // Marked partial because only the ID is known here; label and both endpoints stay null.
    m_bPartial = true;
    m_opg = opg;
    m_lID = eid;
  } 
  
  /**
   * construct an edge with ID and label
   * @param opg
   * @param eid
   * @param label
   */
  OracleEdge( OraclePropertyGraph opg, Long eid, String label )
  {
    // Partial like the ID-only form, but the label is known; both endpoints stay null.
    m_bPartial = true;
    m_opg = opg;
    m_lID = eid;
    m_szEdgeLabel = label;
  } 

  /**
   * constructor with all parameters but labels
   * @param opg
   * @param outVertex
   * @param inVertex
   * @param eid
   */
  OracleEdge( OraclePropertyGraph opg, OracleVertexBase outVertex, OracleVertexBase inVertex, Long eid )
  {
    // Endpoints are known but the label is not, so the edge is still marked partial; the casts
    // throw ClassCastException for vertices that are not OracleVertex.
    m_bPartial = true;
    m_opg = opg;
    m_lID = eid;
    m_vOut = (OracleVertex )outVertex;
    m_vIn = (OracleVertex )inVertex;
  }

  /**
   * constructor taking all input parameters
   * @param opg
   * @param outVertex
   * @param inVertex
   * @param edgeLabel
   * @param eid
   */
  OracleEdge( OraclePropertyGraph opg, OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, Long eid )
  {
    // The only constructor that does not set m_bPartial, so the flag keeps whatever value
    // OracleElement gives it.
    m_opg = opg;
    m_lID = eid;
    m_szEdgeLabel = edgeLabel;
    m_vOut = (OracleVertex )outVertex;
    m_vIn = (OracleVertex )inVertex;
  }



  /**
   * implementing the compatable to interface method
   * @param o is the OracleEdge object to compare to this object.
   * 
   * @return 0, -1 and 1...
   * @throws NullPointerException if the object in parameter is null.
   * 
   */
  @Override
  public int compareTo(Object o) {
    if (o == null) {
      throw new NullPointerException("Input argument must not be null");
    }

    // The cast throws ClassCastException for non-edge arguments; ordering uses the ID only, so two
    // edges with the same ID compare as 0 whatever their labels or properties.
    OracleEdge e = (OracleEdge) o;

    // if this edge ID is smaller than the ID of the object then
    // this edge is smaller and return -1
    long lthis = m_lID;
    // Both IDs are compared as primitive longs; for IDs 5 and 9 the result is -1, for 9 and 5 it
    // is 1.
    long lthat = e.getId();
    if (lthis < lthat) {
      return -1;
    }

    // if IDs are equal, then return 0, if not then this is bigger,
    // then return 1
    if (lthis == lthat) {
      return 0;
    }

    return 1;
  }

  /**
   * These short overloads default to creating the edge when absent and storing it in the cache.
   */
  public static OracleEdge getInstance( OraclePropertyGraph opg, Long eid )
  {
    return getInstance( opg, eid, true );
  }

  public static OracleEdge getInstance( OraclePropertyGraph opg, Long eid, String label )
  {
    return getInstance( opg, eid, label, true );
  }

  public static OracleEdge getInstance( OraclePropertyGraph opg, Long eid, boolean bCreateIfAbsentFromCache )
  {
    return getInstance( opg, eid, bCreateIfAbsentFromCache, false );
  }

  public static OracleEdge getInstance( OraclePropertyGraph opg, Long eid, String label,
                                        boolean bCreateIfAbsentFromCache )
  {
    return getInstance( opg, eid, label, bCreateIfAbsentFromCache, false );
  }

  /**
   * This method obtains an OracleEdge from the cache. If none exists and 
   * bCreateIfAbsentFromCache is true, an edge will be created and put in cache. 
   * If bCreateIfAbsentFromCache is false, then NULL will be returned. 
   * If skipStoreToCache is true, then not store into cache
   * @param opg
   * @param eid
   * @param bCreateIfAbsentFromCache
   * @param skipStoreToCache
   * @return
   */
  public static OracleEdge getInstance( OraclePropertyGraph opg, Long eid, boolean bCreateIfAbsentFromCache,
                                    boolean skipStoreToCache )
  {
    if( ms_bDebug )
      ms_log.debug("getInstance: start with only eid ", eid);

    EdgeCache ec = opg.getEdgeCache();

    OracleEdge oe = null;

    // With no EdgeCache the lookup is skipped. A cache hit is returned as is, so the caller may
    // receive a fully loaded edge rather than a partial one.
    if( ec != null && 
        (oe = (OracleEdge )ec.get(eid)) != null )
    {
      ms_log.debug("getInstance: fetched one edge from the cache");
      return oe;
    }
    // For example, eid 42 absent with bCreateIfAbsentFromCache true and skipStoreToCache false
    // gives a new partial edge stored in the cache; with bCreateIfAbsentFromCache false the method
    // returns null.
    if( bCreateIfAbsentFromCache )
    {
      oe = new OracleEdge( opg, eid );
      // put the new edge into the cache
      if( ec != null && skipStoreToCache == false )
      {
        ms_log.debug("getInstance: start a new edge and put into the cache");
        ec.put( oe );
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
   * Same flow as the ID-only overload, except that a newly created edge carries the given label; a
   * cache hit keeps its own label, which is not replaced.
   */
  public static OracleEdge getInstance( OraclePropertyGraph opg, Long eid, String label,
                                    boolean bCreateIfAbsentFromCache, boolean skipStoreToCache )
  {
    if( ms_bDebug )
      ms_log.debug("getInstance: start with only eid ", eid);

    EdgeCache ec = opg.getEdgeCache();

    OracleEdge oe = null;

    if( ec != null && 
        (oe = (OracleEdge )ec.get(eid)) != null )
    {
      ms_log.debug("getInstance: fetched one edge from the cache");
      return oe;
    }
    if( bCreateIfAbsentFromCache )
    {
      oe = new OracleEdge( opg, eid, label );
      // put the new edge into the cache
      if( ec != null && skipStoreToCache == false )
      {
        ms_log.debug("getInstance: start a new edge and put into the cache");
        ec.put( oe );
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


  public static OracleEdge getInstance( OraclePropertyGraph opg, OracleVertexBase outVertex, 
                                        OracleVertexBase inVertex, String edgeLabel, Long eid )
  {
    return getInstance( opg, outVertex, inVertex, edgeLabel, eid, true );
  }

  public static OracleEdge getInstance( OraclePropertyGraph opg, OracleVertexBase outVertex, 
                                        OracleVertexBase inVertex, String edgeLabel, Long eid,
                                        boolean bCreateIfAbsentFromCache )
  {
    return getInstance( opg, outVertex, inVertex, edgeLabel, eid, bCreateIfAbsentFromCache, false );
  }

  /**
   * This method obtains an OracleEdge from the cache. If none exists and 
   * bCreateIfAbsentFromCache is true, an edge will be created and put in cache. 
   * If bCreateIfAbsentFromCache is false, then NULL will be returned.
   * If true, skipStoreToCache would skip store this in the cache.
   * @param opg
   * @param outVertex
   * @param inVertex
   * @param edgeLabel
   * @param eid
   * @param bCreateIfAbsentFromCache
   * @param skipStoreToCache
   * @return
   */
  public static OracleEdge getInstance( OraclePropertyGraph opg, OracleVertexBase outVertex, 
                                        OracleVertexBase inVertex, String edgeLabel, Long eid,
                                        boolean bCreateIfAbsentFromCache, boolean skipStoreToCache )
  {
    if( ms_bDebug )
      ms_log.debug("getInstance: start with outVertex " + outVertex.getId() +
                   ", inVertex " + inVertex.getId() + ", edgeLabel " + edgeLabel + ", eid " + eid );

    EdgeCache ec = opg.getEdgeCache();

    OracleEdge oe = null;

    if( ec != null )
      oe = (OracleEdge )ec.get( eid );
    // Unlike the ID-only lookups, a cache hit is changed in place: label and both endpoints are
    // overwritten with the arguments, so every holder of that cached object sees the new values.
    if( oe != null )
    {
      ms_log.debug("getInstance: get edge from cache");
      oe.m_szEdgeLabel = edgeLabel;
      oe.m_vOut = (OracleVertex )outVertex;
      oe.m_vIn = (OracleVertex )inVertex;
      return oe;
    }
    else if( bCreateIfAbsentFromCache )
    {
      ms_log.debug("getInstance: create edge because it is absent from cache");
      oe = new OracleEdge( opg, outVertex, inVertex, edgeLabel, eid );
      // skipStoreToCache is checked before the cache itself, so even with a cache present the new
      // edge stays out of it; the caller receives it either way.
      if( skipStoreToCache )
      {
        ms_log.debug("getInstance: skip store to cache");
      }
      else if( ec != null )
      {
        ec.put( oe );
        ms_log.debug("getInstance: put it into cache");
      }
    }
    else
    {
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }
    return oe;
  }
  
  /**
   * Label-free variant: a cache hit gets the new endpoints but keeps its existing label, and a new
   * edge is built partial with a null label.
   */
  public static OracleEdge getInstance( OraclePropertyGraph opg, OracleVertexBase outVertex, 
                                        OracleVertexBase inVertex, Long eid,
                                        boolean bCreateIfAbsentFromCache, boolean skipStoreToCache )
  {
    if( ms_bDebug )
      ms_log.debug("getInstance: start with outVertex " + outVertex.getId() +
                   ", inVertex " + inVertex.getId() + ", eid " + eid );

    EdgeCache ec = opg.getEdgeCache();

    OracleEdge oe = null;

    if( ec != null )
      oe = (OracleEdge )ec.get( eid );
    if( oe != null )
    {
      ms_log.debug("getInstance: get edge from cache");
      oe.m_vOut = (OracleVertex )outVertex;
      oe.m_vIn = (OracleVertex )inVertex;
      return oe;
    }
    else if( bCreateIfAbsentFromCache )
    {
      ms_log.debug("getInstance: create edge because it is absent from cache");
      oe = new OracleEdge( opg, outVertex, inVertex, eid );
      if( skipStoreToCache )
      {
        ms_log.debug("getInstance: skip store to cache");
      }
      else if( ec != null )
      {
        ec.put( oe );
        ms_log.debug("getInstance: put it into cache");
      }
    }
    else
    {
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }
    return oe;
  }

  @Override
  public void setProperty( String key, Object value )
  {
    // The default form queues the change; skipQueue is passed through unchanged to
    // setPropertyCommon.
    setProperty( key, value, false ); 
  }

  @Override
  public void setProperty( String key, Object value, boolean skipQueue )
  {
    // do not allow label as key
    // since there is separate method to update label
    if( key != null && key.equals( "label" ) )
    {
      // "label" is refused as a key because the label lives in m_szEdgeLabel and is changed
      // through setLabel; a null key passes this check and goes on to setPropertyCommon.
      throw new IllegalArgumentException( "Key for element "
                                          + getId() + " cannot be label" );
    }
    setPropertyCommon( key, value, skipQueue );
  }
  
  // for internal use only, do not change edge label here
  void setEdgeLabel( String s )
  {
    // A bare assignment: unlike setLabel there is no transient-graph check and no addUpdatedEdge
    // call, so the graph is not told of the change.
    m_szEdgeLabel = s;
  }

  void setInVertex( OracleVertex v )
  {
    m_vIn = v;
  }

  void setOutVertex( OracleVertex v )
  {
    m_vOut = v;
  }

  /**
   * Return the edge label.
   * 
   * @return the String containing the label
   */
  @Override
  public String getLabel()
  {
    return m_szEdgeLabel;
  }
  
  /**
   * set new label for an edge
   * @param label
   */
  public void setLabel( String label )
  {
    // A transient graph rejects the update before any field changes.
    if ( m_opg.isTransientPropertyGraphInstance( ) )
    {
      throw new OraclePropertyGraphException(
          "Property Graph is a transient graph, no update operations allowed" );
    }
    
    // Equal labels, both null or equal strings, return early so the edge is not reported as
    // updated; "knows" to "knows" is a no-op, while "knows" to null counts as a change.
    if ( label == null && m_szEdgeLabel == null )
    {
      ms_log.debug("setLabel: both labels are equal to NULL, do nothing" );
      return;
    }
    else if ( label != null && m_szEdgeLabel != null && label.equals( m_szEdgeLabel ) )
    {
      ms_log.debug("setLabel: both labels are not null, but the same, do nothing" );
      return;
    }

    ms_log.debug("setLabel: label changed, update and add to queue" );
    m_szEdgeLabel = label;
    // The field is already changed when the edge is handed to addUpdatedEdge, so the graph sees
    // the new label.
    m_opg.addUpdatedEdge( this );
  }
  /**
   *
   * @param direction
   * @return vertex
   */
  @Override
  public Vertex getVertex( Direction direction )
  {
    // Direction.BOTH or a null direction reaches the else branch and throws; IN and OUT return the
    // stored endpoint, which may be null on a partial edge because no refresh happens here.
    if ( Direction.IN.equals( direction ) )
    {
      return m_vIn;
    }
    else if ( Direction.OUT.equals( direction ) )
    {
      return m_vOut;
    }
    else
    {
      Message msg = new Message( "ERR_EDGE_DIR_NOT_BOTH" );
      throw new IllegalArgumentException( msg.toString() );
    }
  }

  @Override
  public OracleVertex getInVertex()
  {
    return m_vIn;
  }

  @Override
  public OracleVertex getOutVertex()
  {
    return m_vOut;
  }

  @Override
  public Object getInVertexID()
  {
    // A partial edge whose in-vertex is not yet set is loaded first.
    if (m_vIn == null) refresh();
    return m_vIn.getId();
  }

  @Override
  public Object getOutVertexID()
  {
    // Same lazy load as getInVertexID, applied to the out-vertex.
    if (m_vOut == null) refresh();
    return m_vOut.getId();
  }

  /**
   * remove the current edge from the cache and the database
   */
  @Override
  public void remove()
  {
    ms_log.debug("remove: start");

    if ( m_opg.isTransientPropertyGraphInstance( ) )
    {
      throw new OraclePropertyGraphException(
          "Property Graph is a transient graph, no update operations allowed" );
    }

    // The graph removes the edge first and then this object cleans up its own state; if removeEdge
    // throws, cleanup does not run.
    m_opg.removeEdge( this );
    cleanup();
  } 

  /**
   * Force a refresh of the content from the database 
   */
  @Override
  public void forceRefresh() throws Exception
  {
    // Reloads by this edge's ID into this same object rather than building a new edge.
    m_opg.readEdgeFromDB( m_lID, this, true );
  }

  public static OracleEdge getEmptyInstance()
  {
    // Built on the first call and flagged as created with the optimisation flag; later calls
    // return the same object.
    if( ms_emptyEdge == null )
    {
      ms_emptyEdge = new OracleEdge();
      ms_emptyEdge.setCreatedWithOptFlag( true );
    }
    return ms_emptyEdge;
  }

  @Override
  public boolean equals( Object o )
  {
    ms_log.debug("equals: starts");

    if( o == null )
    {
      ms_log.debug("equals: object to compare is null, return false");
      return false;
    }

    if ( this == o ) {
      ms_log.debug("equals: object is the same, return true");
      return true;
    }

    // Requires the exact same class, so a subclass instance never equals an OracleEdge.
    if( getClass() != o.getClass() )
    {
      if( ms_bDebug ) 
        ms_log.debug("equals: object class are different, o class is ", o.getClass().getName() );
      return false;
    }

    if( ms_bDebug )
      ms_log.debug("equals: refresh this object, to get most updated state");

    // Both sides are refreshed before any comparison, so equals may read from the store.
    refresh();

    if( ms_bDebug )
      ms_log.debug("equals: refresh object to compare, to get most updated state");

    OracleEdge oe = (OracleEdge )o;
    oe.refresh();

    // IDs are compared first; different IDs return false without reading any properties.
    if( !this.getId().equals(oe.getId()))
    {
      if( ms_bDebug )
        ms_log.debug("equals: ids are different, return false");
      return false;
    }

    Set<String> setKeys = (Set<String> )getPropertyKeys();
    Set<String> setKeys2 = (Set<String> )oe.getPropertyKeys();
    
    // Key counts are checked first; the loop then walks only this edge's keys and looks each one
    // up on the other side.
    if( setKeys.size() != setKeys2.size() )
    {
      if( ms_bDebug )
        ms_log.debug("equals: different key sets, return false");
      return false;
    }
    
    for( String szKey : setKeys )
    {
      Object obj = this.getProperty( szKey );
      Object obj1 = oe.getProperty( szKey );

      // A key with a value on one side only makes the edges unequal.
      if( obj == null && obj1 != null )
      {
        if( ms_bDebug )
        {
          ms_log.debug("equals: value exists for key " + szKey + "in the object", 
                       " to compare but not in this one ");
        }
        return false;
      }
      else if( obj1 == null )
      {
        if( ms_bDebug )
        {
          ms_log.debug("equals: value exists for key " + szKey + "in this object", 
                       " but not in object to compare ");
        }
        // Reached when the other side has no value; a null on both sides counts as a match and the
        // loop moves to the next key.
        if( obj != null )
          return false;
        continue;
      }

      // Values are compared with equals first. On a mismatch the common value types fail at once;
      // for example, Integer 1 against Long 1 is unequal.
      if( obj.equals(obj1) == false )
      {
        if( ms_bDebug )
          ms_log.debug("equals: different values for key " + szKey + ", this object: " + obj,
                       ", other vertex: " + obj1);

        // Check byte representation of the object
        if( obj instanceof String || obj instanceof Integer || 
            obj instanceof Long || obj instanceof Double ||
            obj instanceof Float || obj instanceof Date ||
            obj instanceof Boolean || obj instanceof Byte ||
            obj instanceof Short || obj instanceof Character )
        {
          if( ms_bDebug )
            ms_log.debug("equals: primitive types return false" );

          return false;
        }

        // Other Serializable values get a second test: both are turned into strings with
        // serializableToStr, and equal strings count as a match.
        if( (obj instanceof java.io.Serializable) && (obj1 instanceof java.io.Serializable ) )
        {
          ms_log.debug("equals: parse serializable objects and compare" );

          String str1;
          String str2;
          try
          {
            str1 = OraclePropertyGraph.serializableToStr( (java.io.Serializable )obj );
            str2 = OraclePropertyGraph.serializableToStr( (java.io.Serializable )obj1 );
            if( ms_bDebug )
              ms_log.debug("equals: str1: ", str1 + ", str2: " + str2 );

            // A null string on either side skips the match and falls through to the false return
            // below.
            if( str1 != null && str2 != null )
            {
              if( str1.equals( str2 ) )
                continue;
            }
          }
          catch( Exception e )
          {
            if( ms_bDebug )
              ms_log.debug("equals: exception found when trying to parse serializable ", e );
            // Any failure while converting either value makes the edges unequal.
            return false;
          }

        }
        if( ms_bDebug )
          ms_log.debug("equals: different values for key " + szKey + ", this object: " + obj,
                       ", other vertex: " + obj1);
        return false;
      }
    }
    
    // check label, in vertex and out vertex
    String szEdgeLabel = this.getLabel();
    // Label, then in-vertex, then out-vertex are compared null-safely, with the endpoints compared
    // through OracleVertex.equals.
    if( szEdgeLabel == null && oe.getLabel() != null )
    {
      return false;
    }
    else if ( szEdgeLabel != null && 
              szEdgeLabel.equals( oe.getLabel() ) == false )
    {
      return false;
    }

    OracleVertex ovIn = this.getInVertex();
    if( ovIn == null && oe.getInVertex() != null )
    {
      return false;
    }
    else if ( ovIn != null && 
              ovIn.equals( oe.getInVertex() ) == false )
    {
      return false;
    }

    OracleVertex ovOut = this.getOutVertex();
    if( ovOut == null && oe.getOutVertex() != null )
    {
      return false;
    }
    else if ( ovOut != null && 
              ovOut.equals( oe.getOutVertex() ) == false )
    {
      return false;
    }

    ms_log.debug("equals: true");
    return true;
  }
  
  @Override
  public int hashCode()
  {
    ms_log.debug("hashCode: start");

    // Combines ID, key count, each key and value, label and both endpoints with revolve, in a
    // fixed order.
    int hc = this.getId().hashCode();

    Set<String> setKeys = (Set<String> )getPropertyKeys();
    // The key count is folded in before the per-key data, so edges with different numbers of keys
    // start from different running values.
    hc = OracleCommonUtils.revolve( hc, setKeys.size() );
    for( String szKey : setKeys )
    {
      hc = OracleCommonUtils.revolve( hc, szKey.hashCode() );
      Object obj = this.getProperty( szKey );
      hc = OracleCommonUtils.revolveValue( hc, obj );
    }

    // A null label or a null endpoint is skipped rather than folded in as a fixed value.
    if( getLabel() != null )
      hc = OracleCommonUtils.revolve( hc, getLabel().hashCode() );

    if( getInVertex() != null )
      hc = OracleCommonUtils.revolve( hc, getInVertex().hashCode() );

    if( getOutVertex() != null )
      hc = OracleCommonUtils.revolve( hc, getOutVertex().hashCode() );

    return hc;
  }

  @Override
  public String toString()
  {
    // A null label prints as "NULL", giving text such as "Edge ID 7 from <out vertex> =[NULL]=>
    // <in vertex> edgeKV[<attributes>]"; the endpoints print through their own toString.
    StringBuilder sb = new StringBuilder( "Edge ID " ).append( m_lID ).append( " from " )
                       .append( m_vOut ).append( " =[" ).append( m_szEdgeLabel == null ? "NULL" : m_szEdgeLabel )
                       .append( "]=> " ).append( m_vIn ).append( " edgeKV[" ).append( this.getAttributes() ).append( "]" );
    return sb.toString();
  }

  @Override
  public void setPropertyGraph( OraclePropertyGraphBase opg)
  {
    // The cast accepts only an OraclePropertyGraph; any other graph type throws
    // ClassCastException.
    m_opg = (OraclePropertyGraph )opg;
  }

  @Override
  public <V> OracleProperty<V> property(String key) {
    // The unchecked cast does not test the value against V, so a type mismatch only shows up where
    // the caller uses the value; each call builds a new wrapper.
    return new OracleProperty<V>(this, key, (V) getProperty(key));
  }

  @Override
  public OracleProperty property(String key, Object value) {
    // The value is written through setProperty first, so a "label" key throws before any wrapper
    // is made.
    this.setProperty(key, value);
    return new OracleProperty<>(this, key, value);
  }

  public <V> Iterator<Property<V>> properties(String... propertyKeys) {
    List<Property<V>> properties = new ArrayList<Property<V>>();
    // A null or empty key list stands for all current keys; each key yields one wrapper, even when
    // it has no value.
    if (propertyKeys == null || propertyKeys.length <= 0) {
      Set<String> keys = this.getPropertyKeys();
      propertyKeys = new String[keys.size()];
      propertyKeys = keys.toArray(propertyKeys);
    }
    for (String key : propertyKeys) {
      properties.add(this.<V>property(key));
    }

    return properties.iterator();
  }
}

/*
 * Serves as the shared base for property graph implementations that answer both the Blueprints 2
 * Graph interfaces and the TinkerPop 3 Graph interface. Most public methods are thin overloads.
 * They fill in per-graph defaults and pass them to abstract methods that subclasses implement
 * against their store: filter callbacks, optimization flags, progress listener, and a degree of
 * parallelism taken from ParametersBase. Index calls are routed to getOracleIndexManager, usually
 * after refreshing its cache. Bulk lookups by id split the ids across worker threads by stride.
 * Static helpers turn typed property values into strings and back, including Base64-encoded Java
 * serialization.
 */
package oracle.pg.common;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.GraphQuery;
import com.tinkerpop.blueprints.Index;
import com.tinkerpop.blueprints.IndexableGraph;
import com.tinkerpop.blueprints.KeyIndexableGraph;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.TransactionalGraph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.DefaultGraphQuery;
import com.tinkerpop.blueprints.util.ExceptionFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.xml.bind.DatatypeConverter;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.OracleIndexUtils;
import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.solr.SolrIndexParameters;
import oracle.pgx.api.Analyst;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxPath;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.config.AbstractPgGraphConfig;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.io.Io;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * This class should be extended by each OraclePropertyGraph implementation.
 *
 */
public abstract class OraclePropertyGraphBase implements Graph, org.apache.tinkerpop.gremlin.structure.Graph, 
   OraclePropertyGraphConstants, MesgConsts,
   OracleMessageConstants, TransactionalGraph,
   IndexableGraph,KeyIndexableGraph, Closeable 

{

  /**
   * A single exception instance, built once at class load, that getObjectIdIfLongType throws
   * whenever it is handed a null id.
   */
  protected static final NumberFormatException ms_nfe = new NumberFormatException("null value");
  /**
   * Evaluated once when the class is initialised. Unlike getDOPForMetadataOperations, which asks
   * ParametersBase on every call, this value does not follow a later change to the configured DOP.
   */
  protected static final int ms_defaultDOP = ParametersBase.getInstance().getDOP();
  private String              m_szGraphName; // the graph name or key

  static SimpleLog           ms_log = SimpleLog.getLog(OraclePropertyGraphBase.class);
  /**
   * Captured once at class load. Code guarded by ms_bDebug will not notice a later change of log
   * level, while code that calls ms_log.isDebugEnabled() each time will.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  /**
   * Reported by isShutdown and isDisposed; this class only gives them their initial false values.
   */
  protected boolean          m_bShutdownCalled = false;
  protected boolean          m_bDisposed = false;
  
  public enum CacheStatus {NOT_SET, ENABLED , DISABLED}
  /**
   * NOT_SET means this graph has no opinion of its own, so isBuiltinElementsCacheDisabled falls
   * back to the global ParametersBase setting.
   */
  protected CacheStatus m_cs = CacheStatus.NOT_SET;
  /**
   * Stays null when the no-argument constructor is used, so callers of getConfig must allow for
   * null.
   */
  private AbstractPgGraphConfig config;

  public CacheStatus getCacheStatus() {
    return m_cs;
  }
  
  public void setCacheStatus(CacheStatus cs) {
    m_cs = cs;
  }
  
  /**
   * A per-graph choice wins over the global one: DISABLED gives true, ENABLED gives false, and
   * only NOT_SET consults ParametersBase.isGraphElementsCacheDisabled.
   */
  public boolean isBuiltinElementsCacheDisabled() {
    if (getCacheStatus() == CacheStatus.DISABLED) {
      return true;
    } else if (getCacheStatus() == CacheStatus.ENABLED) {
      return false;
    }
    return ParametersBase.getInstance().isGraphElementsCacheDisabled();
  }

  /**
   * Not every flag fits every element kind. setDefaultVertexOptFlag rejects the four flags that
   * mention edge ids. setDefaultEdgeOptFlag rejects only JUST_VERTEX_ID.
   */
  public static enum OptimizationFlag {
    DO_NOT_CREATE_OBJECT,
    JUST_VERTEX_ID,
    JUST_EDGE_ID,
    JUST_VERTEX_EDGE_ID,
    JUST_LABEL_EDGE_ID,
    JUST_LABEL_VERTEX_EDGE_ID
  };

  public static OptimizationFlag getJustVertexIdOptFlag() {
    return OptimizationFlag.JUST_VERTEX_ID;
  }

  public static OptimizationFlag getJustEdgeIdOptFlag() {
    return OptimizationFlag.JUST_EDGE_ID;
  }

  protected OraclePropertyGraphBase() {
    this(null);
  }

  protected OraclePropertyGraphBase(AbstractPgGraphConfig config) {
    this.config = config;
  }

  public AbstractPgGraphConfig getConfig() {
    return config;
  }

  protected void setConfig(AbstractPgGraphConfig config) {
    this.config = config;
  }

  public String getGraphName() {
    // the graph name or key
    return m_szGraphName;
  }

  /**
   * Prefix for the directories of text indices; the method is not final, so a subclass may supply
   * another prefix.
   */
  public String getTextIndexDirectoryPrefix() {
    return "OSG_PG_";
  }

  /**
   * Encodes a value as a three-letter type tag, a colon and the value text, so that equal texts of
   * different types stay distinct. For example, Integer 42 gives "int:42", Long 42 gives "lng:42",
   * Boolean true gives "bol:true", and null gives "[null]". The specific types are tested before
   * Serializable because String, Date and the boxed primitives are all Serializable and would
   * otherwise be Base64-encoded.
   */
  public static final String getStringForObj(Object objVal) {
    if (objVal == null) {
      return "[null]";
    } else if (objVal instanceof String) {
      return "str:"+(String)objVal;
    } else if (objVal instanceof Float) {
      return "flo:"+((Float)objVal).toString();
    } else if (objVal instanceof Integer) {
      return "int:"+((Integer)objVal).toString();
    } else if (objVal instanceof Double) {
      return "dbl:"+((Double)objVal).toString();
    } else if (objVal instanceof java.util.Date) {
      return "dat:"+((java.util.Date)objVal).toString();
    } else if (objVal instanceof Long) {
      return "lng:"+((Long)objVal).toString();
    } else if (objVal instanceof Short) {
      return "shr:"+((Short)objVal).toString();
    } else if (objVal instanceof Byte) {
      return "byt:"+((Byte)objVal).toString();
    } else if (objVal instanceof Character) {
      return "cha:"+((Character)objVal).toString();
    } else if (objVal instanceof Boolean) {
      return "bol:"+((Boolean)objVal).toString();
    } else if (objVal instanceof Serializable){
      try {
        return "ser:"+serializableToStr((Serializable)objVal);
      } catch (IOException ioe) {
        throw new OraclePropertyGraphException(ioe);
      }
    }
    else {
      // Objects that are not Serializable get their class name and toString text, which cannot be
      // turned back into an object by strToSerializable.
      return objVal.getClass().getName() + ":stringVal="+objVal.toString();
    }
  }
  public abstract void clearRepository() throws Exception;

  /**
   * As getEndVertexInstance relies on, a call with bCreateIfAbsentFromCache false may return null
   * when the vertex is not cached.
   */
  public abstract OracleVertexBase getVertexInstance(Long id, boolean bCreateIfAbsentFromCache,
                                         boolean bSkipStoreToCache);

  /**
   * An end vertex of an edge read from the database: the cached instance, or a new cached one
   * marked partial, so that its first read loads it.
   */
  protected OracleVertexBase getEndVertexInstance(Long vid)
  {
    // Probing the cache first without creating means an already cached, possibly fully loaded
    // vertex is returned untouched and is never marked partial.
    OracleVertexBase ov = getVertexInstance(vid, false, false);
    if (ov == null)
    {
      // Only here is a new instance created and stored in the cache (bSkipStoreToCache false), so
      // later lookups for the same id find this partial instance.
      ov = getVertexInstance(vid, true, false);
      ov.setPartial(true);
    }
    return ov;
  }

  public abstract OracleEdgeBase getEdgeInstance(Long id, boolean bCreateIfAbsentFromCache,
                                              boolean bSkipStoreToCache);


  /**
   * Writes the object with Java serialization into an in-memory buffer and returns the bytes as
   * Base64 text; strToSerializable performs the reverse. A null argument is rejected with
   * IllegalArgumentException before any stream is opened, and the finally block closes the object
   * stream even when writeObject throws, for instance on a field that is not serializable.
   */
  public static final String serializableToStr(Serializable seri) throws IOException {
    String s = null;
    ObjectOutputStream os=null;

    if (seri == null)
       throw new IllegalArgumentException(MSG_ERR_ARG_CANNOT_BE_NULL.toString());
    try {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      os = new ObjectOutputStream(bs);
      os.writeObject(seri);

      s = DatatypeConverter.printBase64Binary(bs.toByteArray());
    }
    finally {
      if (os != null) os.close();
    }

    return s;
  }

  
  /**
   * Base64-decodes the text and reads exactly one object through commons-io's
   * ValidatingObjectInputStream. That stream only accepts classes whose names match the patterns
   * configured in ParametersBase and rejects any other class during deserialization. A
   * ClassNotFoundException is rethrown as OraclePropertyGraphException, and IOException passes
   * through. A null argument is rejected with IllegalArgumentException.
   */
  public static final Object strToSerializable(String s) throws IOException {
    Object o = null;
    ValidatingObjectInputStream vos = null;
    
    if (s == null)
      throw new IllegalArgumentException(MSG_ERR_ARG_CANNOT_BE_NULL.toString());

    try {
      byte[] bytes = DatatypeConverter.parseBase64Binary(s);

      ByteArrayInputStream bs = new ByteArrayInputStream(bytes);

      vos = new ValidatingObjectInputStream(bs);
      
      // The configured list is one string with ';' separators, each part a wildcard class-name
      // pattern. For example, "java.lang.*;java.util.*" yields two patterns. Accept patterns must
      // be registered before readObject, or classes are checked against an empty accept list.
      vos.accept( ParametersBase.getObjectInputStreamWhiteList().split(";"));
      
      o = vos.readObject();
    }
    catch (ClassNotFoundException cnfe) {
      throw new OraclePropertyGraphException(cnfe);
    }
    finally {
      // The stream is closed whether readObject succeeds or throws.
      if (vos != null) vos.close();
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("strToSerializable: o type is ", o.getClass().getName());

    return o;
  }

  public abstract OracleIndexManager getOracleIndexManager();


  /**
   * Chain used by the no-argument overloads: null keys, this graph's edge filter callback, then
   * getDefaultEdgeOptFlag, ending in the abstract three-argument getEdges.
   */
  @Override
  public Iterable<Edge> getEdges() {
    return getEdges((String[])null, getEdgeFilterCallback());
  }

  public final Iterable<Edge> getEdges(String key) {
    // A single key is wrapped in a one-element array, so getEdges("k") behaves like getEdges(new
    // String[]{"k"}).
    return getEdges(new String[] { key }, getEdgeFilterCallback());
  }

  public final Iterable<Edge> getEdges(String[] keys) {
    return getEdges(keys, getEdgeFilterCallback());
  }

  public final Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc) {
    return getEdges(keys, efc, getDefaultEdgeOptFlag());
  }

  public abstract  Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc, OptimizationFlag flag);

  public Iterable<Edge> getEdgesByIds(Object[] ids) {
    // Uses the class-load DOP ms_defaultDOP rather than a fresh read from ParametersBase.
    return getEdgesByIds(ids, OraclePropertyGraphBase.ms_defaultDOP);
  }

  public Iterable<Edge> getEdgesByIds(Object[] ids, int dop) {
    // The unchecked cast relies on getElements returning edges when asked for Edge.class.
    return (Iterable<Edge>) getElements(ids, dop, Edge.class);
  }

  @Override
  public Iterable<Vertex> getVertices() {
    // Same chain as getEdges(): null keys, the vertex filter callback, and the default vertex
    // optimization flag via the four-argument form.
    return getVertices((String[])null, getVertexFilterCallback());
  }

  public final Iterable<Vertex> getVertices(String key) {
    return getVertices(new String[] { key }, getVertexFilterCallback());
  }

  public final Iterable<Vertex> getVertices(String[] keys) {
    return getVertices(keys, getVertexFilterCallback(), getDefaultVertexOptFlag());
  }

  public final Iterable<Vertex> getVertices(String[] keys, VertexFilterCallback vfc) {
    return getVertices(keys, vfc, getDefaultVertexOptFlag());
  }

  public abstract Iterable<Vertex> getVertices(String[] keys, VertexFilterCallback vfc, OptimizationFlag flag);

  public Iterable<Vertex> getVerticesByIds(Object[] ids) {
    return getVerticesByIds(ids, OraclePropertyGraphBase.ms_defaultDOP);
  }

  public Iterable<Vertex> getVerticesByIds(Object[] ids, int dop) {
    // The unchecked cast relies on getElements returning vertices when asked for Vertex.class.
    return (Iterable<Vertex>) getElements(ids, dop, Vertex.class);
  }


  protected abstract Iterable<? extends Element> getElements(Object[] ids, int dop, Class<? extends Element> elementClass);

  /**
   * Fetches the ids at positions offset, offset+dop, offset+2·dop and so on. For example, with 7
   * ids and dop 3, worker 0 takes positions 0, 3, 6, worker 1 takes 1, 4, and worker 2 takes 2, 5.
   * Each worker writes only to its own list, so workers need no locking, and the list must be read
   * only after the thread has been joined. Any elementClass other than Vertex is fetched as an
   * edge, and null lookups are stored as null.
   */
  protected class OracleGetElementsByIdsWorker implements Runnable {
    private Object[] requestedIds;
    private Class<? extends Element> elementClass;
    private OraclePropertyGraphBase opg;
    private int offset;
    private int dop;
    private List<Element> elements;

    public  OracleGetElementsByIdsWorker(Object[] ids, Class<? extends Element> elementClass, OraclePropertyGraphBase opg, int offset, int dop) {
      this.requestedIds = ids;
      this.elementClass = elementClass;
      this.opg = opg;
      this.offset = offset;
      this.dop = dop;
      this.elements = new LinkedList<Element>();
    }

    public void run() {
      for ( int idx = offset; idx < requestedIds.length; idx += dop) {
        if (Vertex.class.equals(elementClass))
          elements.add(opg.getVertex(requestedIds[idx]));
        else
          elements.add(opg.getEdge(requestedIds[idx]));
      }
    }

    public List<Element> getElements() {return elements; }
  }

  /**
   * Note the argument order: labels come before direction here but after it in the four-argument
   * form. The DOP is read from ParametersBase on each call, not from ms_defaultDOP.
   */
  public Iterable<Edge> getAdjacentEdgesFromVertices(Object[] ids, String[] labels, Direction direction) {
    return getAdjacentEdgesFromVertices(ids, direction, labels, ParametersBase.getInstance().getDOP());
  }
  
  /**
   * Splits the vertex ids across dop threads by stride, joins them all, and concatenates their
   * lists in worker order, so edges come grouped by worker rather than in id order. For example,
   * with 5 ids and dop 2, the result holds the edges of ids 0, 2, 4, then those of 1, 3. A null
   * ids array gives null rather than an empty result. If dop exceeds the id count, the extra
   * workers find nothing to do.
   */
  public Iterable<Edge> getAdjacentEdgesFromVertices(Object[] ids, Direction direction, String[] labels, int dop) {
    LinkedList<Edge> elements = new LinkedList<Edge>();

    if (ids == null)
      return null;

    // Any non-positive DOP, including 0, falls back to ms_defaultDOP, so at least one thread is
    // started.
    if (dop <= 0)
      dop = OraclePropertyGraphBase.ms_defaultDOP;

    Thread threads[] = new Thread[dop];
    OracleGetAdjacentEdgesWorker[] opgIdWorkers = new OracleGetAdjacentEdgesWorker[dop];
    for (int idx = 0; idx < dop; idx++) {
      opgIdWorkers[idx] = new OracleGetAdjacentEdgesWorker(ids, this, idx, direction, labels, dop);
      threads[idx] = new Thread(opgIdWorkers[idx]);
      threads[idx].start();
    }

    // Each thread is joined before any list is read; join guarantees the worker has finished and
    // that its list contents are visible to this thread.
    for (int idx = 0; idx < dop; idx++) {
      try {
        threads[idx].join();
      }
      catch (InterruptedException ex) {
        Message msg = new Message("ERR_HIT_INTERRUPT", "getElements(final long[] ids, int dop, Class<? extends Element> elementClass)");
        throw new OraclePropertyGraphException(msg.toString(), ex);
      }
    }

    // Concatenation happens only after every join has returned, so each worker list is complete at
    // this point.
    for (int idx = 0; idx < dop; idx++) 
      for (Edge e : opgIdWorkers[idx].getElements())
        elements.add(e);

    return elements;
  }

  public Iterable<Map.Entry<Object, Object>> getElementsProperties(Object[] ids, String propertyName, Class<? extends Element> elementClass) {
    // Defaults the DOP to the class-load value ms_defaultDOP.
    return getElementsProperties(ids, propertyName, ms_defaultDOP, elementClass);
  }

  public abstract Iterable<Map.Entry<Object, Object>> getElementsProperties(Object[] ids, String propertyName, int dop, Class<? extends Element> elementClass);

  public abstract OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex,
      OracleVertexBase inVertex, String label, Long id, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache);

  /**
   * Uses the same stride split as the other workers. It produces one entry per assigned id, keyed
   * by the id exactly as requested and holding that element's value for propertyName. When the
   * element is not found, a null entry is added instead of skipping the id, so each worker's list
   * has as many items as the ids it was given.
   */
  protected class OracleGetElementsPropertiesWorker implements Runnable {
    private Object[] requestedIds;
    private String propertyName;
    private Class<? extends Element> elementClass;
    private OraclePropertyGraphBase opg;
    private int offset;
    private int dop;
    private List<Map.Entry<Object, Object>> elements;

    public  OracleGetElementsPropertiesWorker(Object[] ids, String propertyName, Class<? extends Element> elementClass, OraclePropertyGraphBase opg, int offset, int dop) {
      this.requestedIds = ids;
      this.propertyName = propertyName;
      this.elementClass = elementClass;
      this.opg = opg;
      this.offset = offset;
      this.dop = dop;
      this.elements = new LinkedList<Map.Entry<Object, Object>>();
    }

    public void run() {
      for ( int idx = offset; idx < requestedIds.length; idx += dop) {
        // Any elementClass other than Vertex is looked up as an edge.
        Element e = (Vertex.class.equals(elementClass) ? opg.getVertex(requestedIds[idx]) : opg.getEdge(requestedIds[idx]));
        if (e != null)
          elements.add(new AbstractMap.SimpleEntry (requestedIds[idx], e.getProperty(propertyName)));
        else
          elements.add(null);
      }
    }

    public List<Map.Entry<Object, Object>> getElements() {return elements; }
  }

  /**
   * Fetches each assigned vertex by stride and collects its edges in the given direction and
   * labels. Ids with no vertex are skipped, and null edges are dropped. The finally block casts
   * the edge iterator to OracleCommonIteratorBase to close it, so vertex implementations used here
   * must return that iterator type.
   */
  protected class OracleGetAdjacentEdgesWorker implements Runnable {
    private Object[] requestedIds;
    private String propertyName;
    private OraclePropertyGraphBase opg;
    private int offset;
    private int dop;
    private Direction direction;
    private String[] labels;
    private List<Edge> elements;

    public  OracleGetAdjacentEdgesWorker(Object[] ids, OraclePropertyGraphBase opg, int offset, Direction direction, String[] labels, int dop) {
      this.requestedIds = ids;
      this.opg = opg;
      this.offset = offset;
      this.dop = dop;
      this.direction = direction;
      this.elements = new LinkedList<Edge>();
      this.labels = labels; 
    }

    public void run() {
      for ( int idx = offset; idx < requestedIds.length; idx += dop) {
        Vertex v = opg.getVertex(requestedIds[idx]);   
        if (v == null)
          continue;
        // A fresh iterator is taken per vertex and closed before moving to the next vertex, so at
        // most one iterator is open per worker at a time.
        Iterator<Edge> edges = v.getEdges(direction, labels).iterator();
        try {
          while(edges != null && edges.hasNext()) {
            Edge e = edges.next();       
            if(e != null) {
              elements.add(e);
            }
          }
        }
        finally {
          // Runs even if hasNext or next throws, so the iterator is released on failure too.
          if (edges != null)
            ((OracleCommonIteratorBase)edges).close();
        } 
      }
    }

    public List<Edge> getElements() {return elements; }
  }



  /**
   * Vertex ids are cast to Long, so this overload throws ClassCastException for vertices whose id
   * is not a Long.
   */
  public List<Vertex> getShortestPath(PgxGraph g, Vertex start, Vertex end, String weightPropertyName, List<Double> weights) throws InterruptedException, ExecutionException {
    return getShortestPath(g, (Long)start.getId(), (Long)end.getId(), weightPropertyName, weights);
  }

  /**
   * Adds the list values in order. An empty list gives 0.0, for example [1.5, 2.0] gives 3.5, and
   * a null list throws IllegalArgumentException. It can total the per-hop weights that
   * getShortestPath fills in.
   */
  public double sum(List<Double> val) {
     if (val == null) {
       Message msg = new Message("ERR_INPUT_LIST_NOT_NULL", "val");
       throw new IllegalArgumentException(msg.toString());
     }
    double dSum = 0.0d;
    for (int idx = 0; idx < val.size(); idx++)
      dSum += val.get(idx).doubleValue();

    return dSum;
  }

  /**
   * Runs Dijkstra on the given PgxGraph, using the named edge property as weight. It returns null
   * when no path exists; otherwise it returns the path vertices in order, each looked up again in
   * this graph by id. When weights is not null, one value per hop is appended. A path of n
   * vertices therefore adds n-1 values to whatever the list already holds, since the list is never
   * cleared.
   */
  public List<Vertex> getShortestPath(PgxGraph g, Long startVertexID, Long endVertexID, String weightPropertyName, List<Double> weights) throws InterruptedException, ExecutionException {

    Analyst analyst = g.getSession().createAnalyst();
    PgxPath<Long> path = analyst.shortestPathDijkstra(g, g.getVertex(startVertexID), g.getVertex(endVertexID), g.getEdgeProperty(weightPropertyName));

    if(!(path.exists()))     
      return null;
    
    Vertex v;
    double dMin;
    ArrayList<Vertex> al = new ArrayList<Vertex>();
    int idx = 0;
    for (  PgxVertex<Long> pv : path.getVertices()) {
      v = this.getVertex(pv.getId());
      al.add(v);
      // The first vertex has no hop leading into it, so weights start at idx 1, pairing al[idx-1]
      // with the current vertex.
      if (weights != null && idx > 0) {
        // naively get the edge distance...
        // use the OraclePropertyGraph api to get the edges
        Vertex vPre = al.get(idx -1);
        if (ms_log.isDebugEnabled())
          ms_log.debug("getShortestPath: check from "+vPre.toString()+" to "+v.toString());
        Iterable<Edge> itEdges = vPre.getEdges(Direction.OUT);
        Iterator<Edge> iterator = itEdges.iterator();
        // Starts at positive infinity so that any real weight replaces it. If no edge to the
        // current vertex has a usable weight, infinity is what gets appended.
        dMin = Double.POSITIVE_INFINITY;
        try {
        while(iterator.hasNext()) {
          Edge  e = iterator.next();    
          ms_log.debug("getShortestPath: e ", e.toString());
          Vertex vDst = e.getVertex(Direction.IN);
          if (ms_log.isDebugEnabled())
            ms_log.debug("getShortestPath: e "+e.toString()+", vDst "+vDst.toString());
          // Parallel edges are resolved by taking the smallest weight. For example, two edges from
          // A to B weighing 3 and 5 give 3.
          if (vDst.getId().equals(v.getId())) {
            double d = Double.POSITIVE_INFINITY;
            Object val = e.getProperty(weightPropertyName);
            if (val == null)
              continue;
            // Only Integer, Float and Double values count. A Long or Short weight is treated like
            // a non-numeric value and skipped, so a hop whose only edge has Long weight 4 adds
            // infinity.
            if (val instanceof Integer) 
              d = ((Integer)val).intValue();
            else  if (val instanceof Float) 
              d = ((Float)val).floatValue();
            else  if (val instanceof Double) 
              d = ((Double)val).doubleValue();
            else {
              ms_log.debug("getShortestPath: find an edge with a non-numeric type property value");
              continue;
            }
            if (d < dMin)
              dMin = d;
          }
        }
        }
        finally {
          // The iterator is closed only when it is an OracleCommonIteratorBase; other iterator
          // types are left as they are.
          if (iterator instanceof OracleCommonIteratorBase)
            ((OracleCommonIteratorBase)iterator).close();
        }
        weights.add(Double.valueOf(dMin));
      }
      idx ++;
    }

    return al;
  }
  
  public final long countEdges () {
    // Uses the overridable metadata DOP and the current progress listener, which may be null.
    return countEdges(getDOPForMetadataOperations(), getProgressListener());
  }

  public final long countEdges(int dop) {
    return countEdges(dop, getProgressListener());
  }

  public abstract long countEdges(int dop, ProgressListener pl);

  public final long countVertices () {
    return countVertices(getDOPForMetadataOperations(), getProgressListener());
  }

  /**
   * Non-final hook. Every metadata overload that takes no DOP calls it on each use: counts, id
   * sets, min and max ids, and add or remove attribute. A subclass can therefore change their
   * parallelism in one place.
   */
  protected int getDOPForMetadataOperations() {
    return ParametersBase.getInstance().getDOP();
  }

  public final long countVertices(int dop) {
    return countVertices(dop, getProgressListener());
  }

  public abstract long countVertices(int dop, ProgressListener pl);

  /**
   * The cache of index definitions is refreshed first so that refreshAutoIndices works from the
   * current set of indices; swapping the two calls would let it run on stale definitions.
   */
  public final void refreshAutoIndices() {
    ms_log.debug("refreshAutoIndices: refresh automatic indices cache before starting");
    this.getOracleIndexManager().refreshAllIndicesCache();
    ms_log.debug("refreshAutoIndices: executed");
    this.getOracleIndexManager().refreshAutoIndices();
  }

  /**
   * Null until setProgressListener is called; the overloads that take no listener pass whatever
   * value is current, null included.
   */
  protected ProgressListener m_pl ;

  public final ProgressListener getProgressListener() {
    return m_pl;
  }

  public final void setProgressListener(ProgressListener pl) {
    m_pl = pl;
  }

  public final Set<Long> getVertexIDSet() {
    return getVertexIDSet(getDOPForMetadataOperations(), getProgressListener());
  }

  public Set<Long> getVertexIDSet(int dop) {
    return getVertexIDSet(dop, getProgressListener());
  }

  public abstract Set<Long> getVertexIDSet(int dop, ProgressListener pl);

  public final Set<Long> getInvalidEdgeIDSet() {
    return getInvalidEdgeIDSet(getDOPForMetadataOperations(), getProgressListener());
  }

  public final Set<Long> getInvalidEdgeIDSet(int dop) {
    return getInvalidEdgeIDSet(dop, getProgressListener());
  }

  public abstract Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl);

  public final long getMinEdgeID () {
    return getMinEdgeID(getDOPForMetadataOperations(), getProgressListener());
  }

  public final long getMinEdgeID (int dop) {
    return getMinEdgeID(dop, getProgressListener());
  }

  public abstract long getMinEdgeID (int dop, ProgressListener pl);

  public final long getMinVertexID() {
    // This goes through the one-argument form, which in turn supplies the progress listener, so
    // the effect matches the other no-argument overloads.
    return getMinVertexID(getDOPForMetadataOperations());
  }

  public final long getMinVertexID(int dop) {
    return getMinVertexID(dop, getProgressListener());
  }

  public abstract long getMinVertexID(int dop, ProgressListener pl);

  public final long getMaxVertexID() {
    return getMaxVertexID(getDOPForMetadataOperations());
  }

  public final long getMaxVertexID(int dop) {
    return getMaxVertexID(dop, getProgressListener());
  }

  public abstract long getMaxVertexID(int dop, ProgressListener pl);

  public final long getMaxEdgeID () {
    return getMaxEdgeID(getDOPForMetadataOperations());
  }

  public final long getMaxEdgeID (int dop) {
    return getMaxEdgeID(dop, getProgressListener());
  }

  public abstract long getMaxEdgeID (int dop, ProgressListener pl);

  public final void addAttributeToAllVertices(VertexOpCallback voc) {
    // The convenience form passes skipStoreToCache as true, so touched vertices are not placed in
    // the element cache unless a caller asks otherwise.
    addAttributeToAllVertices(voc, true, getDOPForMetadataOperations(), getProgressListener());
  }

  public final void addAttributeToAllVertices(VertexOpCallback voc, boolean skipStoreToCache, int dop) {
    addAttributeToAllVertices(voc, skipStoreToCache, dop, getProgressListener());
  }

  public abstract  void addAttributeToAllVertices(VertexOpCallback voc, boolean skipStoreToCache, int dop, ProgressListener pl);

  public final void removeAttributeFromAllVertices(VertexOpCallback voc) {
    // Same defaults as addAttributeToAllVertices: skip storing to cache, metadata DOP, current
    // listener.
    removeAttributeFromAllVertices(voc, true, getDOPForMetadataOperations(), getProgressListener());
  }

  public final void removeAttributeFromAllVertices(VertexOpCallback voc, boolean skipStoreToCache, int dop) {
    removeAttributeFromAllVertices(voc, skipStoreToCache, dop, getProgressListener());
  }

  public abstract  void removeAttributeFromAllVertices(VertexOpCallback voc, boolean skipStoreToCache, int dop, ProgressListener pl);

  public final void removeAttributeFromAllEdges(EdgeOpCallback eoc) {
    // Same defaults as the vertex variants: skip storing to cache, metadata DOP, current listener.
    removeAttributeFromAllEdges(eoc, true, getDOPForMetadataOperations(), getProgressListener());
  }

  public final void removeAttributeFromAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop) {
    removeAttributeFromAllEdges(eoc, skipStoreToCache, dop, getProgressListener());
  }

  public abstract  void removeAttributeFromAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop, ProgressListener pl);

  public final void addAttributeToAllEdges(EdgeOpCallback eoc) {
    addAttributeToAllEdges(eoc, true, getDOPForMetadataOperations(), getProgressListener());
  }

  public final void addAttributeToAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop) {
    addAttributeToAllEdges(eoc, skipStoreToCache, dop, getProgressListener());
  }

  public abstract  void addAttributeToAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop, ProgressListener pl);

  /**
   * Builds a default OracleIndexParameters on first use and then returns that same object until
   * setDefaultIndexParameters replaces it, so the result is never null.
   */
  public final OracleIndexParameters getDefaultIndexParameters() {
    if (m_indexParams == null) {
      ms_log.debug("getDefaultIndexParameters: initialize index parameters");
      m_indexParams = new OracleIndexParameters();
    }
    return m_indexParams;
  }

  /**
   * Looks the index up through getIndex, which refreshes the index cache, and throws
   * OraclePropertyGraphException when nothing is found. A Lucene index yields
   * LuceneIndexParameters built from its parameters; any other index kind is read as
   * SolrIndexParameters.
   */
  public <T extends Element> OracleIndexParameters getIndexParameters(String indexName, Class<T> indexClass) {
    OracleIndex<T> index = (OracleIndex)this.getIndex(indexName, indexClass);
    if (index == null) {
      ms_log.debug("getDefaultIndexParameters: index not found");
      throw new OraclePropertyGraphException(MSG_TXT_IDX_NOT_FOUND.toString());
    }
    if (index instanceof oracle.pg.text.lucene.LuceneIndex) 
      return LuceneIndexParameters.getInstance(index.getParameters());
    else
      return SolrIndexParameters.getInstance(index.getParameters());
  }

  /**
   * Maps a stored TYPE_DT_* code to the Java class of its values. For example, TYPE_DT_LONG gives
   * Long.class and TYPE_DT_SERI gives Serializable.class. Spatial, JSON and URI codes map to their
   * wrapper classes. A code with no case returns null rather than throwing.
   */
  protected static Class getClassFromType(int type) {
    Class cl = null;
    switch(type) {
    case TYPE_DT_STRING:
      cl = String.class;
      break;   
    case TYPE_DT_BOOL:
      cl = Boolean.class;
      break;   
    case TYPE_DT_INTEGER:
      cl = Integer.class;
      break;   
    case TYPE_DT_FLOAT:
      cl = Float.class;
      break;   
    case TYPE_DT_LONG:
      cl = Long.class;
      break;   
    case TYPE_DT_DOUBLE:
      cl = Double.class;
      break;   
    case TYPE_DT_DATE:
      cl = java.util.Date.class;
      break;   
    case TYPE_DT_SHORT:
      cl = Short.class;
      break;   
    case TYPE_DT_CHAR:
      cl = Character.class;
      break;   
    case TYPE_DT_BYTE:
      cl = Byte.class;
      break;   
    case TYPE_DT_SPATIAL:
      cl = SimpleSpatialDataWrapper.class;
      break;   
    case TYPE_DT_JSON:
      cl = SimpleJsonDataWrapper.class;
      break;
    case TYPE_DT_URI:
        cl = SimpleRdfDataWrapper.class;
        break;
    case TYPE_DT_SERI:
      cl = Serializable.class;
      break; 
    }
    return cl;
  }

  /**
   * Ranks the numeric wrapper types from narrow to wide for getCombinedType. It is filled by the
   * static block near the end of the class, which runs after this initializer because static
   * initialisers run in textual order.
   */
  private static final Map<Class, Integer> numericTypeOrder = new HashMap<Class, Integer>();
  protected OracleIndexParameters m_indexParams;

  /**
   * Picks one type able to hold values of both inputs. Equal types give that type. Two ranked
   * numeric types give the higher-ranked one, for example Integer and Float give Float and Long
   * and Double give Double. Every other mix falls back to String, for example Integer and Boolean
   * give String.
   */
  protected static Class getCombinedType(Class type1, Class type2) {
    Class type = null;

    if(type1.equals(type2))
      type = type1;
    else if (numericTypeOrder.containsKey(type1) && numericTypeOrder.containsKey(type2)) {
      if (numericTypeOrder.get(type1) > numericTypeOrder.get(type2))
        type = type1;
      else
        type = type2;
    } else
      type = String.class;
    return type;
  }

  public final int getVertexPropertyNames(int dop, int timeout, Set<String> propertyNames) {
    // Uses the current progress listener; the abstract form does the work.
    return getVertexPropertyNames(dop, timeout, propertyNames, getProgressListener());
  }

  public abstract int getVertexPropertyNames(int dop, int timeout, Set<String> propertyNames, ProgressListener pl);

  public final int getVertexPropertyNames(int dop, int timeout, Map<String, Class> propertyNames) {
    // This form fills a map from property name to value class rather than a set of names.
    return getVertexPropertyNames(dop, timeout, propertyNames, getProgressListener());
  }

  public abstract int getVertexPropertyNames(int dop, int timeout, Map<String, Class> propertyNames, ProgressListener pl);

  public final int getEdgePropertyNames(int dop, int timeout, Set<String> propertyNames) {
    return getEdgePropertyNames(dop, timeout, propertyNames, getProgressListener());
  }

  public abstract int getEdgePropertyNames(int dop, int timeout, Set<String> propertyNames, ProgressListener pl);

  public final int getEdgePropertyNames(int dop, int timeout, Map<String, Class> propertyNames) {
    return getEdgePropertyNames(dop, timeout, propertyNames, getProgressListener());
  }

  public abstract int getEdgePropertyNames(int dop, int timeout, Map<String, Class> propertyNames, ProgressListener pl);

  /**
   * Replaces the graph-wide default; the array forms of createKeyIndex and dropKeyIndex install a
   * temporary value through here and put the old one back.
   */
  public final void setDefaultIndexParameters(OracleIndexParameters indexParams) {
    ms_log.debug("setDefaultIndexParameters: set index parameters");
    m_indexParams = indexParams;  
  }

  @Override
  public final <T extends Element> Index<T> createIndex(String indexName,
      Class<T> indexClass, Parameter... indexParameters) {
    // Fails with the Blueprints indexAlreadyExists error when the manager already has this name
    // for the element class; otherwise the manager builds the index, and this graph is passed to
    // it.
    if ( this.getOracleIndexManager().indexAlreadyExists(indexName,
        indexClass) ) {
      if (ms_bDebug)
        ms_log.debug("createIndex: the index with name "+indexName, "already exists" );
      throw ExceptionFactory.indexAlreadyExists(indexName);
    }
    ms_log.debug("createIndex: create index from index manager");
    return this.getOracleIndexManager().createIndex(indexName, indexClass,
        this, indexParameters);
  }

  @Override
  public final void dropIndex(String indexName) {
    if (ms_bDebug)
      ms_log.debug("dropIndex: executed with index ", indexName );
    this.getOracleIndexManager().dropIndex(indexName);
  }

  /**
   * Refreshes the index cache, then returns the vertex auto indexer for any Vertex subtype and the
   * edge auto indexer for any Edge subtype; every other class is rejected as not indexable.
   */
  public final <T extends Element> Index<T> getAutoIndex(Class<T> indexClass) {
    ms_log.debug("getAutoIndex: refresh indices cache before starting");
    this.getOracleIndexManager().refreshAllIndicesCache();
    if (Vertex.class.isAssignableFrom(indexClass)) {
      ms_log.debug("getAutoIndex: indexClass is assignable from vertex");
      return (Index) this.getOracleIndexManager()
          .getVertexAutoIndexer();
    } else if (Edge.class.isAssignableFrom(indexClass)) {
      ms_log.debug("getAutoIndex: indexClass is assignable from edge");
      return (Index) this.getOracleIndexManager()
          .getEdgeAutoIndexer();
    }
    else {
      throw ExceptionFactory.classIsNotIndexable(indexClass);
    }
  }

  /**
   * Resolves a name in a fixed order after refreshing the cache: the auto index of the asked kind
   * first, then a manual index of that kind. A name that exists only as an index of the other kind
   * throws indexDoesNotSupportClass rather than returning null. For example, asking Vertex.class
   * for a name known only as an edge index throws. An unknown name gives null.
   */
  @Override
  public final <T extends Element> Index<T> getIndex(String indexName,
      Class<T> indexClass) {
    ms_log.debug("getIndex: refresh indices cache before starting");
    this.getOracleIndexManager().refreshAllIndicesCache();
    if (Vertex.class.isAssignableFrom(indexClass)) {
      ms_log.debug("getIndex: indexClass is assignable from vertex");
      if (this.getOracleIndexManager().getVertexAutoIndexName().equals(indexName))
        return (Index) this.getOracleIndexManager()
            .getVertexAutoIndexer();
      else if (this.getOracleIndexManager().existVertexIndex(indexName)) {
        ms_log.debug("getIndex: vertex index exists, get from index manager");
        return this.getOracleIndexManager().getVertexIndex(indexName, false); 
      } 
      else if (this.getOracleIndexManager().existEdgeIndex(indexName)) {
        ms_log.debug("getIndex: index does not support vertex class");
        throw ExceptionFactory.indexDoesNotSupportClass(indexName, indexClass);
      }
      ms_log.debug("getIndex: vertex index does not exists, return null");
      return null;
    } 
    else if (Edge.class.isAssignableFrom(indexClass)) {
      ms_log.debug("getIndex: indexClass is assignable from edge");
      if (this.getOracleIndexManager().getEdgeAutoIndexName().equals(indexName))
        return (Index) this.getOracleIndexManager()
            .getEdgeAutoIndexer();
      else if (this.getOracleIndexManager().existEdgeIndex(indexName)) {
        ms_log.debug("getIndex: edge index exists, get from index manager");
        return this.getOracleIndexManager().getEdgeIndex(indexName, false);
      } else if (this.getOracleIndexManager().existVertexIndex(indexName)) {
        ms_log.debug("getIndex: index does not support edge class");
        throw ExceptionFactory.indexDoesNotSupportClass(indexName, indexClass);
      }
      ms_log.debug("getIndex: edge index does not exists, return null");
      return null;
    }
    else {
      throw ExceptionFactory.classIsNotIndexable(indexClass);
    }
  }

  @Override
  public final Iterable<Index<? extends Element>> getIndices() {
    ms_log.debug("getIndices: executed");
    return this.getOracleIndexManager().getIndices();
  }

  public final void dropAllIndices() {
    ms_log.debug("dropIndices: executed");
    this.getOracleIndexManager().dropAllIndices() ;
  }

  public final void dropAllManualIndices() {
    ms_log.debug("dropAllManualIndices: executed");
    this.getOracleIndexManager().dropAllManualIndices() ;
  }

  public final void dropAllAutoIndices() {
    ms_log.debug("dropAllAutoIndices: executed");
    this.getOracleIndexManager().dropAllAutoIndices() ;
  }

  /**
   * Rejects a null key, refreshes the index cache, and turns the matching auto indexer on if it is
   * off, which is a lasting side effect. It then starts indexing the key only when the auto
   * indexer does not already hold it, so repeating the call for the same key changes nothing. The
   * given parameters are passed to the auto indexer lookup.
   */
  @Override
  public final <T extends Element> void createKeyIndex(String key,
      Class<T> elementClass, Parameter... parameters) {
    if (key == null)
      throw new OraclePropertyGraphException(MSG_IDX_KEY_NOT_NULL.toString());
    ms_log.debug("createKeyIndex: refresh indices cache before starting");
    this.getOracleIndexManager().refreshAllIndicesCache();
    if (Vertex.class.isAssignableFrom(elementClass)) {
      ms_log.debug("createKeyIndex: element class is vertex, get vertex auto indexer");
      if (!this.getOracleIndexManager().isVertexAutoIndexerEnabled()) {
        ms_log.debug("createKeyIndex: vertex auto index is not enabled, enable it");
        this.getOracleIndexManager().enableVertexAutoIndexer();
      }
      if (!this.getOracleIndexManager()
          .getVertexAutoIndexer(parameters).containsIndexedKey(key)) {
        if (ms_bDebug)
          ms_log.debug("createKeyIndex: add key \""+key+"\" to vertex auto index");
        this.getOracleIndexManager()
            .startAutoIndexingProperty(key, elementClass);
      }
      else if (ms_bDebug)
        ms_log.debug("createKeyIndex: key \""+key+"\" already indexed in " , "vertex auto index");

    } else if (Edge.class.isAssignableFrom(elementClass)) {
      ms_log.debug("createKeyIndex: element class is edge, get edge auto indexer");
      if (!this.getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
        ms_log.debug("createKeyIndex: edge auto index is not enabled, enable it");
        this.getOracleIndexManager().enableEdgeAutoIndexer();
      }
      if (!this.getOracleIndexManager()
          .getEdgeAutoIndexer(parameters).containsIndexedKey(key)) {
        if (ms_bDebug)
          ms_log.debug("createKeyIndex: add key \"",key+"\" to edge auto index");
        this.getOracleIndexManager()
            .startAutoIndexingProperty(key, elementClass);
      }
      else if (ms_bDebug)
        ms_log.debug("createKeyIndex: key \"" + key + "\" already indexed in ","edge auto index");

    } else {
      throw ExceptionFactory.classIsNotIndexable(elementClass);
    }
  }
  
  /**
   * Uses the graph's current default index parameters, creating them on first use.
   */
  public final <T extends Element> void createKeyIndex(final String[] keys, final Class<T> elementClass) {
    createKeyIndex(keys, elementClass, getDefaultIndexParameters().getParameters());
  }

  /**
   * A null or empty key array is rejected. Otherwise the previous default parameters are saved,
   * and parameters built from the arguments serve as the graph default while the auto indexer is
   * enabled and checked. The saved default is put back at the end.
   */
  public final <T extends Element> void createKeyIndex(final String[] keys, final Class<T> elementClass, Parameter... parameters) {
    OracleIndexParameters tmpParams;

    if (keys != null && keys.length > 0) {
      tmpParams = getDefaultIndexParameters() ;
      // tmpParams is never null here, because getDefaultIndexParameters creates a default on first
      // use.
      setDefaultIndexParameters(new OracleIndexParameters(parameters));     
      
      ms_log.debug("createKeyIndex: refresh indices cache before starting");
      this.getOracleIndexManager().refreshAllIndicesCache();
      if (Vertex.class.isAssignableFrom(elementClass)) {
        ms_log.debug("createKeyIndex: element class is vertex, get vertex auto indexer");
        if (!this.getOracleIndexManager().isVertexAutoIndexerEnabled()) {
          ms_log.debug("createKeyIndex: vertex auto index is not enabled, enable it");
          this.getOracleIndexManager().enableVertexAutoIndexer();
        }
        // All keys are re-sent together as soon as one is missing. For example, with keys
        // {"name","age"}, where only name is indexed, both are passed to
        // startAutoIndexingProperties. When every key is already indexed, nothing is started.
        boolean bAlreadyIndexed = true;
        for (int i = 0; i < keys.length; i++) {
          String key = keys[i];
          if (!this.getOracleIndexManager().getVertexAutoIndexer().containsIndexedKey(key)) {
            if (ms_bDebug)
              ms_log.debug("createKeyIndex: key \""+key, "\" not indexed, add to vertex auto index");
            bAlreadyIndexed = false;
            break;
          } 
        }
        if (!bAlreadyIndexed) {
          if (ms_bDebug)
            ms_log.debug("createKeyIndex: reindex keys to vertex auto index");
          this.getOracleIndexManager().startAutoIndexingProperties(keys, elementClass);
        }

      } else if (Edge.class.isAssignableFrom(elementClass)) {
        ms_log.debug("createKeyIndex: element class is edge, get edge auto indexer");
        if (!this.getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
          ms_log.debug("createKeyIndex: edge auto index is not enabled, enable it");
          this.getOracleIndexManager().enableEdgeAutoIndexer();
        }
        // Same rule as the vertex branch: one unindexed key is enough to send the whole array for
        // the edge auto index.
        boolean bAlreadyIndexed = true;
        for (int i = 0; i < keys.length; i++) {
          String key = keys[i];
          if (!this.getOracleIndexManager().getEdgeAutoIndexer().containsIndexedKey(key)) {
            if (ms_bDebug)
              ms_log.debug("createKeyIndex: key \""+key+"\" not indexed, ", "add to vertex auto index");
            bAlreadyIndexed = false;
            break;
          } 
        }
        if (!bAlreadyIndexed) {
          if (ms_bDebug)
            ms_log.debug("createKeyIndex: reindex keys to edge auto index");
          this.getOracleIndexManager().startAutoIndexingProperties(keys, elementClass);
        }
      } else {
        throw ExceptionFactory.classIsNotIndexable(elementClass);
      }  
      // Puts back the default saved at the start of the call.
      setDefaultIndexParameters(tmpParams);
    }
    else {
      throw new OraclePropertyGraphException(MSG_IDX_KEYS_NOT_NULL.toString());
    }
  }

  /**
   * Rejects a null key and refreshes the index cache. When the matching auto indexer is disabled,
   * the call returns quietly without error. Dropping a key never disables the auto indexer itself.
   */
  @Override
  public final <T extends Element> void dropKeyIndex(String key,
      Class<T> elementClass) {
    if (key == null)
      throw new OraclePropertyGraphException(MSG_IDX_KEY_NOT_NULL.toString());
    ms_log.debug("dropKeyIndex: refresh indices cache before starting");
    this.getOracleIndexManager().refreshAllIndicesCache();
    if (Vertex.class.isAssignableFrom(elementClass)) {
      ms_log.debug("dropKeyIndex: element class is vertex, get vertex auto indexer");
      if (!this.getOracleIndexManager().isVertexAutoIndexerEnabled()) {
        ms_log.debug("dropKeyIndex: vertex auto index is not enabled, do nothing");
        return;
      }
      ms_log.debug("dropKeyIndex: remove key from vertex auto index");
      this.getOracleIndexManager().stopAutoIndexingProperty(key, elementClass); 
    } else if (Edge.class.isAssignableFrom(elementClass)) {
      ms_log.debug("dropKeyIndex: element class is edge, get edge auto indexer");
      if (!this.getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
        ms_log.debug("dropKeyIndex: edge auto index is not enabled, do nothing");
        return;
      }
      ms_log.debug("dropKeyIndex: remove key from edge auto index");
      this.getOracleIndexManager().stopAutoIndexingProperty(key, elementClass); 
    } else {
      ms_log.debug("dropKeyIndex: element class is not indexable");
      throw ExceptionFactory.classIsNotIndexable(elementClass);
    }
  }

  public final <T extends Element> void dropKeyIndex(String[] keys, final Class<T> elementClass) {
    // Uses the graph's current default index parameters, creating them on first use.
    this.dropKeyIndex(keys, elementClass, getDefaultIndexParameters().getParameters());
  }

  /**
   * Same save and restore of default parameters as the array form of createKeyIndex. Both early
   * returns for a disabled auto indexer restore the saved default before leaving. A null or empty
   * key array is rejected.
   */
  public final <T extends Element> void dropKeyIndex(String[] keys, final Class<T> elementClass, Parameter... parameters) {
    OracleIndexParameters tmpParams;

    if (keys != null && keys.length > 0) {
      tmpParams = getDefaultIndexParameters();
      setDefaultIndexParameters(new OracleIndexParameters(parameters));  
      ms_log.debug("dropKeyIndex: refresh indices cache before starting");
      this.getOracleIndexManager().refreshAllIndicesCache();
      if (Vertex.class.isAssignableFrom(elementClass)) {
        ms_log.debug("dropKeyIndex: element class is vertex, get vertex auto indexer");
        if (!this.getOracleIndexManager().isVertexAutoIndexerEnabled()) {
          ms_log.debug("dropKeyIndex: vertex auto index is not enabled, do nothing");
          setDefaultIndexParameters(tmpParams);
          return;
        }
        ms_log.debug("dropKeyIndex: remove keys from vertex auto index");
        this.getOracleIndexManager().stopAutoIndexingProperties(keys, elementClass); 
      } else if (Edge.class.isAssignableFrom(elementClass)) {
        ms_log.debug("dropKeyIndex: element class is edge, get edge auto indexer");
        if (!this.getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
          ms_log.debug("dropKeyIndex: edge auto index is not enabled, do nothing");
          setDefaultIndexParameters(tmpParams);
          return;
        }
        ms_log.debug("dropKeyIndex: remove keys from edge auto index");
        this.getOracleIndexManager().stopAutoIndexingProperties(keys, elementClass); 
      } else {
        ms_log.debug("dropKeyIndex: element class is not indexable");
        throw ExceptionFactory.classIsNotIndexable(elementClass);
      }  
      setDefaultIndexParameters(tmpParams);  
    }
    else {
      throw new OraclePropertyGraphException(MSG_IDX_KEYS_NOT_NULL.toString());
    }
  }

  /**
   * Refreshes the index cache, then returns the keys held by the matching auto indexer, or the
   * immutable Collections.EMPTY_SET when that indexer is disabled, so callers must not add to the
   * result.
   */
  @Override
  public final <T extends Element> Set<String> getIndexedKeys(
      Class<T> elementClass) {
    ms_log.debug("getIndexedKeys: refresh indices cache before starting");
    this.getOracleIndexManager().refreshAllIndicesCache();
    if (Vertex.class.isAssignableFrom(elementClass)) {
      ms_log.debug("getIndexedKeys: element class is assignable from Vertex");
      if (!this.getOracleIndexManager().isVertexAutoIndexerEnabled()) {
        if (ms_bDebug)
          ms_log.debug("getIndexedKeys: vertex auto index is not enabled, " , "return empty set");
        return Collections.EMPTY_SET;
      }
      ms_log.debug("getIndexedKeys: get indexed keys from auto index");
      return this.getOracleIndexManager().getVertexAutoIndexer()
          .getIndexedKeys();
    } else if (Edge.class.isAssignableFrom(elementClass)) {
      ms_log.debug("getIndexedKeys: element class is assignable from edgex");
      if (!this.getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
        if (ms_bDebug)
          ms_log.debug("getIndexedKeys: edge auto index is not enabled, " , "return empty set");
        return Collections.EMPTY_SET;
      }
      ms_log.debug("getIndexedKeys: get indexed keys from auto index");
      return this.getOracleIndexManager().getEdgeAutoIndexer()
          .getIndexedKeys();
    } else {
      throw ExceptionFactory.classIsNotIndexable(elementClass);
    }
  }

  /**
   * Both callbacks start null. They are picked up by each getVertices or getEdges overload that
   * takes no callback argument.
   */
  private VertexFilterCallback m_vfc = null;
  private EdgeFilterCallback m_efc = null;

  public final VertexFilterCallback getVertexFilterCallback() {
    return m_vfc;
  }

  public final EdgeFilterCallback getEdgeFilterCallback() {
    return m_efc;
  }

  public final void setVertexFilterCallback(VertexFilterCallback vfc) {
    m_vfc = vfc;
  }

  public final void setEdgeFilterCallback(EdgeFilterCallback efc) {
    m_efc = efc;
  }

  /**
   * Both defaults start null, and the overloads that take no flag pass that value through to the
   * abstract methods.
   */
  private OptimizationFlag m_vof = null;
  private OptimizationFlag m_eof = null;


  public final OptimizationFlag getDefaultVertexOptFlag() {
    return m_vof;
  }

  public final OptimizationFlag getDefaultEdgeOptFlag() {
    return m_eof;
  }

  /**
   * Flags that mention edge ids are refused for vertices, while null, DO_NOT_CREATE_OBJECT and
   * JUST_VERTEX_ID are accepted. The equals call is made on the constant, so null is allowed and
   * clears the default.
   */
  public final void setDefaultVertexOptFlag( OptimizationFlag vof) {
    if (OptimizationFlag.JUST_EDGE_ID.equals(vof) ||
        OptimizationFlag.JUST_LABEL_EDGE_ID.equals(vof) ||
        OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(vof) ||
        OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(vof)) {
      Message msg = new Message("ERR_OPT_FLAG_VERT_INVALID", vof);
      throw new OraclePropertyGraphException(msg.toString());
    }
    m_vof = vof;
  }

  /**
   * Only the vertex-only flag is refused for edges; null clears the default.
   */
  public final void setDefaultEdgeOptFlag( OptimizationFlag eof) {
    if (OptimizationFlag.JUST_VERTEX_ID.equals(eof)) {
      Message msg = new Message("ERR_OPT_FLAG_EDGE_INVALID", eof);
      throw new OraclePropertyGraphException(msg.toString());
    }
    m_eof = eof;
  }

  /**
   * Counts vertices first, and because && short-circuits, edges are counted only when there are no
   * vertices; both counts use the metadata DOP.
   */
  public final boolean isEmpty() throws IOException {
    return countVertices() == 0
        && countEdges() == 0;
  }

  /**
   * Turns a stored string back into a value of the type given by its TYPE_DT_* code. For example,
   * TYPE_DT_INTEGER with "42" gives Integer 42, and "4x" throws NumberFormatException. A code with
   * no branch ends in OraclePropertyGraphException ERR_TYPE_ID_NOT_RECO.
   */
  public final Object decodeObject(int iType, String szVal)
      throws OraclePropertyGraphException, NumberFormatException,
      ParseException, IOException {
    try {
      if (iType == TYPE_DT_INTEGER) {
        return Integer.parseInt(szVal);
      } else if (iType == TYPE_DT_STRING) {
        return szVal;
      } else if (iType == TYPE_DT_FLOAT) {
        return Float.parseFloat(szVal);
      } else if (iType == TYPE_DT_DOUBLE) {
        return Double.parseDouble(szVal);
      } else if (iType == TYPE_DT_DOUBLE) {
        return Double.parseDouble(szVal);
      } else if (iType == TYPE_DT_LONG) {
        return Long.parseLong(szVal);
      } else if (iType == TYPE_DT_SHORT) {
        return Short.parseShort(szVal);
      } else if (iType == TYPE_DT_CHAR) {
        // Takes only the first character, so "ab" gives 'a', and an empty string throws
        // StringIndexOutOfBoundsException.
        return szVal.charAt(0);
      } else if (iType == TYPE_DT_BYTE) {
        return Byte.parseByte(szVal);
      } else if (iType == TYPE_DT_BOOL) {
        // Only the exact text "Y" means true; "N", "y", "true" and null all give Boolean.FALSE.
        return "Y".equals(szVal) ? Boolean.TRUE : Boolean.FALSE;
      } else if (iType == TYPE_DT_DATE) {
        // Parses with the instance's shared m_sdf and its ISO-like pattern, so text in another
        // layout throws ParseException.
        return m_sdf.parse(szVal);
      } else if (iType == TYPE_DT_SPATIAL) {
        return SimpleSpatialDataWrapper.getInstance(szVal);
      } else if (iType == TYPE_DT_JSON) {
        return SimpleJsonDataWrapper.getInstance(szVal);
      } else if (iType == TYPE_DT_URI) {
        return SimpleRdfDataWrapper.getInstance(szVal);
      } else if (iType == TYPE_DT_SERI) {
        // Goes through strToSerializable, so the class must match the configured deserialization
        // patterns.
        return strToSerializable(szVal);
      }
    } catch (OraclePropertyGraphException ex) {
      throw ex;
    } catch (NumberFormatException ex) {
      throw ex;
    } catch (ParseException ex) {
      throw ex;
    } catch (IOException ex) {
      throw ex;
    }

    Message msg = new Message("ERR_TYPE_ID_NOT_RECO", Integer.valueOf(iType));
    throw new OraclePropertyGraphException(msg.toString());

  }

  // SimpleDateFormat is not thread safe
  public final SimpleDateFormat getSimpleDateFormat() {
    return m_sdf;
  }

  // not thread safe
  // this format is partially according to the ISO dateTime format
  private final SimpleDateFormat m_sdf = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  @Override
  public final Iterable<Vertex> getVertices(String key, Object value) {
    // The wildcard setting is read from ParametersBase on every call.
    return getVertices(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  public final Iterable<Vertex> getVertices(String key, Object value, boolean useWildCards) {
    // Text-search syntax is used exactly when the key is covered by the vertex auto index.
    return getVertices(key, value, useWildCards, isVertexAutoIndexEnabled(key));
  }

  /**
   * True only when the vertex auto indexer is enabled, the manager returns an instance, and that
   * instance lists the key.
   */
  public final boolean isVertexAutoIndexEnabled(String key) {
    OracleAutoIndex<Vertex> autoIndex;
    if (getOracleIndexManager().isVertexAutoIndexerEnabled()) {
      if ((autoIndex = getOracleIndexManager().getVertexAutoIndexer()) != null && autoIndex.containsIndexedKey(key))
        return true;
    }
    return false;
  }

  /**
   * Needs a vertex auto index of the Solr or Lucene kind, otherwise it throws
   * OraclePropertyGraphException. The query string is handed unchanged to the index.
   */
  public final Iterable<Vertex> getVerticesUsingTextSearch(String query) {
    OracleAutoIndex<Vertex> autoIndex;

    autoIndex = getOracleIndexManager().getVertexAutoIndexer();
    if (autoIndex == null) 
       throw new OraclePropertyGraphException(MSG_V_AUTO_IDX_NOT_EXIST.toString());
    if (!(autoIndex instanceof oracle.pg.text.solr.SolrIndex) &&
        !(autoIndex instanceof oracle.pg.text.lucene.LuceneIndex))
      throw new OraclePropertyGraphException(MSG_V_AUTO_IDX_MUST_SOLR_OR_LUCENE.toString());

    return autoIndex.get(query);
  }

  /**
   * Edge counterpart of getVerticesUsingTextSearch, with the same two checks before the query is
   * run.
   */
  public final Iterable<Edge> getEdgesUsingTextSearch(String query) {
    OracleAutoIndex<Edge> autoIndex;

    autoIndex = getOracleIndexManager().getEdgeAutoIndexer();
    if (autoIndex == null) 
       throw new OraclePropertyGraphException(MSG_E_AUTO_IDX_NOT_EXIST.toString());
    if (!(autoIndex instanceof oracle.pg.text.solr.SolrIndex) &&
        !(autoIndex instanceof oracle.pg.text.lucene.LuceneIndex))
      throw new OraclePropertyGraphException(MSG_E_AUTO_IDX_MUST_SOLR_OR_LUCENE.toString());

    return autoIndex.get(query);
  }

  public final Iterable<Vertex> getVertices(String key, Object value, Class dtClass, boolean acceptWildcard) {
    // As in the two-argument form, text-search syntax follows whether the key is auto-indexed for
    // vertices.
    return getVertices(key, value, dtClass, acceptWildcard, isVertexAutoIndexEnabled(key));
  }

  /**
   * Non-final hook that chooses the datatype class used when searching a text index for a value.
   */
  public Class getDatatypeClassFromValueObjForTextIndex(Object value) {
    return OracleIndexUtils.getDatatypeClass(value);
  }

  /**
   * Derives the datatype class from the value, with one exception. When that class is a String
   * type and wildcards are allowed, the class is dropped to null so that every stored type is
   * tried. For example, "12*" with wildcards searches all types, while the same value without
   * wildcards searches only strings. A null value passes null for both value and class.
   */
  public final Iterable<Vertex> getVertices(String key, Object value, boolean acceptWildcard, boolean useLuceneSyntax) {
    Class dtClass;

    if (value != null) {
      dtClass = getDatatypeClassFromValueObjForTextIndex(value);

      if (ms_bDebug) {
        ms_log.debug("getVertices: dtClass ", dtClass);
        ms_log.debug("getVertices: val ", value);
        ms_log.debug("getVertices: val class ", value.getClass());
      }

      if (dtClass != null && String.class.isAssignableFrom(dtClass) && acceptWildcard) {
        ms_log.debug("getVertices: using a string value with no data type specified and wildcards, try all data types");
        dtClass = null;
      }
      return getVertices(key, value, dtClass, acceptWildcard, useLuceneSyntax);
    }
    else {
      return getVertices(key, null, null, acceptWildcard, useLuceneSyntax);
    }
  }

  public abstract Iterable<Vertex> getVertices(String key, Object value, Class dtClass, boolean acceptWildcard, boolean useLuceneSyntax);

  @Override
  public final Iterable<Edge> getEdges(String key, Object value) {
    // Uses the global wildcard setting read from ParametersBase on each call.
    return getEdges(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  public final Iterable<Edge> getEdges(String key, Object value, boolean useWildCard) {
    return getEdges(key, value, useWildCard, isEdgeAutoIndexEnabled(key));
  }

  /**
   * True only when the edge auto indexer is enabled, exists, and lists the key.
   */
  public final boolean isEdgeAutoIndexEnabled(String key) {
    OracleAutoIndex<Edge> autoIndex;
    if (getOracleIndexManager().isEdgeAutoIndexerEnabled()) {
      if ((autoIndex = getOracleIndexManager().getEdgeAutoIndexer()) != null && autoIndex.containsIndexedKey(key))
        return true;
    }
    return false;
  }

  public final  Iterable<Edge> getEdges(String key, Object value, Class dtClass, boolean acceptWildcard) {
    return getEdges(key, value, dtClass, acceptWildcard, isEdgeAutoIndexEnabled(key));
  }

  /**
   * Same datatype rule as the matching getVertices: a String value with wildcards allowed drops
   * the class to null so every stored type is tried.
   */
  public final Iterable<Edge> getEdges(String key, Object value, boolean acceptWildcard, boolean useLuceneSyntax) {
    Class dtClass;

    if (value != null) {
      dtClass = getDatatypeClassFromValueObjForTextIndex(value);

      if (ms_bDebug) {
        ms_log.debug("getEdges: dtClass ", dtClass);
        ms_log.debug("getEdges: val ", value);
        ms_log.debug("getEdges: val class ", value.getClass());
      }

      if (dtClass != null && String.class.isAssignableFrom(dtClass) && acceptWildcard) {
        ms_log.debug("getEdges: using a string value with no data type specified and wildcards, try all data types");
        dtClass = null;
      }
      return getEdges(key, value, dtClass, acceptWildcard, useLuceneSyntax);
    }
    else {
      return getEdges(key, null, null, acceptWildcard, useLuceneSyntax);
    }
  }

  public abstract Iterable<Edge> getEdges(String key, Object value, Class dtClass, boolean acceptWildcard, boolean useLuceneSyntax);

  /**
   * Defaults to 30. The setter keeps the old value for any non-positive input and only logs an
   * error, so setBatchSize(0) leaves the size at 30.
   */
  private int m_iBatchSize = 30;

  public int getBatchSize() {
    return m_iBatchSize;
  }

  public void setBatchSize(int batchsize) {
    if (batchsize > 0)
      m_iBatchSize = batchsize;
    else
      ms_log.error("setBatchSize: batch size can not be smaller than 0");
  }

  @Override
  public abstract Edge addEdge(Object id, Vertex outVertex, Vertex inVertex, String label);

  @Override
  public abstract Vertex addVertex(Object id);


  /**
   * For example, id 42 gives "T42", while a null id gives "E" followed by a random UUID, so each
   * null-id call yields a fresh label.
   */
  protected static final String getEdgeInternalLabel(Object id) {
    StringBuilder sb = new StringBuilder();
    if (id == null)
      // when id is null, the returned string starts with E 
      sb.append("E").append(UUID.randomUUID());
    else
      // when id is not null, the returned string starts with T
      sb.append("T").append(id.toString());

    return sb.toString();
  }

  /**
   * For example, id 42 gives "S42", while a null id gives "V" followed by a random UUID.
   */
  protected static final String getVertexInternalLabel(Object id) {
    StringBuilder sb = new StringBuilder();

    if (id == null)
      // when id is null, the returned string starts with V
      sb.append("V").append(UUID.randomUUID());
    else
      // when id is not null, the returned string starts with S 
      sb.append("S").append(id.toString());

    return sb.toString();
  }

  /**
   * A Long is returned as is, and anything else is parsed from its toString text. For example,
   * "17" and Integer 5 give 17L and 5L, while "abc" or Double 1.5 throw NumberFormatException. A
   * null id throws the shared ms_nfe instance.
   */
  protected static final Long getObjectIdIfLongType(Object id) throws NumberFormatException {
    if (id == null)
      throw ms_nfe;

    if (id instanceof Long)
      return (Long) id;
    else
      return Long.valueOf(id.toString());
  }

  @Override
  public abstract Edge getEdge(Object id);

  @Override
  public abstract Vertex getVertex(Object id);

  @Override
  public abstract void removeEdge(Edge edge);

  /**
   * Only logs; calling it starts nothing.
   */
  public final void startTransaction() {
    ms_log.debug("startTransaction: start");
  }

  @Override
  public void rollback() {
    // Non-final, so subclasses may override it; here it only logs.
    ms_log.debug("rollback: start. no op ");
  }

  /**
   * Delegates straight to the index manager's commitIndices.
   */
  public final void commitIndices() {
    ms_log.debug("commitIndices: commit indices");
    this.getOracleIndexManager().commitIndices();
  }

  /**
   * Only SUCCESS leads to commit(). FAILURE or a null conclusion is just logged, and rollback is
   * not called. Any exception from commit is wrapped in OraclePropertyGraphException.
   */
  @Override
  public void stopTransaction(TransactionalGraph.Conclusion conclusion) {
    // stop a transaction for the data of the Graph
    if(ms_bDebug) {
      if(conclusion == null) {
        ms_log.debug("stopTransaction: start with NULL conclusion ");
      }
      else {
        ms_log.debug("stopTransaction: start with conclusion ",conclusion.toString());
      }
    }

    try {
      if (TransactionalGraph.Conclusion.SUCCESS.equals(conclusion)) {
        ms_log.debug("stopTransaction: Success, flush updates");
        commit();
        if(ms_bDebug) {         
          ms_log.debug("stopTransaction: commit");
          ms_log.debug("stopTransaction: _________________________");
        }

      }
      else {
        if (ms_bDebug)
          ms_log.debug("stopTransaction: transation failed with conclusion ",conclusion);
      }
    }
    catch (Exception sqle) {
      ms_log.debug("stopTransaction: Exception ", sqle);
      throw new OraclePropertyGraphException(sqle);
    }
  }


  /**
   * Defaults to 100. Unlike setBatchSize, the setter throws IllegalArgumentException for zero or
   * negative sizes instead of keeping the old value.
   */
  private int m_iVecQueueSize = 100; 

  public final void setQueueSize(int size) {
    if (size <= 0)
      throw new IllegalArgumentException( "setQueueSize: size cannot be zero or negative" );
    m_iVecQueueSize = size; 
  }


  public final int getQueueSize() {
    return m_iVecQueueSize;
  }
  
  /**
   * Returns the generic Blueprints DefaultGraphQuery, which checks its conditions against elements
   * read through this graph's getVertices and getEdges methods.
   */
  @Override
  public final GraphQuery query() {
    ms_log.debug("query: start ");
    return new DefaultGraphQuery(this);

  }
  
  /**
   * Counters read and reset through the accessors below; this class only initialises them.
   */
  protected long m_lTimeSpentInRefreshIndices = 0 ;
  protected long m_lCountRefreshIndicesCall = 0 ;
  /**
   * Defaults to false until setSolrJavaBinFormat is called.
   */
  private boolean m_bSolrJavaBinFormat;

  public long getTimeSpentOnRefreshIndices() {return m_lTimeSpentInRefreshIndices; }
  public long getNumRefreshIndicesCall() {return m_lCountRefreshIndicesCall; }
  public void resetTimeSpentOnRefreshIndices() { m_lTimeSpentInRefreshIndices = 0; }
  public void resetNumRefreshIndicesCall() { m_lCountRefreshIndicesCall = 0;}


  public boolean useSolrJavaBinFormat() {
    return  m_bSolrJavaBinFormat;
  }
  
  public void setSolrJavaBinFormat(boolean bSolrJavaBinFormat) {
    m_bSolrJavaBinFormat = bSolrJavaBinFormat;
  }

  public boolean isTransientPropertyGraphInstance() {
    return m_bTransientGraph;
  }
  
  /**
   * Defaults to false; read and written only through the two accessors around it.
   */
  protected boolean m_bTransientGraph = false;

  public void setTransientPropertyGraphInstance( boolean flag) {
    m_bTransientGraph = flag;
  }

  static {
    // Ranks start at 1 and rise with width, Byte 1 through Double 6; getCombinedType keeps the
    // higher rank.
    int idx = 1;
    numericTypeOrder.put(Byte.class, idx++);
    numericTypeOrder.put(Short.class, idx++);
    numericTypeOrder.put(Integer.class, idx++);
    numericTypeOrder.put(Long.class, idx++);
    numericTypeOrder.put(Float.class, idx++);
    numericTypeOrder.put(Double.class, idx++);
  }

  public abstract void clearCache();

  /**
   * Delegates to the Blueprints shutdown, so using the graph in try-with-resources shuts it down
   * on exit.
   */
  public void close() {

    this.shutdown();

  }

  /**
   * Returns m_bShutdownCalled, which this class sets only to its initial false.
   */
  public boolean isShutdown() {
    return m_bShutdownCalled;
  }

  public boolean isDisposed() {
    return m_bDisposed;
  }

  /**
   * TinkerPop 3 entry point. It checks that keyValues pairs up legally and takes the T.id value,
   * or null, and the T.label value, defaulting to "vertex". It creates the vertex through the
   * Blueprints addVertex, sets the label, and then attaches the remaining pairs as properties. For
   * example, (T.id, 1L, T.label, "person", "name", "x") makes a person vertex with property name.
   */
  public org.apache.tinkerpop.gremlin.structure.Vertex addVertex(  Object... keyValues  ) { 
    
    ElementHelper.legalPropertyKeyValueArray(keyValues);
    
    Object idValue = ElementHelper.getIdValue(keyValues).orElse(null);
    
    if (ms_bDebug)
      ms_log.debug("addVertex(Object...): started with id, " , idValue);
    
    String label = (String)ElementHelper.getLabelValue(keyValues).orElse("vertex"); 
    
    if (ms_bDebug)
      ms_log.debug("addVertex(Object...): using label, ", label);
    
    // The cast assumes every vertex this graph creates is an OracleVertexBase.
    OracleVertexBase vertex = (OracleVertexBase)this.addVertex(idValue);   
    vertex.setLabel(label);
    ElementHelper.attachProperties(vertex, keyValues);
    
    return vertex;
  }
  
  /**
   * Creates the vertex with a null id, so the implementation picks the id, then sets only the
   * label.
   */
  public org.apache.tinkerpop.gremlin.structure.Vertex addVertex( String label) {
    
    if (ms_bDebug)
      ms_log.debug("addVertex(label): start with null id using label, " , label);
    
    OracleVertexBase vertex = (OracleVertexBase)this.addVertex((Object)null);
    vertex.setLabel(label);
    
    return vertex;
  }
  
  /**
   * Graph computers are not available; both compute forms throw UnsupportedOperationException.
   */
  public GraphComputer compute() throws IllegalArgumentException {
    throw new UnsupportedOperationException();
  }
  public <C extends GraphComputer> C  compute( Class<C> graphComputerClass ) throws IllegalArgumentException {
    throw new UnsupportedOperationException();
  }

  /**
   * Builds the traversal source reflectively, which needs a public constructor taking a TinkerPop
   * Graph. Any failure, such as a missing constructor or an exception inside it, becomes an
   * IllegalStateException that keeps the cause.
   */
  public <C extends TraversalSource> C  traversal( Class<C> traversalSourceClass ) {
    try {
      return traversalSourceClass.getConstructor(org.apache.tinkerpop.gremlin.structure.Graph.class).newInstance(this);
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  
  public Configuration configuration()  {
    throw new UnsupportedOperationException();
  }

  /**
   * Default TinkerPop 3 traversal source bound to this graph.
   */
  public GraphTraversalSource traversal()  {
    return new GraphTraversalSource(this);
  }

  public Transaction tx()  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Binds the supplied builder to this graph before creating the Io instance.
   */
  public <I extends Io> I io(Io.Builder<I> builder) {
    return (I) builder.graph(this).create();
  }
  
  /**
   * Unlike tx and configuration, which throw UnsupportedOperationException, graph variables fail
   * with OraclePropertyGraphException.
   */
  public  Variables  variables()  {
    throw  new  OraclePropertyGraphException("not supported");
  }

  /**
   * With no arguments, returns every vertex. Otherwise validateMixedElementIds rejects a mix of
   * Vertex objects and plain ids, so testing the first argument is enough to tell which kind was
   * given. Vertex objects are reduced to their ids. Ids are fetched with getVerticesByIds at the
   * default DOP and wrapped in the TinkerPop 3 iterator adapter.
   */
  public Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices( Object... vertexIds ) {
    if (vertexIds != null && vertexIds.length > 0) {
      ElementHelper.validateMixedElementIds(org.apache.tinkerpop.gremlin.structure.Vertex.class,vertexIds);
      
      if (vertexIds[0] instanceof org.apache.tinkerpop.gremlin.structure.Vertex) {
        ms_log.debug("vertices: input objects are Vertex object");
        Object[] ids = new Object[vertexIds.length];
        for (int idx = 0; idx < vertexIds.length; idx++) {
          ids[idx] = ((org.apache.tinkerpop.gremlin.structure.Vertex)vertexIds[idx]).id();
        }
        return new OracleTinkerpop30VertexIteratorImpl(this.getVerticesByIds(ids).iterator());
      }
      else {
        ms_log.debug("vertices: input objects are either String or Long object");
        return new OracleTinkerpop30VertexIteratorImpl(this.getVerticesByIds(vertexIds).iterator());
      }
    }
    else {
      ms_log.debug("vertices: input objects are null");
      return new OracleTinkerpop30VertexIteratorImpl(this.getVertices().iterator());
    }
    
  }

  /**
   * Mirrors vertices(): no arguments gives all edges, a mix of Edge objects and ids is rejected,
   * Edge objects are reduced to their ids, and the ids are fetched with getEdgesByIds at the
   * default DOP.
   */
  public Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edges( Object... edgeIds ) {
    if (edgeIds != null && edgeIds.length > 0) {
      ElementHelper.validateMixedElementIds(org.apache.tinkerpop.gremlin.structure.Edge.class,edgeIds);
      
      if (edgeIds[0] instanceof org.apache.tinkerpop.gremlin.structure.Edge) {
        ms_log.debug("edges: input objects are Edge object");
        Object[] ids = new Object[edgeIds.length];
        for (int idx = 0; idx < edgeIds.length; idx++) {
          ids[idx] = ((org.apache.tinkerpop.gremlin.structure.Edge)edgeIds[idx]).id();
        }
        return new OracleTinkerpop30EdgeIteratorImpl(this.getEdgesByIds(ids).iterator());
      }
      else {
        ms_log.debug("edges: input objects are either String or Long object");
        return new OracleTinkerpop30EdgeIteratorImpl(this.getEdgesByIds(edgeIds).iterator());
      }
    }
    else {
      ms_log.debug("edges: input objects are null");
      return new OracleTinkerpop30EdgeIteratorImpl(this.getEdges().iterator());
    }
  }

  /**
   * Typed convenience that forwards to the abstract Blueprints addEdge and casts the result back,
   * so implementations must return OracleEdgeBase instances.
   */
  public OracleEdgeBase addEdge(
      Object id,
      OracleVertexBase outVertex,
      OracleVertexBase inVertex, String label
      )  {
    Edge e =  this.addEdge(id, (Vertex)outVertex, (Vertex)inVertex,label);
    return  (OracleEdgeBase) e;
  }

  /**
   * Returns the instance given by OraclePropertyGraphTinker3FeaturesBase.getInstance rather than
   * building a features object per graph.
   */
  public org.apache.tinkerpop.gremlin.structure.Graph.Features  features()   {
    ms_log.debug("features: start");
    return OraclePropertyGraphTinker3FeaturesBase.getInstance();
  }

}

package oracle.pg.rdbms;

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
 * Implementation of Edge for Oracle Property Graph.
 * 
 */
public class OracleEdge extends OracleElement implements OracleEdgeBase,
		MesgConsts, Comparable {

	/**
	 * Class for logging debug and error messages.
	 */
	static SimpleLog ms_log = SimpleLog.getLog(OracleEdge.class);

	/**
	 * Cached once at class load, so a log level changed later is not seen by the methods that test
	 * this flag instead of calling isDebugEnabled.
	 */
	private static boolean ms_bDebug = ms_log.isDebugEnabled();

	// Edge label
	private String m_szEdgeLabel = null;

	// The OracleVertex objects related the edge.
	private OracleVertex m_vOut;
	/**
	 * Both vertex fields stay null for edges built from an ID or an ID and label alone, until
	 * such a partial edge is loaded by refresh.
	 */
	private OracleVertex m_vIn;

	// Defines the empty edge label to distinguish it from the NULL label
	static final String EMPTY_LBL = String.valueOf('\0');

	// default constructor without any arguments, for creating one empty edge
	// instance
	OracleEdge() {
	}

	/**
	 * Construct an OracleEdge instance using only the edge ID. This constructor
	 * is called when the edge label and vertices are not known yet.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param eid
	 *            The ID of this edge.
	 */
	OracleEdge(OraclePropertyGraph opg, Long eid) {
		// mark this object as a partial implementation because its associated
		// edge data is not available yet
		m_bPartial = true;
		// The label and both vertices stay null here; m_bPartial marks that they must be loaded
		// before they can be relied on.
		m_opg = opg;
		m_lID = eid;
	}

	/**
	 * Construct a lightweight and initialized OracleEdge instance. Does not
	 * fully hydrate it.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param eid
	 *            The ID of this edge.
	 * @param label
	 *            The label of this edge.
	 */
	OracleEdge(OraclePropertyGraph opg, Long eid, String label) {
		// mark this object as a partial implementation because its associated
		// edge data is not available yet
		m_bPartial = true;
		m_opg = opg;
		m_lID = eid;
		m_szEdgeLabel = label;
	}

	/**
	 * Construct an OracleEdge instance using edge ID, OracleVertex IN vertex,
	 * OUT vertex, as well as edge label.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param outVertex
	 *            The vertex from which the edge comes.
	 * @param inVertex
	 *            The vertex to which the edge goes.
	 * @param edgeLabel
	 *            The label of this edge.
	 * @param eid
	 *            The ID of this edge.
	 */
	OracleEdge(OraclePropertyGraph opg, OracleVertexBase outVertex,
			OracleVertexBase inVertex, String edgeLabel, Long eid) {
		m_opg = opg;
		m_lID = eid;
		m_szEdgeLabel = edgeLabel;
		m_vOut = (OracleVertex) outVertex;
		m_vIn = (OracleVertex) inVertex;
	}

	/**
	 * Leaves the label null, unlike the five-argument constructor; callers that need a label set
	 * it afterwards with setEdgeLabel.
	 */
	OracleEdge(OraclePropertyGraph opg, OracleVertexBase outVertex,
			OracleVertexBase inVertex, Long eid) {
		m_opg = opg;
		m_lID = eid;
		m_vOut = (OracleVertex) outVertex;
		m_vIn = (OracleVertex) inVertex;
	}

	@Override
	public int compareTo(Object o) {
		// Only the ID is compared, so two edges with the same ID but different labels or
		// properties compare as 0 even when equals returns false.
		if (o == null)
			throw new NullPointerException(MSG_ERR_INPUT_NOT_NULL.toString());
		// Throws ClassCastException for any argument that is not an OracleEdge, since the class
		// implements the raw Comparable.
		OracleEdge e = (OracleEdge) o;
		long lthis = this.m_lID;
		// getId returns a boxed value that is unboxed here; comparing with < and == on long avoids
		// the overflow that subtracting IDs would risk.
		long lthat = e.getId();
		if (lthis < lthat)
			return -1;
		if (lthis == lthat)
			return 0;
		else
			return 1;
	}

	/**
	 * Get a new instance of OracleEdge if there's no cached edge.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param eid
	 *            The ID of this edge.
	 * @return New instance of OracleEdge.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid) {
		return getInstance(opg, eid, true);
	}

	/**
	 * Get a new instance of OracleEdge if there's no cached edge.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param eid
	 *            The ID of this edge.
	 * @param bCreateIfAbsentFromCache
	 *            Whether to create a new instance or not, if not present in the
	 *            cache.
	 * @return New instance of OracleEdge.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid,
			boolean bCreateIfAbsentFromCache) {
		// By default, add the edge to cache
		return getInstance(opg, eid, bCreateIfAbsentFromCache, false);
	}

	/**
	 * Get a new instance of OracleEdge if there's no cached edge.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param eid
	 *            The ID of this edge.
	 * @param bCreateIfAbsentFromCache
	 *            Whether to create a new instance or not, if not present in the
	 *            cache.
	 * @param bSkipStoreToCache
	 *            True if edge cache should be skipped.
	 * @return New instance of OracleEdge.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid,
			boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("getInstance: start with only eid ", eid);
		}

		// try to fetch it from cache first
		EdgeCache ec = opg.getEdgeCache();
		// Like the label overload, ec is checked for null before calling get, so a graph without
		// an edge cache is tolerated.
		OracleEdge oe = (ec != null) ? (OracleEdge) ec.get(eid) : null;

		if (oe != null) {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("getInstance: fetched one edge from the cache");
			}
			// A cached edge is returned as is; it may still be partial if an earlier call created
			// it from an ID only.
			return oe;
		}

		// With bCreateIfAbsentFromCache false and a cache miss, null is returned, so callers must
		// check for null.
		if (bCreateIfAbsentFromCache) {
			// Construct a partial edge object which contains minimum information
			oe = new OracleEdge(opg, eid);

			if ((ec != null) && (!bSkipStoreToCache)) {
				if (ms_log.isDebugEnabled()) {
					ms_log.debug("getInstance: start a new edge and put into the cache");
				}

				// Storing the partial edge means later lookups by the same ID get this same
				// object, and hydrating it updates every holder.
				ec.put(oe);
			} else {
				if (ms_log.isDebugEnabled()) {
					ms_log.debug("getInstance: start a new edge. skip caching");
				}
			}
		} else {
			if (ms_log.isDebugEnabled()) {
				ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
			}
		}

		return oe;
	}

	/**
	 * Get a new instance of OracleEdge with the specified in vertex, out vertex,
	 * edge label and eid if there's no cached edge.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param outVertex
	 *            The vertex from which the edge comes.
	 * @param inVertex
	 *            The vertex to which the edge goes.
	 * @param edgeLabel
	 *            The label of this edge.
	 * @param eid
	 *            The ID of this edge.
	 * @return Instance of OracleEdge.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg,
			OracleVertexBase outVertex, OracleVertexBase inVertex,
			String edgeLabel, Long eid) {
		return getInstance(opg, outVertex, inVertex, edgeLabel, eid, true);
	}

	/**
	 * Get a instance of OracleEdge with the specified in vertex, out vertex,
	 * edge label and eid if there's no cached edge.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param outVertex
	 *            The vertex from which the edge comes.
	 * @param inVertex
	 *            The vertex to which the edge goes.
	 * @param edgeLabel
	 *            The label of this edge.
	 * @param eid
	 *            The ID of this edge.
	 * @param bCreateIfAbsentFromCache
	 *            Whether to create a new instance or not, if not present in the
	 *            cache.
	 * @return Instance of OracleEdge.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg,
			OracleVertexBase outVertex, OracleVertexBase inVertex,
			String edgeLabel, Long eid, boolean bCreateIfAbsentFromCache) {
		// By default, add the edge to the cache.
		return getInstance(opg, outVertex, inVertex, edgeLabel, eid,
				bCreateIfAbsentFromCache, false);
	}

	/**
	 * Get a edge instance of Edge from ID and edge label.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param eid
	 *            The ID of this edge.
	 * @param label
	 * @param bCreateIfAbsentFromCache
	 * @param bSkipStoreToCache
	 * @return The edge instance.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg, Long eid,
			String label, boolean bCreateIfAbsentFromCache,
			boolean bSkipStoreToCache) {
		if (ms_bDebug) {
			ms_log.debug("getInstance: start with only eid ", eid);
		}

		// try to fetch it from cache first
		EdgeCache ec = opg.getEdgeCache();
		OracleEdge oe = null;
		// The assignment inside the condition only runs when ec is non-null, so this overload
		// tolerates a graph without an edge cache.
		if ((ec != null) && ((oe = (OracleEdge) ec.get(eid)) != null)) {
			ms_log.debug("getInstance: fetched one edge from the cache");
			// The cached edge keeps its own label; the label argument is only used when a new edge
			// is created.
			return oe;
		}

		if (bCreateIfAbsentFromCache) {
			// Construct a partial edge object which contains minimum
			// information
			oe = new OracleEdge(opg, eid, label);

			if ((ec != null) && (!bSkipStoreToCache)) {
				ms_log.debug("getInstance: start a new edge and put into the cache");
				ec.put(oe);
			} else {
				ms_log.debug("getInstance: start a new edge. skip caching");
			}
		} else {
			ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
		}
		return oe;
	}

	/**
	 * Get a edge instance of Edge from ID, out vertex, in vertex.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param outVertex
	 *            The vertex from which the edge comes.
	 * @param inVertex
	 *            The vertex to which the edge goes.
	 * @param eid
	 *            The ID of this edge.
	 * @return The edge instance.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg,
			OracleVertexBase outVertex, OracleVertexBase inVertex,
			Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
		if (ms_bDebug) {
			ms_log.debug("getInstance: start with outVertex "
					+ outVertex.getId() + ", inVertex " + inVertex.getId()
					+ ", eid " + eid);
		}

		OracleEdge oe = null;

		// fetch edge from cache
		EdgeCache ec = opg.getEdgeCache();
		if (ec != null)
			oe = (OracleEdge) ec.get(eid);

		if (oe != null) {
			// if the edge exists in cache, use it
			ms_log.debug("getInstance: get edge from cache");
			// A cache hit overwrites the cached edge's vertices in place, so every other holder of
			// this cached object sees the new vertices too.
			oe.m_vOut = (OracleVertex) outVertex;
			oe.m_vIn = (OracleVertex) inVertex;
			return oe;
		}

		if (bCreateIfAbsentFromCache) {
			ms_log
					.debug("getInstance: create edge because it is absent from cache");
			// if the edge doesn't exist in cache, create new one and add it to
			// the cache
			oe = new OracleEdge(opg, outVertex, inVertex, eid);
			if (bSkipStoreToCache || ec == null)
				ms_log.debug("getInstance: skip store to cache");
			else {
				// ec is known to be non-null here, as on the read path above.
				ec.put(oe);
				ms_log.debug("getInstance: put it into cache");
			}
		} else
			ms_log
					.debug("getInstance: return NULL per bCreateIfAbsentFromCache");

		return oe;
	}

	/**
	 * Get instance of Edge. If the instance exists in cache, return that
	 * instance after updating the edge label, out vertex and in vertex.
	 * Otherwise return a new one.
	 * 
	 * @param opg
	 *            The Property Graph instance associated with the edge.
	 * @param outVertex
	 *            The vertex from which the edge comes.
	 * @param inVertex
	 *            The vertex to which the edge goes.
	 * @param edgeLabel
	 *            The label of this edge.
	 * @param eid
	 *            The ID of this edge.
	 * @return The edge instance.
	 */
	public static OracleEdge getInstance(OraclePropertyGraph opg,
			OracleVertexBase outVertex, OracleVertexBase inVertex,
			String edgeLabel, Long eid, boolean bCreateIfAbsentFromCache,
			boolean bSkipStoreToCache) {
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("getInstance: start with outVertex "
					+ outVertex.getId() + ", inVertex " + inVertex.getId()
					+ ", edgeLabel " + edgeLabel + ", eid " + eid);
		}

		EdgeCache ec = opg.getEdgeCache();

		// try to fetch it from cache.
		OracleEdge oe = (ec != null) ? (OracleEdge) ec.get(eid) : null;
		if (oe != null) {
			// The edge is in cache.
			oe.m_szEdgeLabel = edgeLabel;
			oe.m_vOut = (OracleVertex) outVertex;
			oe.m_vIn = (OracleVertex) inVertex;
			return oe;
		}

		if (bCreateIfAbsentFromCache) {
			oe = new OracleEdge(opg, outVertex, inVertex, edgeLabel, eid);
			if ((ec != null) && (!bSkipStoreToCache))
				ec.put(oe);
		} else {
			ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
		}

		return oe;
	}

	@Override
	public void setProperty(String key, Object value) {
		setProperty(key, value, false);
	}

	Message MSG_ERR_KEY_NOT_SET_TO = new Message("ERR_KEY_NOT_SET_TO",
			"StringFactory.LABEL");

	@Override
	public void setProperty(String key, Object value, boolean skipQueue) {
		// "label" is reserved as a property key because the label is kept in its own field; a null
		// key passes this check and goes on to setPropertyCommon.
		if (key != null && key.equals("label"))
			throw new IllegalArgumentException(MSG_ERR_KEY_NOT_SET_TO
					.toString());
		setPropertyCommon(key, value, skipQueue);
	}

	void setEdgeLabel(String s) {
		m_szEdgeLabel = s;
	}

	void setInVertex(OracleVertex v) {
		m_vIn = v;
	}

	void setOutVertex(OracleVertex v) {
		m_vOut = v;
	}

	@Override
	public String getLabel() {
		refresh(); // a partial edge is loaded first
		return m_szEdgeLabel;
	}

	/**
	 * Constructs a string that represents this edge. The string contains the
	 * edge ID, the out vertex, in vertex, the edge label, and edge attributes
	 * (key-value pairs).
	 * 
	 * @return The string representation of this edge.
	 */
	@Override
	public String toString() {
		// Vertices are appended through their own toString and a null label is shown as NULL;
		// EMPTY_LBL is printed as a NUL character.
		StringBuilder sb = new StringBuilder("Edge ID ").append(m_lID).append(
				" from ").append(m_vOut).append(" =[").append(
				(m_szEdgeLabel == null) ? "NULL" : m_szEdgeLabel).append(
				"]=> ").append(m_vIn).append(" edgeKV[").append(
				getAttributes()).append("]");
		return sb.toString();
	}

	/**
	 * Set the edge label.
	 * 
	 * @param label
	 *            New label of this edge.
	 */
	public void setLabel(String label) {

		// Checked before any comparison, so even setting an unchanged label on a transient graph
		// throws.
		if (m_opg.isTransientPropertyGraphInstance()) {
			throw new oracle.pg.common.OraclePropertyGraphException(
					"Property Graph is a transient graph, no update operations allowed");
		}

		// if both are null, do nothing
		if ((label == null) && (m_szEdgeLabel == null)) {
			if (ms_log.isDebugEnabled()) {
				ms_log
						.debug("setLabel: both labels are equal to NULL, do nothing");
			}
			return;
		}

		// if both are not null but the same, do nothing
		if ((label != null) && (m_szEdgeLabel != null)
				&& label.equals(m_szEdgeLabel)) {
			if (ms_log.isDebugEnabled()) {
				ms_log
						.debug("setLabel: both labels are not null, but the same, do nothing");
			}
			return;
		}

		if (ms_log.isDebugEnabled()) {
			ms_log
					.debug("setLabel: label changed, update and add to queue");
		}

		m_szEdgeLabel = label;

		// Only a real change reaches here, so identical or both-null labels never queue an update;
		// the label is stored before the edge is queued.
		m_opg.addUpdatedEdge(this);
	}

	/**
	 * Get one vertex of this edge.
	 * 
	 * @param direction
	 *            A direction flag. The value of direction should be either IN
	 *            or OUT, which represents the in vertex or out vertex is
	 *            requested.
	 * @return The required vertex. NULL is returned if the vertex is not set.
	 */
	@Override
	public Vertex getVertex(Direction direction) {
		refresh(); // a partial edge is loaded first
		if (Direction.IN.equals(direction))
			return m_vIn;
		else if (Direction.OUT.equals(direction))
			return m_vOut;
		else {
			// Direction.BOTH, and any direction other than IN or OUT, is rejected because an edge
			// returns a single vertex.
			Message msg = new Message("ERR_EDGE_DIR_NOT_BOTH");
			throw new IllegalArgumentException(msg.toString());
		}
	}

	/**
	 * Get the in vertex.
	 * 
	 * @return The in vertex.
	 */
	@Override
	public OracleVertex getInVertex() {
		return m_vIn;
	}

	/**
	 * Get the out vertex.
	 * 
	 * @return The out vertex.
	 */
	@Override
	public OracleVertex getOutVertex() {
		return m_vOut;
	}

	/**
	 * Get the ID of the in vertex.
	 * 
	 * @return The ID of the in vertex.
	 */
	@Override
	public Object getInVertexID() {
		refresh(); // a partial edge is loaded first
		return m_vIn.getId();
	}

	/**
	 * Get the ID of the out vertex.
	 * 
	 * @return The ID of the out vertex.
	 */
	@Override
	public Object getOutVertexID() {
		refresh(); // a partial edge is loaded first
		return m_vOut.getId();
	}

	/**
	 * Removes the edge from the PropertyGraph.
	 */
	@Override
	public void remove() {
		ms_log.debug("remove: start");

		if (m_opg.isTransientPropertyGraphInstance()) {
			throw new oracle.pg.common.OraclePropertyGraphException(
					"Property Graph is a transient graph, no update operations allowed");
		}

		// Remove the edge from the PropertyGraph
		m_opg.removeEdge(this);

		// Tell the caches this element is no longer needed
		cleanup();
	}

	/**
	 * Gets the latest state of the element by re-reading it from the
	 * database.
	 */
	@Override
	public void forceRefresh() throws Exception {
		// The third argument is true, which the method name suggests forces a database read even
		// if this instance is already populated.
		m_opg.readEdgeFromDB(m_lID, this, true);
	}

	// Optimized query support
	// ========================================================

	static private OracleEdge ms_emptyEdge = null;

	/**
	 * Gets an instance of empty edge, used for optimized query.
	 * 
	 * @return Instance of empty edge.
	 */
	public static OracleEdge getEmptyInstance() {
		// The lazy initialisation is unsynchronised, so concurrent first calls may each build an
		// instance; only one stays stored.
		if (ms_emptyEdge == null) {
			ms_emptyEdge = new OracleEdge();
			ms_emptyEdge.setCreatedWithOptFlag(true);
		}
		return ms_emptyEdge;
	}

	// ===========================================================
	// Implement equals() and hashCode()
	// ===========================================================

	/**
	 * Overrides {@code Object.equals(Object obj)} to compare with another
	 * {@code OracleEdge} object. Both edges are refreshed before comparing.
	 * The equality is determined by these rules: 1. Passed-in object cannot be
	 * null; 2. obj has the same type(Class) with the OracleEdge object; 3. IDs
	 * of the edges are exactly the same; 4. Both edges have the same number of
	 * property keys, and the values of each key are compared. A key without a
	 * value in obj makes the edges unequal unless it has none in this edge
	 * either. Differing values of type String, Integer, Long,
	 * Double, Float, Date, Boolean, Byte, Short or Character make the edges
	 * unequal; differing values of other Serializable types make the edges
	 * unequal when their serialized forms differ; 5. Labels of the edge and obj
	 * are the same; 6. In vertices
	 * are equal; 7. Out vertices are equal.
	 * 
	 * @param obj
	 *            The object to check equality with.
	 * @return {@code true} if the two objects are equal; {@code false} if
	 *         otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (ms_log.isDebugEnabled())
			ms_log.debug("equals: starts");

		// obj cannot be null
		if (obj == null) {
			ms_log.debug("equals: object to compare is null, return false");
			return false;
		}

		// the same object is always equal
		if (this == obj) {
			ms_log.debug("equals: object is the same, return true");
			return true;
		}

		// obj has the same type with the edge
		if (getClass() != obj.getClass()) {
			if (ms_bDebug) {
				ms_log
						.debug("equals: object class are different, o class is ",
								obj.getClass().getName());
			}
			return false;
		}

		// get the latest version of the edge
		// for the edge cached, needs to re-read from database to get the
		// updated property keys and attributes
		if (ms_bDebug) {
			ms_log
					.debug("equals: refresh this object, to get most updated state");
		}

		// refresh this object
		refresh();

		if (ms_bDebug) {
			ms_log
					.debug("equals: refresh object to compare, to get most updated state");
		}

		// refresh the object
		OracleEdge oe = (OracleEdge) obj;
		oe.refresh();

		// ids are the same, otherwise it is not the same edge
		if (!this.getId().equals(oe.getId())) {
			if (ms_bDebug) {
				ms_log.debug("equals: ids are different, return false");
			}
			return false;
		}

		// Edge key-value pairs are the same
		Set<String> setKeys = this.getPropertyKeys();
		Set<String> setKeys2 = oe.getPropertyKeys();
		if (setKeys.size() != setKeys2.size()) {
			if (ms_bDebug) {
				ms_log.debug("equals: different key sets, return false");
			}
			return false;
		}

		for (String szKey : setKeys) {
			// check if every key-value is existing and equal in obj
			// The keys cannot be null
			Object obj1 = this.getProperty(szKey);
			Object obj2 = oe.getProperty(szKey);
			// The case of a null value here and a null value in oe also falls through to the next
			// branch and is skipped.
			if (obj1 == null && obj2 != null) {
				if (ms_bDebug) {
					ms_log.debug("equals: value exists for key " + szKey
							+ "in the object", " to compare but not in this one ");
				}
				return false;
			} else if (obj2 == null) {
				if (ms_bDebug) {
					ms_log.debug("equals: value exists for key " + szKey
							+ "in this object", " but not in object to compare ");
				}
				// A missing value in oe makes the edges unequal; a key without a value in both
				// edges is skipped.
				if (obj1 != null)
					return false;
				continue;
			} else if (!obj1.equals(obj2)) {
				if (ms_bDebug) {
					ms_log.debug("equals: different values for key " + szKey
							+ ", this object: " + obj1, ", other vertex: "
							+ obj2);
				}
				// check different primitive types or serializable objects
				// if both objects are primitive types, return false
				if (obj1 instanceof String || obj1 instanceof Integer
						|| obj1 instanceof Long || obj1 instanceof Double
						|| obj1 instanceof Float || obj1 instanceof Date
						|| obj1 instanceof Boolean || obj1 instanceof Byte
						|| obj1 instanceof Short || obj1 instanceof Character) {
					if (ms_bDebug) {
						ms_log.debug("equals: primitive types return false");
					}
					return false;
				}

				// check serializable objects
				if (obj1 instanceof Serializable
						&& obj2 instanceof Serializable) {
					if (ms_log.isDebugEnabled()) {
						ms_log
								.debug("equals: parse serializable objects and compare");
					}

					try {
						String str1 = OraclePropertyGraph
								.serializableToStr((Serializable) obj1);
						String str2 = OraclePropertyGraph
								.serializableToStr((Serializable) obj2);
						if (ms_bDebug) {
							ms_log.debug("equals: str1: ", str1 + ", str2: "
									+ str2);
						}
						if (str1 != null && str2 != null && str1.equals(str2)) {
							// equal
						} else {
							return false;
						}

					} catch (Exception e) {
						if (ms_bDebug) {
							ms_log
									.debug(
											"equals: exception found when trying to parse serializable ",
											e);
						}
						return false;
					}
				} else {
					if (ms_bDebug) {
						ms_log
								.debug("equals: different values even in serializable");
					}
					return false;
				}
			}
		}

		// check labels of the edges
		String szEdgeLabel = this.getLabel();
		// Labels, then in vertices, then out vertices are compared with null equal only to null.
		if (szEdgeLabel == null && oe.getLabel() != null)
			return false;
		if (szEdgeLabel != null && !szEdgeLabel.equals(oe.getLabel()))
			return false;

		// check in vertex
		OracleVertex ovIn = this.getInVertex();
		if (ovIn == null && oe.getInVertex() != null)
			return false;
		if (ovIn != null && !ovIn.equals(oe.getInVertex()))
			return false;

		// check out vertex
		OracleVertex ovOut = this.getOutVertex();
		if (ovOut == null && oe.getOutVertex() != null)
			return false;
		if (ovOut != null && !ovOut.equals(oe.getOutVertex()))
			return false;

		ms_log.debug("equals: true");

		return true;
	}

	/**
	 * Overrides {@code Object.hashCode()}. Returns the hash code in terms of
	 * edge id, the number of keys, all the key/value pairs, its edge label and
	 * its in and out vertices. As the value of a key is a Java Object, the
	 * hash code of the value depends on the hashCode() implementation of its
	 * Class.
	 * 
	 * @return The hash code of the object.
	 */
	@Override
	public int hashCode() {
		ms_log.debug("hashCode: start");

		// edge id is the first element in the hash code
		int hc = getId().hashCode();

		// hashCodes of key/value pairs
		Set<String> setKeys = getPropertyKeys();
		hc = OracleCommonUtils.revolve(hc, setKeys.size());

		for (String szKey : setKeys) {
			hc = OracleCommonUtils.revolve(hc, szKey.hashCode());
			Object obj = this.getProperty(szKey);
			hc = OracleCommonUtils.revolveValue(hc, obj);
		}

		if (this.getLabel() != null)
			hc = OracleCommonUtils.revolve(hc, this.getLabel().hashCode());

		// hash codes of in and out vertices
		if (this.getInVertex() != null)
			hc = OracleCommonUtils.revolve(hc, this.getInVertex().hashCode());
		if (this.getOutVertex() != null)
			hc = OracleCommonUtils
					.revolve(hc, this.getOutVertex().hashCode());

		return hc;
	}

	@Override
	public void setPropertyGraph(OraclePropertyGraphBase opg) {
		m_opg = (OraclePropertyGraph)opg;
	}

	@Override
	public <V> OracleProperty<V> property(final String key) {
        return new OracleProperty<V>(this, key, (V) this.getProperty(key));
    }

    @Override
    public OracleProperty property(final String key, final Object value) {
        this.setProperty(key, value);
        return new OracleProperty<>(this, key, value);
    }
    
    @SuppressWarnings("unchecked")
    public <V> Iterator<Property<V>> properties(String... propertyKeys) {
    	final List<Property<V>> properties = new ArrayList<Property<V>>();
        // With no keys given, every property key of the edge is used, so properties() returns all
        // properties.
        if ((propertyKeys == null) || (propertyKeys.length <= 0)) {
	    	final Set<String> keys = this.getPropertyKeys();
	    	propertyKeys = new String[keys.size()];
	    	propertyKeys = keys.toArray(propertyKeys);
		}
        for (final String key : propertyKeys) {
       	 	// Each key is read again through property(key), so a key removed in the meantime
       	 	// yields a property with a null value.
       	 	properties.add(this.property(key));
        }
        return properties.iterator();
     }

}

/*
 * Turns each edge document from a set of index hits into an edge object, supplying
 * getDocumentAsElement to OracleIndexElementIteratorImpl. It reads the id, label and endpoint
 * vertex ids laid out by LuceneEdgeIndex.createDocument, fetches the edge from m_opg, copies the
 * other stored fields onto it as properties and marks it partial.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.Edge;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

// iterator turning edge index documents into edges

class LuceneEdgeIndexIteratorImpl extends OracleIndexElementIteratorImpl<Edge> implements Iterator<Edge>
{
	private static SimpleLog ms_log = SimpleLog.getLog(LuceneEdgeIndexIteratorImpl.class);

	 
	 LuceneEdgeIndexIteratorImpl(OraclePropertyGraphBase opg, OracleMultiHitsCollector docs,
	                                 boolean useDatatypes) {
		super(opg, docs, useDatatypes);
	}
	

	@Override
	protected Edge getDocumentAsElement(Document doc) {

		if (ms_bDebug) ms_log.debug("generateNextEdge: get edge ID");
		// The "eid" field must be present and hold a decimal long: a missing field throws
		// NullPointerException and a non-numeric one NumberFormatException.
		long eid = Long.parseLong(doc.getField("eid").stringValue());
		if (ms_bDebug) ms_log.debug("generateNextEdge: get edge instance");

		String szLabel = null;
		OracleVertexBase inVertex = null;
		OracleVertexBase outVertex = null;

		// The label and each vertex id are taken only when their field is stored; otherwise they
		// stay null.
		if (doc.getField("el") != null) {
			IndexableField field = doc.getField("el");
			if (field != null && field.fieldType().stored()) {
				szLabel = field.stringValue();
			}
		} 
		if (ms_bDebug) ms_log.debug("generateNextEdge: add label ", szLabel);

		if (doc.getField("svid") != null) {
			IndexableField field = doc.getField("svid");
			if (field != null && field.fieldType().stored()) {
				long startid = Long.parseLong(field.stringValue());
				// "svid" becomes the out vertex and "dvid" the in vertex, as createDocument
				// stores them. Both vertices are marked partial.
				outVertex = m_opg.getVertexInstance(startid, true, true);
				outVertex.setPartial(true);
			}
		}
		if (ms_bDebug) ms_log.debug("generateNextEdge: add OUT vertex ", outVertex);
		if (doc.getField("dvid") != null) {
			IndexableField field = doc.getField("dvid");
			if (field != null && field.fieldType().stored()) {
				long endid = Long.parseLong(field.stringValue());
				inVertex = m_opg.getVertexInstance(endid, true, true);
				inVertex.setPartial(true);
			}
		}
		if (ms_bDebug) ms_log.debug("generateNextEdge: add IN vertex ", inVertex);

		OracleEdgeBase edge = null;
		// The full lookup needs the label and both vertices. A document without "dvid", as written
		// for an edge with no IN vertex, falls back to the id-only getEdgeInstance.
		if (szLabel != null && inVertex != null && outVertex != null) {
			if (ms_bDebug) ms_log.debug("generateNextEdge: get edge using label " +  szLabel,
					" svid " + outVertex
					+ " dvid " + inVertex);
			edge = m_opg.getEdgeInstance(outVertex, inVertex, szLabel, Long.valueOf(eid), true, true);
		} else {
			if (ms_bDebug) ms_log.debug("generateNextEdge: get edge using id only");
			edge = m_opg.getEdgeInstance(Long.valueOf(eid), true, true);
		}
		
		// When no edge is found the document yields null and none of its properties are read.
		if (edge == null) {
			if (ms_bDebug) ms_log.debug("getDocumentAsElement: edge from database is null, return null");
			return null;
		}

		List<IndexableField> fields = doc.getFields();
		if (fields != null) {
			// remove edge ID, start node ID, end node ID and label 
			// from field list
			if (fields.contains(doc.getField("eid"))) {
				ms_log.debug("getDocumentAsElement: remove ID from field list");
				fields.remove(doc.getField("eid"));
			}
			if (fields.contains(doc.getField("el"))) {
				ms_log.debug("getDocumentAsElement: remove Label from field list");
				fields.remove(doc.getField("el"));
			}
			if (fields.contains(doc.getField("svid"))) {
				ms_log.debug("getDocumentAsElement: remove start node ID from field list");
				fields.remove(doc.getField("svid"));
			}
			if (fields.contains(doc.getField("dvid"))) {
				ms_log.debug("getDocumentAsElement: remove end node ID from field list");
				fields.remove(doc.getField("dvid"));
			}
			// Only user property fields remain in the list here; each stored one with a non-null
			// converted value is set on the edge.
			for (int i=0; i<fields.size(); i++) {
				IndexableField field = fields.get(i);
				if (ms_bDebug) ms_log.debug("getDocumentAsElement: process field ", field);
				if (field != null && field.fieldType().stored()) {
					if (ms_bDebug) ms_log.debug("getDocumentAsElement:add stored property " + field,
							" to element");

					// With datatypes on, the key loses its last character, matching
					// LuceneEdgeIndex.rebuildDocument, so "ageX" becomes "age".
					String key = field.name();
					Object value = null;
					if(m_bUseDatatypes)
						key = key.substring(0, key.length()-1);

					value = LuceneIndexUtils.getValueAsObject(field,m_bUseDatatypes);
					
					if (key != null && value != null) {
						if (ms_bDebug) ms_log.debug("getDocumentAsElement: add property ", key);
						// Date values are not set on the edge
						if (!(value instanceof Date)) {
							edge.setProperty(key, value, true);
						}
					}
				}
			}
		}
		// The edge is marked partial before it is returned, as both endpoint vertices were.
		edge.setPartial(true);
		return edge;
	}

}

/*
 * Turns one Solr document into a graph edge for iteration. The base class's next() pulls each
 * document from a SolrHitsCollector and passes it to getDocumentAsElement. That method reads the
 * edge id, the label and the optional start and end vertex IDs, and gets the edge from the graph,
 * through its endpoints when both IDs are present or by id alone otherwise. The edge and any
 * endpoint vertices are marked partial. The remaining non-reserved fields are then copied onto the
 * edge as properties.
 */
package oracle.pg.text.solr;

import com.tinkerpop.blueprints.Edge;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.solr.common.SolrDocument;

/**
 * Implements an iterator over Solr edge documents.
 * 
 */
class SolrEdgeIndexIteratorImpl extends SolrIndexElementIteratorImpl<Edge>
    implements Iterator<Edge> {
    private static SimpleLog ms_log =
        SimpleLog.getLog(SolrEdgeIndexIteratorImpl.class);

    /**
     * docs supplies the Solr documents; the base class walks them in next() and hands each one to
     * getDocumentAsElement.
     */
    SolrEdgeIndexIteratorImpl(OraclePropertyGraphBase opg,
        SolrHitsCollector docs) {
        super(opg, docs);
    }

    @Override
    protected Edge getDocumentAsElement(SolrDocument doc) {
        if (ms_bDebug)
            ms_log.debug("getDocumentAsElement: get edge ID");
        // The id field must be present and hold a Long. A missing field makes the unboxing throw
        // NullPointerException, and any other type throws ClassCastException.
        long eid = (Long) doc.getFieldValue("id");

        if (ms_bDebug)
            ms_log.debug("getDocumentAsElement: get edge instance");
        String szLabel = (String) doc.getFieldValue("el");

        OracleVertexBase inVertex = null;

        OracleVertexBase outVertex = null;

        if (ms_bDebug)
            ms_log.debug("getDocumentAsElement: add label ", szLabel);

        // The start vertex ID is kept in outVertex and the end vertex ID in inVertex.
        if (doc.containsKey("svid")) {
            // Only the vertex ID comes from the document, so the vertex instance is taken from the
            // graph and marked partial.
            long startid = (Long) doc.getFieldValue("svid");
            outVertex = m_opg.getVertexInstance(startid, true, true);
            outVertex.setPartial(true);
        }
        if (ms_bDebug)
            ms_log.debug("getDocumentAsElement: add OUT vertex ", outVertex);

        if (doc.containsKey("dvid")) {
            long endid = (Long) doc.getFieldValue("dvid");
            inVertex = m_opg.getVertexInstance(endid, true, true);
            inVertex.setPartial(true);
        }
        if (ms_bDebug)
            ms_log.debug("getDocumentAsElement: add IN vertex ", inVertex);

        OracleEdgeBase edge = null;
        // With both endpoints known, the edge is built from them, the label and the id. For
        // example, a document with svid and dvid takes this branch, while one lacking dvid falls
        // to the id-only lookup.
        if (inVertex != null && outVertex != null) {
            if (ms_bDebug) {
                ms_log.debug("getDocumentAsElement: get edge using label " +
                    szLabel,
                    " svid " + outVertex + " dvid " + inVertex);
            }
            edge = m_opg.getEdgeInstance(outVertex, inVertex, szLabel,
                Long.valueOf(eid), true, true);
        } else { // a vertex ID is missing, look the edge up by its ID only
            if (ms_bDebug) {
                ms_log.debug("getDocumentAsElement: get edge using id only");
            }
            edge = m_opg.getEdgeInstance(Long.valueOf(eid), true, true);
        }
        if (edge == null) {
            if (ms_bDebug) {
                ms_log.debug("getDocumentAsElement: edge from index is null, return null");
            }
            // The null goes straight back through the base class's next(), so iteration can yield
            // null elements.
            return null;
        }
        edge.setPartial(true);

        //
        // add the remaining fields from the Solr document as properties
        //
        Map<String, Object> fields = doc.getFieldValueMap();
        // Each remaining field becomes an edge property; the reserved names are skipped because
        // they were consumed above or hold Solr's own version.
        if (fields != null && !fields.isEmpty()) {
            Iterator<String> keyIt = fields.keySet().iterator();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                // skip the reserved fields: id, label, vertex IDs and version
                if ("id".equals(key)) {
                    ms_log.debug("getDocumentAsElement: ignore ID from field list");
                    continue;
                }
                if ("el".equals(key)) {
                    ms_log.debug("getDocumentAsElement: ignore Label from field list");
                    continue;
                }
                if ("svid".equals(key)) {
                    ms_log.debug("getDocumentAsElement: ignore start node ID from field list");
                    continue;
                }
                if ("dvid".equals(key)) {
                    ms_log.debug("getDocumentAsElement: ignore end node ID from field list");
                    continue;
                }
                if ("_version_".equals(key)) {
                    ms_log.debug("getDocumentAsElement: ignore version from field list");
                    continue;
                }
                Object value = doc.getFieldValue(key);

                // The key is rebuilt from the raw field value, so rebuildKey must run before value
                // is replaced by rebuildValue.
                String szKey = SolrIndexUtils.rebuildKey(key, value);
                value = SolrIndexUtils.rebuildValue(key, value);

                // A value that is still a Date after rebuilding is not stored as a property.
                if (!(value instanceof Date)) { // skip Date objects
                    edge.setProperty(szKey, value, true);
                }
            }
        }
        edge.setPartial(true);
        return edge;
    }

}

package oracle.pg.text.solr;

import com.tinkerpop.blueprints.Vertex;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.solr.common.SolrDocument;

/**
 * Represents vertex index scan iterator 
 *
 */
class SolrVertexIndexIteratorImpl extends SolrIndexElementIteratorImpl<Vertex> implements Iterator<Vertex>{
  
  private static SimpleLog ms_log = SimpleLog.getLog(
                                        SolrVertexIndexIteratorImpl.class);

  /**
   * Constructor wrapping the matching SolrDocument's resulting
   * from a SolrCloud search.
   * 
   * @param opg     OraclePropertyGraphBase instance
   * @param docs    SolrHitsCollector wrapping the collected documents
   */
  SolrVertexIndexIteratorImpl(OraclePropertyGraphBase opg, 
                              SolrHitsCollector docs) {
    super(opg, docs);
  }

  /**
   * Generate a Vertex from a SolrDocument object
   * 
   * @param doc SolrCloud document to load to a vertex
   * @return Vertex object with partial vertex loaded
   */
  @Override
  protected Vertex getDocumentAsElement(SolrDocument doc) {
    if (ms_bDebug) {
      ms_log.debug("getDocumentAsElement: get vertex ID");
    }
    // Assumes Solr returns "id" as a Long; any other stored type fails with ClassCastException.
    Long vid = (Long)doc.getFieldValue("id");
    if (ms_bDebug) {
      ms_log.debug("getDocumentAsElement: get vertex instance ", vid);
    }
    // A null result means the vertex is not in the graph; returning null lets the base iterator
    // handle the miss.
    OracleVertexBase vertex = (OracleVertexBase)m_opg.getVertexInstance(vid, true, true);
    
    if (vertex == null) {
      if (ms_bDebug) {
        ms_log.debug("getDocumentAsElement: vertex from database is null, return null");
      }
      return null;
    }
    
    // check if Tinker3Vertex and add the label
    String szLabel = (String)doc.getFieldValue("vl");
    if (szLabel != null) {
      if (ms_bDebug) {
        ms_log.debug("getDocumentAsElement: vertex has label, set label to ", szLabel);
      }
      vertex.setLabel(szLabel, true, true);
    }
    
    // set vertex as partial
    vertex.setPartial(true);
    
    // load attributes from SolrDocument
    Map<String, Object> fields = doc.getFieldValueMap();
    if (fields != null && !fields.isEmpty()) {
      Iterator<String> keyIt = fields.keySet().iterator();      
      while(keyIt.hasNext()) {
        String key    = keyIt.next();
        // "id", "vl" and Solr's "_version_" are bookkeeping fields, not vertex properties.
        if ("id".equals(key)) {
          ms_log.debug("getDocumentAsElement: ignore ID from field list");
          continue;
        }
        if ("vl".equals(key)) {
          ms_log.debug("getDocumentAsElement: ignore ID from field list");
          continue;
        }
        if ("_version_".equals(key)) {
          ms_log.debug("getDocumentAsElement: ignore version from field list");
          continue;
        }
        Object value = doc.getFieldValue(key);
        // The key is rebuilt before the value because rebuildKey reads the raw stored value.
        String  szKey = SolrIndexUtils.rebuildKey(key, value);
        value = SolrIndexUtils.rebuildValue(key, value);
        // date values are not set as vertex properties
        if (!(value instanceof Date)) {
          vertex.setProperty(szKey, value, true);
        }
      }
    }
    
    return vertex;
  }
  
} // class SolrVertexIndexIteratorImpl

/*
 * Turns Lucene hit documents into vertices for the index iterator. getDocumentAsElement parses the
 * ID from "vid", loads the vertex through m_opg, marks it partial, restores the label from "vl"
 * and copies the remaining stored fields onto it as properties.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.Vertex;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

class LuceneVertexIndexIteratorImpl extends OracleIndexElementIteratorImpl<Vertex>
    implements Iterator<Vertex>
{

  private static SimpleLog ms_log = SimpleLog.getLog(LuceneVertexIndexIteratorImpl.class);

  LuceneVertexIndexIteratorImpl(OraclePropertyGraphBase opg, OracleMultiHitsCollector docs,
      boolean useDatatypes)
  {
    super(opg, docs, useDatatypes);
  }

  protected Vertex getDocumentAsElement(Document doc)
  {
    if (ms_bDebug)
      ms_log.debug("getDocumentAsElement: get vertex ID");
    // createDocument stored the ID with String.valueOf, so a stored "42" parses back to 42L; a
    // non-numeric ID makes parseLong throw NumberFormatException.
    Long vid = Long.parseLong(doc.getField("vid").stringValue());

    if (ms_bDebug)
      ms_log.debug("getDocumentAsElement: get vertex instance ", vid);
    OracleVertexBase vertex = m_opg.getVertexInstance(vid, true, true);

    // vertex not found in the database
    if (vertex == null)
    {
      if (ms_bDebug)
        ms_log.debug("getDocumentAsElement: vertex from database is null, return null");

      // do not set vertex as partial to return NULL here
      return null;
    }
    
    
    // otherwise continue and set vertex as partial
    vertex.setPartial(true);

    // add all properties that are stored in the index

    List<IndexableField> fields = doc.getFields();

    if (fields != null)
    {
      // Removing "vid" and "vl" from the list keeps them out of the property loop below, where
      // they would otherwise be treated as properties.
      if (fields.contains(doc.getField("vid")))
      {
        ms_log.debug("getDocumentAsElement: remove ID from field list");
        fields.remove(doc.getField("vid"));
      }

      if (fields.contains(doc.getField("vl")))
      {
        ms_log.debug("getDocumentAsElement: remove Label from field list");
        // The label is applied before any properties are copied onto the vertex.
        String szLabel = doc.getField("vl").stringValue();
        if (szLabel != null)
        {
          vertex.setLabel(szLabel, true, true);
        }
        fields.remove(doc.getField("vl"));
      }
          
      for (int i = 0; i < fields.size(); i++)
      {
        IndexableField field = fields.get(i);
        if (ms_bDebug)
          ms_log.debug("getDocumentAsElement: process field ", field);

        // only stored fields are added to the element
        if (field != null && field.fieldType().stored())
        {
          if (ms_bDebug)
            ms_log.debug("getDocumentAsElement:add stored property " + field,
                " to element");

          String key = field.name();
          // Strips the single trailing type letter, for example "age" plus its type letter becomes
          // "age".
          if (m_bUseDatatypes)
            // strip datatype letter from key
            key = key.substring(0, key.length() - 1);

          // get object with correct datatype
          Object value = LuceneIndexUtils.getValueAsObject(field, m_bUseDatatypes);

          // A null value from getValueAsObject means the field is ignored and the vertex keeps no
          // property for it.
          if (key != null && value != null)
          {
            if (ms_bDebug)
              ms_log.debug("getDocumentAsElement: add property ", key);

            // Date values are not set on the vertex
            if (!(value instanceof Date))
              vertex.setProperty(key, value, true);
          }
        }
      }
    }
    return vertex;
  }
}

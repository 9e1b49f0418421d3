/*
 * Declares accessors that take graph elements as plain Object: stored form, id, property names and
 * values, edge endpoints and label, plus tests for vertex and edge.
 */
package oracle.pg.common;

import java.io.IOException;
import java.text.ParseException;
import java.util.Set;

public interface SparkUtilsBase
{

  Object getGraphElementReprOnDB( Object o );

  Long getElementId( Object o );

  Object getPropertyValue( Object o, String s ) throws IOException, ParseException;

  Set<String> getPropertyNames( Object o );

  boolean isElementForVertex( Object o );

  boolean isElementForEdge( Object o );
  
  Long getInVertexId(Object o);
  
  Long getOutVertexId(Object o);
  
  String getEdgeLabel(Object o);
 

}

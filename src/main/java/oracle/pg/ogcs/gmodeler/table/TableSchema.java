/*
 * Wraps a list of column descriptions; it starts as an empty ArrayList, and both the constructor
 * and setSchema store the given list itself rather than a copy.
 */
package oracle.pg.ogcs.gmodeler.table;

import java.util.ArrayList;
import java.util.List;

public class TableSchema {
   private List<TableSchemaColumn> m_columns = new ArrayList<TableSchemaColumn>();

    public TableSchema( ) {
	  }
	  
	  public TableSchema(List<TableSchemaColumn> columns) {
	    m_columns = columns;
	  }
	  
    public List<TableSchemaColumn> getSchema(){
      return m_columns;
    }
     
    public void setSchema(List<TableSchemaColumn> columns){
      m_columns = columns;
    }
     
}

package oracle.pg.ogcs.gmodeler.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sample rows of a table: the column names in table order, and one map per row from column
 * name to value. The lists passed in are stored as given.
 */
public class TableData {
    private List<String> m_columns = new ArrayList<String>();
    private List<Map<String, Object>> m_data = new ArrayList<Map<String, Object>>();

    public TableData( ) {
    }

    public List<String> getColumns(){
      return m_columns;
    }

    public void setColumns(List<String> columns){
      // A null list is stored and later returned as such; both fields start as empty lists.
      m_columns = columns;
    }

    public List<Map<String, Object>> getData(){
      return m_data;
    }

    public void setData(List<Map<String, Object>> data){
      // The caller's list is kept, so later changes to it show here.
      m_data = data;
    }
}

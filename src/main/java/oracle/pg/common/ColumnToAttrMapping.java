package oracle.pg.common;

/**
 * Immutable pairing of a column, by name or by position, with an attribute name and an optional
 * data type class.
 */
public class ColumnToAttrMapping {
    private String m_szColumnName = null;
    private String m_szAttrName   = null;
    private Class<?> m_dtClass    = null;
    /**
     * -1 means no position was given; only the four-argument factory sets a real position.
     */
    private int m_iColPosition    = -1;

    /**
     * get the instance of the mapping object
     * @param columnName - column name
     * @param attrName - attribute name
     * @param dtClass - data type class
     * @return the instance of the mapping object
     */
    public static ColumnToAttrMapping getInstance(String columnName, String attrName, Class<?> dtClass) {
        return new ColumnToAttrMapping(columnName, attrName, dtClass, -1);
    }

    /**
     * get the instance of the mapping object
     * @param columnName - column name
     * @param attrName - attribute name
     * @return the instance of the mapping object
     */
    public static ColumnToAttrMapping getInstance(String columnName, String attrName) {
        // No data type class is kept, so getDTClass returns null for mappings built here.
        return new ColumnToAttrMapping(columnName, attrName, null, -1);
    }

    /**
     * get the instance of the mapping object
     * @param attrName - attribute name
     * @param dtClass - data type class
     * @return the instance of the mapping object
     */
    public static ColumnToAttrMapping getInstance(String attrName, Class<?> dtClass) {
        // Mappings built by position-less attribute factories have a null column name, so callers
        // must not assume getColumnName is set.
        return new ColumnToAttrMapping(null, attrName, dtClass, -1);
    }

    /**
     * get the instance of the mapping object
     * @param attrName - attribute name
     * @param dtClass - data type class
     * @param columnPosition - column position
     * @return the instance of the mapping object
     */
    public static ColumnToAttrMapping getInstance(String attrName, Class<?> dtClass, int columnPosition) {
        return new ColumnToAttrMapping(null, attrName, dtClass, columnPosition);
    }

    /**
     * Private so that every instance comes from a getInstance factory; no argument is checked or
     * copied.
     */
    private ColumnToAttrMapping(String columnName, String attrName, Class<?> dtClass, int columnPosition) {
        m_szColumnName   = columnName;
        m_szAttrName     = attrName;
        m_dtClass        = dtClass;
        m_iColPosition   = columnPosition;
    }

    /**
     * get the column name
     * @return the column name
     */
    public String getColumnName() {
        return m_szColumnName;
    }

    /**
     * get the attribute name
     * @return the attribute name
     */
    public String getAttrName() {
        return m_szAttrName;
    }

    /**
     * get dataType class 
     * @return dataType class
     */
    public  Class<?> getDTClass() {
       return m_dtClass;
    }
    /**
     * get columnPosition
     * @return column position
     */
    public  int getColumnPosition() {
       return m_iColPosition;
    }
}

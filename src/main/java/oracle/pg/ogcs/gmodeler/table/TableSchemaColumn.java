package oracle.pg.ogcs.gmodeler.table;

/**
 * One column of a table: its name and data type, whether it is nullable or auto-incremented,
 * and its place in the primary key and in a foreign key, if any. A key sequence of 0 means that
 * the column is not part of that key; positions start at 1.
 */
public class TableSchemaColumn {
    private String  m_name;
    private String  m_datatype;
    private boolean m_isNullable;
    private boolean m_isAutoIncrement;
    private int     m_primaryKey = 0;
    private String  m_primaryKeyConstraint;
    private int     m_foreignKey = 0;
    private String  m_foreignKeyConstraint;
    private String  m_foreignKeyColumn;
    private String  m_foreignKeyTable;

    /**
     * The key sequences start at 0 (in no key), and the constraint and reference names stay null
     * until set.
     */
    public TableSchemaColumn(String name, String datatype, boolean isNullable, boolean isAutoIncrement) {
      m_name = name;
      m_datatype = datatype;
      m_isNullable = isNullable;
      m_isAutoIncrement = isAutoIncrement;
    }

    public String getName() { return m_name; }
    public String getDatatype() { return m_datatype; }
    public boolean getIsNullable() { return m_isNullable; }
    public boolean getIsAutoIncrement() { return m_isAutoIncrement; }

    public int getPrimaryKey() { return m_primaryKey; }
    /**
     * seq is the 1-based position in the primary key; 0 takes the column out of it. No range is
     * checked.
     */
    public void setPrimaryKey(int seq) { m_primaryKey = seq; }

    public String getPrimaryKeyConstraint() { return m_primaryKeyConstraint; }
    public void setPrimaryKeyConstraint(String name) { m_primaryKeyConstraint = name; }

    public int getForeignKey() { return m_foreignKey; }
    /**
     * Same numbering as setPrimaryKey, but for the foreign key; the referenced table and column
     * are set separately.
     */
    public void setForeignKey(int seq) { m_foreignKey = seq; }

    public String getForeignKeyConstraint() { return m_foreignKeyConstraint; }
    public void setForeignKeyConstraint(String name) { m_foreignKeyConstraint = name; }

    public String getForeignKeyColumn() { return m_foreignKeyColumn; }
    public void setForeignKeyColumn(String column) { m_foreignKeyColumn = column; }

    public String getForeignKeyTable() { return m_foreignKeyTable; }
    public void setForeignKeyTable(String table) { m_foreignKeyTable = table; }
}

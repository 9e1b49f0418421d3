/*
 * Describes a PGQL result column: name, vertex/edge/value kind and SQL offset.
 */
package oracle.pg.rdbms;

public interface OraclePgqlColumnDescriptor {
    
    enum Type{
        VERTEX, EDGE, VALUE
    };
    
    public String getColName();
    
    public Type getColType();
    
    public int getSqlOffset();
}

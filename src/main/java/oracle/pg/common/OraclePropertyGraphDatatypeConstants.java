/*
 * Integer codes that tag the datatype of a stored property value; classes pick them up by
 * implementing this interface.
 */
package oracle.pg.common;

public interface OraclePropertyGraphDatatypeConstants 
{
  /**
   * The codes are sparse: 0 to 10 run in sequence, then come 20, 25, 30 and 101, so a new code
   * must not reuse any existing value.
   */
  public static final int TYPE_DT_EMPTY  =    0;
  public static final int TYPE_DT_STRING =    1;       // java.lang.String
  public static final int TYPE_DT_INTEGER=    2;       
  public static final int TYPE_DT_FLOAT  =    3;       
  public static final int TYPE_DT_DOUBLE =    4;       
  public static final int TYPE_DT_DATE   =    5;       // java.util.date
  public static final int TYPE_DT_BOOL   =    6;       // java.lang.BOOLEAN
  public static final int TYPE_DT_LONG   =    7;       
  public static final int TYPE_DT_SHORT  =    8;       
  public static final int TYPE_DT_BYTE   =    9;       
  public static final int TYPE_DT_CHAR   =   10;
  public static final int TYPE_DT_SPATIAL=   20;       // com.oracle.pg.spatial
  public static final int TYPE_DT_JSON   =   25;       // oracle.sql.json
  public static final int TYPE_DT_URI    =   30;
  public static final int TYPE_DT_SERI   =  101;       // Serializable JAVA
};

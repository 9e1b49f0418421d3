/*
 * Holds one PGQL-to-SQL translation: the result column descriptors, the SQL text and the bind
 * values, all set once in the constructor. The getters return the stored references, while
 * toString, equals and hashCode each use all three parts together.
 */
package oracle.pg.rdbms;

import java.util.Arrays;
import java.util.List;

public class OraclePgqlSqlTransImpl  implements OraclePgqlSqlTrans {

  private final OraclePgqlColumnDescriptor[] returnTypes;
  private final String sqlTranslation;
  private final List<Object> sqlBvList;
 
  public OraclePgqlSqlTransImpl(OraclePgqlColumnDescriptor[] returnTypesArg, StringBuffer sqlBuffArg, 
                                   List<Object> sqlBvListArg )  {
    returnTypes = returnTypesArg;
    // The buffer is copied into a String here, so later appends to the caller's buffer leave the
    // stored SQL unchanged.
    sqlTranslation = sqlBuffArg.toString();
    sqlBvList = sqlBvListArg;
  }
 
  @Override
  public OraclePgqlColumnDescriptor[] getReturnTypes() {
    return returnTypes;
  }

  @Override
  public String getSqlTranslation() {
    return sqlTranslation;
  }

  @Override
  public List<Object> getSqlBvList() {
    return sqlBvList;
  }

  @Override
  public String toString() {
    StringBuffer buff = new StringBuffer("");
    buff.append("Return Columns: {");
    OraclePgqlColumnDescriptor[] cols = getReturnTypes();
    if ( cols != null ) {
      for (int i=0; i<cols.length; i++) {
        if ( i>0 ) buff.append(", ");
        // Each column renders as index:(descriptor), for example "0:(a), 1:(b)".
        buff.append(i).append(":(").append(cols[i].toString()).append(")");
      }
    }
    buff.append("}\n");
    buff.append("SQL Translation:\n");
    buff.append(getSqlTranslation());
    buff.append("\nBind Values List:\n");
    buff.append(getSqlBvList());
    return(buff.toString());
  }
 
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The getClass check means a subclass instance never equals this one, even when its contents
    // match.
    if (o == null || getClass() != o.getClass()) return false;

    OraclePgqlSqlTrans s = (OraclePgqlSqlTrans) o;
    OraclePgqlColumnDescriptor[] c = s.getReturnTypes();
    // If both arrays are non-null, they are compared element by element. If only one is null, the
    // objects are unequal. If both are null, the arrays count as equal and the check moves on to
    // the SQL.
    boolean bSame = ( c != null && this.returnTypes != null );

    if ( bSame ) {
      if ( c.length != this.returnTypes.length )
        return (false);
      for (int i=0; i<c.length; i++) {
        if ( ! c[i].equals(this.returnTypes[i]) )
          return (false);
      }
    } else if ( c != null && this.returnTypes == null ) {
      return (false);
    } else if ( c == null && this.returnTypes != null ) {
      return (false);
    }

    String sql = s.getSqlTranslation();
    if ( sql != null && ! sql.equals(this.sqlTranslation) ){
      return(false);
    } else if ( sql == null && this.sqlTranslation != null ) {
      return(false);
    }
 
    List<Object> bvList = s.getSqlBvList();
    if ( bvList != null && ! bvList.equals(this.sqlBvList) ){
      return(false);
    } else if ( bvList == null && this.sqlBvList != null ) {
      return(false);
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hc = 31;

    // Each non-null field is folded into hc: the array hash is multiplied in, and the SQL and
    // bind-list hashes are XOR-ed in after scaling by 31. A null field leaves hc unchanged, so an
    // all-null object hashes to 31.
    if ( returnTypes != null ) hc *= 31 * Arrays.hashCode(returnTypes);
    if ( sqlTranslation != null ) hc ^= 31 * sqlTranslation.hashCode();
    if ( sqlBvList != null ) hc ^= 31 * sqlBvList.hashCode();

    return hc;
  }
}

package oracle.pg.rdbms;

import java.util.List;

/**
 * Interface describing the result of a PGQL to SQL translation.
 * 
 */
public interface OraclePgqlSqlTrans {

  /**
   * @return method to return the datatypes of the columns in the result set based on the PGQL
   *         string.
   */
  public OraclePgqlColumnDescriptor[] getReturnTypes();

  /**
   * @return the SQL String that is the translation of the original PGQL String.
   */
  public String getSqlTranslation();

  /**
   * @return a list of bind values corresponding to the bind variables in the SQL String returned by
   *         getSqlTranslation.
   * 
   */
  public List<Object> getSqlBvList();

}

/*
 * Holds an owner, table name, numeric id and table flag for one database object, and can build
 * such a record from a possibly qualified name by letting the database split it.
 * extractTableMetadata runs an anonymous PL/SQL block that calls DBMS_UTILITY.NAME_TOKENIZE and
 * keeps only the first two tokens, as owner and table.
 */
package oracle.pg.ogcs.gmodeler.table;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleConnection;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePropertyGraphUtils;

public class TableMetaData{
  static SimpleLog ms_log = SimpleLog.getLog(TableMetaData.class);

  long      m_lId;
  String    m_owner;
  String    m_table;
  /**
   * Defaults to true; only the four-argument constructor or setIsTable can make it false, and the
   * no-argument constructor leaves id 0 and owner and table null.
   */
  boolean   m_isTable = true;
  
  public TableMetaData( ) {
  }
  
  /**
   * Same as the four-argument form with isTable set to true.
   */
  public TableMetaData(long lId, String owner, String table) {
    m_owner = owner;
    m_lId = lId;
    m_table = table;
    m_isTable = true;
  }
  
  public TableMetaData(long lId, String owner, String table, boolean isTable) {
    m_owner = owner;
    m_lId = lId;
    m_table = table;
    m_isTable = isTable;
  }
  
  public long getId(){
    return m_lId;
  }
  
  public void setId(long lId){
    m_lId = lId;
  }

  public boolean getIsTable(){
    return m_isTable;
  }
  
  public void setIsTable(boolean isTable){
    m_isTable = isTable;
  }
  
  public void setTable(String table){
    m_table = table;
  }
  
  public void setOwner(String owner){
    m_owner = owner;
  }

  public String getOwner(){
    return m_owner;
  }

  public String getTable(){
    return m_table;
  }
  
  //used for fully qualified table name
  public static TableMetaData extractTableMetadata(long id, OracleConnection conn, String tableStr) throws Exception{

    CallableStatement cs = null;
    int        iErrorCode = 955;
    // The block binds six positional parameters: the input name first, then the tokenizer outputs
    // a, b, c, dblink and nextpos in that order, which the index numbers used below must match.
    String statement = " declare"
                       +"          l_a      varchar2(30);"
                       +"      l_b      varchar2(30);"
                       +"      l_c      varchar2(30);"
                       +"      l_dblink varchar2(30);"
                       +"      l_next   number;"
                       +" begin"
                       +"      dbms_utility.name_tokenize(name   => ?,"
                       +"                                a      => ?,"
                       +"                                b      => ?,"
                       +"                                c      => ?,"
                       +"                                dblink => ?,"
                       +"                                nextpos=> ? );"
                       +" end;";    
    try {
      cs = conn.prepareCall(statement);
      cs.setString(1, tableStr);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.executeUpdate();
      // Output a becomes the owner and b becomes the table name, so SCOTT.EMP gives owner SCOTT
      // and table EMP; c, dblink and nextpos are registered but never read.
      String owner = cs.getString(2);
      String tableName = cs.getString(3);
     
      if( ms_log.isInfoEnabled() ){
        ms_log.info("extractTableMetadata: owner "+owner+", table name "+tableName);
      }
   
      return new TableMetaData(id, owner,tableName);
    } catch (SQLException sqle){
      ms_log.info("extractTableMetadata: error found, exception is ", sqle);
      throw sqle;
    } finally {
      OraclePropertyGraphUtils.quietlyCloseStmt(cs);
    }
  }
}

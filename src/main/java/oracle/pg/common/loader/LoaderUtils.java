/*
 * Turns loader input into Oracle database objects. A CSV stream's header line is parsed into
 * column names and Java types, the remaining lines are written into a file in a database directory
 * through a generated PL/SQL block, and an external table is then created over that file.
 * getDatatypeAsSQLType supplies the column types both for that external table and for regular
 * tables built by createTable, which can add a primary key. prepareNamedPipe works on the client
 * file system instead: it creates a FIFO with mkfifo and chmod and returns its file name. The
 * static logger and its two level flags are shared by every method.
 */
package oracle.pg.common.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import oracle.pg.common.ColumnToAttrMapping;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.csvconverter.OraclePropertyGraphCSVConverter;
import oracle.pg.rdbms.OracleElementIteratorImpl;

public class LoaderUtils
{
  
  static SimpleLog ms_log = SimpleLog.getLog(LoaderUtils.class);

  /**
   * The level flags are read once when the class loads, so later changes to the log level do not
   * change which guarded messages are written.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  static boolean ms_bError = ms_log.isErrorEnabled(); 
  
  /**
   * Returns true when the current schema's user_tables has a row for the name. The name is
   * upper-cased first, so only names stored in upper case, as unquoted names are, can match.
   */
  private static boolean existsTable(String tableName, Connection conn)
  {
      ResultSet rs = null;
      CallableStatement stmt = null;
      try
      {
         String szQuery = "select table_name from user_tables where table_name = ?";
         
         if ( ms_bDebug )
            ms_log.debug( "existsTable: prepare callable statement " + szQuery,  " for table " + tableName ) ;
        
         stmt = conn.prepareCall(szQuery);
         
         stmt.setString(1,  tableName.toUpperCase());
     
         if ( ms_bDebug )
            ms_log.debug("existsTable: execute query");
       
         rs = stmt.executeQuery();
      
         if ( rs != null )
         {
            if (rs.next())
            {
               if ( ms_bDebug )
                  ms_log.debug("existsTable: table exists, return true");
               return true;
            }
         }
         if ( ms_bDebug )
            ms_log.debug("existsTable: table not defined in the database, ", "return false");

         return false;
      }
     
      catch ( SQLException e )
      {
         if ( ms_bDebug )
            ms_log.error("existsTable: SQL Statement cannot be executed, Exception is ", e);
         
         OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);      
         // The SQLException is not attached, so callers get only an unchecked
         // OraclePropertyGraphException.
         throw new OraclePropertyGraphException();
      }
      finally
      {
         if ( ms_bDebug )
            ms_log.debug("existsTable: done .................... ");
          
          
          // Closing in finally releases the result set and statement on every path, including the
          // early return of true.
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt); 
      }
   }
  
  /**
   * Builds CREATE TABLE ... ORGANIZATION EXTERNAL over fileName in szDirectory, with one column
   * per entry of colNames. colDatatypes is indexed in step with colNames, so it must be at least
   * as long. For example, names {ID, NAME} with {Integer, String} give quoted ID integer, quoted
   * NAME nvarchar2(3000).
   */
  public static void createExternalTable(String fileName, String tableName, String szDirectory, 
         String[] colNames, Class<?>[] colDatatypes, Connection conn) throws IOException, SQLException
  {
    StringBuilder sbCreateTblStmt = new StringBuilder("CREATE TABLE ");
    
    sbCreateTblStmt.append(Util.enquoteTableName(conn, tableName)).append("(");

    for ( int iIdx = 0; iIdx < colNames.length; iIdx++ )
    {
       ms_log.error("createExternalTable: add col name " + colNames[iIdx]);
       
       sbCreateTblStmt.append( Util.enquoteTableName(conn, colNames[iIdx]) ).append(" ").append(getDatatypeAsSQLType(colDatatypes[iIdx]));
       
       // A separator is added after every column but the last.
       if ( iIdx < ( colNames.length - 1 ) )
          sbCreateTblStmt.append(", ");
    }
  
    // The external table reads every record of the file as data; the file holds no header line.
    sbCreateTblStmt.append(") ORGANIZATION EXTERNAL (default directory ").append(Util.enquoteTableName(conn, szDirectory)).
                        append(" access parameters (RECORDS DELIMITED BY NEWLINE) location (").append(Util.enquoteLiteral(conn, fileName)).append("))");
    
    if ( ms_bError )
       ms_log.error("createExternalTable: table stmt is " + sbCreateTblStmt.toString());
    
    Statement stmt = null;
    try 
    {        
       stmt = conn.createStatement();
       // A plain Statement is used because DDL cannot take bind parameters for identifiers; every
       // name is enquoted and the file name is enquoted as a literal instead.
       stmt.execute( sbCreateTblStmt.toString() );
    } 
    finally 
    {
       // The statement is closed even when execution fails, and the SQLException still reaches the
       // caller.
       OraclePropertyGraphUtilsBase.quietlyCloseStmt(stmt);
    }
  }

  /**
   * Returns the table name it used for the external table, already enquoted.
   */
  public static String createExternalTableFromCSVInputStream(InputStream is, String fileName, String szDirectory, char delimiter, Connection conn) throws IOException, SQLException
  {   
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
 
    ms_log.error("createExternalTableFromCSVInpuStream: read first line of file to get ColumnToAttr mappings");
    
    // Reading the header here consumes it from br, so loadFileIntoDatabaseDirectory copies only
    // the data lines that follow.
    String szCsvRecord = br.readLine();  
    
    if ( ms_bError )
       ms_log.error("createExternalTableFromCSVInputStream: first line is " + szCsvRecord);
    
     ColumnToAttrMapping [] colAttrs = OraclePropertyGraphCSVConverter.parseHeaderToColumnToAttrMappings(szCsvRecord , delimiter);
     
     if ( ms_bError )
        ms_log.error("createExternalTable: generate create table statement from col2attr mappings");
     
     String[] colNames        = new String[ colAttrs.length ];
     Class<?>[] colDatatypes  = new Class<?>[ colAttrs.length ];
     
     int idx = 0;
     // idx keeps colNames and colDatatypes aligned with the header's column order.
     for ( ColumnToAttrMapping colAttr : colAttrs )
     {
        colNames[idx]        = colAttr.getAttrName();
        colDatatypes[idx]    = colAttr.getDTClass();

        idx++;
     }
 
     loadFileIntoDatabaseDirectory(br, szDirectory, fileName, conn);
     
     // Closing the BufferedReader also closes the wrapped InputStream.
     br.close();
     
     // tableName is the fileName minus its extension
     String tableName = Util.enquoteTableName(conn, fileName.substring(0, fileName.indexOf(".")));
        
     createExternalTable(fileName, tableName, szDirectory, colNames, colDatatypes, conn);
     
     return tableName;
  }

   /**
    * Writes every remaining line of br into fileName under szDirectory by running one anonymous
    * PL/SQL block that holds one UTL_FILE.PUT_LINE call per line. The whole file therefore becomes
    * part of the statement text, which grows with the input.
    */
   public static void loadFileIntoDatabaseDirectory(BufferedReader br, String szDirectory, 
             String fileName, Connection conn  ) throws SQLException
   {
      PreparedStatement stmt = null; 
      try
      {
         ms_log.debug("loadFileIntoDatabaseDirectory: started");  
           
         StringBuffer sb = new StringBuffer();
         
         sb.append( "declare fHandle UTL_FILE.FILE_TYPE; ").
            append(" begin fHandle:= UTL_FILE.FOPEN(?, ?, 'w'); "); 
         
         String line;
         
         while ( ( line = br.readLine() ) != null )
            sb.append(" utl_file.put_line(fHandle, ").append(Util.enquoteLiteral(conn,line)).append("); ");
         
         sb.append(" utl_file.fclose(fHandle);");
         sb.append(" end; ");      
         
         if ( ms_bError )
         {
            ms_log.error("loadFileIntoDatabaseDirectory: execute statement " + sb.toString());
            ms_log.error("loadFileIntoDatabaseDirectory: execute file name " + fileName );
            ms_log.error("loadFileIntoDatabaseDirectory: execute directory " + szDirectory );
         }
         
         stmt = conn.prepareStatement( sb.toString() );

         // The bind order follows the FOPEN placeholders: directory first, then file name.
         stmt.setString(1, szDirectory);
         stmt.setString( 2, fileName );

         stmt.execute();
      }
      catch (Exception e )
      {
         // Every failure, including an IOException from readLine, is rethrown wrapped in an
         // unchecked exception.
         throw new OraclePropertyGraphException(e);
      }
      finally {
         ms_log.debug("loadFileIntoDatabaseDirectory: close statement");
         OracleElementIteratorImpl.quietlyCloseStmt( stmt );
      }
      
   }
   /**
    * Matching uses equals on the exact class, so a subclass does not match its parent.
    * java.sql.Date, a subclass of java.util.Date, reaches the final throw, while Timestamp has its
    * own entry. A null type maps to the same nvarchar2(3000) as String, and Long and Double both
    * map to number.
    */
   public static String getDatatypeAsSQLType(Class<?> type)
   {
      if (type == null)
         return  "nvarchar2(3000)";
   
      if (Integer.class.equals(type))
         return "integer";
      
      if (Long.class.equals(type))
         return "number";
      
      if (Float.class.equals(type))
         return "float";
      
      if (Double.class.equals(type))
         return "number";
      
      if ( Date.class.equals(type) )
         return "date";
      
      if ( Timestamp.class.equals(type) )
         return "timestamp with time zone";
      
      if ( Boolean.class.equals(type) )
         return  "varchar(1)";
      
      if ( Blob.class.equals(type) )
         return  "blob";
      
      if (String.class.equals(type))
         return  "nvarchar2(3000)";
     
      // Any class not listed, for example Short, ends here.
      throw new OraclePropertyGraphException("Storing properties of type " + type + " in a database table not supported");
   }
   
   /**
    * Creates a regular table whose columns are built as in createExternalTable. If pkColNames is
    * non-empty, a primary-key constraint named from the raw tableName is added: tableName V with
    * key {VID} gives CONSTRAINT quoted PK_V PRIMARY KEY( quoted VID ). A null or empty pkColNames
    * adds no constraint.
    */
   public static void createTable(String tableName, Connection conn, String[] pkColNames, String[] colNames, Class<?>[] dataTypes) throws SQLException
   {   
      PreparedStatement stmt = null; 
      
      try
      {     
         String enquotedTableName = Util.enquoteNameSQLName(conn, tableName);
         
         ms_log.debug("createTable: started");  
           
         StringBuffer sb = new StringBuffer();
         
         sb.append("create table ").append(enquotedTableName).append(" ( "); 
        
         for (int idx = 0; idx < colNames.length; idx++)
         {  
            sb.append( Util.enquoteColumnName(conn, colNames[idx]) ).append(" ").append(getDatatypeAsSQLType(dataTypes[idx]));

            if ( idx < (colNames.length-1))
               sb.append(", ");
         }
      
         if ( pkColNames != null && pkColNames.length > 0 )
         {
            sb.append( ", CONSTRAINT ").append(Util.enquoteColumnName(conn,"PK_" + tableName)).
               append(" PRIMARY KEY( ");
         
            for (int idx = 0; idx < pkColNames.length; idx++)
            {
               sb.append(Util.enquoteColumnName(conn, pkColNames[idx]));

               if ( idx < (pkColNames.length - 1) )
                  sb.append(", ");
            }
            sb.append(" ) ");
         }
         sb.append(" ) ");      

         stmt = conn.prepareStatement( sb.toString() );
         
         stmt.execute();
      }
      catch (SQLException sqle )
      {
         // Error code 910 gets its own message, which points to 32K maximum length support, the
         // setting the nvarchar2(3000) columns depend on.
         if ( sqle.getErrorCode() ==  910 )
         {
            String szError = "prepareTwoTablesGraphVertexTab: Please enable 32K maximum length support to avoid the following error. ";
            
            ms_log.error( szError, sqle);
            
            throw new OraclePropertyGraphException( szError, sqle);
         }
        
         /**
          * ORA-01031: insufficient privileges
          * - this is  returned as Exception if user has no 'create table' or 'create any table'permission
          */
         if ( sqle.getErrorCode() == 1031 )
         {  
            // Missing privileges are logged only at debug level; every SQLException is still
            // rethrown below.
            ms_log.debug("prepareTwoTablesGraphVertexTab: ", sqle );
         }
         else
         { 
            ms_log.error("prepareTwoTablesGraphVertexTab:", sqle );
         }
        
         throw new OraclePropertyGraphException(sqle);
      }
      finally {
         ms_log.debug("loadFileIntoDatabase: close statement");
         OracleElementIteratorImpl.quietlyCloseStmt( stmt );
      } 
   }

    /**
     * For prefix p, source v and directory /tmp, the pipe path is /tmp/p_v.dat and the return
     * value is just p_v.dat, without the directory.
     */
    public static String prepareNamedPipe(String szSrcFileName, String szDirectory, String szNamedPipePrefix, OutputStream os ) throws Exception
    {
        String szFileNamedPipe = szNamedPipePrefix + "_" + szSrcFileName + ".dat";

        String szFilePathNamedPipe = szDirectory  + "/" + szFileNamedPipe;

        // The probe must leave nothing behind, because mkfifo fails when the path already exists.
        szFilePathNamedPipe =  ensureFileCanBeCreated(szFilePathNamedPipe);

        String szSanitizedFileNamePipe = Util.sanitizeSimpleFileName(szFilePathNamedPipe);

        Process proc = Runtime.getRuntime().exec("mkfifo " + szSanitizedFileNamePipe);


        // waitFor must come first: exitValue throws IllegalThreadStateException if the process has
        // not finished.
        proc.waitFor();
        int iExitValue = proc.exitValue();

        if ( iExitValue == 0 )
        {
            if ( ms_log.isErrorEnabled() )
                ms_log.error("createNamedPipe: creating named pipe " + szFileNamedPipe + ": successful");

            Process procCP = Runtime.getRuntime().exec("chmod 755 " + szSanitizedFileNamePipe);

            procCP.waitFor();
            int iExitValueCP = procCP.exitValue();

            // A failed chmod is not reported; only success is logged.
            if ( iExitValueCP == 0 && ms_log.isErrorEnabled() )
                ms_log.error("createNamedPipe: change permission " + szFileNamedPipe + ": successful");
        }
        else
        {
            // When mkfifo fails, an existing path is taken as a reusable pipe. Only existence is
            // checked, not that the path is a FIFO.
            File fPipe =  new File(Util.myCheckName(szFilePathNamedPipe));

            if ( fPipe.exists() )
            {
                if ( ms_log.isErrorEnabled() )
                    ms_log.error("createNamedPipe: creating named pipe " + szFileNamedPipe + ": successful - reusing existing pipe");
            }
            else
            {
                // A failed creation is only logged; the method still returns the pipe name without
                // throwing.
                if ( ms_log.isErrorEnabled() )
                    ms_log.error("createNamedPipe: creating named pipe " + szFileNamedPipe + ": failed, exit value = " + iExitValue);
            }
        }

        ms_log.error("createNamedPipe: create output stream for pipe ");

        ms_log.error("createNamedPipe: return name of pipe"+szFileNamedPipe);

       return szFileNamedPipe;
    }


    /**
     * Checks that the path can be created by creating an empty file and deleting it again, and
     * returns the name unchanged. If the file already exists, nothing is touched. An IOException
     * from createNewFile propagates, and a SQLException from Util.myCheckName is rethrown as an
     * IOException.
     */
    static String ensureFileCanBeCreated(String szFileName ) throws IOException
    {
        File file = null;

        try {
            file = new File(Util.myCheckName( szFileName ));

            if ( file.exists()  )
            {
                ms_log.debug("ensureFileCanBeCreated: file exists already");
            }
            else
            {
                ms_log.debug("ensureFileCanBeCreated: create a new file");
                file.createNewFile();
                ms_log.debug("ensureFileCanBeCreated: delete the file");
                file.delete();
                ms_log.debug("ensureFileCanBeCreated: done");
            }

            return szFileName;
        }
        catch (SQLException sqle )
        {
            throw new IOException(sqle);
        }
    }
}

/*
 * Static helpers that validate and quote SQL names and literals. Most try a local check first
 * (checkSQLName, which rejects dots and defers to the spatial utility) and fall back to an Oracle
 * JDBC statement round trip when that check throws. Other helpers check simple file names against
 * a configured character set and compare dates by their text.
 */
package oracle.pg.common;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import oracle.jdbc.OracleStatement;

public class Util
{
 
  static SimpleLog ms_log = SimpleLog.getLog(Util.class);
  
  /**
   * Null passes through as null. Any dot is rejected here, before the length and character check
   * is delegated, so dotted names always take the fallback paths in the callers below.
   */
  public static String checkSQLName(String string, int maxStringLength)
            throws SQLException
  {
    if (string == null) 
      return null;
    
    
    if (string.contains(".")) 
          throw new SQLException("The input string cannot contain '.'");
    
    return oracle.spatial.util.Util.checkSQLName(string, maxStringLength);
  }
  
  public static String myCheckName(String string) 
    throws SQLException
  {
    // Null or empty input gives null; otherwise the loop copies every character of the trimmed
    // text, so the result equals string.trim().
    if (string == null || string.length() == 0) 
            return null;
   
    String tmpString = string.trim();
        
    StringBuilder sb = new StringBuilder();
        
    for (int i = 0; i < tmpString.length(); i++) {
        
        char ch = tmpString.charAt(i);
            
        sb.append(ch);
    }
        
    return sb.toString();
  } 
  
  public static String qualifiedSQLName(Connection conn, String name)
            throws SQLException
  {
    return oracle.spatial.util.Util.qualifiedSQLName(conn, name);
  }
  
  public static int getMaxLengthAllowed()
  {
    // Default maximum name length, used by the two-argument getValidatedGraphName and by
    // enquoteNameSQLName.
    return 30;
  }
  
  /**
   * Creates a statement only to reach the driver's enquoteLiteral, and closes it in finally even
   * if quoting throws. A null name returns null without touching the connection.
   */
  public static String enquoteLiteral(Connection conn, String name)
    throws SQLException
  {
    String sqlName = null;
    Statement stmt = null;
    
    try
    {
      if (name != null)
      {
        stmt = conn.createStatement();
        sqlName = ((OracleStatement)stmt).enquoteLiteral(name);
      }
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
    return sqlName;
   }
  
  /**
   * Validates a name as a SQL identifier through the driver, quoting it only when required.
   */
  public static String simpleSqlNameCheck(Connection conn, String name)
    throws SQLException
  {
    String sqlName = null;
    Statement stmt = null;
    
    try
    {
      // A null name returns null without opening a statement; the statement is closed in finally,
      // as in enquoteLiteral.
      if (name != null)
      {
        stmt = conn.createStatement();
        sqlName = ((OracleStatement)stmt).enquoteIdentifier(name, false);
      }
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
    return sqlName;
   }
  
  public static String enquoteLiteral(Connection conn, String literal, int maxLengthAllowed)
    throws SQLException
  {
    String newLiteral = null;
    
    // The fast path wraps the locally checked text in single quotes. If the check throws, for
    // example on a.b, the driver quotes the original literal instead.
    try
    {
      newLiteral = checkSQLName(literal, maxLengthAllowed);
      newLiteral = '\'' + newLiteral + '\'';
    }
    catch (SQLException sqle)
    {
      ms_log.debug("enquoteLiteral: make a DB roundtrip");
      newLiteral = enquoteLiteral(conn, literal);
    }
    return newLiteral;
  }
  
  public static String getValidatedGraphName (Connection conn, String graphName, int maxLengthAllowed)
      throws SQLException
  {
    String newLiteral = null;

    try
    {
      // A name that passes the local check is returned as checked, without quotes; only a failed
      // check costs a database round trip through simpleSqlNameCheck.
      newLiteral = checkSQLName(graphName, maxLengthAllowed);
    }
    catch (SQLException sqle)
    {
      ms_log.debug("getValidatedGraphName: make a DB roundtrip");
      newLiteral = Util.simpleSqlNameCheck(conn, graphName);
    }
    return newLiteral;
  }
  
  public static String getValidatedGraphName (Connection conn, String graphName)
      throws SQLException
  {
    int maxLengthAllowed = getMaxLengthAllowed();
    return getValidatedGraphName(conn, graphName,maxLengthAllowed);
  }
  
  public static String enquoteNameSQLName(Connection conn, String name)
            throws SQLException
  {
    String newName = null;

    try
    {
      newName = checkSQLName(name, getMaxLengthAllowed());
      // On the local path the checked name is upper-cased and double-quoted. A failed check hands
      // the original name to the spatial utility over the connection.
      newName = '"' + newName.toUpperCase() + '"';
    }
    catch (SQLException sqle)
    {
      ms_log.debug("enquoteNameSQLName: make a DB roundtrip");
      newName = oracle.spatial.util.Util.enquoteNameSQLName(conn, name);
    }
    
    
    return newName;
  }
  
  public static String enquoteTableName(Connection conn, String tableName)
    throws SQLException
  {
    return oracle.spatial.util.Util.enquoteTableName(conn, tableName);
  }
  
  public static String enquoteColumnName(Connection conn, String columnName)
    throws SQLException
  {
    return oracle.spatial.util.Util.enquoteTableName(conn, columnName);
  }
  
  /**
   * Helper function for enquoting column names, *case sensitive* 
   */
  public static String enquoteColumnNameCaseSensitive(Connection conn, String name) throws SQLException
  {
    return oracle.spatial.util.Util.enquoteNameSQLName(conn, name, false);
  }
  
  /**
   * Ensures that a simple file name is non-empty and uses only the allowed characters.
   */
  public static String sanitizeSimpleFileName(String fileName) throws IllegalArgumentException
  {
    // The allowed set is read from ParametersBase on every call, before the null check.
    String allowedChars = ParametersBase.getInstance().getAllowedCharactersForSimpleFileNames();
    
    if ( fileName == null || fileName.length() == 0)
      throw new IllegalArgumentException("sanitizeSimpleFileName: file name should not be null or empty");
    
    // The first character missing from the allowed set throws, with that character and the whole
    // name in the message; a name that passes is returned unchanged.
    for( int index = 0; index < fileName.length(); index++)
    {
      char c = fileName.charAt(index);
      if ( allowedChars.indexOf(c) < 0)
        throw new IllegalArgumentException("sanitizeSimpleFileName: character " + c + " in file name " + fileName + " is not allowed");
    }
    
    return (fileName);
  }
  
  /**
   * Compares two dates, given as Date or String, by their string representations.
   */
  public static boolean compareDates( Object o1, Object o2)
  {
     // Null, or any type other than Date or String, yields false instead of an exception.
     if (o1 == null || o2 == null)
      return (false);
    
    if (! ( o1 instanceof Date || o1 instanceof String ) || ! ( o2 instanceof Date || o2 instanceof String) )
      return (false);
    
    String s1 = null;
    String s2 = null;
    
    // Timestamp, a Date subclass, renders through its own toString format, which differs from
    // Date's.
    if ( o1 instanceof String )
      s1 = (String)o1;
    else if ( o1 instanceof Timestamp )
      s1 = ((Timestamp)o1).toString();
    else
      s1 = ((Date)o1).toString();
    
    if ( o2 instanceof String )
      s2 = (String)o2;
    else if (o2 instanceof Timestamp)
      s2 = ((Timestamp)o2).toString();
    else
      s2 = ((Date)o2).toString();

    // The comparison is purely textual: a String equals a Date only when it matches the Date's
    // toString output exactly, and two Dates are equal only when their renderings are identical.
    return ( s1.equals(s2));

    
  }
}

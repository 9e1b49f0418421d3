/*
 * Stand-in for the vendor's spatial utility library (not used here): the SQL name checks that
 * the graph code calls, done here for real.
 */
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Util
{
  private static final int MAX_IDENTIFIER_LENGTH = 128;

  /**
   * Returns the name when it is a simple SQL name: a letter, then letters, digits, '_', '$' or
   * '#', at most maxLength characters. Anything else raises an SQLException.
   */
  public static String checkSQLName(String name, int maxLength) throws SQLException
  {
    if (name == null)
      return null;
    if (name.length() == 0 || name.length() > maxLength)
      throw new SQLException("Invalid SQL name length (1 to " + maxLength + "): " + name);
    if (!isSimpleName(name))
      throw new SQLException("Invalid SQL name: " + name);
    return name;
  }

  /**
   * Checks a name of the form [schema.]object where each part is a simple or a double-quoted
   * SQL name, and returns it unchanged.
   */
  public static String qualifiedSQLName(Connection conn, String name) throws SQLException
  {
    List<String> parts = splitQualified(name);
    if (parts.size() > 2)
      throw new SQLException("Invalid qualified SQL name: " + name);
    for (String part : parts)
    {
      if (!isQuoted(part))
        checkSQLName(part, MAX_IDENTIFIER_LENGTH);
    }
    return name;
  }

  /**
   * Returns the name as one double-quoted identifier, upper-cased.
   */
  public static String enquoteNameSQLName(Connection conn, String name) throws SQLException
  {
    return enquoteNameSQLName(conn, name, true);
  }

  /**
   * Returns the name as one double-quoted identifier; it is upper-cased when bUpperCase is true.
   * A name that is quoted already is returned as it is; a name holding a double quote or a NUL
   * character is refused.
   */
  public static String enquoteNameSQLName(Connection conn, String name, boolean bUpperCase)
    throws SQLException
  {
    if (name == null)
      return null;
    if (isQuoted(name))
      return name;
    if (name.length() == 0 || name.length() > MAX_IDENTIFIER_LENGTH ||
        name.indexOf('"') >= 0 || name.indexOf('\0') >= 0)
      throw new SQLException("Invalid SQL name: " + name);
    return '"' + (bUpperCase ? name.toUpperCase() : name) + '"';
  }

  /**
   * Quotes each part of a name of the form [schema.]table, upper-cased.
   */
  public static String enquoteTableName(Connection conn, String name) throws SQLException
  {
    if (name == null)
      return null;
    StringBuilder sb = new StringBuilder();
    for (String part : splitQualified(name))
    {
      if (sb.length() > 0)
        sb.append('.');
      sb.append(enquoteNameSQLName(conn, part, true));
    }
    return sb.toString();
  }

  private static boolean isSimpleName(String name)
  {
    if (!Character.isLetter(name.charAt(0)))
      return false;
    for (int idx = 1; idx < name.length(); idx++)
    {
      char c = name.charAt(idx);
      if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#')
        return false;
    }
    return true;
  }

  private static boolean isQuoted(String name)
  {
    return name.length() > 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"' &&
           name.indexOf('"', 1) == name.length() - 1 && name.indexOf('\0') < 0;
  }

  /**
   * Splits a name at the dots that stand outside double quotes.
   */
  private static List<String> splitQualified(String name) throws SQLException
  {
    if (name == null || name.length() == 0)
      throw new SQLException("Invalid SQL name: " + name);
    List<String> parts = new ArrayList<String>();
    boolean bInQuotes = false;
    int iStart = 0;
    for (int idx = 0; idx < name.length(); idx++)
    {
      char c = name.charAt(idx);
      if (c == '"')
        bInQuotes = !bInQuotes;
      else if (c == '.' && !bInQuotes)
      {
        parts.add(name.substring(iStart, idx));
        iStart = idx + 1;
      }
    }
    parts.add(name.substring(iStart));
    for (String part : parts)
    {
      if (part.length() == 0)
        throw new SQLException("Invalid SQL name: " + name);
    }
    return parts;
  }
}

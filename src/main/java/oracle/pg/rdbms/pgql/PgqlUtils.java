package oracle.pg.rdbms.pgql;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePropertyGraph;

public class PgqlUtils
{
  private static SimpleLog ms_log = SimpleLog.getLog(PgqlUtils.class);

  /**
   * This function unescapes the content of a PGQL String literal (the enclosing quotes must be removed first)
   * 
   * <P> "\\" -> "\" 
   * <BR> "\n" -> LF (u'000A')
   * <BR> "\t" -> tab character (u'0009')
   * <BR> "\r" -> CR (u'000D')
   * 
   * <P>throws PgqlToSqlException if it contains any other escape sequence or ends with a single backslash
   * <BR>("bad \z term") 
   * 
   * @param str String literal content to unescape
   * @return unescaped PGQL String literal
   * @throws PgqlToSqlException
   */
  public static String unescapePgqlString(String str) throws PgqlToSqlException
  {
    // A null str throws NullPointerException here rather than PgqlToSqlException; an empty str
    // returns an empty string.
    char[] chars = str.toCharArray();
    StringBuffer unescStr = new StringBuffer("");

    for (int i=0; i<chars.length; i++)
    {
      // Each backslash consumes exactly one following character, so "\\\\n" yields a backslash
      // then 'n', not a newline.
      if (chars[i] == '\\')
      {
        // no characters after the \ to escape
        if (i+1 >= chars.length) throw new PgqlToSqlException("Invalid String literal: \"" + str + "\"");
        else if (chars[i+1] == '\\') unescStr.append('\\');
        else if (chars[i+1] == 'n') unescStr.append('\n');
        else if (chars[i+1] == 't') unescStr.append('\t');
        else if (chars[i+1] == 'r') unescStr.append('\r');
        // invalid escape sequence
        else throw new PgqlToSqlException("Invalid String literal: \"" + str + "\"");

        // advance (escaped character)
        i++;
      }
      else unescStr.append(chars[i]);
    }
    
    if (ms_log.isDebugEnabled()) ms_log.debug("unescapePgqlString input=[" + str + "] output=[" + unescStr + "]");

    return unescStr.toString();
  }

  /**
   * Escape SQL value per Oracle's requirements and enclose value in an N'...' literal
   * - Replace all instances of <B><I>'</I></B> with <B><I>''</I></B>
   *
   * @param opg the OraclePropertyGraph containing global data (if null, a PgqlToSqlException will be thrown)
   * @param str the String to escape (i.e. String value to be contained in a SQL string literal)
   * @return escaped and enclosed SQL string literal
   * @throws PgqlToSqlException if the graph is null or the literal cannot be escaped
   */
  public static String escapeAndEnquoteLiteral(OraclePropertyGraph opg, String str) throws PgqlToSqlException
  {
    // The graph is checked but not otherwise used, so callers must still pass a non-null one.
    if (opg == null) throw new PgqlToSqlException("Property Graph is null, please set");

    String escStr = null;

    try
    {
      // Doubling each quote keeps the value inside one SQL literal, e.g. O'Brien becomes
      // n'O''Brien'. A null str throws here and is reported as PgqlToSqlException.
      escStr = "n'" + str.replace("'", "''") + "'";
    }
    catch (Exception ex)
    {
      throw new PgqlToSqlException("Invalid SQL literal " + str);
    }

    if (ms_log.isDebugEnabled()) ms_log.debug("escapeSingleQuotes input=[" + str + "] output=[" + escStr + "]");

    return(escStr);
  }
}

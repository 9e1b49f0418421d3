package oracle.pg.common;

/**
 * Small helpers shared by the backends.
 */
public class OracleCommonUtils
{
  /**
   * Mixes a value into a running hash code: the hash is rotated left by five bits, then the value
   * is added with an exclusive or, so the order of the values counts.
   */
  public static int revolve(int hc, int value)
  {
    return Integer.rotateLeft(hc, 5) ^ value;
  } // revolve(int hc, int value)

  /**
   * Mixes a property value into a running hash code, for the elements' hashCode. Only a value of a
   * type that their equals compares by equals() alone counts: other values are also equal when
   * their serialized forms match, and a null value is skipped, as equals skips it.
   */
  public static int revolveValue(int hc, Object value)
  {
    if (value instanceof String || value instanceof Integer || value instanceof Long ||
        value instanceof Double || value instanceof Float || value instanceof java.util.Date ||
        value instanceof Boolean || value instanceof Byte || value instanceof Short ||
        value instanceof Character)
      return revolve(hc, value.hashCode());
    return hc;
  } // revolveValue(int hc, Object value)

  /**
   * Undoes the escapes of an RDF literal lexical form: \t \b \n \r \f \" \' \\ and the
   * \\uXXXX and \\UXXXXXXXX code points. An unknown or cut escape is kept as it is.
   */
  public static String unescapeLiteral(String literal)
  {
    if (literal == null || literal.indexOf('\\') < 0)
      return literal;

    StringBuilder sb = new StringBuilder(literal.length());
    int idx = 0;
    while (idx < literal.length())
    {
      char c = literal.charAt(idx);
      if (c != '\\' || idx + 1 >= literal.length())
      {
        sb.append(c);
        idx++;
        continue;
      }

      char e = literal.charAt(idx + 1);
      int iHexLen = (e == 'u') ? 4 : ((e == 'U') ? 8 : 0);
      if (iHexLen > 0)
      {
        try
        {
          sb.appendCodePoint(Integer.parseInt(literal.substring(idx + 2, idx + 2 + iHexLen), 16));
          idx += 2 + iHexLen;
        }
        catch (RuntimeException ex)
        {
          // not a complete code point: keep the backslash as text
          sb.append(c);
          idx++;
        }
        continue;
      }

      int iPos = "tbnrf\"'\\".indexOf(e);
      if (iPos < 0)
      {
        sb.append(c);
        idx++;
      }
      else
      {
        sb.append("\t\b\n\r\f\"'\\".charAt(iPos));
        idx += 2;
      }
    }
    return sb.toString();
  } // unescapeLiteral(String literal)

} // class OracleCommonUtils

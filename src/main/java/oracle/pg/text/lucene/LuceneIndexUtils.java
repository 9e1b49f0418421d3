/*
 * Turns property key/value pairs into Lucene queries and turns stored Lucene fields back into Java
 * values. It also opens SearcherManagers, quietly releases searchers, managers and index writers,
 * and derives short hash IDs from strings. Two encodings run side by side. In the datatype mode,
 * the type is a suffix on the field name added by appendDTToKey, and numbers are matched with
 * NumericRangeQuery. In the other mode, the field name stays plain, the type is a prefix on the
 * term text from getDatatypePrefix, and matches are term, phrase or parsed queries.
 * getQueryUsingDatatypes and getQueryNoDatatypes dispatch on the value's Java class and send
 * strings to the string builders; all parsed syntax goes through parseQuery.
 */
package oracle.pg.text.lucene;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexUtils;

import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;

/**
 * A utilities class to handle Lucene searcher managers, OracleIndexWriter and key/value queries.
 */
public class LuceneIndexUtils extends OracleIndexUtils
{

  /**
   * Shared by every static method; the only other class-level state is the debug flag below.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(LuceneIndexUtils.class);

  /**
   * Read once when the class loads, so a later change of log level does not affect the debug calls
   * guarded by this flag; unguarded calls still ask the logger each time.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Return a 64 bit encoding of the string
   */
  static long hash64(CharSequence s, int start, int end, long initval)
  {
    // The three ints take characters in turn (a, b, c) in groups of three. The result packs b into
    // the high 32 bits and adds c; c is sign-extended when added, so a negative c lowers the high
    // half by one.
    int a,b,c;
    boolean mixed = true;

    /* Set up the internal state */
    a = b = c = 0xdeadbeef + (int)initval;
    // The low 32 bits of initval seed all three ints; its high 32 bits are added to c only.
    c += (int)(initval>>>32);


    // i walks the half-open range [start, end), so start and end must lie within s or charAt
    // throws.
    int i = start;
    while (i < end)
    {
      mixed = false;
      // A high surrogate followed by another char in range is combined with it into one code point
      // and uses up two chars; a high surrogate in the last position is added on its own as its
      // char value.
      char ch = s.charAt(i++);
      a += Character.isHighSurrogate(ch) && (i < end) ?
           Character.toCodePoint(ch, s.charAt(i++)) : (int)ch;

      // Each check leaves the loop as soon as the range is used up, so a final group of one, two
      // or three values is added but not mixed inside the loop.
      if(i >= end)
        break;
      ch = s.charAt(i++);
      b += Character.isHighSurrogate(ch) && (i < end) ?
           Character.toCodePoint(ch, s.charAt(i++)) : (int)ch;

      if(i >= end)
        break;
      ch = s.charAt(i++);
      c += Character.isHighSurrogate(ch) && (i < end) ?
           Character.toCodePoint(ch, s.charAt(i++)) : (int)ch;

      if(i >= end)
        break;

      /* mix */
      a -= c;  a ^= Integer.rotateLeft(c, 4);  c += b;
      b -= a;  b ^= Integer.rotateLeft(a, 6);  a += c;
      c -= b;  c ^= Integer.rotateLeft(b, 8);  b += a;
      a -= c;  a ^= Integer.rotateLeft(c, 16); c += b;
      b -= a;  b ^= Integer.rotateLeft(a, 19); a += c;
      c -= b;  c ^= Integer.rotateLeft(b, 4);  b += a;

      // The loop test runs again after every in-loop mix, so any pass that reads a char sets mixed
      // back to false before it can end.
      mixed = true;
    }

    /* final mixing of 3 32-bit values (a,b,c) into c; skipped for an empty range */
    if (!mixed) {
       // Because of that, this block runs for every non-empty range and is skipped only when start
       // equals end. For a length of 3, the loop reads a, b and c, breaks before the in-loop mix,
       // and the three are mixed only here.
       c ^= b; c -= Integer.rotateLeft(b,14);
       a ^= c; a -= Integer.rotateLeft(c,11);
       b ^= a; b -= Integer.rotateLeft(a,25);
       c ^= b; c -= Integer.rotateLeft(b,16);
       a ^= c; a -= Integer.rotateLeft(c,4);
       b ^= a; b -= Integer.rotateLeft(a,14);
       c ^= b; c -= Integer.rotateLeft(b,24);
    }


    /* report the result */
    return ((long)b<<32) + c;
  }

  /**
   * Builds a five-character ID from hash64 of the whole string with seed 0. Each character comes
   * from a different shifted window of the same hash. Returns null for null input.
   */
  static String getHashIDAsString(String value)
  {
   if (value == null)
   {
    return null;
   }
    // Signed division by 2 keeps the sign of the hash, so later remainders can be negative;
    // Math.abs below folds them into 0..121.
    long lHashedElement = hash64(value, 0, value.length(), 0) / 2;
    int iShift = 7;
    StringBuilder sbFinalHash = new StringBuilder();
    int iIndexByteGroup = 0;
    while (iIndexByteGroup < 5)
    {
      // Group n uses the hash shifted right without sign by 7*n bits (0, 7, 14, 21, 28). The whole
      // shifted value, not just 7 bits of it, goes into the % 122.
      long lByteGroup = lHashedElement >>> iIndexByteGroup * iShift;
      // % 122 leaves values between 0 and 121
      long lNewHash = Math.abs(lByteGroup % 122);
      // Values 65..90 stay as 'A'..'Z' and 97..121 stay as 'a'..'y'. For example, 30 becomes 30 %
      // 10 + 65 = 65 ('A'), and 93 becomes 3 + 48 = 51 ('3'). Output characters therefore fall
      // only in A-Z, a-y and 1-6.
      if (lNewHash < 65)
        // In this case, lNewHash is in the range 0...64.  Shift into 65...74 so this
        // is in the uppercase letter range of ASCII characters
        lNewHash = (lNewHash % 10) + 65;
      else if ((lNewHash >= 91) && (lNewHash < 97))
        // In this case, lNewHash is in the range 91...96.  Shift into the digit range
        // of ASCII characters
        lNewHash = (lNewHash % 10) + 48;
      sbFinalHash.append((char)lNewHash);
      iIndexByteGroup++;
    }
    // The loop runs exactly five times, so a non-null input always gives a string of length 5.
    return sbFinalHash.toString();
  }


  /**
   * Close the index searcher. protected access
   * @param indexSearcher  The index searcher
   * @param searcher The searcher manager. It can be used to release the
   * index searcher by returning it to the pool
   */
  protected static void quietlyCloseIndexSearcher(IndexSearcher indexSearcher,
      SearcherManager searcher)
  {
    // With no manager, the searcher is left as it is, because release has to go through the
    // manager that acquired it.
    if (searcher != null)
    {
      ms_log.debug("quietlyCloseIndexReader: close index reader");
      try
      {
        // A null searcher is skipped. An IOException from release is logged and not rethrown, so
        // callers can use this in finally blocks.
        if (indexSearcher!=null)
          searcher.release(indexSearcher);
      }
      catch (IOException e)
      {
        ms_log.error("quietlyCloseIndexReader: cannot close index reader, Exception is ",e);
      }
    }
  }

  /**
   * Close the searcher manager. protected access
   * @param indexReader The searcher manager
   */
  protected static void quietlyCloseSearcherManager(SearcherManager indexReader)
  {
    // A null manager is ignored. Close failures are only logged.
    if (indexReader != null)
    {
      ms_log.debug("quietlyCloseSearcherManager: close index reader");
      try
      {
        indexReader.close();
      }
      catch (IOException e)
      {
        ms_log.error("quietlyCloseSearcherManager: cannot close index reader, Exception is ",e);
      }
    }
  }

  /**
   * Commit and close the index writer
   */
  protected static void quietlyCloseOracleIndexWriter(OracleIndexWriter indexWriter)
  {
    if (indexWriter!= null)
    {
      ms_log.debug("quietlyCloseOracleIndexWriter: close index writer");
      try
      {
        // Commit runs before close so that pending changes are made durable. An IOException from
        // either step is logged and swallowed.
        indexWriter.commit();
        indexWriter.close();
      }
      catch (IOException e)
      {
        ms_log.error("quietlyCloseOracleIndexWriter: cannot close index writer, Exception is ",e);
      }
    }
  }

  /**
   * Commit and close the indexWriters object
   */
  public static void quietlyCloseOracleIndexWriters(OracleIndexWriter[] indexWriters)
  {
    // A null array and null entries are skipped.
    if (null != indexWriters)
    {
      for (int i = 0; i < indexWriters.length; i++)
      {
        OracleIndexWriter indexWriter = indexWriters[i];
        if (null != indexWriter)
        {
          if (ms_bDebug)
          {
            ms_log.debug("quietlyCloseOracleIndexWriters: commiting and closing index writer ", indexWriter);
          }
          // Each writer goes through the quiet helper, which swallows IOException, so a failed
          // close on one writer does not stop the rest of the array from being committed and
          // closed.
          quietlyCloseOracleIndexWriter(indexWriter);
        }
      }
    }
  }

  /**
   * Decodes one stored field into a Java object. With useDatatypes, the type code is the last
   * character of the field name. Without it, the type code is the first character of the string
   * value. Unknown codes throw OraclePropertyGraphException, which is unchecked because this
   * method declares no checked exceptions.
   */
  protected static Object getValueAsObject(
      IndexableField value, boolean useDatatypes)
{
  if ((value == null))
  {
    if (ms_bDebug)
      ms_log.debug("getValueAsObject: key or value are null,", " do nothing");
    return null;
  }  else if (!useDatatypes)
  {
    // In this mode the field name carries no type, so the stored text itself must begin with a
    // one-character type code.
    return convertStringToObject(value.stringValue());
  }
  else
  {
    char datatype;
    // the datatype is encoded as the last character of the field name
    String key = value.name();
    // The field name must be non-empty; charAt(length-1) on an empty name throws
    // StringIndexOutOfBoundsException.
    datatype = key.charAt(key.length()-1);

   if (OracleIndex.TYPE_DT_STRING == datatype )
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is string ");
     return value.stringValue();
   }
   else if (OracleIndex.TYPE_DT_FLOAT == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is float");
     // Numeric types are read through numericValue(), so the field must have been stored as a
     // numeric field. For a string-only field, numericValue() gives null and the unboxing call
     // throws.
     return value.numericValue().floatValue();
   }
   else if (OracleIndex.TYPE_DT_DOUBLE == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is double");
     return value.numericValue().doubleValue();
   }
   else if (OracleIndex.TYPE_DT_INTEGER == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is integer");
     return value.numericValue().intValue();
   }
   else if (OracleIndex.TYPE_DT_LONG == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is Long");
     return value.numericValue().longValue();
   }
   else if (OracleIndex.TYPE_DT_SHORT == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is short");
     return value.numericValue().shortValue();
   }
   else if (OracleIndex.TYPE_DT_BYTE == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is byte");
     return value.numericValue().byteValue();
   }
   else if (OracleIndex.TYPE_DT_BOOL == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is boolean");
     // Booleans are stored as an int, and only 1 reads back as true; any other number reads as
     // false.
     return value.numericValue().intValue() == 1 ? true : false;
   }
   else if (OracleIndex.TYPE_DT_DATE == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is date");
     // Dates are stored as epoch milliseconds in a long.
     return new Date(value.numericValue().longValue());
   }
   else if (OracleIndex.TYPE_DT_CHAR == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is character");
     // Only the first character of the stored string is returned, so an empty stored string
     // throws.
     return value.stringValue().charAt(0);
   }
   else if (OracleIndex.TYPE_DT_SPATIAL == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is SPATIAL");
     return SimpleSpatialDataWrapper.getInstance(value.stringValue());
   }
   else if (OracleIndex.TYPE_DT_URI == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is URI");
     return SimpleRdfDataWrapper.getInstance(value.stringValue());
   }
   else if (OracleIndex.TYPE_DT_JSON == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is JSON");
     return SimpleJsonDataWrapper.getInstance(value.stringValue());
   }
   else if (OracleIndex.TYPE_DT_SERIALIZABLE == datatype)
   {
     if (ms_bDebug)
       ms_log.debug("getValueAsObject: value is serializable");

     try
     {
       // The IOException is wrapped so the method stays free of checked exceptions.
       return OraclePropertyGraphBase.strToSerializable(value.stringValue());
     }
     catch (IOException e)
     {
       throw new OraclePropertyGraphException(e);
     }
   }
   else
   {
       throw new OraclePropertyGraphException("addKeyValuePropertyToDoc: TODO  unsupported type. " + value + " datatype "
         + value.getClass().getName());
   }
   }
}


 /**
  * Splits a prefixed string into a one-character type code and a payload, then parses the payload
  * as that type. For example, "5123" gives Integer 123, "31" gives Boolean true, and "21000" gives
  * a Date 1000 ms after the epoch.
  */
 private static Object convertStringToObject(String stringValue)
 {
  // An empty input throws StringIndexOutOfBoundsException here. A payload that does not parse as
  // the chosen number type throws NumberFormatException.
  char prefix = stringValue.charAt(0);
  String value = stringValue.substring(1, stringValue.length());
  if (prefix == '1')
  {
    return value;
  }
  else if (prefix == '5')
  {
    return Integer.parseInt(value);
  }
  else if (prefix == '6')
  {
    return Float.parseFloat(value);
  }
  else if (prefix == '4')
  {
    return Double.parseDouble(value);
  }
  else if (prefix == '8')
  {
    return Long.parseLong(value);
  }
  else if (prefix == '9')
  {
    return Short.parseShort(value);
  }
  else if (prefix == 'A')
  {
    return Byte.parseByte(value);
  }
  else if (prefix == 'B')
  {
    // Code 'B' needs at least one payload character; "B" alone throws.
    return value.charAt(0);
  }
  else if (prefix == '3')
  {
    // Only a payload of exactly "1" is true, which matches the "1"/"0" form produced by
    // getValueAsString.
    return "1".equals(value);
  }
  else if (prefix == '2')
  {
    return new Date(Long.parseLong(value));
  }
  else if (prefix == 'C')
  {
    return SimpleSpatialDataWrapper.getInstance(value);
  }
  else if (prefix == 'D')
  {
    return SimpleRdfDataWrapper.getInstance(value);
  }
  else if (prefix == 'E')
  {
    return SimpleJsonDataWrapper.getInstance(value);
  }
  else if (prefix == '7')
  {
    try
    {
      return OraclePropertyGraphBase.strToSerializable(value);
    }
    catch (IOException e)
    {
      throw new OraclePropertyGraphException(e);
    }
  }
  else
  {
    // The message names the class of the payload, which is always String here, not the unknown
    // code.
    throw new OraclePropertyGraphException("addKeyValuePropertyToDoc: TODO  unsupported type. " + value.getClass().getName());
  }
 }

  /**
   * Return the value of an field in a document as a string
   * @param value The value
   * @return the value of an field in a document as a string
   */
  protected static String getValueAsString(Object value)
  {
    // Dates and Booleans are encoded here as epoch-millisecond text and "1"/"0", the same forms
    // getValueAsObject and convertStringToObject read back. Every other type goes to the inherited
    // two-argument overload with a null second argument.
    if ((value == null))
    {
      if (ms_bDebug)
        ms_log.debug("getValueAsString: key or value are null, ", "do nothing");
      return null;
    }
    else if (value instanceof Date)
    {
    if (ms_bDebug)
      ms_log.debug("getValueAsString: value is Double, ", "treat as DoubleField");
    // For example, new Date(1500) becomes "1500".
    long time = ((Date) value).getTime();
    return String.valueOf(time);
    }
    else if (value instanceof Boolean)
    {
      if (ms_bDebug)
        ms_log.debug("getValueAsString: value is Boolean, ", "treat as int range");
      Boolean boolVal = (Boolean) value;
      return boolVal ? "1" : "0";
    }

    // Null was handled above, so only non-null, non-Date, non-Boolean values get here.
    return getValueAsString(value, null);
  }

  /**
   * Adds the datatype prefix of dtClass to a query string in the places where values sit, so that
   * plain text and range syntax match prefixed stored terms. If getDatatypePrefix(dtClass) returns
   * p, then "[5 TO 10]" becomes "[p5 TO p10]", "-abc def" becomes "-pabc def", and "foo bar"
   * becomes "pfoo bar". Only the first plain term is prefixed.
   */
  public static String appendDTToValue(String value, Class dtClass)
  {
    StringBuilder sbResult = new StringBuilder();
    // Splitting on single spaces keeps empty terms between repeated spaces, and the rejoin below
    // puts every space back, so the spacing of the input is preserved.
    String[] terms = value.split(" ");
    boolean bOpenBracket = false;
    for (int idx = 0; idx < terms.length; idx++)
    {
      String term = terms[idx];
      // An opening bracket keeps its character, gets the prefix after it, and marks a range as
      // open. A single-term range such as "[5]" also lands here and becomes "[p5]".
      if (term.startsWith("[") || term.startsWith("{"))
      {
        bOpenBracket = true;
        sbResult.append(term.charAt(0)).append(getDatatypePrefix(dtClass)).append(term.substring(1));
      }
      else if ((term.endsWith("]")) || (term.endsWith("}")))
      {
        bOpenBracket = false;
        sbResult.append(getDatatypePrefix(dtClass)).append(term.substring(0, term.length() - 1)).append(term.charAt(term.length() - 1));
      }
      else if (term.equals("TO") && bOpenBracket)
      {
        sbResult.append("TO");
      }
      else
      {
        // A leading + or - operator stays in front and the prefix goes after it. This also sets
        // the range flag, so a later "TO" is kept as it is.
        if ((term.startsWith("+")) && (idx == 0))
        {
          bOpenBracket = true;
          sbResult.append("+").append(getDatatypePrefix(dtClass)).append(term.substring(1));
        }
        else if ((term.startsWith("-")) && (idx == 0))
        {
          bOpenBracket = true;
          sbResult.append("-").append(getDatatypePrefix(dtClass)).append(term.substring(1));
        }
        else
        {
          // Only the first term gets a prefix here; later plain terms are copied unchanged.
          if (idx==0)
          {
            sbResult.append(getDatatypePrefix(dtClass));
          }
          sbResult.append(term);
        }
      }
      // Spaces go only between terms, so no trailing space is added.
      if (idx < terms.length - 1)
        sbResult.append(" ");
    }
    return sbResult.toString();
  }

  /**
   * Opens a SearcherManager on the directory with the given factory. Returns null for a null
   * directory.
   */
  public static SearcherManager getSearcherManager(Directory directory, SearcherFactory searchFactory) throws IOException
  {
    SearcherManager searcherMgr = null;
    if (ms_bDebug)
      ms_log.debug("getOracleSearcherManager: get search manager for directory ", directory);
    if (directory == null)
    {
      ms_log.debug("getOracleSearcherManager: directory is null, return null");
      return null;
    }
    try
    {
      ms_log.debug("getOracleSearcherManager: get index reader from directory");
      searcherMgr = new SearcherManager(directory, searchFactory);
    }
    catch (IndexNotFoundException e)
    {
     // IndexNotFoundException is an IOException, so this catch must come before the general one.
     // It lets callers see a missing index as a checked exception and not as the wrapped failure
     // below.
     throw e;
    }
    catch (IOException e)
    {
      ms_log.error("getOracleSearcherManager: The index reader cannot be created Error is " + e);
      // Any other I/O failure is logged and wrapped in the unchecked OraclePropertyGraphException.
      throw new OraclePropertyGraphException(e);
    }
    return searcherMgr;
 }

  /**
   *
   * @param field
   *          The key name
   * @param value
   *          The value associated with the key
   * @param dtValue
   *          The class specifying the datatype of the value
   * @param useWildCards
   *          A flag indicating if wildcar query should be used
   * @param params
   *          The lucene index parameters
   * @return A Lucene query
   */
  protected static Query getQueryUsingDatatypes(String field,
      Object value, Class dtValue, boolean useWildCards, LuceneParameters params)
  {
   // Builds a query for the datatype mode, where the field name carries a type suffix from
   // appendDTToKey. Each numeric type becomes an exact match written as a range whose equal bounds
   // are both inclusive. Strings are handed to getQueryFromStringUsingDatatype.
   if (value instanceof Float)
    {
     if (ms_bDebug)
       ms_log.debug("getQueryUsingDatatypes: value is float, treat as float range");
      field = appendDTToKey(field, Float.class);
      float fValue = ((Float) (value)).floatValue();
      // Lower equals upper and both are inclusive, so this matches exactly fValue on the
      // float-suffixed field.
      return NumericRangeQuery.newFloatRange(field, fValue, fValue, true, true);
    }
    else if (value instanceof Double)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is double, treat as double range");
      field = appendDTToKey(field, Double.class);
      double dValue = ((Double) (value)).doubleValue();
      return NumericRangeQuery.newDoubleRange(field, dValue, dValue, true, true);
    }
    else if (value instanceof Integer)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is integer, treat as integer range");
      field = appendDTToKey(field, Integer.class);
      int iValue = ((Integer) (value)).intValue();
      return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
    }
    else if (value instanceof Long)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is long, treat as long range");
      field = appendDTToKey(field, Long.class);
      long lValue = ((Long) (value)).longValue();
      return NumericRangeQuery.newLongRange(field, lValue, lValue, true, true);
    }
    else if (value instanceof Short)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is short, treat as integer range");
      field = appendDTToKey(field, Short.class);
      // Shorts, and Bytes below, are widened to int and searched as int ranges, but on their own
      // type-suffixed fields.
      int iValue = ((Short) (value)).intValue();
      return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
    }
    else if (value instanceof Byte)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is byte, treat as integer range");
      field = appendDTToKey(field, Byte.class);
      int iValue = ((Byte) (value)).intValue();
      return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
    }
    else if (value instanceof Boolean)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Boolean, treat as int range");
      field = appendDTToKey(field, Boolean.class);
      // true becomes 1 and false becomes 0, the same int form in which getValueAsObject reads
      // booleans.
      int iValue = Boolean.valueOf(value.toString()) ? 1 : 0;
      return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
    }
    else if (value instanceof Date)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Date, treat as long range");
      field = appendDTToKey(field, Date.class);
      // Dates are searched as an exact long range over epoch milliseconds.
      long lValue = ((Date) (value)).getTime();
      return NumericRangeQuery.newLongRange(field, lValue, lValue, true, true);
    }
    else if (value instanceof Character)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Character, treat as term query");
      // The suffix comes from the caller's dtValue, not the runtime class, so dtValue must name
      // the type the field was indexed under.
      field = appendDTToKey(field, dtValue);
      String szValue = getValueAsString(value);
      return new TermQuery(new Term(field, szValue));
    }
    else if ((value instanceof SimpleRdfDataWrapper) ||
      (value instanceof SimpleJsonDataWrapper) ||
      (value instanceof SimpleSpatialDataWrapper))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is DataWrapper, treat as term query");
      field = appendDTToKey(field, dtValue);
      String szValue = getValueAsString(value);
      return new TermQuery(new Term(field, szValue));
    }
    else if (value instanceof Serializable && !(value instanceof String))
    {
      // This branch comes after the number, Boolean, Date and Character branches because those
      // classes are also Serializable. Strings are excluded so that they reach the parsing branch
      // below.
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Serializable, treat as term query");
      field = appendDTToKey(field, dtValue);
      String szValue = getValueAsString(value);
      return new TermQuery(new Term(field, szValue));
    }
    else if (value instanceof String)
    {
      // Strings can hold range or wildcard syntax, so they take the string path and are not
      // matched as a single term.
      return getQueryFromStringUsingDatatype(field, (String) value, dtValue, useWildCards, params);
    }
    else
    {
      throw new OraclePropertyGraphException("getQueryUsingDatatypes: TODO  unsupported type. " + value.getClass().getName());
    }
  }

  /**
   *
   * @param field
   *          The key name
   * @param value
   *          The value associated with the key
   * @param dtValue
   *          The class specifying the datatype of the value
   * @param useWildCards
   *          A flag indicating if wildcar query should be used
   * @param params
   *          The lucene index parameters
   * @return A Lucene query
   */
  protected static Query getQueryNoDatatypes(String field,
      Object value, Class dtValue, boolean useWildCards, LuceneParameters params)
  {
    // Builds a query for the plain-field mode. The field name stays unchanged, and the type code
    // is a prefix on the term text. Every non-string value ends as an exact TermQuery. For
    // example, Integer 42 becomes the term getDatatypePrefix(Integer.class) + "42".
    String szValue = null;
    if (value instanceof Float)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is float, treat as term query");
      float fValue = ((Float) (value)).floatValue();
      // Float text comes from String.valueOf, so 1f becomes "1.0"; stored terms must use the same
      // canonical form to match.
      szValue = getDatatypePrefix(Float.class) + String.valueOf(fValue);
    }
    else if (value instanceof Double)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is double, treat as term query");
      double dValue = ((Double) (value)).doubleValue();
      szValue = getDatatypePrefix(Double.class) + String.valueOf(dValue);
    }
    else if (value instanceof Long)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is long, treat as term query");
      long lValue = ((Long) (value)).longValue();
      szValue = getDatatypePrefix(Long.class) + String.valueOf(lValue);
    }
    else if (value instanceof Short)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is short, treat as term query");
      int iValue = ((Short) (value)).intValue();
      szValue = getDatatypePrefix(Short.class) + String.valueOf(iValue);
    }
    else if (value instanceof Byte)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is byte, treat as term query");
      int iValue = ((Byte) (value)).intValue();
      szValue = getDatatypePrefix(Byte.class) + String.valueOf(iValue);
    }
    else if (value instanceof Character)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is character, treat as term query");
      szValue = getDatatypePrefix(Character.class) + String.valueOf(value);
    }
    else if (value instanceof Integer)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is integer, treat as term query");
      int iValue = (Integer) (value);
      szValue = getDatatypePrefix(Integer.class) + String.valueOf(iValue);
    }
    else if (value instanceof Boolean)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is Boolean, treat as term query");
      int iValue = Boolean.valueOf(value.toString()) ? 1 : 0;
      szValue = getDatatypePrefix(Boolean.class) + String.valueOf(iValue);
      // Returns early with the same term that the shared return at the end would build.
      return new TermQuery(new Term(field, szValue));
    }
    else if (value instanceof Date)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is date, treat as term query");
      long lValue = ((Date) (value)).getTime();
      szValue = getDatatypePrefix(Date.class) + String.valueOf(lValue);
    }
    else if (value instanceof SimpleRdfDataWrapper ||
             value instanceof SimpleJsonDataWrapper ||
             value instanceof SimpleSpatialDataWrapper)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is DataWrapper, treat as term");
      // Wrappers take their prefix from the runtime class, whereas Serializable values below use
      // the Serializable.class prefix.
      szValue = getDatatypePrefix(value.getClass()) + getValueAsString(value);
    }
    else if (value instanceof Serializable && !(value instanceof String))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryNoDatatypes: value is Serializable, treat as text");
      szValue = getDatatypePrefix(Serializable.class) + getValueAsString(value);
    }
    else if (value instanceof String)
    {
      return getQueryFromStringNoDatatypes(field, (String) value, dtValue, useWildCards, params);
    }
    else
    {
      throw new OraclePropertyGraphException("getQueryNoDatatypes: TODO  unsupported type. " + value.getClass().getName());
    }
    // Every non-returning branch above sets szValue, and the else branch throws, so szValue is
    // never null here.
    return new TermQuery(new Term(field, szValue));
  }

  /**
   * Return a Lucene query from a value represented as a string
   * @param field The key name
   * @param value   The value associated with the key
   * @param dtValue The datatype of the value
   * @param useWildCards A flag indicating if wildcar query should be used
   * @param params  The lucene index parameters
   * @return A Lucene query
   */
 protected static Query getQueryFromStringNoDatatypes(String field, String value,
      Class dtValue, boolean useWildCards, LuceneParameters params)
 {
    // Builds a plain-field query from a string whose expected type is dtValue. When the string
    // parses as that type, the result is an exact TermQuery on the prefix plus the parsed value's
    // canonical text, so "007" with Integer gives prefix + "7". When it does not parse, for
    // example "[1 TO 5]", the prefixes are added with appendDTToValue and the result goes to
    // parseQuery.
    if (Float.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is float, treat as float range");
      try
      {
        float fValue = Float.parseFloat(value);
        // Float "1" becomes prefix + "1.0" because of String.valueOf.
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(fValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (NumberFormatException nfe)
      {
        // NumberFormatException is the expected signal for range or wildcard text; parseQuery then
        // throws OraclePropertyGraphException if the text is not valid query syntax either.
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }

    }
    else if (Double.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is double, treat as double range");
      try
      {
        double dValue = Double.parseDouble(value);
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(dValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (NumberFormatException nfe)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }

    }
    else if (Integer.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is integer, treat as integer range");
      try
      {
        int iValue = Integer.parseInt(value);
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(iValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (NumberFormatException nfe)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }

    }
    else if (Long.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is long, treat as long range");
      try
      {
        long lValue = Long.parseLong(value);
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(lValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (NumberFormatException nfe)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }

    }
    else if (Short.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is short, treat as integer range");
      try
      {
        int iValue = Short.parseShort(value);
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(iValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (NumberFormatException nfe)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }

    }
    else if (Byte.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is integer, treat as integer range");
      try
      {
        int iValue = Byte.parseByte(value);
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(iValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (NumberFormatException nfe)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }
    }
    else if (Boolean.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is Boolean, treat as int range");
      try
      {
        // Only "true" or "false", in any case, become the "1"/"0" term.
        if ("true".equals(value.toLowerCase()) || "false".equals(value.toLowerCase()))
        {
          int iValue = Boolean.parseBoolean(value.toLowerCase()) ? 1 : 0;
          String szValue = getDatatypePrefix(dtValue) + String.valueOf(iValue);
          return new TermQuery(new Term(field, szValue));
        }
        else
        {
         // Other text goes to parseQuery without appendDTToValue, so no type prefix is added on
         // this path.
         return parseQuery(field, value, dtValue, params);
        }
      }
      catch (NumberFormatException nfe)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }
    }
    else if (Date.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is Double, treat as DoubleField");
      try
      {
        // Date.parse accepts the date formats of java.util.Date and throws
        // IllegalArgumentException for anything else, which sends the text to the range/parse
        // fallback.
        long lValue = Date.parse(value);
        String szValue = getDatatypePrefix(dtValue) + String.valueOf(lValue);
        return new TermQuery(new Term(field, szValue));
      }
      catch (IllegalArgumentException iae)
      {
        return parseQuery(field, appendDTToValue(value, dtValue), dtValue,
            params);
      }
    }
    else if (SimpleRdfDataWrapper.class.equals(dtValue) ||
      SimpleSpatialDataWrapper.class.equals(dtValue) ||
      SimpleJsonDataWrapper.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is DataWrapper, treat as StringField");
      String szValue = getDatatypePrefix(dtValue) + getValueAsString(value);
      return new TermQuery(new Term(field, szValue));
    }
    else if (Serializable.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is Serializable, treat as StringField");
      String szValue = getDatatypePrefix(dtValue) + getValueAsString(value);
      return new TermQuery(new Term(field, szValue));
    }
    else if (Character.class.equals(dtValue))
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: value is Character, treat as StringField");
      String szValue = getDatatypePrefix(dtValue) + value;
      return new TermQuery(new Term(field, szValue));
    }
    else if (String.class.equals(dtValue))
    {
      // The prefix is added once, to the front of the whole string.
      String szValue = getDatatypePrefix(String.class) + value;
      if (!useWildCards)
      {
        // After the split, only the first token carries the prefix. The tokens become consecutive
        // positions in a PhraseQuery, so "big red" matches the adjacent terms prefix+"big" and
        // "red".
        String[] splitTokens = szValue.split(" ");
        PhraseQuery query = new PhraseQuery();
        {
          if (splitTokens.length >= 1)
          {
            for (int i = 0; i < splitTokens.length; i++)
            {
              query.add(new Term(field, splitTokens[i]));
            }
          }
        }
        return query;
      }
      // With wildcards, the whole prefixed string is parsed, so operators and wildcards in it take
      // effect.
      return parseQuery(field, szValue, String.class, params);
    }
    else if (dtValue == null)
    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringNoDatatypes: try using all datatypes");
      // With no declared type, the query is built to match the value under every supported type.
      return getQueryFromStringNoDTUsingAllDatatypes(field, value, useWildCards, params);
    }
    else
    {
      throw new OraclePropertyGraphException("getQueryFromStringNoDatatypes: TODO  unsupported type. " + value.getClass().getName());
    }
 }

  /**
   * Return a Lucene query from a value represented as a string
   * @param field The key name
   * @param value The value associated with the key
   * @param useWildCards A flag indicating if wildcar query should be used
   * @param params The lucene index parameters
   * @return A Lucene query
   */
  protected static Query getQueryFromStringUsingAllDatatypes(String field, String value
      ,boolean useWildCards, LuceneParameters params)
 {
    // Used when no datatype is given in the datatype mode. Each type adds at most one SHOULD
    // clause on its own suffixed field, so the result holds at most 14 clauses and matches a
    // document whose value fits any of them. For "300", the float, double, long, int and short
    // clauses are exact ranges, while the byte clause comes from parseQuery because 300 does not
    // fit in a byte.
    BooleanQuery bQuery = new BooleanQuery();

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is float, treat as float range");
      String key = appendDTToKey(field, Float.class);
      Query query = null;
      try
      {
        float fValue = Float.parseFloat(value);
        query = NumericRangeQuery.newFloatRange(key, fValue, fValue, true, true);
        // A value that parses becomes an exact numeric range; for example, "2.5" matches exactly
        // 2.5 on the float-suffixed field.
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (NumberFormatException nfe)
      {
        try
        {
          // If the text does not parse as a number, it is tried as query syntax. If that also
          // fails, the exception is swallowed and this type adds no clause.
          query = parseQuery(key, value, Float.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is double, treat as double range");
      String key = appendDTToKey(field, Double.class);
      Query query = null;
      try
      {
        double dValue = Double.parseDouble(value);
        query = NumericRangeQuery.newDoubleRange(key, dValue, dValue, true, true);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (NumberFormatException nfe)
      {
        try
        {
          query = parseQuery(key, value, Double.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is long, treat as long range");
      String key = appendDTToKey(field, Long.class);
      Query query = null;
      try
      {
        long lValue = Long.parseLong(value);
        query = NumericRangeQuery.newLongRange(key, lValue, lValue, true, true);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (NumberFormatException nfe)
      {
        try
        {
          query = parseQuery(key, value, Long.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is integer, treat as integer range");
      String key = appendDTToKey(field, Integer.class);
      Query query = null;
      try
      {
        int iValue = Integer.parseInt(value);
        query = NumericRangeQuery.newIntRange(key, iValue, iValue, true, true);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (NumberFormatException nfe)
      {
        try
        {
          query = parseQuery(key, value, Integer.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is short, treat as integer range");
      String key = appendDTToKey(field, Short.class);
      Query query = null;
      try
      {
        int iValue = Short.parseShort(value);
        query = NumericRangeQuery.newIntRange(key, iValue, iValue, true, true);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (NumberFormatException nfe)
      {
        try
        {
          query = parseQuery(key, value, Short.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is byte, treat as integer range");
      String key = appendDTToKey(field, Byte.class);
      Query query = null;
      try
      {
        int iValue = Byte.parseByte(value);
        query = NumericRangeQuery.newIntRange(key, iValue, iValue, true, true);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (NumberFormatException nfe)
      {
        try
        {
          query = parseQuery(key, value, Byte.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is Boolean, treat as int range");
      String key = appendDTToKey(field, Boolean.class);
      Query query = null;
      try
      {
        // Boolean.parseBoolean ignores case, so "TRUE" gives 1. Any failure from the parse in the
        // else branch is caught and tried once more before being dropped.
        if ("true".equals(value.toLowerCase()) || "false".equals(value.toLowerCase()))
        {
          int iValue = Boolean.parseBoolean(value) ? 1 : 0;
          query = NumericRangeQuery.newIntRange(key, iValue, iValue, true, true);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        else
        {
          query = parseQuery(key, value, Boolean.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
      }
      catch (Exception e)
      {
        try
        {
          query = parseQuery(key, value, Boolean.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e1)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is Double, treat as DoubleField");
      String key = appendDTToKey(field, Date.class);
      Query query = null;
      try
      {
        // Numbers such as "42" can also reach this date clause whenever Date.parse accepts them.
        long  dValue = Date.parse(value);
        query = NumericRangeQuery.newLongRange(key, dValue, dValue, true, true);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      catch (Exception e)
      {
        try
        {
          query = parseQuery(key, value, Date.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e1)
        {

        }
      }
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is Character, treat as StringField");
      String key = appendDTToKey(field, Character.class);
      // Unlike the clauses above, this call and the three wrapper and Serializable clauses below
      // are not guarded. A parse failure here ends the whole method with
      // OraclePropertyGraphException, and no query is returned.
      bQuery.add(parseQuery(key, value, Character.class, params), BooleanClause.Occur.SHOULD);
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is SimpleSpatialDataWrapper, treat as StringField");
      String key = appendDTToKey(field, SimpleSpatialDataWrapper.class);
      bQuery.add(parseQuery(key, value, SimpleSpatialDataWrapper.class, params), BooleanClause.Occur.SHOULD);
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is SimpleRdfDataWrapper, treat as StringField");
      String key = appendDTToKey(field, SimpleRdfDataWrapper.class);
      bQuery.add(parseQuery(key, value, SimpleRdfDataWrapper.class, params), BooleanClause.Occur.SHOULD);
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is SimpleJsonDataWrapper, treat as StringField");
      String key = appendDTToKey(field, SimpleJsonDataWrapper.class);
      bQuery.add(parseQuery(key, value, SimpleJsonDataWrapper.class, params), BooleanClause.Occur.SHOULD);
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is Serializable, treat as StringField");
      String key = appendDTToKey(field, Serializable.class);
      bQuery.add(parseQuery(key, value, Serializable.class, params), BooleanClause.Occur.SHOULD);
    }

    {
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingAllDatatypes: value is String, treat as StringField");
      String key = appendDTToKey(field, String.class);
      Query query = null;
      // Without wildcards, the raw text is split on spaces into a phrase on the string-suffixed
      // field, so none of the terms gets a prefix.
      if (!useWildCards)
      {
        String[] splitTokens = value.split(" ");
        PhraseQuery pquery = new PhraseQuery();
        {
          if (splitTokens.length >= 1)
          {
            for (int i = 0; i < splitTokens.length; i++)
            {
              pquery.add(new Term(key, splitTokens[i]));
            }
          }
        }
        query = pquery;
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }
      else
      {
        try
        {
          query = parseQuery(key, value, String.class, params);
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e1)
        {

        }
      }
    }
    // If every guarded clause failed, the BooleanQuery may hold only the unguarded text-type
    // clauses.
    return bQuery;
 }

 /**
  * The plain-field counterpart of getQueryFromStringUsingAllDatatypes. Every clause targets the
  * same unsuffixed field and tells types apart by the term prefix. Parsed numbers give exact
  * prefixed TermQuerys; anything else goes through appendDTToValue and parseQuery. Failures in the
  * numeric, Boolean and Date clauses are swallowed, but failures in the wrapper, Serializable and
  * Character clauses propagate.
  */
 protected static Query getQueryFromStringNoDTUsingAllDatatypes(String field, String value
     ,boolean useWildCards, LuceneParameters params)
{
   BooleanQuery bQuery = new BooleanQuery();
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is float, treat as float range");
     Query query = null;
     try
     {
       float fValue = Float.parseFloat(value);
       // Float "3" becomes the term prefix + "3.0", and the Double clause below gives the Double
       // prefix + "3.0", so a number can match under several types.
       String szValue = getDatatypePrefix(Float.class) + String.valueOf(fValue);
       query = new TermQuery(new Term(field, szValue));
       bQuery.add(query, BooleanClause.Occur.SHOULD);
     }
     catch (NumberFormatException nfe)
     {
       try
       {
         // appendDTToValue adds the float prefix inside range syntax; for example, "[1 TO 5]" gets
         // the prefix before 1 and before 5.
         query = parseQuery(field, appendDTToValue(value, Float.class), Float.class, params);
         bQuery.add(query, BooleanClause.Occur.SHOULD);
       }
       catch (Exception e)
       {

       }
     }
   }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is double, treat as double range");
        Query query = null;
        try
        {
          double dValue = Double.parseDouble(value);
          String szValue = getDatatypePrefix(Double.class) + String.valueOf(dValue);
          query = new TermQuery(new Term(field, szValue));
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (NumberFormatException nfe)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Double.class), Double.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is integer, treat as integer range");
        Query query = null;
        try
        {
          int iValue = Integer.parseInt(value);
          String szValue = getDatatypePrefix(Integer.class) + String.valueOf(iValue);
          query = new TermQuery(new Term(field, szValue));
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (NumberFormatException nfe)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Integer.class), Integer.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is byte, treat as integer range");
        Query query = null;
        try
        {
          int iValue = Byte.parseByte(value);
          String szValue = getDatatypePrefix(Byte.class) + String.valueOf(iValue);
          query = new TermQuery(new Term(field, szValue));
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (NumberFormatException nfe)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Byte.class), Byte.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is long, treat as long range");
        Query query = null;
        try
        {
          long lValue = Long.parseLong(value);
          String szValue = getDatatypePrefix(Long.class) + String.valueOf(lValue);
          query = new TermQuery(new Term(field, szValue));
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (NumberFormatException nfe)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Long.class), Long.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is short, treat as integer range");
        Query query = null;
        try
        {
          int iValue = Short.parseShort(value);
          String szValue = getDatatypePrefix(Short.class) + String.valueOf(iValue);
          query = new TermQuery(new Term(field, szValue));
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (NumberFormatException nfe)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Short.class), Short.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is Boolean, treat as int range");
        Query query = null;
        try
        {
          if ("true".equals(value.toLowerCase()) || "false".equals(value.toLowerCase()))
          {
            int iValue = Boolean.parseBoolean(value) ? 1 : 0;
            String szValue = getDatatypePrefix(Boolean.class) + String.valueOf(iValue);
            query = new TermQuery(new Term(field, szValue));
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          else
          {
            // Unlike the Float and Double clauses, this first attempt parses the raw text without
            // any prefix. appendDTToValue is used only in the retry, after a parse failure.
            query = parseQuery(field, value, Boolean.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
        }
        catch (Exception e)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Boolean.class), Boolean.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e1)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is Double, treat as DoubleField");
        Query query = null;
        try
        {
          long  lValue = Date.parse(value);
          String szValue = getDatatypePrefix(Date.class) + String.valueOf(lValue);
          query = new TermQuery(new Term(field, szValue));
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        catch (Exception e)
        {
          try
          {
            query = parseQuery(field, appendDTToValue(value, Date.class), Date.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e1)
          {

          }
        }
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is SimpleSpatialDataWrapper, treat as StringField");
        // This clause and the next four are not guarded, so a syntax error in value ends the whole
        // method with an exception.
        Query query = parseQuery(field, appendDTToValue(value, SimpleSpatialDataWrapper.class), SimpleSpatialDataWrapper.class, params);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is SimpleRdfDataWrapper, treat as StringField");
        Query query = parseQuery(field, appendDTToValue(value, SimpleRdfDataWrapper.class), SimpleRdfDataWrapper.class, params);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is SimpleJsonDataWrapper, treat as StringField");
        Query query = parseQuery(field, appendDTToValue(value, SimpleJsonDataWrapper.class), SimpleJsonDataWrapper.class, params);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is Serializable, treat as StringField");
        Query query = parseQuery(field, appendDTToValue(value, Serializable.class), Serializable.class, params);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is Character, treat as StringField");
        Query query = parseQuery(field, appendDTToValue(value, Character.class), Character.class, params);
        bQuery.add(query, BooleanClause.Occur.SHOULD);
      }

      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromStringNoDTUsingAllDatatypes: value is String, treat as StringField");
        Query query = null;
        // The prefix is added before the split, so in the phrase below only the first token
        // carries it, the same layout that getQueryFromStringNoDatatypes builds for String.
        String szValue = appendDTToValue(value, String.class);
        if (!useWildCards)
        {
          String[] splitTokens = szValue.split(" ");
          PhraseQuery pquery = new PhraseQuery();
          {
            if (splitTokens.length >= 1)
            {
              for (int i = 0; i < splitTokens.length; i++)
              {
                pquery.add(new Term(field, splitTokens[i]));
              }
            }
          }
          query = pquery;
          bQuery.add(query, BooleanClause.Occur.SHOULD);
        }
        else
        {
          try
          {
            query = parseQuery(field, szValue, String.class, params);
            bQuery.add(query, BooleanClause.Occur.SHOULD);
          }
          catch (Exception e1)
          {

          }
        }
      }

      // Holds at most 14 SHOULD clauses, one per type block.
      return bQuery;
}

 /**
  * Return a Lucene query from a value represented as a string
  * @param field  The key name
  * @param value  The value associated with the key
  * @param dtValue The datatype of the key
  * @param useWildCards A flag indicating if wildcar query should be used
  * @param params The lucene index parameters
  * @return A Lucene query
  */
 protected static Query getQueryFromStringUsingDatatype(String field, String value,
          Class dtValue, boolean useWildCards, LuceneParameters params)
 {
   // Builds a datatype-mode query from a string whose expected type is dtValue. The field name is
   // given the type suffix first. Text that parses as the type becomes an exact range; otherwise
   // the raw text is parsed on the suffixed field, with no value prefix needed. A null dtValue
   // fans out over every type.
   if (Float.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is float, treat as float range");
     field = appendDTToKey(field, dtValue);
     try
     {
       float fValue = Float.parseFloat(value);
       // For example, "4.5" with Float gives an inclusive float range from 4.5 to 4.5 on the
       // float-suffixed field.
       return NumericRangeQuery.newFloatRange(field, fValue, fValue, true, true);
     }
     catch (NumberFormatException nfe)
     {
       // The field already carries the suffix, so range text such as "[1 TO 5]" is parsed as it
       // is, without appendDTToValue.
       return parseQuery(field, value, dtValue,
           params);
     }

   }
   else if (Double.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is double, treat as double range");
     field = appendDTToKey(field, dtValue);
     try
     {
       double dValue = Double.parseDouble(value);
       return NumericRangeQuery.newDoubleRange(field, dValue, dValue, true, true);
     }
     catch (NumberFormatException nfe)
     {
       return parseQuery(field, value, dtValue,
           params);
     }

   }
   else if (Integer.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is integer, treat as integer range");
     field = appendDTToKey(field, dtValue);
     try
     {
       int iValue = Integer.parseInt(value);
       return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
     }
     catch (NumberFormatException nfe)
     {
       return parseQuery(field, value, dtValue,
           params);
     }

   }
   else if (Short.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is short, treat as integer range");
     field = appendDTToKey(field, dtValue);
     try
     {
       int iValue = Short.parseShort(value);
       return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
     }
     catch (NumberFormatException nfe)
     {
       return parseQuery(field, value, dtValue,
           params);
     }
   }
   else if (Byte.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is byte, treat as integer range");
     field = appendDTToKey(field, dtValue);
     try
     {
       int iValue = Byte.parseByte(value);
       return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
     }
     catch (NumberFormatException nfe)
     {
       return parseQuery(field, value, dtValue,
           params);
     }
   }
   else if (Long.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is long, treat as long range");
     field = appendDTToKey(field, dtValue);
     try
     {
       long lValue = Long.valueOf(Long.parseLong(value));
       return NumericRangeQuery.newLongRange(field, lValue, lValue, true, true);
     }
     catch (NumberFormatException nfe)
     {
       return parseQuery(field, value, dtValue,
           params);
     }
   }
   else if (Boolean.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is Boolean, treat as int range");
     field = appendDTToKey(field, dtValue);
     try
     {
       // Only "true"/"false", in any case, become 1/0; other text such as "[0 TO 1]" is parsed as
       // query syntax.
       if ("true".equals(value.toLowerCase()) || "false".equals(value.toLowerCase()))
       {
         int iValue = Boolean.parseBoolean(value) ? 1 : 0;
         return NumericRangeQuery.newIntRange(field, iValue, iValue, true, true);
       }
       else
       {
         return parseQuery(field, value, dtValue, params);
       }
     }
     catch (NumberFormatException nfe)
     {
       return parseQuery(field, value, dtValue,
           params);
     }
   }
   else if (Date.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is Double, treat as DoubleField");
     field = appendDTToKey(field, dtValue);
     try
     {
       // Dates are matched as an exact long range over the epoch milliseconds returned by
       // Date.parse.
       long lValue = Date.parse(value);
       return NumericRangeQuery.newLongRange(field, lValue, lValue, true, true);
     }
     catch (IllegalArgumentException iae)
     {
       return parseQuery(field, value, dtValue, params);
     }
   }
   else if (Character.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is Character, treat as StringField");
     field = appendDTToKey(field, dtValue);
     String szValue = getValueAsString(value);
     if (!useWildCards)
     {
       // Without wildcards, query-syntax characters are escaped so that the value is matched
       // literally; with wildcards, characters such as * keep their meaning.
       szValue = OracleQueryParser.escape(szValue);
     }
     return parseQuery(field, szValue, dtValue, params);
   }
   else if ((SimpleRdfDataWrapper.class.equals(dtValue)) ||
     (SimpleSpatialDataWrapper.class.equals(dtValue)) ||
     (SimpleJsonDataWrapper.class.equals(dtValue)))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is DataWrapper, treat as StringField");
     field = appendDTToKey(field, dtValue);
     String szValue = getValueAsString(value);
     // Wrapper text is matched as one exact term and is never parsed.
     return new TermQuery(new Term(field, szValue));
   }
   else if (Serializable.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is Serializable, treat as StringField");
     field = appendDTToKey(field, dtValue);
     String szValue = getValueAsString(value);
     if (!useWildCards)
     {
       szValue = OracleQueryParser.escape(szValue);
     }
     return parseQuery(field, szValue, dtValue, params);
   }
   else if (String.class.equals(dtValue))
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: value is String, treat as StringField");
     if (!useWildCards)
     {
       // Without wildcards, the string is split on spaces into a phrase of adjacent terms on the
       // string-suffixed field, with no escaping needed because no parser is involved.
       String[] splitTokens = value.split(" ");
       PhraseQuery query = new PhraseQuery();
       {
         String key = appendDTToKey(field, String.class);
         if (splitTokens.length >= 1)
         {
           for (int i = 0; i < splitTokens.length; i++)
           {
             query.add(new Term(key, splitTokens[i]));
           }
         }
       }
       return query;
     }
     else
     {
       field = appendDTToKey(field, dtValue);
       String szValue = getValueAsString(value);
       // With wildcards, the text goes to the parser unescaped, so wildcards and operators in it
       // take effect.
       return parseQuery(field, szValue, dtValue, params);
     }
   }
   else if (dtValue == null)
   {
     if (ms_bDebug)
       ms_log.debug("getQueryFromStringUsingDatatype: try using all datatypes");
     // Hands over to the builder that ORs one clause per type, each on its own suffixed field.
     return getQueryFromStringUsingAllDatatypes(field, value, useWildCards, params);
   }
   else
   {
     throw new OraclePropertyGraphException("getQueryFromStringUsingDatatype: TODO  unsupported type. " + value.getClass().getName());
   }
 }

 /**
  * Every parsed query in this class goes through here. A new OracleQueryParser is built on each
  * call from the version, analyzer and datatype flag in luceneParameters, with field as the
  * default field. A ParseException is logged and rethrown as the unchecked
  * OraclePropertyGraphException, which is what the try blocks in the all-datatypes builders catch
  * in order to skip a type.
  */
 protected static Query parseQuery(String field, String szValue,
   Class dtValue, LuceneParameters luceneParameters)
 {
   OracleQueryParser queryParser =
     new OracleQueryParser(luceneParameters.getVersion(), field,
       luceneParameters.getAnalyzer(), luceneParameters.useDatatypes());
   // Allows patterns that begin with a wildcard, such as "*son", which the classic parser rejects
   // by default.
   queryParser.setAllowLeadingWildcard(true);
   // Keeps wildcard, prefix and range terms in the case given, so they are not lowercased before
   // being compared with the indexed terms.
   queryParser.setLowercaseExpandedTerms(false);
   try
   {
     return queryParser.parse(szValue);
   }
   catch (ParseException e)
   {
     if (ms_log.isErrorEnabled())
       ms_log.error("parseQuery: key/value query cannot be parsed, Exception is ", e);
     // The message includes the parser's exception text, so the cause can be seen even when error
     // logging is off.
     throw new OraclePropertyGraphException("Key/value query cannot be parsed to Lucene Syntax, Exception is " + e);
   }
 }

}

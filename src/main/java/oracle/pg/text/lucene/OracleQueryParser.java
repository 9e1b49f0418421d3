/*
 * A Lucene classic QueryParser whose range queries become numeric range queries when the last
 * character of the field name maps to a numeric, boolean or date type. newRangeQuery first turns
 * both bounds into BytesRef, analyzing them when the parser is set to analyze range terms. It
 * builds a plain term range query when datatypes are off or the suffix is unknown. Otherwise it
 * parses the bound text into the matching number, using the type's extreme values for open bounds,
 * and builds a NumericRangeQuery. Dates are parsed with a UTC SimpleDateFormat into epoch
 * milliseconds. The static helpers test whether a literal parses as a number or date.
 */
package oracle.pg.text.lucene;

import java.io.Serializable;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.Version;

/**
 * A QueryParser which builds range queries according to the datatype
 * encoded in the suffix of the field name.
 */
public class OracleQueryParser extends QueryParser
{

  /**
   * When false, every range becomes a term range query regardless of the field name's suffix.
   */
  private boolean m_bUseDatatypes = true;
  /**
   * Logs under LuceneIndex's log name rather than this class's.
   */
  private static SimpleLog ms_log = SimpleLog
      .getLog(LuceneIndex.class);
  protected final static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Rewrite method applied to term range queries.
   */
  MultiTermQuery.RewriteMethod multiTermRewriteMethod = MultiTermQuery.CONSTANT_SCORE_AUTO_REWRITE_DEFAULT;

  /**
   * Read once when the class loads; when set, newRangeQuery prints each decision to standard
   * error.
   */
  private static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  public OracleQueryParser(Version matchVersion, String field, Analyzer analyzer)
  {
    super(matchVersion, field, analyzer);
    m_bUseDatatypes = true;
  }

  public OracleQueryParser(Version matchVersion, String field,
      Analyzer analyzer, boolean useDatatypes)
  {
    super(matchVersion, field, analyzer);
    m_bUseDatatypes = useDatatypes;
  }

  /**
   * Maps the datatype suffix of a field name to its Java class.
   * @param field
   * @return the datatype class, or null if the suffix is unknown
   */
  protected Class getDatatypeFromField(String field)
  {
    // Only the last character is checked, and each suffix is one distinct character, so the order
    // of the tests does not change the result. For example, "age5" maps to Integer and "name" maps
    // to null.
    if (field.endsWith(String.valueOf('1')))
      return java.lang.String.class;

    if (field.endsWith(String.valueOf('5')))
      return java.lang.Integer.class;

    if (field.endsWith(String.valueOf('6')))
      return java.lang.Float.class;

    if (field.endsWith(String.valueOf('4')))
      return java.lang.Double.class;

    if (field.endsWith(String.valueOf('8')))
      return java.lang.Long.class;

    if (field.endsWith(String.valueOf('9')))
      return java.lang.Short.class;

    if (field.endsWith(String.valueOf('A')))
      return java.lang.Byte.class;

    if (field.endsWith(String.valueOf('B')))
      return java.lang.Character.class;

    if (field.endsWith(String.valueOf('3')))
      return java.lang.Boolean.class;

    if (field.endsWith(String.valueOf('2')))
      return java.sql.Date.class;

    if (field.endsWith(String.valueOf('7')))
      return java.io.Serializable.class;

    return null;
  }//getDatatypeFromField

  protected Query newRangeQuery(String field, String minRange, String maxRange,
      boolean startInclusive, boolean endInclusive)
  {
    if (ms_bShowProgress) System.err.println("newRangeQuery: started with field "
        + field+ " min range: "+minRange+" max range: "+maxRange);
    // A null bound stays null, which the term branches treat as an open end and the numeric
    // branches replace with the type's extreme value.
    BytesRef start = (minRange != null ? (getAnalyzeRangeTerms() ? analyzeMultitermTerm(
        field, minRange, getAnalyzer()) : new BytesRef(minRange))
        : null);

    BytesRef end = (maxRange != null ? (getAnalyzeRangeTerms() ? analyzeMultitermTerm(
        field, maxRange, getAnalyzer()) : new BytesRef(maxRange))
        : null);

    SimpleDateFormat sdf = getSimpleDateFormatUTC();
    if (!m_bUseDatatypes)
    {
      if (ms_bShowProgress) System.err.println("newRangeQuery: no datatypes, "
          + "term range query, min range: "+start+" max range: "+end);
      TermRangeQuery query = new TermRangeQuery(field, start, end,
          startInclusive, endInclusive);
      query.setRewriteMethod(multiTermRewriteMethod);
      return query;
    }
    // Character and Serializable match no numeric branch below, so like String they end in the
    // final term range branch.
    Class dtClass = getDatatypeFromField(field);
    if (dtClass == null)
    {
      if (ms_bShowProgress) System.err.println("newRangeQuery: no dtClass, "
          + "term range query, min range: "+start+" max range: "+end);
      TermRangeQuery query = new TermRangeQuery(field, start, end,
          startInclusive, endInclusive);
      query.setRewriteMethod(multiTermRewriteMethod);
      return query;
    } else if (Integer.class.isAssignableFrom(dtClass))
    {
      // For example, [10 TO *] on "age5" becomes newIntRange(10, Integer.MAX_VALUE). Text that is
      // not an integer throws NumberFormatException out of this method.
      int iStart = Integer.MIN_VALUE;
      int iEnd = Integer.MAX_VALUE;
      if (start != null) iStart = Integer.parseInt(start.utf8ToString());
      if (end != null) iEnd = Integer.parseInt(end.utf8ToString());
      if (ms_bShowProgress) System.err.println("newRangeQuery: int range query, min range: "
          +iStart+" max range: "+iEnd);
      return NumericRangeQuery.newIntRange(field, iStart, iEnd, startInclusive,
          endInclusive);
    } else if (Double.class.isAssignableFrom(dtClass))
    {
      // The open lower bound is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
      // positive double, not the most negative.
      double dStart = -Double.MAX_VALUE;
      double dEnd = Double.MAX_VALUE;
      if (start != null) dStart = Double.parseDouble(start.utf8ToString());
      if (end != null) dEnd = Double.parseDouble(end.utf8ToString());
      if (ms_bShowProgress) System.err.println("newRangeQuery: double range query,"
          + " min range: "+dStart+" max range: "+dEnd);
      return NumericRangeQuery.newDoubleRange(field, dStart, dEnd,
          startInclusive, endInclusive);
    } else if (Long.class.isAssignableFrom(dtClass))
    {
      long lStart = Long.MIN_VALUE;
      long lEnd = Long.MAX_VALUE;
      if (start != null) lStart = Long.parseLong(start.utf8ToString());
      if (end != null) lEnd = Long.parseLong(end.utf8ToString());
      if (ms_bShowProgress) System.err.println("newRangeQuery: long range query,"
          + " min range: "+lStart+" max range: "+lEnd);
      return NumericRangeQuery.newLongRange(field, lStart, lEnd, startInclusive,
          endInclusive);
    } else if (Short.class.isAssignableFrom(dtClass))
    {
      // Shorts are queried as an int range, so both bounds are widened to int. parseShort still
      // rejects text outside the short range, such as "40000".
      int iStart = Short.MIN_VALUE;
      int iEnd = Short.MAX_VALUE;
      if (start != null) iStart = Short.parseShort(start.utf8ToString());
      if (end != null) iEnd = Short.parseShort(end.utf8ToString());
      if (ms_bShowProgress) System.err.println("newRangeQuery: short value,"
          + " integer range query, min range: "+iStart+" max range: "+iEnd);
      return NumericRangeQuery.newIntRange(field, iStart, iEnd, startInclusive,
          endInclusive);
    } else if (Byte.class.isAssignableFrom(dtClass))
    {
      // Bytes are handled like shorts: parsed within the byte range, then queried as an int range.
      int iStart = Byte.MIN_VALUE;
      int iEnd = Byte.MAX_VALUE;
      if (start != null) iStart = Byte.parseByte(start.utf8ToString());
      if (end != null) iEnd = Byte.parseByte(end.utf8ToString());
      if (ms_bShowProgress) System.err.println("newRangeQuery: byte value,"
          + " integer range query, min range: "+iStart+" max range: "+iEnd);
      return NumericRangeQuery.newIntRange(field, iStart, iEnd, startInclusive,
          endInclusive);
    } else if (Float.class.isAssignableFrom(dtClass))
    {
      // As in the double branch, -Float.MAX_VALUE is the most negative float; Float.MIN_VALUE is
      // positive.
      float fStart = -Float.MAX_VALUE;
      float fEnd = Float.MAX_VALUE;
      if (start != null) fStart = Float.parseFloat(start.utf8ToString());
      if (end != null) fEnd = Float.parseFloat(end.utf8ToString());
      if (ms_bShowProgress) System.err.println("newRangeQuery: float range query,"
          + " min range: "+fStart+" max range: "+fEnd);
      return NumericRangeQuery.newFloatRange(field, fStart, fEnd, startInclusive,
          endInclusive);
    } else if (Boolean.class.isAssignableFrom(dtClass))
    {
      // Integer.MAX_VALUE marks a given bound that is not true or false, or an open upper bound;
      // with one bound left there, the range runs from the other bound up to MAX_VALUE. An open
      // lower bound is Integer.MIN_VALUE.
      int iStart = (start == null) ? Integer.MIN_VALUE : Integer.MAX_VALUE; //undefined; true:1, false:0
      int iEnd = Integer.MAX_VALUE; //undefined
      if (start != null)
      {
        // For example, [false TO true] becomes the int range 0 to 1, while an end of "2" leaves
        // iEnd at Integer.MAX_VALUE.
        if ("true".equals(start.utf8ToString()))
          iStart = 1;
        else
          if ("false".equals(start.utf8ToString()))
            iStart = 0;
          else // no true, no false, start should be pre-processed to be 1 or 0
          {
            // Text that is neither "true", "false" nor an integer throws NumberFormatException
            // here.
            int tmp = Integer.parseInt(start.utf8ToString());
            if (tmp == 0 || tmp == 1) iStart = tmp;
          }
      }
      if (end != null)
      {
        if ("true".equals(end.utf8ToString()))
          iEnd = 1;
        else
          if ("false".equals(end.utf8ToString()))
            iEnd = 0;
          else // no true, no false, end should be pre-processed to be 1 or 0
          {
            int tmp = Integer.parseInt(end.utf8ToString());
            if (tmp == 0 || tmp == 1) iEnd = tmp;
          }
      }
      if (ms_bShowProgress) System.err.println("newRangeQuery: boolean,"
          + " int range query, min range: "+iStart+" max range: "+iEnd);
      return NumericRangeQuery.newIntRange(field, iStart, iEnd, startInclusive,
          endInclusive);
    }  else if (Date.class.isAssignableFrom(dtClass))
    {
      if (ms_bShowProgress) System.err.println("newRangeQuery: date range query,"
          + " min range: "+start+" max range: "+end);
      // Open bounds span all long millisecond values. Given bounds must match the UTC pattern of
      // m_sdfUTC, and a ParseException is rethrown wrapped.
      long lStart = Long.MIN_VALUE;
      long lEnd = Long.MAX_VALUE;
      if (start != null)
      {
        try
        {
          lStart = sdf.parse(start.utf8ToString()).getTime();
        } catch (ParseException e)
        {
          throw new OraclePropertyGraphException(e);
        }
      }
      if (end != null)
      {
        try
        {
          lEnd = sdf.parse(end.utf8ToString()).getTime();
        } catch (ParseException e)
        {
          throw new OraclePropertyGraphException(e);
        }
      }
      if (ms_bShowProgress) System.err.println("newRangeQuery: date,"
          + " long range query,  min range: "+lStart+" max range: "+lEnd);
      return NumericRangeQuery.newLongRange(field, lStart, lEnd, startInclusive,
          endInclusive);
    }else //String, Serializable...
    {
      // Bounds are compared as bytes, so numeric text here is ordered as text; "10" sorts before
      // "9".
      if (ms_bShowProgress) System.err.println("newRangeQuery: String, serializable"
          + " or other, term range query,  min range: "+start+" max range: "+end);
      TermRangeQuery query = new TermRangeQuery(field, start, end,
          startInclusive, endInclusive);
      query.setRewriteMethod(multiTermRewriteMethod);
      return query;
    }
  }// newRangeQuery

  /**
   * Any text Double accepts counts as numeric; only when that fails is the literal tried as a date
   * with the given format.
   */
  private static boolean isNumericOrDate(String literal, SimpleDateFormat sdf)
  {
    try
    {
      Double.parseDouble(literal);
      return true;

    } catch (NumberFormatException e)
    {
      return isDate(literal, sdf);

    }
  }// isNumericOrDate

  /**
   * Each of these predicates reports whether the wrapper class's parse method accepts the literal,
   * swallowing the NumberFormatException.
   */
  private static boolean isFloat(String literal)
  {
    try
    {
      Float.parseFloat(literal);
      return true;
    } catch (NumberFormatException e)
    {
      return false;
    }
  }

  private static boolean isLong(String literal)
  {
    try
    {
      Long.parseLong(literal);
      return true;
    } catch (NumberFormatException e)
    {
      return false;
    }
  }

  private static boolean isDouble(String literal)
  {
    try
    {
      Double.parseDouble(literal);
      return true;
    } catch (NumberFormatException e)
    {
      return false;
    }
  }

  /**
   * Returns the same instance on every call, re-pinned to UTC, so all date parsing by one parser
   * shares one formatter.
   */
  SimpleDateFormat getSimpleDateFormatUTC()
  {
    m_sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    return m_sdfUTC;
  }

  /**
   * Two-digit fraction and a literal 'Z': the zone is not read from the text but comes from the
   * UTC setting applied in getSimpleDateFormatUTC.
   */
  private final SimpleDateFormat m_sdfUTC = new SimpleDateFormat(
      "yyyy-MM-dd'T'HH:mm:ss.SS'Z'");

  /**
   * Catches every exception, so any parse failure, null input included, yields false.
   */
  private static boolean isDate(String literal, SimpleDateFormat sdf)
  {
    try
    {
      sdf.parse(literal);
      return true;
    } catch (Exception e)
    {
      return false;
    }
  }

  private static boolean isInteger(String literal)
  {
    try
    {
      Integer.parseInt(literal);
      return true;
    } catch (NumberFormatException e)
    {
      return false;
    }
  }

}

/*
 * Splits text on whitespace, drops tokens whose length is outside the configured range, optionally
 * lowercases them and optionally removes stop words. The constructors chain, so each one starts
 * from the settings of the one it calls and then overrides them: the base form gives lengths 1 to
 * 255, case-sensitive and no stop-word filtering, while the stop-word form gives lengths 1 to
 * Integer.MAX_VALUE, lowercasing and filtering on.
 */
package oracle.pg.text.lucene;

import java.io.Reader;

import oracle.pg.common.SimpleLog;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;
import org.apache.lucene.analysis.util.CharArraySet;
import org.apache.lucene.util.Version;

public class OracleAnalyzer extends Analyzer
{

  private Version m_version;
  private static SimpleLog ms_log = SimpleLog.getLog(OracleAnalyzer.class);

  /**
   * These initial values are always overwritten by the constructors.
   */
  private int m_iMinLength = 1;
  private int m_iMaxLength = Integer.MAX_VALUE;
  private boolean m_bCaseSensitive = true;
  private boolean m_bFilterStopWords;
  private CharArraySet m_stopWords;

  public OracleAnalyzer(Version matchVersion)
  {
    m_version = matchVersion;
    m_iMinLength = 1;
    m_iMaxLength = 255;
    m_bCaseSensitive = true;
    m_bFilterStopWords = false;
  }

  public OracleAnalyzer(Version matchVersion, CharArraySet stopWords)
  {
    this(matchVersion);
    m_iMinLength = 1;
    m_iMaxLength = Integer.MAX_VALUE;
    m_bCaseSensitive = false;
    m_bFilterStopWords = true;
    m_stopWords = stopWords;
  }

  /**
   * This form chains to the base constructor, so m_stopWords stays null and no stop-word filter is
   * added even if filterStopWords is true.
   */
  public OracleAnalyzer(Version matchVersion, int min, int max, boolean caseSensitive,
      boolean filterStopWords)
  {
    this(matchVersion);
    m_iMinLength = min;
    m_iMaxLength = max;
    m_bCaseSensitive = caseSensitive;
    m_bFilterStopWords = filterStopWords;
  }

  /**
   * Chains through the stop-word constructor and then overrides every setting it made with the
   * given arguments.
   */
  public OracleAnalyzer(Version matchVersion, CharArraySet stopWords, int min, int max,
      boolean caseSensitive, boolean filterStopWords)
  {
    this(matchVersion, stopWords);
    m_iMinLength = min;
    m_iMaxLength = max;
    m_bCaseSensitive = caseSensitive;
    m_bFilterStopWords = filterStopWords;
    m_stopWords = stopWords;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName,
      Reader reader)
  {
    WhitespaceTokenizer tokenizer = new WhitespaceTokenizer(m_version, reader);

    if (ms_log.isDebugEnabled())
      ms_log.debug("createComponents: add Length filter from min " + m_iMinLength + " to "
          + m_iMaxLength);
    // LengthFilter keeps tokens whose length lies between min and max inclusive, so with min 2 the
    // token "a" is dropped and "ab" is kept.
    TokenStream filter = new LengthFilter(m_version, tokenizer, m_iMinLength, m_iMaxLength);

    // add lower case filter in case of insensitive analyzer
    if (!m_bCaseSensitive)
    {
      ms_log.debug("createComponents: add Lower case filter");
      // Lowercasing runs before the StopFilter, so stop words are matched against the lowercased
      // tokens.
      filter = new LowerCaseFilter(m_version, filter);
    }

    // add stop words filter if enabled and stop words are given
    if (m_bFilterStopWords && m_stopWords != null)
      filter = new StopFilter(m_version, filter, m_stopWords);

    // The whitespace tokenizer is the source that receives the reader, and the last filter in the
    // chain produces the final tokens.
    return new TokenStreamComponents(tokenizer, filter);
  }
}

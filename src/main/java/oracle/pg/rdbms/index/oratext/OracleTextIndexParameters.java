/*
 * Builds parameter sets for the Oracle Text search engine, naming the keys it reads and their
 * default values. defaultIndexParamsAsList and createInstance both produce ten Parameter entries
 * in the same order: "search-engine" set to ORA_TEXT_ENGINE, then preference owner, datastore,
 * filter, storage, word list, stop list, lexer, dop and options. The default list passes the
 * class's default values and createInstance passes the caller's arguments; getInstance wraps an
 * existing Parameter array instead.
 */
package oracle.pg.rdbms.index.oratext;

import com.tinkerpop.blueprints.Parameter;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.text.OracleIndexParameters;

public class OracleTextIndexParameters extends OracleIndexParameters
{

  /**
   * Stored as the value of the "search-engine" parameter in both builders below.
   */
  public static final Integer ORA_TEXT_ENGINE = 2;

  public final static String PREF_OWNER_PARAMETER = "pref-owner";
  public final static String DATASTORE_PARAMETER = "datastore";
  public final static String FILTER_PARAMETER = "filter";
  public final static String STORAGE_PARAMETER = "storage";
  public final static String WORD_LIST_PARAMETER = "wordlist";
  public final static String STOP_LIST_PARAMETER = "stoplist";
  public final static String LEXER_LIST_PARAMETER = "lexerlist";
  public final static String DOP_PARAMETER = "dop";
  public final static String OPTIONS_PARAMETER = "options";

  protected final static String DEFAULT_PREF_OWNER = "MDSYS";
  /**
   * Defaults of null are still added as parameters, so each key is present with a null value
   * rather than left out.
   */
  protected final static String DEFAULT_OPTIONS = null;
  protected final static String DEFAULT_LEXER_LIST = "OPG_AUTO_LEXER";
  protected final static String DEFAULT_STOP_LIST = null;
  protected final static String DEFAULT_WORD_LIST = null;
  protected final static String DEFAULT_STORAGE = null;
  protected final static String DEFAULT_FILTER = null;
  protected final static String DEFAULT_DATASTORE = null;

  /**
   * Becomes an Integer value of 1 once it is boxed into the Parameter.
   */
  protected final static int DEFAULT_DOP = 1;

  public final static Integer MAX_DOP = 10000;

  public OracleTextIndexParameters()
  {
    super();
  }

  public OracleTextIndexParameters(Parameter[] parameters)
  {
    super(parameters);
  }

  public OracleTextIndexParameters(List<Parameter> parameters)
  {
    super(parameters);
  }

  public static List<Parameter> defaultIndexParamsAsList()
  {
    List<Parameter> params = new ArrayList<Parameter>();

    // The engine key is written as a literal here and in createInstance, not taken from a
    // constant.
    params.add(new Parameter("search-engine", ORA_TEXT_ENGINE));

    params.add(new Parameter(PREF_OWNER_PARAMETER, DEFAULT_PREF_OWNER));
    params.add(new Parameter(DATASTORE_PARAMETER, DEFAULT_DATASTORE));
    params.add(new Parameter(FILTER_PARAMETER, DEFAULT_FILTER));
    params.add(new Parameter(STORAGE_PARAMETER, DEFAULT_STORAGE));
    params.add(new Parameter(WORD_LIST_PARAMETER, DEFAULT_WORD_LIST));
    params.add(new Parameter(STOP_LIST_PARAMETER, DEFAULT_STOP_LIST));
    params.add(new Parameter(LEXER_LIST_PARAMETER, DEFAULT_LEXER_LIST));
    params.add(new Parameter(DOP_PARAMETER, DEFAULT_DOP));
    params.add(new Parameter(OPTIONS_PARAMETER, DEFAULT_OPTIONS));

    return params;

  }

  public static OracleTextIndexParameters getInstance(Parameter[] parameters)
  {
    return new OracleTextIndexParameters(parameters);
  }

  public static OracleIndexParameters buildDefaultOracleText()
  {
    // Returned as the base OracleIndexParameters type, although the object is an
    // OracleTextIndexParameters.
    return new OracleTextIndexParameters(defaultIndexParamsAsList());
  }

  public static OracleIndexParameters buildOracleText(String prefOwner,
      String datastore, String filter, String storage, String wordlist,
      String stoplist, String lexer, int dop, String options)
  {
    // Passes every argument through unchanged, with no check of dop against MAX_DOP or of any
    // string for null.
    return createInstance(prefOwner, datastore, filter, storage, wordlist,
        stoplist, lexer, dop, options);

  }

  protected static OracleIndexParameters createInstance(String prefOwner,
      String datastore, String filter, String storage, String wordlist,
      String stoplist, String lexer, int dop, String options)
  {

    List<Parameter> params = new ArrayList<Parameter>();

    params.add(new Parameter("search-engine", ORA_TEXT_ENGINE));
    params.add(new Parameter(PREF_OWNER_PARAMETER, prefOwner));
    params.add(new Parameter(DATASTORE_PARAMETER, datastore));
    params.add(new Parameter(FILTER_PARAMETER, filter));
    params.add(new Parameter(STORAGE_PARAMETER, storage));
    params.add(new Parameter(WORD_LIST_PARAMETER, wordlist));
    params.add(new Parameter(STOP_LIST_PARAMETER, stoplist));
    params.add(new Parameter(LEXER_LIST_PARAMETER, lexer));
    // The int dop is boxed to Integer, just as DEFAULT_DOP is in the default list.
    params.add(new Parameter(DOP_PARAMETER, dop));
    params.add(new Parameter(OPTIONS_PARAMETER, options));

    return new OracleTextIndexParameters(params);

  }

}

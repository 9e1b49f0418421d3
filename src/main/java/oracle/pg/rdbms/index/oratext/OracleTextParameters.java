/*
 * Resolves the Oracle Text settings for a text index from the index parameter map kept by
 * IndexParametersBase. The settings are preference owner, datastore, filter, storage, word list,
 * stop list, lexer, extra options and degree of parallelism. Each getter resolves its value lazily
 * on the first call and caches it in a field, so the map is read again only while the field still
 * holds its unresolved marker. Absent keys fall back to defaults, most of them constants of
 * OracleTextIndexParameters. Getters are independent and may be called in any order.
 */
package oracle.pg.rdbms.index.oratext;

import com.tinkerpop.blueprints.Parameter;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.IndexParametersBase;

/**
 * OracleText index specific parameters
 * 
 */
public class OracleTextParameters extends IndexParametersBase {
    private static SimpleLog ms_log =
        SimpleLog.getLog(OracleTextParameters.class);

    /**
     * Read once when the class loads, so later changes to the shared ParametersBase setting do not
     * reach this class; only getOptions and getDOP consult it.
     */
    static boolean ms_bShowProgress = 
        ParametersBase.getInstance().showProgress();
    
    /**
     * Each string field below starts null, which its getter treats as unresolved; the first call
     * fills it from the parameter map or a default, and later calls return the cached value.
     */
    private String m_szPrefOwner = null;
        
    private String m_szDatastore = null;
    
    private String m_szFilter = null;

    private String m_szStorage = null;
    
    private String m_szWordList = null;
    
    private String m_szStopList = null;
    
    private String m_szLexerList = null;
    
    private String m_szOptions = null;
    
    /**
     * -1 marks the degree of parallelism as unresolved; getDOP resolves again whenever the field
     * is zero or negative.
     */
    private int m_iDOP = -1;
    
    OracleTextParameters(Parameter[] indexParams, OraclePropertyGraphBase opg) {
        super(indexParams, opg); 
    }
    
    /**
     * Gets preferred owner
     * 
     * @return
     */
    public String getPrefOwner() {
        // If the map holds "pref-owner" mapped to null, the field stays null and the lookup
        // repeats on every call; a value that is not a String fails with ClassCastException at the
        // cast.
        if (m_szPrefOwner == null) {
            ms_log.debug("getPrefOwner: initialize preferred owner");
            if (m_indexParams.containsKey("pref-owner")) {
                m_szPrefOwner = (String)m_indexParams.get("pref-owner");
            } else {
                // Literal default owner, used when no "pref-owner" parameter is supplied.
                m_szPrefOwner = "MDSYS";
            }
        }
        return m_szPrefOwner;
    }

    /**
     * Gets text index datastore
     * 
     * @return
     */
    public String getDatastore() {
        if (m_szDatastore == null) {
            ms_log.debug("getDatastore: initialize datastore");
            if (m_indexParams.containsKey("datastore")) {
                m_szDatastore = (String)m_indexParams.get("datastore");
            } else {
                m_szDatastore = OracleTextIndexParameters.DEFAULT_DATASTORE;
            }
        }
        return m_szDatastore;
    }
    
    /**
     * Gets text index filter
     * 
     * @return
     */
    public String getFilter() {
        if (m_szFilter == null) {
            ms_log.debug("getFilter: initialize filter");
            if (m_indexParams.containsKey("filter")) {
                m_szFilter = (String)m_indexParams.get("filter");
            } else {
                m_szFilter = OracleTextIndexParameters.DEFAULT_FILTER;
            }
        }
        return m_szFilter;
    }
    
    /**
     * Gets text index storage
     * 
     * @return
     */
    public String getStorage() {
        if (m_szStorage == null) {
            ms_log.debug("getStorage: initialize storage");
            if (m_indexParams.containsKey("storage")) {
                m_szStorage = (String)m_indexParams.get("storage");
            } else {
                m_szStorage = OracleTextIndexParameters.DEFAULT_STORAGE;
            }
        }
        return m_szStorage;
    }

    /**
     * Gets text index word list
     * 
     * @return
     */
    public String getWordList() {
        if (m_szWordList == null) {
            ms_log.debug("getWordList: initialize word list");
            if (m_indexParams.containsKey("wordlist")) {
                m_szWordList = (String)m_indexParams.get("wordlist");
            } else {
                m_szWordList = OracleTextIndexParameters.DEFAULT_WORD_LIST;
            }
        }
        return m_szWordList;
    }

    
    /**
     * Gets text index stop list
     * 
     * @return
     */
    public String getStopList() {
        if (m_szStopList == null) {
            ms_log.debug("getStopList: initialize stop list");
            if (m_indexParams.containsKey("stoplist")) {
                m_szStopList = (String)m_indexParams.get("stoplist");
            } else {
                m_szStopList = OracleTextIndexParameters.DEFAULT_STOP_LIST;
            } 
        }
        return m_szStopList;
    }

    
    /**
     * Gets lexer configuration name
     * 
     * @return
     */
    public String getLexerList() {
        if (m_szLexerList == null) {
            ms_log.debug("getLexer: initialize configuration name");
            if (m_indexParams.containsKey("lexerlist")) {
                m_szLexerList = (String)m_indexParams.get("lexerlist");
            } else {
                // Literal default lexer name, used when "lexerlist" is absent; unlike most getters
                // it does not come from OracleTextIndexParameters.
                m_szLexerList = "OPG_AUTO_LEXER";
            } 
        }
        return m_szLexerList;
    }
    
    /**
     * Gets additional options 
     * 
     * @return
     */
    public String getOptions() {
        if (m_szOptions == null) {
            ms_log.debug("getOptions: initialize configuration name");
            if (m_indexParams.containsKey("options")) {
                m_szOptions = (String)m_indexParams.get("options");
                // Only options taken from the parameters are logged, and only when progress
                // display is on; the default value is never logged.
                if(ms_bShowProgress) {
                    ms_log.info("getOptions: options is ", m_szOptions);
                }               
            } else {
                m_szOptions = OracleTextIndexParameters.DEFAULT_OPTIONS;
            } 
        }
        return m_szOptions;
    }

    
    /**
     * Gets the DOP for creating the index
     * 
     * @return
     */
    public int getDOP() {
        // A cached positive value is returned directly, so the map is consulted once after a value
        // has been resolved.
        if(m_iDOP <= 0) {
            ms_log.debug("getDOP: initialize DOP ");
            if(m_indexParams.containsKey("dop") ) {
                Integer dop = (Integer)m_indexParams.get("dop");
                // A value strictly between 0 and MAX_DOP is used as given, e.g. dop 4 resolves to
                // 4 whenever MAX_DOP is larger than 4.
                if( (dop != null) && (dop > 0) && 
                    (dop < OracleTextIndexParameters.MAX_DOP)) {
                    ms_log.debug("getDOP: initialize DOP with index parameters ");
                    m_iDOP = dop;
                    if(ms_bShowProgress) {
                        ms_log.info("getDOP: initialize DOP with " +dop);
                    }
                    return m_iDOP;
                }
                
                // Values at or above MAX_DOP are clamped to MAX_DOP rather than falling back to
                // the default.
                if( (dop != null) && (dop >= OracleTextIndexParameters.MAX_DOP) ) {
                    m_iDOP = OracleTextIndexParameters.MAX_DOP;
                    return m_iDOP;
                }                
            }
            // Reached when "dop" is absent, null, zero or negative, e.g. dop 0 or dop -3 both
            // resolve to 1; a value that is not an Integer fails earlier with ClassCastException.
            ms_log.debug("getDOP: initialize DOP with default value");
            m_iDOP = 1;
        }
        return m_iDOP;
    }
}

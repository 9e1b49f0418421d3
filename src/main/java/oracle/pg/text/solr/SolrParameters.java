/*
 * Resolves Solr index settings lazily from the inherited m_indexParams map. Each getter reads its
 * named parameter on first call, validates it, falls back to a default or a cap, and caches the
 * result in its field. A null or non-positive field means the value is not yet resolved. The
 * numeric getters accept values inside a strict range, map values at or above the upper limit to
 * the matching constant, and otherwise use a fixed default. The server URL has no default.
 */
package oracle.pg.text.solr;

import com.tinkerpop.blueprints.Parameter;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.IndexParametersBase;
import oracle.pg.text.OracleIndexParameters;

/**
 * Class that encapsulates parameters for Solr engine providing parameter
 * values. When a value is not explicitly set, a default value is used.
 * 
 * 
 */
public class SolrParameters extends IndexParametersBase {

    /**
     * Used when the config-name parameter is absent.
     */
    private static final String DEFAULT_CONFIG_NAME = "opgconfig";
    private static SimpleLog ms_log = SimpleLog.getLog(SolrParameters.class);
    private static boolean ms_bDebug = ms_log.isDebugEnabled();
    static boolean ms_bShowProgress =
            ParametersBase.getInstance().showProgress();
    /**
     * Null, or -1 for numbers, marks a setting not yet resolved. Each getter fills its field on
     * first call and returns that field afterwards.
     */
    private String m_configName = null;
    private String m_solrServerUrl = null;
    private String m_solrNodeSet = null;
    private int m_iRepFactor = -1;
    private int m_iMaxShards = -1;
    private int m_iNumShards = -1;
    private int m_iZkTimeout = -1;

    /**
     * @param indexParams
     * @param opg
     */
    SolrParameters(Parameter[] indexParams, OraclePropertyGraphBase opg) {
        // The index parameters and the graph go to IndexParametersBase, which provides the
        // m_indexParams map read by every getter.
        super(indexParams, opg);
    }

    public String getConfigName() {
        if (m_configName == null) {
            ms_log.debug("getConfigName: initialize configuration name");
            // The stored value must be a String; any other type makes the cast throw
            // ClassCastException.
            if (m_indexParams.containsKey(SolrIndexParameters.CONFIG_NAME_PARAMETER)) {
                m_configName =
                        (String) m_indexParams
                                .get(SolrIndexParameters.CONFIG_NAME_PARAMETER);
            } else {
                m_configName = DEFAULT_CONFIG_NAME;
            }
        }
        return m_configName;
    }

    public String getSolrServerUrl() {
        if (m_solrServerUrl == null) {
            ms_log.debug("getSolrServerUrl: initialize SOLR server URL");
            if (m_indexParams
                    .containsKey(SolrIndexParameters.SOLR_SERVER_URL_PARAMETER)) {
                m_solrServerUrl =
                        (String) m_indexParams
                                .get(SolrIndexParameters.SOLR_SERVER_URL_PARAMETER);
            } else {
                // The URL has no default, so a missing server URL parameter throws on every call.
                throw (new OraclePropertyGraphException(
                        "SolR server URL required"));
            }
        }
        return m_solrServerUrl;
    }

    public String getSolrNodeSet() {
        if (m_solrNodeSet == null) {
            ms_log.debug("getSolrNodeSet: initialize SOLR node set");
            if (m_indexParams
                    .containsKey(SolrIndexParameters.SOLR_NODE_SET_PARAMETER)) {
                m_solrNodeSet =
                        (String) m_indexParams
                                .get(SolrIndexParameters.SOLR_NODE_SET_PARAMETER);
            } else {
                // A missing node set is cached as null, so the map is checked again on each call
                // and callers must handle a null result.
                m_solrNodeSet = null;
            }
        }
        return m_solrNodeSet;
    }

    public int getReplicationFactor() {
        // Resolved values always lie in 1 to 10, so once set this branch is skipped.
        if (m_iRepFactor <= 0) {
            if (m_indexParams.containsKey(SolrIndexParameters.REP_FACTOR_PARAMETER)) {
                // The stored value must be an Integer; a Long or String makes this cast throw
                // ClassCastException.
                Integer repFactor =
                        (Integer) m_indexParams
                                .get(SolrIndexParameters.REP_FACTOR_PARAMETER);
                // Values 1 to 9 are kept as given. 10 or more is capped at MAX_REP_FACTOR, e.g. 25
                // gives 10. Zero, negative, null or missing values fall through to the default 1.
                if (repFactor != null && repFactor > 0 &&
                        repFactor < SolrIndexParameters.MAX_REP_FACTOR) {
                    if (ms_bDebug) {
                        ms_log.debug(
                            "getReplicationFactor: use replication factor from index parameters ",
                            repFactor);
                    }
                    m_iRepFactor = repFactor.intValue();

                    if (ms_bShowProgress) {
                        ms_log.debug(
                            "getReplicationFactor: initialize replication factor with " +
                            m_iRepFactor);
                    }
                    return m_iRepFactor;
                } else if (repFactor != null && repFactor >= SolrIndexParameters.MAX_REP_FACTOR) {
                    m_iRepFactor = SolrIndexParameters.MAX_REP_FACTOR;
                    return m_iRepFactor;
                }
            }
            // index parameter not set or out of range, use the default value
            ms_log.debug("getReplicationFactor: use default replication factor (1)");
            m_iRepFactor = 1;
        }
        return m_iRepFactor;
    }

    public int getMaxShardsPerNode() {
        if (m_iMaxShards <= 0) {
            if (m_indexParams
                    .containsKey(SolrIndexParameters.MAX_SHARDS_PER_NODE_PARAMETER)) {
                Integer maxShards =
                        (Integer) m_indexParams
                                .get(SolrIndexParameters.MAX_SHARDS_PER_NODE_PARAMETER);

                // Any value from 1 to Integer.MAX_VALUE - 1 is kept, e.g. 4 gives 4.
                // Integer.MAX_VALUE itself reaches the second branch and comes back as MAX_SHARDS,
                // the same number. Zero, negative, null or missing values give 1.
                if (maxShards != null &&
                        maxShards > 0 &&
                        maxShards < SolrIndexParameters.MAX_SHARDS) {
                    if (ms_bDebug) {
                        ms_log.debug(
                            "getMaxShardsPerNode: use maximum shards per node from index parameters ",
                            maxShards);
                    }

                    m_iMaxShards = maxShards.intValue();
                    if (ms_bShowProgress) {
                        ms_log.debug(
                            "getMaxShardsPerNode: initialize maximum shards per node with " +
                            m_iMaxShards);
                    }
                    return m_iMaxShards;
                } else if (maxShards != null &&
                        maxShards >= SolrIndexParameters.MAX_REP_FACTOR) {
                    m_iMaxShards = SolrIndexParameters.MAX_SHARDS;
                    return m_iMaxShards;
                }
            }

            ms_log.debug("getMaxShardsPerNode: use default maximum shards per node (1)");

            m_iMaxShards = 1;
        }
        return m_iMaxShards;
    }

    public int getNumShards() {
        if (m_iNumShards <= 0) {
            if (m_indexParams
                    .containsKey(SolrIndexParameters.NUM_SHARDS_PARAMETER)) {
                Integer numShards =
                        (Integer) m_indexParams
                                .get(SolrIndexParameters.NUM_SHARDS_PARAMETER);

                // Values from 1 to Integer.MAX_VALUE - 1 are kept, e.g. 3 gives 3.
                // Integer.MAX_VALUE ends as MAX_NUM_SHARDS, the same number. Anything else gives
                // the default of 2 shards.
                if (numShards != null &&
                        numShards > 0 &&
                        numShards < SolrIndexParameters.MAX_NUM_SHARDS) {
                    if (ms_bDebug) {
                        ms_log.debug(
                            "getNumShards: use number of shards from index parameters ",
                            numShards);
                    }

                    m_iNumShards = numShards.intValue();
                    if (ms_bShowProgress) {
                        ms_log.debug(
                            "getNumShards: initialize number of shards with " +
                            m_iNumShards);
                    }
                    return m_iNumShards;
                } else if (numShards != null &&
                        numShards >= SolrIndexParameters.MAX_REP_FACTOR) {
                    m_iNumShards = SolrIndexParameters.MAX_NUM_SHARDS;
                    return m_iNumShards;
                }
            }

            ms_log.debug("getNumShards: use default number of shards (2)");

            m_iNumShards = 2;
        }
        return m_iNumShards;
    }

    /**
     * Declared final, so subclasses cannot change how the timeout is resolved. Configured values
     * are in seconds and are returned as milliseconds.
     */
    public final int getZkTimeout() {
        if (m_iZkTimeout <= 0) {
            ms_log.debug("getZkTimeout:initialize write timeout");
            if (m_indexParams.containsKey(SolrIndexParameters.ZK_TIMEOUT_PARAMETER)) {
                Integer timeout =
                        (Integer) m_indexParams
                                .get(SolrIndexParameters.ZK_TIMEOUT_PARAMETER);
                // A value from 1 to MAX_WAIT_TIMEOUT - 1 is read as seconds, e.g. 30 yields 30000
                // ms. A value at or above MAX_WAIT_TIMEOUT makes the field MAX_WAIT_TIMEOUT. Zero,
                // negative, null or missing values give 15000.
                if (timeout != null && timeout > 0 &&
                        timeout < OracleIndexParameters.MAX_WAIT_TIMEOUT) {
                    if (ms_bDebug) {
                        ms_log.debug(
                            "getZkTimeout: use write timeout from index ",
                            "parameters ");
                    }
                    // parameter is given in seconds
                    m_iZkTimeout = timeout.intValue() * 1000;
                    if (ms_bShowProgress) {
                        ms_log.debug(
                            "getZkTimeout: initialize write timeout with " +
                            m_iZkTimeout);
                    }
                    return m_iZkTimeout;
                } else if (timeout != null && timeout >= OracleIndexParameters.MAX_WAIT_TIMEOUT) {
                    m_iZkTimeout = OracleIndexParameters.MAX_WAIT_TIMEOUT;
                    return m_iZkTimeout;
                }
            }
            ms_log.debug("getZkTimeout: use default write timeout");
            // The default is 15000 ms, i.e. 15 seconds, and is cached like a configured value.
            m_iZkTimeout = 15000;
        }
        return m_iZkTimeout;
    }

}

/*
 * Turns an array of Blueprints parameters into a key-value map and reads four index tuning values
 * from it: batch size, commit batch size, number of connections and write timeout. When no
 * parameters are given, the graph's default index parameters are used instead. Each getter
 * resolves its value on first call and caches it in a field. Values at or above the matching
 * OracleIndexParameters maximum are cut to that maximum, and a fixed default is used when the key
 * is absent or its value is not positive.
 */
package oracle.pg.text;

import com.tinkerpop.blueprints.Parameter;

import java.util.HashMap;
import java.util.Map;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

public class IndexParametersBase {
    private static SimpleLog ms_log = SimpleLog.getLog ( IndexParametersBase.class );
    /**
     * Both flags are read once when the class loads, so a later change to the log level or the
     * progress setting does not reach these getters.
     */
    private static boolean ms_bDebug = ms_log.isDebugEnabled ();
    static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
    
    /**
     * A value of -1 marks a setting that is not yet resolved; each getter fills its field on the
     * first call and returns the cached value afterwards.
     */
    private int                   m_iBatchSize        = -1;
    private int                   m_iCommitSize       = -1;
    protected final Map<String, Object> m_indexParams       ;
    private OraclePropertyGraphBase     m_opg               ;
    private int                   m_iNumConns         = -1 ;
    private long                  m_lWriteTimeout     = -1 ;

    /**
     * With a null or empty array the defaults come from opg, which must then be non-null. The map
     * is built once here, and the getters only read it.
     */
    public IndexParametersBase ( Parameter[] indexParams, OraclePropertyGraphBase opg ) {
        if ( indexParams == null || indexParams.length <= 0 ) 
        { 
            ms_log.debug ( "setParameters: parameters is null, use ones from opg" ); 
            indexParams = opg.getDefaultIndexParameters().getParameters();
        }
        m_indexParams = setParameters ( indexParams );
        m_opg         = opg;
    }
   
    public final int getBatchSize() {
        // Worked cases: 5,000 is used as is, and 2,000,000 is at or above MAX_BATCH and becomes
        // 1,000,000. Zero, a negative value or an absent key falls through to 10,000.
        if ( m_iBatchSize <= 0 ) {
            if ( m_indexParams.containsKey ( OracleIndexParameters.BATCH_SIZE_PARAMETER ) ) {
                Integer batchSize = 
                    (Integer)m_indexParams.get ( OracleIndexParameters.BATCH_SIZE_PARAMETER );

                if ( batchSize != null && batchSize > 0 && 
                     batchSize < OracleIndexParameters.MAX_BATCH )
                {
                    if ( ms_bDebug ) ms_log.debug ( "getBatchSize: use batch size from index parameters ",
                                                    batchSize );
                    m_iBatchSize = batchSize;
                    if ( ms_bShowProgress )
                        ms_log.debug ( "getBatchSize: initialize batch size with "+m_iBatchSize );
                    return m_iBatchSize;
                }
                else if ( batchSize != null && batchSize >= OracleIndexParameters.MAX_BATCH ) {
                    m_iBatchSize = OracleIndexParameters.MAX_BATCH;
                    return m_iBatchSize;
                }
            }

            ms_log.debug ( "getBatchSize: use default batch size (10k)" );
            m_iBatchSize = 10_000;
        }

        return m_iBatchSize;
    }

    public final int getCommitBatchSize () {
        // Unlike the other getters this checks for exactly -1, but the field is only ever set to
        // -1 or a positive value, so the effect is the same.
        if ( m_iCommitSize == -1 ) {
            ms_log.debug ( "getCommitBatchSize: initialize batch size" );
            
            if ( m_indexParams.containsKey ( OracleIndexParameters.COMMIT_BATCH_SIZE_PARAMETER ) ) {
                Integer batchSize    = (Integer)m_indexParams.get (
                        OracleIndexParameters.COMMIT_BATCH_SIZE_PARAMETER );
                // The limit here is MAX_COMMIT (100,000,000), not MAX_COMMIT_BATCH. For example,
                // 200,000,000 is cut to 100,000,000, and an absent key gives 500,000.
                if ( batchSize != null && batchSize > 0 && 
                     batchSize < OracleIndexParameters.MAX_COMMIT )
                {
                    if ( ms_bDebug ) ms_log.debug ( "getCommitBatchSize: use commit batch size from index ",
                                                    "parameters " );
                    m_iCommitSize = batchSize;
                    if ( ms_bShowProgress )
                        ms_log.debug ( "getCommitBatchSize: initialize commit size with "+m_iCommitSize );
                    return m_iCommitSize;
                }
                else if ( batchSize != null && batchSize >= OracleIndexParameters.MAX_COMMIT ) {
                    m_iCommitSize = OracleIndexParameters.MAX_COMMIT;
                    return m_iCommitSize;
                }
            }

            ms_log.debug ( "getCommitBatchSize: use default commit batch size (500k)" );
            m_iCommitSize = 500_000;
        }

        return m_iCommitSize;
    }

    public final int getNumConnections () {
        if ( m_iNumConns <= 0 ) {
            ms_log.debug ( "getNumConnections: initialize number of connections " );

            if ( m_indexParams.containsKey ( OracleIndexParameters.REINDEX_NUM_CONNS_PARAMETER ) ) {
                Integer numConn = (Integer)m_indexParams.get (
                        OracleIndexParameters.REINDEX_NUM_CONNS_PARAMETER );

                // MAX_CONNS is Integer.MAX_VALUE, so every positive count below it passes the
                // first test and the clamp branch fires only on exactly that value; the fallback
                // is a single connection.
                if ( numConn != null && numConn > 0 && 
                     numConn < OracleIndexParameters.MAX_CONNS )
                {
                    if ( ms_bDebug ) ms_log.debug ( "getNumConnections: initialize number of connections",
                                                    " with index parameters " );
                    m_iNumConns = numConn;
                    if ( ms_bShowProgress )
                        ms_log.debug ( "getNumConnections: initialize connections to "+m_iNumConns );
                    return m_iNumConns;
                }
                else if ( numConn != null && numConn >= OracleIndexParameters.MAX_CONNS ) {
                    m_iNumConns = OracleIndexParameters.MAX_CONNS;
                    return m_iNumConns;
                } 
            }

            if ( ms_bDebug ) ms_log.debug ( "getNumConnections:initialize number of connections with",
                                            " default value" );
            m_iNumConns = 1;
        }

        return m_iNumConns;
    }

    public final long getWriteTimeout () {
        if ( m_lWriteTimeout <= 0 ) {
            ms_log.debug ( "getWriteTimeout:initialize write timeout" );

            if ( m_indexParams.containsKey ( OracleIndexParameters.WRITE_TIMEOUT_PARAMETER ) ) {
                Long timeout = (Long)m_indexParams.get (
                        OracleIndexParameters.WRITE_TIMEOUT_PARAMETER );
                // The parameter is in seconds and the limits are in milliseconds. For example, 30
                // becomes 30,000 and is kept, while 200 becomes 200,000 and is clamped to
                // MAX_WAIT_TIMEOUT (120,000). An absent key or a non-positive value gives 2000.
                timeout = timeout * 1000; //Timeout is being set in seconds

                if ( timeout != null && timeout > 0 && 
                     timeout < OracleIndexParameters.MAX_WAIT_TIMEOUT )
                {
                    if ( ms_bDebug ) ms_log.debug ( "getWriteTimeout: use write timeout from index ",
                                                    "parameters " );
                    m_lWriteTimeout = timeout;
                    if ( ms_bShowProgress )
                        ms_log.debug ( "getWriteTimeout: initialize write timeout with "+m_lWriteTimeout );
                    return m_lWriteTimeout;
                }
                else if ( timeout != null && timeout >= OracleIndexParameters.MAX_WAIT_TIMEOUT ) {
                    m_lWriteTimeout = OracleIndexParameters.MAX_WAIT_TIMEOUT;
                    return m_lWriteTimeout;
                } 
            }

            ms_log.debug ( "getWriteTimeout: use default write timeout (15 sec)" );
            m_lWriteTimeout = 2000;
        }

        return m_lWriteTimeout;
    }


    /**
     * Skips null entries and entries with a null key or value, so the getters never see a null
     * value. A repeated key keeps its last value, and a key that is not a String throws
     * ClassCastException.
     */
    private final Map<String, Object> setParameters ( Parameter[] indexParameters ) {
        Map<String,Object> indexParams =    new HashMap<String, Object> ();

        ms_log.debug ( "setParameters: put parameters into hash map, for fast look up" );
        for ( int i = 0; i < indexParameters.length; i++ ) {
            Parameter p= indexParameters[i];
            if ( p != null && p.getKey() != null && p.getValue() != null ) {
                if ( ms_bDebug ) ms_log.debug ( "setParameters: add parameter ", p.toString() );     
                indexParams.put ( (String)p.getKey(), p.getValue() );
            }
        }

        return indexParams;
    }
 
    /**
     * Returns the live map rather than a copy; edits made after a getter has cached its value do
     * not change that value.
     */
    public Map<String, Object> getParametersMap () { return m_indexParams; }
}

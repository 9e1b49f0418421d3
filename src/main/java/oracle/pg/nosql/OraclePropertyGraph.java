/*
 * Keeps a property graph in Oracle NoSQL Database tables: a vertex table keyed by vid, an edge
 * table keyed by eid with out-vertex, in-vertex and label columns, and a string map per element
 * whose values start with a one-byte type tag. Additions and removals are not written at once.
 * They flag the element and append it to a queue that flushUpdates replays as table puts and
 * deletes, so read paths flush before they look. Bulk scans, counts, id searches and table clears
 * cut the store's partitions into splits with getSplits. Each split gets its own graph instance,
 * table iterator and usually a thread, and where threads run, per-split results are merged after
 * joining them. The KVStore handle, table handles, caches, iterator options and index manager are
 * per-instance state that shutdown or dispose releases.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import oracle.kv.AuthenticationFailureException;
import oracle.kv.Durability;
import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.LoginCredentials;
import oracle.kv.PasswordCredentials;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;
import oracle.pg.common.messages.Message;
import oracle.pgx.config.PgNosqlGraphConfig;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import oracle.kv.OperationExecutionException;
import oracle.kv.table.FieldValue;
import oracle.kv.table.MapValue;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import oracle.kv.Consistency;
import oracle.kv.Direction;
import oracle.kv.KVStoreException;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.security.login.RepNodeLoginManager;
import oracle.kv.impl.security.util.KVStoreLogin;
import oracle.kv.impl.topo.Topology;
import oracle.kv.impl.topo.split.SplitBuilder;
import oracle.kv.impl.topo.split.TopoSplit;
import oracle.kv.impl.util.TopologyLocator;
import oracle.kv.table.IndexKey;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.EdgeFilterCallback;
import com.tinkerpop.blueprints.Element;
import oracle.kv.table.Index;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.VertexFilterCallback;
import java.util.Vector;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.VertexOpCallback;
import oracle.pg.text.OracleIndexManager;
import java.util.LinkedList;
import java.util.HashMap;

/**
 * Property graph stored in Oracle NoSQL Database tables.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
    /**
     * Only init assigns this, after the length check. Every table, index and key name built below
     * is the graph name plus a fixed suffix, so two graphs in one store differ only by this
     * prefix.
     */
    private String m_szGraphName = null;                   // this instance's graph name


    // Lucene indexes metadata tables
    private Table             m_tabLuceneIndexes    = null;  // Lucene indexed-keys table associated with a graph
    /**
     * Looked up by name in init, which keeps polling until it is non-null; getChildIndexesNoSQLTab
     * fills it lazily if it is still missing.
     */
    private Table             m_tabChildIndexes   = null;  // child indexed-keys table associated with a graph

    // logging
    static SimpleLog   ms_log                        = SimpleLog.getLog(OraclePropertyGraph.class);

    // property graph
    protected static final Integer CONST_MAX_TBLNAME_LENG           = 29;              // maximum graph name length
    protected static final String  CONST_VT                         = "VT";            // vertex table
    protected static final String  CONST_GE                         = "GE";            // edge table
    protected static final String  CONST_IT                         = "IT";            // metadata of indexed keys
    protected static final String  CONST_IT_K                       = "IT_.K";         // metadata of indexed key names
    protected static final String  CONST_VID                        = "vid";           // vid - vertex id
    protected static final String  CONST_KVS                        = "kvs";           // kvs - key-values
    protected static final String  CONST_EID                        = "eid";           // eid - edge id
    protected static final String  CONST_SVID                       = "svid";          // svid - out vertex id
    protected static final String  CONST_DVID                       = "dvid";          // dvid - in vertex id
    protected static final String  CONST_EL                         = "el";            // el - edge label
    /**
     * The same text is written as a literal in populateMapValue, readVertexFromDB and
     * OraclePropertyNamesWorker. The vertex label therefore travels inside the kvs map as an
     * ordinary-looking entry rather than in a column of its own.
     */
    protected static final String  CONST_VL                         = "_vertexLabel";  // name of property key for a vertex label
    protected static final String  CONST_XS                         = "XS";            // out-edge index with out-vertex and el
    protected static final String  CONST_XD                         = "XD";            // in-edge index with in-vertex and el
    protected static final String  CONST_IDX_XS                     = "GE_XSE";        // out-edge index
    protected static final String  CONST_IDX_XD                     = "GE_XDE";        // in-edge index
    protected static final String  CONST_IDX_KVS                    = "KVS";           // kvs index
    /**
     * The concatenation yields IT_EI, the same suffix that getLuceneIndexKeyName appends to the
     * graph name.
     */
    protected static final String  CONST_IDX_EI                     = CONST_IT + "_EI";// EI index

    /**
     * Codes understood by OracleMaxMinWorker: op 0 keeps the largest id seen and op 1 the
     * smallest. The max and min methods pass these as literals rather than through the names.
     */
    protected static final int     CONST_OP_MAX                     = 0;
    protected static final int     CONST_OP_MIN                     = 1;
    /**
     * Class codes for OracleMaxMinWorker: class 0 reads the vid column of vertex rows and class 1
     * reads the eid column of edge rows.
     */
    protected static final int     CONST_CLASS_VERTEX               = 0;
    protected static final int     CONST_CLASS_EDGE                 = 1;

    @Override
    public
    String
    getGraphName() {
        return m_szGraphName;
    }


    private Durability m_durability = null;

    Durability
    getDurability()
    {
        return m_durability;
    }

    void
    setDurability(Durability durability)
    {
        m_durability = durability;
    }

    /**
     * Returns the config object that init stored. The parallel methods copy this one reference
     * into every slot of their connection arrays, so each worker graph connects with the same
     * helper hosts, store name and security settings.
     */
    public
    KVStoreConfig
    getKVStoreConfig()
    {
        return m_kvsc;
    }


    /**
     * Opens the store without credentials. The four-argument form receives a null user and
     * password, so init skips building PasswordCredentials and calls the plain getStore.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName
    )
        throws Exception
    {
        this(kvsc, szGraphName, null, null);
    }


    /**
     * Both user name and password must be non-null for init to build PasswordCredentials; if
     * either is null, the store is opened without login.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                String         username,
                                String         password
    )
        throws Exception
    {
        init(kvsc, szGraphName, username, password);
    }

    /**
     * Switches the transport to SSL with the given trust store. The properties are put on kvsc
     * before init calls KVStoreFactory.getStore with that config. The same Properties object and
     * the trust store path are also kept on this graph, and getSplits reads the path later.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                String         username,
                                String         password,
                                String         trustStoreFile
    )
        throws Exception
    {
        Properties secProperties = new Properties();
        secProperties.setProperty("oracle.kv.transport", "ssl");
        secProperties.setProperty("oracle.kv.ssl.trustStore", trustStoreFile);
        // This sets the properties on the caller's config object, which init then keeps as m_kvsc.
        // Worker graphs later opened from getKVStoreConfig therefore connect over SSL as well.
        kvsc.setSecurityProperties(secProperties);
        setSecurityProperties(secProperties);
        setTrustStoreFile(trustStoreFile);

        init(kvsc, szGraphName, username, password);
    }

    /**
     * Like the trust-store form, but the caller supplies the whole security Properties object.
     * setSecurityProperties ignores null, while kvsc.setSecurityProperties receives the argument
     * as given; the public factory has already rejected null.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                String         username,
                                String         password,
                                Properties     secProperties
    )
        throws Exception
    {
        setSecurityProperties(secProperties);
        kvsc.setSecurityProperties(secProperties);

        init(kvsc, szGraphName, username, password);
    }

    /**
     * Passes the credentials object straight through. A null lc makes init(KVStoreConfig, String,
     * LoginCredentials) open the store without login.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                LoginCredentials lc
    )
        throws Exception
    {
        init(kvsc, szGraphName, lc);
    }

    /**
     * setUserName ignores null, so a later call without a user keeps the earlier value. getSplits
     * writes a security file only when this field and the trust store path are both set.
     */
    private String       m_username               = null;
    void
    setUserName(String username) {
        if (username != null)
            m_username = username;
    }
    String
    getUserName() {
        return m_username;
    }

    /**
     * Held with the user name once init has received both; setPassword ignores null the same way
     * setUserName does.
     */
    private String       m_password              = null;
    void
    setPassword(String password) {
        if (password != null)
            m_password = password;
    }
    String
    getPassword() {
        return m_password;
    }

    /**
     * Credentials this graph was opened with. Every worker graph in the partitioned and parallel
     * methods is opened with getLoginCredentials(), so the workers authenticate exactly as this
     * graph did.
     */
    private LoginCredentials m_lc                = null;
    void
    setLoginCredentials(LoginCredentials lc) {
        m_lc = lc;
    }
    LoginCredentials
    getLoginCredentials() {
        return m_lc;
    }

    /**
     * Path to the SSL trust store, set only by the trust-store constructor. getSplits copies it
     * into the security file that KVStoreLogin loads.
     */
    private String      m_trustStoreFile       = null;
    void
    setTrustStoreFile(String trustStoreFile) {
        m_trustStoreFile = trustStoreFile;
    }
    String
    getTrustStoreFile() {
        return m_trustStoreFile;
    }

    /**
     * Security properties given to one of the SSL constructors; the setter keeps the previous
     * value when passed null.
     */
    Properties     m_secProperties          = null;
    void
    setSecurityProperties(Properties secProperties) {
        if (secProperties != null)
            m_secProperties = secProperties;
    }
    Properties
    getSecurityProperties() {
        return m_secProperties;
    }
    /**
     * Builds PasswordCredentials only when both strings are present, copying the password into a
     * char array as that class takes it. Otherwise null is passed on, and the next init opens the
     * store without login.
     */
    private
    void
    init(KVStoreConfig  kvsc,
         String         szGraphName,
         String         username,
         String         password)
        throws Exception
    {
        PasswordCredentials credentials = null;
        if (username != null && password != null) {
            setUserName(username);
            setPassword(password);
            credentials = new PasswordCredentials(username, password.toCharArray());
        }

        init(kvsc, szGraphName, (LoginCredentials)credentials);
    }

    /**
     * Opens the KVStore, records the host, port and store name taken from the first helper host,
     * checks the graph name, and then calls init(KVStore) to resolve or create the tables. The
     * store is opened before the name is checked.
     */
    private
    void
    init(KVStoreConfig  kvsc,
         String         szGraphName,
         LoginCredentials lc)
        throws Exception
    {
        KVStore kvstore = null;
        try {
            if (lc != null) {
                setLoginCredentials(lc);
                // A non-null lc is kept on this graph before the store is opened, so worker graphs
                // can reuse it through getLoginCredentials().
                kvstore = KVStoreFactory.getStore(kvsc, lc, null);
            } else {
                kvstore   = KVStoreFactory.getStore(kvsc);
            }
        }
        catch (AuthenticationFailureException afe) {

            // Rethrows as OraclePropertyGraphException with the original failure attached as the
            // cause.
            throw new OraclePropertyGraphException("init: authentication failed for user " + lc.getUsername(), afe);
        }
        // Only the first helper host is parsed. The split with limit -1 keeps empty fields, and
        // the second field must be a number or parseInt throws. Example: helper host h1:5000 gives
        // hostname h1 and port 5000.
        String [] saHelperHosts = kvsc.getHelperHosts();
        String [] saFields      = saHelperHosts[0].split(":", -1);
        String    hostname      = saFields[0];
        int       port          = Integer.parseInt(saFields[1]);
        String    store         = kvsc.getStoreName();
        m_kvsc          = kvsc;
        m_kvstore       = kvstore;

        // check name
        if(szGraphName    == null
           || szGraphName.isEmpty()
           || szGraphName.length() > CONST_MAX_TBLNAME_LENG)
            {
                throw new IllegalArgumentException("init: graph name must be a non-null, non-empty string" +
                                                   " that has less than " + CONST_MAX_TBLNAME_LENG + " characters");
            }

        // Reaching this assignment means the name is non-null, non-empty and at most
        // CONST_MAX_TBLNAME_LENG characters long.
        m_szGraphName = szGraphName;

        // set
        m_szHostname    = hostname;
        m_iPort         = port;
        m_szStore       = store;

        // Table lookup needs m_kvstore and the graph name, both set above, so this step runs last.
        init(m_kvstore);
    }

    /**
     * Copied from the first helper host and the store name in init; getSplits passes m_szStore
     * when it locates the topology.
     */
    protected String m_szHostname;
    protected int    m_iPort;
    protected String m_szStore;

    private
    KVStoreConfig m_kvsc = null;

    private
    KVStore m_kvstore = null;

    /**
     * Create vertex, edge, and index metadata tables/indices
     */
    public
    void
    createGraphTables()
        throws Exception
    {
        // Issues DDL for the vertex table, the edge table, their indexes and the index metadata
        // tables. Each statement goes through executeStatement(stmt, graphName), which puts the
        // graph name in place of the text test and treats an already-exists error as success, so a
        // repeat call does not fail on existing objects.
        String stmt = null;
        String graphName = getGraphName();

        // VERTEX TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create vertex table");

        // With graph name g the statement becomes create table gVT_ (...). This is the same name
        // getVertexTabName builds, so init can find the table afterwards with getTable.
        stmt = "create table testVT_ ("
            + "    vid LONG, " // vid - vertex id
            + "    kvs MAP (STRING), "     //kvs - MAP of key-values
            + "    primary key (vid) "
            + ")";

        executeStatement(stmt, graphName);

        // VERTEX INDEX
        stmt = "create index testVT_KVS on testVT_ (KEYOF(kvs), ELEMENTOF(kvs))";

        // KEYOF and ELEMENTOF index both the map keys and their values. getMapIndexKey builds its
        // lookup keys against this index, and its name matches getVertexTabIdxName("KVS").
        executeStatement(stmt, graphName);

        // EDGE TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create edge table");

        // svid and dvid hold the out-vertex and in-vertex ids, and el holds the label.
        // addEdgeInternal always fills el, writing OracleEdge.NULL_LBL when the edge has no label.
        stmt =
            "create table testGE_ ("
            + "    eid LONG, "          // eid - edge id
            + "    svid LONG, "          // svid - source vertex
            + "    dvid LONG, "          // dvid - target vertex
            + "    el STRING, "          // el - edge label
            + "    kvs MAP (STRING), "   // kvs - MAP of key-values
            + "    primary key (eid) "
            + ") ";

        executeStatement(stmt, graphName);

        // EDGE INDICES
        stmt = "create index testGE_XSE on testGE_ (svid, dvid, el)";

        // This index leads with svid for lookups starting at the out vertex; the next one leads
        // with dvid for lookups starting at the in vertex. Both end with el.
        executeStatement(stmt, graphName);

        stmt = "create index testGE_XDE on testGE_ (dvid, svid, el)";

        executeStatement(stmt, graphName);

        stmt = "create index testGE_KVS on testGE_ (KEYOF(kvs), ELEMENTOF(kvs))";

        // Map index on the edge properties, built the same way as the vertex one;
        // getEdgeTabIdxName("KVS") returns its name.
        executeStatement(stmt, graphName);

        // INDEX METADATA TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create index metadata table");

        // The primary key shards by ein, so all rows for one index name sit in one shard. Within
        // that shard, et and it tell the rows apart by element type and index type.
        stmt =
            "create table testIT_ ("
            + "    ein STRING, "        // ein - index name
            + "    et INTEGER, "        // et - element type
            + "    it INTEGER, "        // it - index type
            + "    se INTEGER, "
            + "    dt INTEGER, "        // dt - data type
            + "    loc STRING, "        // loc - location
            + "    numdirs INTEGER, "   // numdirs - # of directories
            + "    version STRING, "
            + "    usedt INTEGER, "
            + "    cf STRING, "
            + "    ss STRING, "
            + "    sa STRING, "
            + "    zt INTEGER, "
            + "    sh INTEGER, "
            + "    rf INTEGER, "
            + "    ms INTEGER, "
            + "    primary key ( shard( ein ), et, it) "
            + ") ";

        executeStatement(stmt, graphName);

        // special indices
        stmt = "create index testIT_EI on testIT_ (it, et)";

        // Secondary index that leads with it and then et, so metadata rows can be found by index
        // type and element type without knowing ein.
        executeStatement(stmt, graphName);

        // INDEX METADATA CHILD TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create index metadata child table");

        // The dotted name declares a child table of the index metadata table, so its rows carry
        // the parent's key columns plus k. init waits for this table to appear before it builds
        // the index manager.
        stmt = "create table testIT_.K ("
            + "    k STRING, "
            + "    primary key (k) "
            + ")";

        executeStatement(stmt, graphName);
    }


    protected
    void
    executeStatement(String stmt, String graphName)
    {
        // replaceAll treats its first argument as a regular expression, and test contains no
        // special characters, so each literal occurrence is swapped. Example: graph g1 turns
        // create index testGE_XSE on testGE_ into create index g1GE_XSE on g1GE_.
        String realStmt = stmt.replaceAll("test", graphName);

        executeStatement(realStmt);

    }

    protected
    void
    executeStatement(String stmt)
    {

        try {
            if (ms_log.isDebugEnabled()) {
                ms_log.debug("executeStatement: execute statement " + stmt);
            }

            // executeSync blocks until the DDL finishes, so the next statement, such as an index
            // on a table just created, sees the object in place.
            getTableAPI().executeSync(stmt);
        }

        catch (IllegalArgumentException e) {
            // DDL on an existing table or index surfaces here as IllegalArgumentException.
            // Matching the message text lets creation be repeated, while any other argument error
            // is logged and rethrown.
            if (e.getMessage().contains("already exists")) {
                ms_log.debug("executeStatement: hit IllegalArgumentException - table or index already exists; continue");
            } else {

                ms_log.debug("executeStatement: hit IllegalArgumentException",  e);

                throw e;
            }
        }
        catch (FaultException e) {
            // Store-level failures are logged at debug level and rethrown unchanged, so table
            // creation stops at the first failing statement.
            ms_log.debug("executeStatement: hit FaultException", e);

            throw e;
        }

    }

    /**
     * Creates only the index metadata table, its it/et index and its child table, using the same
     * DDL text as createGraphTables. The vertex and edge tables are left alone.
     */
    public
    void
    createIndexTable()
        throws Exception
    {
        String stmt = null;
        String graphName = getGraphName();

        // INDEX METADATA TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createIndexTable: create index metadata table");

        stmt =
            "create table testIT_ ("
            + "    ein STRING, "        // ein - index name
            + "    et INTEGER, "        // et - element type
            + "    it INTEGER, "        // it - index type
            + "    se INTEGER, "
            + "    dt INTEGER, "        // dt - data type
            + "    loc STRING, "        // loc - location
            + "    numdirs INTEGER, "   // numdirs - # of directories
            + "    version STRING, "
            + "    usedt INTEGER, "
            + "    cf STRING, "
            + "    ss STRING, "
            + "    sa STRING, "
            + "    zt INTEGER, "
            + "    sh INTEGER, "
            + "    rf INTEGER, "
            + "    ms INTEGER, "
            + "    primary key ( shard( ein ), et, it) "
            + ") ";

        executeStatement(stmt, graphName);

        // special indices
        stmt = "create index testIT_EI on testIT_ (it, et)";

        executeStatement(stmt, graphName);

        // INDEX METADATA CHILD TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createIndexTable: create index metadata child table");

        stmt = "create table testIT_.K ("
            + "    k STRING, "
            + "    primary key (k) "

            + ")";

        executeStatement(stmt, graphName);
    }

    /**
     * Resolves the four tables by name; getTable returns null for a table that does not exist. If
     * any is missing, the whole of createGraphTables runs, and its already-exists errors are
     * ignored. It then builds both caches, waits for the child index table and creates the index
     * manager.
     */
    private
    void
    init(KVStore kvstore)
        throws Exception
    {
        // Getting the TableAPI here means getTableAPI's lazy branch is needed only if init never
        // reached this point.
        m_tabAPI        = kvstore.getTableAPI();
        m_tabVertex     = m_tabAPI.getTable(getVertexTabName());
        m_tabEdge       = m_tabAPI.getTable(getEdgeTabName());
        m_tabLuceneIndexes = m_tabAPI.getTable(getLuceneIndexTabName());
        m_tabChildIndexes = m_tabAPI.getTable(getChildIndexTabName());

        // attempt to create tables; if they already exist, this is ignored
        if(m_tabVertex    == null
           || m_tabEdge         == null
           || m_tabLuceneIndexes == null
           || m_tabChildIndexes == null)
            {
                // create vertex, edge, and index metadata tables, if they do
                // not exist
                createGraphTables();
            }

        // The caches are created after the table handles resolve, and each is bound to this graph
        // instance.
        this.m_vertexCache    = VertexCache.getInstance(this);
        this.m_edgeCache = EdgeCache.getInstance(this);

        // sleep until the child indexes table is available;
        // only wait for timeout number of ms
        long lStartTime = System.currentTimeMillis();

        // Poll until the child index table is visible, sleeping the configured interval each
        // round. Fail with ERR_TIMEOUT_TAB_CREATION once the configured maximum wait has passed.
        // An interrupt during sleep leaves as InterruptedException.
        while (getChildIndexesNoSQLTab() == null)
            {
                if (System.currentTimeMillis() - lStartTime >= Parameters.getInstance().getMaxWaitTimeForTablesCreationInMs())
                    {
                        // error, throw exception
                        Message msg = new Message("ERR_TIMEOUT_TAB_CREATION",
                                                  Parameters.getInstance().getMaxWaitTimeForTablesCreationInMs());
                        throw new OraclePropertyGraphException(msg.toString());
                    }

                // Thread.sleep is static, so the call pauses the current thread. Example: with a
                // 100 ms interval and a 5000 ms maximum, the loop checks about fifty times before
                // throwing ERR_TIMEOUT_TAB_CREATION.
                Thread.currentThread().sleep(Parameters.getInstance().getWaitTillAllTablesCreatedIntervalInMs());
            }

        // initialize the index manager
        getOracleIndexManager();
    }

    /**
     * Local vertex cache for in memory vertex lookups
     */
    private VertexCache         m_vertexCache       = null;

    /**
     * Vertex cache created in init; removeVertex, dispose, clearCache and clearRepository act on
     * it.
     */
    VertexCache
    getVertexCache() {
        return m_vertexCache;
    }


    /**
     * Edge cache created in init next to the vertex cache; removeEdge drops entries from it at
     * once, before the queued delete reaches the table.
     */
    private EdgeCache   m_edgeCache = null;
    EdgeCache
    getEdgeCache() {
        return m_edgeCache;
    }


    /**
     * Return a property graph instance given a KVStore name, host IP address, port
     *
     * @param storeName The KVStore name
     * @param host      Host IP address
     * @param port      Host port
     * @param szGraphName    Logical property graph name within the KVStore
     * @return A graph instance on the given KVStore host with the specified
     *         <code>name</code>. If the graph doesn't exist, an instance is
     *         created and tables created.
     * @throws Exception If a KVStore operation fails.
     */
    public
    static
    OraclePropertyGraph getInstance(String storeName, String host, int port,
                                    String szGraphName) throws Exception
    {
        // Builds a one-host config. Example: store kv, host h1 and port 5000 give the helper host
        // h1:5000, the same host:port form that init splits apart again.
        ms_log.debug("getInstance: start");

        // warning: this assumes the KVStore was created with a single host
        String []  hhosts  = new String[1];
        hhosts[0] = host + ":" + port;
        KVStoreConfig kconfig = new KVStoreConfig(storeName, hhosts);

        return new OraclePropertyGraph(kconfig, szGraphName);
    }

    /**
     * Return a property graph instance given a KVStoreConfig configuration.
     *
     * @param kvconfig The configuration details needed to create a KVStore
     *                 instance
     * @param szGraphName    Logical property graph name within the KVStore
     * @return A graph instance on the given KVStore host with the specified
     *         <code>name</code>. If the graph doesn't exist, an instance is
     *         created and tables created.
     * @throws Exception If a KVStore operation fails.
     */
    public
    static
    OraclePropertyGraph getInstance(KVStoreConfig kvconfig,
                                    String szGraphName
    )
        throws Exception
    {
        ms_log.debug("getInstance: start");

        // No credentials: the two-argument constructor opens the store without login.
        return new OraclePropertyGraph(kvconfig, szGraphName);
    }

    public
    static
    OraclePropertyGraph getInstance(KVStoreConfig kvconfig,
                                    String szGraphName,
                                    String username,
                                    String password
    )
    throws Exception
    {
        ms_log.debug("getInstance: start");

        // Refuses a missing user name or password. The private constructor, by contrast, would
        // open an unauthenticated store in that case.
        if (username != null && password != null) {
            return new OraclePropertyGraph(kvconfig, szGraphName, username, password);
        } else{
            throw new IllegalArgumentException("getInstance: username and password must be non-null");
        }
    }

    public
    static
    OraclePropertyGraph getInstance(KVStoreConfig kvconfig,
                                    String szGraphName,
                                    LoginCredentials lc
    )
        throws Exception
    {
        ms_log.debug("getInstance: start");

        // lc may be null, in which case init opens the store without login.
        return new OraclePropertyGraph(kvconfig, szGraphName, lc);
    }

    public
    static
    OraclePropertyGraph getInstance(KVStoreConfig kvconfig,
                                    String szGraphName,
                                    String username,
                                    String password,
                                    String trustStoreFile
    )
    throws Exception
    {
        ms_log.debug("getInstance: start");

        // All three values are required before the SSL constructor is used, because it writes the
        // trust store path into the security properties.
        if (username != null && password != null && trustStoreFile != null) {
            return new OraclePropertyGraph(kvconfig, szGraphName, username, password, trustStoreFile);
        } else{
            throw new IllegalArgumentException("getInstance: username, password, and trust store file must be non-null");
        }
    }

    public
    static
    OraclePropertyGraph getInstance(KVStoreConfig kvconfig,
                                    String szGraphName,
                                    String username,
                                    String password,
                                    Properties secProperties
    )
    throws Exception
    {
        ms_log.debug("getInstance: start");

        // All three values are required. The caller's Properties object is set on both the config
        // and this graph as given.
        if (username != null && password != null && secProperties != null) {
            return new OraclePropertyGraph(kvconfig, szGraphName, username, password, secProperties);
        } else{
            throw new IllegalArgumentException("getInstance: username, password, and security properties must be non-null");
        }
    }

    /**
     * Copies the store name and host list into a new KVStoreConfig and sets the request timeout in
     * milliseconds. Security settings are not copied here; the SSL factory path adds them in its
     * constructor.
     */
    public static KVStoreConfig getKVStoreConfig(PgNosqlGraphConfig config) {
      KVStoreConfig kvStoreConfig = new KVStoreConfig(config.getStoreName(), config.getHosts().toArray(new String[0]));
      kvStoreConfig.setRequestTimeout(config.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);

      return kvStoreConfig;
    }

    /**
     * Chooses the SSL factory only when user, password and trust store are all present. With any
     * of them missing, the graph opens without credentials even if a user name is set. The config
     * object is attached to the graph afterwards.
     */
    public static OraclePropertyGraph getInstance(PgNosqlGraphConfig config) throws Exception {
      OraclePropertyGraph opg;

      if (config.getUsername() != null && config.getPassword() != null && config.getTrustStoreFile() != null) {
        opg = getInstance(getKVStoreConfig(config), config.getName(), config.getUsername(), config.getPassword(),
            config.getTrustStoreFile());
      } else {
        opg = getInstance(getKVStoreConfig(config), config.getName());
      }

      opg.setConfig(config);

      return opg;
    }

    /**
     * Computes a 64-bit eid and returns an OracleEdge that is only queued, not yet written. The
     * row reaches the edge table on the next flushUpdates, which runs on commit, on any read, or
     * when the queue overflows.
     */
    @Override
    public
    Edge
    addEdge(Object id,
            Vertex outVertex,    // out vertex
            Vertex inVertex,     // in vertex
            String label)        // edge label
    {
        // check for null
        if (ms_log.isDebugEnabled())
        {
           if (id == null)
               ms_log.debug("addEdge: start with NULL object");
           else
               ms_log.debug("addEdge: start with object id ", id.toString());
        }

        // check if transient
        if (isTransientPropertyGraphInstance()) {
            // Worker graphs created by the partitioned scans are marked transient, so a write
            // through one of them fails here instead of queuing.
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        // Counts calls on this instance and logs at info level on every ten-thousandth call, such
        // as the 10000th and the 20000th.
        m_lCntAddEdge ++;

        if(m_lCntAddEdge % 10000 == 0 && ms_log.isInfoEnabled())
            ms_log.info("addEdge: m_lCntAddEdge ", Long.toString(m_lCntAddEdge));

        // eid treated as a string; either the eid value is a number or a String
        Long lID = null;

        // getObjectIdIfLongType throwing NumberFormatException is the signal that the id is not
        // numeric; only then is the id hashed.
        try {
            // check if id is long; if so, then store the edge ID; otherwise hash it
            lID = getObjectIdIfLongType(id);
        }
        catch(NumberFormatException nef) {
            try {
                // get the internal edge label that will be hashed
                String szEdgeInternal = getEdgeInternalLabel(id);

                // eid values are 64-bit values obtained by hashing
                lID = OraclePropertyGraphUtils.hash64(szEdgeInternal, 0, szEdgeInternal.length(), 0);
            } catch(Exception e) {
                ms_log.error("addEdge: Exception ", e);
                throw new OraclePropertyGraphException(e);
            }
        }

        // The casts require both endpoints to be OracleVertex instances; any other Vertex
        // implementation fails here with ClassCastException.
        OracleEdge e = OracleEdge.getInstance(this,
                                              (OracleVertex) outVertex,
                                              (OracleVertex) inVertex,
                                              label, lID);

        // register the new edge as updated
        addUpdatedEdge(e);

        return e;
    }

    /**
     * Per-instance call counters used only for the every-10,000th info message in addVertex and
     * addEdge.
     */
    private long m_lCntAddVertex = 0L;
    private long m_lCntAddEdge   = 0L;

    /**
     * Works like addEdge: a numeric id is kept, any other id is hashed from its internal vertex
     * label, and the new vertex is queued rather than written.
     */
    @Override
    public
    Vertex
    addVertex(Object id)
    {
        // check for null object id
        if (ms_log.isDebugEnabled())
        {
           if (id == null)
               ms_log.debug("addVertex: start with null object id ");
           else
               ms_log.debug("addVertex: start with non-null object id ", id.toString());
        }

        // check if transient PG
        if (isTransientPropertyGraphInstance()) {
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        m_lCntAddVertex++;

        if(m_lCntAddVertex % 10000 == 0 && ms_log.isInfoEnabled())
            ms_log.info("addVertex: m_lCntAddVertex ", Long.toString(m_lCntAddVertex));

        Long lID = null;
        try {
            // check if id is long; if so, then store the vertex ID; otherwise hash it
            lID = getObjectIdIfLongType(id);
        }
        catch(NumberFormatException nfe) {
            try {
                // get the internal vertex label that will be hashed
                String szVertexInternal = getVertexInternalLabel(id);

                // vid values are 64-bit values obtained by hashing
                lID = OraclePropertyGraphUtils.hash64(szVertexInternal, 0, szVertexInternal.length(), 0);
            } catch(Exception e) {
                ms_log.error("addVertex: Exception ", e);
                throw new OraclePropertyGraphException(e);
            }
        }


        // create vertex
        OracleVertex v = OracleVertex.getInstance(this, lID);

        // register the new vertex as updated
        addUpdatedVertex(v);

        return v;
    }

    /**
     * Vertex Table
     */
    private Table       m_tabVertex             = null;
    /**
     * Edge Table
     */
    private Table       m_tabEdge               = null;
    /**
     * NoSQL table API
     */
    private TableAPI    m_tabAPI                = null;


    /**
     * Return NoSQL Vertex table instance
     */
    Table getVertexNoSQLTab() {
        // Resolves the table again when init found it missing; once createGraphTables has run, the
        // name resolves.
        if(m_tabVertex == null)
            m_tabVertex = m_tabAPI.getTable(getVertexTabName());

        return m_tabVertex;
    }

    /**
     * Return NoSQL Edge table instance
     */
    Table getEdgeNoSQLTab() {
        // Same lazy lookup for the edge table handle as for the vertex table.
        if(m_tabEdge == null)
            m_tabEdge = m_tabAPI.getTable(getEdgeTabName());

        return m_tabEdge;
    }

    /**
     * Return NoSQL TableAPI
     */
    TableAPI getTableAPI() {
        // Lazily gets the TableAPI from the open store. init sets m_tabAPI first, so this branch
        // matters only if init did not get that far.
        if(m_tabAPI == null)
        {
            m_tabAPI = m_kvstore.getTableAPI();
        }

        return m_tabAPI;
    }

    protected static final byte[] ms_baEmpty                      = null;

  /**
   * Builds a full edge row from the in-memory edge and writes it with put, which replaces any row
   * with the same eid, so this serves both insert and update. With updateIndices set, it first
   * removes deleted keys from, and adds added keys to, the automatic indices. It then retries
   * transient store errors.
   */
  private void addEdgeInternal(
    OracleEdge e, boolean	updateIndices) 
    throws IOException, OperationExecutionException
  {

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addEdgeInternal: start, label ", e.getLabel());
    TableAPI	tableH 	= getTableAPI();
    Table	tParent = getEdgeNoSQLTab();
    Row		row 	= tParent.createRow();	
    // Ids are unboxed with longValue to fill the LONG columns eid, svid and dvid.
    row.put("eid", e.getId().longValue());
    row.put("svid", e.getOutVertex().getId().longValue());
    row.put("dvid", e.getInVertex().getId().longValue());

    String	label 	= null;	
    // A null label is stored as OracleEdge.NULL_LBL; readEdgeFromDB turns that stored value back
    // into a null label.
    if ( e.getLabel() == null ) {
      ms_log.debug("addEdge: null label");
      label = OracleEdge.NULL_LBL;
    }
    else
      label = e.getLabel();
    row.put("el", label);
    // The row always carries a kvs map, which stays empty when the edge has no properties.
    MapValue mapValue = row.putMap("kvs");

    Set<String>	setDelKeys = e.getDeletedKeys();
    // Index maintenance runs only for entries queued as ADD_UPDATE_INDICES. Deleted keys are taken
    // out of every automatic index before added keys are put in.
    if ( 	
		updateIndices
		&& setDelKeys != null		
		&& setDelKeys.size() > 0
      )
    {
      String szKey = null;
      Iterator<String>  it =  setDelKeys.iterator();
      for ( int idx = 0 ; idx < setDelKeys.size() ; idx++ )
      {
        szKey = it.next();
        ms_log.debug(
          "addVertexInternal: remove K/V property from element in automatic indices");

        // removePropertyFromIndices is told the key and the edge, so the edge drops out of each
        // index entry stored under that key.
        getOracleIndexManager().removePropertyFromIndices(szKey, e);
      }
    }
    Set<String>	setAddedKeys = e.getAddedKeys();
    if ( 	
		updateIndices
		&& setAddedKeys != null		
		&& setAddedKeys.size() > 0
      )
    {
      String szKey = null;
      Object	objVal	= null;
      Iterator<String>  it =  setAddedKeys.iterator();
      for ( int idx = 0 ; idx < setAddedKeys.size() ; idx++ )
      {
        szKey = it.next();
        objVal = e.getProperty(szKey);
        // An added key reaches the edge auto index only when the index manager lists it as an
        // indexed key for Edge and an edge auto indexer exists. The value is read back from the
        // edge, so the index receives the current value.
        if ( getOracleIndexManager().containsIndexedKey(szKey, Edge.class) 
	     && 
             getOracleIndexManager().getEdgeAutoIndexer() != null
           ) 
	{
          // add the K/V to the automatic edge index
          getOracleIndexManager().getEdgeAutoIndexer().put(
	    szKey, 
            objVal, 
            e);
        }
      }
    }
    // Cleared whether or not indices were updated, so a later flush of the same edge does not
    // index these keys again. The deleted-keys set is not cleared here.
    e.clearAddedKeys();
    
    Set<String>setKeys = e.getPropertyKeys();
    // The three branches differ only in their log message; any non-empty property set goes through
    // populateMapValue.
    if ( setKeys == null || setKeys.size() == 0 ) 
    {
      ms_log.debug("addEdgeInternal: add an empty Edge ");
    }
    else if ( setKeys.size() == 1 )
    {
      ms_log.debug("addEdgeInternal: add an Edge with 1 K/V");

      populateMapValue( mapValue, e);
    }
    else
    {
      ms_log.debug("addEdgeInternal: add an Edge with 1+ K/V");

      populateMapValue( mapValue, e);
    }
    // Tries the put up to getTableExecMaxRetry()+1 times, since iRetry starts at 0 and the test is
    // <=; a maximum of 3 allows 4 attempts. Each caught failure sleeps the retry interval and
    // loops. A success sets bHitException false and breaks out. If every attempt fails, the last
    // exception is wrapped and thrown.
    int     iRetry      = 0;
    Exception	deSave	= null;
    boolean	bHitException = true;
    while(
      iRetry <= Parameters.getInstance().getTableExecMaxRetry() )
    {
      iRetry++;
      try
      {
        // Null return-row and write options mean the store's default durability and timeout apply.
        tableH.put(row, null, null);
        bHitException = false;
      }
      catch( 
        oracle.kv.DurabilityException de )
      {
        // Durability and request-timeout failures are caught ahead of the general FaultException,
        // each with its own log message, and all three are handled the same way.
        deSave = de;
        try {
          // An interruption during the back-off is swallowed, so the next attempt still runs.
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addEdgeInternal: hit DurabilityException iRetry = "
            + iRetry);
        continue;
      }
      catch( 
        oracle.kv.RequestTimeoutException re )
      {
        deSave = re;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }

        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addEdgeInternal: hit RequestTimeoutException iRetry = " 
            + iRetry ); 
        continue;
      }
      catch( 
        oracle.kv.FaultException fe )
      {
        deSave = fe;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addEdgeInternal: hit FaultException iRetry = " + iRetry);
        continue;
      }
      break;
    }
    // bHitException is cleared only by a put that returns without throwing, so reaching this with
    // it still true means every attempt failed.
    if ( bHitException ) 
      throw new oracle.pg.common.OraclePropertyGraphException(deSave);

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addEdeInternal: done adding the edge");
    return;
  }
  // each value is stored as a one-byte type tag followed by its string form
  private void populateMapValue(
    MapValue 
    mapValue, 
    OracleElement 
    e)
    throws IOException
  {
    // Writes the vertex label, if any, and then each property of the element into the map. A value
    // whose type matches no branch, including null, makes the method throw ERR_UNSUPPORTED_VAL_TYP
    // partway through.
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("populateMapValue: start");

    String	label 	= null;	
    // For a vertex with a label, the label is stored as an extra map entry _vertexLabel tagged
    // like a String. Example: label person becomes the tag-1 character followed by person. A null
    // label writes nothing.
    if( e instanceof OracleVertex )
    {
      if ( e.label() == null ) {
        ms_log.debug("addVertexnternal: null label");
        label = null;
      }
      else
      {
        label = e.label();
        StringBuilder 	sbLblValue 	= null;
        byte		baType[]	= new byte[1]; 
        baType[0] = 1;
        // The single tag byte becomes the first character of the stored text. decodeObject later
        // reads the first byte of getBytes() back as the type.
        sbLblValue = new StringBuilder(new String(baType));
        sbLblValue.append(label);
        mapValue.put("_vertexLabel", sbLblValue.toString());
      }
    }
    Set<String> setKeys	= e.getPropertyKeys();
    String keyName = null;
    Iterator<String> it = setKeys.iterator();
    Object value = null;
    int n = setKeys.size();
    // Iterates exactly as many times as the key set's size, taking one key per pass and reading
    // its current value from the element.
    for ( int idx = 0 ; idx < n ; idx++ )
    {
      keyName = it.next();
      value = e.getProperty(keyName);
      if ( ms_log.isDebugEnabled() ) 
	ms_log.debug("populateMapValue: key = " 
	  + keyName + ", value = " 
	  + (value == null ? "null" : value.toString()));
      StringBuilder 	sbValue 	= null;
      byte		baType[]	= new byte[1]; 

      // Branch order matters. String, the boxed numbers, Character, Boolean and Date all implement
      // Serializable, so each must be tested before the final Serializable branch or it would be
      // stored under tag 101.
      if ( value instanceof String)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is String");
	// Tag 1 means String, stored as is. Example: the value Bob under key name becomes the tag-1
	// character followed by Bob.
	baType[0] = 1;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((String)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Integer)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Integer");
	// Tag 2 means Integer in decimal form; 42 is stored as the tag-2 character followed by 42.
	baType[0] = 2;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Integer)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Float)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Float");
	// Tag 3 means Float, appended through Float.toString; 1.5f becomes the tag-3 character
	// followed by 1.5.
	baType[0] = 3;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Float)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Double)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Double");
	// Tag 4 means Double, appended through Double.toString; 2.25 becomes the tag-4 character
	// followed by 2.25.
	baType[0] = 4;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Double)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Long)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Long");
	// Tag 7 means Long; 9000000000L becomes the tag-7 character followed by 9000000000.
	baType[0] = 7;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Long)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Short)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Short");
	// Tag 8 means Short, in decimal form.
	baType[0] = 8;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Short)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Byte)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Byte");
	// Tag 9 means Byte, in decimal form; a byte of -3 is stored as the tag-9 character followed by
	// -3.
	baType[0] = 9;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Byte)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Character)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Character");
	// Tag 10 means Character; the character itself follows the tag.
	baType[0] = 10;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Character)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Boolean)
      {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is Boolean");
	// Tag 6 means Boolean, stored as Y or N rather than true or false. getMapIndexKey encodes
	// booleans the same way, so index lookups match stored rows.
	baType[0] = 6;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((
          ((Boolean)value).booleanValue() ? "Y" : "N"));
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Date)
      {
          if ( ms_log.isDebugEnabled() ) 
            ms_log.debug("populateMapValue: value's type is Date");

	  // Tag 5 means Date, formatted with getSimpleDateFormat(). getMapIndexKey uses the same
	  // formatter, so equal dates produce equal stored text and equal index keys.
	  baType[0] = 5;
          sbValue = new StringBuilder(new String(baType));
	  Date d = (Date)value;
	  sbValue.append(getSimpleDateFormat().format(d));
          mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof SimpleRdfDataWrapper ) {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is SimpleRdfDataWrapper");
	// Tag 30 carries the RDF wrapper's own serialize() text.
	baType[0] = 30;
        sbValue = new StringBuilder(new String(baType));
     	sbValue.append(((SimpleRdfDataWrapper)value).serialize());
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof SimpleJsonDataWrapper ) {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is SimpleJsonDataWrapper");
	// Tag 25 carries the JSON wrapper's serialize() text.
	baType[0] = 25;
        sbValue = new StringBuilder(new String(baType));
     	sbValue.append(((SimpleJsonDataWrapper)value).serialize());
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof SimpleSpatialDataWrapper ) {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is SimpleSpatialDataWrapper");
	// Tag 20 carries the spatial wrapper's serialize() text.
	baType[0] = 20;
        sbValue = new StringBuilder(new String(baType));
     	sbValue.append(((SimpleSpatialDataWrapper)value).serialize());
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Serializable) 
      {
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("populateMapValue: value's type is Serializable");
	// Tag 101 is the fallback for any other Serializable value, converted to text by
	// serializableToStr.
	baType[0] = 101;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append(
          serializableToStr( (Serializable)value));
        mapValue.put(keyName, sbValue.toString());
      }
      else
      {
         // A null property value lands here too, since instanceof is false for null, and is
         // reported as NULL Object.
         Message msg = new Message("ERR_UNSUPPORTED_VAL_TYP",	
           (value == null ? "NULL Object" : value.getClass().getName()));
         throw new oracle.pg.common.OraclePropertyGraphException(msg.toString());
      }
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("populateMapValue: end");
    return;
  }
  /**
   * Copies each map entry's key and its raw tagged string into the two parallel arrays at the same
   * index, in the map's iteration order. Callers size both arrays to mv.size(), so a map with
   * three entries fills slots 0 to 2. Values stay encoded here, and a null or empty map leaves
   * both arrays untouched.
   */
  static void decodeKVS(
    MapValue 	mv, 
    String[] 	saKeys, 
    String[] 	saValues  )
  {
    if ( null == mv || mv.size() == 0 ) {
      if ( ms_log.isDebugEnabled() ) 
        ms_log.debug("decodeKVS: null or empty MapValue, return");
      return;
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("decodeKVS: start");

    Map<String, FieldValue>	fields = mv.getFields();
    Iterator<String> 		iter	= fields.keySet().iterator();
    String keyName 	= null;	
    String value	= null;
    int i = 0;
    while( iter.hasNext() ) {
      keyName = iter.next();
      // Each value is read as a string field, which matches the kvs column's MAP(STRING) type in
      // the DDL.
      value = mv.get(keyName).asString().get();
      saKeys[i] 	= keyName;
      saValues[i] 	= value;
      i++;
    }

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("decodeKVS: end");
  }
  /**
   * Same shape as addEdgeInternal, but the row carries only vid and the kvs map. The vertex label
   * rides inside the map as the _vertexLabel entry that populateMapValue adds.
   */
  private void addVertexInternal(
    OracleVertex v, 
    boolean updateIndices
  ) throws IOException,  OperationExecutionException
  {
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addVertexInternal: start with Vertex ", v.getId());
    TableAPI	tableH 	= getTableAPI();
    Table	tParent = getVertexNoSQLTab();
    Row		row 	= tParent.createRow();	
    row.put("vid", v.getId().longValue());
    MapValue mapValue = row.putMap("kvs");

    // Deleted keys are taken out of the automatic indices only for entries queued as
    // ADD_UPDATE_INDICES.
    Set<String>	setDelKeys = v.getDeletedKeys();
    if ( 	updateIndices
		&& setDelKeys != null		
		&& setDelKeys.size() > 0
      )
    {
      String szKey = null;
      Iterator<String>	it =  setDelKeys.iterator();
      for ( int idx = 0 ; idx < setDelKeys.size() ; idx++ )
      {
        szKey = it.next();
        ms_log.debug(
          "addVertexInternal: remove K/V property from element in " +
          "automatic indices");
        getOracleIndexManager().removePropertyFromIndices(szKey, v);
      }
    }
    Set<String>	setAddedKeys = v.getAddedKeys();
    if ( 	updateIndices
		&& setAddedKeys != null		
		&& setAddedKeys.size() > 0
      )
    {
      String	szKey	= null;
      Object	objVal	= null;
      Iterator<String>	it =  setAddedKeys.iterator();
      for ( int idx = 0 ; idx < setAddedKeys.size() ; idx++ )
      {
        szKey = it.next();
        objVal = v.getProperty(szKey);
        // An added key is put into the vertex auto index only when the manager lists it as indexed
        // for Vertex and a vertex auto indexer exists; the value put is the vertex's current one.
        if ( getOracleIndexManager().containsIndexedKey(szKey, Vertex.class) 
	     && 
             getOracleIndexManager().getVertexAutoIndexer() != null
           ) 
	{
          // add the K/V to the automatic vertex index
          getOracleIndexManager().getVertexAutoIndexer().put(
	    szKey, 
            objVal, 
            v);
        }
      }
    }
    // Cleared unconditionally, so a later flush of this vertex does not index these keys again.
    v.clearAddedKeys();
    Set<String>setKeys = v.getPropertyKeys();
    // The three branches differ only in their log message. A vertex with no properties still has
    // its label written, because the label is added only inside populateMapValue.
    if ( setKeys == null || setKeys.size() == 0 ) 
    {
      ms_log.debug("addVertexInternal: add an empty Vertex");
    }
    else if ( setKeys.size() == 1 )
    {
      ms_log.debug("addVertexInternal: add a Vertex with 1 K/V");
      populateMapValue( mapValue, v);
    }
    else
    {
      ms_log.debug("addVertexInternal: add a Vertex with 1+ K/V");
      populateMapValue( mapValue, v);
    }
    // Same retry rule as for edges: up to getTableExecMaxRetry()+1 put attempts, sleeping the
    // retry interval after each caught store failure, then the last failure is wrapped and thrown.
    int iRetry = 0;
    Exception	deSave	= null;
    boolean	bHitException = true;
    while(
      iRetry <= Parameters.getInstance().getTableExecMaxRetry() )
    {
      iRetry++;
      try
      {
        tableH.put(row, null, null);
        bHitException = false;
      }
      catch( 
        oracle.kv.DurabilityException de )
      {
        deSave = de;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addVertexInternal: hit DurabilityException iRetry = " + iRetry);
        continue;
      }
      catch( 
        oracle.kv.RequestTimeoutException re )
      {
        deSave = re;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }

        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addVertexInternal: hit RequestTimeoutException iRetry = " + iRetry );
        continue;
      }
      catch( 
        oracle.kv.FaultException fe )
      {
        deSave = fe;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addVertexInternal: hit FaultException iRetry = " + iRetry);
        continue;
      }
      break;
    }
    if ( bHitException ) 
      throw new oracle.pg.common.OraclePropertyGraphException(deSave);
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addVertexInternal: done adding the vertex");
    return;
  }
  // the first byte of the stored string is the value's type tag
  Object decodeObject(String szVal) 
    throws ParseException, IOException
  {
    // getBytes uses the platform charset, as the String built from the tag in populateMapValue
    // did. The rest is rebuilt from byte 1 onward. Example: the tag-2 character plus 42 yields
    // type 2 and text 42, which go to decodeObject(int, String). An empty stored string has no
    // byte 0, so indexing it throws.
    byte[] baVal = szVal.getBytes();
    int		iType	= baVal[0];
    szVal = new String(baVal, 1, baVal.length - 1);
    return decodeObject( iType, szVal);
  }
  /**
   * Reads with no existing vertex to fill and with skipLucene true.
   */
  OracleVertex readVertexFromDB(Long lVID) throws IOException,ParseException
  {
    return readVertexFromDB(lVID, (OracleVertex)null, true);
  }
  /**
   * Fetches the vertex row by primary key and either fills vertexToBeUpdated or gets an instance
   * from OracleVertex.getInstance. Returns null for a null id or a missing row. Partial is set
   * false before properties load; on IOException or ParseException, the caller's vertex gets its
   * earlier partial value back.
   */
  OracleVertex readVertexFromDB(Long lVID, 
				OracleVertex vertexToBeUpdated,
				boolean skipLucene) throws IOException,ParseException
  {
    if ( null == lVID )
      return null;

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("readVertexFromDB: for vid ", lVID);

    boolean bTmpPartial = false;

    if(vertexToBeUpdated != null)
    {
      bTmpPartial = vertexToBeUpdated.isPartial();
    }

    try
    {
      Table 		tab 	  = getVertexNoSQLTab();
      PrimaryKey 	primaryKey= tab.createPrimaryKey();
      primaryKey.put("vid", lVID.longValue());

      TableAPI		tabAPI	  = getTableAPI();
      // Point lookup by vid with null read options, so the store's default consistency applies.
      Row		row	  = tabAPI.get(primaryKey, null);
      if ( null == row )
        return null;
      ms_log.debug("readVertexFromDB: create vertex instance");

      OracleVertex ov = null;
      if(vertexToBeUpdated == null)
      {
        // By the signature that getVertexInstance forwards to, the flags ask to create the vertex
        // when it is absent from the cache and not to skip storing it there.
        ov	 = OracleVertex.getInstance(this, lVID,true,false);
      }
      else
      {
        ov = vertexToBeUpdated;
      }

      // Set before properties load. Only a vertex passed in by the caller has its earlier value
      // restored on failure.
      ov.setPartial(false);

      MapValue			mv	= row.get("kvs").asMap();
      String			keyName		= null;
      String			value		= null;
      Object			objVal		= null;
      int			iKVSize	= 0;

      if ( null != mv )
        iKVSize = mv.size();
      if ( ms_log.isDebugEnabled() )
        ms_log.debug("readVertexFromDB: iKVSize " + iKVSize );
      if ( iKVSize > 0 ) {
        String[] saKeys		= new String[iKVSize];
        String[] saValues	= new String[iKVSize];
        decodeKVS(mv, saKeys, saValues);
        for ( int idx = 0 ; idx < iKVSize ; idx++ ) {
          keyName		= saKeys[idx];
          value			= saValues[idx];
          objVal	= decodeObject(value);
          boolean skipQueue = true;
          // The _vertexLabel entry is routed to setLabel instead of becoming a property. Both
          // calls receive skipQueue true and the caller's skipLucene.
          if(!keyName.equals("_vertexLabel"))
          {
            ov.setProperty(keyName, objVal,skipQueue,skipLucene);
          }
          else if(objVal != null)
          {
            ov.setLabel((String)objVal,skipQueue,skipLucene);
          }
          else
          {
            // A _vertexLabel entry that decodes to null gives the vertex the label vertex.
            ov.setLabel( "vertex",skipQueue,skipLucene);
          }
        }
      }
      return ov;
    }
    catch(IOException | ParseException e )
    {
      if(vertexToBeUpdated != null)
      {
        //reset the previous state if exception is thrown
        vertexToBeUpdated.setPartial(bTmpPartial);
      }
      throw e;
    }
  }
  public OracleEdge readEdgeFromDB(Long lEID) throws IOException,ParseException
  {
    return readEdgeFromDB(lEID, (OracleEdge)null, true);
  }
  /**
   * Reads the edge row, resolves both end vertices with getEndVertexInstance from the stored svid
   * and dvid, and builds a new edge or refreshes oRefEdge. Returns null for a null id or a missing
   * row, and restores oRefEdge's partial flag on a read or parse failure.
   */
  OracleEdge readEdgeFromDB(Long lEID, OracleEdge oRefEdge, boolean skipLucene) throws IOException,ParseException
  {
    if ( null == lEID ) {
      return null;
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("readEdgeFromDB: for eid ", lEID);

    boolean bTmpPartial = false;
    if(oRefEdge != null)
    {
      bTmpPartial = oRefEdge.isPartial();
    }

    try
    {
      Table 		tab 	= getEdgeNoSQLTab();
      PrimaryKey 	primaryKey = tab.createPrimaryKey();
      primaryKey.put("eid", lEID.longValue());

      TableAPI		tabAPI	  = getTableAPI();
      Row		row	  = tabAPI.get(primaryKey, null);

      if ( null == row )
        return null;

      long		svid	= row.get("svid").asLong().get();
      long		dvid	= row.get("dvid").asLong().get();

      String		el		= null;

      // The stored NULL_LBL marker is turned back into a null label; any other text becomes the
      // edge label.
      String	 	label	= row.get("el").asString().get();
      if ( !label.equals(OracleEdge.NULL_LBL) )
        el = label;
      else
        ms_log.debug("readEdgeFromDB: null label");

      OracleVertex outVertex =	(OracleVertex) getEndVertexInstance(Long.valueOf(svid));
      OracleVertex inVertex  = 	(OracleVertex) getEndVertexInstance(Long.valueOf(dvid));

      ms_log.debug("readEdgeFromDB: create edge instance");

      OracleEdge oe = null;
      if (oRefEdge == null)
      {
        oe = OracleEdge.getInstance(this, outVertex, inVertex, el, lEID);
      }
      else
      {
        // A refreshed edge takes the label and both end vertices from the stored row, replacing
        // whatever it held before.
        oe = oRefEdge;
        oe.setEdgeLabel(el);
        oe.setInVertex(inVertex);
        oe.setOutVertex(outVertex);
      }

      oe.setPartial(false);

      MapValue			mv		= row.get("kvs").asMap();
      String			keyName		= null;
      String			value		= null;
      Object			objVal		= null;

      int			iKVSize	= 0;

      if ( null != mv )
        iKVSize = mv.size();
      if ( ms_log.isDebugEnabled() ) 
        ms_log.debug("readEdgeFromDB: iKVSize " + iKVSize );
      if ( iKVSize > 0 ) {
        String[] saKeys		= new String[iKVSize];
        String[] saValues	= new String[iKVSize];
        decodeKVS(mv, saKeys, saValues);
        for ( int idx = 0 ; idx < iKVSize ; idx++ ) {
          keyName		= saKeys[idx];
          value			= saValues[idx];
          objVal	= decodeObject(value);
          // Each decoded value is set with skipQueue true and the caller's skipLucene, as for
          // vertices.
          oe.setProperty(keyName, objVal, true, skipLucene);
        }
      }

      return oe;
    }
    catch(IOException | ParseException e )
    {
      if(oRefEdge != null)
      {
        //reset the previous state if exception is thrown
        oRefEdge.setPartial(bTmpPartial);
      }
      throw e;
    }
  }

  /**
   * Flushes queued writes first so the table reflects them before a cache miss falls through to
   * it. It then turns the id into an eid exactly as addEdge does, checks the edge cache without
   * creating an entry, and reads the table only on a miss. Returns null when neither the cache nor
   * the table has the edge.
   */
  @Override
  public OracleEdge getEdge(Object id) 
  {
    if ( id == null )
    {
     throw new IllegalArgumentException(
          MSG_ERR_ID_CANNOT_BE_NULL.toString());
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("getEdge: start: Object id ", id.toString());

    flushUpdates();

    Long	lID = null;
    try{
     lID = getObjectIdIfLongType(id);
    }
    catch(NumberFormatException nef)
    {
      String szEdgeInternal = getEdgeInternalLabel(id);
      // Seed 0L here equals addEdge's seed 0, so both compute the same eid for the same id object.
      lID = OraclePropertyGraphUtils.hash64(szEdgeInternal, 0, szEdgeInternal.length(), 0L);
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("getEdge: ", lID);
    boolean bCreateIfAbsentFromCache = false;
    // With bCreateIfAbsentFromCache false, a cache miss returns null instead of creating an empty
    // edge.
    OracleEdge	e	= OracleEdge.getInstance(this, lID, bCreateIfAbsentFromCache);

    if ( null == e ) {
      try {
        e = readEdgeFromDB(lID);	
      }
      catch( IOException ioe )
      {
        throw new oracle.pg.common.OraclePropertyGraphException(ioe);
      }
      catch(ParseException pe)
      {
        throw new oracle.pg.common.OraclePropertyGraphException(pe);
      }
    }
    if ( null == e )
      ms_log.debug("getEdge: done. return null");
    else
      ms_log.debug("getEdge: done. return non null");
    return e;
  }

  /**
   * Defaults to 10. setNumSplits raises anything below 1 to 1, so 0 or -5 become 1. Both
   * table-split getters return this one value.
   */
  private int m_iNumSplits = 10;

  public int getNumSplits() {
    return m_iNumSplits;
  }

  public void setNumSplits(int iNumSplits) {
    if (iNumSplits < 1) {
      iNumSplits = 1;
    }
    this.m_iNumSplits = iNumSplits;
  }

  public int getVertexTableSplits() {
    return getNumSplits();
  }

  public int getEdgeTableSplits() {
    return getNumSplits();
  }

  /**
   * The overloads fill in defaults step by step: the graph's edge filter callback and default
   * optimization flag, then kvcArray.length as the split count, then the optimized-splits
   * parameter, until the full form does the work.
   */
  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, (String[]) null, getEdgeFilterCallback(), 
        getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String key) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, new String[] { key }, getEdgeFilterCallback(), 
        getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String[] keys) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, getEdgeFilterCallback(), 
        getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String[] keys, EdgeFilterCallback efc) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, efc, getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String[] keys, EdgeFilterCallback efc, OptimizationFlag optFlag) {
    // The total split count is the number of connections, so with start 0 each split gets its own
    // worker graph.
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, kvcArray.length, startSplitID, keys, efc, optFlag);
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int iTotalSplits, int startSplitID, 
      String[] keys, EdgeFilterCallback efc, OptimizationFlag optFlag) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, iTotalSplits, startSplitID, Parameters.getInstance().useOptimizedSplits(), keys, efc, optFlag);
  }

  
  /**
   * Opens one worker graph per connection. Each iterates only its split's partitions of the edge
   * table and is wrapped in an edge iterable, so separate threads can drain the returned
   * iterables. Each worker graph is marked transient, and its iterator options are swapped to
   * unordered with one concurrent request only while the iterator is created, then restored.
   */
  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int iTotalSplits, int iStartSplitID, 
      boolean bOptimizedSplits, String[] keys, EdgeFilterCallback efc, OptimizationFlag optFlag) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesPartitioned: start");
    }

    // The start must be a valid split index, so equality is rejected too; with 4 splits, starts 0
    // to 3 are allowed.
    if(iStartSplitID >= iTotalSplits) {
      throw new IllegalArgumentException("getEdgesPartitioned: iStartSplitID must be less than iTotalSplits");
    }
    
    Iterable<Edge>[] iterables = null;
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    OraclePropertyGraph[] opgs = null; 
    
    try {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getEdgesPartitioned: flush updates before look up");
      }
      // Queued writes of this graph are flushed first, so the worker scans see them in the table.
      flushUpdates();
      
      boolean bPartitionSplits = true;
      // get splits 
      List<Set<Integer>> splits = getSplits(iTotalSplits, bPartitionSplits, bOptimizedSplits);
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getEdgesPartitioned: get splits " + iTotalSplits);
      }
      
      // only the splits from the start split id onwards are scanned
      int iDop = kvcArray.length;
      // Example: with 10 splits, 4 connections and start 8, only splits 8 and 9 remain, so iDop
      // becomes 2 and only the first two connections are used.
      if(iStartSplitID + kvcArray.length > iTotalSplits) {
        iDop = iTotalSplits - iStartSplitID;
      }
      iterables = new Iterable[iDop];
      opgs = new OraclePropertyGraph[iDop];
      
      // A primary key with no fields set matches every row, so each iterator covers its whole
      // partition set.
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++) {
        // partition ids of this split
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(iStartSplitID + i);

        // Each worker graph opens its own store connection through getInstance, which runs the
        // full init with table checks and the wait for the child index table.
        opgs[i] = OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), 
            getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // One concurrent request per split: parallelism comes from the separate iterators, not
        // from within each one. The other settings are copied from this graph's options.
        TableIteratorOptions tio =
          new TableIteratorOptions(Direction.UNORDERED,
            tioSaved.getConsistency(), tioSaved.getTimeout(),
            tioSaved.getTimeoutUnit(), 1,
            tioSaved.getResultsBatchSize(),
            tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);
        // Transient means addVertex, addEdge, removeVertex and removeEdge throw when called on
        // this worker graph.
        opgs[i].setTransientPropertyGraphInstance(true);
        // The partition-set overload of tableIterator lives on the implementation class, so the
        // API handle is cast. The iterator reads only the partitions in this split.
        iter = ((TableAPIImpl)opgs[i].getTableAPI()).tableIterator(
            primaryKey, null, opgs[i].getTableIteratorOptions(), mergedPartitionSetsInOneSplit);
        if ((keys != null) && (keys.length > 0)) {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("getEdgesPartitioned: non-null and non-empty keys, create table iterator filtered by keys");
          }
          // Wraps the iterator so rows are filtered by the given keys, passing this graph's
          // ignore-case-in-keys setting.
          iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
        } else {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("getEdgesPartitioned: null or empty keys, create table iterator");
          }
        }
        if (efc != null) {
          iterables[i] = new OracleEdgeFilterIterableImpl(opgs[i], iter, efc, optFlag);
          OracleEdgeFilterIteratorImpl iteratorImpl = 
            ((OracleEdgeFilterIterableImpl) iterables[i]).iterator();
          // The iterable's iterator is configured here, before the caller receives it, to follow
          // the caller's choice about storing retrieved edges in the cache.
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);
        } else {
          iterables[i] = new OracleEdgeIterableImpl(opgs[i], iter, optFlag);
          OracleEdgeIteratorImpl iteratorImpl = 
            ((OracleEdgeIterableImpl) iterables[i]).iterator();
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);
        }
        // The saved options go back on the worker graph once its iterator exists; the iterator was
        // built with the single-request copy.
        opgs[i].setTableIteratorOptions(tioSaved);
      }
    } catch (Throwable t) {
      // On any failure, closes the last iterator created and shuts down the worker graphs made so
      // far, then wraps the cause.
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      if (opgs != null) {
        for (int idx = 0; idx < opgs.length; idx++) {
          OraclePropertyGraphUtils.quietlyShutdown(opgs[idx]);
        }
      }
      throw new OraclePropertyGraphException("getEdgesPartitioned: ", t);
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesPartitioned: end");
    } 
    return iterables;
  }
  
  /**
   * Reads the store topology through the helper hosts and cuts the partitions into nSplits sets,
   * returned in split order. With bOptimizedSplits, the partition ids are pooled and dealt out
   * again evenly. Otherwise each split's own partition sets are merged. Shard splits are built
   * when bPartitionSplits is false.
   */
  private List<Set<Integer>> getSplits(int nSplits, boolean bPartitionSplits, 
      boolean bOptimizedSplits) {
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("getSplits: bPartitionSplits = " + bPartitionSplits + ", bOptimizedSplits = " + bOptimizedSplits + ", nSplits = " + nSplits);
    }
    Topology topology = null;
    try {
      String userName = null;
      String kvStoreSecurityFile = null;
      // Only when both a user name and a trust store are known does it write
      // kvsecurity.properties, holding the SSL transport and trust store path, into the working
      // directory for KVStoreLogin to load. Otherwise KVStoreLogin gets a null user and a null
      // file.
      if(getUserName() != null && getTrustStoreFile() != null) {
        userName = getUserName();
        kvStoreSecurityFile = "kvsecurity.properties";
        Properties secProperties = new Properties();
        secProperties.setProperty("oracle.kv.transport", "ssl");
        secProperties.setProperty("oracle.kv.ssl.trustStore", getTrustStoreFile());
        // try-with-resources closes the file stream before KVStoreLogin reads the file.
        try (FileOutputStream secOut = new FileOutputStream(kvStoreSecurityFile)) {
          secProperties.store(secOut, null);
        }
      }
      KVStoreLogin storeLogin = new KVStoreLogin(userName, 
          kvStoreSecurityFile);
      storeLogin.loadSecurityProperties();
      storeLogin.prepareRegistryCSF();

      RepNodeLoginManager manager = null;
      // Over SSL, a login manager is built from the credentials KVStoreLogin found, or else from
      // this graph's credentials cast to PasswordCredentials. Without SSL, the manager stays null
      // and the topology is read without login.
      if (storeLogin.foundSSLTransport( )) {
        PasswordCredentials pc = storeLogin.getLoginCredentials();
        if (pc == null) {
          pc = (PasswordCredentials)getLoginCredentials();
        }
        manager = KVStoreLogin.getRepNodeLoginMgr(
            m_kvsc.getHelperHosts(), pc, 
            m_szStore);
      }

      // Locates the topology from the helper hosts for this store, using the login manager when
      // one was built.
      topology= TopologyLocator.get(
          m_kvsc.getHelperHosts(), 0, manager, m_szStore);
    } catch (KVStoreException kvse) {
      ms_log.warn("getSplits: hit KVStoreException. ", kvse);
      throw new OraclePropertyGraphException(kvse);
    } catch (FileNotFoundException fnfe) {
      ms_log.debug("getSplits: hit FileNotFoundException. ", fnfe);
      throw new OraclePropertyGraphException(fnfe);
    } catch (IOException ioe) {
      ms_log.warn("getSplits: hit IOException. ", ioe);
      throw new OraclePropertyGraphException(ioe);
    }

    SplitBuilder sb = new SplitBuilder(topology);
    Consistency consistency = Consistency.NONE_REQUIRED;
    List<TopoSplit> splits = null;
    if(bPartitionSplits) {
      // Partition splits are requested in the number asked for, with no consistency requirement.
      splits = sb.createPartitionSplits(nSplits, consistency);
    } else {
      splits = sb.createShardSplits(consistency);
    }

    // one set of partition ids per split
    List<Set<Integer>> partitionSetsInSplits = new ArrayList<Set<Integer>>(); 
    
    if(bOptimizedSplits) {
      // add all partition ids to a list
      List<Integer> partitionIDs = new ArrayList<Integer>(); 

      // get partition sets in this split
      int partitionsSize = 0;
      // Flattens every partition id of every split into one list, in split order, counting them as
      // it goes.
      for (int i = 0; i < nSplits; i++) {
        List<Set<Integer>> partitionSetsInOneSplit = splits.get(i).getPartitionSets();

        for(Set<Integer> oneSet : partitionSetsInOneSplit) {
          for(Integer onePartition : oneSet) {
            partitionIDs.add(onePartition);
            partitionsSize++;
          }
        }
      }
      
      if(ms_log.isDebugEnabled()) {
        ms_log.debug("getSplits: total partitions " + partitionsSize);
      }

      // spread the partitions evenly, the first splits take one of the remainder each
      int partitionsPerSplit = partitionsSize / nSplits;
      // Example: 10 partitions over 4 splits give partitionsPerSplit 2 and remainder 2. Splits 0
      // and 1 take 3 ids and splits 2 and 3 take 2, dealt in list order: positions 0-2, 3-5, 6-7
      // and 8-9.
      int remainder = partitionsSize % nSplits;
      int index = 0;
      for (int i = 0; i < nSplits; i++) {
        Set<Integer> partitionIDsInOneSplit = new HashSet<Integer>();
        for (int j = 0; j < partitionsPerSplit; j++) {
          partitionIDsInOneSplit.add(partitionIDs.get(index++));
        }
        if (remainder > 0) {
          partitionIDsInOneSplit.add(partitionIDs.get(index++));
          remainder--;
        }
        
        if (ms_log.isDebugEnabled()) {
          Integer[] partitionIDsArr = partitionIDsInOneSplit.toArray(new Integer[partitionIDsInOneSplit.size()]);
          ms_log.debug("getSplits: split " + i + "'s partitions " + Arrays.toString(partitionIDsArr));
        }
        
        partitionSetsInSplits.add(partitionIDsInOneSplit);
      }
      
    } else {
      // Each split keeps exactly the partitions the builder assigned to it, merged across its
      // sets, so split sizes may differ.
      for (int i = 0; i < nSplits; i++) {
        // merge all sets in splits into one set
        Set<Integer> mergedPartitionSetsInOneSplit = new HashSet<Integer>();

        // get partition sets in this split
        List<Set<Integer>> partitionSetsInOneSplit = splits.get(i).getPartitionSets();

        for(Set<Integer> oneSet : partitionSetsInOneSplit) {
          mergedPartitionSetsInOneSplit.addAll(oneSet);
        }

        partitionSetsInSplits.add(mergedPartitionSetsInOneSplit);
      }
    }
    return partitionSetsInSplits;
  }
  
  /**
   * Defaults to 10. The setter accepts any value. It sets how many splits and worker graphs the
   * customized parallel scans use, and is also returned by getDOPForMetadataOperations.
   */
  private int m_iCustomizedParallelScanDOP = 10;
  
  public int getCustomizedParallelScanDOP() {
    return m_iCustomizedParallelScanDOP;
  }
    
  public void setCustomizedParallelScanDOP(int iDOP) {
    m_iCustomizedParallelScanDOP = iDOP;
  }

  /**
   * The Blueprints-facing edge scan is served by the single-iterator full table scan below.
   */
  @Override
  public Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc, OptimizationFlag flag) {
    return getEdgesWithDefaultParallelTableScan(keys, efc, flag);
  }

  public Iterable<Edge> getEdgesWithDefaultParallelTableScan(String[] keys) {
    return getEdgesWithDefaultParallelTableScan(keys, getEdgeFilterCallback(), 
      getDefaultEdgeOptFlag());
  }

  public Iterable<Edge> getEdgesWithDefaultParallelTableScan(String[] keys,
      EdgeFilterCallback efc) {
    return getEdgesWithDefaultParallelTableScan(keys, efc, getDefaultEdgeOptFlag());
  }

  /**
   * Returns one iterable over a single full scan of the edge table, driven by the store client
   * with the current options' concurrency. The partitioned form returns one iterator per split
   * instead. Edges read here are not stored in the edge cache.
   */
  public Iterable<Edge> getEdgesWithDefaultParallelTableScan(String[] keys,
      EdgeFilterCallback efc, OptimizationFlag optFlag) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesWithDefaultParallelTableScan: start");
    }
    if ((keys != null) && (keys.length > 0)) {
     for (String szKey : keys) {
       ms_log.debug("getEdgesWithDefaultParallelTableScan: key is ", szKey);
     }
    } else {
      ms_log.debug("getEdgesWithDefaultParallelTableScan: no keys specified");
    }
    
    flushUpdates();

    Table edgeTb = getEdgeNoSQLTab();
    TableAPI tableH = getTableAPI();
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    Iterable<Edge> iterable = null;

    try {
      // FilterByKeysTableIterator needs to iterate the iterator unordered only, 
      // so we temporarily set the iterator direction and save old direction value for resetting later.
      TableIteratorOptions tioSaved = getTableIteratorOptions();
      TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,  
           tioSaved.getConsistency(), tioSaved.getTimeout(), tioSaved.getTimeoutUnit(),
           tioSaved.getMaxConcurrentRequests(),
           tioSaved.getResultsBatchSize(), 
           tioSaved.getMaxResultsBatches());
      // The unordered options are installed on this graph only while the iterator is built; the
      // saved options are put back right after the iterable is created.
      setTableIteratorOptions(tio);

      PrimaryKey primaryKey = edgeTb.createPrimaryKey();
      // An empty primary key on the edge table makes this a scan over all edge rows.
      iter = tableH.tableIterator(primaryKey, null, getTableIteratorOptions());
      if ((keys != null) && (keys.length > 0)) {
        iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
      } 
      if (efc != null) {
        iterable = new OracleEdgeFilterIterableImpl(this, iter, efc, optFlag);
        OracleEdgeFilterIteratorImpl iteratorImpl = 
          ((OracleEdgeFilterIterableImpl) iterable).iterator();
        // Full scans skip the edge cache, so a large scan does not fill it.
        iteratorImpl.setSkipStoreToCache(true);
      } else {
        iterable = new OracleEdgeIterableImpl(this, iter, optFlag);
        OracleEdgeIteratorImpl iteratorImpl = 
            ((OracleEdgeIterableImpl) iterable).iterator();
        iteratorImpl.setSkipStoreToCache(true);
      }
      setTableIteratorOptions(tioSaved);
    } catch (Throwable t) {
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      throw new OraclePropertyGraphException("getEdgesWithDefaultParallelTableScan: ", t);
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesWithDefaultParallelTableScan: end");
    }
    return iterable;
  }
  
  public Iterable<Edge>[] getEdgesWithCustomizedParallelTableScan(String[] keys) {
    return getEdgesWithCustomizedParallelTableScan(keys, getEdgeFilterCallback(), 
      getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesWithCustomizedParallelTableScan(String[] keys,
      EdgeFilterCallback efc, OptimizationFlag optFlag)  {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesWithCustomizedParallelTableScan: start");
    }
    if ((keys != null) && (keys.length > 0)) {
      for (String szKey : keys) {
        ms_log.debug("getEdgesWithCustomizedParallelTableScan: key is ", szKey);
      }
    } else {
      ms_log.debug("getEdgesWithCustomizedParallelTableScan: no keys specified");
    }
    
    // Fills an array with getCustomizedParallelScanDOP() copies of this graph's config, so the
    // partitioned call cuts that many splits and opens that many worker graphs; the default 10
    // gives ten iterables.
    int iDop = getCustomizedParallelScanDOP();
    KVStoreConfig[] kvcArray = new KVStoreConfig[iDop];
    KVStoreConfig kvsc = getKVStoreConfig();
    for (int i = 0; i < iDop; i++) {
        kvcArray[i] = kvsc;
    }

    boolean bSkipStoreToCache = true;
    int iStartSplitID = 0;
    Iterable<Edge>[] iterables = 
      getEdgesPartitioned(kvcArray, bSkipStoreToCache, iStartSplitID, keys, efc, optFlag);
    return iterables;
  }

  /**
   * Picks one of three lookups. The edge auto index is used when the key is auto-indexed and the
   * query uses Lucene syntax. The kvs map index is used when a value is given. Otherwise a full
   * scan keeps edges that carry the key. A Lucene-syntax query on a key without an auto index is
   * rejected.
   */
  @Override
  public Iterable<Edge> getEdges(String key, Object value, Class dtClass,
      boolean acceptWildcard, boolean preferredLuceneQuery) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdges: start with key ", key);
    }

    TableAPI tableH;
    IndexKey kvIdxKey;
    TableIterator<Row> iter = null;
    try {
      flushUpdates();
      
      if (key == null) {
        throw new OraclePropertyGraphException("Key cannot be set to null");
      }

      if(acceptWildcard) {
        // When flushUpdates is set to skip refreshing the indices cache, a wildcard query
        // refreshes it here, so the auto-index check below sees current index definitions.
        if(isSkipRefreshIndicesEnabled()) {
          ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
          this.getOracleIndexManager().refreshIndicesCache();
        }
      }
      
      // If automatic indexing is enabled for the key and the query
      //  is in Lucene syntax, run it on that index.
      if (isEdgeAutoIndexEnabled(key)) {
        ms_log.info("getEdges: get edges from edge auto index");
        if (preferredLuceneQuery) {
          ms_log.debug("getEdges: get edges from edge auto index");
          return getOracleIndexManager().getEdgeAutoIndexer()
              .get(key, value, dtClass, acceptWildcard);
        } else {
          ms_log.info("getEdges: value in Oracle syntax, use Oracle Database");
        }
      }

      // default use database, check if query is in Lucene syntax and if yes, punt
      if (preferredLuceneQuery) {
        ms_log.debug("getEdges: query in Lucene syntax without automatic index enabled");
        throw new OraclePropertyGraphException
          ("Cannot execute getEdges operation over database with value using Lucene syntax" + 
              ", indices not enabled");
      }
      ms_log.debug("getEdges(k,v): get edges from database");
      
      if(value != null) {
        if(ms_log.isDebugEnabled()) {
          ms_log.debug("getEdges: non-null value, get edges using index on key-value map");
        }
        
        // getMapIndexKey encodes the value with the same type tags populateMapValue writes, so the
        // key matches stored map entries byte for byte.
        kvIdxKey = getMapIndexKey(Edge.class, key, value);
        tableH = getTableAPI();
        // Index scan with default options; the returned iterable reads edges lazily from this
        // iterator.
        iter = tableH.tableIterator(kvIdxKey, null /*ReturnRow*/,
            null /*TableInteratorOptions*/);
        return new OracleEdgeIterableImpl(this, iter);
      } else { // use full table scan
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("getEdges: null value, get edges using full table scan");
        }
        // Without a value, every edge that has the key is returned through the default full scan
        // filtered by that key.
        return getEdgesWithDefaultParallelTableScan(new String[] {key});
      }
    } catch (IOException e) {
      ms_log.error("getEdges:", e);
      // Closes an index iterator opened before the failure, then wraps the IOException.
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter); 
      throw new OraclePropertyGraphException(e);
    } catch (Throwable t) {
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter); 
      throw new OraclePropertyGraphException("getEdges: ", t);
    }
  }

  @Override
  public com.tinkerpop.blueprints.Features getFeatures() {
    ms_log.debug("getFeatures: start");
    return OraclePropertyGraphFeatures.getInstance();
  }

  /**
   * Mirrors getEdge: null ids are rejected, queued writes are flushed, the id is turned into a vid
   * the way addVertex does, and the cache is checked before the vertex table.
   */
  @Override
  public OracleVertex getVertex(Object id) {
    if (id == null) {
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getVertex: start: Object id ", id.toString() + ", type "
          + id.getClass().getName());
    }
    flushUpdates();
    Long lID = null;
    try {
      lID = this.getObjectIdIfLongType(id);
    } catch (NumberFormatException nef) {
      String szVertexInternal = this.getVertexInternalLabel(id);
      // Hashes with seed 0L, matching addVertex's 0, so a string id finds the vertex it created.
      lID = OraclePropertyGraphUtils.hash64(szVertexInternal, 0, szVertexInternal.length(), 0L);
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getVertex: ", lID);
    }

    boolean bCreateIfAbsentFromCache = false;
    // A cache miss returns null here instead of creating an empty vertex, so the table read
    // decides whether the vertex exists.
    OracleVertex v = OracleVertex.getInstance(this, lID, bCreateIfAbsentFromCache);
    if (v == null) {
      try {
        v = readVertexFromDB(lID);
      } catch (IOException ioe) {
        throw new OraclePropertyGraphException(ioe);
      } catch (ParseException pe) {
        throw new OraclePropertyGraphException(pe);
      }
    }
    
    if (v == null) {
      ms_log.debug("getVertex: done. return null");
    } else {
      ms_log.debug("getVertex: done. return non null");
    }
    return v;
  }
  
  /**
   * The vertex overloads fill defaults exactly as the edge overloads do, ending in the form that
   * takes bOptimizedSplits.
   */
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID) {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, (String[]) null, getVertexFilterCallback(), 
        getDefaultVertexOptFlag());
  }

  /**
   * Return an iterable object over a collection of vertices, which are retrieved by a parallel
   * scan of the vertex table. The total number of splits is kvcArray.length
   * @param bSkipStoreToCache whether skip store the retrieved vertices to vertex cache
   * @param startSplitID specifies from which split the retrieval begins
   * @param key specifies the property key to retrieve the vertices
   * @return an iterable object over a collection of vertices
   */
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, 
    boolean bSkipStoreToCache, int startSplitID, String key) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, new String[]{key},
      getVertexFilterCallback(), getDefaultVertexOptFlag());    
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int startSplitID, String[] keys) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, 
      getVertexFilterCallback(), getDefaultVertexOptFlag());
  }
    
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int startSplitID, String[] keys, VertexFilterCallback vfc) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, vfc, getDefaultVertexOptFlag());
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int startSplitID, String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    // by default, # of splits = DOP
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, kvcArray.length, startSplitID,
      keys, vfc, optFlag);
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int iTotalSplits, int startSplitID, String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, iTotalSplits, startSplitID, 
      Parameters.getInstance().useOptimizedSplits(), keys, vfc, optFlag);
  }

  /**
   * Return an iterable object over a collection of vertices, which are retrieved by a parallel
   * scan of the vertex table. 
   * @param iTotalSplits the total number of splits
   * @param iStartSplitID specifies from which split the retrieval begins
   * @param bOptimizedSplits controls whether use optimized splits
   * @param keys specifies the property key to retrieve the vertices
   * @return an iterable object over a collection of vertices
   */
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int iTotalSplits, int iStartSplitID, boolean bOptimizedSplits,
    String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    // Same procedure as getEdgesPartitioned, applied to the vertex table: one transient worker
    // graph and one single-request unordered iterator per split from the start index, each wrapped
    // in a vertex iterable.
    if (ms_log.isDebugEnabled())
      ms_log.debug("getVerticesPartitioned: start");

    if (iStartSplitID>=iTotalSplits) 
      throw new IllegalArgumentException("getVerticesPartitioned: iStartSplitID must be less than iTotalSplits");
    
    Iterable<Vertex>[] iterables = null;
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    OraclePropertyGraph[] opgs = null;
    
    try {
      if (ms_log.isDebugEnabled())
        ms_log.debug("getVerticesPartitioned: flush updates before look up");
      flushUpdates(); // flush all updates before reading
      // each split is a set of partitions to be handled by one graph instance
      List<Set<Integer>> splits = 
        getSplits(iTotalSplits, true, bOptimizedSplits);

      if (ms_log.isDebugEnabled())
        ms_log.debug("getVerticesPartitioned: get splits " + iTotalSplits);
      
      int iDop = kvcArray.length;
      // Example: 6 splits, 4 connections and start 3 give iDop 3, covering splits 3, 4 and 5.
      if (iStartSplitID + kvcArray.length > iTotalSplits)
        iDop = iTotalSplits - iStartSplitID;
      
      iterables = new Iterable[iDop];
      opgs = new OraclePropertyGraph[iDop];
      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();

      for (int i=0; i<iDop; i++) {
        
        // Partition ids for split iStartSplitID+i, as computed by getSplits in split order.
        final Set<Integer> mergedPartitionSetsInOneSplit = splits.get(iStartSplitID+i);
        
        opgs[i] = getInstance(kvcArray[i], getGraphName(), getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());

        // one concurrent request per split
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED, 
                 tioSaved.getConsistency(), tioSaved.getTimeout(), tioSaved.getTimeoutUnit(), 
                 1, 
                 tioSaved.getResultsBatchSize(), tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);
        opgs[i].setTransientPropertyGraphInstance(true);

        // An empty primary key with a partition set limits the scan to this split's share of the
        // vertex table.
        iter = ((TableAPIImpl)opgs[i].getTableAPI()).tableIterator(primaryKey, 
                   null, opgs[i].getTableIteratorOptions(), mergedPartitionSetsInOneSplit);

        if (keys != null && keys.length > 0) {
        
          if (ms_log.isDebugEnabled())
            ms_log.debug("getVerticesPartitioned: non-null and non-empty keys, create table iterator filtered by keys");
          // Key filtering wraps the partition iterator, so each worker still reads every row of
          // its split and drops those lacking the keys.
          iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
        
        } else {

          if (ms_log.isDebugEnabled())
            ms_log.debug("getVerticesPartitioned: null or empty, create table iterator");
        
        }
        
        if (vfc != null) {
          iterables[i] = new OracleVertexFilterIterableImpl(opgs[i], iter, vfc, optFlag);
          OracleVertexFilterIteratorImpl iteratorImpl = ((OracleVertexFilterIterableImpl)iterables[i]).iterator(); 
          // The iterator is configured before the caller gets it, so the caller's cache choice
          // applies from the first vertex.
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);
        } else {
          iterables[i] = new OracleVertexIterableImpl(opgs[i], iter, optFlag);
          OracleVertexIteratorImpl iteratorImpl = ((OracleVertexIterableImpl)iterables[i]).iterator();
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);        
        }

        // Restores the saved options on the worker graph; the iterator keeps the single-request
        // copy it was built with.
        opgs[i].setTableIteratorOptions(tioSaved);

      }
      
      return iterables;

    } catch (Throwable t) {
      
      // clean up
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      if (opgs != null) {
        for (int idx=0; idx<opgs.length; idx++) {
        
          // Worker graphs created before a failure are shut down so their store connections close.
          OraclePropertyGraphUtils.quietlyShutdown(opgs[idx]);
          
        }
      }      
      throw new OraclePropertyGraphException("getVerticesPartitioned: ", t);
    }

  } 
  
  @Override
  public OracleVertexBase getVertexInstance(Long vid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    // Forwards the cache flags unchanged to OracleVertex.getInstance with this graph.
    return OracleVertex.getInstance(this, vid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    // Forwards to OracleEdge.getInstance by eid with the same two cache flags.
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex, OracleVertexBase inVertex,
    String edgeLabel, Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    // Variant that also supplies both end vertices and the label for a new edge instance.
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid,  
      bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVertices(String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) {
    // The Blueprints-facing vertex scan uses the single-iterator full table scan.
    return getVerticesWithDefaultParallelTableScan(keys, vfc, optFlag);
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVerticesWithDefaultParallelTableScan(String[] keys) {
    return getVerticesWithDefaultParallelTableScan(keys, getVertexFilterCallback(), getDefaultVertexOptFlag());
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVerticesWithDefaultParallelTableScan(String[] keys, VertexFilterCallback vfc) {
    return getVerticesWithDefaultParallelTableScan(keys, vfc, getDefaultVertexOptFlag());
  }

  
  /**
   * Return an iterable object over the vertices in the graph, filtered by the given keys if any. 
   * The operation uses a full table scan over vertices table.
   * The full table scan runs unordered with the concurrency of the current table iterator options.
   * @return an iterable object over the vertices in the graph
   */  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVerticesWithDefaultParallelTableScan(String[] keys, 
    VertexFilterCallback vfc, OptimizationFlag optFlag) {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getVerticesWithDefaultParallelTableScan: start");
    if (keys != null && keys.length>0) {
      for(String szKey : keys) 
        ms_log.debug("getVerticesWithDefaultParallelTableScan: key is ", szKey);
    } else ms_log.debug("getVerticesWithDefaultParallelTableScan: no keys specified");

    flushUpdates();
    
    Table vertexTb = getVertexNoSQLTab();
    TableAPI tableH = getTableAPI();
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    Iterable<Vertex> iterable = null;
    
    try {
      
      TableIteratorOptions tioSaved = getTableIteratorOptions();
      // Only the direction changes to unordered; concurrency and the other settings come from the
      // current options.
      TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED, tioSaved.getConsistency(), 
        tioSaved.getTimeout(), tioSaved.getTimeoutUnit(), 
        tioSaved.getMaxConcurrentRequests(),  tioSaved.getResultsBatchSize(), tioSaved.getMaxResultsBatches());
      setTableIteratorOptions(tio);

      PrimaryKey primaryKey = vertexTb.createPrimaryKey();
      iter = 
        tableH.tableIterator(primaryKey, null, getTableIteratorOptions());
      
      // filter rows by keys
      if (keys != null && keys.length > 0) {
        iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
      }
      
      if (vfc != null) {
        iterable = new OracleVertexFilterIterableImpl(this, iter, vfc, optFlag);
        OracleVertexFilterIteratorImpl iteratorImpl = 
          ((OracleVertexFilterIterableImpl)iterable).iterator();
        // Full scans skip the vertex cache, as the edge scan does.
        iteratorImpl.setSkipStoreToCache(true);
      } else {
        iterable = new OracleVertexIterableImpl(this, iter, optFlag);
        OracleVertexIteratorImpl iteratorImpl = 
          ((OracleVertexIterableImpl)iterable).iterator();
        iteratorImpl.setSkipStoreToCache(true);
      }
      
      // The saved options go back after the iterable exists; the iterator keeps the unordered
      // copy.
      setTableIteratorOptions(tioSaved);
      
    } catch (Throwable t) {
      
      // clean up
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      throw new OraclePropertyGraphException("getVerticesWithDefaultParallelTableScan: ", t);
      
    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getVerticesWithDefaultParallelTableScan: end");
    }
    
    return iterable;

  }
 
  /**
   * Return an array of iterable object over all the vertices in the graph. 
   * The operation uses a full table scan over vertices table.
   * The full table scan is parallel with DOP specified by parallel degree.
   * @return an iterable object over all the vertices in the graph
   */  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesWithCustomizedParallelTableScan(String[] keys) {
    return getVerticesWithCustomizedParallelTableScan(keys, getVertexFilterCallback(), getDefaultVertexOptFlag());
  }

  
  /**
   * Return an iterable object over all the vertices in the graph. 
   * The operation uses a full table scan over the vertices table.
   * The full table scan is parallel with DOP specified by parallel degree.
   * @return an iterable object over all the vertices in the graph
   */  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesWithCustomizedParallelTableScan(String[] keys, 
    VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getEdgesWithCustomizedParallelTableScan: start");
    if (keys != null && keys.length>0) {
      for(String szKey : keys) 
        ms_log.debug("getVerticesWithCustomizedParallelTableScan: key is ", szKey);
    } else ms_log.debug("getVerticesWithCustomizedParallelTableScan: no keys specified");
    
    // iDop is used to construct opgs
    // iDop is also total number of splits
    int iDop = getCustomizedParallelScanDOP();
    // Each of the iDop slots holds the same KVStoreConfig reference; every worker graph opens its
    // own store connection from it.
    KVStoreConfig[] kvcArray = new KVStoreConfig[iDop];
    KVStoreConfig kvsc = getKVStoreConfig();
    for (int i = 0; i < iDop; i++) {
      kvcArray[i] = kvsc;
    }
    
    boolean bSkipStoreToCache = true;
    int iStartSplitID = 0;
        
    // Starts at split 0 and asks not to store retrieved vertices in the cache.
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, iStartSplitID, keys, vfc, optFlag);    
    
  }
 
  
  /**
   * Build an index key on the key-value map index of the vertex or edge table
   * @return index key on the key-value map
   */  
  <T extends Element>IndexKey getMapIndexKey(Class<T> elementClass, String key, Object value) throws IOException {
    
    // Any Vertex subtype selects the vertex table and its KVS index; anything else selects the
    // edge table.
    boolean bVertex = Vertex.class.isAssignableFrom(elementClass);
    Table tTable = bVertex ? getVertexNoSQLTab() : getEdgeNoSQLTab();
    Index kvIdx = null;
    
    // The index name comes from the same helpers the DDL names follow, for example gVT_KVS for
    // graph g.
    kvIdx = tTable.getIndex(bVertex?getVertexTabIdxName("KVS"):getEdgeTabIdxName("KVS"));
    IndexKey kvIdxKey = kvIdx.createIndexKey();
    // Put a null on the key name to find only this name
    MapValue mv = kvIdxKey.putMap("kvs");
    mv.putNull(key);
    
    StringBuilder sbValue = null;
    byte[] baType = new byte[1];
    
    // The value is encoded exactly as populateMapValue encodes it, or the lookup would miss stored
    // rows. Example: Integer 42 becomes the tag-2 character followed by 42, whether appended as
    // intValue() here or as the boxed value there.
    if (value instanceof String) {
      baType[0] =  1;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((String) value));
      // The encoded value goes under the [] entry, next to the key name put above, to form the
      // index key.
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Integer) {
      baType[0] =  2;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Integer) value).intValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Float) {
      baType[0] =  3;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Float) value).floatValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Double) {
      baType[0] =  4;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Double) value).doubleValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Character) {
      baType[0] =  10;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Character) value).charValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Long) {
      baType[0] =  7;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Long) value).longValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Short) {
      baType[0] =  8;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Short) value).shortValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Byte) {
      baType[0] =  9;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Byte) value).byteValue()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Boolean) {
      baType[0] =  6;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Boolean) value).booleanValue() ? "Y" : "N");
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Date) {
      baType[0] =  5;
      sbValue = new StringBuilder(new String (baType));
      Date d = (Date)value;
 
      sbValue.append(getSimpleDateFormat().format(d));
      
      mv.put("[]", sbValue.toString());
    } else if (value instanceof SimpleRdfDataWrapper) {
      baType[0] =  30;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((SimpleRdfDataWrapper) value).serialize()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof SimpleSpatialDataWrapper) {
      baType[0] =  20;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((SimpleSpatialDataWrapper) value).serialize()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof SimpleJsonDataWrapper) {
      baType[0] =  25;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((SimpleJsonDataWrapper) value).serialize()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Serializable) {
      baType[0] =  101;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(serializableToStr((Serializable)value)); 
      mv.put("[]", sbValue.toString());
    } else {
      // Callers in this class reach this method only with a non-null value, so the failure names
      // the value's class.
      Message msg = new Message("ERR_UNSUPPORTED_VAL_TYP", value.getClass().getName());
      throw new OraclePropertyGraphException(msg.toString());
    }
    
    return kvIdxKey;

  }
  
  /**
   * Return an iterable object over a collection of vertices that have a property with a specified key.
   * For some type, only equality is applicable.
   * @param key specifies the property key to retrieve the vertices
   * @param value specifies the property value to retrieve the vertices
   * @param dtClass is the class of property value 
   * @param acceptWildcard whether value contains wildcards
   * @return an iterable object over a collection of vertices
   */
  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVertices(String key, Object value, Class dtClass, boolean acceptWildcard, 
    boolean preferredLuceneQuery) {
    ms_log.debug("getVertices: start with key ", key);
    TableIterator<Row> iter = null;
    
    try {
      
      // Flushing first lets both the index scan and the full scan see this graph's queued writes.
      flushUpdates(); // flush all updates before reading
      if (key == null)
        throw new OraclePropertyGraphException("Key cannot be set to null");

      // refresh indices cache here
      if (acceptWildcard && isSkipRefreshIndicesEnabled()) {
        ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
        getOracleIndexManager().refreshIndicesCache();
      }
      
      if (isVertexAutoIndexEnabled(key)) {
        
        ms_log.info("getVertices: get vertices from vertex auto index");
        // Only a Lucene-syntax query is sent to the vertex auto index; a query in database syntax
        // on an indexed key falls through to the table.
        if (preferredLuceneQuery) {
          if (ms_log.isDebugEnabled())
            ms_log.debug("getVertices: get vertices from vertex auto index");
          return getOracleIndexManager().getVertexAutoIndexer().get(key, value, dtClass, acceptWildcard);
        } 
        else 
          ms_log.info("getVertices: value in Oracle syntax, use Oracle Database");
      }

      // value in Lucene syntax but no vertex auto index
      if (preferredLuceneQuery) {
        ms_log.debug("getVertices: query in Lucene syntax without automatic index enabled");
        throw new OraclePropertyGraphException("Cannot execute getVertices operation over database with value using Lucene syntax, indices not enabled");
      }
      
      // value in Oracle syntax
      // get from the database
      ms_log.debug("getVertices(k,v): get vertices from database");
      // A given value is looked up in the kvs map index; without one, all vertices carrying the
      // key come from a filtered full scan.
      if (value != null) {
         if (ms_log.isDebugEnabled()) {
           ms_log.debug("getVertices: non-null value, get vertices using index on key-value map");
         }
         IndexKey kvIdxKey = getMapIndexKey(Vertex.class, key, value);
         TableAPI tableH = getTableAPI();
         // Index scan with default iterator options.
         iter = tableH.tableIterator(kvIdxKey, null, null);
         return new OracleVertexIterableImpl(this, iter);
       }
       else {
         if (ms_log.isDebugEnabled())
           ms_log.debug("getVertices: null value, get vertices using full table scan");
         return getVerticesWithDefaultParallelTableScan(new String[] {key});
       }
    } catch (IOException e) {
      
      ms_log.error("getVertices:", e);
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      throw new OraclePropertyGraphException(e);
    
    } catch (Throwable t) {
      // clean up
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      throw new OraclePropertyGraphException("getVertices: ", t);
    }
  }
  
  
  /**
    * Remove an edge from the graph 
    * @param edge target edge 
    */  
  @Override
  public void removeEdge(Edge edge) {

    if (edge == null) {
      ms_log.debug("removeEdge: edge is null. Do nothing."); 
      return;
    }
    
    if (this.isTransientPropertyGraphInstance()) {
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    }

    // Edges of another implementation are logged as errors and ignored rather than rejected with
    // an exception.
    if (! (edge instanceof OracleEdge)) {
      ms_log.error("removeEdge: edge is not of type OracleEdge");
      return;
    }
    
    if (ms_log.isDebugEnabled())
      ms_log.debug("removeEdge: start with edge ", edge.getId());
    
    // Queues the removal, which replaces any queued add of the same edge, then drops the edge from
    // the cache at once. The row itself is deleted on the next flush.
    maintainQueue((OracleEdge)edge, OraclePropertyGraphConstants.QueueAction.REMOVE);
    m_edgeCache.remove((OracleEdge)edge);
    
  }

  /**
   * Remove a vertex from the graph
   * @param vertex target vertex
  */
  @SuppressWarnings("unchecked")
  @Override
  public void removeVertex(Vertex vertex) {

    if (vertex == null) {
      ms_log.debug("removeVertex: vertex is null. Do nothing."); 
      return;
    }
    
    if (this.isTransientPropertyGraphInstance()) {
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    }

    if (! (vertex instanceof OracleVertex)) {
      ms_log.error("removeVertex: vertex is not of type OracleVertex");
      return;
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("removeVertex: start with vertex ", vertex.getId());
      ms_log.debug("removeVertex: remove adjacent edges in BOTH direction, calling " +
                   "getEdgesNoFlush");
    }
    // remove all adjacent edges of this vertex
    Iterable<Edge> iterableEdge = 
      ((OracleVertex)vertex).getEdgesNoFlush(com.tinkerpop.blueprints.Direction.BOTH, ms_EmptyStrArray);
    Iterator<Edge> iteratorEdge = iterableEdge.iterator();
    while (iteratorEdge.hasNext()) {
      removeEdge(iteratorEdge.next()); 
    }
    
    // actual remove of this vertex
    maintainQueue((OracleVertex)vertex, OraclePropertyGraphConstants.QueueAction.REMOVE);
    m_vertexCache.remove((OracleVertex)vertex);
  }
  
  /**
   * Empty label array passed to getEdgesNoFlush.
   */
  final String[] ms_EmptyStrArray = new String[0];

  /**
  * Commits pending updates and disposes the graph. Later calls, or calls after dispose, do nothing.
  */
  @Override
  public void shutdown() {

    if (ms_log.isDebugEnabled()) 
      ms_log.debug("shutdown: start");
    
    if (m_bShutdownCalled) {
      ms_log.debug("shutdown: called before. no op");
      return;
    }

    if (m_bDisposed){
      ms_log.debug("shutdown: dispose called before. no op");
      return;
    }
          
    // commit runs before dispose because dispose clears the queue; disposing first would drop
    // queued writes.
    commit();

    dispose();
    
    // Set only after commit and dispose both succeed, so a failed commit leaves the flag false.
    m_bShutdownCalled = true;
    if (ms_log.isDebugEnabled()) 
      ms_log.debug("shutdown: done");

  }
	/**
	 * Read once when the class loads; flushUpdates uses it to decide whether to time index-cache
	 * refreshes.
	 */
	protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

	/**
	 * Release resources of this handle
	 */
	public void dispose()
	{
		ms_log.debug("dispose: start");

		if (m_bDisposed) {
			ms_log.debug("dispose: called before. no op");
			return;
		}

		//
		// release external indices
		//
		ms_log.debug("dispose: close indices");
		// Indices are closed first, while the store handle is still open.
		this.getOracleIndexManager().close();

		//
		// clear queue
		//
		ms_log.debug("dispose: clear queue");
		if (m_vecElements != null) {
			// Queued elements are discarded here without being written; shutdown commits before
			// calling this.
			m_vecElements.clear();
		}

		// clear caches
		getVertexCache().clearCache();
		getEdgeCache().clearCache();

		//
		// close kvstore
		//
		this.closeKVStore();

		//
		// mark dispose
		//
		m_bDisposed = true;

		ms_log.debug("dispose: done");
	}


	public void closeKVStore()
	{
		ms_log.debug("closeKVStore: close kvstore");
		// Setting the field to null afterwards means a second call does not close the store again.
		if (m_kvstore != null) {
			m_kvstore.close();
		}
		m_kvstore = null;
		ms_log.debug("closeKVStore: done");

	}

	@Override
	public void commit()
	{
		// Once shutdown or dispose has run, commit throws instead of writing.
		if (true == m_bDisposed || true == m_bShutdownCalled) {
			throw new OraclePropertyGraphException("Property Graph is already shutdown");
		}
		try {
			ms_log.debug("commit: start "); 

			//
			// flush queue for GV/GE
			//
			flushUpdates();

			//
			// commit external indices
			//
			ms_log.debug("commit: commit existing indices");
			// Queued elements are written first, then commitIndices runs, so the indices are
			// committed after the rows they refer to have been written.
			commitIndices();
		} catch (Exception e) {
			ms_log.debug("commit: Exception ", e);
			throw new OraclePropertyGraphException(e);
		}
	}

	//
	// naming utils
	//
	static String getEdgeTabName(final String szGraphName)
	{
		// Example: graph g gives the edge table name gGE_.
		return (szGraphName + "GE" + "_");
	}
	public String getEdgeTabName()
	{
		return getEdgeTabName(getGraphName());
	}

	String getEdgeTabIdxName(final String szCode)
	{
		// Codes are matched ignoring case, so xs and XS both give gGE_XSE for graph g. XSE is the
		// index on svid, dvid, el and XDE the one on dvid, svid, el. Any other code throws
		// ERR_CODE_NOT_IN_LIST.
		if ("XS".equalsIgnoreCase(szCode)) {
			// index on eid
			return (getGraphName() + "GE_XSE");
		} else if ("XD".equalsIgnoreCase(szCode)) {
			// index on eid has duplicates
			return (getGraphName() + "GE_XDE");
		} else if ("KVS".equalsIgnoreCase(szCode)) {
			// kvstore index on edge
			return (getGraphName() + "GE" + "_" + "KVS");
		}
		Message msg = new Message("ERR_CODE_NOT_IN_LIST", "XS XD KVS");
		throw new IllegalArgumentException(msg.toString());
	}

	String getVertexTabIdxName(final String szCode)
	{
		// Only the KVS code exists for vertices, giving gVT_KVS for graph g.
		if ("KVS".equalsIgnoreCase(szCode)) {
			// kvstore index on vertex
			return (getGraphName() + "VT" + "_" + "KVS");
		}
		Message msg = new Message("ERR_CODE_NOT_IN_LIST", "KVS");
		throw new IllegalArgumentException(msg.toString());
	}

	static String getVertexTabName(final String szGraphName)
	{
		// Example: graph g gives the vertex table name gVT_.
		return (szGraphName + "VT" + "_");
	}

	public String getVertexTabName()
	{
		return getVertexTabName(getGraphName());
	}

	//
	// Property Graph queue for vertex/edge
	//
	private Vector<OracleElement> m_vecElements = new Vector<OracleElement>();

	/**
	 * maintainQueue replaces earlier entries, so the queue holds at most one entry per element
	 * kind and id. The size returns to 0 after each successful flush.
	 */
	public long getOperationQueueSize()
	{
		return (m_vecElements.size());
	}

	void addUpdatedElement(final OracleElement e)
	{
		// Dispatches on the runtime type; anything that is not an OracleEdge is cast to
		// OracleVertex.
		if (e instanceof OracleEdge) {
			addUpdatedEdge((OracleEdge) e);
		} else {
			addUpdatedVertex((OracleVertex) e);
		}
	}

	void addUpdatedElementWithIndices(final OracleElement e)
	{
		if (e instanceof OracleEdge) {
			addUpdatedEdgeWithIndices((OracleEdge) e);
		} else {
			addUpdatedVertexWithIndices((OracleVertex) e);
		}
	}

    // used by addUpdatedEdgeWithIndices and addUpdatedVertexWithIndices
    static boolean ms_bDebug = ms_log.isDebugEnabled();

	/*
	 * addUpdatedEdgeWithIndices
	 *   Add Updated edge to back end with update indices
	 *
	 */
	void addUpdatedEdgeWithIndices(final OracleEdge e)
	{
		// ms_bDebug was read when the class loaded, so turning debug logging on later does not
		// enable this message.
		if (ms_bDebug) {
			ms_log.debug("addUpdatedEdgeWithIndices: adding e ", e);
		}
		// Queued so the flush also removes deleted keys from, and puts added keys into, the
		// automatic indices.
		maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
	}

	/*
	 * addUpdatedVertexWithIndices
	 *   Add Updated vertex to back end with update indices
	 *
	 */
	void addUpdatedVertexWithIndices(final OracleVertex v)
	{
		if (ms_bDebug) {
			ms_log.debug("addUpdatedVertexWithIndices: adding v ", v.getId());
		}
		maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
	}



	/*
	 * addUpdatedEdge
	 *   Add Updated edge to back end without update indices
	 *
	 */
	void addUpdatedEdge(final OracleEdge e)
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("addUpdatedEdge: adding e ", e.getLabel());
		}

		// Plain add: the flush writes the row and leaves the automatic indices untouched.
		maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD);
	}

	/*
	 * addUpdatedVertex
	 *   Add Updated vertex to back end without update indices
	 *
	 */
	void addUpdatedVertex(final OracleVertex v)
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("addUpdatedVertex: adding v ", v.getId());
		}
		maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD);
	}

	/*
	 * maintainQueue
	 */
	private void maintainQueue(final OracleElement oe, final OraclePropertyGraphConstants.QueueAction qa)
	{
		//
		// mark the action to perform on flush
		//
		if (qa == OraclePropertyGraphConstants.QueueAction.ADD) {
			// The flag on the element records the action for flushUpdates; any action other than
			// the two add kinds means removal.
			oe.setFlag(OracleElement.FLAG.TO_BE_ADDED);
		} else if (qa == OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES) {
			oe.setFlag(OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES);
		} else {
			oe.setFlag(OracleElement.FLAG.TO_BE_REMOVED);
		}

		//
		// drop an earlier queued entry of the same element
		//
		for (int idx = 0; idx < m_vecElements.size(); ++idx) {
			/*
			 * make sure one type of operation each e
			 */
			if (    (oe instanceof OracleVertex && m_vecElements.get(idx) instanceof OracleVertex &&
					 oe.getId().equals(m_vecElements.get(idx).getId()))
					||
					(oe instanceof OracleEdge && m_vecElements.get(idx) instanceof OracleEdge &&
					 oe.getId().equals(m_vecElements.get(idx).getId()))) {

				// A linear scan takes out at most one earlier entry of the same kind and id, so
				// the latest action wins and the element moves to the tail. Example: adding vertex
				// 7 and then removing it leaves only the removal queued. Vertex 7 and edge 7 can
				// both stay, because kinds are compared.
				ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");
				m_vecElements.remove(idx);
				break;
			}
		}

		m_vecElements.add(oe);
		if (m_vecElements.size() > getQueueSize()) {
			// Once the queue holds more than getQueueSize() entries, it is written out at once;
			// with a size of 1000, the 1001st entry triggers a flush.
			flushUpdates();
		}
	}

	/*
	 * removeVertexInternal
	 */
	private void removeVertexInternal(final OracleVertex v) throws IOException
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("removeVertexInternal: start removing Vertex ", v.getId());
		}

		//
		// remove from VT
		//
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("removeVertexInternal: remove vertex from table");
		}

		// Deletes the row by vid with default options; delete does not throw for a missing row.
		// The vertex is then removed from the automatic indices.
		TableAPI tableH = getTableAPI();
		Table tVParent = getVertexNoSQLTab();
		PrimaryKey primaryKey = tVParent.createPrimaryKey();
		primaryKey.put("vid", v.getId().longValue());
		tableH.delete(primaryKey, null, null);

		ms_log.debug("removeVertex: remove vertex from auto-indices");
		getOracleIndexManager().remove(v, false);

	}

	// set to true to skip refreshing the indices cache in flushUpdates
	boolean m_bSkipRefreshIndices = false;

	/**
	 * When true, flushUpdates does not refresh the indices cache, and wildcard queries refresh it
	 * themselves.
	 */
	void setSkipRefreshIndices(final boolean skip)
	{
		m_bSkipRefreshIndices = skip;
	}

	boolean isSkipRefreshIndicesEnabled()
	{
		return (m_bSkipRefreshIndices);
	}

	/*
	 * removeEdgeInternal
	 */
	private void removeEdgeInternal(final OracleEdge e) throws IOException
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("removeEdgeInternal: start removing Edge ", e.getId());
		}

		// Deletes the edge row by eid, then removes the edge from the automatic indices, as
		// removeVertexInternal does for vertices.
		TableAPI tableH = getTableAPI();
		Table tEParent = getEdgeNoSQLTab();
		PrimaryKey primaryKey = tEParent.createPrimaryKey();
		primaryKey.put("eid", e.getId().longValue());
		tableH.delete(primaryKey, null, null);

		ms_log.debug("removeVertex: remove edge from auto-indices");
		getOracleIndexManager().remove(e, false);

	}

	/*
	 * flushUpdates
	 */
	synchronized void flushUpdates()
	{
		// Synchronized on this graph, so concurrent flushes run one at a time. The queue is
		// replayed in insertion order, running each element's flagged action, then emptied. Unless
		// skipping is enabled, the indices cache is refreshed once per flush, before any write.
		ms_log.debug("flushUpdates: start");

		//
		// if no element, simply return
		//
		if (0 == m_vecElements.size()) {
			// An empty queue returns before the index cache is refreshed, so reads with nothing
			// queued do no extra work.
			ms_log.debug("flushUpdates: no op");
			return; // no op
		}

		long lStartTime = 0;
		long duration = 0;

		//
		// refresh indices cache for later add GE
		//
		if (!isSkipRefreshIndicesEnabled()) {

			// Refresh time and call count are tracked only when progress display is on.
			if (ms_bShowProgress) {
				lStartTime = System.currentTimeMillis();
			}

			ms_log.debug("commit: refresh indices caches");
			getOracleIndexManager().refreshIndicesCache();
			if (ms_bShowProgress) {
				duration = (System.currentTimeMillis() - lStartTime);
				++ m_lCountRefreshIndicesCall;
				m_lTimeSpentInRefreshIndices += duration;
			}
		}

		try {
			//
			// real add/delete
			//
			for (int idx = 0; idx < m_vecElements.size(); ++idx) {
				OracleElement oe = m_vecElements.get(idx);
				if (oe instanceof OracleVertex) {
					if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED) {
						ms_log.debug("flushUpdates: physically add vertex");
						addVertexInternal((OracleVertex) oe, false);
					} else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES) {
						ms_log.debug("flushUpdates: physically add vertex and update indices");
						addVertexInternal((OracleVertex) oe, true);
					} else {
						ms_log.debug("flushUpdates: physically remove vertex");
						removeVertexInternal((OracleVertex) oe);
					}
				} else {
					if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED) {
						ms_log.debug("flushUpdates: physically add edge");
						addEdgeInternal((OracleEdge) oe, false);
					} else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES) {
						ms_log.debug("flushUpdates: physically add edge and update indices");
						addEdgeInternal((OracleEdge) oe, true);
					} else {
						ms_log.debug("flushUpdates: physically remove edge");
						removeEdgeInternal((OracleEdge) oe);
					}
				}
			}
			// Cleared only after every element is written. If one fails, the whole queue stays,
			// including entries already written, and a later flush processes them again.
			m_vecElements.clear();
		} catch (IOException | OperationExecutionException ioe) {
			ms_log.error("flushUpdates: ioe ", ioe);
			throw new OraclePropertyGraphException(ioe);
		}
		ms_log.debug("flushUpdates: done");
	}

	@Override
	public void clearCache()
	{
		// Empties both caches without touching the queue or the tables; either cache may still be
		// null if init did not finish.
		ms_log.debug("clearCache: start");
		if (m_edgeCache != null) {
			m_edgeCache.clearCache();
		}

		if (m_vertexCache != null) {
			m_vertexCache.clearCache();
		}
		ms_log.debug("clearCache: done");
	}

	@Override
	public void clearRepository() throws Exception
	{
		// Empties the queue even when shutdown has already run. It then drops all external indices
		// and clears the edge table before the vertex table, each after clearing its cache. Rows
		// are deleted by parallel scans, so the tables and their indexes remain.
		ms_log.debug("clearRepository: start");
		m_vecElements.clear();
		if (m_bShutdownCalled) {
			ms_log.debug("clearRepository: shutdown called before. no op");
			return;
		}

		try {

        	long lStartTime = System.currentTimeMillis();
        	ms_log.debug("clearRepository: remove external indices");
        	getOracleIndexManager().dropAllIndices();
        	ms_log.debug("clearRepository: dropAllIndices done in ms "
        			  + (System.currentTimeMillis() - lStartTime));

			//
			// clear edge cache
			//
			ms_log.debug("clearRepository: clear edge cache");
			if (m_edgeCache != null) {
				m_edgeCache.clearCache();
			}

			// clear edge table
			lStartTime = System.currentTimeMillis();
			ms_log.debug("clearRepository: clear edge table");
			Table tParentEdge = getEdgeNoSQLTab();
			// Edges are cleared before vertices; the vertex table is emptied afterwards.
			clearTable(tParentEdge);

        	ms_log.debug("clearRepository: clear edge table done in ms "
        			  + (System.currentTimeMillis() - lStartTime));

			//
			// clear vertex cache
			//
			ms_log.debug("clearRepository: clear vertex cache");
			if (m_vertexCache != null) {
				m_vertexCache.clearCache();
			}

			// clear vertex table
			lStartTime = System.currentTimeMillis();
			ms_log.debug("clearRepository: clear vertex table");
			Table tParentVertex = getVertexNoSQLTab();
			clearTable(tParentVertex);
        	ms_log.debug("clearRepository: clear vertex table done in ms "
        			  + (System.currentTimeMillis() - lStartTime));

		} catch (Exception ex) {
			ms_log.debug("clearRepository: hit exception. ", ex);
			throw new OraclePropertyGraphException(ex);
		} finally {
			ms_log.debug("clearRepository: done");
		}
	}

	// clear the table in parallel using a set of graph handles
	private void clearTable(Table table)
	{
		if (ms_log.isDebugEnabled())
			ms_log.debug("cleartable: start ");

		// Opens getClearTableDOP() worker graphs on the same config. DOP 4, for example, gives
		// four graphs, four splits and four worker threads. All graphs are shut down in finally
		// whether or not clearing succeeds.
		int iDOP = getClearTableDOP();
		if (ms_log.isDebugEnabled())
			ms_log.debug("clearTable: clear table in parallel using dop " + iDOP);

		// create a set of opgs
		KVStoreConfig[] kvscArray = null;
		KVStoreConfig kvsc = getKVStoreConfig();
		OraclePropertyGraph[] opgs = null;
		try {
			kvscArray = new KVStoreConfig[iDOP];
			opgs = new OraclePropertyGraph[iDOP];
			for (int i = 0; i < iDOP; ++i) {
				kvscArray[i] = kvsc;
				opgs[i] = OraclePropertyGraph.getInstance(kvscArray[i], this.getGraphName(), this.getLoginCredentials());
			}

			int iStartSplitID = 0; // parallel shard scan start from the first split
			// Clearing starts at split 0, so every split gets a worker.
			clearTablePartitioned(table, opgs, iStartSplitID);

			if (ms_log.isDebugEnabled())
				ms_log.debug("cleartable: end ");

		} catch (Exception e) {
			throw new OraclePropertyGraphException(e);
		} finally {
			if (opgs != null) {
				for(OraclePropertyGraph graph: opgs) {
					OraclePropertyGraphUtils.quietlyShutdown(graph);
				}
			}
		}
	}

	// first delete failure seen by a micro worker during clearTablePartitioned
	private volatile Exception m_clearTableException = null;

	// clear the table with specified opgs/tables partitioned
	private void clearTablePartitioned(final Table table, OraclePropertyGraph[] opgs, final int iStartSplitID)
	{
		if (ms_log.isDebugEnabled())
			ms_log.debug("clearTablePartitioned: start");

		TableIterator<Row>[] iterArray = null;
		// Reset before each run, so a failure left from an earlier clear is not reported again.
		// Micro workers set it on a delete failure, and it is checked after all workers have
		// joined.
		m_clearTableException = null;
		try {

			//
			// get iterator for each partition set
			//
			iterArray =
				getTableIteratorsPartitioned(opgs, table, iStartSplitID);

			//
			// spawn parallel workers
			//
			if (ms_log.isDebugEnabled())
				ms_log.debug("clearTablePartitioned: clear table in parallel using " + iterArray.length + " workers");

			// One thread per split, each with its own iterator and its own graph's TableAPI, so
			// the workers share no store handle.
			Thread[] threads = new Thread[iterArray.length];
			ClearTableWorker[] workers = new ClearTableWorker[iterArray.length];
			for (int i = 0; i < iterArray.length; ++i) {
				workers[i] = new ClearTableWorker(opgs[i].getTableAPI(), i, iterArray[i]);
				threads[i] = new Thread(workers[i]);
				threads[i].start();
				if (ms_log.isDebugEnabled())
					ms_log.debug("clearTablePartitioned: started worker " + i);
			}

			//
			// wait for all to complete
			//
			for (int i = 0; i < iterArray.length; ++i) {
				try {
					// An interrupt while waiting skips that join and moves on to the next worker.
					threads[i].join();
					if (ms_log.isDebugEnabled()) {
						ms_log.debug("clearTablePartitioned: joined worker " + i);
						ms_log.debug("clearTablePartitioned: worker " + i + " cleared " + workers[i].getCount() + " rows");
					}
				} catch (InterruptedException ie) {
					// no op
				}
			}

			// A delete failure in any micro worker surfaces here, after every worker has been
			// joined.
			if (m_clearTableException != null) {
				throw new OraclePropertyGraphException(m_clearTableException);
			}

			//
			// get count processed
			//
			long lCount = 0;
			// Counts are read after the joins, so each worker's total is complete.
			for (int i = 0; i < iterArray.length; ++i) {
				lCount += workers[i].getCount();
			}

			if (ms_log.isDebugEnabled())
				ms_log.debug("clearTablePartitioned: cleared " + lCount + " rows in total");

		} finally {
			// close the table iterators
			if (iterArray != null) {
				// Iterators are closed here too; the workers also close their own in their finally
				// blocks.
				for(TableIterator<Row> tableIter: iterArray) {
					OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
				}
			}

		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("clearTablePartitioned: end");
	}

	/**
	 * Drains one split's iterator in batches. It reads up to getClearTablePKBufferSize() primary
	 * keys, starts getClearTableThreadsPerWorker() micro workers that delete disjoint slices of
	 * the batch, and waits for them before reading the next batch. As an inner class, it reads
	 * those settings from the enclosing graph. Example: 1000 keys and 4 threads give each thread
	 * 250 deletes per batch.
	 */
	class ClearTableWorker implements Runnable {
		private SimpleLog ms_log = SimpleLog.getLog(ClearTableWorker.class);

		private TableAPI m_tableH = null;
		private TableIterator<Row> m_iterator = null;
		private long m_lCount = 0;
		private int idThread = 0;

		ClearTableWorker(final TableAPI tableH,
						 final int id,
						 final TableIterator<Row> iter
		                )
		{
			m_tableH = tableH;
			m_iterator = iter;
			idThread = id;
			m_lCount = 0;
		}

		@Override
		public void run()
		{
			try {
				//
				// create T sub-workers
				//
				int iThreads = getClearTableThreadsPerWorker();
				if (ms_log.isDebugEnabled()) {
					ms_log.debug("ClearTableWorker: " + iThreads + " threads per worker");
				}

				Thread[] threads = new Thread[iThreads];

	            //
	            // flush delete to the table using dop/T to have DOP into the table
	            //
	            int iBufferSize = getClearTablePKBufferSize();
	            List<PrimaryKey> pksBuffer = new ArrayList<PrimaryKey>(iBufferSize);

	            //
	            // read and delete, W*T*iBuffer
	            //
	            for (m_lCount = 0; m_iterator != null && m_iterator.hasNext(); ) {
	            	// m_iterator and pksBuffer are thread-specific.
					// thus will not be concurrent access during the read
					// T records
					int iBuffer = 0;
					// Reads at most iBufferSize rows; the last batch may be shorter when the
					// iterator runs out.
					for (iBuffer = 0; iBuffer < iBufferSize && m_iterator.hasNext(); ++iBuffer) {
	            		Row record = m_iterator.next();
	            		PrimaryKey pk = record.createPrimaryKey();
	            		pksBuffer.add(pk);
				    }

					for (int iThread = 0; iThread < iThreads ; ++iThread) {
	                	// All micro workers share one key list and only read it; the list is
	                	// cleared only after every one of them has joined.
	                	threads[iThread] = new Thread(new ClearTableMicroWorker(m_tableH, pksBuffer, iThread, iThreads));
					    threads[iThread].start();
					    if (ms_log.isDebugEnabled()) {
							ms_log.debug("ClearTableWorker" + idThread + " : started thread " + iThread);
						}
					}

	                for (int iThread = 0; iThread < iThreads ; ++iThread) {
	                    threads[iThread].join();
	                    if (ms_log.isDebugEnabled()) {
							ms_log.debug("ClearTableWorker" + idThread + " : joined thread " + iThread);
						}
					}

					//
					// update progress count
					//
	                m_lCount += iBuffer;

	               	pksBuffer.clear();
				}
			} catch (Exception ex) {
				ms_log.debug("ClearTableWorker: hit exceptin ", ex);
				// Thrown inside the worker thread, so it ends that thread; clearTablePartitioned
				// sees only failures stored in m_clearTableException.
				throw new OraclePropertyGraphException(ex);
			} finally {
				// close the table iterator
				OracleElementIteratorImpl.quietlyCloseTableIterator(m_iterator);
			}
		} // run

		public String getName() {
			return "ClearTableWorker" + this.idThread;
		}

		public long getCount() {
			return (m_lCount);
		}

	} // ClearTableWorker


	/**
	 * A work item for further dividing the delete workload to more threads
	 */
	class ClearTableMicroWorker implements Runnable
	{
		private SimpleLog ms_log = SimpleLog.getLog(ClearTableMicroWorker.class);

		private TableAPI tableH;
		private List<PrimaryKey> pksBuffer;
		private int offset;
		private int iDop;

		public ClearTableMicroWorker(TableAPI tableH,
									 List<PrimaryKey> pksBuffer,
									 int offset,
									 int iDop
									)
		{
			this.tableH = tableH;
			this.pksBuffer = pksBuffer;
			this.offset = offset;
			this.iDop = iDop;
		}

		@Override
		public void run()
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("ClearTableMicroWorker: start");

			long lPrevTime = System.currentTimeMillis();
			long lCount = 0;

			try {
				// read/delete
				// offset, iDOP, offset+iDop, offset+2*iDop, ...
				int index = offset;
				// Example: with 10 keys and 4 threads, thread 0 deletes indices 0, 4 and 8, thread
				// 1 deletes 1, 5 and 9, thread 2 deletes 2 and 6, and thread 3 deletes 3 and 7, so
				// each index is covered once.
				int bufferSize = pksBuffer.size();
				PrimaryKey pk = null;
				while (index < bufferSize) {
					pk = pksBuffer.get(index);
					// Deletes by primary key with default options.
					tableH.delete(pk, null, null);
					index += iDop;
					++lCount;
					// Logs progress every 100,000 deletes made by this thread when progress
					// display is on.
					if (lCount%100000 == 0 && Parameters.getInstance().showProgress()) {
						ms_log.info("[" + Thread.currentThread() + "] run: progress to " +
									lCount + " in (ms) " + (System.currentTimeMillis() - lPrevTime));
						lPrevTime = System.currentTimeMillis();
					}
				}

			} catch (Exception ex) {
				ms_log.debug("ClearTableMicroWorker: hit exception.");
				// Stored in the enclosing graph's volatile field so the coordinating thread sees
				// it after joining; the remaining deletes of this slice are skipped.
				m_clearTableException = ex;
			}


			if (ms_log.isDebugEnabled()) {
				ms_log.debug("ClearTableMicroWorker: end");
			}

		} // run

	} // ClearTableMicroWorker


	/**
	 * Cuts the store into opgs.length plain, non-optimized partition splits and opens an
	 * unordered, single-request iterator over the given table on each worker graph. The caller
	 * owns the returned iterators and closes them.
	 */
	private TableIterator<Row>[] getTableIteratorsPartitioned(
			OraclePropertyGraph[] opgs, final Table table, final int iStartSplitID)
	{
		if (ms_log.isDebugEnabled())
			ms_log.debug("getTableIteratorsPartitioned: start");

		TableIterator<Row>[] iterArray = null;
		TableIterator<Row> iter = null;

		try {
			int iDOP = opgs.length;
			//
			// get table splits
			//
			List<Set<Integer>> splits = getSplits(iDOP, true, false);
			if (ms_log.isDebugEnabled())
				ms_log.debug("getTableIteratorsPartitioned: get splits " + iDOP);

			//
			// get table iterator for each split
			//
			iterArray = new TableIterator[iDOP];
			PrimaryKey primaryKey = table.createPrimaryKey();
			for (int i = 0; i < iDOP; ++i) {
				Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
				// Copies this graph's queue size onto the worker graph.
				opgs[i].setQueueSize(getQueueSize());

				// create a sequential one
				TableIteratorOptions tioSaved = getTableIteratorOptions();
				TableIteratorOptions tio = new TableIteratorOptions(
						Direction.UNORDERED,
						tioSaved.getConsistency(),
						tioSaved.getTimeout(),
						tioSaved.getTimeoutUnit(),
						1,
						tioSaved.getResultsBatchSize(),
						tioSaved.getMaxResultsBatches());
				opgs[i].setTableIteratorOptions(tio);

				iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(
						primaryKey,
						null,
						opgs[i].getTableIteratorOptions(),
						mergedPartitionSetsInOneSplit);

				// concatenate to iterArray
				iterArray[i] = iter;

				// set back
				opgs[i].setTableIteratorOptions(tioSaved);
			}

		} catch(Throwable t) {
			// On failure, every iterator opened so far is closed before wrapping the cause.
			OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
			if (iterArray != null) {
				for(TableIterator<Row> iterE: iterArray) {
					OracleElementIteratorImpl.quietlyCloseTableIterator(iterE);
				}
			}
			throw new OraclePropertyGraphException("getTableIteratorsPartitioned: ", t);
		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("getTableIteratorsPartitioned: end");

		return iterArray;

	}

	//
	// clear table DOP
	//
	protected int m_clearTableDOP = Parameters.getInstance().getClearTableDop();
	public void setClearTableDOP(final int dop)
	{
		// Zero and negative values are rejected; the value sets how many worker graphs and threads
		// clearTable starts.
		if (dop <= 0) {
			throw new IllegalArgumentException("setClearTableDOP: DOP must be positive");
		}

		if (ms_log.isDebugEnabled()) {
			ms_log.debug("setClearTableDOP: to new value ", Integer.toString(dop));
		}
		m_clearTableDOP = dop;
	}

	public int getClearTableDOP()
	{
		return (m_clearTableDOP);
	}

     /*
     * Default clear vertex/edge table threads per worker
     */
    protected int m_clearTableThreadsPerWorker = Parameters.getInstance()
                                                           .getClearTableThreadsPerWorker();
    /**
     * Set the default number of threads that can be used to clear 
     * each vertex or edge table in parallel.
     * @param threads the number of threads, must be positive
     */
    public void setClearTableThreadsPerWorker(int threads)
    {
        // Zero and negative counts are rejected; each ClearTableWorker starts this many delete
        // threads per batch.
        if (threads <= 0)
           throw new IllegalArgumentException("setClearTableThreadsPerWorker: threads must be positive");

        if (ms_log.isDebugEnabled())
            ms_log.debug("setClearTableThreadsPerWorker: to new value ", 
                                                     Integer.toString(threads));
        m_clearTableThreadsPerWorker = threads;
    }

    /**
     * Get the default number of threads that can be used to clear
     * each vertex or edge table in parallel.
     * @return the default number of threads
     */
    public int getClearTableThreadsPerWorker()
    {
       return m_clearTableThreadsPerWorker;
    }

     /*
      * The number of primary keys returned from a single table scan
      * when clearing the vertex/edge table.
      */
     protected int m_clearTablePKBufferSize = Parameters.getInstance()
                                             .getClearTablePKBufferSize();
     /**
      * Message used when a non-positive buffer size is rejected.
      */
     Message MSG_ERR_SIZE_MUST_BE_POS = new Message("ERR_SIZE_MUST_BE_POS");

     /**
      * Set the number of primary keys returned from a single table scan
      * when clearing the vertex/edge table.
      * @param size the buffer size, must be positive
      */
     public void setClearTablePKBufferSize(int size)
     {
         // The size bounds how many primary keys a ClearTableWorker holds per batch before
         // deleting them.
         if (size <= 0)
        throw new IllegalArgumentException(MSG_ERR_SIZE_MUST_BE_POS.toString());

         if (ms_log.isDebugEnabled())
            ms_log.debug("setClearTablePKBufferSize: to new value ", 
                                                     Integer.toString(size));
         m_clearTablePKBufferSize = size;
     }

     /**
      * Get the number of primary keys returned from a single table scan
      * when clearing the vertex/edge table.
      * @return the number of primary keys that will be read from a single table scan
      */
     public int getClearTablePKBufferSize()
     {
        return m_clearTablePKBufferSize;
     }

    @Override
    public String toString()
    {
       ms_log.debug("toString: starts");

       // Example: an instance of this class with graph name g prints oraclepropertygraph with name
       // g.
       return (getClass().getSimpleName().toLowerCase() + 
                                    " with name " + getGraphName());
    }

    /**
     * The scan methods copy consistency, timeout, unit, batch size and batch count from these
     * options and override only the direction and the concurrency.
     */
    protected TableIteratorOptions m_tio = new TableIteratorOptions(
                                    Direction.FORWARD,
                                    Consistency.NONE_REQUIRED,
                                    0L, null,
                                    getTabIterOptMaxConReq(),
                                    getTabIterOptBatResSize(), 0);
    /**
     * Get the nosql TableIteratorOptions associated with this OraclePropertyGraph.
     * @return the table iterator options
     */
    public TableIteratorOptions getTableIteratorOptions()
    {
       return m_tio;
    }

    /**
     * Set the nosql TableIteratorOptions associated with this OraclePropertyGraph.
     * @param tio the table iterator options
     */
    public void setTableIteratorOptions(TableIteratorOptions tio)
    {
       // Replaces the options for all later iterators of this graph; the scan methods swap them in
       // temporarily and put the saved object back.
       m_tio = tio;
    }

    private int m_tabIterOptMaxConReq = Parameters.getInstance().getTabIterOptMaxConReq();

    /**
     * Set the nosql TableIterator's maxConcurrentRequests parameter that 
     * will be used by this OraclePropertyGraph. Negative values are ignored.
     * @param maxConReq
     */
    void setTabIterOptMaxConReq(int maxConReq)
    {
       // Negative values are ignored and logged; zero is accepted.
       if (maxConReq < 0)
           ms_log.debug("setTabIterOptMaxConReq: max concurrent requests should be non-negative; no op");
       else
           m_tabIterOptMaxConReq = maxConReq;
    }

    /**
     * Get the nosql TableIterator's maxConcurrentRequests parameter that 
     * will be used by this OraclePropertyGraph.
     * @return maxConReq
     */
    int getTabIterOptMaxConReq()
    {
       return m_tabIterOptMaxConReq;
    }

    private int m_tabIterOptBatResSize = Parameters.getInstance().getTabIterOptBatResSize();

    /**
     * Set the nosql TableIterator's BatchResultSize that 
     * will be used by this OraclePropertyGraph. Negative values are ignored.
     * @param batchSize
     */
    void setTabIterOptBatResSize(int batchSize)
    {
       // Negative batch sizes are ignored and logged; zero is accepted.
       if (batchSize < 0)
           ms_log.debug("setTabIterOptBatResSize: batch result size should be non-negative; no op");
       else
           m_tabIterOptBatResSize = batchSize;
    }

    /**
     * Get the nosql TableIterator's BatchResultSize that 
     * will be used by this OraclePropertyGraph.
     * @return batchSize
     */
    int getTabIterOptBatResSize()
    {
       return m_tabIterOptBatResSize;
    }

    /**
     * Per-instance flag with no effect on the methods shown here.
     */
    private boolean m_bIgnoreCaseInLabels = false;

    /**
     * Set whether the case should be ignored in labels.
     */
    void setIgnoreCaseInLabels(boolean b) {
        m_bIgnoreCaseInLabels = b;
    }

    /**
     * Get whether the case should be ignored in labels.
     */
    boolean getIgnoreCaseInLabels() {
        return m_bIgnoreCaseInLabels;
    }

    /**
     * Passed to FilterByKeysTableIterator by every key-filtered scan on this graph.
     */
    private boolean m_bIgnoreCaseInKeys = false;

    /**
     * Set whether the case should be ignored in keys.
     */
    void setIgnoreCaseInKeys(boolean b) {
        m_bIgnoreCaseInKeys = b;
    }

    /**
     * Get whether the case should be ignored in keys.
     */
    boolean getIgnoreCaseInKeys() {
        return m_bIgnoreCaseInKeys;
    }

    private OracleIndexManager m_indexManager = null;

    /**
     * Returns the OracleIndexManager for this OraclePropertyGraph,
     * creating it on first use.
     * 
     * @return The instance of the OracleIndexManager associated with this OraclePropertyGraph
     */
    @Override
    public OracleIndexManager getOracleIndexManager()
    {
        // Created on first call with a NoSQLIndexManager bound to this graph. init calls this at
        // its end, so the manager exists before any flush or commit.
        if (m_indexManager == null)
        {
            ms_log.debug("getOracleIndexManager: initialize PropertyGraphIndex manager");
            m_indexManager = new NoSQLIndexManager(this);
        }
        return m_indexManager;
    }

    Message MSG_ERR_IDX_KEY_CANNOT_BE_NULL =
                       new Message("ERR_IDX_KEY_CANNOT_BE_NULL");
    
    Table getLuceneIndexesNoSQLTab()
    {
        // Lazy lookup for when init found the table missing before creating it.
        if (m_tabLuceneIndexes == null)
            m_tabLuceneIndexes = m_tabAPI.getTable(getLuceneIndexTabName());

        return m_tabLuceneIndexes;
    }

    /**
     * Get the name of the Lucene index table.
     *
     * @return the index table name
     */
    String getLuceneIndexTabName()
    {
        return getLuceneIndexTabName(m_kvstore, getGraphName());
    }

    /**
     * Get the name of the Lucene index table of a given graph.
     *
     * @return the index table name
     */
    static String getLuceneIndexTabName(KVStore kvstore, String szGraphName)
    {
        // Example: graph g gives gIT_, the metadata table created by createGraphTables.
        return new StringBuilder().append(szGraphName)
                                  .append("IT")
                                  .append("_")
                                  .toString();
    }

    Table getChildIndexesNoSQLTab()
    {
        // Same lazy lookup; init polls this method until it returns a table.
        if (m_tabChildIndexes == null)
            m_tabChildIndexes = m_tabAPI.getTable(getChildIndexTabName());

        return m_tabChildIndexes;
    }

    /**
     * Get the name of the child index table.
     *
     * @return the index table name
     */
    String getChildIndexTabName()
    {
        return getChildIndexTabName(m_kvstore, getGraphName());
    }

    /**
     * Get the name of the child index table of a given graph.
     *
     * @return the index table name
     */
    static String getChildIndexTabName(KVStore kvstore, String szGraphName)
    {
        // Example: graph g gives gIT_.K, the child table of gIT_.
        return new StringBuilder().append(szGraphName)
                                  .append("IT")
                                  .append("_")
                                  .append(".")
                                  .append("K")
                                  .toString();
    }

    String getLuceneIndexKeyName()
    {
        return getLuceneIndexKeyName(m_kvstore, getGraphName());
    }

    static String getLuceneIndexKeyName(KVStore kvstore, String szGraphName)
    {
        // Example: graph g gives gIT_EI, matching the index created on the metadata table.
        return new StringBuilder().append(szGraphName)
                                  .append("IT")
                                  .append("_")
                                  .append("EI")
                                  .toString();
    }

    /**
     * Add/update an attribute(key-value pair) to (or on) all
     * vertices in the property graph.
     * @param voc OpCallback to add/update an attribute for a vertex
     * @param skipStoreToCache do not add vertex to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void addAttributeToAllVertices(VertexOpCallback voc,
                                          boolean skipStoreToCache,
                                          int dop, ProgressListener pl) 
    {
        KVStoreConfig[] connections = null;

        if (voc == null)
        {
            ms_log.debug("addAttributeToAllVertices: OpCallback is null, do nothing");
            return;
        }
        // Zero or negative parallelism falls back to 4 worker threads.
        if (dop <= 0)
        {
            ms_log.warn("addAttributeToAllVertices: dop cannot be smaller than 1,",
                           "use default (4)");
            dop = 4;
        }

        try
        {
            // Queued writes are flushed first so the scan sees them.
            flushUpdates();

            ms_log.debug("addAttributeToAllVertices: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllVertices: get elements using parallel ",
                                                                   "execution");

            // Start split 0 with dop connections gives dop splits, each iterable backed by its own
            // transient worker graph.
            Iterable<Vertex>[] itElemsArray = getVerticesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllVertices: generate threads to retrieve " + 
                                   "elements from iterable array of size " +
                                                 itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Vertex> itElems = itElemsArray[idx].iterator();
     
                // The cast assumes the iterable is a plain vertex iterable, which
                // getVerticesPartitioned returns when no vertex filter callback is set.
                OracleVertexIterableImpl ovIterable = (OracleVertexIterableImpl)
                                       (OracleVertexIterableImpl) itElemsArray[idx];
                OracleVertexIteratorImpl ovIterator = ovIterable.iterator();
                // The worker graph behind the iterable is kept so its queued updates can be
                // committed after the workers finish.
                opgs[idx] = ovIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                OracleVertexWorker elementWorker = new
                                  OracleVertexWorker(itElems, idx, voc,
                                               OracleVertexWorker.Action.ADD,
                                                                pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                threads[idx].start();

                if (Parameters.getInstance().showProgress())
                    ms_log.info("addAttributeToAllVertices: start worker thread " + idx);
            }

            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                // All workers are joined before any commit, so no graph is committed while its
                // worker is still queuing changes.
                if (threads[idx] != null)
                    threads[idx].join();
            }

            // commit the updates made through each partition's graph
            for (int idx = 0; idx < opgs.length; idx++)
            {
                // Each commit flushes that worker graph's queue to the table and commits its
                // indices.
                if (opgs[idx] != null)
                    opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
            // An interrupt while waiting is logged and the method returns without committing the
            // remaining graphs or throwing.
            return;
        }
        catch (Exception e)
        {
            ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }
    }

    /**
     * Add/update an attribute(key-value pair) to (or on) all
     * edges in the property graph.
     * @param eoc OpCallback to add/update an attribute for an edge
     * @param skipStoreToCache do not add edge to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void addAttributeToAllEdges(EdgeOpCallback eoc,
                                       boolean skipStoreToCache,
                                       int dop, ProgressListener pl)
    {
        KVStoreConfig[] connections = null;

        if (eoc == null)
        {
            ms_log.debug("addAttributeToAllEdges: OpCallback is null, do nothing");
            return;
        }
        if (dop <= 0)
        {
            ms_log.warn("addAttributeToAllEdges: dop cannot be smaller than 1,",
                          "use default (4)");
            dop = 4;
        }

        try
        {
            // Same flow as for vertices: flush, partitioned edge scan, one OracleEdgeWorker thread
            // per split, join all, then commit each worker graph.
            flushUpdates();

            ms_log.debug("addAttributeToAllEdges: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllEdges: get elements using parallel ",
                                                                    "execution");

            // dop copies of the config give dop edge iterables, each on its own worker graph.
            Iterable<Edge>[] itElemsArray = getEdgesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllEdges: generate threads to retrieve " + 
                                    "elements from iterable array of size " +
                                                  itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Edge> itElems = itElemsArray[idx].iterator();
    
                OracleEdgeIterableImpl oeIterable = (OracleEdgeIterableImpl)
                                        (OracleEdgeIterableImpl) itElemsArray[idx];
                OracleEdgeIteratorImpl oeIterator = oeIterable.iterator();
                opgs[idx] = oeIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                OracleEdgeWorker elementWorker = new
                                   OracleEdgeWorker(itElems, idx, eoc,
                                                OracleEdgeWorker.Action.ADD,
                                                                  pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                threads[idx].start();

                if (Parameters.getInstance().showProgress())
                    ms_log.info("addAttributeToAllEdges: start worker thread " + idx);
            }
            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }
            // Commits run only after every worker thread has been joined.
            for (int idx = 0; idx < opgs.length; idx++)
            {
               if (opgs[idx] != null)
                   opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
            return;
        }
        catch (Exception e)
        {
            ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }
    }

    /**
     * Remove an attribute(key-value pair) from all edges in the property graph.
     * @param eoc OpCallback to remove an attribute from an edge
     * @param skipStoreToCache do not add edge to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void removeAttributeFromAllEdges(EdgeOpCallback eoc,
                                            boolean skipStoreToCache,
                                            int dop, ProgressListener pl)
    {
        KVStoreConfig[] connections = null;

        if (eoc == null)
        {
            ms_log.debug("removeAttributeFromAllEdges: OpCallback is null, do nothing");
            return;
        }
        if (dop <= 0)
        {
            ms_log.warn("removeAttributeFromAllEdges: dop cannot be smaller than 1,",
                            "use default (4)");
            dop = 4;
        }

        try
        {
            // Same parallel flow as the add variant, but each worker removes the attribute the
            // callback names from every edge the callback selects.
            ms_log.debug("removeAttributeFromAllEdges: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllEdges: get elements using parallel ",
                                                                   "execution");

            Iterable<Edge>[] itElemsArray = getEdgesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllEdges: generate threads to retrieve " + 
                                   "elements from iterable array of size " +
                                                 itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Edge> itElems = itElemsArray[idx].iterator();
    
                OracleEdgeIterableImpl oeIterable = (OracleEdgeIterableImpl)
                                       (OracleEdgeIterableImpl) itElemsArray[idx];
                OracleEdgeIteratorImpl oeIterator = oeIterable.iterator();
                opgs[idx] = oeIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                OracleEdgeWorker elementWorker = new
                                  OracleEdgeWorker(itElems, idx, eoc,
                                               OracleEdgeWorker.Action.DELETE,
                                                                 pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                threads[idx].start();
                if (Parameters.getInstance().showProgress())
                    ms_log.info("removeAttributeFromAllEdges: start worker thread " + idx);
            }
            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }
            for (int idx = 0; idx < opgs.length; idx++)
            {
               // Commits each worker graph's queued removals once all threads have finished.
               if (opgs[idx] != null)
                   opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
            return;
        }
        catch (Exception e)
        {
            ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }
    }

    /**
     * Remove an attribute(key-value pair) from all vertices in the property graph.
     * @param voc OpCallback to remove an attribute from a vertex
     * @param skipStoreToCache do not add vertex to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void removeAttributeFromAllVertices(VertexOpCallback voc,
                                               boolean skipStoreToCache,
                                               int dop, ProgressListener pl)
    {
        KVStoreConfig[] connections = null;

        if (voc == null)
        {
            ms_log.debug("removeAttributeFromAllVertices: OpCallback is null, do nothing");
            return;
        }
        if (dop <= 0)
        {
            ms_log.warn("removeAttributeFromAllVertices: dop cannot be smaller than 1,",
                          "use default (4)");
            dop = 4;
        }

        try
        {
            // Parallel flow matching removeAttributeFromAllEdges, applied to vertices.
            ms_log.debug("removeAttributeFromAllVertices: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllVertices: get elements using parallel ",
                                                                         "execution");

            Iterable<Vertex>[] itElemsArray = getVerticesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllVertices: generate threads to retrieve " + 
                                   "elements from iterable array of size " +
                                                 itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Vertex> itElems = itElemsArray[idx].iterator();
     
                OracleVertexIterableImpl ovIterable = (OracleVertexIterableImpl)
                                        (OracleVertexIterableImpl)  itElemsArray[idx];
                OracleVertexIteratorImpl ovIterator = ovIterable.iterator();
                opgs[idx] = ovIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                OracleVertexWorker elementWorker = new
                                OracleVertexWorker(itElems, idx, voc,
                                                OracleVertexWorker.Action.DELETE,
                                                                   pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                 threads[idx].start();
                 if (Parameters.getInstance().showProgress())
                     ms_log.info("removeAttributeFromAllVertices: start worker thread " + idx);
            }
            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }
            for (int idx = 0; idx < opgs.length; idx++)
            {
                // Commits each worker graph's queued removals once all threads have finished.
                if (opgs[idx] != null)
                    opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("removeAttributeFromAllVertices: operation not completed, exception is ", e);
            return;
        }
        catch (Exception e)
        {
            ms_log.error("removeAttributeFromAllVertices: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }
    }

    @Override
    protected int getDOPForMetadataOperations()
    {
        // Metadata operations use the same parallelism as the customized parallel scans, 10 by
        // default.
        return getCustomizedParallelScanDOP();
    }

    @Override
    public long countVertices(int dop,
                              ProgressListener pl)
    {
        long lCountVertices = 0L;

        KVStoreConfig[] connections = null;

        // Example: dop 0 becomes 4, so the table is counted by four threads over four splits.
        if (dop <= 0)
        {
            ms_log.warn("countVertices: dop cannot be smaller than 1,",
                            "use default (4)");
            dop = 4;
        }

        try
        {
            ms_log.debug("countVertices: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // start count operation using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("countVertices: count elements using parallel ",
                                                                   "execution");

            // Counting starts at split 0 and covers every split.
            lCountVertices = countVerticesPartitioned(connections, 0, pl);
        }
        catch (Exception e)
        {
            ms_log.error("countVertices: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }

        return lCountVertices;
    }

    @Override
    public long countEdges(int dop,
                           ProgressListener pl)
    {
        long lCountEdges = 0L;

        KVStoreConfig[] connections = null;

        if (dop <= 0)
        {
            ms_log.warn("countEdges: dop cannot be smaller than 1,",
                           "use default (4)");
            dop = 4;
        }

        try
        {
            ms_log.debug("countEdges: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // start count operation using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("countEdges: count elements using parallel ",
                                                                "execution");

            lCountEdges = countEdgesPartitioned(connections, 0, pl);
        }
        catch (Exception e)
        {
            ms_log.error("countEdges: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }

        return lCountEdges;
    }

    protected long countVerticesPartitioned(KVStoreConfig[] kvcArray,
                                            int iStartSplitID, 
                                            ProgressListener pl)
    {
        // Uses the configured choice of optimized splits.
        return countVerticesPartitioned(kvcArray, iStartSplitID,
                           Parameters.getInstance().useOptimizedSplits(), pl);
    }

  //
  // Methods to perform counting
  //

  protected long countVerticesPartitioned(KVStoreConfig[] kvcArray,
                                          int iStartSplitID,
                                          boolean bOptimizedSplits,
                                          ProgressListener pl)
  {
    // Starts one OracleCounterWorker thread per connection, each counting rows in one split with
    // its own worker graph and a single-request unordered iterator. It then joins them all and
    // adds their counts. Splits 0 to kvcArray.length-1 are each counted once.
    long lCountVertices = 0L;
    Thread[] threads = null;
    OracleCounterWorker[] counters = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("countVerticesPartitioned: start, flush updates before look up");
      flushUpdates();

      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      counters = new OracleCounterWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      // Iterators are kept in an array so finally can close each one, whether counting succeeds or
      // fails.
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
          new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        // The partition-set iterator limits each worker to its split, so no row is counted twice.
        iters[i] = ((TableAPIImpl)opgs[i].getTableAPI()).
                    tableIterator(primaryKey, null, 
                                  opgs[i].getTableIteratorOptions(), 
                                  mergedPartitionSetsInOneSplit);
        counters[i] = new OracleCounterWorker(iters[i], i, pl);
        threads[i] = new Thread(counters[i], counters[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("countVerticesPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Counts are read only after every join. Example: splits of 120, 95 and 130 rows give
          // 345.
          lCountVertices += counters[idx].getCount();
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("countVerticesPartitioned: ", t);
    }
    finally
    {
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          // Each iterator is closed, then each worker graph is shut down, even when counting
          // failed.
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
    return lCountVertices;
  }

  protected long countEdgesPartitioned(KVStoreConfig[] kvcArray,
                                       int iStartSplitID,
                                       ProgressListener pl)
  {
    // Uses the configured choice of optimized splits.
    return (countEdgesPartitioned(kvcArray, iStartSplitID, Parameters.getInstance().useOptimizedSplits(), pl));
  }

  protected long countEdgesPartitioned(KVStoreConfig[] kvcArray,
                                       int iStartSplitID,
                                       boolean bOptimizedSplits,
                                       ProgressListener pl)
  {
    // Same procedure as countVerticesPartitioned, run over the edge table.
    long lCountEdges = 0L;
    Thread[] threads = null;
    OracleCounterWorker[] counters = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("countEdgesPartitioned: start, flush updates before look up");
      flushUpdates();

      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      counters = new OracleCounterWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = 
        getEdgeNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
          new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        iters[i] = ((TableAPIImpl)opgs[i].getTableAPI()).
          tableIterator(primaryKey, null, 
                        opgs[i].getTableIteratorOptions(), 
                        mergedPartitionSetsInOneSplit);
        counters[i] = new OracleCounterWorker(iters[i], i, pl);
        threads[i] = new Thread(counters[i], counters[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("countEdgesPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Adds each split's edge count once all workers have joined.
          lCountEdges += counters[idx].getCount();
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("countEdgesPartitioned: ", t);
    }
    finally
    {
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
    return lCountEdges;
  }

  //
  // Methods to get Property names
  //

  /** 
   * fills Set propertyNames with all vertex property names found in 
   * this graph using a parallel scan of the object iterator
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *  the number of seconds to wait for execution to complete. If 
   *  this time is exceeded the operation returns 0 with incomplete results.
   *  Pass 0 for no timeout.
   * @param propertyNames Set of property names
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All vertices returned
   */
  @Override
  public int getVertexPropertyNames(int dop,int timeout, 
                                    Set<String> propertyNames,
                                    ProgressListener pl)
  {
    // Set form: buildClassMap is false and the map argument is null.
    return(getPropertyNames(dop, timeout, propertyNames, null, false,
                            Vertex.class,pl));
  }

  /** 
   * fills Map propertyNames with all vertex property names to 
   * data type mapping found in this graph 
   * using a parallel scan of the object iterator.
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *   the number of seconds to wait for execution to complete. If 
   *   this time is exceeded the operation returns 0 with incomplete results.
   *   Pass 0 for no timeout.
   * @param propertyNames Map of vertex property names to datatype
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All vertices returned
  */
  @Override
  public int getVertexPropertyNames(int dop,int timeout, 
                                    Map<String, Class> propertyNames,
                                    ProgressListener pl) 
  {
    // Map form: buildClassMap is true, so each worker records a class per property name.
    return(getPropertyNames(dop,timeout,null,propertyNames,true,
                            Vertex.class,pl));
  }

  /** 
   * fills Set propertyNames with all edge property names found in this graph 
   * using a parallel scan of the object iterator
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *   the number of seconds to wait for execution to complete. If 
   *   this time is exceeded the operation returns 0 with incomplete results.
   *   Pass 0 for no timeout.
   * @param propertyNames Set of property names
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All edges returned
   */
  @Override
  public int getEdgePropertyNames(int dop,int timeout, 
                                  Set<String> propertyNames,
                                  ProgressListener pl)
  {
    // Set form over the edge table.
    return(getPropertyNames(dop,timeout,propertyNames,null,false,Edge.class,
                            pl));
  }

  /** 
   * fills Map propertyNames with all edge property names to 
   * data type mapping found in this graph using a parallel 
   * scan of the object iterator.
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *  the number of seconds to wait for execution to complete. If 
   *  this time is exceeded the operation returns 0 with incomplete results.
   *  Pass 0 for no timeout.
   * @param propertyNames Map of edge property names to datatype
   * @param pl ProgressListener callback, use null if no callback necessary 
   * (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All edges returned
   */
  @Override
  public int getEdgePropertyNames(int dop,int timeout, 
                                  Map<String, Class> propertyNames,
                                  ProgressListener pl)
  {
    // Map form over the edge table.
    return(getPropertyNames(dop,timeout,null,propertyNames,true,
                            Edge.class,pl));
  }

  /** 
   * fills Set propertyNames with all vertex/edge property names
   * or fills Map propertyNamesMap with vertex/edge 
   * property names to their data types found in this graph if 
   * the buildClassMap flag is set. The search is done using 
   * a parallel scan of the object iterator 
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *   the number of seconds to wait for execution to complete. If 
   *   this time is exceeded the operation returns 0 with incomplete results.
   *   Pass 0 for no timeout.
   * @param propertyNames Set of property names
   * @param propertyNamesMap Map of property names to datatype
   * @param buildClassMap boolean flag, if true propertyNamesMap is updated 
   *  where the property name is the property key and the property type is 
   *  the Java class of the object, else propertyNames Set is updated.
   * @param elementClass Vertex or Edge class to scan
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All elements returned
   */
  protected <T extends Element> int getPropertyNames(int dop,int timeout, 
                                                     Set<String> propertyNames,
                                             Map<String, Class> propertyNamesMap,
                                                     boolean buildClassMap, 
                                                     Class<T> elementClass, 
                                                     ProgressListener pl ) 
  {
    KVStoreConfig connections[] = null;
    
    // A negative timeout is treated as no timeout.
    if(timeout < 0)
    {
      ms_log.warn("getPropertyNames: timeout cannot be negative, use no timeout");
      timeout=0;
    }
    // The output matching the mode must be supplied; the other one may be null.
    if((!buildClassMap && propertyNames==null) ||
       (buildClassMap && propertyNamesMap==null))
    {
      throw(new IllegalArgumentException("Input argument propertyNames must not be NULL"));  
    }

    long lStartTime = System.currentTimeMillis();
    long lDeadline = 0;
    if(timeout > 0)
    {
      // The timeout is in seconds; 30 gives a deadline 30000 ms after the start. With 0 the
      // deadline stays 0, which the workers treat as no limit.
      lDeadline = lStartTime + (timeout*1000);
    }
    if(dop <= 0)
    {
      ms_log.warn("getPropertyNames: dop cannot be smaller than 1,use default (4)");
      dop=4;
    }
    try
    {
      ms_log.debug("getPropertyNames: get connections array");
      connections = new KVStoreConfig[dop];
      KVStoreConfig kvsc = this.getKVStoreConfig();
      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("getPropertyNames: get properties using parallel ",
                     "execution");
      }
      if (timeout > 0 && System.currentTimeMillis() > lDeadline)
      {
        throw(new PropertyNamesTimeoutException());
      }
      getPropertyNamesPartitioned(connections,
                                  propertyNames,
                                  propertyNamesMap,
                                  buildClassMap,
                                  elementClass,
                                  lStartTime,
                                  lDeadline,0, pl);
      // Workers that pass the deadline stop quietly, so the deadline is checked again here.
      if (timeout > 0 && System.currentTimeMillis() > lDeadline)
      {
        throw(new PropertyNamesTimeoutException());
      }
    }
    catch(PropertyNamesTimeoutException e)
    {
      ms_log.debug("getPropertyNames: timeout exceeded return incomplete ");
      // The caller's set or map keeps whatever the workers found before the deadline, since
      // aggregation happens before the deadline is checked again.
      return(0);
    }
    catch(Exception e)
    {
      ms_log.error("getPropertyNames: operation not completed, exception is ",
                    e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    // Returns 1 only when the scan finished inside the deadline or no deadline was set.
    return(1);
  }

  protected <T extends Element> void getPropertyNamesPartitioned(
                                          KVStoreConfig connArray[],
                                          Set<String> propertyNames,
                                          Map<String, Class> propertyNamesMap,
                                          boolean buildClassMap,
                                          Class<T> elementClass,
                                          long lStartTime,
                                          long lDeadline,
                                          int iStartSplitID,
                                          ProgressListener pl) 
  {
    // Uses the configured choice of optimized splits.
    getPropertyNamesPartitioned(connArray, propertyNames, propertyNamesMap, 
                                buildClassMap, elementClass,  lStartTime, 
                                lDeadline, iStartSplitID, 
                                Parameters.getInstance().useOptimizedSplits(), 
                                pl);
    return;
  }

  protected <T extends Element> void getPropertyNamesPartitioned(
                                          KVStoreConfig connArray[],
                                          Set<String> propertyNames,
                                          Map<String, Class> propertyNamesMap,
                                          boolean buildClassMap,
                                          Class<T> elementClass,
                                          long lStartTime,
                                          long lDeadline,
                                          int iStartSplitID,
                                          boolean bOptimizedSplits,
                                          ProgressListener pl)
  {
    // Starts one OraclePropertyNamesWorker per connection over one split of the vertex or edge
    // table, joins them all, and merges their results into the caller's set or map.
    Thread[] threads = null;
    OraclePropertyNamesWorker[] workers = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("getPropertyNamesPartitioned: start, flush updates before look up");
      flushUpdates();

      int iDop = connArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      workers = new OraclePropertyNamesWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey;
      // Any Vertex subtype selects the vertex table; anything else selects the edge table.
      if(Vertex.class.isAssignableFrom(elementClass))
        primaryKey = getVertexNoSQLTab().createPrimaryKey();
      else
        primaryKey = getEdgeNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(connArray[i],getGraphName(), 
            getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
          new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        TableIterator<Row> iter =  ((TableAPIImpl)opgs[i].getTableAPI()).
                    tableIterator(primaryKey, null, 
                                  opgs[i].getTableIteratorOptions(), 
                                  mergedPartitionSetsInOneSplit);
        // Each worker owns its own set and map, so threads share no collection until the merge
        // after joining.
        workers[i] =  new OraclePropertyNamesWorker(iter,
                                                    i,
                                                    buildClassMap,
                                                    pl,
                                                    lStartTime,
                                                    lDeadline);

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("getPropertyNamesPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Set mode takes the union of names; map mode copies each worker's map in worker order
        // with putAll.
        if(buildClassMap==false)
        {
          propertyNames.addAll(workers[idx].getPropertyNames());
        }
        else
        {
          propertyNamesMap.putAll(workers[idx].getPropertyNamesMap());
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getPropertyNames: ", t);
    }
    finally
    {
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
    return;
  }

  //
  // Methods to get max vertex id and min vertex id
  //

  /** 
   * get the max vertex id in this graph 
   * @param dop  degree of parallelism (number of threads+connections)
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return max vertex id
   */
  @Override
  public long getMaxVertexID(int dop, ProgressListener pl)
  {
    // An empty vertex table leaves every worker at Long.MIN_VALUE, so that value is returned.
    long lMaxID = Long.MIN_VALUE;
    KVStoreConfig[] connections = null;
    
    if(dop <= 0)
    {
      ms_log.warn("getMaxVertexID: dop cannot be smaller than 1,", 
                  "use default (4)");
      dop=4;
    }
    try
    {
      ms_log.debug("getMaxVertexID: get connections array");
      connections = new KVStoreConfig[dop];
      KVStoreConfig kvsc = this.getKVStoreConfig();
      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("getMaxVertexID: scan elements using parallel ",
                     "execution");
      }
      // Starts at split 0 and covers every split.
      lMaxID = getMaxVertexIDPartitioned(connections,0,pl);
    }
    catch(Exception e)
    {
      ms_log.error("getMaxVertexID: operation not completed, exception is ",
                    e);
      throw (new oracle.pg.common.OraclePropertyGraphException(e));
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    return(lMaxID);
  }

  protected long getMaxVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           ProgressListener pl)
  {
    return (getMaxVertexIDPartitioned(kvcArray,iStartSplitID,
                                      Parameters.getInstance().
                                      useOptimizedSplits(), pl));
  }

  protected long getMaxVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           boolean bOptimizedSplits,
                                           ProgressListener pl)
  {
    // One OracleMaxMinWorker per split; the largest per-split maximum is the answer.
    long lMaxID = Long.MIN_VALUE;
    Thread[] threads = null;
    OracleMaxMinWorker[] workers = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("getMaxVertexIDPartitioned: start, flush updates before look up");
      flushUpdates();
    
      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      workers = new OracleMaxMinWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), 
          getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
        new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        TableIterator<Row> iter =  ((TableAPIImpl)opgs[i].getTableAPI()).
                                    tableIterator(primaryKey, null, 
                                      opgs[i].getTableIteratorOptions(), 
                                      mergedPartitionSetsInOneSplit);
        
        // Class 0 reads vid and op 0 keeps the maximum.
        workers[i] = new OracleMaxMinWorker(iter,0,0,i,pl);
        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("getMaxVertexIDPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          // Example: split maxima 40, 97 and 12 give 97.
          if (lID > lMaxID)
          {
            lMaxID = lID;
          }
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getMaxVertexIDPartitioned: ", t);
    }
    finally
    {
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
    return lMaxID;
  }

  /** 
   * get the min vertex id in this graph 
   * @param dop  degree of parallelism (number of threads+connections)
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return min vertex id
   */
  @Override
  public long getMinVertexID(int dop, ProgressListener pl)
  {
    // An empty vertex table leaves every worker at Long.MAX_VALUE, so that value is returned.
    long lMinID = Long.MAX_VALUE;
    KVStoreConfig[] connections = null;
    
    if(dop <= 0)
    {
      ms_log.warn("getMinVertexID: dop cannot be smaller than 1,", "use default (4)");
      dop=4;
    }
    try
    {
      ms_log.debug("getMinVertexID: get connections array");
      connections = new KVStoreConfig[dop];
      KVStoreConfig kvsc = this.getKVStoreConfig();
      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("getMinVertexID: scan elements using parallel ",
                     "execution");
      }
      lMinID = getMinVertexIDPartitioned(connections,0,pl);
    }
    catch(Exception e)
    {
      ms_log.error("getMinVertexID: operation not completed, exception is ",
                   e);
      throw (new oracle.pg.common.OraclePropertyGraphException(e));
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    return(lMinID);
  }
  
  protected long getMinVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           ProgressListener pl)
  {
    return (getMinVertexIDPartitioned(kvcArray,iStartSplitID,
                                    Parameters.getInstance().
                                      useOptimizedSplits(),pl));
  }

  protected long getMinVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           boolean bOptimizedSplits,
                                           ProgressListener pl)
  {
    // One OracleMaxMinWorker per split; the smallest per-split minimum is the answer.
    long lMinID = Long.MAX_VALUE;
    Thread[] threads = null;
    OracleMaxMinWorker[] workers = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("getMinVertexIDPartitioned: start, flush updates before look up");
      flushUpdates();
    
      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      workers = new OracleMaxMinWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], 
                                        getGraphName(), 
                                        getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
        new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        TableIterator<Row> iter =  ((TableAPIImpl)opgs[i].getTableAPI()).
                                    tableIterator(primaryKey, null, 
                                      opgs[i].getTableIteratorOptions(), 
                                      mergedPartitionSetsInOneSplit);
        
        // Class 0 reads vid and op 1 keeps the minimum.
        workers[i] = new OracleMaxMinWorker(iter,0,1,i,pl);
        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("getMinVertexIDPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          // Example: split minima 40, 3 and 12 give 3.
          if (lID < lMinID)
          {
            lMinID = lID;
          }
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getMinVertexIDPartitioned: ", t);
    }
    finally
    {
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
    return lMinID;
  }
  /***
   * getMaxEdgeID: Get edge id of the biggest id value.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return max of edge IDs
   */

  @Override
  public long getMaxEdgeID(int dop, ProgressListener pl)
  {
    // An empty edge table returns Long.MIN_VALUE.
    long lMaxID = Long.MIN_VALUE;
    KVStoreConfig[] connections = null;

    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getMaxEdgeID: dop cannot be smaller than 1,",
                                      "use default (4)");
      dop = 4;
    }

    try
    {
      OraclePropertyGraph.ms_log.debug("getMaxEdgeID: get connections array");

      // All slots hold the same KVStoreConfig reference; each worker graph opens its own store
      // connection from it.
      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc; // create replicas
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getMaxEdgeID: scan elements using parallel ",
                                         "execution");
      }

      lMaxID = getMaxEdgeIDPartitioned(connections, 0, pl);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getMaxEdgeID: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return lMaxID;
  }

  protected long getMaxEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         ProgressListener pl)
  {
    return getMaxEdgeIDPartitioned(kvcArray,
                                   iStartSplitID,
                                   Parameters.getInstance().useOptimizedSplits(),
                                   pl);
  }

  protected long getMaxEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         boolean bOptimizedSplits,
                                         ProgressListener pl)
  {
    // Same per-split scan as the vertex maximum, over the edge table's eid column.
    long lMaxID = Long.MIN_VALUE;
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getMaxEdgeIDPartitioned: start, flush updates before look up");

      flushUpdates();

      /* Create a few instances of this class */
      int iDop = kvcArray.length;
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleMaxMinWorker workers[] = new OracleMaxMinWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // get max edge id value
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] = (OraclePropertyGraph.getInstance(kvcArray[i],
                                                   getGraphName(),
                                                   getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit); // partition
                                                                                                                       // ids
        workers[i] = new OracleMaxMinWorker(iter, 1, 0, i, pl); // build max id

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getMaxEdgeIDPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Calc the max edge id by checking max of each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          // Keeps the largest of the per-split maxima.
          if (lID > lMaxID)
          {
            lMaxID = lID; // update max edge id
          }
        }
      }
    }
    catch (Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getMaxEdgeIDPartitioned: ", t);
    }
    finally
    {
      // Release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }

    return lMaxID;
  }

  /***
   * getMinEdgeID: Get edge id of the smallest id value.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return min of edge IDs
   */

  @Override
  public long getMinEdgeID(int dop, ProgressListener pl)
  {
    // An empty edge table returns Long.MAX_VALUE.
    long lMinID = Long.MAX_VALUE;
    KVStoreConfig[] connections = null;

    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getMinEdgeID: dop cannot be smaller than 1,",
                                      "use default (4)");
      dop = 4;
    }

    try
    {
      OraclePropertyGraph.ms_log.debug("getMinEdgeID: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc; // create replicas
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getMinEdgeID: scan elements using parallel ",
                                         "execution");
      }

      lMinID = getMinEdgeIDPartitioned(connections, 0, pl);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getMinEdgeID: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return lMinID;
  }

  protected long getMinEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         ProgressListener pl)
  {
    return getMinEdgeIDPartitioned(kvcArray,
                                   iStartSplitID,
                                   Parameters.getInstance().useOptimizedSplits(),
                                   pl);
  }

  protected long getMinEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         boolean bOptimizedSplits,
                                         ProgressListener pl)
  {
    // Same per-split scan as the vertex minimum, over the edge table's eid column.
    long lMinID = Long.MAX_VALUE;
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getMinEdgeIDPartitioned: start, flush updates before look up");

      flushUpdates();

      /* Create a few instances of this class */
      int iDop = kvcArray.length;
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleMaxMinWorker workers[] = new OracleMaxMinWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // get min edge id value
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] = (OraclePropertyGraph.getInstance(kvcArray[i],
                                                   getGraphName(),
                                                   getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit); // create
                                                                                                                       // new
                                                                                                                       // table
                                                                                                                       // iterator

        workers[i] = new OracleMaxMinWorker(iter, 1, 1, i, pl); // build min id

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getMinEdgeIDPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Calc the min edge id by checking min of each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          // Keeps the smallest of the per-split minima.
          if (lID < lMinID)
          {
            lMinID = lID; // update min edge id
          }
        }
      }
    }
    catch (Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getMinEdgeIDPartitioned: ", t);
    }
    finally
    {
      // Release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }

    return lMinID;
  }

  /***
   * getVertexIDSet: Get vertex ID set.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return set of vertex IDs.
   */

  @Override
  public Set<Long> getVertexIDSet(int dop, ProgressListener pl)
  {
    KVStoreConfig[] connections = null;
    // Filled by the partitioned scan; an empty vertex table leaves it empty.
    Set<Long> hsVertexIds = new HashSet<Long>();

    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getVertexIDSet: dop cannot be smaller than 1,use default (4)");
      dop = 4;
    }

    try
    {
      OraclePropertyGraph.ms_log.debug("getVertexIDSet: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc; // create replicas
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getVertexIDSet: get properties using parallel ",
                                         "execution");
      }

      // Starts at split 0 so every vertex row is read once.
      getVertexIDSetPartitioned(connections, hsVertexIds, 0, pl);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getVertexIDSet: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return hsVertexIds;
  }

  protected void getVertexIDSetPartitioned(KVStoreConfig[] connArray,
                                           Set<Long> hsVertexIds,
                                           int iStartSplitID,
                                           ProgressListener pl)
  {
    getVertexIDSetPartitioned(connArray,
                              hsVertexIds,
                              iStartSplitID,
                              Parameters.getInstance().useOptimizedSplits(),
                              pl);
  }

  protected void getVertexIDSetPartitioned(KVStoreConfig[] connArray,
                                           Set<Long> hsVertexIds,
                                           int iStartSplitID,
                                           boolean bOptimizedSplits,
                                           ProgressListener pl)
  {
    // Starts one OracleHSVertexIDWorker per split of the vertex table and unions their id sets
    // into the caller's set.
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getVertexIDSetPartitioned: start, flush updates before look up");

      flushUpdates();

      /* Create a few instances of this class */
      int iDop = connArray.length;
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleHSVertexIDWorker workers[] = new OracleHSVertexIDWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] = (OraclePropertyGraph.getInstance(connArray[i],
                                                   getGraphName(),
                                                   getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit);
        workers[i] = new OracleHSVertexIDWorker(iter, i, pl); // build set to
                                                              // index vertex id

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getVertexIDSetPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Merge the vertex ids collected by each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Each worker's set is merged after all joins; HashSet drops duplicates across splits.
        hsVertexIds.addAll(workers[idx].getVertexIds());
      }
    }
    catch (Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getVertexIDSet: ", t);
    }
    finally
    {
      // release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
  }

  /***
   * getInvalidEdgeIDSet: Get invalid edge ID set.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return set of invalid edge IDs.
   */

  @Override
  public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl)
  {
    KVStoreConfig[] connections = null;
    Set<Long> hsInvalidEdgeIDs = new HashSet<Long>();

    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getInvalidEdgeIDSet: dop cannot be smaller than 1,use default (4)");
      dop = 4;
    }

    // Loads every vertex id first with its own full parallel scan. The set is held in memory and
    // shared read-only by all edge workers.
    Set<Long> hsVertexIds = getVertexIDSet(dop, pl); // hash set of existing
                                                     // vertex ids to check
                                                     // edges against

    try
    {
      OraclePropertyGraph.ms_log.debug("getInvalidEdgeIDSet: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getInvalidEdgeIDSet: get properties using parallel ",
                                         "execution");
      }

      // An edge is reported when its svid, its dvid, or both are missing from the vertex id set.
      getInvalidEdgeIDSetPartitioned(connections, hsInvalidEdgeIDs, 0, pl, hsVertexIds);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getInvalidEdgeIDSet: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return hsInvalidEdgeIDs;
  }

  protected void getInvalidEdgeIDSetPartitioned(KVStoreConfig[] connArray,
                                                Set<Long> hsInvalidEdgeIds,
                                                int iStartSplitID,
                                                ProgressListener pl,
                                                Set<Long> hsVertexIds)
  {
    getInvalidEdgeIDSetPartitioned(connArray,
                                   hsInvalidEdgeIds,
                                   iStartSplitID,
                                   Parameters.getInstance().useOptimizedSplits(),
                                   pl,
                                   hsVertexIds);
  }

  protected void getInvalidEdgeIDSetPartitioned(KVStoreConfig[] connArray,
                                                Set<Long> hsInvalidEdgeIds,
                                                int iStartSplitID,
                                                boolean bOptimizedSplits,
                                                ProgressListener pl,
                                                Set<Long> hsVertexIds)
  {
    // Starts one OracleHSInvalidEdgeIDWorker per split of the edge table and unions the invalid
    // edge ids they find.
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getInvalidEdgeIDSetPartitioned: start, flush updates before look up");

      flushUpdates();

      /* Create a few instance of this class */
      int iDop = connArray.length;
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleHSInvalidEdgeIDWorker workers[] = new OracleHSInvalidEdgeIDWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] =
            (OraclePropertyGraph.getInstance(connArray[i], getGraphName(),
                                             getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit);
        workers[i] = new OracleHSInvalidEdgeIDWorker(iter, i, pl, hsVertexIds); // check
                                                                                // invalid
                                                                                // edge
                                                                                // id
                                                                                // by
                                                                                // vertex
                                                                                // id

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getInvalidEdgeIDSetPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Merge the invalid edge ids by checking each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Invalid ids from each split are merged after all workers have joined.
        hsInvalidEdgeIds.addAll(workers[idx].getEdgeIds());
      }
    }
    catch (Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getInvalidEdgeIDSet: ", t);
    }
    finally
    {
      // release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
  }

  /***
   * Get elements with ids specified.
   *
   * @param ids The array of element ids.
   * @param dop The number of parallel operations. Values smaller than 1
   *            use the default degree of parallelism.
   * @param elementClass The type of element.
   * @return The iterable elements.
   */

  @Override
  protected Iterable<? extends Element> getElements(final Object[] ids,
                                                    int dop,
                                                    final Class<? extends Element> elementClass)
  {
    LinkedList<? extends Element> elements = new LinkedList<Element>();

    // A null id array returns null rather than an empty iterable.
    if (ids == null)
    {
      return null;
    }

    if (dop <= 0)
    {
      // Zero or negative parallelism falls back to ms_defaultDOP.
      dop = ms_defaultDOP;
    }

    /* Create the worker threads */
    Thread threads[] = null;
    threads = new Thread[dop];
    OracleGetElementsByIdsWorker opgIdWorkers[] =
      new OracleGetElementsByIdsWorker[dop];

    /* Allocate each thread to do the job on a subset of ids */
    for (int idx = 0; idx < dop; idx++)
    {
      // Each worker receives the whole id array plus its own index and the total count, and
      // chooses its share from those.
      opgIdWorkers[idx] =
          new OracleGetElementsByIdsWorker(ids, elementClass, this, idx, dop);
      threads[idx] = new Thread(opgIdWorkers[idx]);
      threads[idx].start();
    }

    // Join the created threads
    for (int idx = 0; idx < dop;)
    {
      try
      {
        threads[idx].join();

        // idx advances only after a successful join; an interrupt throws ERR_HIT_INTERRUPT, and
        // the remaining threads are not joined.
        idx++;
      }
      catch (InterruptedException ex)
      {
        Message msg =
          new Message("ERR_HIT_INTERRUPT", "getElements" + "(final long[] " +
                      "ids" + ", int dop" +
                      ", Class<? extends Element> elementClass" + ")");

        throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(), ex);
      }
    }

    // Build the iterable
    for (int idx = 0; idx < dop; idx++)
    {
      for (Element v : opgIdWorkers[idx].getElements())
      {
        // Results are grouped by worker, in worker order, and are cast to Vertex or Edge according
        // to elementClass.
        if (Vertex.class.equals(elementClass))
        {
          ((LinkedList<Vertex>) elements).add((Vertex) v);
        }
        else
        {
          ((LinkedList<Edge>) elements).add((Edge) v);
        }
      }
    }

    return elements;
  }

  /***
   * Get properties of elements with ids specified.
   *
   * @param ids The array of element ids.
   * @param dop The number of parallel operations. Values smaller than 1
   *            use the default degree of parallelism.
   * @param elementClass The type of element.
   * @return The iterable property.
   */

  @Override
  public Iterable<Map.Entry<Object, Object>> getElementsProperties(final Object[] ids,
                                                                   final String propertyName,
                                                                   int dop,
                                                                   final Class<? extends Element> elementClass)
  {
    LinkedList<Map.Entry<Object, Object>> elements =
      new LinkedList<Map.Entry<Object, Object>>();

    if (ids == null)
    {
      // A null id array returns null rather than an empty iterable.
      return null;
    }

    if (dop <= 0)
    {
      // Zero or negative parallelism falls back to ms_defaultDOP.
      dop = ms_defaultDOP;
    }

    /* Create the worker threads */
    Thread threads[] = new Thread[dop];
    OracleGetElementsPropertiesWorker opgIdWorkers[] =
      new OracleGetElementsPropertiesWorker[dop];

    /* Allocate each thread to do the job on a subset of ids */
    for (int idx = 0; idx < dop; idx++)
    {
      // Each worker receives every id, the property name and its own slot, and returns id/value
      // entries for its share.
      opgIdWorkers[idx] =
          new OracleGetElementsPropertiesWorker(ids, propertyName, elementClass,
                                                this, idx, dop);
      threads[idx] = new Thread(opgIdWorkers[idx]);
      threads[idx].start();
    }

    // Join the created threads
    for (int idx = 0; idx < dop;)
    {
      try
      {
        threads[idx].join();

        idx++;
      }
      catch (InterruptedException ex)
      {
        Message msg =
          new Message("ERR_HIT_INTERRUPT", "getElementsProperties" +
                      "(final long[] ids" + ", String propertyName" +
                      ", int dop" + ", Class<? extends Element> elementClass" +
                      ")");

        throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(), ex);
      }
    }

    // Build the iterable
    for (int idx = 0; idx < dop; idx++)
    {
      // Entries are appended in worker order once all threads have joined.
      elements.addAll(opgIdWorkers[idx].getElements());
    }

    return elements;
  }

  /**
   * Walks one iterator of vertices and, for each vertex the callback selects, sets or removes the
   * attribute the callback names. The changes go through setProperty and removeProperty on
   * vertices of the partition's graph, which addAttributeToAllVertices and
   * removeAttributeFromAllVertices commit afterwards. m_lCount counts only changed vertices.
   */
  static class OracleVertexWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleVertexWorker.class);
    private Iterator<Vertex> m_iterator = null;
    private int m_workerThread;
    private long m_lPrevTime = System.currentTimeMillis();
    private Action m_action;
    private VertexOpCallback m_voc;
    private ProgressListener m_pl;
    private long m_lCount = 0;

    protected static enum Action {ADD, DELETE};
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      while (m_iterator.hasNext()) 
      {
        OracleVertex vertex = (OracleVertex) m_iterator.next();
        // Vertices the callback does not select are skipped without counting.
        if (m_voc != null && m_voc.needOp(vertex))
        {
          if (Action.ADD.equals(m_action))
          {
            String szPropertyKey = m_voc.getAttributeKeyName(vertex);
            Object value = m_voc.getAttributeKeyValue(vertex);
            vertex.setProperty(szPropertyKey, value);
            if (ms_log.isDebugEnabled())
              ms_log.debug("OracleVertexWorker: setProperty(" + 
                szPropertyKey + ", " + value.toString() + ")");
          }
          else
          {
            String szPropertyKey = m_voc.getAttributeKeyName(vertex);
            vertex.removeProperty(szPropertyKey);
            if (ms_log.isDebugEnabled())
              ms_log.debug("OracleVertexWorker: removeProperty(" + 
                szPropertyKey + ")");
          }
          ++m_lCount;
        }
        // Progress is tested after every vertex, against the count of changed vertices.
        if (m_lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
        {
          ms_log.info("[" + Thread.currentThread() + "] run: progress to " +
            m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
          m_lPrevTime = System.currentTimeMillis();
        }
        // Reports to the listener whenever the changed count is a multiple of the listener's
        // frequency.
        if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
        {
          m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + 
            (System.currentTimeMillis() - m_lPrevTime) + " ms)");
          m_lPrevTime = System.currentTimeMillis();
        }
      }
      if (Parameters.getInstance().showProgress())
        ms_log.info("run [" + m_workerThread + "] : total number of elements " + 
          m_lCount);
    }

    public OracleVertexWorker(final Iterator<Vertex> it, int idx, 
        VertexOpCallback voc, Action action, ProgressListener pl)
    {
      m_iterator = it;
      m_workerThread = idx;
      m_voc = voc;
      m_action = action;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleVertexWorker" + m_workerThread;
    }

    public long getCount()
    {
      return m_lCount;
    }
  }

  /**
   * Edge counterpart of OracleVertexWorker: it sets or removes the callback's attribute on each
   * selected edge and counts only changed edges.
   */
  static class OracleEdgeWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeWorker.class);
    private Iterator<Edge> m_iterator = null;
    private int m_workerThread;
    private long m_lPrevTime = System.currentTimeMillis();
    private Action m_action;
    private EdgeOpCallback m_eoc;
    private long m_lCount = 0;
    private ProgressListener m_pl;

    protected static enum Action {ADD, DELETE};
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      while (m_iterator.hasNext()) 
      {
        OracleEdge edge = (OracleEdge) m_iterator.next();
        // Edges the callback does not select are skipped without counting.
        if (m_eoc != null && m_eoc.needOp(edge))
        {
          if (Action.ADD.equals(m_action))
          {
            String szPropertyKey = m_eoc.getAttributeKeyName(edge);
            Object value = m_eoc.getAttributeKeyValue(edge);
            edge.setProperty(szPropertyKey, value);
          }
          else
          {
            String szPropertyKey = m_eoc.getAttributeKeyName(edge);
            edge.removeProperty(szPropertyKey);
          }
          ++m_lCount;
        }
        if (m_lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
        {
          ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
            m_lCount + " in (ms) "+(System.currentTimeMillis()-m_lPrevTime));
          m_lPrevTime = System.currentTimeMillis();
        }
        if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
        {
          m_pl.progressTo(m_lCount, 
            "[" + Thread.currentThread() + "]: run in (" + 
            (System.currentTimeMillis() - m_lPrevTime) + " ms)");
          m_lPrevTime = System.currentTimeMillis();
        }
      }
      if (Parameters.getInstance().showProgress())
        ms_log.info("run [" + m_workerThread + "] : total number of elements " + 
          m_lCount);
    }

    public OracleEdgeWorker(final Iterator<Edge> it, int idx, EdgeOpCallback eoc, 
        Action action, ProgressListener pl)
    {
      m_iterator = it;
      m_workerThread = idx;
      m_eoc = eoc;
      m_action = action;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleEdgeWorker" + m_workerThread;
    }

    public long getCount()
    {
      return m_lCount;
    }
  }

  /**
   * Counts every row its iterator returns without decoding it; a failure is rethrown inside the
   * worker thread as OraclePropertyGraphException.
   */
  static class OracleCounterWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleCounterWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private long m_lPrevTime = System.currentTimeMillis();
    private ProgressListener m_pl = null;
    private int m_workerThread;

    @Override
    public void run() 
    {
      // Reset at the start of run, so the count covers only this run.
      m_lCount = 0;
      try 
      {
        while (m_iter.hasNext()) 
        {
          m_iter.next();
          ++m_lCount;
          if (m_lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) "+
              (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }

    public OracleCounterWorker(final TableIterator<Row> iter, int idx, 
        ProgressListener pl)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleCounterWorker" + m_workerThread;
    }

    public long getCount()
    {
      return m_lCount;
    }
  }

  /**
   * Scans raw rows of one split and collects property keys from each kvs map. It builds either a
   * name set or a key-to-class map; when a key is seen with several tags, the stored class comes
   * from getCombinedType. Only a key's first appearance counts toward m_lCount, and a passed
   * deadline stops the scan quietly, keeping what was collected.
   */
  static class OraclePropertyNamesWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyNamesWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private HashSet<String> m_propertyNames = null;
    private HashMap<String, Class> m_propertyNamesMap = null;
    private boolean m_buildClassMap = false;
    private long m_lPrevTime = System.currentTimeMillis();
    private ProgressListener m_pl = null;
    private long m_lStartTime = 0;
    private long m_lDeadline = 0;
    private int m_workerThread;

    void checkExecutionTimeOut() throws IOException
    {

      // Either value being 0 turns the check off; getPropertyNames leaves the deadline 0 when no
      // timeout is given.
      if (m_lStartTime == 0 || m_lDeadline == 0)
      {
        // don't check unless both are set
        return;
      }

      long lCurrent = System.currentTimeMillis();

      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("checkQueryExecutionTimeOut: called, time out in (ms, negative means due already) = ",
            Long.toString(m_lDeadline - lCurrent));
      }

      // Example: with a deadline 1000 ms after start, a row read at 1001 ms throws
      // PropertyNamesTimeoutException, which run catches.
      if (lCurrent > m_lDeadline)
      {
        throw new PropertyNamesTimeoutException();
      }
    }

    @Override
    public void run() 
    {
      m_lCount = 0;
      try 
      {
        String key = null;
        Class type = null;
        Iterator<String> iter = null;
        while (m_iter.hasNext()) 
        {
          // The deadline is checked before each row, so at most one more row is read after it
          // passes.
          checkExecutionTimeOut();
          Row row = (Row) m_iter.next();
          MapValue mv = row.get("kvs").asMap();
          if ((mv != null) && (mv.size() != 0))
          {
            Map<String, FieldValue> fields = mv.getFields();
            iter = fields.keySet().iterator();
            key = null;
            type = null;
            while (iter.hasNext())
            {
              key = iter.next();
              // The first byte of the stored string, the tag populateMapValue wrote, is passed to
              // getClassFromType. This happens before the label key is skipped.
              type = getClassFromType(mv.get(key).asString().get().getBytes()[0]);
              // The vertex label entry is not reported as a property name.
              if ("_vertexLabel".equals(key))
                continue;
              boolean newProperty = false;
              if (m_buildClassMap == false)
              {
                if (!m_propertyNames.contains(key))
                {
                  m_propertyNames.add(key);
                  newProperty = true;
                }
              }
              else if (! m_propertyNamesMap.containsKey(key))
              {
                m_propertyNamesMap.put(key, type);
                newProperty = true;
              }
              else
                m_propertyNamesMap.put(key, getCombinedType(type, m_propertyNamesMap.get(key)));
              if (newProperty)
              {
                ++m_lCount;
                if (Parameters.getInstance().showProgress())
                {
                  ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
                    m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
                  m_lPrevTime = System.currentTimeMillis();
                }
                if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
                {
                  m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                  m_lPrevTime = System.currentTimeMillis();
                }
              }
            }
          }
          else 
          {
            if (ms_log.isDebugEnabled()) 
            ms_log.debug("run: null or empty KV map, no op");
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
      }
      catch (PropertyNamesTimeoutException pnte) 
      {
        // This is not an error. 
        ms_log.debug("run: hit PropertyNamesTimeoutException. " + 
                     "Stop scanning and return with what has been found.");
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }

    public long getCount()
    {
      return m_lCount;
    }

    public Set<String> getPropertyNames() 
    {
      return m_propertyNames;
    }
    
    public Map<String, Class> getPropertyNamesMap() 
    {
      return m_propertyNamesMap;
    }
    
    public OraclePropertyNamesWorker(final TableIterator<Row> iter, int idx, boolean buildClassMap, 
      ProgressListener pl, long lStartTime, long lDeadline)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
      m_propertyNames = new HashSet<String>();
      m_propertyNamesMap = new HashMap<String, Class>();
      m_buildClassMap = buildClassMap;
      m_lStartTime = lStartTime;
      m_lDeadline = lDeadline;
    }

    public String getName()
    {
      return "OraclePropertyNamesWorker" + m_workerThread;
    }
  }

  /**
   * Keeps a running maximum or minimum of the vid or eid column over one split. The constructor
   * starts it at Long.MIN_VALUE for max and Long.MAX_VALUE for min, so the first row replaces it;
   * an empty split leaves the starting value.
   */
  static class OracleMaxMinWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleMaxMinWorker.class);
    private TableIterator<Row> m_iter = null;
    // 0 = vertex table, 1 = edge table
    private int m_class;
    // 0 = max, 1 = min
    private int m_op;
    private long m_lID;
    private long m_lPrevTime = System.currentTimeMillis();
    private ProgressListener m_pl = null;
    private int m_workerThread;

    @Override
    public void run() 
    {
      long lCount = 0;
      try 
      {
        while (m_iter.hasNext()) {
          Row row = (Row) m_iter.next();
          long lID = 0;
          // The column is chosen per row from m_class; a value other than 0 or 1 leaves lID at 0.
          if (m_class == 0)
            lID = row.get("vid").asLong().get();
          else if (m_class == 1)
            lID = row.get("eid").asLong().get();
          if (m_op == 0)
          {
            if (lID > m_lID)
              m_lID = lID;
          }
          else if (m_op == 1)
          {
            if (lID < m_lID)
              m_lID = lID;
          }
          ++lCount;
          if (lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + lCount + " in (ms) "+
              (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }

    public OracleMaxMinWorker(final TableIterator<Row> iter, int c, int op, int idx, ProgressListener pl)
    {
      m_iter = iter;
      m_class = c;
      m_op = op;
      // The starting value is the identity for the chosen operation, so per-split results can be
      // compared directly by the caller.
      if (m_op == 0)
        m_lID = Long.MIN_VALUE;
      else if (m_op == 1)
        m_lID = Long.MAX_VALUE;
      m_workerThread = idx;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleMaxMinWorker" + m_workerThread;
    }

    public long getID()
    {
      return m_lID;
    }
  }
  
  /**
   * Collects the vid of every row in one split into its own HashSet; the caller merges the sets of
   * all workers.
   */
  static class OracleHSVertexIDWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleHSVertexIDWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private HashSet<Long> m_hsVertexIds = null;
    private ProgressListener m_pl = null;
    private int m_workerThread;
    private long m_lPrevTime;
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      m_lPrevTime = System.currentTimeMillis();
      try 
      {
        while (m_iter.hasNext()) 
        {
          Row row = (Row) m_iter.next();
          Long lVID = row.get("vid").asLong().get();
          if (!m_hsVertexIds.contains(lVID))
            m_hsVertexIds.add(lVID);
          ++m_lCount;
          if (Parameters.getInstance().showProgress())
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
              m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
          m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }
    
    public long getCount()
    {
      return m_lCount;
    }

    public Set<Long> getVertexIds() 
    {
      return m_hsVertexIds;
    }

    public OracleHSVertexIDWorker(final TableIterator<Row> iter, int idx, ProgressListener pl)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
      // Each worker owns its set, so no locking is needed while scanning.
      m_hsVertexIds = new HashSet<Long>();
    }

    public String getName()
    {
      return "OracleHSVertexIDWorker" + m_workerThread;
    }

  }
  
  /**
   * Marks an edge invalid when its dvid, its svid, or both are missing from the vertex id set; the
   * three branches differ only in their debug message. The vertex set is shared across workers and
   * only read.
   */
  static class OracleHSInvalidEdgeIDWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleHSInvalidEdgeIDWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private HashSet<Long> m_hsInvalidEdgeIds = null;
    private Set<Long> m_hsVertexIds = null;
    private ProgressListener m_pl = null;
    private int m_workerThread;
    private long m_lPrevTime;
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      m_lPrevTime = System.currentTimeMillis();
      try 
      {
        while (m_iter.hasNext()) 
        {
          Row row = (Row) m_iter.next();
          Long lEID = row.get("eid").asLong().get();
          // lIID is the in-vertex id from dvid and lOID the out-vertex id from svid.
          Long lIID = row.get("dvid").asLong().get();
          Long lOID = row.get("svid").asLong().get();
          // Example: with vertex set {1, 2}, edge 10 from 1 to 3 is invalid on its in vertex, edge
          // 11 from 4 to 5 on both ends, and edge 12 from 2 to 1 is valid.
          if (!m_hsVertexIds.contains(lIID) && !m_hsVertexIds.contains(lOID))
          {
            // ms_bDebug is the enclosing class's static flag, read once at class load.
            if (ms_bDebug)
              ms_log.debug("next: invalid IN vertex ID (" + lIID + 
              ") and  OUT vertex ID (" + lOID + ") for EID ", lEID);
            m_hsInvalidEdgeIds.add(lEID);
          }
          else if (!m_hsVertexIds.contains(lIID))
          {
            if (ms_bDebug)
              ms_log.debug("next: invalid IN vertex ID (" + lIID + ") for EID ", lEID);
            m_hsInvalidEdgeIds.add(lEID);
          }
          else if (!m_hsVertexIds.contains(lOID))
          {
            if (ms_bDebug)
              ms_log.debug("next: invalid OUT vertex ID (" + lOID + ") for EID ", lEID);
            m_hsInvalidEdgeIds.add(lEID);
          }
          ++m_lCount;
          if (Parameters.getInstance().showProgress())
          {
              ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
                m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + 
              "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + 
            m_lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }
    
    public long getCount()
    {
      return m_lCount;
    }

    public Set<Long> getEdgeIds() 
    {
      return m_hsInvalidEdgeIds;
    }
    
    public OracleHSInvalidEdgeIDWorker(final TableIterator<Row> iter, int idx, ProgressListener pl, Set<Long> hsVertexIds)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
      m_hsVertexIds = hsVertexIds;
      // A fresh set per worker collects only this split's invalid edges.
      m_hsInvalidEdgeIds = new HashSet<Long>();
    }

    public String getName()
    {
      return "OracleHSInvalidEdgeIDWorker" + m_workerThread;
    }
  }
}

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

/**
 * Property graph stored in Oracle NoSQL Database tables.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
    /**
     * Stays null until init has validated the name.
     */
    private String m_szGraphName = null;                   // this instance's graph name


    // Lucene indexes metadata tables
    private Table             m_tabLuceneIndexes    = null;  // Lucene indexed-keys table associated with a graph
    private Table             m_tabCLuceneIndexes   = null;  // CLucene indexed-keys table associated with a graph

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
    protected static final String  CONST_VL                         = "_vertexLabel";  // name of property key for a vertex label
    protected static final String  CONST_XS                         = "XS";            // out-edge index with out-vertex and el
    protected static final String  CONST_XD                         = "XD";            // in-edge index with in-vertex and el
    protected static final String  CONST_IDX_XS                     = "GE_XSE";        // out-edge index
    protected static final String  CONST_IDX_XD                     = "GE_XDE";        // in-edge index
    protected static final String  CONST_IDX_KVS                    = "KVS";           // kvs index
    protected static final String  CONST_IDX_EI                     = CONST_IT + "_EI";// EI index

    /**
     * Operation codes for max and min.
     */
    protected static final int     CONST_OP_MAX                     = 0;
    protected static final int     CONST_OP_MIN                     = 1;
    /**
     * Element class codes for vertex and edge.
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

    public
    KVStoreConfig
    getKVStoreConfig()
    {
        return m_kvsc;
    }


    /**
     * Constructor with no credentials; init opens an unauthenticated connection.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName
    )
        throws Exception
    {
        this(kvsc, szGraphName, null, null);
    }


    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                String         username,
                                String         password
    )
        throws Exception
    {
        init(kvsc, szGraphName, username, password);
    }

    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                String         username,
                                String         password,
                                String         trustStoreFile
    )
        throws Exception
    {
        // SSL transport and the trust store must be on the config before init, because init opens
        // the store connection from it.
        Properties secProperties = new Properties();
        secProperties.setProperty("oracle.kv.transport", "ssl");
        secProperties.setProperty("oracle.kv.ssl.trustStore", trustStoreFile);
        kvsc.setSecurityProperties(secProperties);
        setSecurityProperties(secProperties);
        setTrustStoreFile(trustStoreFile);

        init(kvsc, szGraphName, username, password);
    }

    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                String         username,
                                String         password,
                                Properties     secProperties
    )
        throws Exception
    {
        // The caller's properties go onto the config before init so that the connection uses them.
        setSecurityProperties(secProperties);
        kvsc.setSecurityProperties(secProperties);

        init(kvsc, szGraphName, username, password);
    }

    /**
     * The caller's LoginCredentials are used as given, with no separate username or password
     * stored.
     */
    private OraclePropertyGraph(KVStoreConfig  kvsc,
                                String         szGraphName,
                                LoginCredentials lc
    )
        throws Exception
    {
        init(kvsc, szGraphName, lc);
    }

    private String       m_username               = null;
    void
    setUserName(String username) {
        // A null argument is ignored, so an earlier value is kept.
        if (username != null)
            m_username = username;
    }
    String
    getUserName() {
        return m_username;
    }

    private String       m_password              = null;
    void
    setPassword(String password) {
        // A null argument is ignored, so an earlier value is kept.
        if (password != null)
            m_password = password;
    }
    String
    getPassword() {
        return m_password;
    }

    private LoginCredentials m_lc                = null;
    void
    setLoginCredentials(LoginCredentials lc) {
        m_lc = lc;
    }
    LoginCredentials
    getLoginCredentials() {
        return m_lc;
    }

    private String      m_trustStoreFile       = null;
    void
    setTrustStoreFile(String trustStoreFile) {
        m_trustStoreFile = trustStoreFile;
    }
    String
    getTrustStoreFile() {
        return m_trustStoreFile;
    }

    Properties     m_secProperties          = null;
    void
    setSecurityProperties(Properties secProperties) {
        // A null argument is ignored, so an earlier value is kept.
        if (secProperties != null)
            m_secProperties = secProperties;
    }
    Properties
    getSecurityProperties() {
        return m_secProperties;
    }
    private
    void
    init(KVStoreConfig  kvsc,
         String         szGraphName,
         String         username,
         String         password)
        throws Exception
    {
        PasswordCredentials credentials = null;
        // Credentials are built only when both username and password are given. Otherwise lc is
        // null and the store is opened without login.
        if (username != null && password != null) {
            setUserName(username);
            setPassword(password);
            credentials = new PasswordCredentials(username, password.toCharArray());
        }

        init(kvsc, szGraphName, (LoginCredentials)credentials);
    }

    private
    void
    init(KVStoreConfig  kvsc,
         String         szGraphName,
         LoginCredentials lc)
        throws Exception
    {
        // The store connection is opened before the graph name is checked, so an invalid name
        // fails only after connecting.
        KVStore kvstore = null;
        try {
            // The credentials are kept only when the authenticated path is taken.
            if (lc != null) {
                setLoginCredentials(lc);
                kvstore = KVStoreFactory.getStore(kvsc, lc, null);
            } else {
                kvstore   = KVStoreFactory.getStore(kvsc);
            }
        }
        catch (AuthenticationFailureException afe) {

            throw new OraclePropertyGraphException("init: authentication failed for user " + lc.getUsername(), afe);
        }
        String [] saHelperHosts = kvsc.getHelperHosts();
        // Only the first helper host is read, and it must have the form "host:port" or the parse
        // below throws. For example, "node1:5000" gives hostname "node1" and port 5000. The -1
        // limit keeps trailing empty fields.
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

        // The graph name must be set before init(m_kvstore), because createGraphTables builds
        // every table and index name from getGraphName().
        m_szGraphName = szGraphName;

        // set
        m_szHostname    = hostname;
        m_iPort         = port;
        m_szStore       = store;

        // This runs last, after m_kvstore is assigned, because it reads tables through that store.
        init(m_kvstore);
    }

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
        String stmt = null;
        String graphName = getGraphName();

        // VERTEX TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create vertex table");

        // Vertex table keyed by vid, with properties held in a string map.
        stmt = "create table testVT_ ("
            + "    vid LONG, " // vid - vertex id
            + "    kvs MAP (STRING), "     //kvs - MAP of key-values
            + "    primary key (vid) "
            + ")";

        executeStatement(stmt, graphName);

        // VERTEX INDEX
        stmt = "create index testVT_KVS on testVT_ (KEYOF(kvs), ELEMENTOF(kvs))";

        executeStatement(stmt, graphName);

        // EDGE TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create edge table");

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

        executeStatement(stmt, graphName);

        // In-edge index; dvid comes first, for scans by target vertex.
        stmt = "create index testGE_XDE on testGE_ (dvid, svid, el)";

        executeStatement(stmt, graphName);

        stmt = "create index testGE_KVS on testGE_ (KEYOF(kvs), ELEMENTOF(kvs))";

        executeStatement(stmt, graphName);

        // INDEX METADATA TABLE
        if (ms_log.isDebugEnabled())
            ms_log.debug("createGraphTables: create index metadata table");

        // shard(ein) keeps all rows for one index name in one shard. et and it complete the
        // primary key, so a name can have one row per element type and index type pair.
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
            ms_log.debug("createGraphTables: create index metadata child table");

        // Child table of the IT_ table. Its rows are keyed by the parent key plus k.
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
        // Every "test" in the statement is replaced by the graph name, so the templates' "test"
        // prefix is a placeholder. For example, graph "g1" turns "create table testVT_" into
        // "create table g1VT_". The name is used as a regex replacement string, so '$' and '\' in
        // it follow Matcher replacement rules.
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

            getTableAPI().executeSync(stmt);
        }

        catch (IllegalArgumentException e) {
            // Creating a table or index that is already there is treated as success, which lets
            // the create methods run again on an existing graph. Any other
            // IllegalArgumentException is rethrown.
            if (e.getMessage().contains("already exists")) {
                ms_log.debug("executeStatement: hit IllegalArgumentException - table or index already exists; continue");
            } else {

                ms_log.debug("executeStatement: hit IllegalArgumentException",  e);

                throw e;
            }
        }
        catch (FaultException e) {
            ms_log.debug("executeStatement: hit FaultException", e);

            throw e;
        }

    }

    /**
     * Creates only the index metadata tables and their index, with the same statements as the
     * matching part of createGraphTables.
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

    private
    void
    init(KVStore kvstore)
        throws Exception
    {
        // Tables are looked up here. Any of them may be null on a new graph or one that is only
        // partly created.
        m_tabAPI        = kvstore.getTableAPI();
        m_tabVertex     = m_tabAPI.getTable(getVertexTabName());
        m_tabEdge       = m_tabAPI.getTable(getEdgeTabName());
        m_tabLuceneIndexes = m_tabAPI.getTable(getLuceneIndexTabName());
        m_tabCLuceneIndexes = m_tabAPI.getTable(getCLuceneIndexTabName());

        // attempt to create tables; if they already exist, this is ignored
        if(m_tabVertex    == null
           || m_tabEdge         == null
           || m_tabLuceneIndexes == null
           || m_tabCLuceneIndexes == null)
            {
                // create vertex, edge, and index metadata tables, if they do
                // not exist
                createGraphTables();
            }

        // The caches are built only after the tables have been ensured.
        this.m_vertexCache    = VertexCache.getInstance(this);
        this.m_edgeCache = EdgeCache.getInstance(this);

        // sleep until the CLucene indexes table is available;
        // only wait for timeout number of ms
        long lStartTime = System.currentTimeMillis();

        // Poll until the CLucene index table is visible, sleeping the configured interval each
        // round. Fail with ERR_TIMEOUT_TAB_CREATION once the configured maximum wait has passed.
        // An interrupt during sleep leaves as InterruptedException.
        while (getCLuceneIndexesNoSQLTab() == null)
            {
                if (System.currentTimeMillis() - lStartTime >= Parameters.getInstance().getMaxWaitTimeForTablesCreationInMs())
                    {
                        // error, throw exception
                        Message msg = new Message("ERR_TIMEOUT_TAB_CREATION",
                                                  Parameters.getInstance().getMaxWaitTimeForTablesCreationInMs());
                        throw new OraclePropertyGraphException(msg.toString());
                    }

                Thread.currentThread().sleep(Parameters.getInstance().getWaitTillAllTablesCreatedIntervalInMs());
            }

        // initialize the index manager
        getOracleIndexManager();
    }

    /**
     * Local vertex cache for in memory vertex lookups
     */
    private VertexCache         m_vertexCache       = null;

    VertexCache
    getVertexCache() {
        return m_vertexCache;
    }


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
        ms_log.debug("getInstance: start");

        // warning: this assumes the KVStore was created with a single host
        String []  hhosts  = new String[1];
        // Only one helper host is given. init parses it back into hostname and port.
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

        // Both values are required here. The private constructor would otherwise fall back to an
        // unauthenticated connection.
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

        // All three values are required. Use the Properties overload for security settings other
        // than an SSL trust store.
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

        if (username != null && password != null && secProperties != null) {
            return new OraclePropertyGraph(kvconfig, szGraphName, username, password, secProperties);
        } else{
            throw new IllegalArgumentException("getInstance: username, password, and security properties must be non-null");
        }
    }

    public static KVStoreConfig getKVStoreConfig(PgNosqlGraphConfig config) {
      // Hosts are passed as helper hosts, and the request timeout is read in milliseconds.
      KVStoreConfig kvStoreConfig = new KVStoreConfig(config.getStoreName(), config.getHosts().toArray(new String[0]));
      kvStoreConfig.setRequestTimeout(config.getRequestTimeoutMs(), TimeUnit.MILLISECONDS);

      return kvStoreConfig;
    }

    public static OraclePropertyGraph getInstance(PgNosqlGraphConfig config) throws Exception {
      OraclePropertyGraph opg;

      // The secure path is taken only when username, password and trust store are all set.
      // Otherwise any credentials in the config are ignored and a plain connection is made.
      if (config.getUsername() != null && config.getPassword() != null && config.getTrustStoreFile() != null) {
        opg = getInstance(getKVStoreConfig(config), config.getName(), config.getUsername(), config.getPassword(),
            config.getTrustStoreFile());
      } else {
        opg = getInstance(getKVStoreConfig(config), config.getName());
      }

      // The config is attached only after construction, so init runs without it.
      opg.setConfig(config);

      return opg;
    }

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
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        // Progress is logged every 10000 accepted calls.
        m_lCntAddEdge ++;

        if(m_lCntAddEdge % 10000 == 0 && ms_log.isInfoEnabled())
            ms_log.info("addEdge: m_lCntAddEdge ", Long.toString(m_lCntAddEdge));

        // eid treated as a string; either the eid value is a number or a String
        Long lID = null;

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

        // Both vertices must be OracleVertex instances, or the casts throw ClassCastException.
        OracleEdge e = OracleEdge.getInstance(this,
                                              (OracleVertex) outVertex,
                                              (OracleVertex) inVertex,
                                              label, lID);

        // register the new edge as updated
        addUpdatedEdge(e);

        return e;
    }

    private long m_lCntAddVertex = 0L;
    private long m_lCntAddEdge   = 0L;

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
            // Writes are rejected before the counter moves, so the counter counts only accepted
            // calls.
            throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        m_lCntAddVertex++;

        // Progress is logged every 10000 accepted calls.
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
        // The lookup is repeated while the table is null, so a table created after init is picked
        // up later.
        if(m_tabVertex == null)
            m_tabVertex = m_tabAPI.getTable(getVertexTabName());

        return m_tabVertex;
    }

    /**
     * Return NoSQL Edge table instance
     */
    Table getEdgeNoSQLTab() {
        // The lookup is repeated while the table is null, so a table created after init is picked
        // up later.
        if(m_tabEdge == null)
            m_tabEdge = m_tabAPI.getTable(getEdgeTabName());

        return m_tabEdge;
    }

    /**
     * Return NoSQL TableAPI
     */
    TableAPI getTableAPI() {
        // The API is fetched on first use if init has not set it.
        if(m_tabAPI == null)
        {
            m_tabAPI = m_kvstore.getTableAPI();
        }

        return m_tabAPI;
    }

    protected static final byte[] ms_baEmpty                      = null;
}

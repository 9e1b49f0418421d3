/*
 * Serves Rexster graph requests from pools of property-graph instances kept per configured
 * backend, with a default backend answering calls that name no backend. One process-wide instance
 * is built from rexster.xml when the class is initialized: initBackends turns each backend entry
 * into a connection object through addBackend, then files the graphs from graphs.graph under the
 * default backend. graphPooledConnections maps each backend to graph names, and each name to a
 * bounded blocking queue of idle instances; getApplicationGraph takes from that queue and blocks
 * while every instance is lent. Graphs and backends added at run time go through
 * addOPGApplicationGraph and addBackend. Removing them shuts down idle instances and closes their
 * backend connections.
 */
package com.tinkerpop.rexster.server;

import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.rexster.RexsterApplicationGraph;
import com.tinkerpop.rexster.config.GraphConfigurationContainer;
import com.tinkerpop.rexster.config.GraphConfigurationException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.hbase.OraclePropertyGraph;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rexster.HBaseBackendConnection;
import oracle.pg.rexster.OracleNoSQLBackendConnection;
import oracle.pg.rexster.OraclePropertyGraphBackendConnection;
import oracle.pg.rexster.OracleRDBMSBackendConnection;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.log4j.Logger;

@Singleton
public class OraclePropertyGraphRestApplication extends XmlRexsterApplication {

    private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(OraclePropertyGraphRestApplication.class);

    //Connections pools

    public static final String OPG_POOL_SIZE_CONF = "oracle-pool-size";
    //OraclePropertyGraph backends
    static public final String OPG_BACKENDS_CONF = "oracle-property-graph-backends.backend";
    //Common connections settings
    static public final String OPG_CONN_NAME = "backend-name";
    /**
     * Keys below are read relative to each backend element under oracle-property-graph-backends;
     * when backend-name is missing, initBackends names the entry Connection_ followed by its
     * position.
     */
    static public final String OPG_CONN_TYPE = "backend-type";
    /**
     * Only the exact string "true" marks a backend as default, and only the first such entry that
     * is built without an exception becomes the default.
     */
    static public final String OPG_DEFAULT_CONN = "default-backend";
    //OracleNoSQL connections settings
    static public final String OPG_NOSQL_BACKEND = "oracle_nosql";
    static public final String OPG_NOSQL_HOST = "properties.host";
    static public final String OPG_NOSQL_PORT = "properties.port";
    static public final String OPG_NOSQL_STORE = "properties.storeName";
    //Apache hbase connections settings
    static public final String OPG_HBASE_BACKEND = "apache_hbase";
    /**
     * The quorum key may hold several values; initBackends joins them with commas, so hosts a and
     * b become "a,b".
     */
    static public final String OPG_HBASE_QUORUM = "properties.quorum";
    static public final String OPG_HBASE_CLIENTPORT = "properties.clientport";
    //Oracle Database connections settings
    static public final String OPG_RDBMS_BACKEND = "oracle_rdbms";
    /**
     * When dataSourceId is present, the URL, user and password keys below are not read for that
     * backend.
     */
    static public final String OPG_RDBMS_DATASOURCEID = "properties.dataSourceId";
    static public final String OPG_RDBMS_JDBCURL = "properties.jdbcUrl";
    static public final String OPG_RDBMS_USER = "properties.user";
    static public final String OPG_RDBMS_PASS = "properties.password";

    //JSON connections settings

    //Common connections settings
    static public final String OPG_CONN_NAME_JSON = "backendName";
    /**
     * Names of the same settings in JSON form; initBackends reads none of them.
     */
    static public final String OPG_CONN_TYPE_JSON = "backendType";
    static public final String OPG_DEFAULT_CONN_JSON = "isDefault";
    //OracleNoSQL connections settings
    static public final String OPG_NOSQL_BACKEND_JSON = "OracleNoSQLBackendConnection";
    static public final String OPG_NOSQL_HOST_JSON = "host";
    static public final String OPG_NOSQL_PORT_JSON = "port";
    static public final String OPG_NOSQL_STORE_JSON = "store";
    //Apache hbase connections settings
    static public final String OPG_HBASE_BACKEND_JSON = "HBaseBackendConnection";
    static public final String OPG_HBASE_QUORUM_JSON = "quorum";
    static public final String OPG_HBASE_CLIENTPORT_JSON = "port";
    //Oracle Database connections settings
    static public final String OPG_RDBMS_BACKEND_JSON = "OracleRDBMSBackendConnection";
    static public final String OPG_RDBMS_DATASOURCEID_JSON = "dataSourceId";
    static public final String OPG_RDBMS_JDBCURL_JSON = "jdbcUrl";
    static public final String OPG_RDBMS_USER_JSON = "user";
    static public final String OPG_RDBMS_PASS_JSON = "password";

    /**
     * Number of instances per graph pool and capacity of each pool queue; static, so the
     * constructor sets it for the whole process, and addOPGApplicationGraph reads it each time it
     * builds a new pool.
     */
    public static int POOL_SIZE = 0;

    /**
     * Backend connection to graph name to a bounded queue of idle instances of that graph; a
     * backend has an entry once addBackend or addOPGApplicationGraph has seen it, and lookups by a
     * backend without an entry fail on the null inner map.
     */
    private final ConcurrentHashMap<OraclePropertyGraphBackendConnection, ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>>> graphPooledConnections = new ConcurrentHashMap<OraclePropertyGraphBackendConnection, ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>>>(5, 0.75f, 3);

    /**
     * Backend connections by name, filled by addBackend and emptied by removeBackend;
     * addOPGApplicationGraph can create pools for a backend that is not listed here.
     */
    private final ConcurrentHashMap<String, OraclePropertyGraphBackendConnection> backends = new ConcurrentHashMap<String, OraclePropertyGraphBackendConnection>(5, 0.75f, 3);
    /**
     * Backend used by the one-argument getApplicationGraph and getGraphNames; removeBackend clears
     * it when the removed backend reports itself as default.
     */
    private OraclePropertyGraphBackendConnection defaultConnection;

    private final static OraclePropertyGraphRestApplication m_sOpgApp;

    //Singleton class for rest resources but open for tests
    public static OraclePropertyGraphRestApplication getInstance() {
        return m_sOpgApp;
    }

    static {
        // Runs once at class initialization with the settings produced for the start command; an
        // exception from the constructor here surfaces as ExceptionInInitializerError on first use
        // of the class.
        m_sOpgApp = new OraclePropertyGraphRestApplication((new RexsterSettings(new String[]{"start"})).getProperties());
    }

    private OraclePropertyGraphRestApplication(final XMLConfiguration properties) {
        super(properties.configurationsAt("graphs.graph"));
        logger.info("new OraclePropertyGraphRestApplication instance");

        // Set before any pool exists, since addOPGApplicationGraph sizes new pools from it; an
        // absent key gives 3 instances per graph.
        POOL_SIZE = properties.getInt(OPG_POOL_SIZE_CONF, 3);
        logger.debug("Connection pool size set to: " + POOL_SIZE);

        this.initBackends(properties);

        // A configuration in which no backend marked default could be built is rejected with an
        // HTTP 500 response exception.
        if (this.defaultConnection == null) {
            logger.error("The default connection is not set");
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("The default connection is not set")
                    .build());
        }
    }

    @Override
    public RexsterApplicationGraph getApplicationGraph(String graphName) {
        // Requests that name no backend go to the default backend.
        return this.getApplicationGraph(this.defaultConnection, graphName);
    }

    public RexsterApplicationGraph getApplicationGraph(OraclePropertyGraphBackendConnection backend, String graphName) {
        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                = this.graphPooledConnections.get(backend);

        // The backend must already have a pool map; for an unknown graph name graphQueue is null
        // and the method returns null.
        LinkedBlockingQueue<RexsterApplicationGraph> graphQueue = graphsOfBackend.get(graphName);

        if (graphQueue != null) {
            try {
                logger.debug("Graph " + graphName + " requested from pool " + graphQueue + ". Current size is " + graphQueue.size());
                // Blocks until an instance is idle: with pool size 3 and all three instances lent,
                // a fourth caller waits for one to come back. The caller holds the instance until
                // it is returned to this queue.
                RexsterApplicationGraph rag = graphQueue.take();
                logger.debug("Graph " + rag + " with name " + graphName + " taken from pool " + graphQueue + ". Size is now " + graphQueue.size());
                // Each borrower starts with an emptied graph cache.
                rag.getGraph().clearCache();
                logger.debug("Cleared cache of graph " + rag + " with name " + graphName);
                return rag;
            } catch (InterruptedException ex) {
                logger.error(ex);
                // An interrupt while waiting becomes an HTTP 500 response exception.
                throw new WebApplicationException(
                        Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.toString()).build());
            }
        }

        return null;
    }

    @Override
    public Set<String> getGraphNames() {
        return this.getGraphNames(this.defaultConnection);
    }

    public Set<String> getGraphNames(final OraclePropertyGraphBackendConnection backendConnection) {
        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                = this.graphPooledConnections.get(backendConnection);

        // The key set of a ConcurrentHashMap is a live view, so graphs added or removed later show
        // up in the returned set.
        return graphsOfBackend.keySet();
    }

    @Override
    public void stop() {
        // Takes every instance from each graph pool and shuts down its unwrapped graph; this waits
        // until all instances of every graph are free.
        for (OraclePropertyGraphBackendConnection backend : this.graphPooledConnections.keySet()) {
            ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                    = this.graphPooledConnections.get(backend);

            for (LinkedBlockingQueue<RexsterApplicationGraph> queue : graphsOfBackend.values()) {
                // For a LinkedBlockingQueue, size plus remaining capacity equals its capacity:
                // with capacity 3, one idle and two lent instances give 1 + 2 = 3 takes, and the
                // last two wait for the lent ones.
                int instances = queue.size() + queue.remainingCapacity();
                for (int idx = 0; idx < instances; idx++) {
                    try {
                        RexsterApplicationGraph rag = queue.take();
                        Graph graph = rag.getGraph();
                        logger.info(String.format("Shutting down [%s] - [%s]", rag.getGraphName(), graph));
                        // An instance without a graph is still taken out of the queue but nothing
                        // is shut down for it.
                        if (graph != null) {
                            Graph shutdownGraph = rag.getUnwrappedGraph();
                            shutdownGraph.shutdown();
                        }
                    } catch (InterruptedException ex) {
                        logger.error(ex);
                        throw new WebApplicationException(
                                Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ex.toString()).build());
                    }
                }
            }
        }
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

        for (OraclePropertyGraphBackendConnection backend : this.graphPooledConnections.keySet()) {
            ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                    = this.graphPooledConnections.get(backend);

            // Emits one line per backend, giving the count of graph names in its pool map.
            sb.append(String.format("RexsterServerContext {configured graphs=%s}", graphsOfBackend.size())).append(
                    "\n");
        }

        return sb.toString();
    }

    private void initBackends(XMLConfiguration properties) {
        List<HierarchicalConfiguration> connections = properties.configurationsAt(OPG_BACKENDS_CONF);
        Iterator<HierarchicalConfiguration> it = connections.iterator();
        // Counts every backend entry, including ones that fail to load, so an unnamed third entry
        // is named Connection_3.
        int iBackend = 1;
        HierarchicalConfiguration connConfig;
        String connName;
        String opgBackendType;

        OraclePropertyGraphBackendConnection opgBackend;
        boolean isDefault;

        while (it.hasNext()) {
            opgBackend = null;

            connConfig = it.next();

            connName = connConfig.getString(OPG_CONN_NAME, "Connection_" + iBackend);
            opgBackendType = connConfig.getString(OPG_CONN_TYPE);

            try {
                isDefault = false;

                // isDefault is passed into the connection object, so once a default exists, a
                // later entry marked default is built as non-default.
                if ("true".equals(connConfig.getString(OPG_DEFAULT_CONN)) && (this.defaultConnection == null)) {
                    isDefault = true;
                }

                if (OPG_HBASE_BACKEND.equals(opgBackendType)) {
                    StringBuilder quorum = new StringBuilder();
                    String[] quorumArr = connConfig.getStringArray(OPG_HBASE_QUORUM);

                    for (int idx = 0; idx < quorumArr.length; idx++) {
                        if (idx > 0) {
                            quorum.append(',');
                        }
                        quorum.append(quorumArr[idx]);
                    }

                    opgBackend
                            = new HBaseBackendConnection(connName, quorum.toString(),
                                                         connConfig.getString(OPG_HBASE_CLIENTPORT), isDefault);
                } else if (OPG_RDBMS_BACKEND.equals(opgBackendType)) {
                    // A data source id takes precedence over JDBC URL, user and password.
                    if (connConfig.containsKey(OPG_RDBMS_DATASOURCEID)) {
                        opgBackend
                                = new OracleRDBMSBackendConnection(connName,
                                                                   connConfig.getString(OPG_RDBMS_DATASOURCEID),
                                                                   isDefault);
                    } else {
                        opgBackend
                                = new OracleRDBMSBackendConnection(connName, connConfig.getString(OPG_RDBMS_JDBCURL),
                                                                   connConfig.getString(OPG_RDBMS_USER),
                                                                   connConfig.getString(OPG_RDBMS_PASS), isDefault);
                    }
                } else if (OraclePropertyGraphRestApplication.OPG_NOSQL_BACKEND.equals(opgBackendType)) {
                    opgBackend
                            = new OracleNoSQLBackendConnection(connName, connConfig.getString(OPG_NOSQL_HOST),
                                                               connConfig.getString(OPG_NOSQL_PORT),
                                                               connConfig.getString(OPG_NOSQL_STORE), isDefault);
                } else {
                    // An unknown or missing backend-type is caught below like any other load
                    // failure, so the entry is skipped and the loop continues.
                    throw new IllegalArgumentException("Illegal backend-type");
                }

                if (isDefault) {
                    if (this.defaultConnection == null) {
                        this.defaultConnection = opgBackend;
                        logger.debug("Connection " + opgBackend.getName() + " set as default OraclePropertyGraph backend");
                    } else {
                        logger.warn("Connection " + opgBackend.getName()
                                                  + " configuration as default ignored. "
                                                  + "Backend " + this.defaultConnection.getName()
                                                  + " already set as default.");
                    }
                }

                // Registers the backend by name with an empty pool map; graphs are attached only
                // after the loop.
                this.addBackend(opgBackend);

                logger.info("Connection " + opgBackend.getName() + " loaded");
            } catch (RuntimeException ex) {
                logger.warn("Could not load backend properties for " + connName + ". Please check the XML configuration.");
                logger.warn(ex.getMessage());

                if (ex.getCause() != null) {
                    logger.warn(ex.getCause().getMessage());
                }
            }

            iBackend++;
        }

        // Without a valid default the graphs have no backend; the constructor refuses the
        // configuration.
        if (this.defaultConnection == null) {
            return;
        }
        // Every graph configured under graphs.graph is attached to the default backend only.
        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                                                = this.graphPooledConnections.get(this.defaultConnection);
        // then the graphs are read from rexster.xml
        GraphConfigurationContainer container;

        try {
            container
                    = new GraphConfigurationContainer(properties.configurationsAt("graphs.graph"));
            // Pools produced by GraphConfigurationContainer are stored under their graph names in
            // the default backend's map.
            graphsOfBackend.putAll(container.getApplicationGraphs());
        } catch (GraphConfigurationException gce) {
            // On a graph configuration error the default backend keeps an empty pool map and
            // startup continues.
            logger.error("Graph initialization failed. Check the graph configuration in rexster.xml.");
        }
    }

    public void addOPGTestApplicationGraph(String graphName, OraclePropertyGraphBackendConnection opgBackend) throws Exception {
        // Builds the pool if needed, then hands the instance taken by addOPGApplicationGraph back
        // through returnToPool.
        RexsterApplicationGraph rag = this.addOPGApplicationGraph(graphName, opgBackend);
        rag.returnToPool();
    }

    public RexsterApplicationGraph addOPGApplicationGraph(String graphName, OraclePropertyGraphBackendConnection opgBackend) throws Exception {

        // A backend seen for the first time gets an empty pool map here without being added to
        // backends; if it reports itself as default, it replaces the current default.
        if (!this.graphPooledConnections.containsKey(opgBackend)) {
            logger.info("Creating backend for graph " + graphName);
            ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> map
                    = new ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>>(5, 0.75f, 3);
            this.graphPooledConnections.put(opgBackend, map);
            if (opgBackend.isDefault()) {
                logger.info("Setting backend as default");
                this.defaultConnection = opgBackend;
            }
        }

        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                                                = this.graphPooledConnections.get(opgBackend);

        LinkedBlockingQueue<RexsterApplicationGraph> addedGraphPool = null;
        // An existing pool for the name is reused as is, and no new instances are created.
        if (graphsOfBackend.containsKey(graphName)) {
            addedGraphPool = graphsOfBackend.get(graphName);
        } else {
            // Capacity equals POOL_SIZE; LinkedBlockingQueue rejects a capacity below 1 with
            // IllegalArgumentException.
            addedGraphPool = new LinkedBlockingQueue<RexsterApplicationGraph>(POOL_SIZE);
            for (int idx = 0; idx < POOL_SIZE; idx++) {
                // Each pooled slot gets its own graph instance from the backend, so pool size 3
                // opens three instances of the graph.
                OraclePropertyGraphBase graph = opgBackend.getGraphInstance(graphName);

                // The instance is built with the queue it belongs to.
                RexsterApplicationGraph rag = new RexsterApplicationGraph(graphName, graph, addedGraphPool);
                HierarchicalConfiguration graphConfig = new HierarchicalConfiguration();

                //Adding default gremlin extension.
                graphConfig.setProperty("extensions.allows.allow", "tp:gremlin");

                List<?> extensionConfigs = graphConfig.getList("extensions.allows.allow");
                rag.loadAllowableExtensions(extensionConfigs);

                List<HierarchicalConfiguration> extensionConfigurations
                        = graphConfig.configurationsAt("extensions.extension");
                rag.loadExtensionsConfigurations(extensionConfigurations);

                // put cannot block here, since the loop adds POOL_SIZE entries to a new queue of
                // that capacity.
                addedGraphPool.put(rag);
            }

            graphsOfBackend.put(graphName, addedGraphPool);
        }

        logger.info("Graph " + graphName + " loaded into " + opgBackend.getName());

        // The caller receives one instance already taken from the pool and must return it; if all
        // instances are lent, this waits.
        return addedGraphPool.take();
    }

    public RexsterApplicationGraph removeOPGApplicationGraph(String graphName, OraclePropertyGraphBackendConnection opgBackend) throws IOException, Exception {
        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphsOfBackend
                                                = this.graphPooledConnections.get(opgBackend);

        // Removing the pool first stops new lookups of this name from reaching it, and
        // getApplicationGraph then returns null for it.
        LinkedBlockingQueue<RexsterApplicationGraph> queue = graphsOfBackend.remove(graphName);

        if (queue != null) {
            // Iteration sees only idle instances, so only those are shut down and have their
            // connections closed.
            for (RexsterApplicationGraph rag : queue) {
                OraclePropertyGraphBase opgb = rag.getGraph();

                this.disposeGraph(opgb);
            }

            // Waits if no instance is idle; the instance taken is returned to the caller after the
            // graph is dropped in the backend.
            RexsterApplicationGraph rag = queue.take();

            //Drop the graph in the backend
            opgBackend.dropGraph(graphName);
            logger.info("Graph " + graphName + " - " + rag + " dropped");

            return rag;
        }

        logger.info("Graph " + graphName + " - was not present");

        return null;
    }

    public OraclePropertyGraphBackendConnection getDefaultDatabaseConnection() {
        return defaultConnection;
    }

    public void setDefaultDatabaseConnection(OraclePropertyGraphBackendConnection defaultConnection) {
        this.defaultConnection = defaultConnection;
    }

    public Set<OraclePropertyGraphBackendConnection> getGraphPoolsFromBackEnds() {
        // Live key-set view of the pool map.
        return this.graphPooledConnections.keySet();
    }

    public Map<String, OraclePropertyGraphBackendConnection> getBackEnds() {
        return this.backends;
    }

    public void addBackend(OraclePropertyGraphBackendConnection opgBackend) {
        // A name already registered is overwritten by this backend in backends.
        this.backends.put(opgBackend.getName(), opgBackend);

        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> map
                = new ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>>(5, 0.75f, 3);

        logger.debug("graphPooledConnections contains backend as key: " + this.graphPooledConnections.containsKey(opgBackend));
        // Any pool map held under an equal backend key is replaced by an empty one; its instances
        // are not shut down here.
        this.graphPooledConnections.remove(opgBackend);
        this.graphPooledConnections.put(opgBackend, map);

        // A backend that reports itself as default becomes the default even when one is already
        // set.
        if (opgBackend.isDefault()) {
            this.setDefaultDatabaseConnection(opgBackend);
        }
    }

    public OraclePropertyGraphBackendConnection removeBackend(String backendName) throws InterruptedException {
        // backendName must be registered: otherwise opgBackend is null and the pool-map removal
        // throws NullPointerException.
        OraclePropertyGraphBackendConnection opgBackend = this.backends.remove(backendName);

        ConcurrentHashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>> graphPools
                = this.graphPooledConnections.remove(opgBackend);

        for (String graphName : graphPools.keySet()) {
            LinkedBlockingQueue<RexsterApplicationGraph> queue = graphPools.get(graphName);

            // Only idle instances are disposed; lent ones stay open.
            for (RexsterApplicationGraph rag : queue) {
                OraclePropertyGraphBase opgb = rag.getGraph();

                this.disposeGraph(opgb);
            }
        }

        // The default is cleared only when the removed backend reports itself as default.
        if (opgBackend.isDefault()) {
            this.setDefaultDatabaseConnection(null);
        }

        return opgBackend;
    }

    /**
     * Shuts the graph down before closing the backend-specific connection, since its commit needs
     * that connection; a close failure is logged.
     */
    private void disposeGraph(OraclePropertyGraphBase opgb) {

        opgb.shutdown();
        // HBase-backed graphs also close their HConnection and database-backed graphs dispose
        // their Oracle handle; other graph types are only shut down.
        if (opgb instanceof OraclePropertyGraph) {
            HConnection conn = ((OraclePropertyGraph) opgb).getHConnection();
            try {
                conn.close();
            } catch (IOException ex) {
                logger.error(null, ex);
            }
        } else if (opgb instanceof oracle.pg.rdbms.OraclePropertyGraph) {
            Oracle oracleDb = ((oracle.pg.rdbms.OraclePropertyGraph) opgb).getOracle();
            try {
                oracleDb.dispose();
            } catch (SQLException ex) {
                logger.error(null, ex);
            }
        }
    }

}

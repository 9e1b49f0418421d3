/*
 * Starts one HTTP server on a free localhost port for the whole class, drives the REST resources
 * for backends, CSV conversion and edge queries through a JAX-RS client, and calls the default
 * backend connection's graph methods directly. The helpers json, get and post read the body before
 * checking the status, so a failed assertion prints what the server answered. All tests share one
 * application instance, so backends and graphs persist between tests. A test that deletes or adds
 * a backend puts things back in a finally block. Every edge test calls edgeGraph first, because
 * JUnit fixes no test order.
 */
package com.tinkerpop.rexster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.hbase.HBaseTestCluster;
import oracle.pg.rexster.OraclePropertyGraphBackendConnection;

import org.apache.hadoop.conf.Configuration;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST jobs over HTTP on localhost, with the shipped rexster.xml (its default backend is the
 * in-memory key-value store), and the backend connection's graph jobs.
 */
public class RestJobsTest
{
  /**
   * Property lines for three vertices; vertex 1 has two lines, so there are four in all, and
   * vertex 3 has only a name.
   */
  private static final String OPV =
      "1,name,1,Alice,,\n" +
      "1,age,2,,31,\n" +
      "2,name,1,Bob,,\n" +
      "3,name,1,Carol,,\n";
  /**
   * Three edges: 10 and 11 carry weight (0.5, 0.8), and 12 carries since, whose value 2019 sits in
   * the string column; edgesByIds and edgesByTextQuery count on exactly this data.
   */
  private static final String OPE =
      "10,1,2,knows,weight,4,,0.5,\n" +
      "11,2,3,knows,weight,4,,0.8,\n" +
      "12,1,3,likes,since,1,2019,,\n";

  private static HttpServer ms_server;
  private static Client ms_client;
  private static WebTarget ms_root;
  private static boolean ms_bEdgeGraph;

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 lets the system choose a free port; the socket is closed at the end of the try so the
    // server can bind that port.
    int iPort;
    try (ServerSocket socket = new ServerSocket(0))
    {
      iPort = socket.getLocalPort();
    }
    // The returned server is what stopServer shuts down; ms_root below is built on the same port.
    ms_server = Application.start(iPort);
    // MultiPartFeature lets the client send the FormDataMultiPart bodies of the csv tests.
    ms_client = ClientBuilder.newClient().register(MultiPartFeature.class);
    ms_root = ms_client.target("http://localhost:" + iPort + "/");
  }

  @AfterClass
  public static void stopServer()
  {
    ms_client.close();
    ms_server.shutdownNow();
  }

  private static OraclePropertyGraphRestApplication app()
  {
    // The same application instance serves every request of every test, so changes made through it
    // or through HTTP stay visible to later tests.
    return OraclePropertyGraphRestApplication.getInstance();
  }

  /** The key-value backend of rexster.xml, the default one. */
  private static OraclePropertyGraphBackendConnection backend()
  {
    // "nosql" is the name of the shipped default backend, as listGetAndDefaultBackends asserts; it
    // is null for as long as a test has that backend deleted.
    return app().getBackEnds().get("nosql");
  }

  private static JSONObject json(Response response, int iStatus) throws Exception
  {
    // readEntity consumes the response, so the body is read once and reused both as the assertion
    // message and for parsing.
    String szBody = response.readEntity(String.class);
    assertEquals(szBody, iStatus, response.getStatus());
    // The body must be a JSON object even for error statuses such as 404, or the constructor
    // throws.
    return new JSONObject(szBody);
  }

  private static JSONObject get(String szPath) throws Exception
  {
    return json(ms_root.path(szPath).request().get(), 200);
  }

  private static JSONObject post(String szPath, Object body) throws Exception
  {
    return json(ms_root.path(szPath).request().post(Entity.json(body)), 200);
  }

  private static Map<String, Object> map(Object... keysAndValues)
  {
    // Arguments come in key and value pairs; for example map("ids", list) gives {ids=list}. An odd
    // count fails with an index error, and a non-String key fails the cast.
    Map<String, Object> map = new HashMap<String, Object>();
    for (int idx = 0; idx < keysAndValues.length; idx += 2)
      map.put((String) keysAndValues[idx], keysAndValues[idx + 1]);
    return map;
  }

  private static String csv(String szPath, FormDataMultiPart form)
  {
    // The form's media type carries the multipart boundary, so it is passed as the entity's type
    // instead of a fixed one.
    Response response = ms_root.path(szPath).request().post(Entity.entity(form, form.getMediaType()));
    String szBody = response.readEntity(String.class);
    assertEquals(szBody, 200, response.getStatus());
    return szBody;
  }

  private static String graphs(String szBackend) throws Exception
  {
    // Tests search this JSON text for a quoted name such as "\"restListed\"", so a longer graph
    // name containing it does not match.
    return get("backends/" + szBackend + "/graphs").getJSONArray("graphs").toString();
  }

  /** Opens a graph of the default backend through its connection and stores a vertex in it. */
  private static void storeGraph(String szName) throws Exception
  {
    OraclePropertyGraphBase opg = backend().getGraphInstance(szName);
    // The graph gets one vertex, committed before shutdown, so there is stored data and the graph
    // appears in the backend's listing.
    opg.addVertex(1L);
    opg.commit();
    opg.shutdown();
  }

  /** The graph "restEdges" of the default backend, loaded through the connection and pooled. */
  private static synchronized void edgeGraph() throws Exception
  {
    // The flag limits the load to the first call in the JVM, and the synchronized method keeps two
    // callers from loading at the same time.
    if (!ms_bEdgeGraph)
    {
      OraclePropertyGraphBase opg = backend().getGraphInstance("restEdges");
      backend().loadData(opg, new ByteArrayInputStream(OPV.getBytes(StandardCharsets.UTF_8)),
                         new ByteArrayInputStream(OPE.getBytes(StandardCharsets.UTF_8)), 2);
      opg.shutdown();
      ms_bEdgeGraph = true;
    }
    // the pool goes with its backend, which a test deletes and adds again
    if (!app().getGraphNames().contains("restEdges"))
    {
      app().addOPGTestApplicationGraph("restEdges", app().getDefaultDatabaseConnection());
    }
  }

  @Test
  public void listGetAndDefaultBackends() throws Exception
  {
    JSONArray backends = get("backends").getJSONArray("backends");
    // The shipped configuration has three backends, one of them named hbase with quorum localhost.
    assertEquals(3, backends.length());
    assertEquals("localhost", get("backends/hbase").getJSONObject("backend").getString("quorum"));
    JSONObject def = get("backends/default").getJSONObject("defaultBackend");
    assertEquals("nosql", def.getString("backendName"));
    assertEquals("OracleNoSQLBackendConnection", def.getString("backendType"));
    // An unknown backend name answers 404.
    json(ms_root.path("backends/none").request().get(), 404);
  }

  @Test
  public void addReplaceAndDeleteBackend() throws Exception
  {
    // The port is sent as a number and returned as the string "5001".
    JSONObject added = post("backends/extra", map("backendType", "OracleNoSQLBackendConnection",
        "host", "localhost", "port", 5001, "store", "extra"));
    assertEquals("5001", added.getJSONObject("backend").getString("port"));
    // A second POST to a name already in use answers 400 and does not replace the backend; PUT,
    // next, does replace it.
    assertEquals(400, ms_root.path("backends/extra").request()
        .post(Entity.json(map("backendType", "OracleNoSQLBackendConnection", "host", "localhost",
                              "port", "5001", "store", "extra"))).getStatus());

    JSONObject replaced = json(ms_root.path("backends/extra").request().put(Entity.json(
        map("backendType", "OracleRDBMSBackendConnection", "jdbcUrl", "jdbc:oracle:thin:@localhost:1521:orcl",
            "user", "extra", "password", "x"))), 200);
    // The replacement has a different backend type and its own settings; the GET below reads back
    // its user.
    assertEquals("OracleRDBMSBackendConnection", replaced.getJSONObject("backend").getString("backendType"));
    assertEquals("extra", get("backends/extra").getJSONObject("backend").getString("user"));

    // DELETE answers with the removed backend, and a GET afterwards finds nothing.
    assertEquals("extra", json(ms_root.path("backends/extra").request().delete(), 200)
        .getJSONObject("backend").getString("backendName"));
    json(ms_root.path("backends/extra").request().get(), 404);
  }

  @Test
  public void noDefaultBackendAfterItsDelete() throws Exception
  {
    // Deleting the default backend leaves no default, so backends/default answers 404 until a new
    // one is posted.
    json(ms_root.path("backends/nosql").request().delete(), 200);
    try
    {
      json(ms_root.path("backends/default").request().get(), 404);
      // a backend with a relational graph in its pool is deleted as the default, and a new
      // default can be posted after it
      post("backends/rdbmsDefault", map("backendType", "OracleRDBMSBackendConnection",
          "jdbcUrl", "jdbc:oracle:thin:@localhost:1521:orcl", "user", "scott", "password", "tiger",
          "isDefault", true));
      // A graph is put in the new default's pool before that backend is deleted, so the delete
      // runs with a pooled relational graph.
      app().addOPGTestApplicationGraph("restPooled", app().getDefaultDatabaseConnection());
      json(ms_root.path("backends/rdbmsDefault").request().delete(), 200);
      json(ms_root.path("backends/default").request().get(), 404);
    }
    finally
    {
      // The finally block restores "nosql" as the default, so backend() and the edge tests keep
      // working even when an assertion above fails.
      post("backends/nosql", map("backendType", "OracleNoSQLBackendConnection", "host", "localhost",
          "port", "5000", "store", "kvstore", "isDefault", true));
    }
    assertEquals("nosql", get("backends/default").getJSONObject("defaultBackend").getString("backendName"));
  }

  @Test
  public void backendWithoutTypeIsRefused()
  {
    // This goes through the raw response because the 400 body is plain text, not JSON.
    Response response = ms_root.path("backends/untyped").request()
        .post(Entity.json(map("host", "localhost", "port", "5000", "store", "kvstore")));
    assertEquals(400, response.getStatus());
    assertEquals("Illegal backendType", response.readEntity(String.class));
    // The refused backend is not registered under its name.
    assertFalse(app().getBackEnds().containsKey("untyped"));
  }

  @Test
  public void listGraphsOfBackends() throws Exception
  {
    storeGraph("restListed");
    assertTrue(graphs("nosql").contains("\"restListed\""));
    // "DEFAULT" in upper case resolves to the default backend, so it lists the same graph.
    assertTrue(graphs("DEFAULT").contains("\"restListed\""));
    get("backends/rdbms/graphs");
    // Listing graphs of an unknown backend answers 500, unlike the 404 for the backend itself.
    json(ms_root.path("backends/none/graphs").request().get(), 500);
  }

  @Test
  public void listGraphsOfHBaseBackend() throws Exception
  {
    Configuration conf = HBaseTestCluster.conf();
    // The graph is created in the test cluster and shut down so that it exists before the backend
    // is registered.
    HBaseTestCluster.graph("restHBase").shutdown();
    // The quorum and client port come from the cluster's configuration, so the backend points at
    // the running test cluster.
    post("backends/localHBase", map("backendType", "HBaseBackendConnection",
        "quorum", conf.get("hbase.zookeeper.quorum"), "port", conf.get("hbase.zookeeper.property.clientPort")));
    try
    {
      assertTrue(graphs("localHBase").contains("\"restHBase\""));
    }
    finally
    {
      // The backend is removed in finally so that the count of three in listGetAndDefaultBackends
      // still holds; close releases the response.
      ms_root.path("backends/localHBase").request().delete().close();
    }
  }

  @Test
  public void csvToOpv() throws Exception
  {
    FormDataMultiPart form = new FormDataMultiPart()
        .field("fileVertex", "id:long,name,age:int\n1,Alice,31\n2,Bob,27\n")
        .field("cboxVertexIDColName", "id");
    // The id column becomes the vertex id, and each other column becomes one property line per
    // row; for example, row 2 gives name Bob and age 27.
    assertEquals("1,name,1,Alice,,\n1,age,2,,31,\n2,name,1,Bob,,\n2,age,2,,27,\n", csv("csv/vertices", form));

    // mappings in place of a file's header row, and for a file without one
    String szMapped = "1,nm,1,Alice,,\n1,years,2,,31,\n";
    // The mappings rename the header's columns, and in the first call the file's header row
    // id,name,age is replaced by vid,nm,years. In the second call, selVertexHeader "No" makes the
    // first line data. Both give the same lines.
    assertEquals(szMapped, csv("csv/vertices", new FormDataMultiPart()
        .field("fileVertex", "id,name,age\n1,Alice,31\n").field("cboxVertexIDColName", "vid")
        .field("vertexColsMappings", "vid:long,nm,years:int")));
    assertEquals(szMapped, csv("csv/vertices", new FormDataMultiPart()
        .field("fileVertex", "1,Alice,31\n").field("cboxVertexIDColName", "vid")
        .field("selVertexHeader", "No").field("vertexColsMappings", "vid:long,nm,years:int")));
  }

  @Test
  public void csvWithoutHeaderNeedsMappings()
  {
    FormDataMultiPart form = new FormDataMultiPart()
        .field("fileVertex", "1,Alice,31\n").field("selVertexHeader", "No");
    // With no header row and no mappings there are no column names, and the request answers 400.
    assertEquals(400, ms_root.path("csv/vertices").request()
        .post(Entity.entity(form, form.getMediaType())).getStatus());
  }

  @Test
  public void csvToOpe() throws Exception
  {
    FormDataMultiPart form = new FormDataMultiPart()
        .field("fileEdge", "eid,src,dst,label,weight:double\n10,1,2,knows,0.5\n")
        .field("cboxEdgeIDColName", "eid").field("cboxEdgeSVIDColName", "src")
        .field("cboxEdgeDVIDColName", "dst").field("cboxEdgeLabelColName", "label");
    // The id, source, destination and label columns fill the edge fields, so only weight is left
    // as a property line.
    assertEquals("10,1,2,knows,weight,4,,0.5,\n", csv("csv/edges", form));
  }

  @Test
  public void edgesByIds() throws Exception
  {
    edgeGraph();
    // Results keep the order of the requested ids, and an id with no edge, here 99, gives a JSON
    // null in its place.
    JSONArray results = post("edges/restEdges/ids", map("ids", Arrays.asList(10, 12, 99)))
        .getJSONArray("results");
    assertEquals(3, results.length());
    assertEquals("knows", results.getJSONObject(0).getString("_label"));
    assertEquals(0.5, results.getJSONObject(0).getDouble("weight"), 0);
    // Result 1 is edge 12, whose since value comes back as the string "2019" because it was loaded
    // in the string column.
    assertEquals("2019", results.getJSONObject(1).getString("since"));
    assertTrue(results.isNull(2));
  }

  @Test
  public void edgesByTextQuery() throws Exception
  {
    edgeGraph();
    WebTarget query = ms_root.path("edges/restEdges/textquery");
    // Key and value together match only edge 12. A key alone matches edges 10 and 11, which have
    // weight. No parameters match all 3 edges. Each queryParam returns a new target, so query
    // itself stays bare.
    JSONObject byValue = json(query.queryParam("key", "since").queryParam("value", "2019").request().get(), 200);
    assertEquals(1, byValue.getInt("totalSize"));
    assertEquals(12, byValue.getJSONArray("results").getJSONObject(0).getInt("_id"));
    assertEquals(2, json(query.queryParam("key", "weight").request().get(), 200).getInt("totalSize"));
    assertEquals(3, json(query.request().get(), 200).getInt("totalSize"));
    // wildcards need a text index on the key
    assertEquals(400, query.queryParam("key", "since").queryParam("value", "20*")
        .queryParam("useWildCards", true).request().get().getStatus());
  }

  @Test
  public void edgePropertyNames() throws Exception
  {
    edgeGraph();
    String szNames = get("edges/restEdges/properties").getJSONArray("results").toString();
    assertTrue(szNames, szNames.contains("\"weight\"") && szNames.contains("\"since\""));
    // An unknown graph answers 404.
    json(ms_root.path("edges/noSuchGraph/properties").request().get(), 404);
  }

  @Test
  public void edgesProperties() throws Exception
  {
    edgeGraph();
    // Only the named property is asked for; result 1 is edge 11 with weight 0.8 and its _id.
    JSONArray results = post("edges/restEdges/properties",
        map("ids", Arrays.asList(10, 11), "propertyName", "weight")).getJSONArray("results");
    assertEquals(2, results.length());
    assertEquals(0.8, results.getJSONObject(1).getDouble("weight"), 0);
    assertEquals(11, results.getJSONObject(1).getInt("_id"));
  }

  @Test
  public void openGraphInstance() throws Exception
  {
    // A graph name not used before opens an empty graph of the key-value backend's class.
    OraclePropertyGraphBase opg = backend().getGraphInstance("restOpened");
    assertTrue(opg instanceof oracle.pg.nosql.OraclePropertyGraph);
    assertEquals(0, opg.countVertices());
    opg.shutdown();
  }

  @Test
  public void dropGraph() throws Exception
  {
    storeGraph("restDropped");
    assertTrue(graphs("nosql").contains("\"restDropped\""));
    // dropGraph removes the graph from the backend's listing.
    backend().dropGraph("restDropped");
    assertFalse(graphs("nosql").contains("\"restDropped\""));
  }

  @Test
  public void exportGraph() throws Exception
  {
    edgeGraph();
    OraclePropertyGraphBase opg = backend().getGraphInstance("restEdges");
    ByteArrayOutputStream opv = new ByteArrayOutputStream();
    ByteArrayOutputStream ope = new ByteArrayOutputStream();
    // Export writes the graph back as vertex and edge lines. Line order is not checked, only that
    // lines of the loaded data are present.
    backend().exportGraph(opg, opv, ope, 2);
    opg.shutdown();
    String szOpv = opv.toString("UTF-8");
    String szOpe = ope.toString("UTF-8");
    assertTrue(szOpv, szOpv.contains("1,name,1,Alice,,") && szOpv.contains("3,name,1,Carol,,"));
    assertTrue(szOpe, szOpe.contains("12,1,3,likes,since,1,2019,,"));
  }
}

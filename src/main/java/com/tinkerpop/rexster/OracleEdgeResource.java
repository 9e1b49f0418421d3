/*
 * Serves read-only edge queries over a named graph as JSON. Every endpoint follows one pattern. It
 * fetches the RexsterApplicationGraph by name, queries its OraclePropertyGraphBase and puts the
 * rows into a JSONArray. It then records results, totalSize and queryTime in the inherited
 * resultObject before serializing it. A JSONException is logged and turned into a 500 carrying a
 * generated error object. The finally block passes the graph, plus any edge iterable, to
 * closeIterCommitAndReturnToPool, so cleanup also runs on early returns and errors.
 */
package com.tinkerpop.rexster;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONMode;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONUtility;
import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.rexster.beans.ElementIdsAndProperty;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("edges/{graphname}")
public class OracleEdgeResource extends AbstractSubResource {

    private static Logger logger = Logger.getLogger(OracleEdgeResource.class);

    public OracleEdgeResource() {
        super(null);
    }

    public OracleEdgeResource(UriInfo ui,
                              HttpServletRequest req,
                              OraclePropertyGraphRestApplication ra) {
        super(ra);
        this.httpServletRequest = req;
        this.uriInfo = ui;
    }

    /**
     * Looks up edges for the ids in the request body using the default degree of parallelism. A
     * null edge returned for an id is kept as a JSON null rather than dropped, so totalSize counts
     * it.
     */
    @POST
    @Path("ids")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEdgesWithIds(@PathParam("graphname") String graphName,
                                    ElementIdsAndProperty json) {
        RexsterApplicationGraph rag = getRexsterApplicationGraph(graphName);
        // Declared outside the try so the finally block can hand whatever iterable was obtained to
        // cleanup. It stays null if getGraph or the lookup throws.
        Iterable<Edge> edges = null;
        try {
            OraclePropertyGraphBase opgb = rag.getGraph();
            JSONArray edgeArray = new JSONArray();
            edges = opgb.getEdgesByIds(json.getIds(), DEFAULT_DOP);
            for(Edge edge : edges) {
                Object obj = (edge == null) ? null :
                    GraphSONUtility.jsonFromElement(edge, null, GraphSONMode.NORMAL);
                edgeArray.put(obj);
            }
            // Results are added to resultObject only after every edge has been serialized, so a
            // JSONException part way through leaves no results key behind.
            resultObject.put("results", edgeArray);
            resultObject.put("totalSize", edgeArray.length());
            resultObject.put("queryTime", sh.stopWatch());
        } catch (JSONException ex) {
            logger.error(ex);
            JSONObject error = generateErrorObjectJsonFail(ex);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(error.toString())
                            .build());
        } finally {
            closeIterCommitAndReturnToPool(rag, edges);
        }
        return Response.ok(resultObject.toString()).build();
    }
    

    /**
     * Picks the query by which parameters are set. No key returns every edge, and a key without a
     * value returns edges that have that key. A key with a value matches exactly unless
     * useWildCards is true, which requires an index on that key for edges.
     */
    @GET
    @Path("textquery")
    @Produces(MediaType.APPLICATION_JSON)
    public Response textQuery(@PathParam("graphname") String graphName,
                                     @QueryParam("key") String key,
                                     @DefaultValue("") @QueryParam("value") String value,
                                     @QueryParam("useWildCards") boolean useWildCards) {
        RexsterApplicationGraph rag = getRexsterApplicationGraph(graphName);
        Iterable<Edge> edges = null;
        try {
            OraclePropertyGraphBase opgb = rag.getGraph();
            JSONArray edgeArray = new JSONArray();
            if (key == null || key.isEmpty()) {
                edges = opgb.getEdges();
            } else if (value == null || value.isEmpty()) {
                edges = opgb.getEdges(key);
            } else if (useWildCards) {
                Set<String> indexedKeys = opgb.getIndexedKeys(Edge.class);
                // The 400 is returned from inside the try, so the finally block still runs, with
                // edges still null.
                if (!indexedKeys.contains(key)) {
                    return Response.status(Response.Status.BAD_REQUEST)
                            .entity("No index found for edges for the key " + key)
                            .build();
                }
                edges = opgb.getEdges(key, value, true);
            } else {
                edges = opgb.getEdges(key, value, false);
            }
            for (Edge edge : edges) {
                Object obj = (edge == null) ? null :
                    GraphSONUtility.jsonFromElement(edge, null, GraphSONMode.NORMAL);
                edgeArray.put(obj);
            }
            resultObject.put("results", edgeArray);
            resultObject.put("totalSize", edgeArray.length());
            resultObject.put("queryTime", sh.stopWatch());
        } catch (JSONException ex) {
            logger.error(ex);
            JSONObject error = generateErrorObjectJsonFail(ex);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(error.toString())
                            .build());
        } finally {
            closeIterCommitAndReturnToPool(rag, edges);
        }
        return Response.ok(resultObject.toString()).build();
    }

    /**
     * Collects the distinct edge property names into a HashSet, so duplicates collapse and the
     * order in results is unspecified. The int returned by getEdgePropertyNames is passed back
     * unchanged as complete.
     */
    @GET
    @Path("properties")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEdgeProperties(@PathParam("graphname") String graphName) {
        RexsterApplicationGraph rag = getRexsterApplicationGraph(graphName);
        try {
            OraclePropertyGraphBase opgb = rag.getGraph();
            int complete;
            HashSet<String> properties = new HashSet<>();
            complete = opgb.getEdgePropertyNames(DEFAULT_DOP,0,properties);
            JSONArray edgeArray = new JSONArray(properties);
            resultObject.put("complete", complete);
            resultObject.put("results", edgeArray);
            resultObject.put("totalSize", edgeArray.length());
            resultObject.put("queryTime", sh.stopWatch());
        } catch (JSONException ex) {
            logger.error(ex);
            JSONObject error = generateErrorObjectJsonFail(ex);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(error.toString())
                            .build());
        } finally {
            // No iterable is held here, so only the graph is passed to cleanup.
            closeIterCommitAndReturnToPool(rag, null);
        }
        return Response.ok(resultObject.toString()).build();
    }

    /**
     * Reads one named property for each id in the body. Each non-null entry becomes an object
     * keyed by _id and by the requested property name, for example {"_id": 7, "weight": 0.5} for
     * property weight. Null entries stay as JSON nulls and count toward totalSize.
     */
    @POST
    @Path("properties")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEdgesProperties(@PathParam("graphname") String graphName,
                                    ElementIdsAndProperty json) {
        RexsterApplicationGraph rag = getRexsterApplicationGraph(graphName);
        try {
            OraclePropertyGraphBase opgb = rag.getGraph();
            Iterable<Map.Entry<Object, Object>>
                    ep = opgb.getElementsProperties(json.getIds(), json.getPropertyName(), DEFAULT_DOP, Edge.class);
            JSONArray edgePropertiesArray = new JSONArray();
            // The property name from the body serves both as the query argument and as the output
            // key of each object.
            for(Map.Entry<Object, Object> entry : ep) {
                JSONObject obj = new JSONObject();
                if(entry != null) {
                    obj.put("_id", entry.getKey());
                    obj.put(json.getPropertyName(), entry.getValue());
                    edgePropertiesArray.put(obj);
                } else {
                    // The cast is needed because a bare null would match several JSONArray.put
                    // overloads. It appends a null slot.
                    edgePropertiesArray.put((JSONObject)null);
                }

            }
            resultObject.put("results", edgePropertiesArray);
            resultObject.put("totalSize", edgePropertiesArray.length());
            resultObject.put("queryTime", sh.stopWatch());
        } catch (JSONException ex) {
            logger.error(ex);
            JSONObject error = generateErrorObjectJsonFail(ex);
            throw new WebApplicationException(
                    Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                            .entity(error.toString())
                            .build());
        } finally {
            closeIterCommitAndReturnToPool(rag, null);
        }
        return Response.ok(resultObject.toString()).build();
    }
}

/*
 * Exposes the application's backend registry under /backends as JSON: listing, reading, creating,
 * replacing and deleting named backend connections, and listing the graph names held in a
 * backend's database. Every handler reaches the registry through getRexsterApplication, so all of
 * them share its backend map and its default connection. Successful replies fill the inherited
 * resultObject with the payload followed by queryTime and upTime. Failures become a
 * WebApplicationException with a JSON body from generateErrorObject, except for several 400
 * replies that carry plain text. POST and PUT both go through upsertBackend and differ only in
 * whether the name must be absent or already present.
 */
package com.tinkerpop.rexster;

import com.tinkerpop.rexster.extension.HttpMethod;
import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import oracle.pg.rexster.HBaseBackendConnection;
import oracle.pg.rexster.OracleNoSQLBackendConnection;
import oracle.pg.rexster.OraclePropertyGraphBackendConnection;
import oracle.pg.rexster.OracleRDBMSBackendConnection;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST APIs for backend resources
 */
@Path("/backends")
@Produces({"application/json", "application/vnd.rexster-v1+json", "application/vnd.rexster-typed-v1+json"})
public class BackendsResource extends AbstractSubResource {

    private static final org.apache.log4j.Logger LOGGER = Logger.getLogger(BackendsResource.class);

    // Passes null to the superclass as the application; every handler here reaches the application
    // only through getRexsterApplication.
    public BackendsResource() {
        super(null);
    }

    public BackendsResource(OraclePropertyGraphRestApplication ra) {
        super(ra);
    }

    // Filled in by the container through @Context rather than by either constructor.
    @Context
    public ServletContext servletCtx;

    // Answers OPTIONS on the /backends root by advertising GET, the only method this root path
    // itself handles.
    @OPTIONS
    public Response optionsRexsterRoot() {
        return buildOptionsResponse(HttpMethod.GET.toString());
    }

    @Path("default")
    @GET
    public Response getDefaultBackend() {
        OraclePropertyGraphBackendConnection backend;
        // The 404 thrown below is not a JSONException, so it passes the catch untouched and
        // reaches the client exactly as built.
        try {
            backend = this.getRexsterApplication().getDefaultDatabaseConnection();
            if (backend == null) {
                // the default backend was deleted and no other has been made the default
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                        .entity(generateErrorObject("No default backend").toString()).build());
            }

            // Same key layout as every success reply here: the payload first, then queryTime from
            // sh.stopWatch(), then upTime.
            resultObject.put("defaultBackend", backend.toJSONObject());
            resultObject.put("queryTime", sh.stopWatch());
            resultObject.put("upTime", getTimeAlive());
            return Response.ok(resultObject.toString()).build();

        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }
    }

    @GET
    public Response getBackends() {
        try {
            final JSONArray jsonBackends = new JSONArray();
            
            // Adds one JSON object per element returned by getGraphPoolsFromBackEnds, in that
            // collection's iteration order; an empty collection gives an empty "backends" array
            // rather than an error.
            getRexsterApplication().getGraphPoolsFromBackEnds().forEach((backend) -> {
                jsonBackends.put(backend.toJSONObject());

            });
            
            resultObject.put("backends", jsonBackends);
            resultObject.put("queryTime", sh.stopWatch());
            resultObject.put("upTime", getTimeAlive());
            return Response.ok(resultObject.toString()).build();

        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }

    }

    @Path("{backendName}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getBackend(
            @PathParam("backendName") String backendName) {
        try {
            // Looks up the path segment in the backend map; a name that is not registered gives
            // 404 rather than an empty result.
            OraclePropertyGraphBackendConnection backend = getRexsterApplication()
                    .getBackEnds().get(backendName);
            if (backend == null) {
                JSONObject error = generateErrorObject("Backend [" + backendName + "] could not be found");
                throw new WebApplicationException(Response.status(
                        Response.Status.NOT_FOUND).entity(error.toString()).build());
            }
            resultObject.put("backend", backend.toJSONObject());
            resultObject.put("queryTime", sh.stopWatch());
            resultObject.put("upTime", getTimeAlive());
            return Response.ok(resultObject.toString()).build();

        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                     Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }
    }

    @Path("{backendName}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postBackend(
            @PathParam("backendName") String backendName, Map<String, Object> rawJson) {
        // POST only creates: replace=false makes upsertBackend reject a name that is already
        // registered.
        return upsertBackend(backendName, rawJson, false);
    }

    @Path("{backendName}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response putBackend(
            @PathParam("backendName") String backendName, Map<String, Object> rawJson) {
        // PUT only replaces: replace=true makes upsertBackend reject a name that is not yet
        // registered.
        return upsertBackend(backendName, rawJson, true);
    }

    // Builds a connection whose type is chosen by the "backendType" string, checks the name
    // against the registry according to replace, then registers it and returns its JSON.
    private Response upsertBackend(String backendName, Map<String, Object> rawJson, boolean replace) {
        OraclePropertyGraphBackendConnection opgBackend;
        boolean isDefault = false;
        // The flag is honoured only while no default exists, so this path cannot take the default
        // over from another backend; with a default already set, {"isDefault": true} still leaves
        // isDefault false.
        if (getRexsterApplication().getDefaultDatabaseConnection() == null) {
            // A missing "isDefault" flag counts as false
            if (Boolean.TRUE.equals(rawJson.get("isDefault"))) {
                // Only a JSON boolean true gets here; the string "true" arrives as a String, and
                // Boolean.TRUE.equals rejects it.
                isDefault = true;
            }
        }
        try {
            if ("HBaseBackendConnection".equals(rawJson.get("backendType"))) {
                // Objects.toString turns a numeric port such as 2181 into "2181" and a missing
                // port into null, so clients may send the port as a number or as a string.
                opgBackend = new HBaseBackendConnection(backendName, (String) rawJson.get("quorum"), Objects.toString(rawJson.get("port"), null), isDefault);

            } else if ("OracleRDBMSBackendConnection".equals(rawJson.get("backendType"))) {
                // A non-null dataSourceId selects the data-source constructor; jdbcUrl, user and
                // password are read only when it is absent.
                if (rawJson.get("dataSourceId") != null) {
                    opgBackend = new OracleRDBMSBackendConnection(backendName, (String) rawJson.get("dataSourceId"), isDefault);
                } else {
                    opgBackend = new OracleRDBMSBackendConnection(backendName, (String) rawJson.get("jdbcUrl"),
                            (String) rawJson.get("user"), (String) rawJson.get("password"), isDefault);
                }
            } else if ("OracleNoSQLBackendConnection".equals(rawJson.get("backendType"))) {
                opgBackend = new OracleNoSQLBackendConnection(backendName, (String) rawJson.get("host"),
                        Objects.toString(rawJson.get("port"), null), (String) rawJson.get("store"), isDefault);
            } else {
                // A missing or unknown backendType ends here with a plain-text 400, before any
                // name check is made.
                return Response.status(Response.Status.BAD_REQUEST).entity("Illegal backendType").build();
            }
            // Check if backend with specified name already exists
            if (replace) {
                // The existence check runs after the connection is constructed and uses the
                // connection's getName, not the path parameter itself.
                if (!getRexsterApplication().getBackEnds().containsKey(opgBackend.getName())) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("The specified backend does not exist").build();
                }
            } else {
                if (getRexsterApplication().getBackEnds().containsKey(opgBackend.getName())) {
                    return Response.status(Response.Status.BAD_REQUEST).entity("The specified backend already exists").build();
                }
            }

            // Add the backend (could be the default).
            getRexsterApplication().addBackend(opgBackend);

            // The reply echoes the JSON of the connection just registered.
            resultObject.put("backend", opgBackend.toJSONObject());
            resultObject.put("queryTime", sh.stopWatch());
            resultObject.put("upTime", getTimeAlive());
            return Response.ok(resultObject.toString()).build();

        } catch (JSONException ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }

    }

    @Path("{backendName}")
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteBackend(
            @PathParam("backendName") String backendName) {
        try {
            // Check if backend with specified name exists
            if (getRexsterApplication().getBackEnds().containsKey(backendName)) {
                // Serializes the connection that removeBackend returns, and an
                // InterruptedException from that call ends as a 500 through the catch below.
                OraclePropertyGraphBackendConnection opgBackend = getRexsterApplication().removeBackend(backendName);
                resultObject.put("backend", opgBackend.toJSONObject());
                resultObject.put("queryTime", sh.stopWatch());
                resultObject.put("upTime", getTimeAlive());
                return Response.ok(resultObject.toString()).build();
            } else {
                // A missing name gives 404 on GET but a plain-text 400 here.
                return Response.status(Response.Status.BAD_REQUEST).entity("The specified backend does not exist").build();
            }

        } catch (JSONException | InterruptedException ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }
    }

    @Path("{backendName}/graphs")
    @GET
    public Response getGraphsFromDB(@PathParam("backendName") String backendName) {
        OraclePropertyGraphBackendConnection defBackend;
        try {
            // An empty name, or "default" in any letter case, selects the default connection, so a
            // backend registered under a name such as "Default" cannot be listed through this
            // path.
            if (backendName == null || backendName.isEmpty() ||
                    backendName.equalsIgnoreCase("DEFAULT")) {
                defBackend = this.getRexsterApplication().getDefaultDatabaseConnection();
                if (defBackend == null) {
                    throw new IllegalArgumentException("Backend was not specified and a default is not configured.");
                }
                return getGraphsFromBackend(defBackend);
            } else {
                OraclePropertyGraphBackendConnection opgBackend = getRexsterApplication()
                        .getBackEnds().get(backendName);
                if (opgBackend == null) {
                    throw new IllegalArgumentException("The specified backend has not been configured.");
                }
                return getGraphsFromBackend(opgBackend);
            }
        } catch (IllegalArgumentException ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }
    }

    // Catches every Exception from the database call or from building the JSON and turns it into a
    // 500 whose JSON error carries the exception message.
    private Response getGraphsFromBackend(OraclePropertyGraphBackendConnection opgBackend) {
        try {
            Set<String> graphNames = opgBackend.getGraphsFromDB();
            // The array follows the set's iteration order, so this code does not fix the order of
            // graphs in the reply.
            JSONArray jsonArrayNames = new JSONArray(graphNames);
            resultObject.put("name", "Graphs from DB");
            resultObject.put("graphs", jsonArrayNames);
            resultObject.put("queryTime", sh.stopWatch());
            resultObject.put("upTime", getTimeAlive());
            return Response.ok(resultObject.toString()).build();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            JSONObject error = generateErrorObject(ex.getMessage());
            throw new WebApplicationException(Response.status(
                    Response.Status.INTERNAL_SERVER_ERROR).entity(
                            error.toString()).build());
        }
    }

}

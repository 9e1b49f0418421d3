package com.tinkerpop.rexster;

import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import java.io.IOException;
import java.net.URI;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.servlet.WebappContext;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the REST server: a servlet container on localhost at the port of -Doracle.pg.rexster.port
 * (default 8182) serving the backends, CSV and edge resources. The backends and graphs come from
 * ./rexster.xml in the working directory.
 */
public class Application {

  /** Starts the server on localhost at the given port; the caller stops it with shutdownNow. */
  public static HttpServer start(int iPort) throws IOException
  {
    ResourceConfig rc = new ResourceConfig(BackendsResource.class, OracleCSVResource.class,
        OracleEdgeResource.class, MultiPartFeature.class, JacksonFeature.class);
    // Registering MultiPartFeature and JacksonFeature lets the resources take multipart bodies,
    // and lets JSON bodies bind to types such as the Map<String, Object> that the backend upserts
    // take.
    HttpServer server =
        GrizzlyHttpServerFactory.createHttpServer(URI.create("http://localhost:" + iPort + "/"), false);
    WebappContext context = new WebappContext("rexster");
    context.addServlet("jersey", new ServletContainer(rc)).addMapping("/*");
    // deployed before the start, so that no request comes before the resources
    context.deploy(server);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception
  {
    // reads rexster.xml now, so that a configuration the application refuses stops the start
    OraclePropertyGraphRestApplication.getInstance();
    // This reads a JVM system property, not an environment variable; a value that is not an
    // integer also falls back to 8182.
    int iPort = Integer.getInteger("oracle.pg.rexster.port", 8182);
    start(iPort);
    System.out.println("REST server started on http://localhost:" + iPort + "/ (Ctrl-C stops it)");
    // A thread joining itself never returns, so main blocks until the process is stopped.
    Thread.currentThread().join();
  }
}

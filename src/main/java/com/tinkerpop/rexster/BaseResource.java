package com.tinkerpop.rexster;

import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;
import com.tinkerpop.rexster.util.StatisticsHelper;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Base of the REST resources: the application they serve, the request, the result object each
 * answer is built in and its timing. Takes the place of Rexster's class of this name, whose
 * application is Rexster's own. A resource built without an application (the no-argument
 * constructors the container uses) serves OraclePropertyGraphRestApplication.getInstance().
 */
public abstract class BaseResource
{
  protected final StatisticsHelper sh = new StatisticsHelper();

  protected JSONObject resultObject = new JSONObject();

  @Context
  protected HttpServletRequest httpServletRequest;

  @Context
  protected UriInfo uriInfo;

  private OraclePropertyGraphRestApplication m_app;

  public BaseResource(OraclePropertyGraphRestApplication app)
  {
    m_app = app;
    // starts the clock that the answers report as their query time
    sh.stopWatch();
  }

  protected OraclePropertyGraphRestApplication getRexsterApplication()
  {
    // The application is looked up on first use rather than in the constructor, and is then kept.
    if (m_app == null)
    {
      m_app = OraclePropertyGraphRestApplication.getInstance();
    }
    return m_app;
  }

  public JSONObject generateErrorObject(String szMessage)
  {
    return generateErrorObject(szMessage, null);
  }

  public JSONObject generateErrorObjectJsonFail(Throwable t)
  {
    return generateErrorObject("An error occurred while generating the response object", t);
  }

  private JSONObject generateErrorObject(String szMessage, Throwable t)
  {
    JSONObject error = new JSONObject();
    try
    {
      error.put("message", szMessage);
      // Only an error with a cause gets the "error" key.
      if (t != null)
      {
        error.put("error", t.getMessage());
      }
    }
    catch (JSONException ex)
    {
      // keys and values are plain strings, which JSONObject always takes
    }
    return error;
  }

  /** The time since the application started, as days[hours:minutes:seconds]. */
  protected String getTimeAlive()
  {
    // Whole seconds since start; e.g. 90061 seconds gives 1[01:01:01]. Days are neither padded nor
    // capped.
    long lSeconds = (System.currentTimeMillis() - getRexsterApplication().getStartTime()) / 1000;
    return String.format("%d[%02d:%02d:%02d]", lSeconds / 86400, lSeconds / 3600 % 24,
                         lSeconds / 60 % 60, lSeconds % 60);
  }

  /** The answer to a CORS preflight request: the methods given, and any header asked for. */
  protected Response buildOptionsResponse(String... methods)
  {
    // With no Access-Control-Request-Headers, every header is allowed ("*"); otherwise the
    // requested list is echoed back.
    String szHeaders = httpServletRequest.getHeader("Access-Control-Request-Headers");
    // OPTIONS is always listed first; the max age of 1728000 seconds is 20 days.
    return Response.ok()
        .header("Access-Control-Allow-Methods", "OPTIONS," + String.join(",", methods))
        .header("Access-Control-Allow-Headers", szHeaders == null ? "*" : szHeaders)
        .header("Access-Control-Max-Age", "1728000")
        .build();
  }
}

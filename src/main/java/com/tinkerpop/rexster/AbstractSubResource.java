package com.tinkerpop.rexster;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Base of the resources that work on a graph of the default backend: they borrow a pooled
 * instance and give it back. Takes the place of Rexster's class of this name.
 */
public abstract class AbstractSubResource extends BaseResource
{
  /** The degree of parallelism of the graph reads, from -Doracle.pg.rexster.dop (default 4). */
  protected static final int DEFAULT_DOP = Integer.getInteger("oracle.pg.rexster.dop", 4);

  /**
   * A null application is allowed; BaseResource then falls back to
   * OraclePropertyGraphRestApplication.getInstance() on first use.
   */
  protected AbstractSubResource(OraclePropertyGraphRestApplication app)
  {
    super(app);
  }

  /**
   * Takes an instance of the named graph of the default backend from its pool; the caller must
   * give it back with closeIterCommitAndReturnToPool. An unknown graph is answered with 404.
   */
  public RexsterApplicationGraph getRexsterApplicationGraph(String szGraphName)
  {
    RexsterApplicationGraph rag = getRexsterApplication().getApplicationGraph(szGraphName);
    if (rag == null)
    {
      // Answers 404 with a JSON body that holds the message.
      throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
          .entity(generateErrorObject("Graph [" + szGraphName + "] could not be found").toString())
          .build());
    }
    return rag;
  }

  /** Closes the iterable if it can be closed, commits and gives the graph back; both may be null. */
  protected void closeIterCommitAndReturnToPool(RexsterApplicationGraph rag, Iterable<?> iterable)
  {
    // instanceof is false for null, so a null iterable is skipped.
    if (iterable instanceof CloseableIterable)
    {
      ((CloseableIterable<?>) iterable).close();
    }
    if (rag != null)
    {
      // The finally hands the instance back even when the commit throws, so a failed commit never
      // shrinks the pool.
      try
      {
        rag.getGraph().commit();
      }
      finally
      {
        rag.returnToPool();
      }
    }
  }
}

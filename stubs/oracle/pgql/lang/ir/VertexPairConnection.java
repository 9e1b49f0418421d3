/*
 * Stand-in for the PGQL parser library (not used here): the common base of edges and paths, a
 * named connection from a source vertex to a destination vertex.
 */
package oracle.pgql.lang.ir;

public abstract class VertexPairConnection extends QueryVariable
{
  protected final QueryVertex m_src;
  protected final QueryVertex m_dst;

  protected VertexPairConnection(QueryVertex src, QueryVertex dst, String name, boolean anonymous)
  {
    super(name, anonymous);
    m_src = src;
    m_dst = dst;
  }

  public QueryVertex getSrc()
  {
    return m_src;
  }

  public QueryVertex getDst()
  {
    return m_dst;
  }
}

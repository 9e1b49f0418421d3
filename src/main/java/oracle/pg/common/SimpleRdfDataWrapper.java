/*
 * Holds one string and gives it value semantics: serialize and toString return the string, and
 * equals compares it between instances of exactly the same class. hashCode follows the same
 * string, so the two agree in hash-based collections.
 */
package oracle.pg.common;

public class SimpleRdfDataWrapper
{
	//
  // a simple wrapper basically, equals is to serialize,
  //
  protected String m_obj = null;

  static SimpleLog ms_log = SimpleLog.getLog(SimpleRdfDataWrapper.class);
  /**
   * Evaluated once at class load, so later changes to the debug setting do not affect this guard.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();


  private SimpleRdfDataWrapper( String s )
  {
    m_obj = s;
  }

  public static SimpleRdfDataWrapper getInstance( String s )
  {
    return new SimpleRdfDataWrapper(s);
  }

  public String serialize()
  {
    return (m_obj);
  }

  @Override
  public boolean equals(Object o)
  {
    ms_log.debug("equals: starts");
    if ( o == null )
    {
      ms_log.debug( "equals: object to compare is null, return false");
      return (false);
    }

    if ( this == o )
    {
      ms_log.debug( "equals: object is the same, return true");
      return (true);
    }

    // The exact class test means a subclass instance never equals a base instance, which keeps
    // equals symmetric.
    if( getClass() != o.getClass() )
    {
      if (ms_bDebug)
        ms_log.debug( "equals: object class are different, o class is ", o.getClass().getName() );
      return (false);
    }

    // hashCode is derived from the same string, so equal wrappers land in the same hash bucket.
    if ( this.serialize() != null && ((SimpleRdfDataWrapper)o).serialize() != null && this.serialize().equals(((SimpleRdfDataWrapper)o).serialize()))
    {
      return (true);
    }
    else if ( this.serialize() == null && ((SimpleRdfDataWrapper)o).serialize() == null)
    {
      return (true);
    }

    return (false);
  }

  @Override
  public int hashCode()
  {
    String s = this.serialize();
    return (s == null ? 0 : s.hashCode());
  }

  @Override
  public String toString()
  {
    return ( m_obj );
  }

}

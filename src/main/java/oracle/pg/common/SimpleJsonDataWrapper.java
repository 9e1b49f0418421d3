package oracle.pg.common;

/**
 * Wraps a JSON string without parsing it. Equality compares the raw text, so the same JSON with
 * different spacing is unequal.
 */
public class SimpleJsonDataWrapper  
{
	protected String m_obj = null;
	private static boolean ms_bDebug = false;
	static SimpleLog ms_log = SimpleLog.getLog(SimpleJsonDataWrapper.class);
	
	static {
		ms_bDebug = ms_log.isDebugEnabled();
	}
	
	private SimpleJsonDataWrapper (String s)
	{
		  m_obj = s;
	}

	static public SimpleJsonDataWrapper getInstance (String s)
	{
		  return new SimpleJsonDataWrapper(s);
	}
	
	public String serialize()
	{
	  return m_obj;
	}

	/**
	 * Two wrappers are equal when both hold null or both hold the same string. hashCode is derived
	 * from the same string, so equal wrappers have the same hash code.
	 */
	public boolean equals(Object o) 
	{
	    ms_log.debug("equals: starts");

	    if (o == null) {
	      // this is the not null object...
	      ms_log.debug("equals: object to compare is null, return false");

	      return false;
	     }
   
	    if ( this == o )
	    {
	    	ms_log.debug("equals: object is the same, return true");
	    	return true;
	    }
	    
	    if (getClass() != o.getClass()) {
		    if (ms_bDebug) ms_log.debug("equals: object class are different, o class is ", o.getClass().getName());
		     
		    return false;
	    }
	    
	    if ( this.serialize() != null && ((SimpleJsonDataWrapper) o).serialize() != null && 
	         this.serialize().equals(((SimpleJsonDataWrapper) o).serialize())  )
	    {
	    	return true;
	    }
	    else if ( this.serialize() == null && ((SimpleJsonDataWrapper) o).serialize() == null )
	    {
	       return true;
	    }
	    else
	    {
	       return false;
	    }
  	
	}

	public int hashCode()
	{
		return m_obj == null ? 0 : m_obj.hashCode();
	}

	public String toString()
	{
		return m_obj;
	}
}

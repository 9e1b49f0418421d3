/*
 * HBase-layer exception type for property graph errors; each of the four constructors passes its
 * message and cause straight to the matching constructor of the common
 * OraclePropertyGraphException.
 */
package oracle.pg.hbase;

/**
 * Base exception for OraclePropertyGraphXXX ...
 */
public class OraclePropertyGraphException extends oracle.pg.common.OraclePropertyGraphException
{
  public OraclePropertyGraphException()
  {}

  public OraclePropertyGraphException( String message )
  {
    super( message );
  }

  public OraclePropertyGraphException( String message,
                                       Throwable cause  )
  {
    super( message, cause );
  }

  public OraclePropertyGraphException( Throwable cause )
  {
    super( cause );
  }

}

/*
 * Unchecked exception for property graph failures, so callers need not declare it; the four
 * constructors mirror RuntimeException's and pass message and cause straight to it.
 */
package oracle.pg.common;

public class OraclePropertyGraphException extends RuntimeException
{
    private static final long serialVersionUID = 5743716792907798308L;

    public OraclePropertyGraphException()
    {

    } // OraclePropertyGraphException()

    public OraclePropertyGraphException(String message)
    {
        super(message);
    } // OraclePropertyGraphException(String message)
    
    public OraclePropertyGraphException(String message, Throwable cause)
    {
        super(message, cause);
    } // OraclePropertyGraphException(String message, Throwable cause)

    public OraclePropertyGraphException(Throwable cause)
    {
        super(cause);
    } // OraclePropertyGraphException(Throwable cause)

} // class OraclePropertyGraphException

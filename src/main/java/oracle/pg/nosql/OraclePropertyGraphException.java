/*
 * Exception type for this package's property graph code; each of the four constructors passes its
 * message, cause or both unchanged to the common base exception.
 */
package oracle.pg.nosql;

/**
 * Wrapper exception class for all OraclePropertyGraph-related exceptions.
 */
public class OraclePropertyGraphException extends oracle.pg.common.OraclePropertyGraphException {

    public OraclePropertyGraphException() {
        super();
    }

    public OraclePropertyGraphException(final String message) {
        super(message);
    }

    public OraclePropertyGraphException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public OraclePropertyGraphException(final Throwable throwable) {
        super(throwable);
    }
}

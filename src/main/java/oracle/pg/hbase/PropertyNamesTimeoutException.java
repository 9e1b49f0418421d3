/*
 * Unchecked exception about property names timing out, with the four standard RuntimeException
 * constructors.
 */
package oracle.pg.hbase;

@SuppressWarnings("serial")
public class PropertyNamesTimeoutException extends RuntimeException {
 public PropertyNamesTimeoutException() {
 }

 public PropertyNamesTimeoutException(String message) {
  super(message);
 }

 public PropertyNamesTimeoutException(String message, Throwable cause) {
  super(message, cause);
 }

 public PropertyNamesTimeoutException(Throwable cause) {
  super(cause);
 }

}

/*
 * Stand-in for the in-memory analytics engine client (not available here): the property types of a
 * graph configuration.
 */
package oracle.pgx.common.types;

public enum PropertyType
{
  INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, DATE, TIMESTAMP, TIMESTAMP_WITH_TIMEZONE
}

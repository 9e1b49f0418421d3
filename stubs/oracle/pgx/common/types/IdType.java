/*
 * Stand-in for the in-memory analytics engine client (not available here): the types of vertex
 * and edge ids.
 */
package oracle.pgx.common.types;

public enum IdType
{
  INTEGER, LONG, STRING
}

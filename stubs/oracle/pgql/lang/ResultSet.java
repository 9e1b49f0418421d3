/*
 * Stand-in for the PGQL parser library (not used here): the result-set interface of its API,
 * with the cursor moves and typed getters that the graph's PGQL result set implements.
 */
package oracle.pgql.lang;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Rows of a PGQL query. Elements are addressed by 1-based index or by column name.
 */
public interface ResultSet
{
  void close() throws PgqlException;

  boolean next() throws PgqlException;

  boolean previous() throws PgqlException;

  boolean first() throws PgqlException;

  boolean last() throws PgqlException;

  void beforeFirst() throws PgqlException;

  void afterLast() throws PgqlException;

  boolean absolute(long row) throws PgqlException;

  boolean relative(long rows) throws PgqlException;

  Object getObject(int elementIdx) throws PgqlException;

  Object getObject(String elementName) throws PgqlException;

  String getString(int elementIdx) throws PgqlException;

  String getString(String elementName) throws PgqlException;

  Integer getInteger(int elementIdx) throws PgqlException;

  Integer getInteger(String elementName) throws PgqlException;

  Long getLong(int elementIdx) throws PgqlException;

  Long getLong(String elementName) throws PgqlException;

  Float getFloat(int elementIdx) throws PgqlException;

  Float getFloat(String elementName) throws PgqlException;

  Double getDouble(int elementIdx) throws PgqlException;

  Double getDouble(String elementName) throws PgqlException;

  Boolean getBoolean(int elementIdx) throws PgqlException;

  Boolean getBoolean(String elementName) throws PgqlException;

  Set<String> getVertexLabels(int elementIdx) throws PgqlException;

  Set<String> getVertexLabels(String elementName) throws PgqlException;

  LocalDate getDate(int elementIdx) throws PgqlException;

  LocalDate getDate(String elementName) throws PgqlException;

  LocalTime getTime(int elementIdx) throws PgqlException;

  LocalTime getTime(String elementName) throws PgqlException;

  LocalDateTime getTimestamp(int elementIdx) throws PgqlException;

  LocalDateTime getTimestamp(String elementName) throws PgqlException;

  OffsetTime getTimeWithTimezone(int elementIdx) throws PgqlException;

  OffsetTime getTimeWithTimezone(String elementName) throws PgqlException;

  OffsetDateTime getTimestampWithTimezone(int elementIdx) throws PgqlException;

  OffsetDateTime getTimestampWithTimezone(String elementName) throws PgqlException;

  Date getLegacyDate(int elementIdx) throws PgqlException;

  Date getLegacyDate(String elementName) throws PgqlException;

  <T> List<T> getList(int elementIdx) throws PgqlException;

  <T> List<T> getList(String elementName) throws PgqlException;
}

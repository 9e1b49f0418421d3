/*
 * Wraps one JDBC result set and its statement as a PGQL result set with two mutually exclusive
 * ways to read it. One is an Iterable of OraclePgqlResult rows from getResults(). The other is
 * cursor moves such as next(), first() and absolute() made directly on the JDBC result set. The
 * flags itrUsed and rsUsed record which way was taken first and make the other one throw. Value
 * getters do not move the cursor: each call rebuilds the element at the current row through
 * OraclePropertyGraph.getPgqlResultElement, and name-based getters first resolve the name to a
 * 1-based index. close() releases the result set and statement, then deregisters id with ope.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pgql.lang.PgqlException;

/**
 * Class capturing the PGQL ResultSet object in a traversable form. It also holds a reference to the
 * column descriptors of the underlying ResultSet. Note that once the Iterable has been retrieved
 * using getResults(), method "rs-like" accessors such as next(), first() last() etc cannot be used
 * any more. Similarly, once such an accessor has been used, getResults() cannot be used to get an
 * Iterable.
 * 
 */
public class OraclePgqlResultSetImpl implements OraclePgqlResultSet {

  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultSetImpl.class);

  private ResultSet rs;
  private Statement stmt;
  /**
   * The order of this array fixes the 1-based positions used by every index getter and by
   * getIdxForElemName.
   */
  private OraclePgqlColumnDescriptor[] colDesc;
  private OraclePropertyGraph opg;

  /**
   * Not applied to rs here; it is only handed on to the iterator that getResults() builds.
   */
  private int fetchSize;
  private QueryContext ctx;

  /**
   * ope and id serve only close(), which deregisters id with ope.
   */
  private final OraclePgqlExecution ope;

  private final long id;

  /**
   * Set by the first call of either access mode and never reset, so the choice lasts for the life
   * of this object.
   */
  private boolean itrUsed = false;
  private boolean rsUsed = false;

  private static final String COLUMN_NOT_FOUND = "Column name not found";
  private static final String FEATURE_NOT_IMPLEMENTED = "Feature not implemented";

  private static final String ITERABLE_ALREADY_USED =
      "oracle.pg.rdbms.OraclePgqlResultIterable-based access already used";

  private static final String RESULT_SET_ALREADY_USED =
      "oracle.pgql.lang.ResultSet-based access already used";

  /**
   * Constructor for a PGQL ResultSet Construction. It takes the following inputs:
   * @param rs underlying jdbc resultset.
   * @param stmt underlying jdbc statement.
   * @param colDesc an array of column descriptors.
   * @param opg reference to OraclePropertyGraph object.
   * @param fetchSize defining the fetch size to be used to the underlying jdbc Resultset fetching
   * data from the server.
   * @param ctx reference to the QueryContext object.
   * @param ope reference to the OraclePgqlExecution object.
   * @param id the unique ID assigned to this result set.
   */

  OraclePgqlResultSetImpl(ResultSet rs,
                          Statement stmt,
                          OraclePgqlColumnDescriptor[] colDesc,
                          OraclePropertyGraph opg,
                          int fetchSize,
                          QueryContext ctx,
                          OraclePgqlExecution ope,
                          long id) {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Constructing a new OraclePgqlResultSet id=[" + id + "]");
    }

    this.rs = rs;
    this.stmt = stmt;
    this.colDesc = colDesc;
    this.opg = opg;

    this.fetchSize = fetchSize;
    this.ctx = ctx;
    this.ope = ope;
    this.id = id;

    itrUsed = false;
    rsUsed = false;
  }

  @Override
  public Iterable<OraclePgqlResult> getResults()
    throws SQLException {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning a new OraclePgqlResultIterable");
    }

    checkAndSetForItr();
    // Each call builds a new iterable over the same rs, so a later one continues from wherever the
    // cursor already stands.
    return new OraclePgqlResultIterable(rs, colDesc, opg, fetchSize, ctx);

  }

  /**
   * Method to get the PGQL ResultSetMetaData object associated with this OraclePgqlResultSet.
   * @return a reference to OraclePgqlResultSetMetaData associated with this OraclePgqlResultSet.
   */
  @Override
  public OraclePgqlResultSetMetaData getMetaData() {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning a new OraclePgqlResultSetMetaDataImpl");
    }

    // Each call returns a new metadata object that shares this object's descriptor array.
    return new OraclePgqlResultSetMetaDataImpl(colDesc);
  }

  @Override
  public void close()
    throws PgqlException {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("close() called ... closing the underlying result set and stmt");
      ms_log.debug("Calling OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt");
    }

    OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(this.rs, this.stmt);

    this.ope.deregisterResultSet(this.id);

  }

  private void checkAndSetForRs()
    throws PgqlException {

    // The flag is set before the check, so a call that throws still marks cursor access as used,
    // and from then on getResults() fails as well.
    rsUsed = true;
    if (itrUsed)
      throw new PgqlException(OraclePgqlResultSetImpl.ITERABLE_ALREADY_USED);

  }

  private void checkAndSetForItr()
    throws SQLException {

    // Mirror of checkAndSetForRs, but it reports the clash as SQLException because getResults() is
    // declared to throw that type.
    itrUsed = true;
    if (rsUsed)
      throw new SQLException(OraclePgqlResultSetImpl.RESULT_SET_ALREADY_USED);

  }

  private OraclePgqlResultElement getPgqlResultElement(int elementIdx)
    throws PgqlException {

    try {
      // Reads the element for this column at the cursor's current row. Any failure is wrapped in
      // PgqlException, including an index outside 1..colDesc.length, since the array access
      // happens inside the try.
      return OraclePropertyGraph.getPgqlResultElement(this.rs, this.colDesc[elementIdx - 1],
          this.opg, this.ctx);

    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  private int getIdxForElemName(String elementName)
    throws PgqlException {

    // Linear, case-sensitive search that returns the first match as a 1-based index. With columns
    // [a, b, a], the name a gives 1 and b gives 2; an unknown name throws COLUMN_NOT_FOUND.
    for (int i = 0; i < this.colDesc.length; i++) {
      if (this.colDesc[i].getColName().equals(elementName)) {
        return i + 1;
      }
    }
    throw new PgqlException(COLUMN_NOT_FOUND);
  }

  @Override
  public int getValueType(int elementIdx)
    throws PgqlException {
    // Rebuilds the element at the current row instead of reading the descriptors, and marks
    // neither access mode as used.
    OraclePgqlResultElement opre = getPgqlResultElement(elementIdx);
    return opre.getValueType();
  }

  @Override
  public int getValueType(String elementName)
    throws PgqlException {
    return getValueType(getIdxForElemName(elementName));
  }

  @Override
  public boolean next()
    throws PgqlException {

    // Locks this object into cursor access before touching rs; driver errors are wrapped in
    // PgqlException, as in every cursor move below.
    checkAndSetForRs();

    try {
      return rs.next();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean previous()
    throws PgqlException {

    checkAndSetForRs();

    try {
      return rs.previous();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public void beforeFirst()
    throws PgqlException {

    checkAndSetForRs();

    try {
      rs.beforeFirst();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public void afterLast()
    throws PgqlException {

    checkAndSetForRs();

    try {
      rs.afterLast();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean first()
    throws PgqlException {

    checkAndSetForRs();

    try {
      return rs.first();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean last()
    throws PgqlException {

    checkAndSetForRs();

    try {
      return rs.last();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean absolute(long row)
    throws PgqlException {

    checkAndSetForRs();

    try {
      // The long row number is narrowed to int for JDBC, so a value outside the int range wraps
      // before it reaches the driver.
      return rs.absolute((int) row);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean relative(long rows)
    throws PgqlException {

    checkAndSetForRs();

    try {
      // Same int narrowing as absolute().
      return rs.relative((int) rows);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Object getObject(int elementIdx)
    throws PgqlException {
    Object o = null;
    try {
      // A PgqlException from getPgqlResultElement is caught here and wrapped again, so callers
      // find the real cause two levels down.
      OraclePgqlResultElement opre = getPgqlResultElement(elementIdx);
      o = opre.getContents();
      return o;
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Object getObject(String elementName)
    throws PgqlException {
    // Name-based getters resolve the name first, so an unknown name fails with COLUMN_NOT_FOUND
    // before any value is read.
    return getObject(getIdxForElemName(elementName));
  }

  @Override
  public String getString(int elementIdx)
    throws PgqlException {
    try {
      // A value of another Java type surfaces as a ClassCastException wrapped in PgqlException; a
      // null value comes back as null.
      return (String) getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public String getString(String elementName)
    throws PgqlException {
    return getString(getIdxForElemName(elementName));
  }

  @Override
  public Integer getInteger(int elementIdx)
    throws PgqlException {
    try {
      // Plain cast with no numeric conversion, so any value that is not an Integer fails instead
      // of being converted.
      return (Integer) getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Integer getInteger(String elementName)
    throws PgqlException {
    return getInteger(getIdxForElemName(elementName));
  }

  @Override
  public Long getLong(int elementIdx)
    throws PgqlException {
    try {
      return (Long) getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Long getLong(String elementName)
    throws PgqlException {
    return getLong(getIdxForElemName(elementName));
  }

  @Override
  public Float getFloat(int elementIdx)
    throws PgqlException {
    try {
      return (Float) getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Float getFloat(String elementName)
    throws PgqlException {
    return getFloat(getIdxForElemName(elementName));
  }

  @Override
  public Double getDouble(int elementIdx)
    throws PgqlException {
    try {
      return (Double) getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Double getDouble(String elementName)
    throws PgqlException {
    return getDouble(getIdxForElemName(elementName));
  }

  @Override
  public Boolean getBoolean(int elementIdx)
    throws PgqlException {
    try {
      return (Boolean) getObject(elementIdx);
    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public Boolean getBoolean(String elementName)
    throws PgqlException {
    return getBoolean(getIdxForElemName(elementName));
  }

  @Override
  public Set<String> getVertexLabels(int elementIdx)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public Set<String> getVertexLabels(String elementName)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public LocalDate getDate(int elementIdx)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);

  }

  @Override
  public LocalDate getDate(String elementName)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public LocalTime getTime(int elementIdx)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public LocalTime getTime(String elementName)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public LocalDateTime getTimestamp(int elementIdx)
    throws PgqlException {
    try {

      // Expects the element to hold a java.sql.Timestamp; null stays null, and toLocalDateTime
      // keeps the wall-clock fields without any zone.
      Timestamp ts = (Timestamp) getObject(elementIdx);
      if (ts == null) {
        return null;
      }
      return ts.toLocalDateTime();

    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public LocalDateTime getTimestamp(String elementName)
    throws PgqlException {
    return getTimestamp(getIdxForElemName(elementName));
  }

  @Override
  public OffsetTime getTimeWithTimezone(int elementIdx)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);

  }

  @Override
  public OffsetTime getTimeWithTimezone(String elementName)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);

  }

  @Override
  public OffsetDateTime getTimestampWithTimezone(int elementIdx)
    throws PgqlException {
    try {

      // Reuses getTimestamp, then attaches the session time zone offset taken from the graph's
      // connection.
      LocalDateTime ldt = getTimestamp(elementIdx);
      if (ldt == null) {
        return null;
      }

      String tzOffsetStr = opg.getOracle().getConnection().getSessionTimeZoneOffset();
      // ISO_OFFSET_DATE_TIME needs a signed offset, so "05:30" becomes "+05:30" while "-07:00" is
      // kept. The ISO local date-time text plus that offset is then parsed back. Offset text that
      // the formatter cannot parse surfaces as a PgqlException from the catch below.
      if (!tzOffsetStr.startsWith("+") && !tzOffsetStr.startsWith("-")) {
        tzOffsetStr = "+" + tzOffsetStr;
      }
      String tsTzStr = ldt.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + tzOffsetStr;

      return OffsetDateTime.parse(tsTzStr, DateTimeFormatter.ISO_OFFSET_DATE_TIME);

    } catch (Exception ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public OffsetDateTime getTimestampWithTimezone(String elementName)
    throws PgqlException {
    return getTimestampWithTimezone(getIdxForElemName(elementName));
  }

  @Override
  public Date getLegacyDate(int elementIdx)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public Date getLegacyDate(String elementName)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public <T> List<T> getList(int elementIdx)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }

  @Override
  public <T> List<T> getList(String elementName)
    throws PgqlException {
    throw new PgqlException(FEATURE_NOT_IMPLEMENTED);
  }
}

/*
 * Filters HBase rows by column qualifier: every cell of a row is passed through, and the whole row
 * is dropped unless at least one cell with a non-empty qualifier satisfies the compare operator
 * against the comparator. filterKeyValue clears the per-row flag, filterRow reads it once the
 * row's cells have been seen, and reset sets it back before the next row. The filter serializes as
 * a standard QualifierFilter protobuf message, and parseFrom rebuilds it from those bytes.
 */
package oracle.pg.hbase;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.exceptions.DeserializationException;
import org.apache.hadoop.hbase.filter.ByteArrayComparable;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.protobuf.ProtobufUtil;
import org.apache.hadoop.hbase.protobuf.generated.FilterProtos;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;

/**
 * The OracleKeyFilter extends the CompareFilter class
 * Overrides the filterKeyValue method to keep a row only if one of its qualifiers matches the compare operator
 *
 */
public class OracleKeyFilter extends CompareFilter {

  static SimpleLog ms_log = SimpleLog.getLog ( OracleKeyFilter.class );

  // default is true to filter every row
  private boolean m_bFilterRow = true;

  public OracleKeyFilter(final CompareOp compareOp, final ByteArrayComparable comparator) {
    super(compareOp, comparator);
  }

  // include every cell; the row is kept if any qualifier meets the compare operator
  public ReturnCode filterKeyValue(Cell cell) {

    int iQualifierLength = cell.getQualifierLength();

    // only compare non-empty qualifiers
    if( iQualifierLength > 0 ) {
        // doCompare returns true when the qualifier fails the operator, so a false result means a
        // match. Example: qualifiers "a" and "b" with EQUAL against "b": "a" leaves the flag true,
        // "b" clears it, and the row is kept with both cells.
        if( !doCompare(this.compareOp, this.comparator, cell.getQualifierArray(), cell.getQualifierOffset(), iQualifierLength) ) {
          ms_log.debug( "filterKeyValue: cell match qualifier filter, do not filter row" );
          m_bFilterRow = false;
        }
    }
    // Cells are never skipped here; the decision is made per row, so a kept row keeps all of its
    // cells.
    return ReturnCode.INCLUDE;
  }

  public boolean filterRow() {
    return m_bFilterRow;
  }

  public void reset() {
    m_bFilterRow = true;
  }

  /**
   * Returning true makes the scan call filterRow, without which the flag would never take effect.
   */
  public boolean hasFilterRow() {
    return true;
  }

  /**
   * Used by the filter-language parser: the extracted list holds the compare op at index 0 and the
   * comparator at index 1.
   */
  public static Filter createFilterFromArguments( ArrayList<byte []> filterArguments) {
    ArrayList arguments = CompareFilter.extractArguments(filterArguments);

    CompareOp compareOp = (CompareOp)arguments.get( 0 );
    ByteArrayComparable comparator = (ByteArrayComparable)arguments.get( 1 );
    return new OracleKeyFilter(compareOp, comparator);
  }

  /**
   * @return The filter serialized using pb
   */
  public byte[] toByteArray() throws IOException {
    ms_log.debug( "toByteArray: serialize filter instance with qualifier filter proto" );

    FilterProtos.QualifierFilter.Builder builder =
      FilterProtos.QualifierFilter.newBuilder();
    builder.setCompareFilter(convert());
    return builder.build().toByteArray();
  }
  /**
   * @return A pb instance to represent this instance.
   */
  protected FilterProtos.CompareFilter convert() {
    FilterProtos.CompareFilter.Builder builder =
      FilterProtos.CompareFilter.newBuilder();
    // Maps by enum constant name, so the two enums must share names.
    HBaseProtos.CompareType compareOp =
      HBaseProtos.CompareType.valueOf(this.compareOp.name());

    ms_log.debug( "convert: add compare type data" );
    builder.setCompareOp(compareOp);
    if (this.comparator != null) {
      ms_log.debug( "convert: add comparator data" );
      builder.setComparator(ProtobufUtil.toComparator(this.comparator));
    }
    return builder.build();
  }

  public static OracleKeyFilter parseFrom(final byte [] pbBytes)
  throws DeserializationException{
    FilterProtos.QualifierFilter proto;

    try {
      ms_log.debug( "parseFrom: parse filter parameters using qualifier filter proto" );
      proto = FilterProtos.QualifierFilter.parseFrom(pbBytes);
    } catch (InvalidProtocolBufferException e) {
      ms_log.debug( "parseFrom: cannot parse using qualifier filter proto" );
      throw new DeserializationException(e);
    }

    final CompareOp compareOp =
      CompareOp.valueOf(proto.getCompareFilter().getCompareOp().name());

    if( ms_log.isDebugEnabled() ) {
      ms_log.debug( "parseFrom: compare op is ", compareOp.name() );
    }

    ByteArrayComparable comparator = null;
    try {
      // The comparator is optional in the message; without it the rebuilt filter has a null
      // comparator, which matches convert, since convert only writes a non-null one.
      if( proto.getCompareFilter().hasComparator() ) {
        comparator = ProtobufUtil.toComparator(proto.getCompareFilter().getComparator());
         if( ms_log.isDebugEnabled() ) {
          ms_log.debug( "parseFrom: comparator is ", comparator.toString() );
         }
      }
    } catch (IOException ioe) {
        ms_log.debug( "parseFrom: cannot get comparator from qualifier proto" );
        throw new DeserializationException(ioe);
    }

    return new OracleKeyFilter(compareOp, comparator);
  }
  
}

/*
 * Provides an HBase server-side filter that keeps a cell only when its column qualifier satisfies
 * the configured compare operator against a comparator, and drops cells with empty qualifiers. It
 * is serialized in the protobuf form of HBase's QualifierFilter: toByteArray writes that message
 * and the static parseFrom rebuilds the filter from it, so the two must stay in step.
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

public class  OracleAdjacentElementsFilter extends CompareFilter {
  static SimpleLog ms_log = SimpleLog.getLog(OracleAdjacentElementsFilter.class);
  
  public OracleAdjacentElementsFilter(final CompareOp op,
      final ByteArrayComparable qualifierComparator) {
    super(op, qualifierComparator);
  }

  /**
   * doCompare returns true when the qualifier does not match, so the negation includes matching
   * cells, and a zero-length qualifier is skipped without any comparison. For example, with EQUAL
   * and a binary comparator on "ai", only the "ai" column passes.
   */
  @Override
  public Filter.ReturnCode filterKeyValue(Cell c) {
    int iQualifierLength = c.getQualifierLength();
    if(iQualifierLength > 0){
      if (!doCompare(this.compareOp, this.comparator, 
          c.getQualifierArray(), c.getQualifierOffset(), iQualifierLength)){
        ms_log.debug("filterKeyValue: cell match qualifier filter, skip");
        return ReturnCode.INCLUDE;
      }
    }
    return ReturnCode.SKIP;
  }
  
  /**
   * @param filterArguments the filter's arguments
   * @return Returns an instance of CompareFilter with the
   * given filterArguments.
   */
  public static Filter createFilterFromArguments(ArrayList<byte []> filterArguments) {
    ArrayList<?> arguments = CompareFilter.extractArguments(filterArguments);
    CompareOp compareOp = (CompareOp)arguments.get(0);
    ByteArrayComparable comparator = (ByteArrayComparable)arguments.get(1);
    return new OracleAdjacentElementsFilter(compareOp, comparator);
  }
  
  /**
   * @return The filter serialized using pb
   */
  public byte [] toByteArray() throws IOException {
    FilterProtos.QualifierFilter.Builder builder =
      FilterProtos.QualifierFilter.newBuilder();
    builder.setCompareFilter(convert());
    return builder.build().toByteArray();
  }

  /**
   * @return The compare operator and comparator of this filter as a pb message
   */
  protected FilterProtos.CompareFilter convert() {
    FilterProtos.CompareFilter.Builder builder =
      FilterProtos.CompareFilter.newBuilder();
    // The operator is carried over by enum name, which relies on CompareOp and CompareType having
    // the same constant names.
    HBaseProtos.CompareType compareOp = HBaseProtos.CompareType.valueOf(this.compareOp.name());
    builder.setCompareOp(compareOp);
    // A null comparator is left out of the message; parseFrom then restores it as null.
    if (this.comparator != null) {
      builder.setComparator(ProtobufUtil.toComparator(this.comparator));
    }
    return builder.build();
  }

  /**
   * @param pbBytes A pb serialized {@link OracleAdjacentElementsFilter} instance
   * @return An instance of {@link OracleAdjacentElementsFilter} made from <code>bytes</code>
   * @throws DeserializationException
   * @see #toByteArray
   */
  public static OracleAdjacentElementsFilter parseFrom(final byte [] pbBytes)
  throws DeserializationException {
    FilterProtos.QualifierFilter proto;
    try {
      proto = FilterProtos.QualifierFilter.parseFrom(pbBytes);
    } catch (InvalidProtocolBufferException e) {
      throw new DeserializationException(e);
    }
    CompareOp valueCompareOp =
      CompareOp.valueOf(proto.getCompareFilter().getCompareOp().name());
    ByteArrayComparable valueComparator = null;
    try {
      if (proto.getCompareFilter().hasComparator()) {
        valueComparator = ProtobufUtil.toComparator(proto.getCompareFilter().getComparator());
      }
    } catch (IOException ioe) {
      throw new DeserializationException(ioe);
    }
    return new OracleAdjacentElementsFilter(valueCompareOp,valueComparator);
  }
  
  
}

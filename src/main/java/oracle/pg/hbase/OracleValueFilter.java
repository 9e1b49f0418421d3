/*
 * An HBase server-side filter that keeps a whole row when at least one of its non-empty cell
 * values satisfies the compare operator and comparator, and drops the row otherwise.
 * filterKeyValue includes every cell but clears m_bFilterRow on a match. filterRow reports that
 * flag once the row's cells are seen, and reset restores it before the next row. toByteArray,
 * convert and parseFrom carry the operator and comparator in HBase's ValueFilter protobuf message,
 * so the filter can be sent to region servers and rebuilt there.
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

public class OracleValueFilter extends CompareFilter
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleValueFilter.class);

  /**
   * Operator and comparator are kept by CompareFilter and read back as compareOp and comparator.
   */
  public OracleValueFilter(final CompareFilter.CompareOp valueCompareOp, final ByteArrayComparable valueComparator) 
  {
    super(valueCompareOp, valueComparator);
  }

  @Override
  public ReturnCode filterKeyValue(Cell c)
  {
    //retrieve cell value
    int iValueLength = c.getValueLength();

      // In CompareFilter, doCompare returning false means the value satisfies the operator.
      // Example: with EQUAL and a comparator for "b", a row with values "a", "" and "b" is kept at
      // the third cell, and the empty second value is never compared.
      if (iValueLength > 0 && !doCompare(compareOp, comparator, c.getValueArray(), c.getValueOffset(), iValueLength))
      {
        ms_log.debug("filterKeyValue: cell match value filter, do not filter row");
        m_bFilterRow = false;
      }

     // Every cell is kept; the decision is made for the whole row in filterRow.
     return ReturnCode.INCLUDE;
  }

  /**
   * Starts true so that a row with no matching cell is dropped.
   */
  private boolean m_bFilterRow = true;
  
  @Override
  public boolean filterRow()  
  {
    return m_bFilterRow;
  }
  
  @Override
  public boolean hasFilterRow()
  {
    // Returning true makes HBase call filterRow for each row.
    return true;
  }
  
  @Override
  public void reset()
  { 
    // Called between rows, so each row starts unmatched again.
    m_bFilterRow = true;
  }

  /**
   * Create a filter from the given filter arguments.
   * 
   * @param filterArguments
   * @return the new filter
   */
  public static Filter createFilterFromArguments(ArrayList<byte []> filterArguments)
  {
    // The parsed arguments are the compare operator followed by the comparator, in the order the
    // casts below take them.
    ArrayList<?> arguments = CompareFilter.extractArguments(filterArguments);
    CompareOp compareOp = (CompareOp)arguments.get(0);
    ByteArrayComparable comparator = (ByteArrayComparable)arguments.get(1);

    return new OracleValueFilter(compareOp, comparator);
  }

  /**
   * Serialize this filter using the value filter proto.
   */
  @Override
  public byte[] toByteArray() throws IOException
  {
    ms_log.debug("toByteArray: serialize filter instance with qualifier filter proto");
    // Uses HBase's ValueFilter message, which holds only the compare part, so parseFrom must read
    // the same message type.
    FilterProtos.ValueFilter.Builder builder = FilterProtos.ValueFilter.newBuilder();

    FilterProtos.CompareFilter cf = convert();
    builder.setCompareFilter(cf);

    return builder.build().toByteArray();
  }

  protected FilterProtos.CompareFilter convert()
  {
    FilterProtos.CompareFilter.Builder builder = FilterProtos.CompareFilter.newBuilder();
    // Maps the operator by enum name, so CompareOp and CompareType need matching constant names.
    HBaseProtos.CompareType compareOp = HBaseProtos.CompareType.valueOf(this.compareOp.name());

    ms_log.debug("convert: add compare type data");
    builder.setCompareOp(compareOp);

    // A null comparator is left out, and parseFrom then rebuilds the filter with a null
    // comparator.
    if (comparator != null) 
    {
      ms_log.debug("convert: add comparator data");
      builder.setComparator(ProtobufUtil.toComparator(comparator));
    }

    return builder.build();
  }

  /**
   * Deserialize a filter from its serialized value filter proto.
   * 
   * @param pbBytes
   * @return the deserialized filter
   * @throws DeserializationException
   */
  public static OracleValueFilter parseFrom(final byte[] pbBytes) throws DeserializationException
  {
    FilterProtos.ValueFilter proto;
    try {
      ms_log.debug("parseFrom: parse filter parameters using qualifier filter proto");
      // Bytes that do not parse surface as DeserializationException.
      proto = FilterProtos.ValueFilter.parseFrom(pbBytes);
    } catch (InvalidProtocolBufferException e) {
      ms_log.debug("parseFrom: cannot parse using qualifier filter proto");
      throw new DeserializationException(e);
    }

    // Maps the stored compare type back to CompareOp by name, the reverse of convert.
    final CompareOp compareOp = CompareOp.valueOf(proto.getCompareFilter().getCompareOp().name());

    if (ms_log.isDebugEnabled())
      ms_log.debug("parseFrom: compare op is ", compareOp.name());
    ByteArrayComparable comparator = null;

    try 
    {
      if (proto.getCompareFilter().hasComparator()) 
      {
        // A failure converting the comparator is also reported as DeserializationException.
        comparator = ProtobufUtil.toComparator(proto.getCompareFilter().getComparator());

        if (ms_log.isDebugEnabled())
          ms_log.debug("parseFrom: comparator is ", comparator.toString());
      }
    } catch (IOException ioe) 
    {
      ms_log.debug("parseFrom: cannot get comparator from qualifier proto");
      throw new DeserializationException(ioe);
    }

    return new OracleValueFilter(compareOp, comparator);
  }
}

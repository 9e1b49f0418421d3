/*
 * Holds the HBase column-family names, qualifier prefixes and one-byte value type tags shared by
 * the HBase property graph classes, plus helpers that decode a stored cell. A property cell keeps
 * its key in the qualifier after a 'k' prefix and its value as payload bytes followed by one
 * trailing type tag. getPropertyKey reads the key and getPropertyValue dispatches on the tag to
 * rebuild a Java object. concatenate joins prefix bytes into two-byte qualifiers such as
 * EDGE_LABEL while the class initializes.
 */
package oracle.pg.hbase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.messages.MesgConsts;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * 
 * HBaseCommon (not part of the public API)
 * 
 * This class hold the common values for HBase Property Graph implementation
 * 
 */
public class HBaseCommon implements MesgConsts, OraclePropertyGraphConstants
{

  static final String ms_szVertexColFamily = "v";

  /**
   * Returns a new array holding ba1's bytes then ba2's, e.g. {'a'} and {'l'} give {'a','l'}. When
   * either argument is null the other array itself is returned, not a copy, and two nulls give
   * null.
   */
  public static byte[] concatenate(byte[] ba1, byte[] ba2)
  {
    if (ba1 == null)
      return ba2;
    if (ba2 == null)
      return ba1;

    byte[] ba = new byte[ba1.length + ba2.length];
    Bytes.putBytes(ba, 0, ba1, 0, ba1.length);
    Bytes.putBytes(ba, ba1.length, ba2, 0, ba2.length);
    return ba;
  }

  /**
   * Row keys begin with this many salt bytes, so the vertex ID in a row key is read starting at
   * offset 8, as the adjacency edge iterator does.
   */
  public static int getSaltSize()
  {
    return 8;
  }

  static final byte[]        ms_baVertexColFamily      = Bytes.toBytes(ms_szVertexColFamily);
  static final String        ms_szEdgeColFamily        = "e";
  static final byte[]        ms_baEdgeColFamily        = Bytes.toBytes(ms_szEdgeColFamily);

  /**
   * The secondary-index families reuse the same names, "v" and "e", as the vertex and edge data
   * families.
   */
  static final String ms_szVertexSndIndexColFamily     = "v";
  static final byte[] ms_baVertexSndIndexColFamily     = Bytes.toBytes(ms_szVertexSndIndexColFamily);
  static final String ms_szEdgeSndIndexColFamily       = "e";
  static final byte[] ms_baEdgeSndIndexColFamily       = Bytes.toBytes(ms_szEdgeSndIndexColFamily);

  /**
   * Single-byte qualifier prefixes: 'a' starts the attribute qualifiers built below (label, in
   * vertex, out vertex) and 'k' starts a property column whose key follows it.
   */
  static final byte[]        ms_baVertexColPreAttr     = new byte[]
                                                       { 'a' };
  static final byte[]        ms_baEdgeColPreAttr       = new byte[]
                                                       { 'a' };
  static final byte[]        ms_baVertexColPreKV       = new byte[]
                                                       { 'k' };
  static final byte[]        ms_baEdgeColPreKV         = new byte[]
                                                       { 'k' };
  /**
   * An adjacency cell whose qualifier starts with 'o' sits in the row of the edge's out vertex and
   * names the in vertex in its qualifier; an 'i' cell is the reverse, as
   * OracleAdjacentEdgeIteratorImpl.next decodes it.
   */
  static final byte[]        ms_baVerINbrColPreAttr    = new byte[]
                                                       { 'i' };
  static final byte[]        ms_baVerONbrColPreAttr    = new byte[]
                                                       { 'o' };
  static final byte[]        ms_baEdgeColAttrIV        = new byte[]
                                                       { 'i' };
  static final byte[]        ms_baEdgeColAttrOV        = new byte[]
                                                       { 'o' };
  static final byte[]        ms_baEdgeColAttrLb        = new byte[]
                                                       { 'l' }; ;
  static final byte[]        ms_baVertexColAttrLb      = new byte[]
                                                       { 'l' }; ;

  /**
   * These two-byte qualifiers ("ai", "ao", "al" and the vertex "al") rely on the prefix arrays
   * above already being set; static fields initialize in textual order, so moving them higher
   * would pass null to concatenate and yield a one-byte qualifier.
   */
  static final byte[] EDGE_INVERTEX    = concatenate(HBaseCommon.ms_baEdgeColPreAttr
                                            , HBaseCommon.ms_baEdgeColAttrIV);
  static final byte[] EDGE_OUTVERTEX    = concatenate(HBaseCommon.ms_baEdgeColPreAttr
                                          , HBaseCommon.ms_baEdgeColAttrOV);
  static final byte[] EDGE_LABEL    = concatenate(HBaseCommon.ms_baEdgeColPreAttr
                                           , HBaseCommon.ms_baEdgeColAttrLb);
  static final byte[] VERTEX_LABEL = concatenate(HBaseCommon.ms_baVertexColPreAttr
      , HBaseCommon.ms_baVertexColAttrLb);

  static final String        ms_szIndexColFamily       = "i";
  static final byte[]        ms_baIndexColFamily       = Bytes.toBytes(ms_szIndexColFamily);

  static final byte[]        ms_baEmpty                = null;

  /**
   * One-byte type tags written as the last byte of a property value; getPropertyValue compares
   * that byte against each tag in turn, so the tags must stay distinct, as they are now (1 to 10,
   * 20, 25, 30 and 101).
   */
  static final byte[] TYPE_BADT_STRING     = {(byte)1};
  static final byte[] TYPE_BADT_INTEGER    = {(byte)2};
  static final byte[] TYPE_BADT_FLOAT      = {(byte)3};
  static final byte[] TYPE_BADT_DOUBLE     = {(byte)4};
  static final byte[] TYPE_BADT_DATE       = {(byte)5};
  static final byte[] TYPE_BADT_BOOL       = {(byte)6};
  static final byte[] TYPE_BADT_LONG       = {(byte)7};
  static final byte[] TYPE_BADT_SHORT      = {(byte)8};
  static final byte[] TYPE_BADT_BYTE       = {(byte)9};
  static final byte[] TYPE_BADT_CHAR       = {(byte)10};
  static final byte[] TYPE_BADT_URI        = {(byte)30};
  static final byte[] TYPE_BADT_SPATIAL    = {(byte)20};
  static final byte[] TYPE_BADT_JSON       = {(byte)25};
  static final byte[] TYPE_BADT_SERI       = {(byte)101};
  
  /**
   * Returns the property key encoded in the cell's qualifier, or null when the qualifier is empty
   * or does not begin with the 'k' prefix. For example, the qualifier "kage" yields "age", decoded
   * as UTF-8 from offset 1.
   */
  public static String getPropertyKey(Cell kv)
  {
    CellUtil.cloneValue(kv);
    byte[] baQualifier = CellUtil.cloneQualifier(kv);
    if (baQualifier == null || baQualifier.length <= 0)
      return null;
    if (HBaseCommon.ms_baEdgeColPreKV[0] != baQualifier[0])
      return null;
    String szKey = Bytes.toString(baQualifier, 1, baQualifier.length - 1);
    return szKey;
  }
  
  /**
   * Decodes a property value whose last byte is a type tag and whose preceding bytes are the
   * payload; tags are tested in a fixed chain and an unknown tag throws IllegalArgumentException.
   * A string "Bob" is stored as 'B','o','b',1 and comes back as "Bob", while an int is read from
   * the first four bytes. When bDebug is true a line per decoded value is appended to sbDebug,
   * which must then be non-null; sdf is used only for dates.
   */
  public static Object getPropertyValue(Cell kv, boolean bDebug, StringBuilder sbDebug, 
      SimpleDateFormat sdf) throws IOException, ParseException{
    byte[] baKV = CellUtil.cloneValue(kv);
    int iValueOffset = kv.getValueOffset();
    //get the value according to the value type
    Object val = null;
    // cloneValue returned a fresh array holding just the value, so payload offsets start at 0
    // rather than at the cell's backing-array offset.
    iValueOffset = 0;
    // The tag sits at index length minus one; an empty value has no such index and throws
    // ArrayIndexOutOfBoundsException.
    if (baKV[kv.getValueLength() - 1] == TYPE_BADT_STRING[0]){
      val = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_STRING, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[iValueOffset + kv.getValueLength() - 1] == TYPE_BADT_INTEGER[0]){
      val = Bytes.toInt(baKV, iValueOffset);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_INTEGER, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_FLOAT[0]){
      val = Bytes.toFloat(baKV, iValueOffset);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_FLOAT, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_DOUBLE[0]){
      val = Bytes.toDouble(baKV, iValueOffset);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_DOUBLE, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_LONG[0]){
      val = Bytes.toLong(baKV, iValueOffset);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_LONG, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_SHORT[0]){
      val = Bytes.toShort(baKV, iValueOffset);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_SHORT, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_BYTE[0]){
      // The byte payload is the single byte at index 0.
      byte[] bytesVal = Bytes.copy(baKV, iValueOffset, 1);
      val = Byte.valueOf(bytesVal[0]);
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_BYTE, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_CHAR[0]){
      // Only the first character of the decoded text is kept; if the decoding is empty, val stays
      // null.
      String strVal = Bytes.toString(baKV, iValueOffset);
      if(strVal != null && !strVal.isEmpty())
        val = Character.valueOf(strVal.charAt(0));
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_CHAR, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_DATE[0]){
      // The payload text is parsed with the caller's date format; text that does not fit the
      // pattern throws ParseException.
      String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
      Date d = sdf.parse(s);
      val = d;
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_DATE, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[kv.getValueLength() - 1] == TYPE_BADT_BOOL[0]){
      // Only the exact payload "Y" yields true; any other payload, including an empty one, yields
      // false.
      if("Y".equals(Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1)))
        val = Boolean.TRUE;
      else
        val = Boolean.FALSE;
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_BOOL, val=" + val);
        sbDebug.append('\n');
      }
    }else if (baKV[iValueOffset + kv.getValueLength() - 1] == TYPE_BADT_URI[0]){
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_URI");
        sbDebug.append('\n');
      }
      String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
      val = SimpleRdfDataWrapper.getInstance(s);
    }else if (baKV[iValueOffset + kv.getValueLength() - 1] == TYPE_BADT_SPATIAL[0]){
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_SPATIAL");
        sbDebug.append('\n');
      }
      String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
      val = SimpleSpatialDataWrapper.getInstance(s);
    }else if (baKV[iValueOffset + kv.getValueLength() - 1] == TYPE_BADT_JSON[0]){
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_JSON");
        sbDebug.append('\n');
      }
      String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
      val = SimpleJsonDataWrapper.getInstance(s);
    }else if (baKV[iValueOffset + kv.getValueLength() - 1] == TYPE_BADT_SERI[0]){
      if(bDebug){
        sbDebug.append("getPropertyValue: cell value  type is TYPE_BADT_SERI");
        sbDebug.append('\n');
      }
      String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
      val = OraclePropertyGraphBase.strToSerializable(s);
    }else{
      throw new IllegalArgumentException("getPropertyValue: illegal K/V pair. Unable to parse");
    }

    return val;
  }
}

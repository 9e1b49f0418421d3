package oracle.pg.common;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.io.gml.GMLReader;
import com.tinkerpop.blueprints.util.io.gml.GMLWriter;
import com.tinkerpop.blueprints.util.io.graphml.GraphMLReader;
import com.tinkerpop.blueprints.util.io.graphml.GraphMLWriter;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONReader;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import oracle.jdbc.OracleConnection;
import oracle.pg.common.csvconverter.OraclePropertyGraphCSVConverter;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractPgGraphConfigBuilder;

import org.apache.tinkerpop.gremlin.structure.io.IoCore;
import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLIo;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONIo;

/**
 *
 * OraclePropertyGraphUtilsBase class to offer functionality common to both Tinkerpop2 and Tinkerpop3.
 *
 */
public abstract class OraclePropertyGraphUtilsBase implements MesgConsts {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphUtilsBase.class);
  /**
   * Read once at class load. Code guarded by ms_bDebug ignores a later change of the log level,
   * unlike code that calls isDebugEnabled each time.
   */
  protected static final boolean ms_bDebug = ms_log.isDebugEnabled();
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
  protected static final String ms_szCS = ParametersBase.getCharset();

  private static final String SPACE_DELIMITER = " ";

  public static OracleConnection castAsOracleConnection(Connection connection) throws SQLException{
    // unwrap returns the driver's OracleConnection, also when connection is a pooled or wrapped
    // one; it throws SQLException if none is available.
    OracleConnection oraConn = connection.unwrap(OracleConnection.class);
    return oraConn;
  }

  /**
   * Write a vertex property key-value pair to the vertex flat file.
   *
   * @param os
   * @param vid
   * @param szPropertyKey
   * @param value
   * @throws IOException
   */
  public static void outputVertexRecord(OutputStream os,
      Long vid, String szPropertyKey, Object value)
      throws IOException {
    
    // Delegates with a null label; the label field is still written, empty.
    outputVertexRecord(os,
	 	       vid,
		       null,
	 	       szPropertyKey,
		       value);
  }


  public static void outputVertexRecord(OutputStream os,
      Long vid,
      String szLabel,
      String szPropertyKey,
      Object value)
      throws IOException {

    // Line layout: vid, key, the four value fields from writeValue, then the label field. The
    // label field is always present, empty when no label is given.
    final byte[] baFieldDelimiter = szFieldDelimiter.getBytes();
    final byte[] baRecordDelimiter = szRecordDelimiter.getBytes();
    // A new formatter on every call, because SimpleDateFormat instances are not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    if ((szPropertyKey != null) && (!szPropertyKey.isEmpty())) {

	    os.write(vid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(escape(szPropertyKey));
	    os.write(baFieldDelimiter);
      writeValue(os, value, baFieldDelimiter, sdf);
	    os.write(baFieldDelimiter);
	    if (szLabel != null && !szLabel.isEmpty()){
	      os.write(escape(szLabel));
	    }
	    os.write(baRecordDelimiter);
    }
    else{
	    // With no key, the line marks a vertex without properties: the key is the escaped single
	    // space "%20" and all four value fields are empty. Vid 42 without a label gives
	    // "42,%20,,,,,".
	    os.write(vid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(escape(SPACE_DELIMITER));
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    if (szLabel != null && !szLabel.isEmpty()){
	      os.write(escape(szLabel));
	    }
      os.write(baRecordDelimiter);
    }
  }

  /**
   * Write an edge to the edge flat file.
   * 
   * @param os
   * @param eid
   * @param svid
   * @param dvid
   * @param label
   * @param szPropertyKey
   * @param value
   * @throws IOException
   */
  public static void outputEdgeRecord(OutputStream os,
      Long eid,
      Long svid,
      Long dvid,
      String label,
      String szPropertyKey,
      Object value)
          throws IOException{

    // Edge line layout: eid, svid, dvid, label, key, then the four value fields. Unlike vertex
    // lines, there is no trailing label column.
    final byte[] baFieldDelimiter = szFieldDelimiter.getBytes();
    final byte[] baRecordDelimiter = szRecordDelimiter.getBytes();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    if ((szPropertyKey != null) && (!szPropertyKey.isEmpty())) {

	    os.write(eid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(svid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(dvid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    // label must not be null: escape returns null for it, and write(null) throws
	    // NullPointerException.
	    os.write(escape(label));
	    os.write(baFieldDelimiter);
	    os.write(escape(szPropertyKey));
	    os.write(baFieldDelimiter);
	    writeValue(os, value, baFieldDelimiter, sdf);
	    os.write(baRecordDelimiter);
    }
    else{
	    // An edge without properties gets key "%20" and four empty value fields. For eid 5 from
	    // vertex 1 to vertex 2 with label knows, this gives "5,1,2,knows,%20,,,,".
	    os.write(eid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(svid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(dvid.toString().getBytes(ms_szCS));
	    os.write(baFieldDelimiter);
	    os.write(escape(label));
	    os.write(baFieldDelimiter);
	    os.write(escape(SPACE_DELIMITER));
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    os.write(baFieldDelimiter);
	    os.write(baRecordDelimiter);
    }
  }

  /**
   * Compare two values.
   *
   * @param obj value one
   * @param obj1 value two
   * @return true if the values are the same
   */
  public static boolean compareValueObjects(Object obj, Object obj1){

      // Two nulls are reported unequal, because the second test also fires when both are null. A
      // null against a value is always unequal.
      if (obj == null && obj1 != null) {
        if(ms_bDebug)
          ms_log.debug("equals: value exists in the object", " to compare but not in this one ");
        return false;
      }
      else if (obj1 == null) {
        if(ms_bDebug)
          ms_log.debug("equals: value exists in this object", " but not in object to compare ");
        return false;
      }

      // When equals() holds, the method returns true without any type check.
      if (!obj.equals(obj1)) {

	      if(ms_bDebug)
	        ms_log.debug("equals: different values for  this object: " + obj, ", other vertex: " + obj1);

	      // For the boxed types listed here, and for Date, an equals() mismatch is final. Other
	      // values get a second chance only when both are Serializable: they match if their
	      // serialized strings are non-null and equal.
	      if (!(obj instanceof String) && !(obj instanceof Integer) &&
	          !(obj instanceof Long) &&
	          !(obj instanceof Double) &&
	          !(obj instanceof Float) &&
	          !(obj instanceof Date) &&
	          !(obj instanceof Boolean) &&
	          !(obj instanceof Byte) &&
	          !(obj instanceof Short) &&
	          !(obj instanceof Character)) {

	        // Value maybe list.
	        if (obj instanceof Serializable &&
	            obj1 instanceof Serializable) {

	        	ms_log.debug("equals: parse serializable objects and compare");

	        	try {
	        		String str1 = OraclePropertyGraphBase.serializableToStr((Serializable) obj);
	        		String str2 = OraclePropertyGraphBase.serializableToStr((Serializable) obj1);

	        		if (ms_bDebug) {
	        			ms_log.debug("equals: str1: ", str1 + ", str2: " + str2);
	        		}

	        		if ((str1 == null) || (str2 == null) || !str1.equals(str2)) {
	        			return false;
	        		}
	        	} catch (Exception e) {
	        		if (ms_bDebug) {
	        			ms_log.debug("equals: exception found when trying to parse serializable ", e);
	        		}
	        		// A failure while serializing counts as a mismatch and is not propagated.
	        		return false;
	        	}
	        } else {
	          // Different values.
	          if(ms_bDebug)
		        	ms_log.debug("equals: different values even in serializable");
	          return false;
	        }
	      } else {
	        // Primitive types can be only compared by value.
		      if(ms_bDebug)
		        ms_log.debug("equals: primitive types return false");
	        return false;
	      }
      }
      return true;
  }
  
  /**
   * Escape step.
   * Percent-encodes '%', tab, space, newline, carriage return and comma.
   * 
   * @param s
   * @return
   */
 public static final byte[] escape(String s){
   
   try {
     // Null in gives null out, not an empty array. Passing that result straight to
     // OutputStream.write throws NullPointerException.
     if (s == null){
       return null;
     }
     // Each char is handled on its own, so the output does not depend on the order of the tests.
     // Only '%', tab, space, newline, carriage return and comma change; for example, "a b,c"
     // becomes "a%20b%2Cc". '%' itself is encoded so that unescape can tell a literal percent sign
     // from an encoding.
     int len = s.length();
     StringBuilder sb = new StringBuilder(len);
     char ch;
     for (int i = 0; i < len; i++) {
 	 	    ch = s.charAt(i);
 	 	    if (ch == '%') {
 	 	      sb.append("%25");
 	 	    }
 	 	    else if (ch == '\t') {
 	 	      sb.append("%09");
 	 	    }
 	 	    else if (ch == ' ') {
 	 	      sb.append("%20");
 	 	    }
 	 	    else if (ch == '\n') {
 	 	      sb.append("%0A");
 	 	    }
 	 	    else if (ch == '\r') {
 	 	      sb.append("%0D");
 	 	    }
 	 	    else if (ch == ',') {
 	 	      sb.append("%2C");
 	 	    }
      else {
        sb.append(ch);
      }
     }
     // Encoded with the charset named by ms_szCS. An unsupported charset name surfaces as
     // OraclePropertyGraphException.
     return sb.toString().getBytes(ms_szCS);
   } catch (Exception e) {
    throw new OraclePropertyGraphException(e);
  }
 }
 
 /**
   * unescape step.
   * Reverses the percent-encoding done by escape.
   * 
   * @param s
   * @return
   */
 public static final String unescape(String s){
   
   if (s == null){
     return null;
   }
   try {
     // Only the six sequences escape produces are decoded. Any other percent sequence, such as
     // "%41", is left as it is.
     String szResult = s.replace("%2C", ",");
     szResult = szResult.replace("%0A", "\n");
     szResult = szResult.replace("%0D", "\r");
     
     //unescape tab and " " as last part, "%" at the very end
     szResult = szResult.replace("%20", SPACE_DELIMITER);
     szResult = szResult.replace("%09", "\t");
     // "%25" must be decoded last. A literal "%20" is escaped to "%2520"; decoding "%25" before
     // "%20" would turn that into "%20" and then into a space. In this order, "%2520" comes back
     // as "%20".
     szResult = szResult.replace("%25", "%");
     return szResult;
   } catch (Exception e) {
     throw new OraclePropertyGraphException(e);
   }
 }
    
  public static final boolean compareFiles(String szSrcFile,
                                           String szDstFile)
          throws IOException{
  boolean bSame = false;
  // Both files are read fully into memory.
  String[] saSrc = readFileIntoArray(szSrcFile);
  String[] saDst = readFileIntoArray(szDstFile);

  // Lines are sorted before comparing, so files with the same lines in any order match. Repeated
  // lines must occur equally often: ["a","a"] and ["a"] differ.
  Arrays.sort(saSrc);
  Arrays.sort(saDst);

  bSame = Arrays.equals(saSrc, saDst);

  return bSame;
 }


  /**
   * Write the value to the output stream.
   *
   * @param os output stream
   * @param value value
   * @param baFieldDelimiter delimiter
   * @param sdf simple date format
   * @throws IOException
   */
  public static final void writeValue(OutputStream os, Object value, byte[] baFieldDelimiter, SimpleDateFormat sdf) throws IOException {
    writeValue(os, value, baFieldDelimiter, sdf, null);
  }
  
  /**
   * One shared instance, created when the class loads, signals a size-limit breach from every
   * thread. Its stack trace points at class initialisation, not at the throw site. The bc-aware
   * writeOne...WithKV methods catch it to count the error.
   */
  static OraclePropertyGraphException ms_opge = new OraclePropertyGraphException(); // Shared exception thrown when a value exceeds the backend size limit.
  
  /**
   * Write the value to the output stream.
   * 
   * @param os output stream
   * @param value value
   * @param baFieldDelimiter delimiter
   * @param sdf simple date format
   * @param bc backend config.
   * @throws IOException
   */
  public static final void writeValue(OutputStream os, Object value, byte[] baFieldDelimiter, SimpleDateFormat sdf, BackendConfig bc) throws IOException {
      // Every value takes four comma-separated fields: type code, string value, numeric value and
      // date value. Exactly one of the last three is filled and the others stay empty: the String
      // "ab" becomes "1,ab,," and the Integer 7 becomes "2,,7,". No delimiter follows the date
      // field, so callers add their own before the next column.
      byte[] baValueToinsert;
      
      // A null value has no type code and is rejected before anything is written.
      if (value == null) {
        throw new IllegalArgumentException("writeValue: value is null");
      }
      
      if (value instanceof String) {
        baValueToinsert = escape(value.toString());
        // The limit is tested on the escaped bytes, so every escaped char counts three bytes:
        // "a,b" is measured as "a%2Cb", 5 bytes. The test comes before any write, so a rejected
        // value leaves nothing in os from this call.
        if (bc != null && bc.doesPropertyStringValueSizeExceedLimit(baValueToinsert)){
          throw ms_opge;
        }
        // Type codes are 1 String, 2 Integer, 3 Float, 4 Double, 5 Date, 6 Boolean, 7 Long, 8
        // Short, 9 Byte and 10 Character. The spatial, JSON and RDF wrappers use 20, 25 and 30,
        // and any other Serializable uses 101. setStmtArgumentForDml uses the same codes, so the
        // two must change together.
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_STRING).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baValueToinsert);
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else if (value instanceof Float) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_FLOAT).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
      } else if (value instanceof Integer) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_INTEGER).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
      } else if (value instanceof Double) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_DOUBLE).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
      } else if (value instanceof Long) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_LONG).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
      } else if (value instanceof Short) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_SHORT).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
      } else if (value instanceof Byte) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_BYTE).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
      } else if (value instanceof Character) {
        // Character goes to the string field, unlike the other boxed primitives. Boolean is also
        // stored there, as "Y" or "N".
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_CHAR).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(escape(value.toString()));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else if (value instanceof Date) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_DATE).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
        // The date is formatted with sdf. The callers in this class pass
        // "yyyy-MM-dd'T'HH:mm:ss.SSSXXX": millisecond precision plus a zone offset, or "Z" for
        // UTC.
        os.write(escape(sdf.format((Date)value)));
      } else if (value instanceof Boolean) {
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_BOOL).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(escape(((Boolean) value).booleanValue() ? "Y" : "N"));
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else if (value instanceof SimpleSpatialDataWrapper){
        baValueToinsert = escape(((SimpleSpatialDataWrapper) value).serialize());
        if (bc != null && bc.doesPropertyStringValueSizeExceedLimit(baValueToinsert)){
          throw ms_opge;
        }
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_SPATIAL).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baValueToinsert);
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else if (value instanceof SimpleJsonDataWrapper){
        baValueToinsert = escape(((SimpleJsonDataWrapper)value).serialize());
        if (bc != null && bc.doesPropertyStringValueSizeExceedLimit(baValueToinsert)){
          throw ms_opge;
        }
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_JSON).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baValueToinsert);
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else if (value instanceof SimpleRdfDataWrapper){
        baValueToinsert = escape(((SimpleRdfDataWrapper)value).serialize());
        if (bc != null && bc.doesPropertyStringValueSizeExceedLimit(baValueToinsert)){
          throw ms_opge;
        }
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_URI).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baValueToinsert);
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else if (value instanceof Serializable){
        // Serializable must be the last option
        baValueToinsert = escape(OraclePropertyGraphBase.serializableToStr((Serializable)value));
        // String, the boxed primitives and Date all implement Serializable. This branch must
        // therefore stay after theirs, or those values would be written as type 101.
        if (bc != null && bc.doesPropertyStringValueSizeExceedLimit(baValueToinsert)){
          throw ms_opge;
        }
        os.write(Integer.toString(OraclePropertyGraphConstants.TYPE_DT_SERI).getBytes(ms_szCS));
        os.write(baFieldDelimiter);
        os.write(baValueToinsert);
        os.write(baFieldDelimiter);
        os.write(baFieldDelimiter);
      } else {
        // Reached only by values that are none of the listed types and not Serializable.
        throw new OraclePropertyGraphException("writeValue: Unknown value type : "
            + value.getClass().getName());
      }
  }

  /**
   * Utility method to read entire text file contents to a String array.
   *
   * @param filename file name
   * @return Array of string that contains file contents
   * @throws IOException
   * @throws FileNotFoundException
   */
  private static String[] readFileIntoArray(String filename)
    throws IOException, FileNotFoundException{
    InputStream is;
    BufferedReader br;
    String[] array;

    String line = null;
    is = new BufferedInputStream(new FileInputStream(filename));
    // InputStreamReader without a charset decodes with the platform default, not ms_szCS.
    br = new BufferedReader(new InputStreamReader(is));
    List<String> list = new LinkedList<String>();

    try {
        while ((line = br.readLine()) != null) {
            list.add(line);
      }
    } finally {
      if (br != null) {
        // Closing the reader also closes the file stream it wraps.
        br.close();
      }
    }

    array = list.toArray(new String[list.size()]);
    return array;
  }

  /**
   * The two leading bytes that every gzip member starts with.
   */
  final static byte[] magic = new byte[] {(byte) 0x1f, (byte) 0x8b};

  /**
   * Check if the input stream is gzipped, return the proper input stream for it.
   *
   * @param in input stream
   * @return fixed input stream
   * @throws IOException
   */
  public static final InputStream handleGZipInputStream(InputStream in) throws IOException{

    // mark/reset lets the header be peeked without consuming it, so a stream without mark support
    // is wrapped first. Callers must use the returned stream from then on, not the one they passed
    // in.
    if (!in.markSupported()) {
      in = new BufferedInputStream(in, 1024);
    }
    // Read 2 bytes to see if the input stream is compressed
    in.mark(magic.length);
    byte[] baHeader = new byte[magic.length];
    // read may return fewer than two bytes. Unfilled slots stay 0 and cannot match the header, so
    // a stream shorter than two bytes, or already at its end, is returned uncompressed.
    int bytesRead = in.read(baHeader);
    if (bytesRead == -1) {
      ms_log.debug("handleGZipInputStream: hit end of file");
    }
    // Rewinds so the header bytes are read again, either by the caller or by GZIPInputStream,
    // which needs them.
    in.reset();

    boolean bSame = true;
    for (int idx = 0; idx < magic.length; idx++) {
      if (magic[idx] != baHeader[idx]) {
        bSame = false;
        break;
      }
    }

    if (bSame) {
      ms_log.debug("handleGZipInputStream: gzipped stream");
      in = new GZIPInputStream(in);
    }

    return in;
  }

  /**
   * Quietly close a stream, logging any exception at debug level.
   *
   * @param os object of output stream
   */
  public static final void quietlyClose(OutputStream os) {
    if (os != null) {
      try {
        os.close();
      } catch (IOException ioe) {
      ms_log.debug("quietlyClose: os exception", ioe);
      }
    }
  }

  /**
   * Quietly close a stream, logging any exception at debug level.
   *
   * @param is object of input stream
   */
  public static final void quietlyClose(InputStream is) {
    if (is != null) {
      try {
        is.close();
      } catch (IOException ioe) {
      ms_log.debug("quietlyClose: is exception", ioe);
      }
    }
  }

  /**
   * Quietly close a reader, logging any exception at debug level.
   *
   * @param br buffered reader
   */
  public static void quietlyClose(BufferedReader br) {
    try {
      if (br != null) {
        br.close();
      }
    } catch (IOException ioe) {
      ms_log.debug("quietlyClose: br exception", ioe);
    }
  }

  /**
   * Quietly shut down a graph, logging any exception at debug level.
   *
   * @param opg property's graph reference
   */
  public static final void quietlyShutdown(OraclePropertyGraphBase opg) {
    if (opg != null) {
      try {
        opg.shutdown();
      } catch (Exception e) {
        ms_log.debug("quietlyShutdown: exception", e);
      }
    }
  }


  /**
   * Copy an iterable into a list.
   *
   * @param it type E iterable
   * @return List
   */
  public static final <E> List<E> listify(Iterable<E> it) {
    // A null iterable yields an empty, modifiable list, never null.
    if (it == null)
      return new ArrayList<E>();

    ArrayList<E> al = new ArrayList<E>();
    for (E e : it) {
      al.add(e);
    }

    return al;
  }

  /**
   * Iterate through iterable to compute its size.
   *
   * @param it iterable
   * @return size
   */
  public static final <E> long size(Iterable<E> it) {
    // Walks the whole iterable, which consumes an iterable that can be iterated only once. Null
    // counts as 0.
    if (it == null)
      return 0;

    long lSize = 0;
    for (E e : it) {
      if (ms_bDebug) {
        ms_log.debug("size: found ", e);
      }

      lSize++;
    }

    return lSize;
  }

  /**
   * Iterate through iterator to compute its size
   *
   * @param it iterator
   * @return size
   */
  public static final <E> long size(Iterator<E> it) {
    // Exhausts the iterator, which cannot be reused afterwards. Null counts as 0.
    if (it == null)
      return 0;

    long lSize = 0;
    while (it.hasNext()) {
      E e = it.next();

      if (ms_bDebug) {
        ms_log.debug("size: found ", e);
      }

      lSize++;
    }

    return lSize;
  }

  /**
   * Variant of the lookup3 hash function producing a 64 bit value.
   *
   * @param s    string to be hashed
   * @param start  starting offset
   * @param end    ending offset
   * @param initval  seed value
   * @return number from hash
   */
  public static final long hash64(CharSequence s, int start, int end, long initval) {
    int a, b, c;
    char ch;
    // All three lanes start from the low 32 bits of initval plus the constant. The high 32 bits go
    // only into c, so two seeds that differ only in their upper half still give different hashes.
    a = b = c = 0xdeadbeef + ((int)initval);
    c += (int) (initval >>> 32);
    boolean mixed = true;
    // consume up to three code points per round, then mix
    while (start < end) {
      mixed = false;
      ch = s.charAt(start++);
      // A high surrogate with another char still in range is combined with it into one code point
      // and consumes both chars. A high surrogate that is the last char in range is added as a
      // plain char.
      a += Character.isHighSurrogate(ch) && start < end ? Character.toCodePoint(ch, s.charAt(start++)) : ch;
      // The loop exits as soon as the range is used up, even right after the third lane. The last
      // block, full or partial, is therefore never mixed here; it goes to the final mix below.
      // Lanes not reached in a partial last block keep the values they had.
      if (start >= end) {
        break;
      }
      ch = s.charAt(start++);
      b += Character.isHighSurrogate(ch) && start < end ? Character.toCodePoint(ch, s.charAt(start++)) : ch;
      if (start >= end) {
        break;
      }
      ch = s.charAt(start++);
      c += Character.isHighSurrogate(ch) && start < end ? Character.toCodePoint(ch, s.charAt(start++)) : ch;
      if (start >= end) {
        break;
      }
      a -= c;
      // Java uses only the low five bits of an int shift distance, so c >>> -4 is c >>> 28. Each
      // pair here is therefore a 32-bit rotate left by 4, and the same pattern makes every other
      // rotate in this method.
      a ^= c << 4 | c >>> -4;
      c += b;
      b -= a;
      b ^= a << 6 | a >>> -6;
      a += c;
      c -= b;
      c ^= b << 8 | b >>> -8;
      b += a;
      a -= c;
      a ^= c << 16 | c >>> -16;
      c += b;
      b -= a;
      b ^= a << 19 | a >>> -19;
      a += c;
      c -= b;
      c ^= b << 4 | b >>> -4;
      b += a;
      mixed = true;
    }
    // mixed is still true only when the loop never ran (start >= end on entry). An empty range
    // therefore skips the final mix, and the result depends on initval alone.
    if (!mixed) {
      // final mixing of the last, not yet mixed block
      c ^= b;
      c -= b << 14 | b >>> -14;
      a ^= c;
      a -= c << 11 | c >>> -11;
      b ^= a;
      b -= a << 25 | a >>> -25;
      c ^= b;
      c -= b << 16 | b >>> -16;
      a ^= c;
      a -= c << 4 | c >>> -4;
      b ^= a;
      b -= a << 14 | a >>> -14;
      c ^= b;
      c -= b << 24 | b >>> -24;
    }
    // c is sign-extended to long before the add, so a negative c borrows from the high word. For b
    // = 1 and c = -1 the result is 0x00000000FFFFFFFF, not 0x00000001FFFFFFFF. Vertex and edge ids
    // hashed from strings depend on this exact arithmetic, so any change here alters every such
    // id.
    return (((long)b) << 32) + c;
  }

  /**
   * Import GraphSON from a file.
   * 
   * @param opg oracle property graph referenec
   * @param graphSonFileName graphson file name
   * @param psOut progress        
   * 
   * @exception IOException
   */
  public static final void importGraphSON(OraclePropertyGraphBase opg, String graphSonFileName, PrintStream psOut)
    throws IOException {
    importGraphSON(opg, new FileInputStream(graphSonFileName), psOut);
  }

  /**
   * Import GraphSON from an input stream
   * 
   * @param opg
   * @param is
   * @param psOut
   * 
   * @throws IOException
   */
  public static final void importGraphSON(OraclePropertyGraphBase opg, InputStream is, PrintStream psOut)
    throws IOException {

    final long startTime = System.currentTimeMillis();

    GraphSONReader gsreader = new GraphSONReader(opg);
    gsreader.inputGraph(is);

    long endTime = System.currentTimeMillis();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("importGraphSON: time spent in ms " + (endTime - startTime));
    }

  }
   
  /**
   * Export a graph in GraphSON format
   *
   * @param opg oracle property graph
   * @param graphSonFileName file name
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void exportGraphSON(OraclePropertyGraphBase opg, String graphSonFileName, PrintStream psOut)
    throws IOException {

    exportGraphSON(opg, new FileOutputStream(graphSonFileName), psOut);
  }
  
  /**
   * Export a graph in graphson format
   * 
   * @param opg oracle property grpah
   * @param os output stream
   * @param psOut progress
   * 
   * @throws IOException
   */
  public static final void exportGraphSON(OraclePropertyGraphBase opg,
                                          OutputStream os,
                                          PrintStream psOut)
    throws IOException
  {
    final long startTime = System.currentTimeMillis();
    GraphSONWriter.outputGraph(opg, os);

    long endTime = System.currentTimeMillis();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("exportGraphSON: time spent in ms " + (endTime - startTime));
    }
  }
  
  
  public static final void importGraphSONTinkerpop3(OraclePropertyGraphBase opg, String graphSonFileName, PrintStream psOut)
          throws IOException{
    
	  ((GraphSONIo) (Object)opg.io(IoCore.graphson())).readGraph(graphSonFileName);
  }
  
  
  private final static void saveFileIntoOutputStream(OutputStream os, String fileName)
		  throws IOException {
	  
	  InputStream is;
	  
	  File file = new File(fileName);
      is = new FileInputStream(file);
      
      byte[] buf = new byte[8192];
      int c = 0;
      // Copies in 8 KB chunks, flushing after each so data reaches os as it is read. The loop ends
      // at end of file.
      while ((c = is.read(buf, 0, buf.length)) > 0) {
          os.write(buf, 0, c);
          os.flush();
      }
      is.close();
      
  }
  
  /**
   * Saves a InputStream to a file
   * 
   * @param is the InputStream to write out
   * @param fileName where to write the file
   * @throws IOException
   */
  
  public final static void saveInputStreamIntoFile(InputStream is, String fileName) throws IOException {
	  
	  byte buffer[];
	  OutputStream outStream;

	  buffer = new byte[8192];
	  File targetFile = new File(fileName);
	  // Overwrites any existing file of that name.
	  outStream = new FileOutputStream(targetFile);
	  int c = 0;
	  // Reads until -1; the input stream is left open for the caller.
	  while ((c = is.read(buffer, 0, buffer.length)) != -1) {
	    outStream.write(buffer, 0, c);
	  }
	  outStream.flush();
	  outStream.close();
  }
  
  
  public static final void importGraphSONTinkerpop3(OraclePropertyGraphBase opg, InputStream is, PrintStream psOut)
	      throws IOException {
	    final long startTime = System.currentTimeMillis();
	    
	    // The TinkerPop 3 reader here takes a file path, so the stream is first copied to a
	    // temporary file named <temp dir>/<random UUID><graph name>.graphson. The UUID keeps
	    // concurrent imports of the same graph apart.
	    String szFileName = ParametersBase.getTemporaryIODirectory() + "/" + UUID.randomUUID() + opg.getGraphName() + ".graphson";
	    
	    try {
	    	
		    if (ms_log.isDebugEnabled()) {
	          ms_log.debug("importGraphSON: creating temporary file " + szFileName);
	        }
	    	    	
		    // The input stream is read to its end but not closed; the caller keeps ownership.
		    saveInputStreamIntoFile(is, szFileName);
		    importGraphSONTinkerpop3(opg, szFileName, null);
		    
		    long endTime = System.currentTimeMillis();
		    if (ms_log.isDebugEnabled()) {
		      ms_log.debug("importGraphSON: time spent in ms " + (endTime - startTime));
		   }
	   
	    } finally {
	    	
	    	  if (ms_log.isDebugEnabled()) {
		          ms_log.debug("importGraphSON: deleting temporary file " + szFileName);
		        }
	    	  
	    	  // The temporary file is deleted even when the import fails. A failed delete is not
	    	  // reported; only success is logged.
	    	  File file = new File(szFileName);
	    	  if(file.delete()) {
	    		  ms_log.debug("importGraphSON: temporary file deleted successfully");              	    	 
	    	  }
	    }
  }
  
  public static final void exportGraphSONTinkerpop3(OraclePropertyGraphBase opg, String graphSonFileName, PrintStream psOut)
          throws IOException{
    
      ((GraphSONIo) (Object)opg.io(IoCore.graphson())).writeGraph(graphSonFileName);
  }
  
  
  public static final void exportGraphSONTinkerpop3(OraclePropertyGraphBase opg, OutputStream os, PrintStream psOut)
	      throws IOException {
	    final long startTime = System.currentTimeMillis();
	    String szFileName = ParametersBase.getTemporaryIODirectory() + "/" + UUID.randomUUID() + opg.getGraphName() + ".graphson";
	    
	    try {
		    // The graph goes to a temporary file first and is then copied into os. os is flushed
		    // after each chunk but never closed here.
		    exportGraphSONTinkerpop3(opg, szFileName, null);
		    
		    if (ms_log.isDebugEnabled()) {
		          ms_log.debug("exportGraphSON: creating temporary file " + szFileName);
		    }
		    
		    saveFileIntoOutputStream(os, szFileName);

		    long endTime = System.currentTimeMillis();
		    if (ms_log.isDebugEnabled()) {
		      ms_log.debug("exportGraphSON: time spent in ms " + (endTime - startTime));
		   }
	    } finally {
	    	if (ms_log.isDebugEnabled()) {
	          ms_log.debug("exportGraphSON: deleting temporary file " + szFileName);
	        }
	    	  
	    	  File file = new File(szFileName);
	    	  if(file.delete()) {
	    		  ms_log.debug("exportGraphSON: temporary file deleted successfully");           	    	 
	    	  }

	    }
	  }
  
  /**
   * Import from a GraphML file.
   *
   * @param opg property graph ref.
   * @param graphMLFileName GraphML file.
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void importGraphML(OraclePropertyGraphBase opg, String graphMLFileName, PrintStream psOut)
    throws IOException {
    importGraphML(opg, new FileInputStream(graphMLFileName), psOut);
  }

  /**
   * Import from a GraphML input stream.
   * 
   * @param opg property graph ref.
   * @param is input stream
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void importGraphML(OraclePropertyGraphBase opg, InputStream is, PrintStream psOut)
    throws IOException {

    final long startTime = System.currentTimeMillis();

    GraphMLReader gmreader = new GraphMLReader(opg);

    gmreader.inputGraph(is);

    long endTime = System.currentTimeMillis();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("importGraphML: time spent in ms " + (endTime - startTime));
    }
  }

  /**
   * Export data to GraphML file.
   * 
   * @param opg property graph ref.
   * @param graphMLFileName GraphML file name
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void exportGraphML(OraclePropertyGraphBase opg, String graphMLFileName, PrintStream psOut)
    throws IOException {

    exportGraphML(opg, new FileOutputStream(graphMLFileName), psOut);
  }

  /**
   * Export data to GraphML output stream.
   * 
   * @param opg property graph ref
   * @param os output stream
   * @param psOut   progress
   * 
   * @throws IOException
   */
  public static final void exportGraphML(OraclePropertyGraphBase opg,
                                         OutputStream os,
                                         PrintStream psOut)
    throws IOException
  {
    final long startTime = System.currentTimeMillis();
    GraphMLWriter.outputGraph(opg, os);

    long endTime = System.currentTimeMillis();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("exportGraphML: time spent in ms " + (endTime - startTime));
    }
  }
  
  
  
  public static final void importGraphMLTinkerpop3(OraclePropertyGraphBase opg, String graphMLFileName, PrintStream psOut)
          throws IOException{
	    ((GraphMLIo) (Object)opg.io(IoCore.graphml())).readGraph(graphMLFileName);
	  
  }
  
  
  public static final void importGraphMLTinkerpop3(OraclePropertyGraphBase opg, InputStream is, PrintStream psOut)
	      throws IOException {
	    final long startTime = System.currentTimeMillis();
	    
	    // Same temporary-file round trip as the GraphSON variant, with a .graphml suffix.
	    String szFileName = ParametersBase.getTemporaryIODirectory() + "/" + UUID.randomUUID() + opg.getGraphName() + ".graphml";
	    
	    try {
	    	
		    if (ms_log.isDebugEnabled()) {
	          ms_log.debug("importGraphML: creating temporary file " + szFileName);
	        }
	    	    	
		    saveInputStreamIntoFile(is, szFileName);
		    importGraphMLTinkerpop3(opg, szFileName, null);
		    
		    long endTime = System.currentTimeMillis();
		    if (ms_log.isDebugEnabled()) {
		      ms_log.debug("importGraphML: time spent in ms " + (endTime - startTime));
		   }
	   
	    } finally {
	    	
	    	  if (ms_log.isDebugEnabled()) {
		          ms_log.debug("importGraphML: deleting temporary file " + szFileName);
		        }
	    	  
	    	  File file = new File(szFileName);
	    	  if(file.delete()) {
	    		  ms_log.debug("importGraphML: temporary file deleted successfully");              	    	 
	    	  }
	    }
  }
  
  public static final void exportGraphMLTinkerpop3(OraclePropertyGraphBase opg, String graphMLFileName, PrintStream psOut)
          throws IOException{
    ((GraphMLIo) (Object)opg.io(IoCore.graphml())).writeGraph(graphMLFileName);
  }


  
  public static final void exportGraphMLTinkerpop3(OraclePropertyGraphBase opg, OutputStream os, PrintStream psOut)
	      throws IOException {
	    final long startTime = System.currentTimeMillis();
	    // Same temporary-file round trip as the GraphSON export, with a .graphml suffix.
	    String szFileName = ParametersBase.getTemporaryIODirectory() + "/" + UUID.randomUUID() + opg.getGraphName() + ".graphml";
	    
	    try {
		    exportGraphMLTinkerpop3(opg, szFileName, null);
		    
		    if (ms_log.isDebugEnabled()) {
		          ms_log.debug("exportGraphML: creating temporary file " + szFileName);
		    }
		    
		    saveFileIntoOutputStream(os, szFileName);

		    long endTime = System.currentTimeMillis();
		    if (ms_log.isDebugEnabled()) {
		      ms_log.debug("exportGraphML: time spent in ms " + (endTime - startTime));
		   }
	    } finally {
	    	if (ms_log.isDebugEnabled()) {
	          ms_log.debug("exportGraphML: deleting temporary file " + szFileName);
	        }
	    	  
	    	  File file = new File(szFileName);
	    	  if(file.delete()) {
	    		  ms_log.debug("exportGraphML: temporary file deleted successfully");           	    	 
	    	  }

	    }
	  }

  /**
   * Import from a GML file.
   *
   * @param opg property graph ref.
   * @param gmlFileName GML file.
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void importGML(OraclePropertyGraphBase opg, String gmlFileName, PrintStream psOut)
    throws IOException {
    importGML(opg, new FileInputStream(gmlFileName), psOut);
  }

  /**
   * Import from a GML input stream.
   * 
   * @param opg property graph ref.
   * @param is input stream
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void importGML(OraclePropertyGraphBase opg, InputStream is, PrintStream psOut)
    throws IOException {

    final long startTime = System.currentTimeMillis();

    GMLReader gmreader = new GMLReader(opg);

    gmreader.inputGraph(is);

    long endTime = System.currentTimeMillis();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("importGML: time spent in ms " + (endTime - startTime));
    }
  }

  /**
   * Export GML data to a file.
   * 
   * @param opg property graph ref.
   * @param gmlFileName GML file name
   * @param psOut progress
   * 
   * @exception IOException
   */
  public static final void exportGML(OraclePropertyGraphBase opg, String gmlFileName, PrintStream psOut)
    throws IOException {

    exportGML(opg, new FileOutputStream(gmlFileName), psOut);
  }

  /**
   * Export data to GML output stream.
   * 
   * @param opg property graph ref
   * @param os output stream
   * @param psOut   progress
   * 
   * @throws IOException
   */
  public static final void exportGML(OraclePropertyGraphBase opg,
                                     OutputStream os,
                                     PrintStream psOut)
    throws IOException
  {
    final long startTime = System.currentTimeMillis();
    GMLWriter.outputGraph(opg, os);

    long endTime = System.currentTimeMillis();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("exportGML: time spent in ms " + (endTime - startTime));
    }
  }


  /**
   * Export vertices and edges to flat files.
   *
   * @param pg property graph ref.
   * @param vertexFileName vertex file name
   * @param edgeFileName edge file name
   * @param append append if the vertex file exists
   * @exception IOException
   * @exception FileNotFoundException
   */
  public static final void exportFlatFiles(OraclePropertyGraphBase pg,
                                           String vertexFileName,
                                           String edgeFileName,
                                           boolean append)
    throws IOException, FileNotFoundException{
	  // Passes dop 0; the stream overload ignores it.
	  exportFlatFiles(pg,vertexFileName,edgeFileName,0,append);
  }

  /**
   * Export vertices and edges to flat files.
   *
   * @param pg property graph ref.
   * @param vertexFileName vertex file name
   * @param edgeFileName edge file name
   * @param dop degree of parallelism, ignored here
   * @param append append if the vertex file exists 
   * @exception IOException
   * @exception FileNotFoundException
   */
  public static final void exportFlatFiles(OraclePropertyGraphBase pg,
                                           String vertexFileName,
                                           String edgeFileName,
                                           int dop,
                                           boolean append)
          throws IOException, FileNotFoundException{
    ms_log.info("exportFlatFiles: start");

    // Both files get a 16 MB buffer. With append set, existing content is kept and new lines go to
    // the end. The stream overload closes both streams when it finishes.
    OutputStream osVertex = new BufferedOutputStream(new FileOutputStream(vertexFileName, append),
                                                       16*1024*1024);
    OutputStream osEdge = new BufferedOutputStream(new FileOutputStream(edgeFileName, append),
                                                     16*1024*1024);
    
    // dop and append are passed on, but the stream overload reads neither and writes everything in
    // one pass on this thread.
    exportFlatFiles(pg, osVertex, osEdge, dop, append);
  }
  


  /**
   * Convert a CSV to OPV, while the key of vertex is the vid
   * If an error occurs during conversion, terminates the operation
   * by throwing an exception.
   *
   *  @param inCSV CSV stream
   *  @param vidColName vertex's id column name, null means we are using line number as the vid
   *  @param lOffsetVID vertex's id offset
   *  @param ctams set of property mapping pair
   *  @param dop degree of parallelism
   *  @param lOffsetLines line offset read from CSV, this is the offset for the position but not the vertex id
   *  @param dateFormat date format
   *  @param opvOS output Stream for opv
   *  @param dcl data listener
   */
  public static void convertCSV2OPV(InputStream inCSV,
                                    String vidColName,
                                    long lOffsetVID,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    OutputStream opvOS,
                                    DataConverterListener dcl){
      // Defaults to a comma delimiter, double-quote quoting and single-line records.
      OraclePropertyGraphCSVConverter.convertCSV2OPV(inCSV,
                                                     vidColName,
                                                     lOffsetVID,
                                                     ctams,
                                                     dop,
                                                     ',',
                                                     '\"',
                                                     lOffsetLines,
                                                     dateFormat,
                                                     false,
                                                     opvOS,
                                                     dcl);
  }
  
  /**
   * Convert a CSV to OPV, while the key of vertex is the vid
   * If an error occurs during conversion, terminates the operation
   * by throwing an exception.
   *
   *  @param inCSV CSV stream
   *  @param vidColName vertex's id column name, null means we are using line number as the vid
   *  @param lOffsetVID vertex's id offset
   *  @param ctams set of property mapping pair
   *  @param dop degree of parallelism
   *  @param lOffsetLines line offset read from CSV, this is the offset for the position but not the vertex id
   *  @param opvOS output Stream for opv
   *  @param dcl data listener
   */
  public static void convertCSV2OPV(InputStream inCSV,
                                    String vidColName,
                                    long lOffsetVID,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    long lOffsetLines,
                                    OutputStream opvOS,
                                    DataConverterListener dcl){
      // Same defaults, with no date format.
      OraclePropertyGraphCSVConverter.convertCSV2OPV(inCSV, 
                                                     vidColName,
                                                     lOffsetVID,
                                                     ctams,
                                                     dop,
                                                     ',',
                                                     '\"',
                                                     lOffsetLines,
                                                     null,
                                                     false,
                                                     opvOS,
                                                     dcl);
  }
  
  public static void convertCSV2OPV(InputStream inCSV,
                                    String vidColName,
                                    long lOffsetVID,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    char delimiterChar,
                                    char quotationChar,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    OutputStream opvOS,
                                    DataConverterListener dcl){
      OraclePropertyGraphCSVConverter.convertCSV2OPV(inCSV,
                                                     vidColName,
                                                     lOffsetVID,
                                                     ctams,
                                                     dop,
                                                     delimiterChar,
                                                     quotationChar,
                                                     lOffsetLines,
                                                     dateFormat,
                                                     false,
                                                     opvOS,
                                                     dcl); 
  }
  

  public static void convertCSV2OPV(InputStream inCSV,
                                    String vidColName,
                                    long lOffsetVID,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    char delimiterChar,
                                    char quotationChar,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    boolean allowMultiline,
                                    OutputStream opvOS,
                                    DataConverterListener dcl){
      OraclePropertyGraphCSVConverter.convertCSV2OPV(inCSV, 
                                                     vidColName,
                                                     lOffsetVID,
                                                     ctams,
                                                     dop,
                                                     delimiterChar,
                                                     quotationChar,
                                                     lOffsetLines,
                                                     dateFormat,
                                                     allowMultiline,
                                                     opvOS,
                                                     dcl); 
  }
  
  /**
   * Convert a CSV to OPE, while the key of edge is the eid 
   * If an error occurs during conversion, terminates the operation
   * by throwing an exception.
   *
   *  @param inCSV CSV stream
   *  @param eidColName edge's id column name, null means we are using line number as the eid
   *  @param lOffsetEID edge's id offset
   *  @param svidColName svid column name
   *  @param dvidColName dvid column name
   *  @param hasEdgeLabelCol whether edge has label column or not
   *  @param elColName edge's label column name, null if does not exist
   *  @param ctams set of property mapping pair
   *  @param dop degree of parallelism
   *  @param lOffsetLines line offset read from CSV, this is the offset for the position but not the edge id
   *  @param dateFormat date format
   *  @param opeOS output Stream for ope
   *  @param dcl data listener
   */
  public static void convertCSV2OPE(InputStream inCSV,
                                    String eidColName,
                                    long lOffsetEID,
                                    String svidColName,
                                    String dvidColName,
                                    boolean hasEdgeLabelCol,
                                    String elColName,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    OutputStream opeOS,
                                    DataConverterListener dcl){
      OraclePropertyGraphCSVConverter.convertCSV2OPE(inCSV, 
                                                     eidColName,
                                                     lOffsetEID,
                                                     svidColName,
                                                     dvidColName,
                                                     hasEdgeLabelCol,
                                                     elColName,
                                                     ctams,
                                                     dop,
                                                     ',',
                                                     '\"',
                                                     lOffsetLines,
                                                     dateFormat,
                                                     false,
                                                     opeOS,
                                                     dcl);
  }
  
  /**
   * Convert a CSV to OPE, while the key of edge is the eid 
   * If an error occurs during conversion, terminates the operation
   * by throwing an exception.
   *
   *  @param inCSV CSV stream
   *  @param eidColName edge's id column name, null means we are using line number as the eid
   *  @param lOffsetEID edge's id offset
   *  @param svidColName svid column name
   *  @param dvidColName dvid column name
   *  @param hasEdgeLabelCol whether edge has label column or not
   *  @param elColName edge's label column name, null if does not exist
   *  @param ctams set of attribute mapping pair
   *  @param dop degree of parallelism
   *  @param lOffsetLines line offset read from CSV, this is the offset for the position but not the edge id
   *  @param opeOS output Stream for ope
   *  @param dcl data listener
   */
  public static void convertCSV2OPE(InputStream inCSV,
                                    String eidColName,
                                    long lOffsetEID,
                                    String svidColName,
                                    String dvidColName,
                                    boolean hasEdgeLabelCol,
                                    String elColName,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    long lOffsetLines,
                                    OutputStream opeOS,
                                    DataConverterListener dcl){
      OraclePropertyGraphCSVConverter.convertCSV2OPE(inCSV,
                                                     eidColName,
                                                     lOffsetEID,
                                                     svidColName,
                                                     dvidColName,
                                                     hasEdgeLabelCol,
                                                     elColName,
                                                     ctams,
                                                     dop,
                                                     ',',
                                                     '\"',
                                                     lOffsetLines,
                                                     null,
                                                     false,
                                                     opeOS,
                                                     dcl);      
  }
  
  public static void convertCSV2OPE(InputStream inCSV,
                                    String eidColName,
                                    long lOffsetEID,
                                    String svidColName,
                                    String dvidColName,
                                    boolean hasEdgeLabelCol,
                                    String elColName,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    char delimiterChar,
                                    char quotationChar,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    OutputStream opeOS,
                                    DataConverterListener dcl){
      OraclePropertyGraphCSVConverter.convertCSV2OPE(inCSV, 
                                                     eidColName,
                                                     lOffsetEID,
                                                     svidColName,
                                                     dvidColName,
                                                     hasEdgeLabelCol,
                                                     elColName,
                                                     ctams,
                                                     dop,
                                                     delimiterChar,
                                                     quotationChar,
                                                     lOffsetLines,
                                                     dateFormat,
                                                     false,
                                                     opeOS,
                                                     dcl);      
  }
 
  public static void convertCSV2OPE(InputStream inCSV,
                                    String eidColName,
                                    long lOffsetEID,
                                    String svidColName,
                                    String dvidColName,
                                    boolean hasEdgeLabelCol,
                                    String elColName,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    char delimiterChar,
                                    char quotationChar,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    boolean allowMultiline,
                                    OutputStream opeOS,
                                    DataConverterListener dcl){
      // Passes 0L as the single vertex id offset, which the next overload applies to both source
      // and destination.
      OraclePropertyGraphCSVConverter.convertCSV2OPE(inCSV, 
                                                     eidColName,
                                                     lOffsetEID,
                                                     svidColName,
                                                     dvidColName,
                                                     0L,
                                                     hasEdgeLabelCol,
                                                     elColName,
                                                     ctams,
                                                     dop,
                                                     delimiterChar,
                                                     quotationChar,
                                                     lOffsetLines,
                                                     dateFormat,
                                                     allowMultiline,
                                                     opeOS,
                                                     dcl);      
  }
  
  
  /**
   * Convert a CSV to OPE, while the key of edge is the eid, source|dest vertices' vid has offset
   * If an error occurs during conversion, terminates the operation
   * by throwing an exception.
   *
   *  @param inCSV CSV stream
   *  @param eidColName edge's id column name, null means we are using line number as the eid
   *  @param lOffsetEID edge's id offset
   *  @param svidColName svid column name
   *  @param dvidColName dvid column name
   *  @param lOffsetVID vertices' id offset
   *  @param hasEdgeLabelCol whether edge has label column or not
   *  @param elColName edge's label column name, null if does not exist
   *  @param ctams set of attribute mapping pair
   *  @param dop degree of parallelism
   *  @param lOffsetLines line offset read from CSV, this is the offset for the position but not the edge id
   *  @param opeOS output Stream for ope
   *  @param dcl data listener
   */
  public static void convertCSV2OPE(InputStream inCSV,
                                    String eidColName,
                                    long lOffsetEID,
                                    String svidColName,
                                    String dvidColName,
                                    long lOffsetVID,
                                    boolean hasEdgeLabelCol,
                                    String elColName,
                                    ColumnToAttrMapping[] ctams,
                                    int dop,
                                    char delimiterChar,
                                    char quotationChar,
                                    long lOffsetLines,
                                    DateFormat dateFormat,
                                    boolean allowMultiline,
                                    OutputStream opeOS,
                                    DataConverterListener dcl){
      // The single vid offset is used for both source and destination.
      OraclePropertyGraphCSVConverter.convertCSV2OPE(inCSV, 
                                                     eidColName,
                                                     lOffsetEID,
                                                     svidColName,
                                                     dvidColName,
                                                     lOffsetVID,
                                                     lOffsetVID,
                                                     hasEdgeLabelCol,
                                                     elColName,
                                                     ctams,                                                 
                                                     dop,
                                                     delimiterChar,
                                                     quotationChar,
                                                     lOffsetLines,
                                                     dateFormat,
                                                     allowMultiline,
                                                     opeOS,
                                                     dcl);      
  }
  
  /**
  * Convert a CSV to OPE, while the key of edge is the eid, source|dest vertices' vid has offset
  * If an error occurs during conversion, terminates the operation
  * by throwing an exception.
  *
  *  @param inCSV CSV stream
  *  @param eidColName edge's id column name, null means we are using line number as the eid
  *  @param lOffsetEID edge's id offset
  *  @param svidColName svid column name
  *  @param dvidColName dvid column name
  *  @param lOffsetSVID src vertex's id offset
  *  @param lOffsetDVID dst vertex's id offset
  *  @param hasEdgeLabelCol whether edge has label column or not
  *  @param elColName edge's label column name, null if does not exist
  *  @param ctams set of attribute mapping pair
  *  @param dop degree of parallelism
  *  @param lOffsetLines line offset read from CSV, this is the offset for the position but not the edge id
  *  @param opeOS output Stream for ope
  *  @param dcl data listener
  */

 public static void convertCSV2OPE(InputStream inCSV,
                                   String eidColName,
                                   long lOffsetEID,
                                   String svidColName,
                                   String dvidColName,
                                   long lOffsetSVID,
                                   long lOffsetDVID,
                                   boolean hasEdgeLabelCol,
                                   String elColName,
                                   ColumnToAttrMapping[] ctams,
                                   int dop,
                                   char delimiterChar,
                                   char quotationChar,
                                   long lOffsetLines,
                                   DateFormat dateFormat,
                                   boolean allowMultiline,
                                   OutputStream opeOS,
                                   DataConverterListener dcl){
     OraclePropertyGraphCSVConverter.convertCSV2OPE(inCSV, 
                                                    eidColName,
                                                    lOffsetEID,
                                                    svidColName,
                                                    dvidColName,
                                                    lOffsetSVID,
                                                    lOffsetDVID,
                                                    hasEdgeLabelCol,
                                                    elColName,
                                                    ctams,                                                 
                                                    dop,
                                                    delimiterChar,
                                                    quotationChar,
                                                    lOffsetLines,
                                                    dateFormat,
                                                    allowMultiline,
                                                    opeOS,
                                                    dcl);      
 }
  
  /** vertices are not ordered
   * 
   * export vertices
   * 
   * @param itVertexArray
   * @param osVertex
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static void exportVertices(Iterator<Vertex>[] itVertexArray,
		  OutputStream osVertex)
		  		throws IOException, FileNotFoundException{
	  
	    Thread[] vertexExporters = null;
	    List<ExportWorker<Vertex>> vertexWorkers = new ArrayList<ExportWorker<Vertex>>();
	    
	    // A null array is rejected. An empty one starts no thread and only flushes.
	    if (itVertexArray == null) {
	      throw new OraclePropertyGraphException();
	    }
	    
	    /** Start vertex exporter. **/
	    if (itVertexArray.length > 0) {
	      // Starts one worker thread per iterator, all writing to the same osVertex. Each worker
	      // hands over whole lines in batches while holding the lock on the stream, so lines never
	      // interleave. The order of vertices across workers is not defined.
	      vertexExporters = new Thread[itVertexArray.length];
	    }
	    for (int idx = 0; idx < itVertexArray.length; idx++) {

	      ms_log.info("exportVertices: start exporting vertices at index " + idx);
	      // Start exporter
	      vertexWorkers.add(new ExportWorker<Vertex>(itVertexArray[idx], Vertex.class, osVertex));
	      vertexExporters[idx] = new Thread(vertexWorkers.get(idx));
	      vertexExporters[idx].start();
	    }

	    /** Wait for exporter to be done. **/
	    for (int idx = 0; idx < itVertexArray.length; idx++) {
	      try {
	        // An interrupt while waiting is logged and the wait moves on to the next worker. This
	        // method can therefore return while that worker is still writing.
	        vertexExporters[idx].join();
	        if(ms_bShowProgress)
	        	ms_log.info("exportVertices: finish exporting vertices at split " + idx);
	      } catch (InterruptedException e) {
	        ms_log.error("exportFlatFiles: operation not completed, exception is ", e);
	      }
	    }
	    
	    for (ExportWorker<Vertex> worker : vertexWorkers) {
	      if (worker.m_ioe != null) {
	        throw worker.m_ioe;
	      }
	    }
	    ms_log.debug("exportVertices: vertices - flush streams");
	    // Flushes but does not close osVertex; the caller owns it. IOExceptions inside workers are
	    // logged there and rethrown above.
	    osVertex.flush();

	    ms_log.info("exportVertices: end");
	    
  }
  
  /**
   * 2 MiB (2 * 1024 * 1024) buffer per pipe. A writer blocks once its pipe holds that much unread
   * data.
   */
  static int PIPE_SIZE = 2097152;
  private static final String szFieldDelimiter = ",";

  /**
   * This method verifies if input sources are valid for vertex/edge set.
   *
   * @param oaSources vertices/edges source flat files.
   * @param element  vertex/edge type
   */
  public static void validateSources(Object[] oaSources, String element)
  {
    // Rejects a null or empty array. String entries must name existing files, InputStream entries
    // are taken as they are, and anything else is rejected.
    if (oaSources == null || oaSources.length == 0)
    {
      throw new IllegalArgumentException("loadData: need at least one String/InputStream source");
    }

    for (int i = 0; i < oaSources.length; i++)
    {
      if (oaSources[i] instanceof String)
      {
        File f = new File((String) oaSources[i]);
        if (!f.exists()){
          throw new IllegalArgumentException("loadData: " + f.getName() + " flat file does not exist");
        }
      }
      else if (!(oaSources[i] instanceof InputStream)){
        throw new IllegalArgumentException("loadData: input " + element + " source must be either file name or inputstream");
      }
    }
  }
  
  /**
   * Sets exception handlers for splitter and data reader,
   * an uncaught exception in one of them stops both threads.
   *
   *
   * @param splitterThread vertex/edge source flat files splitter.
   * @param loaderThread data loader
   */
  public static void setExceptionHandlers(final Thread splitterThread, final Thread loaderThread){
    
    // Must be installed before either thread starts; a thread that fails earlier finds no handler.
    // Both threads must be non-null, since a handler is set on each directly. Each handler stops
    // the other thread first, then the failing thread itself.
    splitterThread.setUncaughtExceptionHandler(
                    new Thread.UncaughtExceptionHandler() {
                    	
                    	public void uncaughtException(Thread t, Throwable e) {
                            ms_log.debug("uncaughtException: caught exception on splitter, stop threads");
                                                   
                            
                            // interrupt loader if it is still running
                            if (loaderThread != null
                                              && loaderThread.isAlive()
                                              && !loaderThread.isInterrupted()) {
                            	
                              // A thread already marked as interrupted is left alone, so it is not
                              // signalled again by a second handler.
                              ms_log.debug("uncaughtException: stop loader thread");
                              
                              if (loaderThread instanceof OracleDBTaskThread){
                                // stop the db task instead of interrupting the thread
                                ((OracleDBTaskThread) loaderThread).stopOracleDbTask();
                              }
                              else{
                                loaderThread.interrupt();
                              }
                            }
                            
                            // interrupt splitter as well
                            if (splitterThread != null
                                              && splitterThread.isAlive()
                                              && !splitterThread.isInterrupted()) {
                              ms_log.debug("uncaughtException: stop splitter thread");
                              
                              if (splitterThread instanceof OracleDBTaskThread){
                                // stop the db task instead of interrupting the thread
                                ((OracleDBTaskThread) splitterThread).stopOracleDbTask();
                              }
                              else{
                                splitterThread.interrupt();
                              }
                            }
                          }                    	
                    });
    
    loaderThread.setUncaughtExceptionHandler(
                   new Thread.UncaughtExceptionHandler() {

                   	public void uncaughtException(Thread t, Throwable e) {
                    	
                        ms_log.debug("uncaughtException: caught exception on loader, stop threads");

                        // interrupt splitter if it is still running
                        if (splitterThread != null
                                          && splitterThread.isAlive()
                                          && !splitterThread.isInterrupted())
                        {
                          ms_log.debug("uncaughtException: stop splitter thread");
                          
                          if (splitterThread instanceof OracleDBTaskThread){
                            // stop the db task instead of interrupting the thread
                            ((OracleDBTaskThread) splitterThread).stopOracleDbTask();
                          }
                          else{
                            splitterThread.interrupt();
                          }
                        }
                        
                        // interrupt loader thread as well
                        if (loaderThread != null
                                          && loaderThread.isAlive()
                                          && !loaderThread.isInterrupted())
                        {   
                          ms_log.debug("uncaughtException: stop loader thread");
                          
                          if (loaderThread instanceof OracleDBTaskThread){
                            // stop the db task instead of interrupting the thread
                            ((OracleDBTaskThread) loaderThread).stopOracleDbTask();
                          }
                          else{
                            loaderThread.interrupt();
                          }
                        } 
                   }                    	
                });
  }
  
  /**
   * Waits for a loader thread to end. An interrupt from the splitter's handler does not cut the
   * wait short: the loader stops once its reader is closed, and its error is checked after.
   */
  public static void joinLoader(Thread loader)
  {
    while (loader.isAlive())
    {
      try
      {
        loader.join();
      }
      catch (InterruptedException ie)
      {
        ms_log.debug("joinLoader: interrupted, wait for the loader to end");
      }
    }
  }

  /**
   * Of the error found so far and the next one, the error that ended a load: a loader whose
   * reader was closed because another loader failed reports only an IOException.
   */
  public static Throwable loadErrorCause(Throwable tSoFar, Throwable t)
  {
    return (tSoFar == null || tSoFar instanceof IOException) ? t : tSoFar;
  }

  /**
   * Kick off the processing of splitter/loader, and wait for them to be done.
   *
   * @param splitter vertex/edge source flat files splitter.
   * @param loader data loader
   */
  public static void splitAndLoad(Thread splitter,
		  Thread loader)
		  		{
    // Failures inside either thread never reach these catch blocks; they go to the handlers set by
    // setExceptionHandlers.
    try
    {      
      // Start the loader before the splitter
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("splitAndLoad: loader start");
      } 
      // When the two threads are joined by piped streams, a writer blocks once its pipe is full,
      // so the reading side should already be running when the splitter starts.
      loader.start();

      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("splitAndLoad: splitter start");
      } 
      splitter.start();

      // Wait for the loader first
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("splitAndLoad: wait for loader to finish");
      }    
      // Joins the loader before the splitter. Neither join has a timeout.
      loader.join();

      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("splitAndLoad: wait for splitter to finish");
      } 

      // Wait for the splitter to finish
      splitter.join();
      
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("splitAndLoad: all done ");
      }
    }
    catch(InterruptedException ex)
    {
      String msg = "splitAndLoad: hit InterruptedException";
      throw new OraclePropertyGraphException(msg, ex);
    }
    catch (OraclePropertyGraphException ex){
      String msg = "splitAndLoad: hit OraclePropertyGraphException";
      throw new OraclePropertyGraphException(msg, ex);
    }
  }

  public static void prepareConfigVertexPropertiesFromOPVFile(Object[] oaVertexSources,
                                                              AbstractPgGraphConfigBuilder config,
                                                              int dop, 
                                                              OracleFileSplitterConfig ofsconfig) {
    Thread vertexSplitterThread = null;
    Thread propertyReaderThread = null; 
    
    InputStream[] isaVertex = null;
    OutputStream[] osaVertex = null;
    
    try {        
      // validateSources throws IllegalArgumentException, which the last catch wraps as
      // ERR_HIT_EXCEPTION.
      validateSources(oaVertexSources, "vertex");
      
      // Create set of pipes for vertex splitter/reader
      osaVertex = new OutputStream[dop];
      // One pipe per degree of parallelism. A dop of 0 creates no pipes; a negative dop throws
      // NegativeArraySizeException, which the last catch also wraps.
      for (int i= 0; i < dop; i++) {
        osaVertex[i] = new PipedOutputStream();
      }
      
      isaVertex = new InputStream[dop];
      for (int i = 0; i < dop; i++) {
        // Each reader end buffers PIPE_SIZE bytes from its paired writer.
        isaVertex[i] = new PipedInputStream((PipedOutputStream) osaVertex[i],
                                                      PIPE_SIZE);
      }

      DataLoaderListener dll = null;
      if (ofsconfig != null && ofsconfig.getDataLoaderListener() != null) {
        dll = ofsconfig.getDataLoaderListener();
      }
      
      // vertex splitter/reader threads
      OracleFileSplitter vertexSplitter =
          new OracleFileSplitter(true,
                                 oaVertexSources,
                                 osaVertex,
                                 ofsconfig);
      vertexSplitterThread = new Thread (vertexSplitter);
      
      PropertyReader propertyReader =
          new PropertyReader(true,  
                                isaVertex,
                                dop,
                                dll);
      propertyReaderThread = new Thread(propertyReader);
      
      setExceptionHandlers(vertexSplitterThread, propertyReaderThread);
      splitAndLoad(vertexSplitterThread, propertyReaderThread);
      if (vertexSplitter.getInternalThrowable() != null)
        throw new OraclePropertyGraphException(vertexSplitter.getInternalThrowable());
      if (propertyReader.m_tSave != null)
        throw new OraclePropertyGraphException(propertyReader.m_tSave);
      
      // Every collected property is added with its type mapped by getDatatypeAsPropertyType, so
      // unlisted classes become STRING.
      Map<String, Class> propertyMap = propertyReader.getPropertyMap();
      Set<Map.Entry<String, Class>> properties = propertyMap.entrySet();
      for (Map.Entry<String, Class> property : properties) {
        config.addVertexProperty(property.getKey(), getDatatypeAsPropertyType(property.getValue()));
      }      
    } catch(OraclePropertyGraphException ex) {
      // Already of the wrapped type, so it is rethrown unchanged rather than wrapped again.
      throw ex;
    } catch (IOException ex) {
      Message msg = new Message("ERR_HIT_IO", "addVertexPropertiesFromOPVFile");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    } catch(Exception ex) {
      Message msg = new Message("ERR_HIT_EXCEPTION", "addVertexPropertiesFromOPVFile");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    }
  }
  
  public static void prepareConfigEdgePropertiesFromOPVFile(Object[] oaEdgeSources,
                                                            AbstractPgGraphConfigBuilder config,
                                                            int dop, 
                                                            OracleFileSplitterConfig ofsconfig) {
    Thread edgeSplitterThread = null;
    Thread propertyReaderThread = null; 
    
    InputStream[] isaEdge = null;
    OutputStream[] osaEdge = null;
    
    try {     
      // Same checks and wrapping as the vertex variant.
      validateSources(oaEdgeSources, "edge");
      
      // Create set of pipes for edge splitter/reader
      osaEdge = new OutputStream[dop];
      // One pipe per degree of parallelism, with the same handling of 0 and of negative values as
      // the vertex variant.
      for (int i= 0; i < dop; i++) {
        osaEdge[i] = new PipedOutputStream();
      }
      
      isaEdge = new InputStream[dop];
      for (int i = 0; i < dop; i++) {
        isaEdge[i] = new PipedInputStream((PipedOutputStream) osaEdge[i],
                                                      PIPE_SIZE);
      }

      DataLoaderListener dll = null;
      if (ofsconfig != null && ofsconfig.getDataLoaderListener() != null) {
        dll = ofsconfig.getDataLoaderListener();
      }
      
      // edge splitter/reader threads
      OracleFileSplitter edgeSplitter =
          new OracleFileSplitter(true,
                                 oaEdgeSources,
                                 osaEdge,
                                 ofsconfig);
      edgeSplitterThread = new Thread (edgeSplitter);
      
      PropertyReader propertyReader =
          new PropertyReader(false,  
                                isaEdge,
                                dop,
                                dll);
      propertyReaderThread = new Thread(propertyReader);
      
      setExceptionHandlers(edgeSplitterThread, propertyReaderThread);
      splitAndLoad(edgeSplitterThread, propertyReaderThread);
      if (edgeSplitter.getInternalThrowable() != null)
        throw new OraclePropertyGraphException(edgeSplitter.getInternalThrowable());
      if (propertyReader.m_tSave != null)
        throw new OraclePropertyGraphException(propertyReader.m_tSave);
      
      Map<String, Class> propertyMap = propertyReader.getPropertyMap();
      Set<Map.Entry<String, Class>> properties = propertyMap.entrySet();
      for (Map.Entry<String, Class> property : properties) {
        // Edge properties get the same type mapping as vertex properties.
        config.addEdgeProperty(property.getKey(), getDatatypeAsPropertyType(property.getValue()));
      }      
    } catch(OraclePropertyGraphException ex) {
      throw ex;
    } catch (IOException ex) {
      Message msg = new Message("ERR_HIT_IO", "addVertexPropertiesFromOPVFile");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    } catch(Exception ex) {
      Message msg = new Message("ERR_HIT_EXCEPTION", "addVertexPropertiesFromOPVFile");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    }
  }
  
  
  public static PropertyType getDatatypeAsPropertyType(Class dtClass){
    // Short and Byte widen to INTEGER. Character, the data wrappers, every other class and null
    // all fall through to STRING.
    if (Integer.class.equals(dtClass) ||
        Short.class.equals(dtClass) ||
        Byte.class.equals(dtClass)) {
      return PropertyType.INTEGER;
    }
    
    if (Long.class.equals(dtClass)) {
      return PropertyType.LONG;
    }
    
    if (Boolean.class.equals(dtClass)) {
      return PropertyType.BOOLEAN;
    }
    
    if (Date.class.equals(dtClass)) {
      return PropertyType.DATE;
    }
    if (Float.class.equals(dtClass)) {
      return PropertyType.FLOAT;
    }
    if (Double.class.equals(dtClass)) {
      return PropertyType.DOUBLE;
    }
    
    return PropertyType.STRING;
  }
  
  

  /**
   * Export edges
   * 
   * @param itEdgeArray
   * @param osEdge
   * @throws IOException
   * @throws FileNotFoundException
   */
  public static void exportEdges(Iterator<Edge>[] itEdgeArray,
		  OutputStream osEdge)
		  		throws IOException, FileNotFoundException{
	  
	    Thread[] edgeExporters = null;
	    List<ExportWorker<Edge>> edgeWorkers = new ArrayList<ExportWorker<Edge>>();
	    
	    if (itEdgeArray == null) {
	      throw new OraclePropertyGraphException();
	    }
	    
	    /** Start edge exporter. **/
	    if (itEdgeArray.length > 0) {
	      // Same scheme as exportVertices: one worker per iterator, whole-line batches under the
	      // lock on osEdge, and no defined order across workers.
	      edgeExporters = new Thread[itEdgeArray.length];
	    }
	    for (int idx = 0; idx < itEdgeArray.length; idx++) {
	      ms_log.info("exportEdge: start exporting edges at index " + idx);
	      // Start exporter
	      edgeWorkers.add(new ExportWorker<Edge>(itEdgeArray[idx], Edge.class, osEdge));
	      edgeExporters[idx] = new Thread(edgeWorkers.get(idx));
	      edgeExporters[idx].start();
	    }

	    /** Wait for exporter to be done. **/
	    for (int idx = 0; idx < itEdgeArray.length; idx++) {
	      try {
	        // As for vertices, an interrupt is logged and the remaining workers are still awaited.
	        edgeExporters[idx].join();
	        if (ms_bShowProgress)
	        	ms_log.info("exportEdges: finish exporting edges at split " + idx);
	      } catch (InterruptedException e) {
	          ms_log.error("exportEdges: operation not completed, exception is ", e);
	      }
	    }
	    
	    for (ExportWorker<Edge> worker : edgeWorkers) {
	      if (worker.m_ioe != null) {
	        throw worker.m_ioe;
	      }
	    }
	    ms_log.debug("exportEdges: edges - flush streams");
	    // Flushes but does not close osEdge; the caller owns it.
	    osEdge.flush();

	    ms_log.info("exportEdges: end");
  }
  
  
  
  /**
   * Export vertices and edges to flat files.
   *
   * @param pg property graph ref.
   * @param osVertex vertex stream
   * @param osEdge edge stream
   * @param dop degree of parallelism
   * @param append append if the vertex file exists
   * @exception IOException
   * @exception FileNotFoundException
   */
  public static void exportFlatFiles(OraclePropertyGraphBase pg,
                                     OutputStream osVertex,
                                     OutputStream osEdge,
                                     final int dop,
                                     final boolean append)
          throws IOException, FileNotFoundException {
    // Writes all vertices, then all edges, one line per property. An element without properties
    // gets a single line without a key. Both streams are flushed and closed at the end, so callers
    // must not write to them afterwards.
    ms_log.info("exportFlatFiles: start");
    
    int iCountVertices = 0;
    int iCountEdges = 0;
    int iCountVertexRows = 0;
    int iCountEdgeRows = 0;

    Set<String> vertexKeys = new HashSet<String>();
    Set<String> edgeKeys = new HashSet<String>();
    Iterator<String> vertexKeyIterator = null;
    Iterator<String> edgeKeyIterator = null;

    String szPropertyKey = null;
    Object value = null;
    String szFieldDelimiter = ",";
    byte[] baFieldDelimiter = szFieldDelimiter.getBytes();
    String szRecordDelimiter = "\n";
    byte[] baRecordDelimiter = szRecordDelimiter.getBytes();

    Iterator<Vertex> itVertices = pg.getVertices().iterator();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    while (itVertices != null && itVertices.hasNext()) {
      iCountVertices++;
      OracleVertexBase v = (OracleVertexBase) itVertices.next();
      String szLabel = v.label(); 

      vertexKeys = v.getPropertyKeys();      
      // A vertex without properties gets key "%20" and four empty value fields. The label,
      // preceded by its own delimiter, is added only when one exists.
      if (vertexKeys.isEmpty()) {
        iCountVertexRows++;
        osVertex.write(v.getId().toString().getBytes());
        osVertex.write(baFieldDelimiter);
		osVertex.write( escape(" ") );
		osVertex.write(baFieldDelimiter); 
        osVertex.write(baFieldDelimiter);
        osVertex.write(baFieldDelimiter);
        osVertex.write(baFieldDelimiter);
        if (szLabel != null && !szLabel.isEmpty()){
          osVertex.write(baFieldDelimiter);
          osVertex.write(escape(szLabel));
        }
        osVertex.write(baRecordDelimiter);
      } else {
        vertexKeyIterator = vertexKeys.iterator();
        while (vertexKeyIterator != null && vertexKeyIterator.hasNext()) {
          iCountVertexRows++;
          osVertex.write(v.getId().toString().getBytes());
          osVertex.write(baFieldDelimiter); 
          szPropertyKey = vertexKeyIterator.next();
		  // A null or empty key is written as a single space, which escape turns into "%20".
		  if (szPropertyKey == null || szPropertyKey.isEmpty()) {
			    szPropertyKey = " ";
		  }
		  osVertex.write(escape(szPropertyKey));
		  osVertex.write(baFieldDelimiter);
          value = v.getProperty(szPropertyKey);
          writeValue(osVertex, value, baFieldDelimiter, sdf);
          // Property lines always carry the delimiter before the label column, even when there is
          // no label.
          osVertex.write(baFieldDelimiter);
          if (szLabel != null && !szLabel.isEmpty()){
            osVertex.write(escape(szLabel));
          }
          osVertex.write(baRecordDelimiter);
        }
      }
    }
    ms_log.info("# of vertices : " + iCountVertices);
    ms_log.info("# of vertex rows : " + iCountVertexRows);

    Iterator<Edge> itEdges = pg.getEdges().iterator();
    while (itEdges != null && itEdges.hasNext()) {
      iCountEdges++;

      OracleEdgeBase e = (OracleEdgeBase) itEdges.next();
      edgeKeys = e.getPropertyKeys();
      if (edgeKeys.isEmpty()) {
        iCountEdgeRows++;
        osEdge.write(e.getId().toString().getBytes());
        osEdge.write(baFieldDelimiter);

        // OUT is the source and IN the destination, matching the svid, dvid column order.
        OracleVertexBase vSource = (OracleVertexBase) e.getVertex(Direction.OUT);
        OracleVertexBase vDestination = (OracleVertexBase) e.getVertex(Direction.IN);

        osEdge.write(vSource.getId().toString().getBytes());
        osEdge.write(baFieldDelimiter);
        osEdge.write(vDestination.getId().toString().getBytes());
        osEdge.write(baFieldDelimiter);
        osEdge.write(escape(e.getLabel()));
        osEdge.write(baFieldDelimiter);
        osEdge.write(escape(SPACE_DELIMITER));
        osEdge.write(baFieldDelimiter); 
        osEdge.write(baFieldDelimiter);
        osEdge.write(baFieldDelimiter);
        osEdge.write(baFieldDelimiter);
        osEdge.write(baRecordDelimiter);
      } else {
        edgeKeyIterator = edgeKeys.iterator();
        
        while (edgeKeyIterator != null && edgeKeyIterator.hasNext()) {
          iCountEdgeRows++;
          osEdge.write(e.getId().toString().getBytes());
          osEdge.write(baFieldDelimiter);

          OracleVertexBase vSource = (OracleVertexBase) e.getVertex(Direction.OUT);
          OracleVertexBase vDestination = (OracleVertexBase) e.getVertex(Direction.IN);

          osEdge.write(vSource.getId().toString().getBytes());
          osEdge.write(baFieldDelimiter);
          osEdge.write(vDestination.getId().toString().getBytes());
          osEdge.write(baFieldDelimiter);
          osEdge.write(escape(e.getLabel()));
          osEdge.write(baFieldDelimiter);
          szPropertyKey = edgeKeyIterator.next();
          if (szPropertyKey == null || szPropertyKey.isEmpty()) {
            szPropertyKey = " ";
          }
          osEdge.write(escape(szPropertyKey));
          osEdge.write(baFieldDelimiter);
          value = e.getProperty(szPropertyKey);
          writeValue(osEdge, value, baFieldDelimiter, sdf);
          osEdge.write(baRecordDelimiter);
        }
      }
    }
    ms_log.info("# of edges : " + iCountEdges);
    ms_log.info("# of edge rows : " + iCountEdgeRows);
    
    
    osVertex.flush();
    osEdge.flush();
    
    osVertex.close();
    osEdge.close();
    
    ms_log.info("exportFlatFiles: end");
  }
  
  /**
   * A worker class for parallel export of vertices/edges
   * 
   * @param <T> Vertex/Edge
   *
   */
  protected static final class ExportWorker<T extends Element> implements Runnable {
    
    Iterator<T> iterator;
    Class<T> theClass;
    OutputStream os;
    /**
     * Each worker owns its buffer, so only the shared os needs locking.
     */
    ByteArrayOutputStream baos;
    /**
     * The IOException that ended this worker, if any, read by the caller after join.
     */
    volatile IOException m_ioe;
    
    public ExportWorker(Iterable<T> iterable, Class<T> theClass, OutputStream os){
      // The iterator is taken here, on the constructing thread, and consumed later on the worker
      // thread.
      this.iterator = iterable.iterator();
      this.theClass = theClass;
      this.os = os;
      // The initial 16 MB capacity, above the 12 MB flush threshold, leaves about 4 MB for the
      // lines of the element that crosses the threshold before the array has to grow.
      this.baos = new ByteArrayOutputStream(16*1024*1024);
    }
    
    public ExportWorker(Iterator<T> iterator, Class<T> theClass, OutputStream os){
      this.iterator = iterator;
      this.theClass = theClass;
      this.os = os;
      this.baos = new ByteArrayOutputStream(16*1024*1024);
    }
    
    /**
     * The branch is chosen by the class given at construction. The iterator is cast unchecked, so
     * it must really yield that element type.
     */
    public void run() {
      if (Vertex.class.isAssignableFrom(theClass)){
        exportVertices((Iterator<Vertex>) iterator, os);
      }
      if (Edge.class.isAssignableFrom(theClass)){
        exportEdges((Iterator<Edge>) iterator, os);
      }
    }

    /**
     * Export vertices
     * 
     * @param itVertices vertices iterators
     * @param os
     */
    private void exportVertices(Iterator<Vertex> itVertices, OutputStream os){
  
      try {
        int iCountVertices = 0;
        int iCountVertexRows = 0;
  
        Set<String> vertexKeys = null;
        Iterator<String> vertexKeyIterator = null;
  
        String szPropertyKey = null;
        Object value = null;
        String szFieldDelimiter = ",";
        byte[] baFieldDelimiter = szFieldDelimiter.getBytes(OraclePropertyGraphUtilsBase.ms_szCS);
        String szRecordDelimiter = "\n";
        byte[] baRecordDelimiter = szRecordDelimiter.getBytes(OraclePropertyGraphUtilsBase.ms_szCS);
       
  
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        
        while (itVertices != null && itVertices.hasNext()) {
          iCountVertices++;
          OracleVertexBase v = (OracleVertexBase) itVertices.next();
          String szLabel = v.label(); 
          vertexKeys = v.getPropertyKeys();
          
          if (vertexKeys.isEmpty()) {
            iCountVertexRows++;
            baos.write(v.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
            baos.write(baFieldDelimiter);
    		    baos.write( escape(" ") );
    		    baos.write(baFieldDelimiter); 
    		    baos.write(baFieldDelimiter);
    		    baos.write(baFieldDelimiter);
    		    baos.write(baFieldDelimiter);
    		    if (szLabel != null && !szLabel.isEmpty()){
    		      baos.write(baFieldDelimiter);
              baos.write(escape(szLabel));
    		    }
            baos.write(baRecordDelimiter);
          } else {
            vertexKeyIterator = vertexKeys.iterator();
            while (vertexKeyIterator != null && vertexKeyIterator.hasNext()) {
              iCountVertexRows++;
              baos.write(v.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
              baos.write(baFieldDelimiter); 
      
              szPropertyKey = vertexKeyIterator.next();
      		  if (szPropertyKey == null || szPropertyKey.isEmpty()) {
      		    szPropertyKey = " ";
      		  }
          	  baos.write(escape(szPropertyKey));
          	  baos.write(baFieldDelimiter);
      
              value = v.getProperty(szPropertyKey);
              OraclePropertyGraphUtilsBase.writeValue(baos, value, baFieldDelimiter, sdf);
              // Worker lines add the delimiter and label only when a label exists. A line without
              // a label ends right after the value fields.
              if (szLabel != null && !szLabel.isEmpty()){
                baos.write(baFieldDelimiter);
                baos.write(escape(szLabel));
              }
              baos.write(baRecordDelimiter);
            }
            
          }
          // Checked once per element, after all of its lines are written, so a batch always ends
          // on a whole line. 12 * 1024 * 1024 is 12,582,912 bytes.
          if (baos.size() > 12*1024*1024){
            // ByteArrayOutputStream.flush does nothing; the data moves only through writeTo.
            baos.flush();
            // writeTo and reset run under the lock on os. Every worker sharing os takes the same
            // lock.
            synchronized(os){
              baos.writeTo(os);
              baos.reset();
            }
            if ( ms_bShowProgress){
              ms_log.info("exportVertices: flush baos, size go down to " + baos.size());
            }
          }
        }
        baos.flush();
        
        // The last partial batch is written, and os flushed, under the same lock.
        synchronized(os){
          baos.writeTo(os);
          baos.reset();
          os.flush();
        }
        if (ms_bShowProgress){
          ms_log.info("exportVertices: last batch flush baos, size go down to " + baos.size());
        }
        
        ms_log.info("# of vertices : " + iCountVertices);
        ms_log.info("# of vertex rows : " + iCountVertexRows);
      } catch (IOException ioe){
        ms_log.error("hit IOException when exporting vertices");
        m_ioe = ioe;
      }
    }
    
    /**
     * Export edges
     * 
     * @param itEdges edges iterator
     * @param os
     */
    private void exportEdges(Iterator<Edge> itEdges, OutputStream os){

      try {
        int iCountEdges = 0;
        int iCountEdgeRows = 0;
    
        Set<String> edgeKeys = null;
        Iterator<String> edgeKeyIterator = null;
    
        String szPropertyKey = null;
        Object value = null;
        String szFieldDelimiter = ",";
        byte[] baFieldDelimiter = szFieldDelimiter.getBytes(OraclePropertyGraphUtilsBase.ms_szCS);
        String szRecordDelimiter = "\n";
        byte[] baRecordDelimiter = szRecordDelimiter.getBytes(OraclePropertyGraphUtilsBase.ms_szCS);
    
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        while (itEdges != null && itEdges.hasNext()) {
          iCountEdges++;
          OracleEdgeBase e = (OracleEdgeBase) itEdges.next();
          edgeKeys = e.getPropertyKeys();

          if (edgeKeys.isEmpty()) {
            iCountEdgeRows++;
            baos.write(e.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
            baos.write(baFieldDelimiter);
    
            OracleVertexBase vSource = (OracleVertexBase) e.getVertex(Direction.OUT);
            OracleVertexBase vDestination = (OracleVertexBase) e.getVertex(Direction.IN);
    
            baos.write(vSource.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
            baos.write(baFieldDelimiter);
            baos.write(vDestination.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
            baos.write(baFieldDelimiter);
            baos.write(OraclePropertyGraphUtilsBase.escape(e.getLabel()));
            baos.write(baFieldDelimiter);
            baos.write(OraclePropertyGraphUtilsBase.escape(SPACE_DELIMITER));
            baos.write(baFieldDelimiter); 
            baos.write(baFieldDelimiter);
            baos.write(baFieldDelimiter);
            baos.write(baFieldDelimiter);
            baos.write(baRecordDelimiter);
          } else {
            edgeKeyIterator = edgeKeys.iterator();
            while (edgeKeyIterator != null && edgeKeyIterator.hasNext()) {
              iCountEdgeRows++;
              baos.write(e.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
              baos.write(baFieldDelimiter);
      
              OracleVertexBase vSource = (OracleVertexBase) e.getVertex(Direction.OUT);
              OracleVertexBase vDestination = (OracleVertexBase) e.getVertex(Direction.IN);
      
              baos.write(vSource.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
              baos.write(baFieldDelimiter);
              baos.write(vDestination.getId().toString().getBytes(OraclePropertyGraphUtilsBase.ms_szCS));
              baos.write(baFieldDelimiter);
              baos.write(OraclePropertyGraphUtilsBase.escape(e.getLabel()));
              baos.write(baFieldDelimiter);
      
              szPropertyKey = edgeKeyIterator.next();
      		  if (szPropertyKey == null || szPropertyKey.isEmpty()) {
      		    szPropertyKey = " ";
      		  }
          	  baos.write(OraclePropertyGraphUtilsBase.escape(szPropertyKey));
          	  baos.write(baFieldDelimiter);
      
              value = e.getProperty(szPropertyKey);
              OraclePropertyGraphUtilsBase.writeValue(baos, value, baFieldDelimiter, sdf);
              baos.write(baRecordDelimiter);
            }
          }
          // Same whole-line batching at 12 MB as for vertices.
          if (baos.size() > 12*1024*1024){
            baos.flush();
            synchronized(os){
              baos.writeTo(os);
              baos.reset();
            }
            if ( ms_bShowProgress){
              ms_log.info("exportEdges: flush baos, size go down to " + baos.size());
            }
          }
        }
        baos.flush();
        
        synchronized(os){
          baos.writeTo(os);
          baos.reset();
          os.flush();
        }
        
        if (ms_bShowProgress){
          ms_log.info("exportEdges: last batch flush baos, size go down to " + baos.size());
        }
        ms_log.info("# of edges : " + iCountEdges);
        ms_log.info("# of edge rows : " + iCountEdgeRows);
      } catch (IOException ioe){
        ms_log.error("hit IOException when exporting edges");
        m_ioe = ioe;
      }
    }
 }

  /**
   * Convert a RDBMS table into OPV.
   * The query uses a parallel hint with the given degree of parallelism.
   *  
   * @param conn
   * @param rdbmsTableName
   * @param vidColName
   * @param lVIDOffset
   * @param ctams
   * @param dop
   * @param opvOS
   */
  public static void convertRDBMSTable2OPV(Connection conn,
                                           String rdbmsTableName,
                                           String vidColName,
                                           long lVIDOffset,
                                           ColumnToAttrMapping[] ctams,
                                           final int dop,
                                           OutputStream opvOS,
                                           DataConverterListener dcl){
    convertRDBMSTable2OPV(conn,
            rdbmsTableName,
            vidColName,
            lVIDOffset,
            ctams,
            dop,
            opvOS,
            dcl,
            null);
  }

  /**
   * Convert a RDBMS table into OPV.
   * The query uses a parallel hint with the given degree of parallelism.
   *  
   * @param conn
   * @param rdbmsTableName
   * @param vidColName
   * @param lVIDOffset
   * @param ctams
   * @param dop
   * @param opvOS
   * @param bc
   * @param dcl
   */
  public static void convertRDBMSTable2OPV(Connection conn,
                                           String rdbmsTableName,
                                           String vidColName,
                                           long lVIDOffset,
                                           ColumnToAttrMapping[] ctams,
                                           int dop,
                                           OutputStream opvOS,
                                           DataConverterListener dcl,
                                           BackendConfig bc){
    if (conn == null){
      throw new IllegalArgumentException("convertRDBMSTable2OPV: conn can not be null");
    }
    if (rdbmsTableName == null || rdbmsTableName.length() == 0){
      throw new IllegalArgumentException("convertRDBMSTable2OPV: rdbms table name can not be null or empty");
    }
    // A negative dop is replaced by 8. A dop of 0 is kept and means a parallel hint without a
    // degree.
    if (dop < 0){
      dop = 8;
      ms_log.error("convertRDBMSTable2OPV: dop can not be negative, set it to default value 8");
    }
    if (opvOS == null){
      throw new IllegalArgumentException("convertRDBMSTable2OPV: opv output stream can not be null");
    }
    
    List<String> columnNames = new ArrayList<String>();
    Map<String, String> columnName2AttrNameMap = new HashMap<String, String>();
    Map<String, Class> columnName2DTMap = new HashMap<String, Class>();
    // ctams must not be null. A column named twice keeps its last attribute name and type in both
    // maps but appears twice in columnNames.
    for (ColumnToAttrMapping e : ctams){
      String columnName = e.getColumnName();
      String attrName = e.getAttrName();
      Class dtClass = e.getDTClass();
      columnNames.add(columnName);
      columnName2AttrNameMap.put(columnName, attrName);
      columnName2DTMap.put(columnName, dtClass);
    }
    
    // determine whether the vid column is numeric
    ResultSet rs = null;
    PreparedStatement stmt = null;
    boolean bVIDIsIntOrLong = false;
    
    if (vidColName != null){
      if (ms_log.isDebugEnabled()){
        ms_log.debug("convertRDBMSTable2OPV: vidColName = " + vidColName);
      }
      try {
        StringBuilder sb = new StringBuilder();
        // The predicate 1 < 0 is always false, so no rows come back. The query runs only to read
        // the vid column's type from the metadata.
        sb.append("select "+  Util.enquoteNameSQLName(conn, vidColName)  + " from " + Util.enquoteNameSQLName(conn, rdbmsTableName) + " where 1 < 0");
        if (ms_log.isDebugEnabled()){
          ms_log.debug("convertRDBMSTable2OPV: query to find out type of column " + vidColName + " is " + sb.toString());
        }
        stmt = conn.prepareStatement(sb.toString());
        rs = stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int vidType = rsmd.getColumnType(1);
        
        if (ms_log.isDebugEnabled()){
          ms_log.debug("convertRDBMSTable2OPV: type of column " + vidColName + " is " + vidType);
        }
        
        // DECIMAL and NUMERIC count as integral, so such a vid is later truncated by longValue:
        // 12.9 becomes 12. For any other type, getObject must return a String, because that value
        // is hashed below.
        if (vidType == Types.TINYINT || vidType == Types.SMALLINT || vidType == Types.INTEGER
            || vidType == Types.BIGINT || vidType == Types.DECIMAL || vidType == Types.NUMERIC){
          bVIDIsIntOrLong = true;
        }
      } catch (SQLException e) {
        throw new OraclePropertyGraphException(e);
      } finally{
        quietlyCloseResultSetAndStmt(rs, stmt);
      }
    }
      
    if (ms_log.isDebugEnabled()){
      ms_log.debug("convertRDBMSTable2OPV: bVIDIsIntOrLong = " + bVIDIsIntOrLong);
    }
    
    // Lines collect in memory and move to opvOS in batches above 12 MB. The 16 MB initial capacity
    // leaves room for the last row's lines.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(16*1024*1024); // store at most 16 MB in memory
    long[] lErrors = new long[1];
    lErrors[0] = 0;
    
    Object vid = null;
    long lvid = 0;
    long lVertices = 0;
    long lLines = 0;
    try{
      
      // compose query
      StringBuilder query = new StringBuilder();
      query.append("\n select ");
      if ( dop == 0){
        // A dop of 0 gives the bare parallel hint and leaves the degree to the database; any other
        // value gives parallel(dop).
        query.append(" /*+ parallel */ ");
      }
      else{
        query.append(" /*+ parallel(").append(dop).append(") */ ");
      }
      // Without a vid column, ROWNUM numbers the rows and serves as the vid.
      query.append(vidColName != null ? Util.enquoteColumnName(conn, vidColName) : "ROWNUM");
      for (String columnName : columnNames){
        query.append( ", " + Util.enquoteColumnName(conn, columnName));
      }
      query.append(" from " + Util.enquoteTableName(conn, rdbmsTableName));
      
      if (ms_log.isDebugEnabled()){
        ms_log.debug("convertRDBMSTable2OPV: stmt is " + query.toString());
      }
      
      String szQuery = query.toString();
      
      stmt = conn.prepareStatement(szQuery);
      rs = stmt.executeQuery();

      // Applies to later fetches from this result set: 10000 rows per round trip.
      rs.setFetchSize(10000);
      while(rs.next()){

        vid = rs.getObject(vidColName != null ? vidColName : "ROWNUM");
        // Rows whose vid is NULL are skipped and not counted as vertices.
        if (vid == null){
          continue;
        }
        
        lvid = 0;
        
        // user given vid column
        if (vidColName != null){
          if (bVIDIsIntOrLong){
            lvid = (long) castRDBMSObject(vid, Long.class);
          }
          else{
            String vidstr = (String) vid;
            // Non-numeric vids are hashed with hash64 and seed 0. Equal strings always map to the
            // same id, which is why convertRDBMSTable2OPE, hashing with the same seed, produces
            // matching endpoints. Distinct strings can collide.
            lvid = hash64(vidstr, 0, vidstr.length(), 0);
          }
        }
        else{    
          lvid = (long) castRDBMSObject(vid, Long.class);
        }
        
        // The offset is added after casting or hashing; long overflow wraps without an error.
        lvid += lVIDOffset; // use offset if given from user 
        
        if (ms_log.isDebugEnabled()){
          ms_log.debug("convertRDBMSTable2OPV: lvid = " + lvid);
        }
        
        if (columnNames.size() == 0){
          if (ms_log.isDebugEnabled()){
            ms_log.debug("convertRDBMSTable2OPV: no key/value pairs, write one line to the output stream");
          }
          writeOneVertexLineWithoutKV(baos, lvid);
          flushIfReachLimit(baos, opvOS, 12*1024*1024);
          lLines++;
          if (ms_log.isDebugEnabled()){
            ms_log.debug("convertRDBMSTable2OPV: lLines = " + lLines);
          }
        }
        else{        
          boolean hasNonNullValue = false;
          // The key order of the HashMap, not the order of ctams, decides the order of property
          // lines within a vertex.
          for (String columnName : columnName2AttrNameMap.keySet()){    
            String szPropertyKey = columnName2AttrNameMap.get(columnName);
            // check PropertyName's size
            if (bc != null && bc.doesPropertyNameSizeExceedLimit(escape(szPropertyKey))){
              lErrors[0]++;
              StringBuilder sb = new StringBuilder();
              sb.append("hit Exception when converting vertex: ").append(lvid);
              sb.append(" ,property name exceed the limit: ").append(bc.getPropertyNameSizeLimit());
              
              // A listener returning true lets conversion go on. The count it receives is the
              // number of vertices finished so far.
              if (dcl != null && dcl.continueOnError(lErrors[0], lVertices, vid, sb.toString())){
                // logging has been taken care of at dcl
                continue;
              }
              else{
                OraclePropertyGraphException e = new OraclePropertyGraphException(sb.toString());
                ms_log.error("convertRDBMSTable2OPV: did not pass BackendConfig check ", e);
                throw e;
              }
            }
            
            Class dtClass = columnName2DTMap.get(columnName);  
            Object obj = rs.getObject(columnName); // let JDBC do the type conversion
            
            // A NULL column value produces no line.
            if (obj != null){
              hasNonNullValue = true;
              Object value = castRDBMSObject(obj, dtClass);
              if (ms_log.isDebugEnabled()){
                ms_log.debug("convertRDBMSTable2OPV: key = " + szPropertyKey + ", value = " + value.toString() + ", write one line to the output stream");
              }
              // lErrors is a one-element array so this call can increase the shared error count.
              writeOneVertexLineWithKV(baos, lvid, szPropertyKey, value, bc, dcl, lErrors);
              // Moves the buffer to opvOS whenever it exceeds 12 MB (12,582,912 bytes).
              flushIfReachLimit(baos, opvOS, 12*1024*1024);
              lLines++;
              if (ms_log.isDebugEnabled()){
                ms_log.debug("convertRDBMSTable2OPV: lLines = " + lLines);
              }
            }
          }
          
          // A row whose mapped columns are all NULL, or all skipped, still gets one line without a
          // key, so the vertex exists.
          if (!hasNonNullValue){
            if (ms_log.isDebugEnabled()){
              ms_log.debug("convertRDBMSTable2OPV: no key/value pairs, write one line to the output stream");
            }
            writeOneVertexLineWithoutKV(baos, lvid);
            flushIfReachLimit(baos, opvOS, 12*1024*1024);
            lLines++;
            if (ms_log.isDebugEnabled()){
              ms_log.debug("convertRDBMSTable2OPV: lLines = " + lLines);
            }
          }
        }
        
        lVertices++;
      }
      
      // A limit of 0 writes whatever is still buffered.
      flushIfReachLimit(baos, opvOS);
      
    } catch(SQLException e){
      String msg = "convertRDBMSTable2OPV: hit SQLException when converting vertex " + (vid != null ? vid : "NULL");
      ms_log.error(msg);
      // This catch is outside the row loop. When the listener allows going on, the lines read so far
      // are written and the method returns normally; no further rows are read.
      if (dcl != null){
        lErrors[0]++;
        if (dcl.continueOnError(lErrors[0], lVertices, vid, msg)){
          // logging has been taken care of at dcl; the lines buffered so far are written
          try { flushIfReachLimit(baos, opvOS); }
          catch (IOException ioe) { throw new OraclePropertyGraphException(msg, ioe); }
        }
        else{
          throw new OraclePropertyGraphException(msg, e);
        }
      }
      else{  
        throw new OraclePropertyGraphException(msg, e);
      }
    } catch(IOException e){
      String msg = "convertRDBMSTable2OPE: hit IOException when converting vertex " + (vid != null ? vid : "NULL");
      ms_log.error(msg);
      if (dcl != null){
        lErrors[0]++;
        if (dcl.continueOnError(lErrors[0], lVertices, vid, msg)){
          // logging has been taken care of at dcl
        }
        else{
          throw new OraclePropertyGraphException(msg, e);
        }
      }
      else{
        throw new OraclePropertyGraphException(msg, e);
      }
    } finally{
      quietlyCloseResultSetAndStmt(rs, stmt);
      try {
        // opvOS is flushed but never closed; the caller owns it.
        opvOS.flush();
      } catch (IOException e) {
        ms_log.error("hit IOException when flushing edges from csv to opv");
      }
    }
  }
    
  /**
   * Convert a RDBMS table into OPE.
   * The query uses a parallel hint with the given degree of parallelism.
   *  
   * @param conn
   * @param rdbmsTableName
   * @param eidColName
   * @param lEIDOffset
   * @param svidColName
   * @param dvidColName
   * @param lVIDOffset
   * @param bHasEdgeLabelCol
   * @param elColName
   * @param ctams
   * @param dop
   * @param opeOS
   */
  public static void convertRDBMSTable2OPE(Connection conn,
                                           String rdbmsTableName,
                                           String eidColName,
                                           long lEIDOffset,
                                           String svidColName,
                                           String dvidColName,
                                           long lVIDOffset,
                                           boolean bHasEdgeLabelCol,
                                           String elColName,
                                           ColumnToAttrMapping[] ctams,
                                           final int dop,
                                           OutputStream opeOS,
                                           DataConverterListener dcl){
    convertRDBMSTable2OPE(conn,
                          rdbmsTableName,
                          eidColName,
                          lEIDOffset,
                          svidColName,
                          dvidColName,
                          lVIDOffset,
                          lVIDOffset,
                          bHasEdgeLabelCol,
                          elColName,
                          ctams,
                          dop,
                          opeOS,
                          dcl,
                          null);
    
  }
  
  
  /**
   * Convert a RDBMS table into OPE.
   * The query uses a parallel hint with the given degree of parallelism.
   *  
   * @param conn
   * @param rdbmsTableName
   * @param eidColName
   * @param lEIDOffset
   * @param svidColName
   * @param dvidColName
   * @param lVIDOffset
   * @param bHasEdgeLabelCol
   * @param elColName
   * @param ctams
   * @param dop
   * @param opeOS
   * @param bc
   * @param dcl
   */
  public static void convertRDBMSTable2OPE(Connection conn,
                                           String rdbmsTableName,
                                           String eidColName,
                                           long lEIDOffset,
                                           String svidColName,
                                           String dvidColName,
                                           long lVIDOffset,
                                           boolean bHasEdgeLabelCol,
                                           String elColName,
                                           ColumnToAttrMapping[] ctams,
                                           final int dop,
                                           OutputStream opeOS,
                                           DataConverterListener dcl,
                                           BackendConfig bc){
    
    convertRDBMSTable2OPE(conn,
            rdbmsTableName,
            eidColName,
            lEIDOffset,
            svidColName,
            dvidColName,
            lVIDOffset,
            lVIDOffset,
            bHasEdgeLabelCol,
            elColName,
            ctams,
            dop,
            opeOS,
            dcl,
            bc);

  }
  
  /**
   * Convert a RDBMS table into OPE.
   * The query uses a parallel hint with the given degree of parallelism.
   *  
   * @param conn
   * @param rdbmsTableName
   * @param eidColName
   * @param lEIDOffset
   * @param svidColName
   * @param dvidColName
   * @param lSVIDOffset
   * @param lDVIDOffset
   * @param bHasEdgeLabelCol
   * @param elColName
   * @param ctams
   * @param dop
   * @param opeOS
   * @param dcl
   */
  public static void convertRDBMSTable2OPE(Connection conn,
                                           String rdbmsTableName,
                                           String eidColName,
                                           long lEIDOffset,
                                           String svidColName,
                                           String dvidColName,
                                           long lSVIDOffset,
                                           long lDVIDOffset,
                                           boolean bHasEdgeLabelCol,
                                           String elColName,
                                           ColumnToAttrMapping[] ctams,
                                           final int dop,
                                           OutputStream opeOS,
                                           DataConverterListener dcl){
    
    convertRDBMSTable2OPE(conn,
                          rdbmsTableName,
                          eidColName,
                          lEIDOffset,
                          svidColName,
                          dvidColName,
                          lSVIDOffset,
                          lDVIDOffset,
                          bHasEdgeLabelCol,
                          elColName,
                          ctams,
                          dop,
                          opeOS,
                          dcl,
                          null);

  }

  /**
   * Convert a RDBMS table into OPE.
   * The query uses a parallel hint with the given degree of parallelism.
   *  
   * @param conn
   * @param rdbmsTableName
   * @param eidColName
   * @param lEIDOffset
   * @param svidColName
   * @param dvidColName
   * @param lSVIDOffset
   * @param lDVIDOffset
   * @param bHasEdgeLabelCol
   * @param elColName
   * @param ctams
   * @param dop
   * @param opeOS
   * @param dcl
   * @param bc
   */
  public static void convertRDBMSTable2OPE(Connection conn,
                                           String rdbmsTableName,
                                           String eidColName,
                                           long lEIDOffset,
                                           String svidColName,
                                           String dvidColName,
                                           long lSVIDOffset,
                                           long lDVIDOffset,
                                           boolean bHasEdgeLabelCol,
                                           String elColName,
                                           ColumnToAttrMapping[] ctams,
                                           int dop,
                                           OutputStream opeOS,
                                           DataConverterListener dcl,
                                           BackendConfig bc){
    if (conn == null){
      throw new IllegalArgumentException("convertRDBMSTable2OPE: conn can not be null");
    }
    if (rdbmsTableName == null || rdbmsTableName.length() == 0){
      throw new IllegalArgumentException("convertRDBMSTable2OPE: rdbms table name can not be null or empty");
    }
    if (svidColName == null || svidColName.length() == 0){
      throw new IllegalArgumentException("convertRDBMSTable2OPE: svid column name can not be null or empty");
    }
    if (dvidColName == null || dvidColName.length() == 0){
      throw new IllegalArgumentException("convertRDBMSTable2OPE: dvid column name can not be null or empty");
    }
    // elColName is required even without a label column. In that case its own text becomes the
    // label of every edge.
    if (elColName == null || elColName.length() == 0){
      throw new IllegalArgumentException("convertRDBMSTable2OPE: edge label column name can not be null or empty");
    }
    // As for vertices, a negative dop becomes 8 and 0 means a parallel hint without a degree.
    if (dop < 0){
      dop = 8;
      ms_log.error("convertRDBMSTable2OPE: dop can not be negative, set it to default value 8");
    }
    if (opeOS == null){
      throw new IllegalArgumentException("convertRDBMSTable2OPE: ope output stream can not be null");
    }
    
    List<String> columnNames = new ArrayList<String>();
    Map<String, String> columnName2AttrNameMap = new HashMap<String, String>();
    Map<String, Class> columnName2DTMap = new HashMap<String, Class>();
    for (ColumnToAttrMapping e : ctams){
      String columnName = e.getColumnName();
      String attrName = e.getAttrName();
      Class dtClass = e.getDTClass();
      columnNames.add(columnName);
      columnName2AttrNameMap.put(columnName, attrName);
      columnName2DTMap.put(columnName, dtClass);
    }
    
    // determine whether the eid, svid and dvid columns are numeric
    ResultSet rs = null;
    PreparedStatement stmt = null;
    boolean bEIDIsIntOrLong = false;
    boolean bSVIDIsIntOrLong = false;
    boolean bDVIDIsIntOrLong = false;
    
    try {
      StringBuilder query = new StringBuilder();
      query.append("\n select ");
      // Without an eid column, a string literal takes the first position so that svid and dvid
      // stay at positions 2 and 3. Its type is never numeric, but the ROWNUM path below never
      // reads that flag.
      if (eidColName != null){
        query.append(Util.enquoteNameSQLName(conn, eidColName));
      }
      else{  
        query.append("'dummy_column'");
      }
      // A probe only: 1 < 0 returns no rows, just the metadata.
      query.append("," +Util.enquoteNameSQLName(conn, svidColName) + "," + Util.enquoteNameSQLName(conn, dvidColName) + " from " + Util.enquoteNameSQLName(conn, rdbmsTableName) + " where 1 < 0");
      if (ms_log.isDebugEnabled()){
        ms_log.debug("convertRDBMSTable2OPE: query to find out type of column " + eidColName + " is " + query.toString());
      }
      
      stmt = conn.prepareStatement(query.toString());
      rs = stmt.executeQuery();
      ResultSetMetaData rsmd = rs.getMetaData();
      int eidType = rsmd.getColumnType(1);
      if (eidType == Types.TINYINT || eidType == Types.SMALLINT || eidType == Types.INTEGER 
          || eidType == Types.BIGINT || eidType == Types.DECIMAL || eidType == Types.NUMERIC){
        bEIDIsIntOrLong = true;
      }
      
      int svidType = rsmd.getColumnType(2);
      if (svidType == Types.TINYINT || svidType == Types.SMALLINT || svidType == Types.INTEGER
          || svidType == Types.BIGINT || svidType == Types.DECIMAL || svidType == Types.NUMERIC){
          bSVIDIsIntOrLong = true;
        }
      
      int dvidType = rsmd.getColumnType(3);
      if (dvidType == Types.TINYINT || dvidType == Types.SMALLINT || dvidType == Types.INTEGER
          || dvidType == Types.BIGINT || dvidType == Types.DECIMAL || dvidType == Types.NUMERIC){
          bDVIDIsIntOrLong = true;
        }
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    } finally{
      quietlyCloseResultSetAndStmt(rs, stmt);
    }
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream(16*1024*1024); // store at most 16 MB in memory
    long[] lErrors = new long[1];
    lErrors[0] = 0;
    
    Object eid = null;
    long leid = 0;
    long lEdges = 0;
    long lLines = 0;
    
    try{
      
      // compose query
      StringBuilder query = new StringBuilder();
      query.append("\n select ");
      if ( dop == 0){
        query.append(" /*+ parallel */ ");
      }
      else{
        query.append(" /*+ parallel(").append(dop).append(") */ ");
      }
      query.append(eidColName != null ? Util.enquoteNameSQLName(conn, eidColName) : "ROWNUM").append( ", " ).append(Util.enquoteNameSQLName(conn, svidColName));
      query.append( ", " ).append(Util.enquoteNameSQLName(conn, dvidColName));
      if (bHasEdgeLabelCol){
        query.append( ", " ).append(Util.enquoteNameSQLName(conn, elColName));
      }
      else{
        // With no label column, the constant label is bound as a parameter in the select list. It
        // is the statement's only placeholder, hence index 1 below.
        query.append( ", ?");
      }
      for (String columnName : columnNames){
        query.append( ", " + Util.enquoteNameSQLName(conn, columnName));
      }
      query.append(" from " + Util.enquoteNameSQLName(conn, rdbmsTableName));
      
      if (ms_log.isDebugEnabled()){
        ms_log.debug("convertRDBMSTable2OPE: stmt is " + query.toString());
      }
      
      stmt = conn.prepareStatement(query.toString());
      if (!bHasEdgeLabelCol){
        stmt.setString(1, elColName);
      }
      
      rs = stmt.executeQuery();
      rs.setFetchSize(10000);
      while(rs.next()){
          
          
        eid = rs.getObject(eidColName != null ? eidColName : "ROWNUM"); 
        // Rows with a NULL eid, svid, dvid or label are skipped and not counted as edges.
        if (eid == null){
          continue;
        }
        
        leid = 0;
        
        // user given eid column
        if (eidColName != null){
          if (bEIDIsIntOrLong){
            leid = (long) castRDBMSObject(eid, Long.class);
          }
          else{
            String eidstr = (String) eid;
            // String eids are hashed with seed 0; distinct strings can collide.
            leid = hash64(eidstr, 0, eidstr.length(), 0);
          }
        }
        else{    
          leid = (long) castRDBMSObject(eid, Long.class);
        }
        
        leid += lEIDOffset; // use offset if given from user 
        
        // src vertex
        Object svid = rs.getObject(svidColName);
        if (svid == null){
          continue;
        }
        
        long lsvid = 0;
        
        if (bSVIDIsIntOrLong){
          lsvid = (long) castRDBMSObject(svid, Long.class);
        }
        else{
          String svidstr = (String) svid;
          // Same hash and seed as string vids in convertRDBMSTable2OPV. An endpoint given as a
          // string therefore maps to the vertex converted from the same string, before offsets are
          // added.
          lsvid = hash64(svidstr, 0, svidstr.length(), 0);
        }
        
      // Source and destination offsets are separate. The overloads that take a single lVIDOffset
      // pass it for both.
      lsvid += lSVIDOffset; // use offset if given from user 
      
        
        // dst vertex
        Object dvid = rs.getObject(dvidColName);
        if (dvid == null){
          continue;
        }
        
        long ldvid = 0;
        
        if (bDVIDIsIntOrLong){
          ldvid = (long) castRDBMSObject(dvid, Long.class);
        }
        else{
          String dvidstr = (String) dvid;
          ldvid = hash64(dvidstr, 0, dvidstr.length(), 0);
        }
        
        
        ldvid += lDVIDOffset; // use offset if given from user 
        
	String el = bHasEdgeLabelCol ? rs.getString(elColName) : elColName;
        
        // The label limit is tested on the escaped label. continue here drops the whole edge,
        // unlike the property-name check below, which drops one property.
        if (bc != null && bc.doesEdgeLabelSizeExceedLimit(escape(el))){
          lErrors[0]++;
          StringBuilder sb = new StringBuilder();
          sb.append("hit Exception when converting edge: ").append(leid);
          sb.append(" ,label exceed the limit: ").append(bc.getEdgeLabelSizeLimit());
          if (dcl != null && dcl.continueOnError(lErrors[0], lEdges, eid, sb.toString())){
            // logging has been taken care of at dcl
            continue;
          }
          else{
            OraclePropertyGraphException e = new OraclePropertyGraphException(sb.toString());
            ms_log.error("convertRDBMSTable2OPE: did not pass BackendConfig check ", e);
            throw e;
          }
        }
        
        if (el == null){
          continue;
        }
        
        if (columnNames.size() == 0){
          if (ms_log.isDebugEnabled()){
            ms_log.debug("convertRDBMSTable2OPE: no key/value pairs, write one line to the output stream");
          }
          writeOneEdgeLineWithoutKV(baos, leid, lsvid, ldvid, el);
          flushIfReachLimit(baos, opeOS, 12*1024*1024);
          lLines++;
          if (ms_log.isDebugEnabled()){
            ms_log.debug("convertRDBMSTable2OPE: lLines = " + lLines);
          }
        }
        else{
          boolean hasNonNullValue = false;
          // The key order of the HashMap decides the order of property lines for each edge.
          for (String columnName : columnName2AttrNameMap.keySet()){
            String szPropertyKey = columnName2AttrNameMap.get(columnName);
            
            // check PropertyName's size
            if (bc != null && bc.doesPropertyNameSizeExceedLimit(escape(szPropertyKey))){
              lErrors[0]++;
              StringBuilder sb = new StringBuilder();
              sb.append("hit Exception when converting edge: ").append(leid);
              sb.append(" ,property name exceed the limit: ").append(bc.getPropertyNameSizeLimit());
              if (dcl != null && dcl.continueOnError(lErrors[0], lEdges, eid, sb.toString())){
                // logging has been taken care of at dcl
                continue;
              }
              else{
                OraclePropertyGraphException e = new OraclePropertyGraphException(sb.toString());
                ms_log.error("convertRDBMSTable2OPE: did not pass BackendConfig check ", e);
                throw e;
              }
            }
              
            Class dtClass = columnName2DTMap.get(columnName);
            Object obj = rs.getObject(columnName);  
            if (obj != null){
              hasNonNullValue = true;
              Object value = castRDBMSObject(obj, dtClass);
              if (ms_log.isDebugEnabled()){
                ms_log.debug("convertRDBMSTable2OPE: key = " + szPropertyKey + ", value = " + value.toString() + ", write one line to the output stream");
              }
              writeOneEdgeLineWithKV(baos, leid, lsvid, ldvid, el, szPropertyKey, value, bc, dcl, lErrors);
              flushIfReachLimit(baos, opeOS, 12*1024*1024);
              lLines++;
              if (ms_log.isDebugEnabled()){
                ms_log.debug("convertRDBMSTable2OPE: lLines = " + lLines);
              }
            }
          }
          
          // An edge whose mapped columns are all NULL, or all skipped, still gets one line without
          // a key.
          if (!hasNonNullValue){
            if (ms_log.isDebugEnabled()){
              ms_log.debug("convertRDBMSTable2OPE: no key/value pairs, write one line to the output stream");
            }
            writeOneEdgeLineWithoutKV(baos, leid, lsvid, ldvid, el);
            flushIfReachLimit(baos, opeOS, 12*1024*1024);
            lLines++;
            if (ms_log.isDebugEnabled()){
              ms_log.debug("convertRDBMSTable2OPE: lLines = " + lLines);
            }
          }
        }
        
        lEdges++;
      }
      
      flushIfReachLimit(baos, opeOS);
      
    } catch(SQLException e){
      String msg = "convertRDBMSTable2OPE: hit SQLException when converting edge " + (eid != null ? eid : "NULL");
      ms_log.error(msg);
      // As in the vertex case, the catch is outside the row loop. Going on here means returning
      // normally with the remaining rows unread.
      if (dcl != null){
        lErrors[0]++;
        if (dcl.continueOnError(lErrors[0], lEdges, eid, msg)){
          // logging has been taken care of at dcl; the lines buffered so far are written
          try { flushIfReachLimit(baos, opeOS); }
          catch (IOException ioe) { throw new OraclePropertyGraphException(msg, ioe); }
        }
        else{
          throw new OraclePropertyGraphException(msg, e);
        }
      }
      else{  
        throw new OraclePropertyGraphException(msg, e);
      }
    } catch(IOException e){
      String msg = "convertRDBMSTable2OPE: hit IOException when converting edge " + (eid != null ? eid : "NULL");
      ms_log.error(msg);
      if (dcl != null){
        lErrors[0]++;
        if (dcl.continueOnError(lErrors[0], lEdges, eid, msg)){
          // logging has been taken care of at dcl
        }
        else{
          throw new OraclePropertyGraphException(msg, e);
        }
      }
      else{
        throw new OraclePropertyGraphException(msg, e);
      }
    } finally{
      quietlyCloseResultSetAndStmt(rs, stmt);
      try {
        // opeOS is flushed but never closed; the caller owns it.
        opeOS.flush();
      } catch (IOException e) {
        ms_log.error("hit IOException when flushing edges from csv to ope");
      }
    }
  }
  
  /**
   * Shared delimiters for the writeOne... methods. getBytes() gets no charset here, so they are
   * encoded with the platform default.
   */
  private static final byte[] baFieldDelimiter = ",".getBytes();
  private static final String szRecordDelimiter = "\n";
  private static final byte[] baRecordDelimiter = "\n".getBytes(); 
  
  /**
   * write one line without KV(key-value) pairs to output stream for vertex OPV file
   * @param os
   * @param lvid
   * @throws IOException
   */
  public static void writeOneVertexLineWithoutKV(OutputStream os, long lvid) throws IOException{
    writeOneVertexLineWithLabelWithoutKV(os, lvid, null);
  }
  
  
  /**
   * write one line without KV(key-value) pairs to output stream for vertex OPV file
   * @param os output Stream
   * @param lvid vertex id
   * @param szLabel label, can be null
   * 
   * @throws IOException
   */
  public static void writeOneVertexLineWithLabelWithoutKV(OutputStream os, long lvid,String szLabel) throws IOException{
    // Layout: vid, "%20" as key, four empty value fields, then ",label" only when a label is
    // given. Vid 42 without a label gives "42,%20,,,,".
    os.write(String.valueOf(lvid).getBytes());
    os.write(baFieldDelimiter);
	os.write( escape(" ") );
	os.write(baFieldDelimiter); 
	os.write(baFieldDelimiter);
	os.write(baFieldDelimiter);
	os.write(baFieldDelimiter);
	if (szLabel != null && !szLabel.isEmpty()){
	  os.write(baFieldDelimiter);
	  os.write(escape(szLabel));
	}
    os.write(baRecordDelimiter);
  }
  
  /**
   * write one line with KV(key-value) pairs to output stream for vertex OPV file
   * @param os
   * @param lvid
   * @param szPropertyKey
   * @param value
   * @throws IOException
   */
  public static void writeOneVertexLineWithKV(OutputStream os, long lvid, String szPropertyKey, Object value) throws IOException{   
    writeOneVertexLineWithKV(os,
		     lvid,
	 	     null,
		     szPropertyKey,
		     value,
		     null);
  }
  
  /**
   * write one line with KV(key-value) pairs to output stream for vertex OPV file
   * @param os
   * @param lvid
   * @param szPropertyKey
   * @param value
   * @param bc
   * @param dcl
   * @param lErrors
   * @throws IOException
   */
  public static void writeOneVertexLineWithKV(OutputStream os,
                                              long lvid,
                                              String szPropertyKey,
                                              Object value,
                                              BackendConfig bc,
                                              DataConverterListener dcl,
                                              long[] lErrors) throws IOException{
    // Without a BackendConfig nothing is size-checked, and the line goes straight to os.
    if (bc == null){
      writeOneVertexLineWithKV(os,
              lvid,
              null,
              szPropertyKey,
              value,
              null);
    }
    else{
      // With a BackendConfig, the line is built in a private buffer and copied to os only after
      // writeValue passes the size check. A rejected value therefore never leaves half a line in
      // os.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
      try{
        writeOneVertexLineWithKV(baos,
                lvid,
                null,
                szPropertyKey,
                value,
                bc);
        baos.writeTo(os);
      }
      catch(OraclePropertyGraphException e){
        // lErrors must be non-null whenever bc is.
        lErrors[0]++;
        StringBuilder sb = new StringBuilder();
        sb.append("hit Exception when converting vertex: ").append(lvid);
        sb.append(" ,property String value exceed the limit: ").append(bc.getPropertyStringValueSizeLimit());
        
        // The listener gets zeros for the error count, element count and id here. When it is
        // absent or says stop, the error is logged and rethrown.
        if (dcl == null || !dcl.continueOnError(0, 0, 0, sb.toString())){
          ms_log.error("convertRDBMSTable2OPV: did not pass BackendConfig check " + sb.toString());
          throw e;
        }
      }
    }
  }
  

  /**
   * write one line with KV(key-value) pairs and label to output stream for vertex OPV file
   * @param os
   * @param lvid
   * @param szLabel
   * @param szPropertyKey
   * @param value
   * @param bc
   * @throws IOException
   */
  public static void writeOneVertexLineWithKV(OutputStream os,
                                              long lvid,
                                              String szLabel,
                                              String szPropertyKey,
                                              Object value,
                                              BackendConfig bc) throws IOException{
    // A new formatter on every call, because SimpleDateFormat is not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    
    os.write(String.valueOf(lvid).getBytes());
    os.write(baFieldDelimiter);
    
    // A null or empty key is written as a single space ("%20" once escaped), the same key that
    // lines without properties use.
    if (szPropertyKey == null || szPropertyKey.isEmpty()) {
      szPropertyKey = " ";
    }
    os.write( escape(szPropertyKey) ); 
    os.write(baFieldDelimiter);

    writeValue(os, value, baFieldDelimiter, sdf, bc);
    // The label column is written only when there is a label; otherwise the line ends after the
    // value fields.
    if (szLabel != null && !szLabel.isEmpty()){
      os.write(baFieldDelimiter);
      os.write( escape(szLabel));
    }
    os.write(baRecordDelimiter);
  }
  
  /**
   * write one line without KV(key-value) pairs to output stream for edge OPE file
   * 
   * @param os
   * @param leid
   * @param lsvid
   * @param ldvid
   * @param el
   * @throws IOException
   */
  public static void writeOneEdgeLineWithoutKV(OutputStream os,
                                               long leid,
                                               long lsvid,
                                               long ldvid,
                                               String el) throws IOException{
    // Layout: eid, svid, dvid, label, "%20" as key and four empty value fields, for example
    // "5,1,2,knows,%20,,,,". el must be non-null, because escape returns null for it and
    // write(null) throws NullPointerException.
    os.write(String.valueOf(leid).getBytes());
    os.write(baFieldDelimiter);
    os.write(String.valueOf(lsvid).getBytes());
    os.write(baFieldDelimiter);
    os.write(String.valueOf(ldvid).getBytes());
    os.write(baFieldDelimiter);
    os.write(escape(el));
    os.write(baFieldDelimiter);
    os.write(escape(" "));
    os.write(baFieldDelimiter); 
    os.write(baFieldDelimiter);
    os.write(baFieldDelimiter);
    os.write(baFieldDelimiter);
    os.write(baRecordDelimiter);
  }
  
  /**
   * write one line with KV(key-value) pairs to output stream for edge OPE file
   * @param os
   * @param leid
   * @param lsvid
   * @param ldvid
   * @param el
   * @param szPropertyKey
   * @param value
   * @throws IOException
   */
  public static void writeOneEdgeLineWithKV(OutputStream os,
                                            long leid,
                                            long lsvid,
                                            long ldvid,
                                            String el,
                                            String szPropertyKey,
                                            Object value) throws IOException{
    writeOneEdgeLineWithKV(os,
                           leid,
                           lsvid,
                           ldvid,
                           el,
                           szPropertyKey,
                           value,
                           null);
  }
  
  public static void writeOneEdgeLineWithKV(OutputStream os,
                                            long leid,
                                            long lsvid,
                                            long ldvid,
                                            String el,
                                            String szPropertyKey,
                                            Object value,
                                            BackendConfig bc,
                                            DataConverterListener dcl,
                                            long[] lErrors) throws IOException{
    if (bc == null){
      writeOneEdgeLineWithKV(os,
              leid,
              lsvid,
              ldvid,
              el,
              szPropertyKey,
              value,
              null);
    }
    else{
      // Same two-step write as for vertices, so a rejected value leaves nothing in os.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
      try{
        writeOneEdgeLineWithKV(baos,
                        leid,
                        lsvid,
                        ldvid,
                        el,
                        szPropertyKey,
                        value,
                        bc);
        baos.writeTo(os);
      }
      catch(OraclePropertyGraphException e){
        lErrors[0]++;
        StringBuilder sb = new StringBuilder();
        sb.append("hit Exception when converting edge: ").append(leid);
        sb.append(" ,property String value exceed the limit: ").append(bc.getPropertyStringValueSizeLimit());
        
        // The listener gets zeros for count, element and id. When it is absent or says stop, the
        // error is logged and rethrown.
        if (dcl == null || !dcl.continueOnError(0, 0, 0, sb.toString())){
          ms_log.error("convertRDBMSTable2OPE: did not pass BackendConfig check " + sb.toString());
          throw e;
        }
      }
    }
  }
  
  /**
   * write one line with KV(key-value) pairs to output stream for edge OPE file
   * @param os
   * @param leid
   * @param lsvid
   * @param ldvid
   * @param el
   * @param szPropertyKey
   * @param value
   * @param bc
   * @throws IOException
   */
  public static void writeOneEdgeLineWithKV(OutputStream os,
                   long leid,
                   long lsvid,
                   long ldvid,
                   String el,
                   String szPropertyKey,
                   Object value,
                   BackendConfig bc) throws IOException{
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    
    // The label sits in the fourth field; edge lines have no label column at the end.
    os.write(String.valueOf(leid).getBytes());
    os.write(baFieldDelimiter);
    os.write(String.valueOf(lsvid).getBytes());
    os.write(baFieldDelimiter);
    os.write(String.valueOf(ldvid).getBytes());
    os.write(baFieldDelimiter);
    os.write(escape(el));
    os.write(baFieldDelimiter);
    if (szPropertyKey == null || szPropertyKey.isEmpty()) {
      szPropertyKey = " ";
    }
    os.write(escape(szPropertyKey));
    os.write(baFieldDelimiter);

    writeValue(os, value, baFieldDelimiter, sdf, bc);
    os.write(baRecordDelimiter);
  }
  
  /**
   * cast Rdbms object
   * 
   * 
   * @param obj
   * @param dtClass
   * @return casted object
   */
  public static Object castRDBMSObject(Object obj, Class dtClass){
    // Null in, null out.
    if (obj == null){
      return null;
    }

    String szDestName = dtClass.getName();
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("castRDBMSObject: szDestName ", szDestName);
      ms_log.debug("castRDBMSObject: class of obj ", obj.getClass().getName());
      ms_log.debug("castRDBMSObject: obj ", obj);
    }
    
    Object value = null;
    // A BigDecimal is narrowed to the target. intValue and longValue drop the fraction and keep
    // only the low-order bits on overflow, so 12.9 becomes 12.
    if (obj instanceof BigDecimal){
      BigDecimal bd = (BigDecimal) obj;
    
      // For a BigDecimal with any target other than Integer, Long, Float or Double, value stays
      // null and null is returned.
      if (Integer.class.isAssignableFrom(dtClass)) {
        value = bd.intValue();
      }
      else if (Long.class.isAssignableFrom(dtClass)) {
        value = bd.longValue();
      }
      else if (Float.class.isAssignableFrom(dtClass)) {
        value = bd.floatValue();
      }
      else if (Double.class.isAssignableFrom(dtClass)) {
        value = bd.doubleValue();
      }
    }
    else if (SimpleSpatialDataWrapper.class.isAssignableFrom(dtClass)){
      // The wrappers are built from the object's string form.
      value = SimpleSpatialDataWrapper.getInstance(obj.toString());
    }
    else if (SimpleJsonDataWrapper.class.isAssignableFrom(dtClass)){
      value = SimpleJsonDataWrapper.getInstance(obj.toString());
    }
    else if (SimpleRdfDataWrapper.class.isAssignableFrom(dtClass)){
      value = SimpleRdfDataWrapper.getInstance(obj.toString());
    }
    else if (Character.class.isAssignableFrom(dtClass)){
      // Takes only the first char; an empty string throws StringIndexOutOfBoundsException.
      value = obj.toString().charAt(0);
    }
    else{
      // A plain cast with no conversion: an object of any other class throws ClassCastException.
      value = dtClass.cast(obj);
    }
    
    return value;
  }
  
  /**
   * close resultset
   * @param rs
   */
  public static void quietlyCloseResultSet(ResultSet rs){
    if (rs == null){
      return;
    }
    
    try {
      rs.close();
    } catch (Throwable e) {
    }
  }
  
  /**
   * close resultset and statement 
   * @param rs
   * @param stmt
   */
  public static void quietlyCloseResultSetAndStmt(ResultSet rs, Statement stmt){
    // Close failures of every kind, Errors included, are swallowed. The statement is closed even
    // when closing the result set fails.
    try{
      if ( null != rs ){ 
        rs.close(); 
      }
      if (ms_log.isDebugEnabled()){
        ms_log.debug("quietlyCloseResultSetAndStmt: close result set");
      }
    }
    catch ( Throwable ex ){ 
      
    }
    finally{ 
      try{
        if ( null != stmt ){
          stmt.close();
          if (ms_log.isDebugEnabled()){
            ms_log.debug("quietlyCloseResultSetAndStmt: done closing statement in final block");
          }
        }
      }
      catch ( Throwable ex ){ 
      }
    }
  }

  /**
   * close resultset and statement (statement is within the resultset)
   * @param rs
   */
  public static void quietlyCloseResultSetAndStmt(ResultSet rs){
    if (rs == null){
      return;
    }
    Statement stmt = null;
    try{
      // The statement is fetched before the result set is closed, because JDBC methods on a closed
      // ResultSet throw SQLException.
      stmt = rs.getStatement();
      if ( null != rs ){ 
        rs.close(); 
      }
      if (ms_log.isDebugEnabled()){
        ms_log.debug("quietlyCloseResultSetAndStmt: close result set");
      }
    }
    catch ( Throwable ex ){ 
      
    }
    finally{ 
      try{
        if ( null != stmt ){
          stmt.close();
          if (ms_log.isDebugEnabled()){
            ms_log.debug("quietlyCloseResultSetAndStmt: done closing statement in final block");
          }
        }
      }
      catch ( Throwable ex ){ 
      }
    }
  }
  
  /**
   * close statement 
   * @param stmt
   */
  public static void quietlyCloseStmt(Statement stmt){
    if (stmt == null){
      return;
    }
    try{
      stmt.close(); 
    }
    catch ( Throwable ex ){ 
    }
  }
  
  
  /**
   * flush data stream
   * @param baos
   * @param opvOS
   * @throws IOException
   */
  public static void flushIfReachLimit(ByteArrayOutputStream baos, OutputStream opvOS) throws IOException{
    flushIfReachLimit(baos, opvOS, 0);
  }
  
  /**
   * flush data stream if reached the limit of buffer
   * @param baos
   * @param opvOS
   * @param limit, number of bytes 
   * @throws IOException
   */
  public static void flushIfReachLimit(ByteArrayOutputStream baos, OutputStream opvOS, long limit) throws IOException{
    // The test is strictly greater than. With a limit of 0, anything buffered is written and an
    // empty buffer is not. Writing and resetting run under the lock on the target, so batches from
    // threads sharing opvOS do not interleave.
    if (baos.size() > limit){
      baos.flush();
      synchronized(opvOS){
        baos.writeTo(opvOS);
        baos.reset();
      }
    }
  }
  
  /**
   * set key, type and value columns of a vertex/edge property into an insert statement,
   * starting at the given parameter index
   * 
   * @param idx
   * @param ps
   * @param szKey
   * @param objVal
   * @throws SQLException
   * @throws IOException
   */
  public static void setStmtArgumentForDml(int idx,
		  PreparedStatement ps,
		  String szKey,
		  Object objVal)
		  		throws SQLException, IOException{
	  
    // Fills five consecutive parameters starting at idx: key, type code, string value, numeric
    // value and timestamp. The type codes are the same as in writeValue.
    ps.setString(idx, szKey);
    
    // A null key or value sets all four value parameters to NULL; the key is still bound as given.
    if (szKey == null || objVal == null) {
      ps.setNull(idx+1, Types.INTEGER);
      ps.setString(idx+2, (String)null);
      ps.setNull(idx+3, Types.DOUBLE);
      ps.setTimestamp(idx+4, (java.sql.Timestamp) null);
    } else {
      if (objVal instanceof String) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_STRING);
        ps.setString(idx+2, (String)objVal);
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Float) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_FLOAT);
        ps.setString(idx+2, (String) null);
        // Every number goes to the numeric parameter at idx+3, whatever its Java type.
        ps.setFloat(idx+3, ((Float) objVal).floatValue());
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Integer) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_INTEGER);
        ps.setString(idx+2, (String) null);
        ps.setInt(idx+3, ((Integer) objVal).intValue());
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Double) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_DOUBLE);
        ps.setString(idx+2, (String) null);
        ps.setDouble(idx+3, ((Double) objVal).doubleValue());
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Long) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_LONG);
        ps.setString(idx+2, (String) null);
        ps.setLong(idx+3, ((Long) objVal).longValue());
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Short) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_SHORT);
        ps.setString(idx+2, (String) null);
        ps.setShort(idx+3, ((Short) objVal).shortValue());
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Byte) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_BYTE);
        ps.setString(idx+2, (String) null);
        ps.setByte(idx+3, ((Byte) objVal).byteValue());
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Character) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_CHAR);
        // Character, and Boolean as "Y" or "N", go to the string parameter, as they do in the flat
        // files.
        ps.setString(idx+2, String.valueOf(((Character) objVal)));
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Date) {
        // A Date becomes a Timestamp with the same millisecond value.
        Timestamp dateV = new Timestamp( ((Date)objVal).getTime());
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_DATE);
        ps.setString(idx+2, (String) null);
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, dateV);
      } else if (objVal instanceof Boolean) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_BOOL);
        ps.setString(idx+2, ((Boolean) objVal).booleanValue() ? "Y" : "N");
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof SimpleSpatialDataWrapper){
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_SPATIAL);
        ps.setString(idx+2, ((SimpleSpatialDataWrapper) objVal).serialize());
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof SimpleRdfDataWrapper){
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_URI);
        ps.setString(idx+2, ((SimpleRdfDataWrapper) objVal).serialize());
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof SimpleJsonDataWrapper) {
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_JSON);
        ps.setString(idx+2, ((SimpleJsonDataWrapper) objVal).serialize());
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else if (objVal instanceof Serializable) {
        // Must stay after the other branches, because String, the boxed numbers and Date are
        // Serializable too.
        ps.setInt(idx+1, OraclePropertyGraphConstants.TYPE_DT_SERI);
        ps.setString(idx+2, OraclePropertyGraphBase.serializableToStr((Serializable) objVal));
        ps.setNull(idx+3, Types.DOUBLE);
        ps.setTimestamp(idx+4, null);
      } else {
        // Other types are not supported
        throw new OraclePropertyGraphException ("setStmtArgumentForDml: TODO  unsupported type. " + objVal.getClass().getName());
      }
    }
  }
  
  
  
  /**
   * insert one vertex line without KV(key-value) pairs into db by prepared statement
   * @param conn
   * @param pgName
   * @param lvid
   */
  public static void insertOneVertexLineWithoutKVIntoDB(Connection conn,
                                                        String pgName,
                                                        long lvid){
    PreparedStatement stmt = null;
    ResultSet rs = null;
   
    try{
      StringBuilder user = new StringBuilder();
      StringBuilder table = new StringBuilder();
      StringBuilder sb = new StringBuilder();
  
      // The schema name is wrapped in double quotes before enquoting, so its exact case is used.
      // The table is pgName followed by VT$.
      user.append(Util.enquoteNameSQLName(conn,"\"" +  conn.getSchema() + "\""));
      table.append(Util.enquoteNameSQLName(conn,pgName+"VT$"));
      sb.append("insert into ").append(user).append(".").append(table);
      // Numbered :n placeholders, bound by position below.
      sb.append(" ( VID, K, T, V, VN, VT, SL, VTS, VTE, FE ) values ( :1, :2, :3, :4, :5, :6, :7, :8, :9, :10 )");
  
      stmt = conn.prepareStatement(sb.toString());
      
      stmt.setLong(1, lvid);
      // A single-space key marks a vertex without properties, matching the "%20" key in the flat
      // files.
      stmt.setString(2, " ");
      stmt.setNull(3, Types.DOUBLE);
      stmt.setNull(4, Types.NVARCHAR);
      stmt.setNull(5, Types.DOUBLE);
      stmt.setNull(6, Types.DATE);
      stmt.setNull(7, Types.DOUBLE);
      stmt.setNull(8, Types.DATE);
      stmt.setNull(9, Types.DATE);
      stmt.setNull(10, Types.NVARCHAR);
      rs = stmt.executeQuery();
      // Each insert commits on its own. An integrity violation, such as a duplicate row, skips the
      // commit and is ignored; other SQL errors are wrapped.
      conn.commit();
       
    } catch (SQLIntegrityConstraintViolationException e){
      // ignore for duplicate
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    } finally{
      quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }

  /**
   * insert one vertex line with KV(key-value) pairs into db by prepared statement
   * @param conn
   * @param pgName
   * @param lvid
   * @param szPropertyKey
   * @param value
   * @throws IOException
   */
  public static void insertOneVertexLineWithKVIntoDB(Connection conn,
                                                     String pgName,
                                                     long lvid,
                                                     String szPropertyKey,
                                                     Object value) throws IOException{
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try{
      StringBuilder user = new StringBuilder();
      StringBuilder table = new StringBuilder();
      StringBuilder sb = new StringBuilder();
  
      user.append(Util.enquoteNameSQLName(conn,"\"" +  conn.getSchema() + "\""));
      table.append(Util.enquoteNameSQLName(conn,pgName+"VT$"));
      sb.append("insert into ").append(user).append(".").append(table);
      sb.append(" ( VID, K, T, V, VN, VT, SL, VTS, VTE, FE ) values ( :1, :2, :3, :4, :5, :6, :7, :8, :9, :10 )");
  
      stmt = conn.prepareStatement(sb.toString());
      
      stmt.setLong(1, lvid);
      
      // Fills parameters 2 to 6: K, T, V, VN and VT.
      setStmtArgumentForDml(2, stmt, szPropertyKey, value);
      
      // The remaining columns, SL to FE, stay NULL.
      stmt.setNull(7, Types.DOUBLE);
      stmt.setNull(8, Types.DATE);
      stmt.setNull(9, Types.DATE);
      stmt.setNull(10, Types.NVARCHAR);
      rs = stmt.executeQuery();
      conn.commit();
      
    } catch (SQLIntegrityConstraintViolationException e){
      // ignore for duplicate
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    } finally{
      quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }
  
  /**
   * insert one edge line without KV(key-value) pairs into db by prepared statement
   * @param conn
   * @param pgName
   * @param leid
   * @param lsvid
   * @param ldvid
   * @param el
   */
  public static void insertOneEdgeLineWithoutKVIntoDB(Connection conn,
                                                      String pgName,
                                                      long leid,
                                                      long lsvid,
                                                      long ldvid,
                                                      String el){
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try{

      StringBuilder user = new StringBuilder();
      StringBuilder table = new StringBuilder();
      StringBuilder sb = new StringBuilder();
  
      user.append(Util.enquoteNameSQLName(conn,"\"" +  conn.getSchema() + "\""));
      // The edge table is pgName followed by GE$, in the connection's schema.
      table.append(Util.enquoteNameSQLName(conn,pgName+"GE$"));
      sb.append("insert into ").append(user).append(".").append(table);
      sb.append(" ( EID, SVID, DVID, EL, K, T, V, VN, VT, SL, VTS, VTE, FE ) values ( :1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12, :13)");
  
      stmt = conn.prepareStatement(sb.toString());
      stmt.setLong(1, leid);
      stmt.setLong(2, lsvid);
      stmt.setLong(3, ldvid);
      stmt.setString(4, el);
      // A single-space key marks an edge without properties.
      stmt.setString(5, " ");
      stmt.setNull(6, Types.DOUBLE);
      stmt.setNull(7, Types.NVARCHAR);
      stmt.setNull(8, Types.DOUBLE);
      stmt.setNull(9, Types.DATE);
      stmt.setNull(10, Types.DOUBLE);
      stmt.setNull(11, Types.DATE);
      stmt.setNull(12, Types.DATE);
      stmt.setNull(13, Types.NVARCHAR);
      rs = stmt.executeQuery();
      // Commits each insert on its own. A duplicate row skips the commit and is ignored.
      conn.commit();
    
    } catch (SQLIntegrityConstraintViolationException e){
        // ignore for duplicate
      } catch (SQLException e) {
        throw new OraclePropertyGraphException(e);
      } finally{
        quietlyCloseResultSetAndStmt(rs, stmt);
      }
  
  }
  
  /**
   * insert one edge line with KV(key-value) pairs into db by prepared statement
   * @param conn
   * @param pgName
   * @param leid
   * @param lsvid
   * @param ldvid
   * @param el
   * @param szPropertyKey
   * @param value
   * @throws IOException
   */
  public static void insertOneEdgeLineWithKVIntoDB(Connection conn,
                                                   String pgName,
                                                   long leid,
                                                   long lsvid,
                                                   long ldvid,
                                                   String el,
                                                   String szPropertyKey,
                                                   Object value) throws IOException{
    PreparedStatement stmt = null;
    ResultSet rs = null;
    
    try{
  
      StringBuilder user = new StringBuilder();
      StringBuilder table = new StringBuilder();
      StringBuilder sb = new StringBuilder();
  
      user.append(Util.enquoteNameSQLName(conn,"\"" +  conn.getSchema() + "\""));
      table.append(Util.enquoteNameSQLName(conn,pgName+"GE$"));
      sb.append("insert into ").append(user).append(".").append(table);
      sb.append(" ( EID, SVID, DVID, EL, K, T, V, VN, VT, SL, VTS, VTE, FE ) values ( :1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12, :13)");
  
      stmt = conn.prepareStatement(sb.toString());
      stmt.setLong(1, leid);
      stmt.setLong(2, lsvid);
      stmt.setLong(3, ldvid);
      stmt.setString(4, el);
      
      // Fills parameters 5 to 9: K, T, V, VN and VT.
      setStmtArgumentForDml(5, stmt, szPropertyKey, value);
      
      // The remaining columns, SL to FE, stay NULL.
      stmt.setNull(10, Types.DOUBLE);
      stmt.setNull(11, Types.DATE);
      stmt.setNull(12, Types.DATE);
      stmt.setNull(13, Types.NVARCHAR);
      rs = stmt.executeQuery();
      conn.commit();
    
    } catch (SQLIntegrityConstraintViolationException e){
        // ignore for duplicate
      } catch (SQLException e) {
        throw new OraclePropertyGraphException(e);
      } finally{
        quietlyCloseResultSetAndStmt(rs, stmt);
      }
  
  }
  
  
	public static org.apache.tinkerpop.gremlin.structure.Direction castTinkerpop23Direction(com.tinkerpop.blueprints.Direction tp23Direction)
	{
		// Null gives null. Any direction other than IN and OUT becomes BOTH.
		if (tp23Direction == null)
		{
			return null;
		} else
		{
			if (com.tinkerpop.blueprints.Direction.IN.equals(tp23Direction))
			{
				return org.apache.tinkerpop.gremlin.structure.Direction.IN;
			}

			else if (com.tinkerpop.blueprints.Direction.OUT.equals(tp23Direction))
			{
				return org.apache.tinkerpop.gremlin.structure.Direction.OUT;
			} else
			{
				return org.apache.tinkerpop.gremlin.structure.Direction.BOTH;
			}
		}

	}
	
	
	public static com.tinkerpop.blueprints.Direction castToTinkerpop23Direction(org.apache.tinkerpop.gremlin.structure.Direction tp30Direction)
	{
		// Null gives null. Any direction other than IN and OUT becomes BOTH.
		if (tp30Direction == null)
		{
			return null;
		} else
		{
			if (org.apache.tinkerpop.gremlin.structure.Direction.IN.equals(tp30Direction))
			{
				return com.tinkerpop.blueprints.Direction.IN;
			}

			else if (org.apache.tinkerpop.gremlin.structure.Direction.OUT.equals(tp30Direction))
			{
				return com.tinkerpop.blueprints.Direction.OUT;
			} else
			{
				return com.tinkerpop.blueprints.Direction.BOTH;
			}
		}

	}
  

  
}

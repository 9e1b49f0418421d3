/*
 * Converts stored property strings back into Java objects. The one-argument form treats the first
 * byte as a type id and the remaining text as the value, then delegates to the two-argument form.
 * That form maps each id to a parser: for example id 2 with "42" yields Integer 42, and id 6
 * yields TRUE only for exactly "Y". The constants are short field keys shared with other NoSQL
 * classes.
 */
package oracle.pg.nosql;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

public class NoSQLCommon implements MesgConsts, OraclePropertyGraphConstants
{

  protected static final String CONST_VID ="vid";
  protected static final String CONST_KVS ="kvs";
  protected static final String CONST_EID ="eid";
  protected static final String CONST_SVID ="svid";
  protected static final String CONST_DVID ="dvid";
  protected static final String CONST_EL ="el";
  protected static final String CONST_VL ="vl";
  
  public static Object decodeObject( String szVal, SimpleDateFormat sdf ) throws ParseException, IOException
  {
    // The id is read as a signed byte, so only ids from -128 to 127 can be carried this way; 101
    // still fits.
    byte[] baVal = szVal.getBytes();
    int iType = baVal[0];
    // The value is the bytes after the id; an empty szVal makes baVal[0] throw
    // ArrayIndexOutOfBoundsException.
    szVal = new String( baVal, 1, baVal.length-1);
    return decodeObject( iType, szVal, sdf );
  }
  
  /**
   * Ids not matched below raise OraclePropertyGraphException carrying the ERR_TYPE_ID_NOT_RECO
   * message with the id.
   */
  public static final Object decodeObject( int iType, String szVal, SimpleDateFormat sdf )
      throws OraclePropertyGraphException, NumberFormatException, ParseException, IOException
  {
    try
    {
      if(iType == 2)
      {
        return Integer.parseInt(szVal);
      }
      else if(iType == 1)
      {
        return szVal;
      }
      else if(iType == 3)
      {
        return Float.parseFloat(szVal);
      }
      else if(iType == 4)
      {
        return Double.parseDouble(szVal);
      }
      else if(iType == 4)
      {
        return Double.parseDouble(szVal);
      }
      else if(iType==7)
      {
        return Long.parseLong(szVal);
      }
      else if(iType==8)
      {
        return Short.parseShort(szVal);
      }
      else if(iType==10)
      {
        // Only the first character is kept; an empty value throws StringIndexOutOfBoundsException.
        return szVal.charAt(0);
      }
      else if(iType==9)
      {
        return Byte.parseByte(szVal);
      }
      else if(iType==6)
      {
        return "Y".equals(szVal) ? Boolean.TRUE : Boolean.FALSE;
      }
      else if(iType==5)
      {
        // The caller's format decides which date text is accepted; sdf must be non-null for id 5.
        return sdf.parse(szVal);
      }
      else if(iType==20)
      {
        return SimpleSpatialDataWrapper.getInstance(szVal);
      }
      else if(iType==25)
      {
        return SimpleJsonDataWrapper.getInstance(szVal);
      }
      else if(iType==30)
      {
        return SimpleRdfDataWrapper.getInstance(szVal);
      }
      else if(iType==101)
      {
        return OraclePropertyGraphBase.strToSerializable(szVal);
      }
      else
      // unknown type id
      {
        Message msg = new Message("ERR_TYPE_ID_NOT_RECO", Integer.valueOf(iType));
        throw new OraclePropertyGraphException(msg.toString());
      }
    }
    catch(oracle.pg.common.OraclePropertyGraphException ex)
    {
      throw ex;
    }
    catch(NumberFormatException ex)
    {
      throw ex;
    }
    catch(ParseException ex)
    {
      throw ex;
    }
    catch(IOException ex)
    {
      throw ex;
    }
  }
}

package oracle.pg.common.csvconverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

import oracle.pg.common.ColumnToAttrMapping;
import oracle.pg.common.DataConverterListener;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;

public abstract class OraclePropertyGraphCSVConverter 
{
	static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphCSVConverter.class);
	
	/** Cached value of the debug enabled flag */
	protected static final boolean ms_bDebug = ms_log.isDebugEnabled();
	
	/** Cached value of the show progress state */
	protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

	/** File encoding charset */
	private static final String CHARSET = ParametersBase.getCharset();
		
	/** Space string constant, used as filler. */
	private static final String SPACE_DELIMITER = " ";
	
	/** Comma string constant, used as field delimiter. */
	private static final String FIELD_DELIMITER = ",";
		
	/** New line string constant, used as record delimiter. */
	private static final String RECORD_DELIMITER = "\n";

	/** "" string constant, fall back value for line values */
	private static final String FALLBACK_STRING = String.valueOf("");

	/** 0 Float constant, fall back value for line values */
    private static final Float FALLBACK_FLOAT = 0.0f;

    /** 0 Integer constant, fall back value for line values */
    private static final Integer FALLBACK_INTEGER = 0;

    /** 0 Double constant, fall back value for line values */
    private static final Double FALLBACK_DOUBLE = 0.0;

    /** 0 Long constant, fall back value for line values */
    private static final Long FALLBACK_LONG = 0L;

    /** 0 Short constant, fall back value for line values */
    private static final Short FALLBACK_SHORT = 0;

    /** 0 Byte constant, fall back value for line values */
    private static final Byte FALLBACK_BYTE = 0;

    /** 0 Character constant, fall back value for line values */
    private static final Character FALLBACK_CHAR = 0;

    /** False Boolean constant, fall back value for line values */
    private static final Boolean FALLBACK_BOOLEAN = false;

    /** Date constant set at class load time, fall back value for line values */
    private static final Date FALLBACK_DATE = new Date();
    
    /** Empty SimpleSpatialDataWrapper constant, fall back value for line values */
    private static final SimpleSpatialDataWrapper FALLBACK_SPATIAL_WRAPPER = SimpleSpatialDataWrapper.getInstance("");

    /** Empty JsonDataWrapper constant, fall back value for line values */
    private static final SimpleJsonDataWrapper FALLBACK_JSON_WRAPPER = SimpleJsonDataWrapper.getInstance("");

    /** Empty RdfDataWrapper constant, fall back value for line values */
    private static final SimpleRdfDataWrapper FALLBACK_RDF_WRAPPER = SimpleRdfDataWrapper.getInstance("");
    
	/** 
	 * Unused buffer; readCsvRecord keeps its record buffer local and pushes
	 * a character read ahead after a carriage return back into its reader
	 */
	private static StringBuilder sbCsvRecord = new StringBuilder();

	/** Count of errors, if DataConverterListener is registered to continue  */
	private static long lErrors = 0;

    /**
     * 
     * @param inCSV
     * @param vidColName
     * @param lOffsetVID
     * @param ctams
     * @param dop
     * @param lOffsetLines
     * @param dateFormat
     * @param opvOS
     * @param dcl
     */
    public static void convertCSV2OPV(InputStream inCSV, String vidColName, long lOffsetVID, ColumnToAttrMapping[] ctams, int dop, long lOffsetLines, DateFormat dateFormat, OutputStream opvOS, DataConverterListener dcl) {
    	// The defaults are a comma delimiter, a double-quote quotation character and one physical
    	// line per record.
    	convertCSV2OPV(inCSV, vidColName, lOffsetVID, ctams, dop, ',', '\"', lOffsetLines,  dateFormat,  false,opvOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param vidColName
     * @param lOffsetVID
     * @param ctams
     * @param dop
     * @param lOffsetLines
     * @param opvOS
     * @param dcl
     */
    public static void convertCSV2OPV(InputStream inCSV, String vidColName, long lOffsetVID, ColumnToAttrMapping[] ctams, int dop, long lOffsetLines, OutputStream opvOS, DataConverterListener dcl) {
    	// The same defaults apply, and with no user date format only the CSV_DATE_TIME_FORMATS
    	// patterns are tried.
    	convertCSV2OPV(inCSV, vidColName, lOffsetVID, ctams, dop, ',', '\"', lOffsetLines,  null,  false, opvOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param vidColName
     * @param lOffsetVID
     * @param ctams
     * @param dop
     * @param delimiterChar
     * @param quotationChar
     * @param lOffsetLines
     * @param dateFormat
     * @param opvOS
     * @param dcl
     */
    public static void convertCSV2OPV(InputStream inCSV, String vidColName, long lOffsetVID, ColumnToAttrMapping[] ctams, int dop, char delimiterChar, char quotationChar, long lOffsetLines, DateFormat dateFormat, OutputStream opvOS, DataConverterListener dcl) {
        convertCSV2OPV(inCSV, vidColName, lOffsetVID, ctams, dop, delimiterChar, quotationChar, lOffsetLines, dateFormat, false, opvOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param vidColName
     * @param lOffsetVID
     * @param ctams
     * @param dop
     * @param delimiterChar
     * @param quotationChar
     * @param lOffsetLines
     * @param dateFormat
     * @param allowMultiline
     * @param opvOS
     * @param dcl
     */
    public static void convertCSV2OPV(InputStream inCSV, String vidColName, long lOffsetVID, ColumnToAttrMapping[] ctams,
            int dop, char delimiterChar, char quotationChar, long lOffsetLines, DateFormat dateFormat, boolean allowMultiline,
            OutputStream opvOS, DataConverterListener dcl) {

        CSV2OPVConfig config = (CSV2OPVConfig)(new CSV2OPVConfig()
                .setVidColumnName(vidColName)
                .setOffsetVID(lOffsetVID)
                .setCtams(ctams)
                .setDop(dop)
                .setDelimiterChar(delimiterChar)
                .setQuotationChar(quotationChar)
                .setOffsetLines(lOffsetLines)
                .setDateFormat(dateFormat)
                .setAllowMultiLine(allowMultiline)
                .setDcl(dcl));
        convertCSV2OPV(inCSV, config, opvOS);
    }
    /**
     * 
     * @param inCSV
     * @param config
     * @param opvOS
     */
    public static void convertCSV2OPV(InputStream inCSV, CSV2OPVConfig config, OutputStream opvOS) {
        // All overloads end here, and the config is only read, never modified.
        String vidColName = config.getVidColumnName();
        long lOffsetVID = config.getOffsetVID();
        ColumnToAttrMapping[] ctams = config.getCtams();
        char delimiterChar = config.getDelimiterChar();
        char quotationChar = config.getQuotationChar();
        long lOffsetLines = config.getOffsetLines();
        DateFormat dateFormat = config.getDateFormat();
        boolean allowMultiline = config.allowsMultiLine();
        DataConverterListener dcl = config.getDcl();
        boolean allowExtraFields = config.allowsExtraFields();

	    byte[] baFieldDelimiter;
	    byte[] baRecordDelimiter;
	    try {
	    	// Delimiters are encoded once per call in CHARSET, the same encoding used for ids and
	    	// keys.
	    	baFieldDelimiter = FIELD_DELIMITER.getBytes(CHARSET);
	    	baRecordDelimiter = RECORD_DELIMITER.getBytes(CHARSET);
	    } catch (UnsupportedEncodingException e) {
	    	throw new OraclePropertyGraphException(e);
	    }
	    // An escaped single space in the key field marks an output line that carries no property.
	    byte[] baEscapedSpaceDelimiter = OraclePropertyGraphUtilsBase.escape(SPACE_DELIMITER);
	    
	    /*
	     * Possible extension :
	     * put date formats as list in parameters
	     */
	    DateFormat[] dateFormats = new DateFormat[OraclePropertyGraphBase.CSV_DATE_TIME_FORMATS.length +1];
	    // Slot 0 holds the caller's format, possibly null, and is tried first. The
	    // CSV_DATE_TIME_FORMATS patterns follow in their array order.
	    dateFormats[0] = dateFormat;
	    for (int idx=0; idx<OraclePropertyGraphBase.CSV_DATE_TIME_FORMATS.length; idx++){
	    	// New SimpleDateFormat instances are made per call, so concurrent calls never share
	    	// one; a SimpleDateFormat keeps mutable state while parsing.
	    	dateFormats[idx+1]=new SimpleDateFormat(OraclePropertyGraphBase.CSV_DATE_TIME_FORMATS[idx]);
	    }
	    // Every date value is written in this ISO 8601 pattern, with milliseconds and a zone
	    // offset.
	    SimpleDateFormat opgDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	    
	    BufferedReader brIn;
	    
	    try {
	    	brIn = new BufferedReader(new InputStreamReader(inCSV, CHARSET), 1048576);
	    } catch (UnsupportedEncodingException e) {
	    	throw new OraclePropertyGraphException(e);
	    }

        String szPropertyKey = null;
        Object value = null;
        String szCsvRecord;
        long lLineIdx;
        // lErrors is used by handleError method
        lErrors = 0;
        szCsvRecord="";
        
        // If ctams was not supplied use first row as column header
		if (config.getCtams() == null) {
			try {
				// The header consumed here is not counted in lLineIdx, and the lOffsetLines rows
				// are skipped after it.
				szCsvRecord = readCsvRecord(brIn, allowMultiline, quotationChar);
			} catch (IOException ioe) {
				throw new OraclePropertyGraphException(ioe);				
			}
			ctams = parseHeaderToColumnToAttrMappings(szCsvRecord, delimiterChar);
		}
		
		/* See if we have tokens with format <ColumnName>:<ColumnPosition>
		 * If we do, we need override position they say in the ColumnAttrMappnigs
		 * This handling is done for cases when ctams are dynamicaly created in
		 * the application and at the same time majority of them are suplied using 
		 * <ColumnName>:<ColumnPosition> format.
		 */
        int idColumnPosition=-1;
        // An explicit column position wins over the mapping's index in ctams, and the first
        // mapping whose name matches is used. When vidColName is null or matches nothing,
        // idColumnPosition stays -1 and ids come from line numbers.
        if (vidColName!=null){
	        for (int i=0; i<ctams.length; i++){
	        	if (ctams[i].getAttrName().equals(vidColName)){
	        		if (ctams[i].getColumnPosition()!=-1){
	    				idColumnPosition=ctams[i].getColumnPosition();
	    				break;
	        		}
	        		idColumnPosition=i;
	        		break;
	        	}
	        }
        }
        lLineIdx=0;
        // Skip lOffsetLines lines
        try {
        	// lLineIdx also counts skipped lines, so data lines keep their file numbering after
        	// the header. With lOffsetLines=2, the first data row has lLineIdx 3.
        	while(true){
        		if (lLineIdx>=lOffsetLines){
        			break;
        		}
        		szCsvRecord = readCsvRecord(brIn, allowMultiline, quotationChar);
        		if (szCsvRecord==null){
        			break;
        		}
        		lLineIdx++;
        	}
        } catch(IOException e) {
        	// If the listener lets this pass, skipping stops and conversion continues from
        	// wherever the reader stands.
        	handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPV: hit IOException.");
        }
        // -1 means no limit on lines read, and nothing in this method sets another value.
        long lSrcMaxlines=-1l;
        
        // Accumulate data in buffered output stream and flush it to final output stream, when it grows over three quarters of allocated size 
        ByteArrayOutputStream baos=new ByteArrayOutputStream(16777216);
		try {
		
	        while((lSrcMaxlines==-1 || lLineIdx<lSrcMaxlines) && (szCsvRecord = readCsvRecord(brIn,allowMultiline, quotationChar))!=null){
	            // reportProgressFrequency() is used as a modulus below and must not return zero.
	            lLineIdx++;
	        	// Report progress
	        	if(dcl!=null &&(lLineIdx%dcl.reportProgressFrequency()==0)){
	        		dcl.progressTo(lLineIdx, "convertCSV2OPV: done to "+ lLineIdx);
	        	}
	        	// The token array is as long as the mapping count or the highest explicit position
	        	// plus one, whichever is larger. Three mappings, one with position 5, give six
	        	// tokens.
	        	int iMaxPosition=ctams.length;
	        	for (int idx=0; idx<ctams.length; idx++){
	        		if (ctams[idx].getColumnPosition()+1>iMaxPosition){
	        			iMaxPosition=ctams[idx].getColumnPosition()+1;
	        		}
	        	}
	            // Empty unquoted fields are null and count as absent, while a quoted empty field
	            // is an empty string and counts as a value.
	            String[] csvVertexTokens = splitEscapedStringValues(lLineIdx, szCsvRecord, ctams, delimiterChar, quotationChar, allowExtraFields, iMaxPosition, dcl);
	            
	            // Does it have key-value pairs
	            boolean vertexHasKV=false;
		        // A row needs at least one non-null column other than the id to produce property
		        // lines. Otherwise a single bare vertex line is written.
		        for (int i=0; i<ctams.length; i++){
		        	int iValuePosition=i;
		        	if (ctams[i].getColumnPosition()!=-1){
		        		iValuePosition=ctams[i].getColumnPosition();
		        	}
		        	// That's not what we are looking for ...
		        	if (iValuePosition==idColumnPosition){
	        			continue;
		        	}
		        	if (csvVertexTokens[iValuePosition]!=null){
		        		vertexHasKV=true;
		        		break;
		        	}
		        }
		        Long vid=null;
		        // rows without id are skipped
		        if (idColumnPosition!=-1){
		        	if (csvVertexTokens[idColumnPosition]==null){
		        		continue;
		        	}
		        	// Numeric ids are used as they are and other ids are hashed with hash64. So
		        	// "42" gives 42, and "007" gives 7, making both spellings name one vertex. The
		        	// offset is added with wrapping long arithmetic.
		        	Long longID=parseTokenToID(csvVertexTokens[idColumnPosition]);
		            vid=longID+lOffsetVID;
		        }else{
		            // Without an id column, the vertex id is the line number plus the offset. Line
		            // 3 with lOffsetVID 100 gives 103.
		            vid=lLineIdx+lOffsetVID;
		        }
		        if (!vertexHasKV){
        			try {
	            	// A bare vertex line is the id, an escaped space as key, and then four empty
	            	// fields.
	            	baos.write(vid.toString().getBytes(CHARSET));
	            	baos.write(baFieldDelimiter);
	            	baos.write(baEscapedSpaceDelimiter);
	            	baos.write(baFieldDelimiter);
	            	baos.write(baFieldDelimiter);
	            	baos.write(baFieldDelimiter);
	            	baos.write(baFieldDelimiter);
	            	baos.write(baRecordDelimiter);
        			} catch (IOException ioe) {
        				handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPV: hit IOException writing empty vertex.");
        			}            	
	            	// create vertex
		        	continue;
		        }
		        for (int i=0; i<ctams.length; i++){
		        	int iValuePosition=i;
		        	if (ctams[i].getColumnPosition()!=-1){
		        		iValuePosition=ctams[i].getColumnPosition();
		        	}
		        	// We do not want to store vertex id as property, but it is fine to have vertex id and no properties
		        	if (iValuePosition==idColumnPosition){
	        			continue;
		        	}
		        	if (csvVertexTokens[iValuePosition]!=null){
		        		try{
		            	// One output line per property: the id, the escaped key, then the value
		            	// fields produced by writeValue.
		            	baos.write(vid.toString().getBytes(CHARSET));
		                baos.write(baFieldDelimiter);
			            szPropertyKey = ctams[i].getAttrName();
			            //  use space to mark empty key
		            	if (szPropertyKey==null || szPropertyKey.isEmpty()){
		            		szPropertyKey = SPACE_DELIMITER;
		            	}
		            	baos.write(OraclePropertyGraphUtilsBase.escape(szPropertyKey));
		            	baos.write(baFieldDelimiter);
		            	// A parse failure either throws or, when the listener continues, yields
		            	// that type's fallback value.
		            	value = parseTokenToObject(ctams[i], csvVertexTokens[iValuePosition], dateFormats, lLineIdx, dcl);
		    			OraclePropertyGraphUtilsBase.writeValue(baos,value,baFieldDelimiter,opgDateFormat);
		            	baos.write(baRecordDelimiter);
		            	} catch (IOException ioe) {
		            		handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPV: hit IOException writing property.");
		            	}
		        		// The threshold is 12 MiB, three quarters of the 16 MiB initial capacity,
		        		// and it is checked only after a complete record. So each chunk written to
		        		// opvOS ends on a record delimiter, and converters sharing the stream
		        		// never interleave mid-line.
		        		if(baos.size()>12582912){
		        			baos.flush();
		        			// serialize writes to the output stream
		        			synchronized(opvOS){
		        				baos.writeTo(opvOS);
		        				baos.reset();
		        			}
		        		}

		        	}
		        }
	        }
	        
        	// The remaining lines go out under the same lock. opvOS is flushed but not closed, so
        	// the caller still owns it.
        	baos.flush();
			// serialize writes to the output stream
			synchronized(opvOS){
				baos.writeTo(opvOS);
				baos.reset();
				opvOS.flush();
			}
		} catch(IOException e) {
        	handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPV: hit IOException.");
        }
		try {
			// This runs even after an IOException that the listener let pass, and a failure here
			// is only logged.
			opvOS.flush();
		} catch (IOException e){
			ms_log.error("hit IOException when flushing vertices from csv to opv");
		}
    	return;
    }
    /**
     * 
     * @param br
     * @param allowMultiline
     * @param quotChar
     * @return
     * @throws IOException
     */
    public static String readCsvRecord(BufferedReader br, boolean allowMultiline, char quotChar) throws IOException{
    	// Without multiline, a record is one physical line as BufferedReader.readLine splits it,
    	// so a quoted line break ends the record and the carry-over buffer is not used.
    	if (!allowMultiline) {
    		String line=br.readLine();
    		return(line);
    	}
    	// Multiline mode reads character by character. Line breaks inside quotes stay in the
    	// record, and outside quotes "\n", "\r\n" and a lone "\r" each end it.
    	boolean insideQuote = false;
    	boolean twoCharactersNewLine = false;
    	int nextChar = -1;
    	int previousChar = -1;
    	StringBuilder sbCsvRecord = new StringBuilder();
    	// An exhausted stream gives null. Any other call returns a string, which is empty for a
    	// blank line.
    	int ch = br.read();
    	if (ch == -1) {
    		return(null);
    	}
		for (; ch != -1; ch = br.read()) {
			// A quote right after a backslash toggles the state twice and so leaves it unchanged,
			// which means \" neither opens nor closes a quoted section.
			if (ch == quotChar) {
				insideQuote = !insideQuote;
				if (previousChar == '\\') {
					insideQuote = !insideQuote; // Escaped "
				}
			} else if (!insideQuote) {
				if (ch == '\n') {
					break;
				} else if (ch == '\r') {
					// One character is read past a lone '\r'. It belongs to the next record and is
					// pushed back into the reader.
					br.mark(1);
					nextChar = br.read();
					if (nextChar == '\n') {
						twoCharactersNewLine = true;
					}
					break;
				}
			}
			
			// Terminators are never appended. Quote characters and backslashes are kept as read,
			// and splitEscapedStringValues interprets them later.
			sbCsvRecord.append((char) ch);
			previousChar = ch;
		}
		String csvRecord = sbCsvRecord.toString();
		// The buffer is local to this call, so no other call or reader sees its content.
		sbCsvRecord = new StringBuilder();
		// nextChar is pushed back only when it was not the '\n' of a "\r\n" pair and not the end
		// of the stream.
		if (!twoCharactersNewLine && nextChar != -1) {
			br.reset();
		}
		return csvRecord;
    }
    /**
     * 
     * @param str
     * @return
     */
    private static Long parseTokenToID(String str){
    	// null is handled as the empty string, which is not a number and is therefore hashed.
    	if (str==null){
    		str="";
    	}
    	Long id;
    	try{
    		// parseLong accepts only an optional sign and decimal digits, so "-5" gives -5.
    		// Strings like "5.0", " 5" and out-of-range values go to hash64 instead.
    		id=Long.parseLong(str);
    	}catch(NumberFormatException ex){
    		id=OraclePropertyGraphUtilsBase.hash64(str,0, str.length(), 0);
    	}
    	return id;
    }
    /**
     * Split a CSV record into its field values, handling quoted fields.
     * Empty unquoted fields are returned as null.
     * @param szLine
     * @param ctams
     * @return
     */
    private static String[] splitEscapedStringValues
    	(long lLineIdx, String szLine, ColumnToAttrMapping[] ctams, char delChar, char quotChar, boolean allowExtraFields, int expectedLength, DataConverterListener dcl){
    	// An expectedLength of -1 means the array has one slot per mapping.
    	int toReturnLength=ctams.length;
    	if (expectedLength!=-1 ){
    		toReturnLength=expectedLength;
    	}
    	String[] csvTokens = new String[toReturnLength];
    	// Start with first character
    	int position = 0;
    	
    	// Exactly toReturnLength tokens are produced whatever the record holds. Text beyond them
    	// is either ignored or reported, depending on allowExtraFields.
    	for (int expectedToken=0; expectedToken<toReturnLength; expectedToken++)  {
    		boolean stringWasQuoted=false;
    		// Running off the end before the last field is an error, but a missing last field is
    		// not. So "a" and "a," both give ["a", null] for two columns.
    		if ((expectedToken<toReturnLength-1) && (position >= szLine.length()) ){
    			handleError(dcl, lLineIdx, szLine, "Mising field(s) in row "+lLineIdx+": " + szLine);
    		}
    		StringBuilder sb = new StringBuilder();
    		// A field counts as quoted only when the quote is its first character. A quote later
    		// in an unquoted field is copied as is.
    		boolean quoteOpened=position < szLine.length() && szLine.charAt(position) == quotChar;
    		stringWasQuoted=quoteOpened;
    		if (quoteOpened){
    			// Skip quote
    			position++;
    			while (position < szLine.length() && quoteOpened) {
    				// Inside quotes, a doubled quote and a backslash-quote each yield one quote,
    				// and a double backslash yields one backslash. Example: "a""b" and "a\"b" both
    				// give a"b.
    				if (szLine.charAt(position)==quotChar&&position+1 < szLine.length() &&szLine.charAt(position+1)==quotChar){
    					sb.append(quotChar);    				
		    			position+=2;
    					continue;
    				}
    				if (szLine.charAt(position)=='\\'&&position+1 < szLine.length() &&szLine.charAt(position+1)==quotChar){
    					// TODO :COnsider this not valid Java escape sequence
    					sb.append(quotChar);    				
		    			position+=2;
    					continue;
    				}
    				if (szLine.charAt(position)=='\\'&&position+1 < szLine.length() &&szLine.charAt(position+1)=='\\'){
    					// TODO :consuder replacing valid Java sequence with actual chanracters
    					sb.append('\\');    				
		    			position+=2;
    					continue;
    				}
    				// A quote followed by any character other than a quote, or a quote at the end
    				// of the record, closes the field.
    				if (szLine.charAt(position)==quotChar&&position+1 < szLine.length() &&szLine.charAt(position+1)!=quotChar||
    						szLine.charAt(position)==quotChar&& position+1 == szLine.length()){
		    			quoteOpened=false;
		    			// skip the quote
		    			position++;
						continue;
    				}
    				// Copy symbol as is
    				sb.append(szLine.charAt(position));
	    			position++;
    			}
    			if (quoteOpened){
    				handleError(dcl, lLineIdx, szLine, "Quote not closed in row "+lLineIdx+": " + szLine);
    			}
    			// After the closing quote only the delimiter or the end of the record may follow,
    			// so "ab"c is reported.
    			if ((position < szLine.length()) && (szLine.charAt(position)!=delChar)){
    				handleError(dcl, lLineIdx, szLine, "Data after quote in row "+lLineIdx+": " + szLine);
    			}
    			if ((expectedToken<toReturnLength-1) && (position >= szLine.length()) ){
    				handleError(dcl, lLineIdx, szLine, "Mising field(s) in row "+lLineIdx+": " + szLine);
    			}
    		}else{
	    		// Unquoted fields end at the delimiter, and no escapes are processed in them.
	    		while (position < szLine.length() && szLine.charAt(position)!= delChar) {
	    			sb.append(szLine.charAt(position++));
	    		}
    		}
    		csvTokens[expectedToken] =sb.toString();
    		// So a,,b yields null for the middle column, while a,"",b yields an empty string that
    		// still counts as a value downstream.
    		if (csvTokens[expectedToken].isEmpty() && ! stringWasQuoted){
    			csvTokens[expectedToken] = null;
    		}
    		// The delimiter after the last expected field is not consumed, so any leftover text
    		// counts as extra fields. Even a lone trailing delimiter does: "a,b," for two columns
    		// is reported.
    		if (expectedToken<toReturnLength-1){
    			position++; // Skip delimiter
    		}
    		
    	}
		if ((!allowExtraFields ) && (position < szLine.length()) ){
			handleError(dcl, lLineIdx, szLine, "Extra field(s) in row "+lLineIdx+": " + szLine);
		}
    	return csvTokens;
    }
    /**
     * 
     * @param header
     * @param delimiterChar
     * @return
     */
    public static ColumnToAttrMapping[] parseHeaderToColumnToAttrMappings(String header, char delimiterChar){
    	// One mapping per header field, in header order. Because quotes are not interpreted here,
    	// a quoted header name containing the delimiter is split.
    	String[] tokens = splitWithoutRegex(header,delimiterChar);
        LinkedList<ColumnToAttrMapping> ctaml=new LinkedList<ColumnToAttrMapping>();
        for (int idx=0; idx<tokens.length; idx++){
        	ColumnToAttrMapping ctam=parseTokenToColumnToAttrMapping(tokens[idx]);
        	ctaml.add(ctam);
        }
    	return ctaml.toArray(new ColumnToAttrMapping[ctaml.size()]);
    }
    /**
     * 
     * @param str
     * @param delimiter
     * @return
     */
    private static String[] splitWithoutRegex(String str, char delimiter) {
        // Splits on every delimiter without regard to quotes and keeps empty fields, including a
        // trailing one. "a,,b," gives ["a", "", "b", ""], and the result always has at least one
        // element.
        LinkedList<String> splited = new LinkedList<>();
        StringBuilder sb=new StringBuilder();
        for (int idx=0; idx<str.length(); idx++){
            if (str.charAt(idx)==delimiter){
                    splited.add(sb.toString());
                    sb=new StringBuilder();
            }else{
                    sb.append(str.charAt(idx));
            }
        }
        splited.add(sb.toString());
        return splited.toArray(new String[splited.size()]);        
    }
    /**
     * 
     * @param str
     * @return
     */
    private static ColumnToAttrMapping parseTokenToColumnToAttrMapping(String str){
    	// With one part, or more than three, the first part becomes the name and the type is
    	// String. For example "a:b:c:d" gives attribute a.
    	String[] tokens = splitWithoutRegex(str,':');
    	
    	if (tokens==null ||tokens.length==0){
    		return null;
    	}
    	Class<?> dtClass = String.class;
    	// Token with :<data type> notation or invalid syntax
    	if (tokens.length==2 && tokens[1]!=null){
    		// When the second part is one of these reserved words, the first part is read as a
    		// type name, matched case-sensitively in lowercase, and the reserved word becomes the
    		// attribute name. Example: "long:ID" maps attribute ID to Long, while "person:ID"
    		// keeps the name person with type String.
    		if (	"START_ID".equals(tokens[1]) ||
    				"END_ID".equals(tokens[1]) ||
    				"TYPE".equals(tokens[1]) ||
    				"ID".equals(tokens[1])
    			){
            	if ("string".equals(tokens[0])){
            		dtClass = String.class;
            		tokens[0]=tokens[1];
            	}else if ("boolean".equals(tokens[0])){
            		dtClass = Boolean.class;
            		tokens[0]=tokens[1];
            	}else if ("byte".equals(tokens[0])){
            		dtClass = Byte.class;
            		tokens[0]=tokens[1];
            	}else if ("short".equals(tokens[0])){
            		dtClass = Short.class;
            		tokens[0]=tokens[1];
            	}else if ("int".equals(tokens[0])){
            		dtClass = Integer.class;
            		tokens[0]=tokens[1];
            	}else if ("long".equals(tokens[0])){
            		dtClass = Long.class;
            		tokens[0]=tokens[1];
            	}else if ("float".equals(tokens[0])){
            		dtClass = Float.class;
            		tokens[0]=tokens[1];
            	}else if ("double".equals(tokens[0])){
            		dtClass = Double.class;
            		tokens[0]=tokens[1];
            	}else if ("char".equals(tokens[0])){
            		dtClass = Character.class;
            		tokens[0]=tokens[1];
            	}else if ("date".equals(tokens[0])){
            		dtClass = Date.class;
            		tokens[0]=tokens[1];
            	}else if ("spatial".equals(tokens[0])){
            		dtClass = SimpleSpatialDataWrapper.class;
            		tokens[0]=tokens[1];
            	}else if ("json".equals(tokens[0])){
            		dtClass = SimpleJsonDataWrapper.class;
            		tokens[0]=tokens[1];
            	}else if ("rdf".equals(tokens[0])){
            		dtClass = SimpleRdfDataWrapper.class;
            		tokens[0]=tokens[1];
            	}else if (!"".equals(tokens[0]) && tokens[0]!=null){
            		dtClass = String.class;
            	}else{
            		// No name given, default data type is string
            		dtClass = String.class;
            		tokens[0]=tokens[1];
            	}    		
    			
    		}else{
            	// Otherwise the second part is the type, matched case-insensitively, so "age:INT"
            	// gives Integer. An unknown type keeps String.
            	switch (tokens[1].toLowerCase()) {
            	case "string":
            		//x:string
            		//name:STRING
            		dtClass = String.class;
            		break;
            	case "boolean":
            		//x:boolean
            		dtClass = Boolean.class;
            		break;
            	case "byte":
            		//x:byte
            		dtClass = Byte.class;
            		break;
            	case "short":
            		//x:short
            		dtClass = Short.class;
            		break;
            	case "int":
            		//x:int
            		dtClass = Integer.class;
            		break;
            	case "long":
            		//x:long
            		dtClass = Long.class;
            		break;
            	case "float":
            		//x:float
            		dtClass = Float.class;
            		break;
            	case "double":
            		//x:double
            		dtClass = Double.class;
            		break;
            	case "char":
            		//x:char
            		dtClass = Character.class;
            		break;
            	case "date":
            		//x:date
            		dtClass = Date.class;
            		break;
            	case "spatial":
            		//x:spatial
            		dtClass = SimpleSpatialDataWrapper.class;
            		break;
            	case "json":
            		//x:json
            		dtClass = SimpleJsonDataWrapper.class;
            		break;
            	case "rdf":
            		//x:rdf
            		dtClass = SimpleRdfDataWrapper.class;
            		break;
            	default:
            		// No known data type after colon, default to string
            		dtClass = String.class;
            		break;
            	}
    			
    		}
    	// Token with <label>:<data type>:<name> format
    	} else if (tokens.length==3 && tokens[1]!=null){
    		//desc:desc:string
    		if (tokens[0]==null || tokens[0].isEmpty()){
    			// An empty first part takes its name from the third part, so ":int:age" gives
    			// attribute age of type Integer.
    			tokens[0]=tokens[2]==null?"":tokens[2];
    		}
        	switch (tokens[1].toLowerCase()) {
        	case "string":
        		//x:string
        		//name:STRING
        		dtClass = String.class;
        		break;
        	case "boolean":
        		//x:boolean
        		dtClass = Boolean.class;
        		break;
        	case "byte":
        		//x:byte
        		dtClass = Byte.class;
        		break;
        	case "short":
        		//x:short
        		dtClass = Short.class;
        		break;
        	case "int":
        		//x:int
        		dtClass = Integer.class;
        		break;
        	case "long":
        		//x:long
        		dtClass = Long.class;
        		break;
        	case "float":
        		//x:float
        		dtClass = Float.class;
        		break;
        	case "double":
        		//x:double
        		dtClass = Double.class;
        		break;
        	case "char":
        		//x:char
        		dtClass = Character.class;
        		break;
        	case "date":
        		//x:date
        		dtClass = Date.class;
        		break;
        	case "spatial":
        		//x:spatial
        		dtClass = SimpleSpatialDataWrapper.class;
        		break;
        	case "json":
        		//x:json
        		dtClass = SimpleJsonDataWrapper.class;
        		break;
        	case "rdf":
        		//x:rdf
        		dtClass = SimpleRdfDataWrapper.class;
        		break;
        	default:
        		// Middle part is not a known data type, default to string
        		dtClass = String.class;
        		break;
        	}
    	}
    	if (ms_bDebug) {
    		ms_log.debug("parseTokenToColumnToAttrMapping: finished with columnToAttrMapping ", str);    		
    	}
    	return ColumnToAttrMapping.getInstance(tokens[0], dtClass);
    }
    /**
     * 
     * @param ctam
     * @param csvToken
     * @param dateFormats
     * @param progress
     * @param dcl
     * @return
     */
    private static Object parseTokenToObject(ColumnToAttrMapping ctam, String csvToken, DateFormat[] dateFormats, long progress, DataConverterListener dcl){
    	// Each branch stores its fallback first, so if parsing throws and the listener continues,
    	// the caller gets "", zero, false, the class-load date or an empty wrapper.
    	Object value = null;
    	if (ms_bDebug) { 
    		ms_log.debug("parseTokenToObject: started with columnToAttrMapping ", ctam);
    		ms_log.debug("parseTokenToObject: started with  token ", csvToken);
    	}
    	try{
	    	if(ctam.getDTClass() == String.class){
	    		value=FALLBACK_STRING;
	    		// A null token still yields "" when the listener lets the error pass.
	    		if (csvToken!=null){
	    			value=csvToken;
	    		}else{
	    			// value is null
	    			handleError(dcl,progress, csvToken, "parseTokenToObject: null value for attribute "+ctam.getAttrName()+" to "+ctam.getDTClass());
	    		}
	    	}else if(Float.class.isAssignableFrom(ctam.getDTClass())){
	    		value= FALLBACK_FLOAT;
	    		value = Float.parseFloat(csvToken);
	        } else if (Integer.class.isAssignableFrom(ctam.getDTClass())){
	    		value=FALLBACK_INTEGER;
	    		value = Integer.parseInt(csvToken);
	        } else if (Double.class.isAssignableFrom(ctam.getDTClass())){
	    		value=FALLBACK_DOUBLE;
	    		value = Double.parseDouble(csvToken);
	        } else if (Long.class.isAssignableFrom(ctam.getDTClass())){
	    		value=FALLBACK_LONG;
	    		value = Long.parseLong(csvToken);
	        } else if (Short.class.isAssignableFrom(ctam.getDTClass())){
	    		value=FALLBACK_SHORT;
	    		value = Short.parseShort(csvToken);
	        } else if (Byte.class.isAssignableFrom(ctam.getDTClass())){
	        	value=FALLBACK_BYTE;
	        	value = Byte.parseByte(csvToken);
	        } else if (Character.class.isAssignableFrom(ctam.getDTClass())){
	        	value=FALLBACK_CHAR;
	        	// Only the first character is kept, so "abc" becomes 'a'.
	        	value = (Character)csvToken.charAt(0);
	        } else if (Boolean.class.isAssignableFrom(ctam.getDTClass())){
	        	value=FALLBACK_BOOLEAN;
	        	// parseBoolean never throws. "true" in any letter case gives true, and everything
	        	// else gives false.
	        	value = Boolean.parseBoolean(csvToken);
	        } else if (Date.class.isAssignableFrom(ctam.getDTClass())){
	        	value=FALLBACK_DATE;
	        	boolean parseSucceded=false;
	        	ParseException pex=null;
	        	int iStart=0;
	        	// Checking if dateFormat passed by user is null
	        	if (dateFormats[iStart]==null){
	        		// user has not passed any valid date format
	        		iStart++;
	        	}
	        	// Formats are tried in order on the unescaped token, and the first successful
	        	// parse wins. Only the last ParseException is kept for the error.
	        	for (int idx=iStart; idx<dateFormats.length; idx++){
	        		try{
	        			if(dateFormats[idx]!=null){
	        				value=dateFormats[idx].parse(OraclePropertyGraphUtilsBase.unescape(csvToken));
	        				parseSucceded=true;
	        				pex=null;
		        		break;
	        			}
	        		}catch (ParseException pe){
	        			pex=pe;
	        		}
	        	}
	        	if (!parseSucceded){
	        		// throw the last exception caught
	        		throw pex;
	        	}	
	        } else if (SimpleSpatialDataWrapper.class.isAssignableFrom(ctam.getDTClass())){
	        	value = FALLBACK_SPATIAL_WRAPPER;
	            value = SimpleSpatialDataWrapper.getInstance(csvToken);        	
	        } else if (SimpleJsonDataWrapper.class.isAssignableFrom(ctam.getDTClass())){
	        	value = FALLBACK_JSON_WRAPPER;
	        	value = SimpleJsonDataWrapper.getInstance(csvToken);        	
	        } else if (SimpleRdfDataWrapper.class.isAssignableFrom(ctam.getDTClass())){
	        	value = FALLBACK_RDF_WRAPPER;
	        	value = SimpleRdfDataWrapper.getInstance(csvToken);        	
	        } else {
	    		// This is thrown directly and is not routed through the listener.
	    		throw new OraclePropertyGraphException("parseTokenToObject: Unknown value type : "+ctam.getClass().getName());
	    	}
    	}catch (ParseException ex){
    		// Date is ParseException
			handleError(dcl,progress, csvToken, "parseTokenToObject: hit ParseException with value "+csvToken+ " for attribute "+ctam.getAttrName()+" to "+ctam.getDTClass());
		}catch (NumberFormatException ex){
			// Range overflow also lands here, as with "300" for a byte column.
			handleError(dcl,progress, csvToken, "parseTokenToObject: hit NumberFormatException with value "+csvToken+ " for attribute "+ctam.getAttrName()+" to "+ctam.getDTClass());
		}
    	if (ms_bDebug) { 
    		ms_log.debug("parseTokenToObject: value object is ", value);
    	}
    	return value;
    }
    /**
     * 
     * @param dcl
     * @param lineIndex
     * @param offender
     * @param message
     */
    private static void handleError(DataConverterListener dcl, long lineIndex, Object offender, String message){
    	// Each error is logged at debug level, checked per call rather than through the cached
    	// ms_bDebug.
    	if (ms_log.isDebugEnabled()){
    		ms_log.debug(message);
    	}
        // Count errors
        if (dcl!=null){
        	// Errors are counted only when there is a listener, so continueOnError sees a running
        	// total per conversion call, starting at 1.
        	lErrors++;
        }
    	// default behaviour is to throw on error, is listener asks to skip - go on with data conversion
        if(dcl==null || !dcl.continueOnError(lErrors, lineIndex, offender, message)){
            // Without a listener every error throws. With one, continueOnError decides, and a true
            // result resumes right after the failing step.
            throw new OraclePropertyGraphException(message);
        }
    }
        
    /**
     * 
     * @param inCSV
     * @param eidColName
     * @param lOffsetEID
     * @param svidColName
     * @param dvidColName
     * @param hasEdgeLabelCol
     * @param elColName
     * @param ctams
     * @param dop
     * @param lOffsetLines
     * @param dateFormat
     * @param opeOS
     * @param dcl
     */
    public static void convertCSV2OPE(InputStream inCSV, String eidColName, long lOffsetEID, String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName, ColumnToAttrMapping[] ctams, int dop, long lOffsetLines, DateFormat dateFormat, OutputStream opeOS, DataConverterListener dcl) {
    	// Comma and double-quote defaults, no multiline, and a zero offset for source and
    	// destination ids.
    	convertCSV2OPE(inCSV, eidColName, lOffsetEID, svidColName, dvidColName, hasEdgeLabelCol, elColName, ctams, dop, ',', '\"', lOffsetLines,  dateFormat, false, opeOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param eidColName
     * @param lOffsetEID
     * @param svidColName
     * @param dvidColName
     * @param hasEdgeLabelCol
     * @param elColName
     * @param ctams
     * @param dop
     * @param lOffsetLines
     * @param opeOS
     * @param dcl
     */
    public static void convertCSV2OPE(InputStream inCSV, String eidColName, long lOffsetEID, String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName, ColumnToAttrMapping[] ctams, int dop, long lOffsetLines, OutputStream opeOS, DataConverterListener dcl) {
    	convertCSV2OPE(inCSV, eidColName, lOffsetEID, svidColName, dvidColName, hasEdgeLabelCol, elColName, ctams, dop, ',', '\"', lOffsetLines,  null, false, opeOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param eidColName
     * @param lOffsetEID
     * @param svidColName
     * @param dvidColName
     * @param hasEdgeLabelCol
     * @param elColName
     * @param ctams
     * @param dop
     * @param delCh
     * @param quotCh
     * @param lOffsetLines
     * @param dateFormat
     * @param opeOS
     * @param dcl
     */
    public static void convertCSV2OPE(InputStream inCSV, String eidColName, long lOffsetEID, String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName, ColumnToAttrMapping[] ctams, int dop, char delCh, char quotCh, long lOffsetLines, DateFormat dateFormat, OutputStream opeOS, DataConverterListener dcl) {
    	convertCSV2OPE(inCSV, eidColName, lOffsetEID, svidColName, dvidColName, hasEdgeLabelCol, elColName, ctams, dop, delCh, quotCh, lOffsetLines,  dateFormat, false, opeOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param eidColName
     * @param lOffsetEID
     * @param svidColName
     * @param dvidColName
     * @param hasEdgeLabelCol
     * @param elColName
     * @param ctams
     * @param dop
     * @param delCh
     * @param quotCh
     * @param lOffsetLines
     * @param dateFormat
     * @param allowMultiline
     * @param opeOS
     * @param dcl
     */
    public static void convertCSV2OPE(InputStream inCSV, String eidColName, long lOffsetEID, String svidColName, String dvidColName, boolean hasEdgeLabelCol, String elColName, ColumnToAttrMapping[] ctams, int dop, char delCh, char quotCh, long lOffsetLines, DateFormat dateFormat, boolean allowMultiline, OutputStream opeOS, DataConverterListener dcl) {
    	convertCSV2OPE(inCSV, eidColName, lOffsetEID, svidColName, dvidColName, 0, hasEdgeLabelCol, elColName, ctams, dop, delCh, quotCh, lOffsetLines,  dateFormat, allowMultiline, opeOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param eidColName
     * @param lOffsetEID
     * @param svidColName
     * @param dvidColName
     * @param lOffsetVID
     * @param hasEdgeLabelCol
     * @param elColName
     * @param ctams
     * @param dop
     * @param delCh
     * @param quotCh
     * @param lOffsetLines
     * @param dateFormat
     * @param allowMultiline
     * @param opeOS
     * @param dcl
     */
    public static void convertCSV2OPE(InputStream inCSV, String eidColName, long lOffsetEID, String svidColName, String dvidColName, long lOffsetVID, boolean hasEdgeLabelCol, String elColName, ColumnToAttrMapping[] ctams, int dop, char delCh, char quotCh, long lOffsetLines, DateFormat dateFormat, boolean allowMultiline, OutputStream opeOS, DataConverterListener dcl) {
    	// One vertex offset is applied to both source and destination ids.
    	convertCSV2OPE(inCSV, eidColName, lOffsetEID, svidColName, dvidColName, lOffsetVID, lOffsetVID, hasEdgeLabelCol, elColName, ctams, dop, delCh, quotCh, lOffsetLines,  dateFormat, allowMultiline, opeOS, dcl);
    }
    /**
     * 
     * @param inCSV
     * @param eidColName
     * @param lOffsetEID
     * @param svidColName
     * @param dvidColName
     * @param lOffsetSVID
     * @param lOffsetDVID
     * @param hasEdgeLabelCol
     * @param elColName
     * @param ctams
     * @param dop
     * @param delCh
     * @param quotCh
     * @param lOffsetLines
     * @param dateFormat
     * @param allowMultiline
     * @param opeOS
     * @param dcl
     */
    public static void convertCSV2OPE(InputStream inCSV, String eidColName, 
    		long lOffsetEID, String svidColName, String dvidColName, 
    		long lOffsetSVID,long lOffsetDVID, boolean hasEdgeLabelCol,
    		String elColName, ColumnToAttrMapping[] ctams, int dop, char delCh, char quotCh,
    		long lOffsetLines, DateFormat dateFormat, boolean allowMultiline,
    		OutputStream opeOS, DataConverterListener dcl) {
        CSV2OPEConfig config = (CSV2OPEConfig)(new CSV2OPEConfig()
        		.setEidColumnName(eidColName)
                .setOffsetEID(lOffsetEID)
                .setSvidColumnName(svidColName)
                .setDvidColumnName(dvidColName)
                .setOffsetSVID(lOffsetSVID)
                .setOffsetDVID(lOffsetDVID)
                .setHasEdgeLabelColumn(hasEdgeLabelCol)
                .setElColumnName(elColName)
                .setCtams(ctams)
                .setDop(dop)
                .setDelimiterChar(delCh)
                .setQuotationChar(quotCh)
                .setOffsetLines(lOffsetLines)
                .setDateFormat(dateFormat)
                .setAllowMultiLine(allowMultiline)
                .setDcl(dcl));
        convertCSV2OPE(inCSV, config, opeOS);
    }
    /**
     * 
     * @param inCSV
     * @param config
     * @param opeOS
     */
    public static void convertCSV2OPE(InputStream inCSV, CSV2OPEConfig config, OutputStream opeOS) {
        // As in convertCSV2OPV, the config is only read here.
        String eidColName = config.getEidColumnName();
        long   lOffsetEID = config.getOffsetEID();
        String svidColName = config.getSvidColumnName();
        String dvidColName = config.getDvidColumnName();
        long   lOffsetSVID = config.getOffsetSVID();
        long   lOffsetDVID = config.getOffsetDVID();
        boolean hasEdgeLabelCol = config.hasEdgeLabelColumn();
        String elColName = config.getElColumnName();
        ColumnToAttrMapping[] ctams = config.getCtams();
        char   delCh = config.getDelimiterChar();
        char   quotCh = config.getQuotationChar();
        long   lOffsetLines = config.getOffsetLines();
        DateFormat dateFormat = config.getDateFormat();
        boolean allowMultiline = config.allowsMultiLine();
        DataConverterListener dcl = config.getDcl();
        boolean allowExtraFields = config.allowsExtraFields();
        
	    byte[] baFieldDelimiter;
	    byte[] baRecordDelimiter;
	    try {
	    	baFieldDelimiter = FIELD_DELIMITER.getBytes(CHARSET);
	    	baRecordDelimiter = RECORD_DELIMITER.getBytes(CHARSET);
	    } catch (UnsupportedEncodingException e) {
	    	throw new OraclePropertyGraphException(e);
	    }
	    byte[] baEscapedSpaceDelimiter = OraclePropertyGraphUtilsBase.escape(SPACE_DELIMITER);
	    
	    /*
	     * Possible extension :
	     * put date formats as list in parameters
	     */
	    DateFormat[] dateFormats = new DateFormat[OraclePropertyGraphBase.CSV_DATE_TIME_FORMATS.length +1];
	    dateFormats[0] = dateFormat;
	    for (int idx=0; idx<OraclePropertyGraphBase.CSV_DATE_TIME_FORMATS.length; idx++){
	    	dateFormats[idx+1]=new SimpleDateFormat(OraclePropertyGraphBase.CSV_DATE_TIME_FORMATS[idx]);
	    }
	    SimpleDateFormat opgDateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	    
	    BufferedReader brIn;
	    
	    try {
	    	brIn = new BufferedReader(new InputStreamReader(inCSV, CHARSET), 1048576);
	    } catch (UnsupportedEncodingException e) {
	    	throw new OraclePropertyGraphException(e);
	    }

        String szPropertyKey = null;
        Object value = null;
        String szCsvRecord;
        long lLineIdx;
        // lErrors is used by handleError method
        lErrors = 0;
        szCsvRecord="";
        
        // If ctams was not supplied use first row as column header
		if (ctams == null) {
			try {
				szCsvRecord = readCsvRecord(brIn, allowMultiline, quotCh);
			} catch (IOException ioe) {
				throw new OraclePropertyGraphException(ioe);				
			}
			ctams = parseHeaderToColumnToAttrMappings(szCsvRecord, delCh);
		}
		
		/* See if we have tokens with format <ColumnName>:<ColumnPosition>
		 * If we do, we need override position they say in the ColumnAttrMappnigs
		 * This handling is done for cases when ctams are dynamicaly created in
		 * the application and at the same time majority of them are suplied using 
		 * <ColumnName>:<ColumnPosition> format.
		 */
        int idColumnPosition=-1;
        if (eidColName!=null){
	        for (int i=0; i<ctams.length; i++){
	        	if (ctams[i].getAttrName().equals(eidColName)){
	        		if (ctams[i].getColumnPosition()!=-1){
	    				idColumnPosition=ctams[i].getColumnPosition();
	    				break;
	        		}
	        		idColumnPosition=i;
	        		break;
	        	}
	        }
        }
        int vSourcePosition=-1;
        // Source and destination columns are required, and a missing one fails before any record
        // is read. A null svidColName or dvidColName never matches and fails the same way.
        for (int i=0; i<ctams.length; i++){
        	if (ctams[i].getAttrName().equals(svidColName)){
        		if (ctams[i].getColumnPosition()!=-1){
    				vSourcePosition=ctams[i].getColumnPosition();
    				break;
        		}
        		vSourcePosition=i;
        		break;
        	}
        }
        if (vSourcePosition==-1){
        	throw new IllegalArgumentException("SVID must be defined in the CSV file, column "+ svidColName+ " not found ");
        }
        
        int vDestinationPosition=-1;
        for (int i=0; i<ctams.length; i++){
        	if (ctams[i].getAttrName().equals(dvidColName)){
        		if (ctams[i].getColumnPosition()!=-1){
    				vDestinationPosition=ctams[i].getColumnPosition();
    				break;
        		}
        		vDestinationPosition=i;
        		break;
        	}
        }
        if (vDestinationPosition==-1){
        	throw new IllegalArgumentException("DVID must be defined in the CSV file, column "+ dvidColName+ " not found ");
        }
        
        // With no label column, or when elColName names no column, labelPosition stays -1 and
        // elColName itself is written as the label of every edge.
        int labelPosition=-1;
        if (hasEdgeLabelCol){
        	for (int i=0; i<ctams.length; i++){
        		if (ctams[i].getAttrName().equals(elColName)){
        			if (ctams[i].getColumnPosition()!=-1){
        				labelPosition=ctams[i].getColumnPosition();
        				break;
        			}
        			labelPosition=i;
        			break;
        		}
        	}
        }
        lLineIdx=0;
        // Skip lOffsetLines lines
        try {
        	while(true){
        		if (lLineIdx>=lOffsetLines){
        			break;
        		}
        		szCsvRecord = readCsvRecord(brIn, allowMultiline, quotCh);
        		if (szCsvRecord==null){
        			break;
        		}
        		lLineIdx++;
        	}
        } catch(IOException e) {
        	handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPE: hit IOException.");
        }
        long lSrcMaxlines=-1l;
        
        // Accumulate data in buffered output stream and flush it to final output stream, when it grows over three quarters of allocated size 
        ByteArrayOutputStream baos=new ByteArrayOutputStream(16777216);
		try {		
	        while((lSrcMaxlines==-1 || lLineIdx<lSrcMaxlines) && (szCsvRecord = readCsvRecord(brIn,allowMultiline, quotCh))!=null){
	            lLineIdx++;
	        	// Report progress
	        	if(dcl!=null &&(lLineIdx%dcl.reportProgressFrequency()==0)){
	        		dcl.progressTo(lLineIdx, "convertCSV2OPE: done to "+ lLineIdx);
	        	}
	        	int iMaxPosition=ctams.length;
	        	for (int idx=0; idx<ctams.length; idx++){
	        		if (ctams[idx].getColumnPosition()+1>iMaxPosition){
	        			iMaxPosition=ctams[idx].getColumnPosition()+1;
	        		}
	        	}
	            String[] csvEdgeTokens = splitEscapedStringValues(lLineIdx, szCsvRecord, ctams, delCh, quotCh, allowExtraFields, iMaxPosition, dcl);
	            
	            // Does it have key-value pairs
	            boolean edgeHasKV=false;
		        for (int i=0; i<ctams.length; i++){
		        	int iValuePosition=i;
		        	if (ctams[i].getColumnPosition()!=-1){
		        		iValuePosition=ctams[i].getColumnPosition();
		        	}
		        	// The id, source, destination and label columns never count as properties.
		        	if (iValuePosition==idColumnPosition||iValuePosition==vSourcePosition ||iValuePosition==vDestinationPosition){
	        			continue;
	        		}
		        	
		        	// That's not what we are looking for ...
		        	if (iValuePosition==labelPosition ||iValuePosition==idColumnPosition||iValuePosition==vSourcePosition ||iValuePosition==vDestinationPosition){
	        			continue;
		        	}
		        	if (csvEdgeTokens[iValuePosition]!=null){
		        		edgeHasKV=true;
		        		break;
		        	}
		        }
		        Long eid=null;
		        // rows without id are skipped
		        if (idColumnPosition!=-1){
		        	if (csvEdgeTokens[idColumnPosition]==null){
		        		continue;
		        	}
		        	Long longID=parseTokenToID(csvEdgeTokens[idColumnPosition]);
		            eid=longID+lOffsetEID;
		        }else{
		            eid=lLineIdx+lOffsetEID;
		        }
		        // rows without endpoints are skipped
		        if (csvEdgeTokens[vSourcePosition]==null){
		        	continue;
		        }		
        		// Endpoints go through parseTokenToID like vertex ids do, so with matching offsets
        		// an endpoint spelled as in the vertex data maps to the same number.
        		Long vSourceId = parseTokenToID(csvEdgeTokens[vSourcePosition])+lOffsetSVID;
        		if (csvEdgeTokens[vDestinationPosition]==null){
		        	continue;
		        }		
        		Long vDestinationId = parseTokenToID(csvEdgeTokens[vDestinationPosition])+lOffsetDVID;
		        if (!edgeHasKV){
        			try {
		            	// A bare edge line is eid, source, destination and label, then an escaped
		            	// space as key and four empty fields.
		            	baos.write(eid.toString().getBytes(CHARSET));
		            	baos.write(baFieldDelimiter);
		            	baos.write(vSourceId.toString().getBytes(CHARSET));
		            	baos.write(baFieldDelimiter);
		            	baos.write(vDestinationId.toString().getBytes(CHARSET));
		            	baos.write(baFieldDelimiter);
		            	if (labelPosition!=-1){
		            		baos.write(OraclePropertyGraphUtilsBase.escape(csvEdgeTokens[labelPosition]));
		            	}else{
		            		baos.write(OraclePropertyGraphUtilsBase.escape(elColName));
		            	}
		            	baos.write(baFieldDelimiter);
		            	baos.write(baEscapedSpaceDelimiter);
		            	baos.write(baFieldDelimiter);
		            	baos.write(baFieldDelimiter);
		            	baos.write(baFieldDelimiter);
		            	baos.write(baFieldDelimiter);
		            	baos.write(baRecordDelimiter);
        			} catch (IOException ioe) {
        				handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPE: hit IOException writing empty edge.");
        			}            	
	            	// create edge
		        	continue;
		        }
		        for (int i=0; i<ctams.length; i++){
		        	int iValuePosition=i;
		        	if (ctams[i].getColumnPosition()!=-1){
		        		iValuePosition=ctams[i].getColumnPosition();
		        	}
		        	// That's not what we are looking for ...
		        	if (
		        			iValuePosition==idColumnPosition ||
		        			iValuePosition==vSourcePosition ||
		        			iValuePosition==vDestinationPosition ||
		        			iValuePosition==labelPosition){
	        			continue;
		        	}
		        	if (csvEdgeTokens[iValuePosition]!=null){
		        		// Skip property when the edge label is missing
		        		if (labelPosition!=-1 && csvEdgeTokens[labelPosition]==null){
		        			continue;
		        		}
		        		try{
		            	// Each property line repeats eid, source, destination and label before the
		            	// key and value.
		            	baos.write(eid.toString().getBytes(CHARSET));
		                baos.write(baFieldDelimiter);
		            	baos.write(vSourceId.toString().getBytes(CHARSET));
		                baos.write(baFieldDelimiter);
		            	baos.write(vDestinationId.toString().getBytes(CHARSET));
		                baos.write(baFieldDelimiter);
		            	if (labelPosition!=-1){
		            		baos.write(OraclePropertyGraphUtilsBase.escape(csvEdgeTokens[labelPosition]));
		            	}else{
		            		baos.write(OraclePropertyGraphUtilsBase.escape(elColName));
		            	}
		                baos.write(baFieldDelimiter);
			            szPropertyKey = ctams[i].getAttrName();
			            //  use space to mark empty key
		            	if (szPropertyKey==null || szPropertyKey.isEmpty()){
		            		szPropertyKey = SPACE_DELIMITER;
		            	}
		            	baos.write(OraclePropertyGraphUtilsBase.escape(szPropertyKey));
		            	baos.write(baFieldDelimiter);
		            	value = parseTokenToObject(ctams[i], csvEdgeTokens[iValuePosition], dateFormats, lLineIdx, dcl);
		    			OraclePropertyGraphUtilsBase.writeValue(baos,value,baFieldDelimiter,opgDateFormat);
		            	baos.write(baRecordDelimiter);
		            	} catch (IOException ioe) {
		            		handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPV: hit IOException writing property.");
		            	}
		        		// Same 12 MiB threshold and record-boundary rule as in convertCSV2OPV.
		        		if(baos.size()>12582912){
		        			baos.flush();
		        			// serialize writes to the output stream
		        			synchronized(opeOS){
		        				baos.writeTo(opeOS);
		        				baos.reset();
		        			}
		        		}

		        	}
		        }
	        }
	        
        	// opeOS is flushed but not closed.
        	baos.flush();
			// serialize writes to the output stream
			synchronized(opeOS){
				baos.writeTo(opeOS);
				baos.reset();
				opeOS.flush();
			}
		} catch(IOException e) {
        	handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPV: hit IOException.");
        }
		try {
			opeOS.flush();
		} catch (IOException e){
			ms_log.error("hit IOException when flushing edges from csv to ope");
		}
    	return;
    }	
    /**
     * 
     * @param inCSV
     * @param config
     * @param opvOS
     * @param opeOS
     * @throws IOException 
     */
    public static void convertCSV2OPG(InputStream inCSV, CSV2OPGConfig config, OutputStream opvOS, OutputStream opeOS) throws IOException {
    	// Runs in two passes. The first copies records to temp files and collects distinct vertex
    	// ids; the second runs convertCSV2OPV and convertCSV2OPE on those files.
    	ms_log.debug("CSV2OPG: start");
        ColumnToAttrMapping[] ctams = config.getCtams();
        char   delCh = config.getDelimiterChar();
        char   quotCh = config.getQuotationChar();
        long   lOffsetLines = config.getOffsetLines();
        boolean allowMultiline = config.allowsMultiLine();
        DataConverterListener dcl = config.getDcl();
        boolean allowExtraFields = config.allowsExtraFields();
        
        String[] vidColumnNames = config.getVidColumnNames();
        long offsetVIDs = config.getOffsetVIDs();
        
        if (vidColumnNames==null || vidColumnNames.length==0){
        	 throw new IllegalArgumentException("At least one vertices column must be provided");
        } 
	    BufferedReader brIn;
	    
	    try {
	    	brIn = new BufferedReader(new InputStreamReader(inCSV, CHARSET), 1048576);
	    } catch (UnsupportedEncodingException e) {
	    	throw new OraclePropertyGraphException(e);
	    }
        // lErrors is used by handleError method
        lErrors = 0;
        String szCsvRecord="";
        
        // Get column to attribute mapping if they were not provided
        if (ctams == null) {
			try {
				szCsvRecord = readCsvRecord(brIn, allowMultiline, quotCh);
			} catch (IOException ioe) {
				throw new OraclePropertyGraphException(ioe);				
			}
			ctams = parseHeaderToColumnToAttrMappings(szCsvRecord, delCh);
		}        
		
		/* See if we have tokens with format <ColumnName>:<ColumnPosition>
		 * If we do, we need override position they say in the ColumnAttrMappings
		 * This handling is done for cases when ctams are dynamicaly created in
		 * the application and at the same time majority of them are supplied using 
		 * <ColumnName>:<ColumnPosition> format.
		 */     
        int[] verticesIdsPositions = new int[vidColumnNames.length];
        for (int i=0; i<verticesIdsPositions.length; i++){
        	verticesIdsPositions[i]=-1;
            for (int j=0; j<ctams.length; j++){
            	if (ctams[j].getAttrName().equals(vidColumnNames[i])){
            		if (ctams[j].getColumnPosition()!=-1){
            			verticesIdsPositions[i]=ctams[j].getColumnPosition();
        				break;
	        		}
            		verticesIdsPositions[i]=j;
            		break;
            	}
            }
            if (verticesIdsPositions[i]==-1){
            	throw new IllegalArgumentException("All vertices ids must be defined in the CSV file, column "+ vidColumnNames[i]+ " not found ");
            }
        }        

        long lLineIdx;
        lLineIdx=0;
        // Skip lOffsetLines lines
        try {
        	while(true){
        		if (lLineIdx>=lOffsetLines){
        			break;
        		}
        		szCsvRecord = readCsvRecord(brIn, allowMultiline, quotCh);
        		if (szCsvRecord==null){
        			break;
        		}
        		lLineIdx++;
        	}
        } catch(IOException e) {
        	handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPG: hit IOException.");
        }
		
    	// Write vertices and edges to temp files
        String prefix=UUID.randomUUID().toString();
        // Both temp files share one random UUID prefix, so concurrent calls using the same tmpdir
        // do not collide.
        File tmpFileVertices = new File(System.getProperty("java.io.tmpdir")+"/"+prefix+".v.csv");
        File tmpFileEdges = new File(System.getProperty("java.io.tmpdir")+"/"+prefix+".e.csv");
		BufferedOutputStream osTmpVertices=new BufferedOutputStream(new FileOutputStream(tmpFileVertices));
		BufferedOutputStream osTmpEdges=new BufferedOutputStream(new FileOutputStream(tmpFileEdges));
		
        // Deduplication is on the raw token text, so "7" and "007" become two vertex lines even
        // though both parse to id 7.
        HashSet<String> vids=new java.util.HashSet<String>();
        long lSrcMaxlines=-1l;
        try{
        while((lSrcMaxlines==-1 || lLineIdx<lSrcMaxlines) && (szCsvRecord = readCsvRecord(brIn,allowMultiline, quotCh))!=null){
            lLineIdx++;
        	// Report progress
        	if(dcl!=null &&(lLineIdx%dcl.reportProgressFrequency()==0)){
        		dcl.progressTo(lLineIdx, "convertCSV2OPG: done to "+ lLineIdx);
        	}
        	int iMaxPosition=ctams.length;
        	for (int idx=0; idx<ctams.length; idx++){
        		if (ctams[idx].getColumnPosition()+1>iMaxPosition){
        			iMaxPosition=ctams[idx].getColumnPosition()+1;
        		}
        	}
            String[] csvTokens = splitEscapedStringValues(
            		lLineIdx, 
            		szCsvRecord, 
            		ctams, 
            		delCh, 
            		quotCh, 
            		allowExtraFields, 
            		iMaxPosition, 
            		dcl
            	);
            for (int i=0; i<verticesIdsPositions.length; i++){
		    	// add runs before the null check, so null enters the set once but is never
		    	// written.
		    	boolean isNewVertexId = vids.add(csvTokens[verticesIdsPositions[i]]);
		    	// empty vertex ids are skipped
		    	if (isNewVertexId && csvTokens[verticesIdsPositions[i]]!=null){
		    		String id = csvTokens[verticesIdsPositions[i]];
		    			// quote ids containing delimiter, quotation or new line characters
		    			if(csvTokens[verticesIdsPositions[i]].contains(""+delCh) ||
		    				csvTokens[verticesIdsPositions[i]].contains(""+quotCh) ||
		    				csvTokens[verticesIdsPositions[i]].contains("\n")	){
		    				// The id is quoted CSV-style with its inner quotes doubled, so the
		    				// vertex pass reads it back as one field using the same delimiter and
		    				// quote. Example: a,b becomes "a,b".
		    				id = quotCh + id.replace(""+quotCh,""+quotCh+quotCh)+quotCh;
		    			}
		    		osTmpVertices.write(id.getBytes(CHARSET));
		    		// With keepsOriginalID the same text is written twice, filling the vid column
		    		// and the original-id column.
		    		if (config.keepsOriginalID()){
		    			osTmpVertices.write((""+delCh).getBytes(CHARSET));
		    			osTmpVertices.write(id.getBytes(CHARSET));
		    		}
		    		osTmpVertices.write("\n".getBytes(CHARSET));
		    	}
            }
            // Records are copied unchanged. In multiline mode their quoted line breaks stay inside
            // them, and the edge pass reads them back with the same allowMultiline setting.
            osTmpEdges.write(szCsvRecord.getBytes(CHARSET));
            osTmpEdges.write("\n".getBytes(CHARSET));
        }
        } catch(IOException e) {
        	handleError(dcl, lLineIdx, szCsvRecord, "convertCSV2OPG: hit IOException.");
        } finally {
        	osTmpVertices.flush();
        	osTmpVertices.close();
        	
        	osTmpEdges.flush();
        	osTmpEdges.close();
        }
        // The temp vertex file has the columns vid and, optionally, the original-id name, both
        // String.
        ColumnToAttrMapping[] ctamsTmpVertices = new ColumnToAttrMapping[1];
        if (config.keepsOriginalID()){
        	ctamsTmpVertices = new ColumnToAttrMapping[2];
        }else{
        	ctamsTmpVertices = new ColumnToAttrMapping[1];
        }
        try {
			ctamsTmpVertices[0]= ColumnToAttrMapping.getInstance("vid",Class.forName("java.lang.String"));
			if (config.keepsOriginalID()){
	        	ctamsTmpVertices[1]= ColumnToAttrMapping.getInstance(config.getOriginalIDName(),Class.forName("java.lang.String"));
	   		}
		} catch (ClassNotFoundException e) {
			throw new OraclePropertyGraphException(e);
		}
        BufferedInputStream isTmpVertices = new BufferedInputStream(new FileInputStream(tmpFileVertices));
        BufferedInputStream isTmpEdges = new BufferedInputStream(new FileInputStream(tmpFileEdges));
        try {

        CSV2OPVConfig configVertices = new CSV2OPVConfig();
        configVertices.setCtams(ctamsTmpVertices);
        configVertices.setDop(config.getDop());
        configVertices.setDelimiterChar(delCh);
        configVertices.setQuotationChar(quotCh);
        // The temp vertex file has no header and no leading lines to skip.
        configVertices.setOffsetLines(0);
        configVertices.setDateFormat(config.getDateFormat());
        configVertices.setAllowMultiLine(allowMultiline);
        configVertices.setAllowExtraFields(false);
        configVertices.setDcl(config.getDcl());
        configVertices.setVidColumnName("vid");
        // Vertex ids become parseTokenToID of the vid text plus offsetVIDs.
        configVertices.setOffsetVID(offsetVIDs);
        convertCSV2OPV(isTmpVertices, configVertices, opvOS);
		isTmpVertices.close();
        // The leading lines were already skipped, and the header read, in the first pass; the
        // caller's config is given back as it came.
        ColumnToAttrMapping[] ctamsCaller = config.getCtams();
        config.setCtams(ctams);
        config.setAllowExtraFields(true);
        config.setOffsetLines(0);
        try {
        	convertCSV2OPE(isTmpEdges, config, opeOS);
        } finally {
        	config.setCtams(ctamsCaller);
        	config.setAllowExtraFields(allowExtraFields);
        	config.setOffsetLines(lOffsetLines);
        }
        
        isTmpEdges.close();
        } finally {
        	isTmpVertices.close();
        	isTmpEdges.close();
		
        // The temp files are removed once both conversions are done with them, also when one fails.
        try {
        	tmpFileVertices.delete();
        }catch (Exception e){
			throw new OraclePropertyGraphException(e);
		}
        try {
        	tmpFileEdges.delete();
        }catch (Exception e){
			throw new OraclePropertyGraphException(e);
		}
        }
    	return;
    }
    /**
     * Runs one vertex conversion with "vid" as the id column, no offsets, no date format and no
     * listener, so any error throws out of run.
     */
    static class CSV2OPV implements Runnable {
		InputStream is;
		ColumnToAttrMapping[] ctas;
		OutputStream os;
		public CSV2OPV(InputStream is, ColumnToAttrMapping[] ctas,OutputStream os){
			this.is=is;
			this.ctas=ctas;
			this.os=os;
		}
		@Override
		public void run(){
	        convertCSV2OPV(is,"vid",0,ctas,-1,0, null,os,null);	
	        try {
				// The input is closed here, and the output stays open for the caller.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }	
}

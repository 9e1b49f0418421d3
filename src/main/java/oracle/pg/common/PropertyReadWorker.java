/*
 * Reads one input stream line by line as a single thread. It splits each line on commas and takes
 * a property key and a datatype code from fixed positions, adding each property to a name-to-class
 * map through PropertyReader's merge rules. A bad datatype number is either thrown, or counted and
 * passed to the listener, which decides whether reading continues. Any failure is stored in
 * m_tSave before being rethrown, so PropertyReader can check it after joining the thread.
 */
package oracle.pg.common;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

class PropertyReadWorker implements Runnable, MesgConsts {
	boolean m_bVertex = false;
	int m_idx = 0;

	InputStream m_is;
	Map<String, Class> m_propertyNames = new HashMap<String, Class>();

	static String DELIMITER = ",";
	static String SPACE = "%20";

	DataLoaderListener m_dll = null;

	// the error of a line this worker rejects, which the property reader reports after the join
	OraclePropertyGraphException m_tSave = null;

	static SimpleLog ms_log = SimpleLog.getLog(PropertyReadWorker.class);
	static boolean ms_bDebug = false;
	static boolean ms_bShowProgress = false;
	static {
		ms_bDebug = ms_log.isDebugEnabled();
		ms_bShowProgress = ParametersBase.getInstance().showProgress();
	}

	PropertyReadWorker(int idx, InputStream is, boolean bVertex,
			DataLoaderListener dll) {
		m_idx = idx;
		m_is = is;
		m_bVertex = bVertex;
		m_dll = dll;
	}

	@Override
	public void run() {
		String[] saFields;
		// The error count sits in a one-element array so getKeyValue can increment it in place,
		// and the count then accumulates across all lines of this stream.
		long[] lErrors = new long[1];
		lErrors[0] = 0L;
		long lLine = 0L;
		String line = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(m_is));

			while ((line = br.readLine()) != null) {

				if ((m_dll != null)
						&& ((lLine % m_dll.reportProgressFrequency()) == 0L)) {
					m_dll.progressTo(lLine, "PropertyReadWorker run: done to "
							+ lLine);
				}

				// A limit of -1 keeps trailing empty fields, so positions stay fixed. For example,
				// "1,name,1," splits into four fields, not three.
				saFields = line.split(DELIMITER, -1);
				// Edge lines carry three leading fields more than vertex lines. The key sits at
				// fieldIdx+1 and the type code at fieldIdx+2, which is fields 1 and 2 for vertices
				// and fields 4 and 5 for edges.
				if (!m_bVertex) {
					getKeyValue(lLine, line, lErrors, 3, saFields, SPACE,
							m_dll);
				} else {
					getKeyValue(lLine, line, lErrors, 0, saFields, SPACE,
							m_dll);
				}

				lLine++;
			}
		} catch (OraclePropertyGraphException e) {
			// The exception is kept in m_tSave because an exception escaping run() is not returned
			// to the thread that joins this one.
			throw m_tSave = e;
		} catch (Exception e) {
			throw m_tSave = new OraclePropertyGraphException(e);
		} finally {
			// Closing the reader also closes the wrapped stream, on both success and failure.
			OraclePropertyGraphUtilsBase.quietlyClose(br);
		}
	}

	/**
	 * Skips a property whose unescaped key is empty or whose raw key is "%20". An unknown but
	 * numeric type code throws from getDatatypeClass; that exception is not caught here and ends
	 * the read regardless of the listener.
	 */
	private void getKeyValue(long lLine, String line, long[] lErrors,
			int fieldIdx, String[] saFields, String emptyKey,
			DataLoaderListener dll) {
		String msg = null;
		String szKey = OraclePropertyGraphUtilsBase
				.unescape(saFields[fieldIdx + 1]);
		// skip empty properties
		if (!szKey.isEmpty() && !saFields[fieldIdx + 1].equals(emptyKey)) {
			int t = 0;
			try {
				t = Integer.parseInt(saFields[fieldIdx + 2]);
				Class datatypeClass = PropertyReader.getDatatypeClass(t);
				m_propertyNames = PropertyReader.addPropertyToMap(
						m_propertyNames, szKey, datatypeClass);
			} catch (NumberFormatException ex) {

				Message mesg = new Message("ERR_INVALID_NUMBER",
						"getKeyValue: line " + lLine + ": [" + line + "] ",
						"t => [" + saFields[fieldIdx + 2] + "]");
				msg = mesg.toString();
				if (ms_log.isDebugEnabled())
					ms_log.error(msg);

				if (dll == null) {
					throw new OraclePropertyGraphException(msg, ex);
				} else {
					lErrors[0] = lErrors[0] + 1;
					// If the listener returns true, only this line's property is dropped and
					// reading goes on. If it returns false, the whole read stops.
					if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
						throw new OraclePropertyGraphException(msg, ex);
					}
				}
			} 
		}
	}

	public Map<String, Class> getPropertyMap() {
		return m_propertyNames;
	}

}

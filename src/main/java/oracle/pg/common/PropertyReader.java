/*
 * Scans property-graph input streams in parallel to learn each property name and the Java class to
 * use for it. run() starts m_dop PropertyReadWorker threads, one per stream, and joins them all.
 * It throws the first worker failure found in index order, then merges the per-worker maps into
 * m_properties. Conflicting types are widened: numeric types rise to the widest one, and any other
 * clash becomes String. getPropertyMap is meaningful only after run() returns normally.
 */
package oracle.pg.common;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

class PropertyReader implements Runnable, MesgConsts {

    static SimpleLog ms_log = SimpleLog.getLog(PropertyReader.class);
    static boolean ms_bDebug = false;
    static boolean ms_bShowProgress = false;
    static {
        ms_bDebug = ms_log.isDebugEnabled();
        ms_bShowProgress = ParametersBase.getInstance().showProgress();
    }

    boolean m_bVertex;
    InputStream[] m_isa;
    Map<String, Class> m_properties = new HashMap<String, Class>();
    /**
     * The constructor always overwrites this 4. run() needs at least this many streams, or
     * indexing past the array fails inside its try and is wrapped.
     */
    int m_dop = 4;

    static String DELIMITER = ",";
    static String SPACE = "%20";

    DataLoaderListener m_dll = null;

    // the error of a line that a worker rejects, which the caller reports after the read
    OraclePropertyGraphException m_tSave = null;

    /**
     * Copies the array so later changes to the caller's array don't affect the read; the streams
     * themselves are shared. A null array leaves m_isa null, so run() with a positive dop fails on
     * its first index.
     */
    PropertyReader(boolean bVertex, InputStream[] isa, int dop,
            DataLoaderListener dll) {
        m_bVertex = bVertex;
        if (isa != null) {
            m_isa = new InputStream[isa.length];
            for (int i = 0; i < isa.length; i++) {
                m_isa[i] = isa[i];
            }
        } else {
            m_isa = null;
        }
        m_dop = dop;
        m_dll = dll;
    }

    public Map<String, Class> getPropertyMap() {
        return m_properties;
    }

    /**
     * Maps a datatype code to its Java class by testing each constant in turn. A code matching
     * none of them is logged at debug level and thrown as OraclePropertyGraphException.
     */
    public static Class getDatatypeClass(int t) {

        if (t == OraclePropertyGraphConstants.TYPE_DT_STRING) {
            return String.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_INTEGER) {
            return Integer.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_FLOAT) {
            return Float.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_DOUBLE) {
            return Double.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_LONG) {
            return Long.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_SHORT) {
            return Short.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_BYTE) {
            return Byte.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_CHAR) {
            return Character.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_BOOL) {
            return Boolean.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_DATE) {
            return Date.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_SPATIAL) {
            return SimpleSpatialDataWrapper.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_JSON) {
            return SimpleJsonDataWrapper.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_URI) {
            return SimpleRdfDataWrapper.class;
        }
        if (t == OraclePropertyGraphConstants.TYPE_DT_SERI) {
            return Serializable.class;
        }

        Message mesg = new Message("ERR_INVALID_NUMBER",
                "getDatatypeClass: invalid datatype, t => [" + t + "], not in "
                        + "(1, 2, 3, 4, 5, 6, 101)");
        String msg = mesg.toString();
        if (ms_log.isDebugEnabled())
            ms_log.error(msg);
        throw new OraclePropertyGraphException(msg);
    }

    /**
     * Mutates and returns original, folding in each entry of mapToCopy under the same widening
     * rules as a single add.
     */
    public static Map<String, Class> updateMap(Map<String, Class> original,
            Map<String, Class> mapToCopy) {
        Set<Map.Entry<String, Class>> properties = mapToCopy.entrySet();
        for (Map.Entry<String, Class> property : properties) {
            original = addPropertyToMap(original, property.getKey(),
                    property.getValue());
        }
        return original;
    }

    /**
     * A new key is stored as given, and an identical class leaves the map unchanged. For example,
     * an existing Short with a new Long becomes Long, an existing Integer with a new Float becomes
     * Double, an existing Integer with a new Boolean becomes String, and an existing String stays
     * String.
     */
    public static Map<String, Class> addPropertyToMap(
            Map<String, Class> properties, String key, Class datatypeClass) {
        if (!properties.containsKey(key)) {
            properties.put(key, datatypeClass);
        } else {
            // if the existing map has the same datatype
            // for the property, nothing to do, but if not
            // we will proceed according to the rules.
            Class existingDatatypeClass = properties.get(key);
            if (!existingDatatypeClass.equals(datatypeClass)) {
                // Byte is not treated as numeric, so a Byte meeting an Integer takes the String
                // branch below.
                if (isNumericDatatype(existingDatatypeClass)
                        && isNumericDatatype(datatypeClass)) {
                    // Double is already the widest numeric type, so nothing wider can replace it.
                    if (Double.class.equals(existingDatatypeClass)) {
                        ms_log.debug("addPropertyToMap: already top numeric datatype set to double");
                    } else {
                        // if one of the number types then get the top value
                        // getTopNumericDatatype
                        datatypeClass = getTopNumericDatatype(datatypeClass,
                                existingDatatypeClass);
                        properties.put(key, datatypeClass);
                    }
                } else {
                    // if none of the numerics, use string to avoid incompatible
                    // property types
                    if (ms_bDebug) {
                        ms_log.debug("addPropertyToMap: override existing datatype "
                                + existingDatatypeClass.getName()
                                + " for key "
                                + key
                                + "with String datatype");
                    }
                    properties.put(key, String.class);
                }
            }
        }
        return properties;
    }

    /**
     * Only Short, Integer, Long, Float and Double count as numeric here.
     */
    public static boolean isNumericDatatype(Class dtClass) {
        if (Short.class.equals(dtClass)) {
            return true;
        } else if (Integer.class.equals(dtClass)) {
            return true;
        } else if (Long.class.equals(dtClass)) {
            return true;
        } else if (Float.class.equals(dtClass)) {
            return true;
        } else if (Double.class.equals(dtClass)) {
            return true;
        }
        return false;
    }

    /**
     * Checks types in the order Double, Float, Long, Integer, and the first one present on either
     * side decides. Float is widened to Double, so Long with Float gives Double. When neither side
     * is Double, Float, Long or Integer, dtClass is returned, for example Short with Short.
     */
    public static Class getTopNumericDatatype(Class dtClass, Class oldDtClass) {
        if (Double.class.equals(dtClass) || Double.class.equals(oldDtClass)) {
            return Double.class;
        } else if (Float.class.equals(dtClass) || Float.class.equals(oldDtClass)) {
            return Double.class;
        } else if (Long.class.equals(dtClass) || Long.class.equals(oldDtClass)) {
            return Long.class;
        } else if (Integer.class.equals(dtClass)
                || Integer.class.equals(oldDtClass)) {
            return Integer.class;
        }
        return dtClass;
    }

    // On an uncaught exception, interrupt the sibling threads
    public static void setExceptionHandlers(Thread currentThread,
            Thread[] siblingThreadAr) {
        // The handler runs on the failing thread and interrupts every sibling still alive. The
        // array passed in includes the failing thread itself.
        currentThread
                .setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    public void uncaughtException(Thread t, Throwable e) {
                        ms_log.debug("uncaughtException: caught exception on splitter, stop threads");
                        for (int idx = 0; idx < siblingThreadAr.length; idx++) {
                            if ((siblingThreadAr[idx] != null)
                                    && siblingThreadAr[idx].isAlive()) {
                                siblingThreadAr[idx].interrupt();
                            }
                        }
                    }
                });
    }

    @Override
    public void run() {
        if (ms_bDebug) {
            ms_log.debug("PropertyReader run: graph loader starts");
        }

        long lStartTime = System.currentTimeMillis();

        try {
            // Stream idx goes to worker idx. Streams beyond m_dop are never read.
            PropertyReadWorker[] prw = new PropertyReadWorker[m_dop];
            Thread[] prwThreads = new Thread[m_dop];

            for (int idx = 0; idx < m_dop; idx++) {

                ms_log.debug("run: create a new thread");
                prw[idx] = new PropertyReadWorker(idx, m_isa[idx], m_bVertex,
                        m_dll);
                prwThreads[idx] = new Thread(prw[idx]);

                ms_log.debug("run: start the new JDBCLoader");
                prwThreads[idx].start();
            }

            ms_log.debug("PropertyReader run: wait for all workers to join");

            // Each thread is joined in order. An InterruptedException from join is wrapped by the
            // catch below.
            for (int i = 0; i < m_dop; i++) {
                setExceptionHandlers(prwThreads[i], prwThreads);
                prwThreads[i].join();
            }

            // Only the first failing worker's error is rethrown, and the catch below wraps it
            // again. m_tSave keeps the unwrapped worker error for the caller.
            for (int idx = 0; idx < m_dop; idx++) {
                if (prw[idx].m_tSave != null) {
                    throw m_tSave = prw[idx].m_tSave;
                }
            }

            // Merging happens only when no worker failed, folding worker maps in index order.
            for (int idx = 0; idx < m_dop; idx++) {
                m_properties = updateMap(m_properties,
                        prw[idx].getPropertyMap());
            }
        } catch (Exception ex) {
            String msg = "PropertyReader run: hit exception";
            throw new OraclePropertyGraphException(msg, ex);
        }

        long lEndTime = System.currentTimeMillis();
        // Integer division truncates, so 1999 ms is logged as 1 second.
        long duration = (lEndTime - lStartTime) / 1000L;

        if (ms_bDebug) {
            ms_log.debug("PropertyReader duration: " + duration + " seconds");
        }
    }
}

/*
 * Maps property values to one-character type codes, key suffixes and string forms for indexing,
 * and turns keys into short hashed IDs. getDatatypeClass reduces a value to a supported class,
 * getDatatypePrefix maps that class to a code from OracleIndex, and appendDTToKey appends the code
 * to a key, while getValueAsString renders the value itself. hash64 feeds getHashIDAsString, which
 * folds the 64-bit hash into five letters or digits. All methods are static and share only the
 * logger and a debug flag.
 */
package oracle.pg.text;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;

public class OracleIndexUtils {
    private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexUtils.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn these debug
     * messages on or off.
     */
    private static boolean ms_bDebug = ms_log.isDebugEnabled();

    /**
     * Hashes chars start to end-1 of s, seeded by initval, into two 32-bit words. Characters go
     * into a, b and c in turn, three at a time, and a surrogate pair counts as one code point when
     * its low half lies inside the range. The result packs c in the low half and b in the high
     * half.
     */
    final static long hash64(CharSequence s, int start, int end, long initval) {
        int a, b, c;
        // The low 32 bits of initval seed all three words and the high 32 bits are added to c
        // only.
        a = b = c = (int) 0xdeadbeef + (int) initval;
        c += (int) (initval >>> 32);
        boolean mixed = true;
        for (int i = start; i < end;) {
            // Cleared on entry to each group, so any break out of the loop leaves it false and
            // triggers the final mix below.
            mixed = false;
            int ch = s.charAt(i++);
            // A high surrogate that is the last char in range is added as a plain char, not
            // paired.
            a += Character.isHighSurrogate((char) ch) && i < end ? Character
                    .toCodePoint((char) ch, s.charAt(i++)) : (int) (char) ch;
            if (i >= end) {
                break;
            }
            ch = s.charAt(i++);
            b += Character.isHighSurrogate((char) ch) && i < end ? Character
                    .toCodePoint((char) ch, s.charAt(i++)) : (int) (char) ch;
            if (i >= end) {
                break;
            }
            ch = s.charAt(i++);
            c += Character.isHighSurrogate((char) ch) && i < end ? Character
                    .toCodePoint((char) ch, s.charAt(i++)) : (int) (char) ch;
            if (i >= end) {
                break;
            }

            /* mix -- mix 3 32-bit values reversibly. */
            a -= c;
            // Shifting by a negative count uses only its low five bits, so c >>> -4 is c >>> 28
            // and the pair forms a 32-bit rotate left by 4.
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
            // This mix runs only when more characters remain, because each of the three breaks
            // above leaves the loop first.
            mixed = true;
        }

        /*
         * final -- final mixing of 3 32-bit values (a,b,c) into c
         */
        if (!mixed) {
            // Runs for every non-empty range, since the loop can only end by a break; an empty
            // range skips it and returns the seeded values unmixed.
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
        // c is sign-extended to long before the add, so a negative c also subtracts one from the
        // upper half; for example c = -1 and b = 0 give -1.
        return (c) + (((long) b) << 32);
    }

    /**
     * Returns a five-character ID built only from letters and digits, or null for a null key.
     */
    final static String getHashIDAsString(String key) {
        /* first hash it, then take 7 bits at a time from that hash and
         from them generate 5 chars out of a subset of 122 chars */
        if (key == null) {
            return null;
        }

        // Hashes the whole key with a zero seed.
        long lHashedKey = hash64(key, 0, key.length(), 0);
        // Division keeps the sign, so a negative hash stays negative here.
        lHashedKey = lHashedKey / 2;

        int iShift = 7;
        StringBuilder sbFinalHash = new StringBuilder();
        for (int iIndexByteGroup = 0; iIndexByteGroup < 5; iIndexByteGroup++) {
            // Groups overlap: each step shifts by seven more bits but keeps all higher bits before
            // the modulo. The zero shift in the first group keeps the sign, and the unsigned
            // shifts in the others clear it.
            long lByteGroup = lHashedKey >>> (iIndexByteGroup * iShift);
            long lNewHash = lByteGroup % 122L;
            // Only the first group can give a negative remainder; abs brings it into 0 to 121.
            lNewHash = Math.abs(lNewHash);
            // Remainders 65 to 90 and 97 to 121 are used as they are, giving A to Z and a to y.
            // For example 100 gives 'd', 30 gives 'A' + 0 = 'A', and 93 gives '0' + 3 = '3'.
            if (lNewHash < 65) {
                // Characters [0-9A-Za-z]+
                // 65 - 0x41 - 'A'
                // 91 - 0x5b - '['
                lNewHash = 65L + (lNewHash % 10); // A-J
            } else if (lNewHash >= 91 && lNewHash < 97) {
                // Only remainders 91 to 96 reach here, so only digits 1 to 6 can appear.
                lNewHash = 48 + (lNewHash % 10); // digits
            }
            char c = (char) lNewHash;
            sbFinalHash.append(c);
        }
        return sbFinalHash.toString();
    }

    /**
     * Returns null for null, and otherwise the class whose code getDatatypePrefix looks up. The
     * order of checks matters: String, the boxed numbers, Boolean, Character and Date all
     * implement Serializable, so the Serializable branch must come last or it would capture them.
     */
    public static final Class getDatatypeClass(Object v) {
        Class oRet = null;
        if (v == null) {
            if (ms_bDebug) {
                ms_log.debug(
                        "getDatatypeClass: key or value are null, ", "do nothing");
            }
            return null;
        } else if (v instanceof String) {
            oRet = String.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is String");
            }
        } else if (v instanceof Float) {
            oRet = Float.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is float");
            }
        } else if (v instanceof Integer) {
            oRet = Integer.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Integer");
            }
        } else if (v instanceof Long) {
            oRet = Long.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Long");
            }
        } else if (v instanceof Short) {
            oRet = Short.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Short");
            }
        } else if (v instanceof Byte) {
            oRet = Byte.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Byte");
            }
        } else if (v instanceof Character) {
            oRet = Character.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Character");
            }
        } else if (v instanceof Double) {
            oRet = Double.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Double");
            }
        } else if (v instanceof Boolean) {
            oRet = Boolean.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Boolean");
            }
        } else if (v instanceof Date) {
            oRet = Date.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is Double");
            }
        } else if (v instanceof SimpleRdfDataWrapper) {
            oRet = SimpleRdfDataWrapper.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is URI");
            }
        } else if (v instanceof SimpleSpatialDataWrapper) {
            oRet = SimpleSpatialDataWrapper.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is SPATIAL");
            }
        } else if (v instanceof SimpleJsonDataWrapper) {
            oRet = SimpleJsonDataWrapper.class;
            if (ms_bDebug) {
                ms_log.debug("getDatatypeClass: value is JSON");
            }
        } else if (v instanceof Serializable) {
            // Every other Serializable value collapses to Serializable.class, the only form of it
            // that getDatatypePrefix accepts.
            oRet = Serializable.class;
            if (ms_bDebug) {
                ms_log.debug(
                        "getDatatypeClass: value is Serializable");
            }
        } else {
            // Reached only for values that match no listed type and are not Serializable.
            throw new OraclePropertyGraphException(
                    "getDatatypeClass: TODO  unsupported type. " + v.getClass().getName());
        }
        return oRet;
    }

    /**
     * Boxed types must match exactly, while Date and the three wrapper types also match subclasses
     * through isAssignableFrom. A null dt throws NullPointerException at the first equals call.
     */
    public static String getDatatypePrefix(final Class dt) {
        // This default is always overwritten or replaced by the exception below.
        char cDTS = OracleIndex.TYPE_DT_STRING;
        if (dt.equals(String.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is String");
            }
            cDTS = OracleIndex.TYPE_DT_STRING;
        } else if (dt.equals(Float.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is float");
            }
            cDTS = OracleIndex.TYPE_DT_FLOAT;
        } else if (dt.equals(Integer.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Integer");
            }
            cDTS = OracleIndex.TYPE_DT_INTEGER;
        } else if (dt.equals(Double.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Double");
            }
            cDTS = OracleIndex.TYPE_DT_DOUBLE;
        } else if (dt.equals(Long.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Long");
            }
            cDTS = OracleIndex.TYPE_DT_LONG;
        } else if (dt.equals(Short.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Short");
            }
            cDTS = OracleIndex.TYPE_DT_SHORT;
        } else if (dt.equals(Byte.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Byte");
            }
            cDTS = OracleIndex.TYPE_DT_BYTE;
        } else if (dt.equals(Character.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Character");
            }
            cDTS = OracleIndex.TYPE_DT_CHAR;
        } else if (dt.equals(Boolean.class)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Boolean");
            }
            cDTS = OracleIndex.TYPE_DT_BOOL;
        } else if (Date.class.isAssignableFrom(dt)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is Date");
            }
            cDTS = OracleIndex.TYPE_DT_DATE;
        } else if (SimpleRdfDataWrapper.class.isAssignableFrom(dt)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is URI");
            }
            cDTS = OracleIndex.TYPE_DT_URI;
        } else if (SimpleJsonDataWrapper.class.isAssignableFrom(dt)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is JSON");
            }
            cDTS = OracleIndex.TYPE_DT_JSON;
        } else if (SimpleSpatialDataWrapper.class.isAssignableFrom(dt)) {
            if (ms_bDebug) {
                ms_log.debug("getDatatypePrefix: value is SPATIAL");
            }
            cDTS = OracleIndex.TYPE_DT_SPATIAL;
        } else if (dt.equals(Serializable.class)) {
            if (ms_bDebug) {
                ms_log.debug(
                        "getDatatypePrefix: value is Serializable");
            }
            // Needs exactly Serializable.class; a class that merely implements it, such as one
            // passed directly instead of through getDatatypeClass, falls to the exception.
            cDTS = OracleIndex.TYPE_DT_SERIALIZABLE;
        } else {
            // Thrown for any class not matched above.
            throw new OraclePropertyGraphException(
                    "getDatatypePrefix: TODO  unsupported type. " + dt);
        }
        return String.valueOf(cDTS);
    }

    // add datatype suffix to the key
    public static String appendDTToKey(String key, Class dt) {
        // A null type leaves the key unchanged; otherwise the key gains one trailing code
        // character.
        if (dt == null) {
            return key;
        }
        return key + getDatatypePrefix(dt);
    }

    /**
     * sdf is used only for Date values, so other types can be converted with a null formatter. A
     * null value returns null, and a value of no listed type that is not Serializable throws
     * OraclePropertyGraphException.
     */
    public static String getValueAsString(Object value, SimpleDateFormat sdf) {
        if (value == null) {
            if (ms_bDebug) {
                ms_log.debug(
                        "getValueAsString: key or value are null, ", "do nothing");
            }
            return null;
        } else if (value instanceof String) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is String");
            }
            return (String) value;
        } else if (value instanceof Character) {
            if (ms_bDebug) {
                ms_log.debug(
                        "getValueAsString: value is Character");
            }
            return String.valueOf((Character) value);
        } else if (value instanceof Float) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is float");
            }
            return ((Float) value).toString();
        } else if (value instanceof Integer) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Integer");
            }
            return ((Integer) value).toString();
        } else if (value instanceof Long) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Long");
            }
            return ((Long) value).toString();
        } else if (value instanceof Short) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Short");
            }
            return ((Short) value).toString();
        } else if (value instanceof Byte) {
            if (ms_bDebug) {
                ms_log.debug("addKeyValuePropertyToDoc: value is Byte");
            }
            return ((Byte) value).toString();
        } else if (value instanceof Double) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Double");
            }
            return ((Double) value).toString();
        } else if (value instanceof SimpleRdfDataWrapper) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is URI");
            }
            return ((SimpleRdfDataWrapper) value).serialize();
        } else if (value instanceof SimpleSpatialDataWrapper) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Spatial");
            }
            return ((SimpleSpatialDataWrapper) value).serialize();
        } else if (value instanceof SimpleJsonDataWrapper) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is JSON");
            }
            return ((SimpleJsonDataWrapper) value).serialize();
        } else if (value instanceof Boolean) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Boolean");
            }
            // Gives the fixed lowercase words true or false.
            return (Boolean) value ? "true" : "false";
        } else if (value instanceof Date) {
            if (ms_bDebug) {
                ms_log.debug("getValueAsString: value is Double");
            }
            // The result depends on the pattern and time zone set on sdf.
            return sdf.format((Date) value);
        } else if (value instanceof Serializable) {
            if (ms_bDebug) {
                ms_log.debug(
                        "getValueAsString: value is Serializable");
            }
            try {
                // An IOException from serialization is wrapped in the unchecked
                // OraclePropertyGraphException, so callers need not declare it.
                return OraclePropertyGraphBase.serializableToStr((Serializable) value);
            } catch (IOException ioe) {
                throw new OraclePropertyGraphException(ioe);
            }
        } else {
            throw new OraclePropertyGraphException(
                    "getValueAsString: TODO  unsupported type. " + value.getClass().getName());
        }
    }
}

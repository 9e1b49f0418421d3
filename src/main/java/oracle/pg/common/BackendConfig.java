/*
 * Checks labels, property names and property string values against size limits in bytes that each
 * implementation supplies through paired has/get methods. Each default check asks the matching has
 * method first and reads the limit only when it returns true. String overloads measure the UTF-8
 * encoded length, and byte-array overloads use the array length as given. A null input or a
 * disabled limit yields false.
 */
package oracle.pg.common;

import java.io.UnsupportedEncodingException;

/**
 * 
 * Config option base
 * 
 *
 */
public interface BackendConfig {
    /**
     * When this returns false, the vector label checks report no excess and never call
     * getVectorLabelSizeLimit.
     */
    public boolean       hasVectorLabelSizeLimit();

    public int           getVectorLabelSizeLimit();

    public boolean       hasEdgeLabelSizeLimit();

    public int           getEdgeLabelSizeLimit();

    public boolean       hasPropertyNameSizeLimit();

    public int           getPropertyNameSizeLimit();

    public boolean       hasPropertyStringValueSizeLimit();

    public int           getPropertyStringValueSizeLimit();

    public default boolean doesVectorLabelSizeExceedLimit(String szLabel) {
        boolean exceedLimt = false;
        if (hasVectorLabelSizeLimit() && null != szLabel) {
            try {
                // Limits count bytes, not characters: "café" has 4 characters but 5 UTF-8 bytes,
                // so a limit of 4 flags it.
                byte[] byteArr = szLabel.getBytes("UTF8");
                // Strict comparison, so a label exactly at the limit passes.
                if (byteArr.length > getVectorLabelSizeLimit()) {
                    exceedLimt = true;
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure is only printed, and the check then reports false, as if the
                // label fit.
                e.printStackTrace();
            }
        }
        return exceedLimt;
    }

    public default boolean doesVectorLabelSizeExceedLimit(byte[] baLabel) {
        boolean exceedLimt = false;
        if (hasVectorLabelSizeLimit() && null != baLabel) {
            // The array is assumed to be already encoded; its length is compared with no
            // conversion.
            if (baLabel.length > getVectorLabelSizeLimit()) {
                exceedLimt = true;
            }
        }
        return exceedLimt;
    }

    public default boolean doesEdgeLabelSizeExceedLimit(String szLabel) {
        boolean exceedLimt = false;
        if (hasEdgeLabelSizeLimit() && null != szLabel) {
            try {
                byte[] byteArr = szLabel.getBytes("UTF8");
                if (byteArr.length > getEdgeLabelSizeLimit()) {
                    exceedLimt = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return exceedLimt;
    }

    public default boolean doesEdgeLabelSizeExceedLimit(byte[] baLabel) {
        boolean exceedLimt = false;
        if (hasEdgeLabelSizeLimit() && null != baLabel) {
            if (baLabel.length > getEdgeLabelSizeLimit()) {
                exceedLimt = true;
            }
        }
        return exceedLimt;
    }

    public default boolean doesPropertyNameSizeExceedLimit(String szPropertyName) {
        boolean exceedLimt = false;
        // Null is tested before the limit flag here, but the result matches the label checks:
        // false.
        if (null == szPropertyName) {
            return exceedLimt;
        }
        if (hasPropertyNameSizeLimit()) {
            try {
                byte[] byteArr = szPropertyName.getBytes("UTF8");
                if (byteArr.length > getPropertyNameSizeLimit()) {
                    exceedLimt = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return exceedLimt;
    }

    public default boolean doesPropertyNameSizeExceedLimit(byte[] baPropertyName) {
        boolean exceedLimt = false;
        if (null == baPropertyName) {
            return exceedLimt;
        }
        if (hasPropertyNameSizeLimit()) {
            if (baPropertyName.length > getPropertyNameSizeLimit()) {
                exceedLimt = true;
            }
        }
        return exceedLimt;
    }

    public default boolean doesPropertyStringValueSizeExceedLimit(String szPropertyValue) {
        boolean exceedLimt = false;
        if (null == szPropertyValue) {
            return exceedLimt;
        }
        if (hasPropertyStringValueSizeLimit()) {
            try {
                byte[] byteArr = szPropertyValue.getBytes("UTF8");
                // The same strict byte comparison applies: a 100-byte value passes a limit of 100
                // and a 101-byte value does not.
                if (byteArr.length > getPropertyStringValueSizeLimit()) {
                    exceedLimt = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return exceedLimt;
    }

    public default boolean doesPropertyStringValueSizeExceedLimit(byte[] baPropertyValue) {
        boolean exceedLimt = false;
        if (null == baPropertyValue) {
            return exceedLimt;
        }
        if (hasPropertyStringValueSizeLimit()) {
            // The caller must pass bytes in the same encoding the limit assumes, since no
            // re-encoding happens.
            if (baPropertyValue.length > getPropertyStringValueSizeLimit()) {
                exceedLimt = true;
            }
        }
        return exceedLimt;
    }
}

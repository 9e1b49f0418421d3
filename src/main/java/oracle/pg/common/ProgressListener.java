/*
 * Callback through which long-running work reports progress counts at a chosen interval.
 */
package oracle.pg.common;

public interface ProgressListener {
	void   progressTo( long lProgressTo, String szCallerInfo );
	long   reportProgressFrequency();
}

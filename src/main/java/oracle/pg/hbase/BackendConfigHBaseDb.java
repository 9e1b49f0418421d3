/*
 * Supplies one shared BackendConfig that reports no size limit for vertex labels, edge labels,
 * property names or string property values. The instance is built once in the static initializer
 * and returned by getInstance; the private constructor stops other code from making more.
 */
package oracle.pg.hbase;

import oracle.pg.common.BackendConfig;

public class BackendConfigHBaseDb implements BackendConfig {
	//unlimited
    private static BackendConfig ms_bc = null;

    static
    {
        ms_bc = new BackendConfigHBaseDb();
    }

    private BackendConfigHBaseDb()
    {
    }

    public boolean hasVectorLabelSizeLimit() { return false; }

    /**
     * A caller that compares a length with this value without first calling
     * hasVectorLabelSizeLimit still never rejects anything, since no String length is greater than
     * Integer.MAX_VALUE.
     */
    public int getVectorLabelSizeLimit() { return Integer.MAX_VALUE; }

    public boolean hasEdgeLabelSizeLimit() { return false; }

    public int getEdgeLabelSizeLimit() { return Integer.MAX_VALUE; }

    public boolean hasPropertyNameSizeLimit() { return false; }

    public int getPropertyNameSizeLimit() { return Integer.MAX_VALUE; }

    public boolean hasPropertyStringValueSizeLimit() { return false; }

    public int getPropertyStringValueSizeLimit() { return Integer.MAX_VALUE; }

    public static BackendConfig getInstance()
    {
        return ms_bc;
    }
}

/*
 * Shared graph constants: a reserved vertex-label key, the datatype codes inherited from the two
 * parent interfaces, and queue action kinds.
 */
package oracle.pg.common;

public interface OraclePropertyGraphConstants
extends 
        OracleCSVDatatypeConstants,
        OraclePropertyGraphDatatypeConstants
{
    public static final String VERTEX_LABEL = "_vertexLabel";

    public enum QueueAction
    {
        ADD,
        REMOVE,
        ADD_UPDATE_INDICES
    }
}

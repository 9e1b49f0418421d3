/*
 * Extends the Blueprints Index with the operations of an Oracle text index over graph elements:
 * adding and removing elements, counting and querying by key and value with or without like
 * matching and a value class, partitioned retrieval, batch state checks, commit and close. It also
 * fixes the short string keys and the one-character datatype codes shared by implementations.
 */
package oracle.pg.text;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Index;
import com.tinkerpop.blueprints.Parameter;

import java.io.Serializable;
import java.util.Date;

import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;

public interface OracleIndex<T extends Element> extends Index<T>
{
    public static final String VERTEX_ID_PROP    = "vid";
    public static final String VERTEX_LABEL_PROP = "vl" ;
    public static final String EDGE_ID_PROP      = "eid"  ;
    public static final String START_NODE_ID_PROP= "svid" ;
    public static final String END_NODE_ID_PROP  = "dvid" ;
    public static final String EDGE_LABEL_PROP   = "el"   ;
    /**
     * Fourteen one-character datatype codes, running '1' to '9' and then 'A' to 'E'.
     */
    public static final char TYPE_DT_STRING    = '1' ;
    public static final char TYPE_DT_DATE      = '2' ;
    public static final char TYPE_DT_BOOL      = '3' ;
    public static final char TYPE_DT_DOUBLE    = '4' ;
    public static final char TYPE_DT_INTEGER   = '5' ;
    public static final char TYPE_DT_FLOAT     = '6' ;
    public static final char TYPE_DT_SERIALIZABLE     = '7' ;
    public static final char TYPE_DT_LONG      = '8' ;
    public static final char TYPE_DT_SHORT     = '9' ;
    public static final char TYPE_DT_BYTE      = 'A' ;
    public static final char TYPE_DT_CHAR      = 'B' ;
    public static final char TYPE_DT_SPATIAL   = 'C' ;
    public static final char TYPE_DT_URI       = 'D' ;
    public static final char TYPE_DT_JSON      = 'E' ;

    /**
     * This array also has fourteen entries, but in a different order from the codes above. Integer
     * is second here while its code is '5', so a position in this array is not a code.
     */
    public static final Class[] m_dtValues = {String.class, Integer.class, Float.class, Double.class, 
                                              Boolean.class, Date.class, Long.class, 
                                              Character.class, Byte.class, Short.class, 
                                              Serializable.class, SimpleRdfDataWrapper.class, 
                                              SimpleJsonDataWrapper.class, SimpleSpatialDataWrapper.class };

    /**
     * Takes elements of the index's own type T, which getIndexClass reports at runtime.
     */
    void    add                        (T element);
    
    void    clearIndex();

    void    dropIndex();
    
    void    close();

    void    commit();

    /**
     * Each count, get and getPartitioned lookup has an overload that also takes a Class next to
     * the value.
     */
    long count                       (String key, Object value, boolean useLike);
    
    long count                       (String key, Object value, Class clazz, boolean useLike);

    CloseableIterable<T>    
            get                        (Object key);
    
    CloseableIterable<T>    
            get                        (String key, Object value, boolean useLike);
    
    CloseableIterable<T>
        get                       (String key, Object value, Class clazz, boolean useLike);
    
    /**
     * The partitioned forms return an array of iterables rather than one, with the partition count
     * passed as the last argument.
     */
    CloseableIterable<T>[]    
            getPartitioned              (Object[] values, String key, Object value, 
                                         boolean useLike, int partitions);
    
    CloseableIterable<T>[]    
            getPartitioned              (Object[] ids, Object value, int partitions);
    
    CloseableIterable<T>[] 
            getPartitioned              (Object[] values, String key, Object value,
                                         Class clazz, boolean useLike, int partitions);
    
    int     getTotalShards();
    
    String  getGraphName();
    
    String  getDirectoryName();
    
    String  getDocIdentifier();
    
    Class<T>getIndexClass();
    
    /**
     * Batch-state queries for pending deletes and updates, with one empty check and one full check
     * for each.
     */
    boolean isDelBatchEmpty   ();
    
    boolean isDelBatchFull    ();
    
    boolean isUpdatesBatchEmpty();
    
    boolean isUpdatesBatchFull();

    CloseableIterable<T>    
            query              (String key, Object value, boolean useLike);

    void    removeAll(String key);

    void    remove   (T element);

    void    refreshIndex ( long startIndex, long maxResults );
   
    public  Parameter[] getParameters  ();

    public OracleIndexParameters getOracleIndexParameters ();
    
    public String buildSearchTerm     (String key, Object value);
    
    public String buildSearchTerm     (String key, Object value, Class clazz);
}

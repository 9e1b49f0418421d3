/*
 * Declares an OracleIndex that keeps a set of indexed keys and reads elements back from the
 * property graph. It can fetch them by one key, by several keys or split into partitions, and then
 * index or reindex them for all keys, one field or several, either in one pass or partitioned. It
 * also hands out an array of connections and has a matching call to close them.
 */
package oracle.pg.text;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Element;

import java.util.List;
import java.util.Set;

public interface OracleAutoIndex<T extends Element> extends OracleIndex<T>
{

    boolean containsIndexedKey ( String  key );

    Iterable<T> getElementsFromPG();

    @Override
    CloseableIterable<T> get(String key, Object value, boolean useLike);

    Iterable<T> getElementsFromPG(String key);

    Iterable<T> getElementsFromPG(String[] keys);

    Iterable<T> [] getElementsFromPG (String   []keys, 
                                      Object[] values, 
                                      int      partitions);

    int getPartitionsNumber();

    Set<String> getIndexedKeys();

    void    indexElements();

    void    indexElementsPartitioned();

    List<String> loadIndexedKeys();

    void reindexElements (String field);

    void reindexElementsPartitioned (String field);

    void reindexElements();

    void reindexElementsPartitioned();

    void reindexElements(String[] fields);

    void reindexElementsNoPartitioned(String[] fields);

    void reindexElementsPartitioned(String[] fields);
    
    void closeConnectionsArray();

    Object[] getConnectionsArray() throws Exception;
}

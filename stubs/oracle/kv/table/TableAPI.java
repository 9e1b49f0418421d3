/*
 * Stand-in for the key-value store client library (not used here): the table operations of a
 * store.
 */
package oracle.kv.table;

import java.util.List;
import java.util.Map;

import oracle.kv.FaultException;

public interface TableAPI
{
  /** The table of that name (a child table as parent.child), or null. */
  Table getTable(String szName);

  /** The top-level tables by name. */
  Map<String, Table> getTables();

  /** Runs a create table, create index or drop table statement. */
  void executeSync(String szStatement) throws FaultException;

  Row get(PrimaryKey key, ReadOptions options);

  void put(Row row, ReturnRow prevRow, WriteOptions options);

  boolean delete(PrimaryKey key, ReturnRow prevRow, WriteOptions options);

  /** Deletes the rows that start with a partial key, and their rows in the given child tables. */
  int multiDelete(PrimaryKey key, MultiRowOptions getOptions, WriteOptions options);

  TableIterator<Row> tableIterator(PrimaryKey key, MultiRowOptions getOptions, TableIteratorOptions options);

  TableIterator<Row> tableIterator(IndexKey key, MultiRowOptions getOptions, TableIteratorOptions options);

  TableIterator<PrimaryKey> tableKeysIterator(PrimaryKey key, MultiRowOptions getOptions, TableIteratorOptions options);

  TableIterator<KeyPair> tableKeysIterator(IndexKey key, MultiRowOptions getOptions, TableIteratorOptions options);

  TableOperationFactory getTableOperationFactory();

  /** Runs the operations as one: none is applied when one that must succeed cannot. */
  void execute(List<TableOperation> operations, WriteOptions options) throws TableOpExecutionException;
}

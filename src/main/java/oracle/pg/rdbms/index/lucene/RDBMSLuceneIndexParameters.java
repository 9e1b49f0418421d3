/*
 * Builds the parameter set for a Lucene index whose directory is stored in Oracle tables. The
 * constructors pass their parameters straight to the base class. Both buildJDBC variants put the
 * same seven named entries into a list and fix the directory type to the JDBC directory. They
 * store the pools under "oracle-pool" as an array, which is the form that getOraclePool in the
 * index classes casts it back to.
 */
package oracle.pg.rdbms.index.lucene;

import com.tinkerpop.blueprints.Parameter;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.OraclePool;
import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.lucene.OracleDirectory;

public class RDBMSLuceneIndexParameters extends LuceneIndexParameters
{
  public RDBMSLuceneIndexParameters()
  {
    super();
  }
  
  public RDBMSLuceneIndexParameters(Parameter[] parameters)
  {
    super(parameters);
  }
  
  public RDBMSLuceneIndexParameters(List<Parameter> parameters)
  {
    super(parameters);
  }
  
  /**
   * Create Lucene index parameter for Oracle Tables
   */
  public static RDBMSLuceneIndexParameters buildJDBC(int numSubDirs,
      int reindexNumConns, int batchSize, int commitBatchSize, 
      boolean differentiateDatatypes, OraclePool pool)
  {
    // The single pool is wrapped in a one-element array so that the "oracle-pool" entry has the
    // same OraclePool[] type as in the array overload.
    OraclePool[] pools = new OraclePool[1];
    pools[0] = pool;
    
    List<Parameter> params = new ArrayList<Parameter>();
    params.add(new Parameter("num-subdirectories", numSubDirs));
    params.add(new Parameter("directory-type",
      OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY));
    params.add(new Parameter("reindex-numConns", reindexNumConns));   
    params.add(new Parameter("batch-size", batchSize));
    params.add(new Parameter("commit-batch-size", commitBatchSize));
    // The differentiateDatatypes argument is stored under the key "values-as-strings".
    params.add(new Parameter("values-as-strings", differentiateDatatypes));
    params.add(new Parameter("oracle-pool", pools));
    
    return(new RDBMSLuceneIndexParameters(params));
  }
  
  
  /**
   * Create Lucene index parameter for Oracle Tables
   */
  public static RDBMSLuceneIndexParameters buildJDBC(int numSubDirs,
      int reindexNumConns, int batchSize, int commitBatchSize, 
      boolean differentiateDatatypes, OraclePool[] pools)
  {    
    List<Parameter> params = new ArrayList<Parameter>();
    params.add(new Parameter("num-subdirectories", numSubDirs));
    params.add(new Parameter("directory-type",
      OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY));
    params.add(new Parameter("reindex-numConns", reindexNumConns));   
    params.add(new Parameter("batch-size", batchSize));
    params.add(new Parameter("commit-batch-size", commitBatchSize));
    params.add(new Parameter("values-as-strings", differentiateDatatypes));
    // The array is stored as given; an index built with these parameters returns it from
    // getOraclePool instead of creating its own pool.
    params.add(new Parameter("oracle-pool", pools));
    
    return(new RDBMSLuceneIndexParameters(params));
  }
  
}

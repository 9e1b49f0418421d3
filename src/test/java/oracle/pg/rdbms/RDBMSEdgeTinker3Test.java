package oracle.pg.rdbms;

import java.io.File;

import oracle.pg.rdbms.test.tinker3.OracleEdgeTinker3;

/**
 * The backend's edge test suite from the test kit, on the database stand-in, with the small
 * "connections" data set under src/test/resources/tinker3.
 */
public class RDBMSEdgeTinker3Test extends OracleEdgeTinker3
{
  /**
   * The properties are set when the class is initialized, before JUnit makes an instance to run
   * the inherited tests.
   */
  static
  {
    try
    {
      File data = new File(RDBMSEdgeTinker3Test.class.getResource("/tinker3").toURI());
      System.setProperty("opg.dataDir", data.getPath());
      // The index directory sits beside the data directory, not inside it.
      System.setProperty("opg.indexDir", new File(data.getParentFile(), "tinker3-index").getPath());
    }
    catch (Exception e)
    {
      // A static initializer cannot throw checked exceptions. A missing resource, which gives a
      // null URL, ends up here as well.
      throw new ExceptionInInitializerError(e);
    }
    System.setProperty("opg.jdbc", "jdbc:oracle:thin:@localhost:1521:orcl");
    System.setProperty("opg.user", "scott");
    System.setProperty("opg.password", "tiger");
  }
}

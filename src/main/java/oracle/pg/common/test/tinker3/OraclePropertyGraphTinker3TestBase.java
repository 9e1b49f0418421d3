/*
 * Drives the Blueprints graph test suites against a graph supplied by a subclass. Each public test
 * method builds one suite around this object, runs it through doTestSuite, and prints the elapsed
 * time reported by the inherited stopWatch. doTestSuite calls the suite's test methods by
 * reflection. Two system properties can turn the whole run off or narrow it to one method name.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.EdgeTestSuite;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.GraphTestSuite;
import com.tinkerpop.blueprints.IndexTestSuite;
import com.tinkerpop.blueprints.IndexableGraphTestSuite;
import com.tinkerpop.blueprints.KeyIndexableGraphTestSuite;
import com.tinkerpop.blueprints.TestSuite;
import com.tinkerpop.blueprints.VertexTestSuite;
import com.tinkerpop.blueprints.impls.GraphTest;

import java.lang.reflect.Method;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public abstract class OraclePropertyGraphTinker3TestBase extends GraphTest
{
  static int m_iSeq = 1;
  static SimpleLog ms_log =
    SimpleLog.getLog(OraclePropertyGraphTinker3TestBase.class);

  /**
   * Not assigned anywhere in this class, so it holds only what a subclass stores in it.
   */
  protected OraclePropertyGraphBase m_graph = null;

  public final void testVertexTestSuite()
    throws Exception
  {
    // The first stopWatch() call is the starting point for the value the second call passes to
    // printTestPerformance.
    stopWatch();
    doTestSuite(new VertexTestSuite(this));
    printTestPerformance("VertexTestSuite",stopWatch());
    System.out.println("testVertexTestSuite: done");
  }

  public final void testEdgeTestSuite()
    throws Exception
  {
    stopWatch();
    doTestSuite(new EdgeTestSuite(this));
    printTestPerformance("EdgeTestSuite",stopWatch());
    System.out.println("testEdgeTestSuite: done");

  }

  public final void testGraphTestSuite()
    throws Exception
  {
    stopWatch();
    doTestSuite(new GraphTestSuite(this));
    printTestPerformance("GraphTestSuite",stopWatch());
    System.out.println("testGraphTestSuite: done");

  }

  public final void testKeyIndexableGraphTestSuite()
    throws Exception
  {
    stopWatch();
    doTestSuite(new KeyIndexableGraphTestSuite(this));
    printTestPerformance("KeyIndexableGraphTestSuite",stopWatch());
    System.out.println("testKeyIndexableGraphTestSuite: done");

  }

  public final void testIndexableGraphTestSuite()
    throws Exception
  {
    stopWatch();
    doTestSuite(new IndexableGraphTestSuite(this));
    printTestPerformance("IndexableGraphTestSuite",stopWatch());
    System.out.println("testIndexableGraphTestSuite: done");

  }

  public final void testIndexTestSuite()
    throws Exception
  {
    stopWatch();
    doTestSuite(new IndexTestSuite(this));
    printTestPerformance("IndexTestSuite",stopWatch());
    System.out.println("testIndexTestSuite: done");
  }

  /**
   * Declared abstract here so every subclass must supply its own cleanup.
   */
  protected abstract void tearDown();

  @Override
  public abstract Graph generateGraph();

  /**
   * Suites receive this object and request graphs from it, so subclasses decide which Oracle graph
   * backs each suite.
   */
  @Override
  public abstract Graph generateGraph(String graphName);

  // Runs every "test*" method of the suite, optionally restricted by the
  // testOraclePropertyGraph and testMethod system properties
  public final void doTestSuite(TestSuite testSuite)
    throws Exception
  {
    // If the property is absent or exactly "true", the run goes ahead. Any other value, such as
    // "false" or "TRUE", skips every suite silently.
    final String doTest = System.getProperty("testOraclePropertyGraph");
    if (null == doTest || true == doTest.equals("true"))
    {
      // getDeclaredMethods returns only methods declared on the suite class itself, not inherited
      // ones, and in no guaranteed order.
      for (final Method method : testSuite.getClass().getDeclaredMethods())
      {
        // With testMethod unset or at most one character after trimming (for example "x"), every
        // test method runs. Otherwise only the exact name matches, so "testAddVertex" runs just
        // that method.
        if (method.getName().startsWith("test"))
          if(null == System.getProperty("testMethod") ||
             1 >= System.getProperty("testMethod").trim().length() ||
             true == method.getName().equals(System.getProperty("testMethod")))
          {
            System.out.println("Testing " + method.getName() + "...");
            // An exception thrown by a suite method arrives wrapped in InvocationTargetException
            // and ends the loop for the remaining methods.
            method.invoke(testSuite);
          }
      }
    }
  }
}

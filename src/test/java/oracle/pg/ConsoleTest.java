/*
 * Each test starts a backend's console class in a separate JVM with this test's class path. It
 * writes one Gremlin line to standard input and checks the merged output for the console's prompt
 * and the result.
 */
package oracle.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Each backend's console starts as a program, reads a Gremlin expression from standard input and
 * prints its result.
 */
public class ConsoleTest
{
  private static String runConsole(Class<?> console, String input) throws Exception
  {
    // A new temporary directory is passed as user.home, so any files the console writes there stay
    // out of the real home.
    File home = Files.createTempDirectory("opg-console").toFile();
    File out = new File(home, "out.txt");
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process p = new ProcessBuilder(java, "-Duser.home=" + home, "-cp",
                                   System.getProperty("java.class.path"), console.getName())
        .redirectErrorStream(true).redirectOutput(out).start();
    // Closing standard input ends the console's input, which lets the process exit.
    try (OutputStream os = p.getOutputStream())
    {
      os.write(input.getBytes(StandardCharsets.UTF_8));
    }
    // The wait is capped at 120 seconds, so a hung console fails the test instead of blocking it.
    assertTrue("console did not end", p.waitFor(120, TimeUnit.SECONDS));
    assertEquals(0, p.exitValue());
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }

  private static void assertEvaluates(Class<?> console, String prompt) throws Exception
  {
    // Two vertices are added, so the count prints as ==>2.
    String output = runConsole(console, "g = new TinkerGraph(); g.addVertex(null); g.addVertex(null); g.V.count()\n");
    assertTrue(output, output.contains(prompt));
    assertTrue(output, output.contains("==>2"));
  }

  @Test
  public void hbaseConsoleEvaluatesGremlin() throws Exception
  {
    assertEvaluates(oracle.pg.hbase.Console.class, "opg-hbase> ");
  }

  @Test
  public void nosqlConsoleEvaluatesGremlin() throws Exception
  {
    assertEvaluates(oracle.pg.nosql.Console.class, "opg-nosql> ");
  }

  @Test
  public void rdbmsConsoleEvaluatesGremlin() throws Exception
  {
    assertEvaluates(oracle.pg.rdbms.Console.class, "opg-oracledb> ");
  }
}

/*
 * Starts an interactive Groovy shell preloaded with Gremlin, graph and JDBC imports for working
 * with a property graph in the database. The constructor does all the work in order: it builds the
 * shell with results muted, runs the imports, defines direction shortcuts and switches result
 * printing back on. It then attaches two history files, loads Gremlin and blocks in the input loop
 * until the session ends.
 */
package oracle.pg.rdbms;

import com.tinkerpop.gremlin.groovy.Gremlin;
import com.tinkerpop.gremlin.groovy.console.ErrorHookClosure;
import com.tinkerpop.gremlin.groovy.console.NullResultHookClosure;
import com.tinkerpop.gremlin.groovy.console.PromptClosure;
import com.tinkerpop.gremlin.groovy.console.ResultHookClosure;

import java.io.File;

import jline.console.history.FileHistory;

import oracle.pg.common.Util;

import org.codehaus.groovy.tools.shell.Groovysh;
import org.codehaus.groovy.tools.shell.IO;
import org.codehaus.groovy.tools.shell.InteractiveShellRunner;

/**
 * To start this groovy console prompt for interactions related to Oracle
 * PropertyGraph and Oracle RDBMS implementation.
 * 
 */
public class Console {

  /**
   * Two history files are built from this base in the user's home directory: one with an "_g"
   * suffix for the shell and one without it for the input runner.
   */
  private static final String HISTORY_FILE              = ".opg_groovy_history";
  private static final String STANDARD_INPUT_PROMPT     = "opg-oracledb> ";
  private static final String STANDARD_RESULT_PROMPT    = "==>";

  // Setup the initial imports required,
  private static final String[] initialImports = {
    "import java.sql.*",  
    "import oracle.jdbc.*",
    "import javax.sql.*",  
    "import oracle.pg.rdbms.*",  
    "import oracle.pg.text.*",
    "import oracle.pg.common.*",
    "import oracle.pg.rdbms.index.*",
    "import oracle.pg.rdbms.index.lucene.*",
    "import oracle.pg.rdbms.index.solr.*",
    "import oracle.pg.rdbms.index.oratext.*",
    "import oracle.pgx.config.*",
    "import oracle.pgx.common.types.*",
    "import org.apache.solr.client.solrj.*", 
    "import org.apache.solr.client.solrj.impl.*",
    "import org.apache.solr.common.*",
    "import oracle.pgx.api.*",
    "import oracle.pgx.api.filter.*",
    "import oracle.pgx.api.admin.*",
    "import com.tinkerpop.blueprints.*",
    "import com.tinkerpop.blueprints.impls.tg.*",
    "import com.tinkerpop.pipes.util.structures.*"
  };


  /**
   * 
   * Constructor of class Console.
   * 
   * Sets up imports.
   * Loads the history file.
   * Starts the console loop.
   * 
   * @param io
   * @param inputPrompt
   * @param resultPrompt
   */    
  public Console(IO io, String inputPrompt, String resultPrompt ) {

    io.out.println();
    io.out.println(  "--------------------------------");
    final Groovysh groovy = new Groovysh();
    // Results are muted while the setup statements run, so the imports and shortcut assignments do
    // not echo to the user.
    groovy.setResultHook(new NullResultHookClosure(groovy));
    
    // Standard Imports
    groovy.execute("import com.tinkerpop.gremlin.Tokens.T");
    groovy.execute("import com.tinkerpop.gremlin.groovy.*");
    for ( int idx=0; idx<initialImports.length; idx++ ) {
      groovy.execute(initialImports[idx]);
    }

    // Direction shortcuts
    groovy.execute("din= com.tinkerpop.blueprints.Direction.IN;");
    groovy.execute("dout= com.tinkerpop.blueprints.Direction.OUT;");
    groovy.execute("dboth=com.tinkerpop.blueprints.Direction.BOTH;");

    // Rebind the result
    groovy.setResultHook(new ResultHookClosure(groovy, io, resultPrompt ));
    
    // History file for the gremlin console
    try {

      // If either history file cannot be created, a message is printed and the console still
      // starts without that history.
      groovy.setHistory(new FileHistory(new 
        File(Util.myCheckName(new StringBuilder()
          .append(System.getProperty("user.home"))
          .append("/") 
          .append(HISTORY_FILE)
          .append("_g").toString()))));
    } catch (Exception e) {
      io.err.println("Unable to create history file: " + HISTORY_FILE + "_g");
    }

    InteractiveShellRunner runner = new InteractiveShellRunner(groovy, new PromptClosure(groovy, inputPrompt));
    runner.setErrorHandler(new ErrorHookClosure(runner, io));

    try {
      runner.setHistory(new FileHistory(new 
        File(Util.myCheckName(new StringBuilder()
          .append(System.getProperty("user.home"))
          .append("/") 
          .append(HISTORY_FILE ).toString()))));
    } catch (Exception e) {
      io.err.println("Unable to create history file: " + HISTORY_FILE);
    }

    // Loads Gremlin's Groovy extensions before the loop starts, so the first traversal the user
    // types can use them.
    Gremlin.load();


    // run blocks until the session ends; any Error it throws is swallowed, so the constructor
    // returns normally.
    try {
      runner.run();
    } catch(Error e)
    {
      /* nothing special to do here */
    }
  }



  /**
   * Uses the process's standard streams with the default opg-oracledb> input prompt and ==> result
   * marker.
   */
  public Console() {
    this(new IO(System.in, System.out, System.err), STANDARD_INPUT_PROMPT, STANDARD_RESULT_PROMPT);
  }


  /**
   * entry method to start the console
   * @param args
   */    
  public static void main(final String[] args) {
    // Constructing the console runs the whole session, so main returns only after the user exits.
    new Console();
  }
    
}

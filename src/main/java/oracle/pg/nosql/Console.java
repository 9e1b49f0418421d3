/*
 * Starts an interactive Groovy shell prepared for graph work. The constructor builds a Groovysh,
 * runs a fixed set of imports and defines din, dout and dboth as Direction shortcuts. It then
 * attaches history files in the user's home directory, loads Gremlin and runs the read-eval loop.
 * The constructor blocks until that loop ends, and main simply creates one console on the standard
 * streams with the default prompts.
 */
package oracle.pg.nosql;

import com.tinkerpop.gremlin.groovy.Gremlin;
import com.tinkerpop.gremlin.groovy.console.ErrorHookClosure;
import com.tinkerpop.gremlin.groovy.console.NullResultHookClosure;
import com.tinkerpop.gremlin.groovy.console.PromptClosure;
import com.tinkerpop.gremlin.groovy.console.ResultHookClosure;

import java.io.File;
import java.io.IOException;

import jline.console.history.FileHistory;

import org.codehaus.groovy.tools.shell.Groovysh;
import org.codehaus.groovy.tools.shell.IO;
import org.codehaus.groovy.tools.shell.InteractiveShellRunner;

public class Console {

  private static final String HISTORY_FILE = ".opg_groovy_history";
  private static final String STANDARD_INPUT_PROMPT = "opg-nosql> ";
  private static final String STANDARD_RESULT_PROMPT = "==>";
  private static final String[] initialImports = {
    "import oracle.kv.*",
    "import oracle.kv.table.*",
    "import oracle.pg.nosql.*",
    "import oracle.pg.text.*",
    "import oracle.pg.common.*",
    "import oracle.pg.nosql.index.*",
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
  
  public Console(IO io, String inputPrompt, String resultPrompt) {
    final Groovysh groovy;

    io.out.println();
    io.out.println("--------------------------------");

    groovy = new Groovysh();
    // A result hook that prints nothing is installed first, so the setup statements below echo no
    // output; the printing hook replaces it only after setup.
    groovy.setResultHook(new NullResultHookClosure(groovy));
    groovy.execute("import com.tinkerpop.gremlin.Tokens.T");
    groovy.execute("import com.tinkerpop.gremlin.groovy.*");
    groovy.execute("import oracle.kv.*");
    for(int idx = 0; idx < initialImports.length; idx++) {
      groovy.execute(initialImports[idx]);        
    }
    // These are assigned without def, so they land in the shell binding and stay usable in later
    // input.
    groovy.execute("din= com.tinkerpop.blueprints.Direction.IN;");
    groovy.execute("dout= com.tinkerpop.blueprints.Direction.OUT;");
    groovy.execute("dboth=com.tinkerpop.blueprints.Direction.BOTH;");

    groovy.setResultHook(new ResultHookClosure(groovy, io, resultPrompt));

    try {
      // The shell and the runner each get their own history file, the shell's carrying a "_g"
      // suffix. Failure to create either one is only reported on io.err, and the console still
      // starts.
      groovy.setHistory(new FileHistory(new File(System.getProperty("user.home") + "/" + HISTORY_FILE + "_g")));
    } catch (IOException e) {
      io.err.println("Unable to create history file: " + HISTORY_FILE + "_g");
    }

    InteractiveShellRunner runner = new InteractiveShellRunner(groovy, new PromptClosure(groovy, inputPrompt));
    runner.setErrorHandler(new ErrorHookClosure(runner, io));
    try {
      runner.setHistory(new FileHistory(new File(System.getProperty("user.home") + "/" + HISTORY_FILE)));
    } catch (IOException e) {
      io.err.println("Unable to create history file: " + HISTORY_FILE);
    }
    Gremlin.load();
    try {
      // run returns when the user leaves the shell. Any Error thrown out of it is swallowed, so
      // the constructor still returns normally.
      runner.run();
    } catch (Error e) {

    }
  }
  public Console() {
    this(new IO(System.in, System.out, System.err), STANDARD_INPUT_PROMPT, STANDARD_RESULT_PROMPT);
  }
  
  public static void main(String[] args) {
    new Console();
  }
}

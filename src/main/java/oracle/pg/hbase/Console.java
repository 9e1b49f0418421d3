/*
 * Starts an interactive Groovy shell for working with property graphs, HBase, Blueprints and
 * Gremlin, and does all its work inside the constructor. It prints a banner and builds a Groovysh
 * with a silent result hook. While that hook is set, it runs the fixed import statements and binds
 * din, dout and dboth to the three Blueprints directions. Then it installs the echoing result
 * hook, history files in the user's home directory, a prompt and an error handler. It loads
 * Gremlin and runs the read-eval loop. main and the no-argument constructor use the standard
 * streams and default prompts, so creating a Console blocks until the session ends.
 */
package oracle.pg.hbase;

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

/**
 * A groovy shell wrapper around the OPG_HBASE interactive environment.
 */
@SuppressWarnings("deprecation")
public class Console
{
    /**
     * Two history files are made from this name in the user's home directory: the name with "_g"
     * added is for the Groovysh history and the plain name is for the runner.
     */
    private static final String HISTORY_FILE = ".opg_groovy_history";
    private static final String STANDARD_INPUT_PROMPT = "opg-hbase> ";
    private static final String STANDARD_RESULT_PROMPT = "==>";
    
    /**
     * Each entry is run, in this order, as a statement in the new shell before the first prompt,
     * so these packages and classes can be used by their short names in the session.
     */
    private static final String[] initialImports = { "import org.apache.hadoop.hbase.*",
                                                     "import org.apache.hadoop.hbase.client.*",
                                                     "import org.apache.hadoop.hbase.filter.*",
                                                     "import org.apache.hadoop.hbase.util.Bytes",
                                                     "import org.apache.hadoop.conf.Configuration",
                                                     "import oracle.pg.hbase.*",
	                                             "import oracle.pg.text.*",
                                                     "import oracle.pg.common.*",
                                                     "import oracle.pg.hbase.index.*",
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
                                                     "import com.tinkerpop.pipes.util.structures.*" };
    
    public Console(final IO io, final String inputPrompt, final String resultPrompt)
    {
        io.out.println();
        io.out.println("--------------------------------");
        

        // The order of the steps below matters, because the result of each execute call goes to
        // whatever result hook is set at that time.
        Groovysh groovy = new Groovysh();     
        // Set an empty result hook to disable the default one.
        groovy.setResultHook(new NullResultHookClosure(groovy));
        
        // Initialize the console environment with predefined values
        groovy.execute("import com.tinkerpop.gremlin.Tokens.T");
        groovy.execute("import com.tinkerpop.gremlin.groovy.*");
        for (int i=0; i < initialImports.length; i++)
          groovy.execute(initialImports[i]);
        
        // din, dout and dboth give the session short names for the three Blueprints edge
        // directions, for use in later input.
        groovy.execute("din= com.tinkerpop.blueprints.Direction.IN;");
        groovy.execute("dout= com.tinkerpop.blueprints.Direction.OUT;");
        groovy.execute("dboth=com.tinkerpop.blueprints.Direction.BOTH;");

        
        // Sets the final result hook to add the previous result to the result history
        groovy.setResultHook(new ResultHookClosure(groovy, io, resultPrompt));

        // Setup the history file in the user's home directory rather than the current
        // working directory so that the history file would not be dependent upon where the
        // console is launched from.
        try {
          // If a history file can't be opened, only a message goes to the error stream; the shell
          // still starts, without that history.
          groovy.setHistory(new FileHistory(new File(System.getProperty("user.home") + "/" + HISTORY_FILE + "_g")));
        } catch (IOException ioe) {
          io.err.println("Unable to create history file: " + HISTORY_FILE + "_g");
        }

        // The prompt closure shows inputPrompt before each line of input, and the error hook gets
        // the runner and io so that it can report errors raised by the code the user enters.
        InteractiveShellRunner runner = new InteractiveShellRunner(groovy,
          new PromptClosure(groovy, inputPrompt));

        runner.setErrorHandler(new ErrorHookClosure(runner, io));

        try {
          // The runner gets its own history file, without the _g suffix, separate from the one set
          // on the shell above.
          runner.setHistory(new FileHistory(new File(System.getProperty("user.home") + "/" + HISTORY_FILE)));
        } catch (IOException ioe) {
          io.err.println("Unable to create history file: " + HISTORY_FILE);
        }
        // Gremlin.load runs before the loop starts, so Gremlin steps are available from the first
        // line the user types.
        Gremlin.load();

        try {
           // run blocks until the input ends or the user leaves the shell, so the constructor
           // returns only then.
           runner.run();
        } catch (Error e) {
        }

    }
    
    /** Creates a new instance of Console */
    public Console()
    {
       // Defaults: the standard input, output and error streams, the "opg-hbase> " input prompt
       // and "==>" before each result.
       this(new IO(System.in, System.out, System.err), STANDARD_INPUT_PROMPT, STANDARD_RESULT_PROMPT);
    }

    /**
     * Command-line arguments are ignored; the whole session runs inside the constructor.
     */
    public static void main(final String[] args) {
        new Console();
    }
    
}

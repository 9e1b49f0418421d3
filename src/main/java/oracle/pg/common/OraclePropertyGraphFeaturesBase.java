/*
 * Describes, through the Blueprints Features fields, what the property graph supports, and hands
 * out one shared instance. Two static initialisers run in order: the first creates the logger, the
 * second builds the singleton, whose constructor logs and sets the capability flags. getInstance()
 * returns that same object on every call, so a change to its flags is seen by all callers. toMap()
 * and checkCompliance() only add a debug log before calling the Blueprints versions.
 */
package oracle.pg.common;

import com.tinkerpop.blueprints.Features;

import java.util.Map;

public class OraclePropertyGraphFeaturesBase extends Features
{
    // Logging
    static SimpleLog ms_log;

    static
    {
        ms_log = SimpleLog.getLog(OraclePropertyGraphFeaturesBase.class);
    }; // static
    // End: Logging

    // Constructor
    protected OraclePropertyGraphFeaturesBase()
    {   
        // This needs ms_log, which the first static block assigns. That block must stay above the
        // one creating ms_opgf, because static blocks run in textual order.
        ms_log.debug("OraclePropertyGraphFeatures: constructor");
        
        this.supportsDuplicateEdges            = Boolean.TRUE;
        this.supportsTransactions              = Boolean.TRUE;
        // Self-loops, meaning edges from a vertex to itself, are reported as unsupported.
        this.supportsSelfLoops                 = Boolean.FALSE;
        this.supportsSerializableObjectProperty= Boolean.TRUE;
        this.supportsBooleanProperty           = Boolean.TRUE;
        this.supportsDoubleProperty            = Boolean.TRUE;
        this.supportsFloatProperty             = Boolean.TRUE;
        this.supportsIntegerProperty           = Boolean.TRUE;
        this.supportsPrimitiveArrayProperty    = Boolean.TRUE;
        this.supportsUniformListProperty       = Boolean.TRUE;
        this.supportsMixedListProperty         = Boolean.TRUE;
        this.supportsLongProperty              = Boolean.TRUE;
        this.supportsMapProperty               = Boolean.TRUE;
        this.supportsStringProperty            = Boolean.TRUE;
        // Supplied ids are honoured rather than ignored, and the graph reports itself as
        // persistent and not a wrapper around another graph.
        this.ignoresSuppliedIds                = Boolean.FALSE;
        this.isPersistent                      = Boolean.TRUE;
        this.isWrapper                         = Boolean.FALSE;
        this.supportsIndices                   = Boolean.TRUE;
        this.supportsVertexIndex               = Boolean.TRUE;
        this.supportsEdgeIndex                 = Boolean.TRUE;
        this.supportsKeyIndices                = Boolean.TRUE;
        this.supportsVertexKeyIndex            = Boolean.TRUE;
        this.supportsEdgeKeyIndex              = Boolean.TRUE;
        this.supportsEdgeIteration             = Boolean.TRUE;
        this.supportsVertexIteration           = Boolean.TRUE;
        this.supportsEdgeRetrieval             = Boolean.TRUE;
        this.supportsVertexProperties          = Boolean.TRUE;
        this.supportsEdgeProperties            = Boolean.TRUE;
        this.supportsThreadedTransactions      = Boolean.TRUE;
        this.supportsThreadIsolatedTransactions= Boolean.TRUE;
    }

    /**
     * Always reports that elements carry properties; being final, no subclass can change this
     * answer.
     */
    public final boolean supportsElementProperties()
    {
        ms_log.debug("supportsElementProperties: start");
        return Boolean.TRUE;
    } // supportsElementProperties()

    // -------------------------------------------------------------------------
    // Begin static methods 
    private static OraclePropertyGraphFeaturesBase ms_opgf;

    static
    {
        // Built eagerly during class loading, so getInstance() never returns null once the class
        // is loaded.
        ms_opgf = new OraclePropertyGraphFeaturesBase();
    } // static
    
    public static OraclePropertyGraphFeaturesBase getInstance()
    {
        ms_log.debug("getInstance: start");
        return(ms_opgf);
    } // getInstance()
    
    // End static methods 
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Begin: logging wrappers around the super methods
    public final Map toMap()
    {
        ms_log.debug("toMap: start");
        return super.toMap();
    }
    
    /**
     * Delegates to the Blueprints compliance check, which may throw IllegalStateException; final,
     * so an override cannot drop the logging step.
     */
    public final void checkCompliance() throws IllegalStateException 
    {
        ms_log.debug("checkCompliance: start");
        super.checkCompliance();
    }
    // End: logging wrappers around the super methods
    // -------------------------------------------------------------------------

} // class OraclePropertyGraphFeaturesBase

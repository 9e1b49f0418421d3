/*
 * Builds two Oracle database views that expose an RDF model table as a property graph: a vertex
 * view named after the graph plus "VT$" and an edge view named after the graph plus "GE$".
 * createPropertyGraphViewOnRDF is the entry point. It resolves the model table name, then chooses
 * one of four paths depending on whether each predicate array is null, and calls
 * createEmptyVertexView or createVertexView followed by createEdgeView. Those builders look up
 * each predicate's numeric ID and value type with getPredicateID and getPredicateType, one query
 * apiece. They then assemble CREATE VIEW text with a StringBuilder and run it with executeUpdate.
 * SQLExceptions are rethrown as OraclePropertyGraphException, and statements are closed in finally
 * blocks; the only shared static state is the logger.
 */
package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

public class PGUtils 
{
  /**
   * One logger serves all methods; most debug calls are guarded by isDebugEnabled so the SQL text
   * is only concatenated when debug logging is on.
   */
  static SimpleLog ms_log = SimpleLog.getLog(PGUtils.class);
  
  /*
   * @see createPropertyGraphViewOnRDF(Connection, String, String, boolean, RDFPredicate[], RDFPredicate[])
   */     
  public static class RDFPredicate
  {
    /**
     * Used as the map key in the view builders and sent to getPredicateID wrapped in angle
     * brackets, so it is the bare URI without brackets.
     */
    private String uri = null;
    /**
     * Becomes the K value of a vertex attribute or the EL value of an edge, embedded in the SQL
     * through Util.enquoteLiteral with a 4000 limit.
     */
    private String label = null;
    /**
     * Only createEdgeView reads this; a non-null weight is written into the edge view's VN column,
     * and the vertex view ignores it.
     */
    private Double weight = null;
    
    /**
     * Private so that instances are made only through the getInstance factories.
     */
    private RDFPredicate( String uri, String label, Double weight )
    {
      this.uri = uri;
      this.label = label;
      this.weight = weight;
    }
    
    /**
     * Label and weight both stay null.
     */
    public static RDFPredicate getInstance( String uri )
    {
      return getInstance( uri, null );
    }
    public static RDFPredicate getInstance( String uri, String label )
    {
      return getInstance( uri, label, null );
    }
    /**
     * Performs no checks on its arguments; any value, including null, is stored as given.
     */
    public static RDFPredicate getInstance( String uri, String label, Double weight )
    {    
      RDFPredicate predicate = new RDFPredicate( uri, label, weight );
      return predicate;
    }
    
    public String getURI() { return uri; }
    public String getLabel() { return label; }
    public Double getWeight() { return weight; }
    
    /**
     * Setters make instances mutable; the view builders read the values once, when they run.
     */
    public void setURI( String uri ) { this.uri = uri; }
    public void setLabel( String label ) { this.label = label; }
    public void setWeight( Double weight ) { this.weight = weight; }
  }
  
  /**
   * Constants for the predicates for the parameter predListForVertexAttrs.
   * To pass no predicates, pass this constant.
   */
  public static final RDFPredicate[] CONST_NO_VERTEX_ATTR = null; 
  
  /**
   * Constants for the predicates for the parameter predListForEdges.
   * To assign all predicates which are not to be assigned to 
   * vertex attributes pass this constant. 
   */
  public static final RDFPredicate[] CONST_ALL_PRED2EDGES = null; 
  
  /* Predefined suffixes for vertex and edge tables/views */
  private static final String CONST_VT_SUFFIX = "VT" + '$';
  /**
   * Appended directly to the graph name in createPropertyGraphViewOnRDF before quoting.
   */
  private static final String CONST_GE_SUFFIX = "GE" + '$';
  
  /* RDF vs property graph primitive type mappings */  
  private static final String CONST_XMLDT_STRING = "http://www.w3.org/2001/XMLSchema#string";
  /**
   * Compared with equalsIgnoreCase against rdf_value$.literal_type in getPredicateType, and the
   * date and dateTime values are also embedded as literals in the vertex view's VT expression.
   */
  private static final String CONST_XMLDT_DECIMAL = "http://www.w3.org/2001/XMLSchema#decimal";
  private static final String CONST_XMLDT_INTEGER = "http://www.w3.org/2001/XMLSchema#integer";
  private static final String CONST_XMLDT_FLOAT = "http://www.w3.org/2001/XMLSchema#float";
  private static final String CONST_XMLDT_DOUBLE = "http://www.w3.org/2001/XMLSchema#double";
  private static final String CONST_XMLDT_BOOLEAN = "http://www.w3.org/2001/XMLSchema#boolean";
  private static final String CONST_XMLDT_DATE = "http://www.w3.org/2001/XMLSchema#date";
  private static final String CONST_XMLDT_DATETIME = "http://www.w3.org/2001/XMLSchema#dateTime";
  
  
  /**
   * Creates a vertex and an edge view for a property graph based on the predicates for 
   * vertices and edges specified in the RDF model. 
   * All the predicates given in predListForVertexAttrs are assigned to be <key,value> 
   * pairs of vertex attrbutes. All other predicates in the RDF model are assigned to 
   * edge attributes.
   *   
   * @param conn connection to the database
   * @param pgGraphName the graph name to be created
   * @param rdfModelName the RDF model name to be used
   * @param virtualModel whether the RDF model is a virtual model (SEMV_) or not (RDFM_)
   * @param predListForVertexAttrs predicates from the RDF model to create a property graph
   * @param predListForEdges predicates from the RDF model to create a property graph 
   *        note that the number of edges might be large (i.e., (num of rdf triples -  
   *        predListForVertexAttr)
   */
  public static void createPropertyGraphViewOnRDF( Connection conn, 
                                                   String pgGraphName, String rdfModelName, boolean virtualModel,
                                                   RDFPredicate[] predListForVertexAttrs, RDFPredicate[] predListForEdges )
  {
    // The helper methods catch their own SQLExceptions, so within this method only the name
    // quoting can raise one.
    try
    {
      // For example, model "family" with virtualModel false becomes "MDSYS." followed by the
      // quoted form of "RDFM_FAMILY"; the name is upper-cased before quoting, so the lookup is
      // case-insensitive as far as the caller is concerned.
      if ( virtualModel )
      {
        rdfModelName = "MDSYS." + Util.enquoteNameSQLName( conn, "SEMV_" + rdfModelName.toUpperCase() );
      }
      else
      {
        rdfModelName = "MDSYS." + Util.enquoteNameSQLName( conn, "RDFM_" + rdfModelName.toUpperCase() );
      }

      // For graph "G" this gives "GVT$" and "GGE$"; the builders quote these names.
      String vtViewName = pgGraphName + CONST_VT_SUFFIX;
      String geViewName = pgGraphName + CONST_GE_SUFFIX;

      // Both constants are null, so these tests are plain null checks; an empty array is not null
      // and therefore takes the "some predicates" path.
      if ( predListForEdges == CONST_ALL_PRED2EDGES )
      {
        if ( predListForVertexAttrs == CONST_NO_VERTEX_ATTR )
        {
          // all predicates to edges and no predicates to vertex attributes
          if ( ms_log.isDebugEnabled() )
            ms_log.debug( "createPropertyGraphViewOnRDF: predListForVertexAttrs = CONST_NO_VERTEX_ATTR and predListForEdges = CONST_ALL_PRED2EDGES" );

          // A vertex view is created even when no vertex attributes are requested, so the graph
          // always has both views; it has the expected columns but no rows.
          createEmptyVertexView( conn, vtViewName );
          // A null include list with allEdges true turns every predicate in the model into an
          // edge, with no exclusions.
          createEdgeView( conn, geViewName, rdfModelName, null, null, true );
        }
        else
        {
          // all predicates to edges and some predicates to vertex attributes                   
          if ( ms_log.isDebugEnabled() )
            ms_log.debug( "createPropertyGraphViewOnRDF: predListForVertexAttrs != CONST_NO_VERTEX_ATTR and predListForEdges = CONST_ALL_PRED2EDGES" );

          // The kv flag selects the key/value branch of createVertexView, producing one row per
          // subject and listed predicate.
          createVertexView( conn, vtViewName, rdfModelName, predListForVertexAttrs, null, false, true );
          // The vertex predicates are passed as the exclusion list, so every remaining predicate
          // becomes an edge and no triple appears both as an attribute and as an edge.
          createEdgeView( conn, geViewName, rdfModelName, null, predListForVertexAttrs, true );          
        }            
      }
      else
      {
        if ( predListForVertexAttrs == CONST_NO_VERTEX_ATTR )
        {
          // some predicates to edges and no predicates to vertex attributes
          if ( ms_log.isDebugEnabled() )
            ms_log.debug( "createPropertyGraphViewOnRDF: predListForVertexAttrs = CONST_NO_VERTEX_ATTR and predListForEdges != CONST_ALL_PRED2EDGES" );

          // The vertex view is created first; nothing here drops it if the edge view then fails.
          createEmptyVertexView( conn, vtViewName );
          // Only the listed edge predicates are used; with allEdges false the edge view is not
          // joined to rdf_value$.
          createEdgeView( conn, geViewName, rdfModelName, predListForEdges, null, false );
        }
        else
        {
          // some predicates to edges and some predicates to vertex attributes 
          if ( ms_log.isDebugEnabled() )
            ms_log.debug( "createPropertyGraphViewOnRDF: predListForVertexAttrs != CONST_NO_VERTEX_ATTR and predListForEdges != CONST_ALL_PRED2EDGES" );

          // Any predicate placed in both arrays appears as a vertex attribute and also as an edge,
          // because no exclusion list is passed in this path.
          createVertexView( conn, vtViewName, rdfModelName, predListForVertexAttrs, null, false, true );                     
          createEdgeView( conn, geViewName, rdfModelName, predListForEdges, null, false );
        }            
      }
    }
    catch (SQLException sqle)
    {
      // Wrapped as the unchecked OraclePropertyGraphException, so callers need not declare
      // SQLException.
      throw new OraclePropertyGraphException( sqle );
    }      
  }
  
  /**
   * Create an empty vertex view.
   * 
   * @param conn
   * @param viewName vertex view name
   */
  private static void createEmptyVertexView(Connection conn, String viewName) 
  {
    PreparedStatement stmt = null;

    try 
    {
      StringBuilder sb = new StringBuilder();
      // Has the same column set as the other vertex views, and "where 1=0" ensures it returns no
      // rows.
      sb.append("\n create view ").append( Util.enquoteNameSQLName( conn, viewName ) ).append(" as")
        .append("\n   select null as vid, null as k, null as t, null as v, null as vn, null as vt, null as sl, "
            + "null as vts, null as vte, null as fe, null as vl from dual where 1=0");

      if ( ms_log.isDebugEnabled() )
        ms_log.debug("createEmptyVertexView: stmt is " + sb.toString());

      stmt = conn.prepareStatement(sb.toString());
      stmt.executeUpdate();
    } 
    catch (SQLException e) 
    {
      throw new OraclePropertyGraphException(e);
    } 
    finally 
    {
      // Runs whether or not executeUpdate succeeded, so the statement is never left open.
      OracleElementIteratorImpl.quietlyCloseStmt(stmt);
    }
  }
  
  /**
   * Create a vertex view by using specified RDF predicates.
   *  
   * @param conn
   * @param viewName vertex view name
   * @param rdfModelName
   * @param incPreds predicate list to be assigned for vertex attributes
   * @param excPreds predicate list to be exclued from vertex generation
   * @param allVertices include all vertices if true (this applies when all predicates are used to generate edges)
   *                       that is, predicates in excPreds parameter are excluded
   * @param kv generate 1-column key/value vertex attrs if true
   */
  private static void createVertexView( Connection conn, String viewName,
                                        String rdfModelName,
                                        RDFPredicate[] incPreds,
                                        RDFPredicate[] excPreds,
                                        boolean allVertices, boolean kv)
  {
    PreparedStatement stmt = null;

    try
    {
      // Maps are keyed by URI, so a URI that appears twice is looked up twice, but only the last
      // label and type are kept.
      Map<String, Long>    mapIncPredURI2ID   = new HashMap<String, Long>();
      Map<String, String>  mapIncPredURI2Label = new HashMap<String, String>();
      Map<String, Integer> mapIncPredURI2Type = new HashMap<String, Integer>();
      
      Map<String, Long>    mapExcPredURI2ID   = new HashMap<String, Long>();
      Map<String, String>  mapExcPredURI2Label = new HashMap<String, String>();
      Map<String, Integer> mapExcPredURI2Type = new HashMap<String, Integer>();

      if ( (incPreds != null) && (incPreds.length != 0) )
      {
        for (int i=0; i < incPreds.length; i++)
        {
          String uri = incPreds[i].getURI();
          // Each predicate costs two database round trips: one for its ID here and one for its
          // type on the next line.
          Long id = getPredicateID( conn, uri );
          // Can throw UnsupportedOperationException for an unknown literal datatype, which the
          // catch clause below does not intercept.
          Integer type = getPredicateType( conn, rdfModelName, id );        
          mapIncPredURI2ID.put( uri, id );
          mapIncPredURI2Label.put( uri, incPreds[i].getLabel() );
          mapIncPredURI2Type.put( uri, type );
        }
      }
      
      // The type looked up for excluded predicates is stored but is not used when the SQL is
      // built.
      if ( (excPreds != null) && (excPreds.length != 0) )
      {
        for (int i=0; i < excPreds.length; i++)
        {
          String uri = excPreds[i].getURI();
          Long id = getPredicateID( conn, uri );
          Integer type = getPredicateType( conn, rdfModelName, id );        
          mapExcPredURI2ID.put( uri, id );
          mapExcPredURI2Label.put( uri, excPreds[i].getLabel() );
          mapExcPredURI2Type.put( uri, type );
        }
      }      
      
      StringBuilder sb = new StringBuilder();
      // Collects every node that appears as a subject or an object, giving each one a single row
      // with blank key ' ' and no attributes.
      if ( allVertices )
      {
        // create vertex view with no predicates
        sb.append("\n create view ").append( Util.enquoteNameSQLName( conn, viewName ) ).append(" as")
          .append("\n   select distinct inner.vid as VID,")
          .append("\n          null as VL,")
          .append("\n          ' '  as K,")
          .append("\n          null as T,")
          .append("\n          null as V,")
          .append("\n          null as VN,")
          .append("\n          null as VT,")
          .append("\n          null as SL,")
          .append("\n          null as VTS,")
          .append("\n          null as VTE,")
          .append("\n          null as FE")
          .append("\n  from")  // start subquery
          .append("\n  (")
          .append("\n     select distinct g.start_node_id as vid, p_value_id from ").append( Util.myCheckName( rdfModelName ) ).append(" g")
          .append("\n   union")
          .append("\n     select distinct g.canon_end_node_id as vid, p_value_id from ").append( Util.myCheckName( rdfModelName ) ).append(" g")
          .append("\n  ) inner");

        // Filters on the predicate of the triple the node came from, so a node is dropped only if
        // every triple that mentions it uses an excluded predicate.
        if ( (mapExcPredURI2ID != null) && (mapExcPredURI2ID.size() != 0) )
        {
          sb.append("\n   where inner.p_value_id not in (");
          int excPredSize = mapExcPredURI2ID.size();
          int excPredCount = 0;
          for (String uri : mapExcPredURI2ID.keySet()) 
          {
            sb.append(mapExcPredURI2ID.get(uri));
            // The comma is written after every element except the last; for IDs 10 and 20 the
            // output is "10,20".
            if ( excPredCount != (excPredSize - 1) ) sb.append(",");        
            excPredCount++;
          }
          sb.append(")");        
        }
      }
      else if ( !kv )
      {
        // create vertex view with no predicates
        sb.append("\n create view ").append( Util.enquoteNameSQLName( conn, viewName ) ).append(" as")
          .append("\n   select distinct inner.vid as VID,")
          .append("\n          null as VL,")
          .append("\n          ' '  as K,")
          .append("\n          null as T,")
          .append("\n          null as V,")
          .append("\n          null as VN,")
          .append("\n          null as VT,")
          .append("\n          null as SL,")
          .append("\n          null as VTS,")
          .append("\n          null as VTE,")
          .append("\n          null as FE")
          .append("\n  from")  // start subquery
          .append("\n  (")
          .append("\n     select distinct g.start_node_id as vid, p_value_id from ").append( Util.myCheckName( rdfModelName ) ).append(" g")
          .append("\n   union")
          .append("\n     select distinct g.canon_end_node_id as vid, p_value_id from ").append( Util.myCheckName( rdfModelName ) ).append(" g")
          .append("\n  ) inner");

        // get difference between incPreds and excPreds
        Set<String> predSet = new HashSet<String>();
        // For included {a,b} and excluded {b}, predSet is {a}, and only nodes found through
        // predicate a are listed.
        predSet.addAll(mapIncPredURI2ID.keySet());
        predSet.removeAll(mapExcPredURI2ID.keySet());

        // When the difference is empty the where clause is omitted, so every subject and object
        // node in the model is listed.
        if ( predSet.size() != 0 )
        {
          sb.append("\n   where inner.p_value_id in (");
          int predSize = predSet.size();
          int count = 0;
          for (String uri : predSet) 
          {
            sb.append(mapIncPredURI2ID.get(uri));
            if ( count != (predSize - 1) ) sb.append(",");        
            count++;
          }
          sb.append(")");
        }
      }
      else    
      {
        // create vertex view with one or more predicates
        sb.append("\n create view ").append( Util.enquoteNameSQLName( conn, viewName ) ).append(" as")
          .append("\n   select inner.vid as VID,");

        // create vertex label
        sb.append("\n   null as VL,");
        
        // create vertex key
        sb.append("\n   inner.k as K,");
        
        // create vertex type
        sb.append("\n   inner.t as T,");

        // create vertex value
        sb.append("\n   (case");
        // Type codes come from getPredicateType: 1 is string or URI and 6 is boolean, and both are
        // returned as text in V.
        sb.append("\n    when inner.t=").append(1).append(" then v.value_name");
        sb.append("\n    when inner.t=").append(6).append(" then v.value_name");
        sb.append("\n    else null end) as V,");

        // create vertex number (integer, decimal, float, double)
        sb.append("\n   (case");
        // Codes 2, 3 and 4 (integer, float, double or decimal) go to the numeric column VN, as do
        // 7 and 8; the value is the lexical value_name.
        sb.append("\n    when inner.t=").append(2).append(" then v.value_name");
        sb.append("\n    when inner.t=").append(3).append(" then v.value_name");
        sb.append("\n    when inner.t=").append(4).append(" then v.value_name");
        sb.append("\n    when inner.t=").append(7).append(" then v.value_name");
        sb.append("\n    when inner.t=").append(8).append(" then v.value_name");
        sb.append("\n    else null end) as VN,");

        // create vertex time (date, datetime)
        sb.append("\n   (case");
        // TODO use Util.enquoteLiteral
        sb.append("\n    when inner.t=").append(5).append(" and v.literal_type='").append(CONST_XMLDT_DATETIME).append("' then sem_apis.getV$DateTimetzVal(v.value_type, v.vname_prefix, v.VNAME_SUFFIX, v.literal_type, v.LANGUAGE_TYPE)");
        // Code 5 covers both date and dateTime, so literal_type picks which sem_apis conversion
        // fills VT; any other literal type under code 5 yields null.
        sb.append("\n    when inner.t=").append(5).append(" and v.literal_type='").append(CONST_XMLDT_DATE).append("' then sem_apis.getV$DateTzVal(v.value_type, v.vname_prefix, v.VNAME_SUFFIX, v.literal_type, v.LANGUAGE_TYPE)");
        sb.append("\n    else null end) as VT,");

        sb.append("\n   null as SL,");
        sb.append("\n   null as VTS,");
        sb.append("\n   null as VTE,");
        sb.append("\n   null as FE");
        sb.append("\n   from");
        // In the inner query each triple's subject becomes VID, its predicate chooses the key
        // label and type, and its object ID (oid) is kept for the join with rdf_value$.
        sb.append("\n   (")
           .append("\n     select g.start_node_id as VID,");

           // create vertex key
        sb.append("\n           (case");
        // One WHEN per included predicate; an excluded predicate still gets a WHEN here but is
        // filtered out by the IN list further on.
        for (String uri: mapIncPredURI2ID.keySet())
        {
          long pid = mapIncPredURI2ID.get(uri);
          String label = mapIncPredURI2Label.get(uri);
          sb.append("\n           when g.p_value_id=").append(pid).append(" then ").append( Util.enquoteLiteral( conn, label, 4000 ) );
        }
        sb.append("\n           else null end) as K,");

        // create vertex type
        sb.append("\n           (case");
        // Inserts the integer type code computed earlier, so every row of a given predicate has
        // the same T, based on the one object sampled by getPredicateType.
        for (String uri: mapIncPredURI2ID.keySet())
        {
          long pid = mapIncPredURI2ID.get(uri);
          int type = mapIncPredURI2Type.get(uri);
          sb.append("\n           when g.p_value_id=").append(pid).append(" then ").append(type);
        }
        sb.append("\n           else null end) as T,");

        // create vertex original ID
        sb.append("\n           canon_end_node_id as oid,");
        
        // create vertex order (row number)
        sb.append("\n           row_number() over (partition by g.start_node_id, g.p_value_id order by g.start_node_id) as rn");

        // The row_number above restarts for each subject and predicate pair; rn=1 later keeps one
        // row per pair, so a subject with several values for the same predicate shows only one of
        // them.
        sb.append("\n     from (");
        sb.append("\n       select * from ").append( Util.myCheckName( rdfModelName ) );
        sb.append("\n       where p_value_id in (");

        // get difference between incPreds and excPreds
        Set<String> predSet = new HashSet<String>();
        // Only included predicates that are not also excluded are read from the model table.
        predSet.addAll(mapIncPredURI2ID.keySet());
        predSet.removeAll(mapExcPredURI2ID.keySet());

        int predSize = predSet.size();
        int count = 0;
        for (String uri : predSet) 
        {
          sb.append(mapIncPredURI2ID.get(uri));
          if ( count != (predSize - 1) ) sb.append(",");        
          count++;
        }
        
        sb.append(")");
        sb.append("\n     ) g");
        // The join on value_id supplies value_name, literal_type and the prefix and suffix parts
        // used by the V, VN and VT expressions.
        sb.append("\n   ) inner, mdsys.rdf_value$ v");
        sb.append("\n   where rn=1 and v.value_id = inner.oid");
      }

      if ( ms_log.isDebugEnabled() )
        ms_log.debug("createVertexView: stmt is " + sb.toString());

      // The CREATE VIEW text is run as a single DDL statement; if the view name already exists,
      // the database error is rethrown as OraclePropertyGraphException.
      stmt = conn.prepareStatement(sb.toString());
      stmt.executeUpdate();
    }
    catch ( SQLException e )
    {
      throw new OraclePropertyGraphException( e );
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(stmt);
    }
  }
  
  /**
   * Create an edge view by using specified RDF predicates.
   *  
   * @param conn
   * @param viewName edge view name
   * @param rdfModelName
   * @param incPreds predicate list to be assigned for edges
   * @param excPreds predicate list to be excluded from edge generation
   * @param allEdges use all predicates except those in excPreds if true
   */
  private static void createEdgeView( Connection conn, String viewName,
                                      String rdfModelName,
                                      RDFPredicate[] incPreds,
                                      RDFPredicate[] excPreds,
                                      boolean allEdges)
  {
    PreparedStatement stmt = null;

    try
    {
      // Maps are keyed by URI, so a duplicate URI keeps only its last label and weight.
      Map<String, Long>    mapIncPredURI2ID     = new HashMap<String, Long>();
      Map<String, String>  mapIncPredURI2Label  = new HashMap<String, String>();
      Map<String, Integer> mapIncPredURI2Type   = new HashMap<String, Integer>();
      Map<String, Double>  mapIncPredURI2Weight = new HashMap<String, Double>();
      
      Map<String, Long>    mapExcPredURI2ID     = new HashMap<String, Long>();
      Map<String, Integer> mapExcPredURI2Type   = new HashMap<String, Integer>();

      if ( (incPreds != null) && (incPreds.length != 0) )
      {
        for (int i=0; i < incPreds.length; i++)
        {
          String uri = incPreds[i].getURI();
          Long id = getPredicateID( conn, uri );
          Integer type = getPredicateType( conn, rdfModelName, id );
          String label = incPreds[i].getLabel();
          Double weight = incPreds[i].getWeight();
          mapIncPredURI2ID.put( uri, id );
          mapIncPredURI2Label.put( uri, label );
          mapIncPredURI2Type.put( uri, type );
          // A null weight is stored too and later becomes "then null" in the weight CASE.
          mapIncPredURI2Weight.put( uri, weight );
        }
      }
      
      if ( (excPreds != null) && (excPreds.length != 0) )
      {
        for (int i=0; i < excPreds.length; i++)
        {
          String uri = excPreds[i].getURI();
          Long id = getPredicateID( conn, uri );
          Integer type = getPredicateType( conn, rdfModelName, id );        
          mapExcPredURI2ID.put( uri, id );
          mapExcPredURI2Type.put( uri, type );
        }
      }
      
      StringBuilder sbCondition = new StringBuilder();
      // In the allEdges case an empty exclusion list leaves sbCondition empty, so every triple in
      // the model becomes an edge.
      if ( allEdges )
      {
        // all predicates are used in edges, so exclude predicates in excPreds
        if ( (mapExcPredURI2ID != null) && (mapExcPredURI2ID.size() != 0) )
        {
          sbCondition.append(" where ");
          sbCondition.append("p_value_id not in (");
          int excPredSize = mapExcPredURI2ID.size();
          int excPredCount = 0;
          for (String uri : mapExcPredURI2ID.keySet()) 
          {
            sbCondition.append(mapExcPredURI2ID.get(uri));
            if ( excPredCount != (excPredSize - 1) ) sbCondition.append(",");        
            excPredCount++;
          }
          sbCondition.append(")");        
        }
      }
      else 
      {
        // only predicates in incPreds are used, so create the condition following incPreds
        Set<String> predSet = new HashSet<String>();
        // Predicates that are both included and excluded are left out of the IN list, though their
        // WHEN clauses are still written in the EL and vn CASEs.
        predSet.addAll(mapIncPredURI2ID.keySet());
        predSet.removeAll(mapExcPredURI2ID.keySet());
        sbCondition.append(" where ");
        sbCondition.append("p_value_id in (");
        int predSize = predSet.size();
        int count  = 0;
        for (String uri : predSet) 
        {
          sbCondition.append(mapIncPredURI2ID.get(uri));
          if ( count != (predSize - 1) ) sbCondition.append(",");
          count++;
        }
        sbCondition.append(")");
      }

      StringBuilder sb = new StringBuilder();      
      // The columns match the vertex views, apart from the edge-specific EID, SVID, DVID and EL.
      sb.append("\n create view ").append( Util.enquoteNameSQLName( conn, viewName ) ).append(" as")
        .append("\n   select inner.eid as EID,")
        .append("\n          inner.svid as SVID,")
        .append("\n          inner.dvid as DVID,");
        
      // create edge label
      if ( (mapIncPredURI2ID == null) || (mapIncPredURI2ID.size() == 0) )
      {
        // With no included predicates the label is the predicate's own value_name from rdf_value$,
        // which the allEdges join provides as v.
        sb.append("\n          v.value_name as EL,")
          .append("\n          ' ' as K,")
          .append("\n          null as T,");
      }
      else
      {
        // Maps each predicate ID to its user label; an included predicate with a null label is
        // passed to enquoteLiteral as null.
        sb.append("\n          (case");
        for (String uri : mapIncPredURI2Label.keySet())
        {
          Long id = mapIncPredURI2ID.get(uri);
          String label = mapIncPredURI2Label.get(uri);
          sb.append("\n           when inner.el_id=").append(id).append(" then ").append( Util.enquoteLiteral( conn, label, 4000 ) );
        }
        
        sb.append("\n           else null end) as EL,");
        // An edge gets the single attribute key 'weight' with type 4 only when its predicate has a
        // non-null weight; otherwise K is blank and T is null.
        sb.append("\n          (case")
          .append("\n           when inner.vn is null then ' '")
          .append("\n           else 'weight' end) as K,")
          .append("\n          (case")
          .append("\n           when inner.vn is null then null")
          .append("\n           else 4 end) as T,");
      }
      
      // Each triple becomes one edge: EID is the rownum of the inner query, the subject is the
      // source vertex, the object is the destination vertex, and the predicate ID is kept as
      // el_id.
      sb.append("\n          null as V,")
        .append("\n          inner.vn as VN,")
        .append("\n          null as VT,")
        .append("\n          null as SL,")
        .append("\n          null as VTS,")
        .append("\n          null as VTE,")
        .append("\n          null as FE")
        .append("\n   from")  // start subquery
        .append("\n   (")
        .append("\n      select rownum as eid,")
        .append("\n             start_node_id as svid,")
        .append("\n             canon_end_node_id as dvid,")
        .append("\n             p_value_id as el_id,");

      // create edge weight value
      if ( (mapIncPredURI2ID == null) || (mapIncPredURI2ID.size() == 0) )
      {
        // With no included predicates no weights exist, so VN, K and T never carry a weight
        // attribute.
        sb.append("\n             null as vn");
      }
      else
      {
        sb.append("\n             (case");
        // The weight is appended as Java's Double text, so 2.5 becomes "then 2.5", which the outer
        // CASE then reports as K 'weight' and T 4.
        for (String uri : mapIncPredURI2ID.keySet())
        {
          Long pid = mapIncPredURI2ID.get(uri);
          
          Double weight = mapIncPredURI2Weight.get(uri);
          if (weight != null) 
          {
            sb.append("\n              when g.p_value_id=").append(pid).append(" then ").append(weight);
          }
          else
          {
            sb.append("\n             when g.p_value_id=").append(pid).append(" then null");
          }
        }
        
        sb.append("\n              else null end) as vn");
      }
      
      sb.append("\n      from (")
        .append("\n              select * ")
        .append("\n              from ").append( Util.myCheckName( rdfModelName ) );
        
      // The WHERE clause built above is inserted into the innermost select, so the filtering
      // happens before rownum assigns the edge IDs.
      sb.append( sbCondition );        

      sb.append("\n              ) g");
        
      if ( allEdges )
      {
        // The join is needed only when labels come from value_name; in the other case the labels
        // come from the CASE built from incPreds.
        sb.append("\n   ) inner, mdsys.rdf_value$ v where v.value_id = inner.el_id");
      }
      else
      { 
        sb.append("\n   ) inner");
      }
        
      if ( ms_log.isDebugEnabled() )
        ms_log.debug("createEdgeView: stmt is " + sb.toString());

      stmt = conn.prepareStatement(sb.toString());
      stmt.executeUpdate();
    }
    catch ( SQLException e )
    {
      throw new OraclePropertyGraphException( e );
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(stmt);
    }
  }

  // TODO push down to OraclePropertyGraph class     
  private static long getPredicateID( Connection conn, String predURI )
  {
    // Stays 0 if the query returns no row; JDBC getLong also returns 0 for an SQL NULL, so both
    // cases give 0.
    long id = 0;  
    ResultSet rs = null;
    PreparedStatement stmt = null;

    try
    {
      if ( ms_log.isDebugEnabled() )
        ms_log.debug("getPredicateID: predURI = " + predURI);

      StringBuilder query = new StringBuilder().append("\n select sem_apis.res2vid('MDSYS.RDF_VALUE$', ?) from dual");
      stmt = conn.prepareStatement(query.toString());
      stmt.setString(1, "<" + predURI + ">");
      if ( ms_log.isDebugEnabled() )
        ms_log.debug("getPredicateID: stmt is " + query.toString());

      rs = stmt.executeQuery();
      // At most one row is expected because the query selects from dual.
      if ( rs.next() )
      {
        id = rs.getLong(1);
      }

      ms_log.debug("getPredicateID: id = " + id);
    }
    catch ( SQLException e )
    {
      throw new OraclePropertyGraphException( e );
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt( rs, stmt );
    }

    return id;
  }    

  /**
   * Classifies a predicate by looking at the object of just one triple that uses it, returning an
   * integer code that the vertex view's V, VN and VT CASE expressions depend on.
   */
  private static int getPredicateType(Connection conn, String rdfModelName, long predicateID) 
  {
    // Returned unchanged when the predicate has no triples in the model, so the subquery finds no
    // value.
    int type = 0;  // undefined
    StringBuilder query = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;

    try 
    {
      if ( ms_log.isDebugEnabled() )
        ms_log.debug( "getPredicateType: predicateID = " + predicateID );

      query = new StringBuilder();
      // rownum<=1 takes one arbitrary triple for the predicate, so a predicate whose objects have
      // mixed datatypes is typed by whichever object is returned.
      query.append("\n select value_type, literal_type from mdsys.rdf_value$ where value_id =");
      query.append("\n  (select canon_end_node_id from ").append( Util.myCheckName( rdfModelName ) )
           .append(" where p_value_id =").append(predicateID)
           .append(" and rownum<=1)");
      stmt = conn.prepareStatement(query.toString());
      
      if ( ms_log.isDebugEnabled() )
        ms_log.debug( "getPredicateType: stmt is " + query.toString() );

      rs = stmt.executeQuery();

      String valueType = null;
      String literalType = null;

      // Reads the first row only; "TL" in value_type marks a typed literal, and its literal_type
      // holds the datatype URI.
      if ( rs.next() ) 
      {
        valueType = rs.getString(1);
        literalType = rs.getString(2);

        if ( ms_log.isDebugEnabled() )
        {
          ms_log.debug( "getPredicateType: valueType = "   + ( (valueType   != null) ? valueType   : "NULL" ) );
          ms_log.debug( "getPredicateType: literalType = " + ( (literalType != null) ? literalType : "NULL" ) );
        }

        // Determine datatype            
        if ( valueType.equalsIgnoreCase("TL") ) 
        { 
          // if the value is a typed literal
          if (literalType == null) 
          { 
            // string literal with no language specification
            type = 1; // represents a string type in simple type (behaves in the same way as xsd:string) **TODO add xsd:normalizedString and xsd:token
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_STRING) ) 
          {
            // Codes produced: string 1, integer 2, float 3, double and decimal 4, date and
            // dateTime 5, boolean 6.
            type = 1;
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_DECIMAL) ) 
          {
            // TODO should seperate xsd:decimal from long, int, float and double
            type = 4;
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_INTEGER) ) 
          {
            type = 2;
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_FLOAT) ) 
          {
            type = 3;
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_DOUBLE) ) 
          {
            type = 4;
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_BOOLEAN) ) 
          {
            type = 6;
          } 
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_DATE) )
          {
            type = 5;
          }
          else if ( literalType.equalsIgnoreCase(CONST_XMLDT_DATETIME) )
          {
            type = 5;
          }
          else
          {
            // This is unchecked, so it passes through the SQLException handler and the callers,
            // and no view is created for that call.
            throw new UnsupportedOperationException("getPredicateType: unsupported predicate type");              
          }

        } 
        else // valueType is not a typed literal but UR
        {
          // Any value_type other than "TL" is given code 1, so URIs and other value kinds appear
          // as text.
          type = 1;
        }
      }

      ms_log.debug("getPredicateType: " + type);
    }
    catch ( SQLException e )
    {
      throw new OraclePropertyGraphException( e );
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt( rs, stmt );
    }

    // The finally block has already closed the result set and statement, and the code is returned
    // as an int.
    return type;
  }
}

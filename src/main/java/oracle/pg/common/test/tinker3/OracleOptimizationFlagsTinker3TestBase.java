/*
 * Checks that the graph's getVertices and getEdges calls, plain and partitioned, honour each
 * optimization flag on a set of loaded graphs. setUp loads the graphs once through the subclass's
 * clearAndLoadGraph, choosing which ones by the test-case number from
 * OraclePropertyGraphTestUtilsTinker3Base. Each test method passes a vertex flag and an edge flag
 * to a dispatcher, which runs the per-graph method for the same test-case number. Each per-graph
 * method opens a graph with generateGraph into the shared m_graph, runs count checks with and
 * without filter callbacks, and closes it. evalGetVertices and evalGetEdges assert counts, then
 * hand a fresh result to validateOptimizationFlag, which checks the shape of each returned
 * element; the partitioned variants are left to subclasses.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;

import junit.framework.TestCase;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphBase.OptimizationFlag;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.junit.Test;

/**
 * Subclasses bind the graph backend through the abstract factory, loader and empty-instance
 * methods. The test methods and per-graph methods are final, so every backend runs the same cases
 * against the same expected counts.
 */
public abstract class OracleOptimizationFlagsTinker3TestBase extends TestCase{

	   /**
	    * Graph under test. Each per-graph method assigns it from generateGraph before any eval
	    * call and closes it at the end, so evalGetVertices and evalGetEdges may only run in
	    * between.
	    */
	   protected OraclePropertyGraphBase m_graph=null;
	
	   static SimpleLog ms_log = SimpleLog.getLog(OracleOptimizationFlagsTinker3TestBase.class);
	   static boolean ms_bDebug=ms_log.isDebugEnabled();
	   
	   /**
	    * Joined directly to each graph name with no separator, so it must end with a path
	    * separator for the loader to get a directory inside it.
	    */
	   protected String m_szDirBase=OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
	   
	   // -- Functions to be implemented by derived classes
	   protected abstract OraclePropertyGraphBase generateGraph(String szGName);
	   /**
	    * Declared abstract and protected, so each subclass must define its own cleanup after every
	    * test.
	    */
	   protected abstract void tearDown();
	   /**
	    * Return the instances that elements are compared against when the flag is
	    * DO_NOT_CREATE_OBJECT in validateOptimizationFlag.
	    */
	   protected abstract OracleVertexBase getVertexEmptyInstance();
	   protected abstract OracleEdgeBase getEdgeEmptyInstance();
	   /**
	    * prepareGraphs calls this with the base directory plus the graph name and with the bare
	    * name, before the first test body runs.
	    */
	   protected abstract void clearAndLoadGraph(String graphDir, String graphName);
	   
	   
		/**
		 * Static, so one flag is shared by every instance and every subclass in the JVM. JUnit 3
		 * builds a new TestCase object for each test method, and this flag stops the graphs from
		 * being reloaded each time; once any subclass has loaded, later ones skip loading too.
		 */
		static boolean m_bStart=true;
	   /**
	    * Final override of TestCase.setUp. It loads graphs only on the first call, then clears the
	    * flag so later calls do nothing.
	    */
	   public final void setUp() {
		   if (m_bStart){
			   prepareGraphs();
			   m_bStart=false;
			}
	   } 
		   
	   protected final void prepareGraphs(){
	       // The test-case number selects the graphs: 1 to 9 load one graph each, while -1 and any
	       // unlisted value load the five smaller graphs socialnet, connections,
	       // people_2015_01_05, infobox and infobox96k. The larger graphs of cases 6 to 9 load
	       // only when chosen alone. Example: getTestCase() returning 4 loads just infobox from
	       // m_szDirBase+"infobox".
	       int itestCase = OraclePropertyGraphTestUtilsTinker3Base.getTestCase();
	       switch (itestCase) {
	       case -1:
		        clearAndLoadGraph(m_szDirBase+"socialnet","socialnet");
		        clearAndLoadGraph(m_szDirBase+"connections","connections");
		        clearAndLoadGraph(m_szDirBase+"people_2015_01_05","people_2015_01_05");
		        clearAndLoadGraph(m_szDirBase+"infobox","infobox");
		        clearAndLoadGraph(m_szDirBase+"infobox96k","infobox96k");
	    	   break;
	       case 1:
	           clearAndLoadGraph(m_szDirBase+"socialnet","socialnet");
	    	   break;
	       case 2:
	           clearAndLoadGraph(m_szDirBase+"connections","connections");
	    	   break;
	       case 3:
	           clearAndLoadGraph(m_szDirBase+"people_2015_01_05","people_2015_01_05");
	    	   break;
	       case 4:
	           clearAndLoadGraph(m_szDirBase+"infobox","infobox");
	    	   break;
	       case 5:
	           clearAndLoadGraph(m_szDirBase+"infobox96k","infobox96k");
		       break;
	       case 6:
	           clearAndLoadGraph(m_szDirBase+"govtrack","govtrack");
	    	   break;
	       case 7:
	           clearAndLoadGraph(m_szDirBase+"livejournal","livejournal");
	    	   break;
	       case 8:
	           clearAndLoadGraph(m_szDirBase+"twitter","twitter");
	    	   break;
	       case 9:
	           clearAndLoadGraph(m_szDirBase+"webgraph_uk","webgraph_uk");
	    	   break;
	       // Same set as case -1, so a number such as 0 or 10 still loads the five smaller graphs.
	       default:
	           clearAndLoadGraph(m_szDirBase+"socialnet","socialnet");
	           clearAndLoadGraph(m_szDirBase+"connections","connections");
	           clearAndLoadGraph(m_szDirBase+"people_2015_01_05","people_2015_01_05");
	           clearAndLoadGraph(m_szDirBase+"infobox","infobox");
	           clearAndLoadGraph(m_szDirBase+"infobox96k","infobox96k");
	    	   break;
	       } 
	   }
	   
	   /**
	    * Each test pairs a vertex flag with an edge flag. In the five smaller graphs the vertex
	    * checks run only when the edge flag is JUST_EDGE_ID or DO_NOT_CREATE_OBJECT, so of these
	    * six tests only NoCreateObject and JustIds exercise vertex retrieval there.
	    */
	   @Test
	   public final void testgetPartitionedVerticesAndEdgesNoFlag() throws Exception {
	       // Null flags ask for full objects. validateOptimizationFlag then matches no branch and
	       // only iterates the results.
	       executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(null,null);
	   }
	   
	   @Test
	   public final void testgetPartitionedVerticesAndEdgesNoCreateObject() throws Exception {
	       // With DO_NOT_CREATE_OBJECT, counts from callback queries are expected to be zero; see
	       // evalGetVertices and evalGetEdges.
	       executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(OptimizationFlag.DO_NOT_CREATE_OBJECT,OptimizationFlag.DO_NOT_CREATE_OBJECT);
	   }
	   
	   @Test
	   public final void testgetPartitionedVerticesAndEdgesJustIds() throws Exception {
	       // JUST_EDGE_ID is one of the two edge flags that enable the vertex checks, so
	       // JUST_VERTEX_ID is tested for vertices here.
	       executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(OptimizationFlag.JUST_VERTEX_ID,OptimizationFlag.JUST_EDGE_ID);
	   }
	   
	   @Test
	   public final void testgetPartitionedVerticesAndEdgesJustIdsAndLabel() throws Exception {
	       // The edge results must keep the label but have no endpoints. For the smaller graphs
	       // the vertex checks are skipped, since this edge flag is neither JUST_EDGE_ID nor
	       // DO_NOT_CREATE_OBJECT.
	       executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(OptimizationFlag.JUST_VERTEX_ID,OptimizationFlag.JUST_LABEL_EDGE_ID);
	   }
	   
	   @Test
	   public final void testgetPartitionedVerticesAndEdgesJustIdsAndInOutVertexID() throws Exception {
	       // The edge results must have both endpoints and no label. Vertex checks run only in the
	       // larger graphs.
	       executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(OptimizationFlag.JUST_VERTEX_ID,OptimizationFlag.JUST_VERTEX_EDGE_ID);
	   }
	   
	   @Test
	   public final void testgetPartitionedVerticesAndEdgesJustIdsLabelAndVertexID() throws Exception {
	       // The edge results must have the label and both endpoints set.
	       executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(OptimizationFlag.JUST_VERTEX_ID,OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID);
	   }
	   
	   /**
	    * Dispatches on the same test-case number as prepareGraphs, so it runs against exactly the
	    * graphs that were loaded; the two switches must stay in step. Cases 6 to 9 call methods
	    * with no flag guard, so their vertex checks run for every flag pair, null included.
	    */
	   @Test
	   public final void executeGetPartitionedVerticesAndEdgesWithOptimizationFlags(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception {
		   int itestCase = OraclePropertyGraphTestUtilsTinker3Base.getTestCase();
		    switch(itestCase){
		    case -1:
		       getPartitionedSocialNet(flagV, flagE);
		       getPartitionedConnections(flagV, flagE);
		       getPartitionedPeople(flagV, flagE);
		       getPartitionedInfobox(flagV, flagE);
			   getPartitionedInfobox96k(flagV, flagE);
		       break;
		    case 1:
		       getPartitionedSocialNet(flagV, flagE);
		       break;
		    case 2:
		       getPartitionedConnections(flagV, flagE);
		       break;
		    case 3:
		       getPartitionedPeople(flagV, flagE);
		       break;
		    case 4:
			   getPartitionedInfobox(flagV, flagE);
			   break;
			case 5:
		       getPartitionedInfobox96k(flagV, flagE);
		       break;
		    case 6:
		       getPartitionedGovTrack(flagV, flagE);
		       break;
		    case 7:
		       getPartitionedLiveJ(flagV, flagE);
		       break;
		    case 8:
			   getPartitionedTwitter(flagV, flagE);
			   break;
			case 9:
		       getPartitionedYahooweb(flagV, flagE);
		       break;
			default:
		       getPartitionedSocialNet(flagV, flagE);
		       getPartitionedConnections(flagV, flagE);
		       getPartitionedPeople(flagV, flagE);
		       getPartitionedInfobox(flagV, flagE);
			   getPartitionedInfobox96k(flagV, flagE);
		       break;
		    } 
	   }
	   
		public final void getPartitionedSocialNet(OptimizationFlag flagV,
				OptimizationFlag flagE) throws Exception
		{
			// Each per-graph method follows the same order: unfiltered plain, unfiltered
			// partitioned, then filtered checks, closing m_graph last.
			m_graph = generateGraph("socialnet");
			// Get Vertices
			if ((flagE != null) && ((flagE.equals(OptimizationFlag.JUST_EDGE_ID)) || (flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
				System.out
						.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph socialnet (129 vertex, 91 edges)");
				evalGetVertices((long) 129, flagV,null);
			}
			System.out
					.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph socialnet (129 vertex, 91 edges)");
			evalGetEdges((long) 161, flagE,null);

			if ((flagE != null) && ((flagE.equals(OptimizationFlag.JUST_EDGE_ID)) || (flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
				System.out
						.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph socialnet (129 vertex, 91 edges)");
				evalGetVerticesPartitioned((long) 129, flagV,null);
			}
			System.out
					.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph socialnet (129 vertex, 91 edges)");
			evalGetEdgesPartitioned((long) 161, flagE,null);

			// Keeps vertices whose gender property equals the String "M". 91 of the 129 vertices
			// must pass with JUST_VERTEX_ID, but under DO_NOT_CREATE_OBJECT evalGetVertices lowers
			// the expectation to 0.
			ExampleVertexFilterCallback evfc = ExampleVertexFilterCallback
					.getInstance("gender", "M");

			// This graph gets no edge-callback checks, only the vertex callback.
			if ((flagE != null) && ((flagE.equals(OptimizationFlag.JUST_EDGE_ID)) || (flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
				System.out
						.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph socialnet (129 vertex, 91 edges)");
				evalGetVertices((long) 91, flagV, evfc);
				System.out
						.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph socialnet (129 vertex, 91 edges)");
				evalGetVerticesPartitioned((long) 91, flagV, evfc);
			}
			m_graph.close();

		}
	   
	   public final void getPartitionedConnections(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception
	   {
	      m_graph=generateGraph("connections");
	      // Get Vertices
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
	         System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph connections (78 vertex, 164 edges)");
	         evalGetVertices((long) 78, flagV,null);
	      }
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph connections (78 vertex, 164 edges)");
	      evalGetEdges((long) 164, flagE,null);
	      
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
	        System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph connections (78 vertex, 164 edges)");
	        evalGetVerticesPartitioned((long) 78, flagV,null);
	      }
	      System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph connections (78 vertex, 164 edges)");
	      evalGetEdgesPartitioned((long) 164, flagE,null);
	    
	      
	      // The vertex filter must match exactly one vertex. The edge value is a boxed Float 1.0f,
	      // and Float.equals is true only for another Float of equal value, so an edge whose
	      // weight is stored as a Double or Integer is not kept.
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("name", "Barack Obama");
	      ExampleEdgeFilterCallback eefc=ExampleEdgeFilterCallback.getInstance("weight", 1.0f);	
	      
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
	       System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph connections (78 vertex, 164 edges)");
  	       evalGetVertices((long) 1, flagV,evfc);
           System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph connections (78 vertex, 164 edges)");
           evalGetVerticesPartitioned((long) 1, flagV,evfc);
	      }
  	       System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph connections (78 vertex, 164 edges)");
  	       // 118 of the 164 edges must pass the weight filter for every edge flag except
  	       // DO_NOT_CREATE_OBJECT, where evalGetEdges replaces 118 with 0 before asserting.
  	       evalGetEdges((long) 118, flagE,eefc);
           System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph connections (78 vertex, 164 edges)");
           evalGetEdgesPartitioned((long) 118, flagE,eefc);
	       m_graph.close();
	    
	    }
	    
	    public final void getPartitionedPeople(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception
	    {
	      m_graph = generateGraph("people_2015_01_05");
	      // Get Vertices
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
	          System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph people (141411 vertex, 141409 edges)" );
		      // Int literals widen to the long parameter; every count in this method fits in an
		      // int.
		      evalGetVertices(141411,flagV,null);
	      }
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph people (141411 vertex, 141409 edges)" );
          evalGetEdges(141409, flagE,null);

	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
	         System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph people (141411 vertex, 141409 edges)" );
	         evalGetVerticesPartitioned(141411,flagV,null);
	      }
	      System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph people (141411 vertex, 141409 edges)" );
          evalGetEdgesPartitioned(141409, flagE,null);

	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("name", "Lawrence Ellison");
	      // An Integer 1 rather than a Float, so only weights stored as Integer 1 match.
	      ExampleEdgeFilterCallback eefc=ExampleEdgeFilterCallback.getInstance("weight", 1);	
	      
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
	        System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph people (141411 vertex, 141409 edges)" );
	    	evalGetVertices(1,flagV,evfc);
	    	System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph people (141411 vertex, 141409 edges)" );
	        evalGetVerticesPartitioned(1,flagV,evfc);
	      }
	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph people (141411 vertex, 141409 edges)" );
	      // The filtered count equals the unfiltered 141409, so every edge must carry that weight
	      // for the non-DO_NOT_CREATE_OBJECT flags.
	      evalGetEdges(141409, flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph people (141411 vertex, 141409 edges)" );
          evalGetEdgesPartitioned(141409, flagE,eefc);
          
	      m_graph.close();
	    }
	    
	    
	    public final void getPartitionedInfobox(OptimizationFlag flagV,OptimizationFlag flagE) throws Exception
	    {
	      
	      m_graph = generateGraph("infobox");
	      // Get Vertices
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){

   	         System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph infobox (48,293 vertex, 48,292 edges)... " );
		     evalGetVertices(48293,flagV,null);
	      }
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph infobox (48,293 vertex, 48,292 edges)... " );
          evalGetEdges(48292, flagE,null);

	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){

	         System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph infobox (48,293 vertex, 48,292 edges)... " );
	         evalGetVerticesPartitioned(48293,flagV,null);
	      }
	      System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph infobox (48,293 vertex, 48,292 edges)... " );
          evalGetEdgesPartitioned(48292, flagE,null);
	      
	      // Both infobox methods use the same two filters. The edge filter compares with Float
	      // 5.2f and expects 373 matches here, against 326 in infobox96k.
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("rdfs:label", "churchmanship");
	      ExampleEdgeFilterCallback eefc= ExampleEdgeFilterCallback.getInstance("height", 5.2f);
	      
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
  	    	System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph infobox (48,293 vertex, 48,292 edges)... " );
  	    	evalGetVertices(1,flagV,evfc);
  	    	System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph infobox (48,293 vertex, 48,292 edges)... " );
  	    	evalGetVerticesPartitioned(1,flagV,evfc);
	      }
  	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph infobox (48,293 vertex, 48,292 edges)... " );
  	      evalGetEdges(373,flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph infobox (48,293 vertex, 48,292 edges)... " );
          evalGetEdgesPartitioned(373, flagE,eefc);
	      
	      m_graph.close();
	    }
	    
	    public final void getPartitionedInfobox96k(OptimizationFlag flagV,OptimizationFlag flagE) throws Exception
	    {
	      
	      // Holds 144876 vertices against 48292 edges, so the vertex totals and the filtered edge
	      // count differ from infobox while the unfiltered edge total does not.
	      m_graph = generateGraph("infobox96k");
	      // Get Vertices
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){

   	         System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
		     evalGetVertices(144876,flagV,null);
	      }
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
          evalGetEdges(48292, flagE,null);

	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){

	         System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
	         evalGetVerticesPartitioned(144876,flagV,null);
	      }
	      System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
          evalGetEdgesPartitioned(48292, flagE,null);
	      
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("rdfs:label", "churchmanship");
	      ExampleEdgeFilterCallback eefc= ExampleEdgeFilterCallback.getInstance("height", 5.2f);
	      
	      if ((flagE !=null)&&((flagE.equals(OptimizationFlag.JUST_EDGE_ID))||(flagE.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT)))){
  	    	System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
  	    	evalGetVertices(1,flagV,evfc);
  	    	System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
  	    	evalGetVerticesPartitioned(1,flagV,evfc);
	      }
  	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
  	      evalGetEdges(326,flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph infobox96k (144,876 vertex, 48,292 edges)... " );
          evalGetEdgesPartitioned(326, flagE,eefc);
	      
	      m_graph.close();
	    }
	    
	    public final void getPartitionedGovTrack(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception
	    {
	      
	      // The four larger graphs have no flag guard, so vertex retrieval is checked with every
	      // flagV, including null.
	      m_graph = generateGraph("govtrack");
	      // Get Vertices

	         System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
		     evalGetVertices(335210,flagV,null);

	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
          evalGetEdges(2988308, flagE,null);


	         System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
	         evalGetVerticesPartitioned(335210,flagV,null);

	      System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
          evalGetEdgesPartitioned(2988308, flagE,null);
	      
	      // Two vertices must carry that family value. The edge filter compares the title property
	      // with a String, and 23012 edges must match.
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("vcard:Family", "Stanford");
	      ExampleEdgeFilterCallback eefc= ExampleEdgeFilterCallback.getInstance("title", "Product Manager");
	     

  	      System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
  	      evalGetVertices(2,flagV,evfc);
  	      System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
  	      evalGetVerticesPartitioned(2,flagV,evfc);
  	      
  	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
  	      evalGetEdges(23012, flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph govTrack (335,210 vertex, 2,988,308 edges)... " );
          evalGetEdgesPartitioned(23012,flagE,eefc);
	      
	      m_graph.close();
	    }
	    
	    public final void getPartitionedLiveJ(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception
	    {
	      
	      m_graph = generateGraph("livejournal");
	      // Get Vertices

          System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
		  evalGetVertices(4847571,flagV,null);
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
          evalGetEdges(68993773, flagE,null);


	      System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
	      evalGetVerticesPartitioned(4847571,flagV,null);
          System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
          evalGetEdgesPartitioned(68993773, flagE,null);
	      
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("name", "v400");
	      // An Integer 100, so only weights stored as Integer of that value pass; 689102 edges
	      // must match.
	      ExampleEdgeFilterCallback eefc= ExampleEdgeFilterCallback.getInstance("weight", 100);
	     

  	      System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
  	      evalGetVertices(1,flagV,evfc);
  	      System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
  	      evalGetVerticesPartitioned(1,flagV,evfc);
  	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
          evalGetEdges(689102, flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph livej (4,847,571 vertex, 68,993,773 edges)... " );
          evalGetEdgesPartitioned(689102, flagE,eefc);
	      
	      m_graph.close();

	    }
	    
	    public final void getPartitionedTwitter(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception
	    {
	      
	      m_graph = generateGraph("twitter");
	      // Get Vertices

          System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
		  evalGetVertices(41652230,flagV,null);
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
          // 1468365182 is below Integer.MAX_VALUE (2147483647), so it compiles as an int literal
          // and widens to long.
          evalGetEdges(1468365182, flagE,null);


	      System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
	      evalGetVerticesPartitioned(41652230,flagV,null);
          System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
          evalGetEdgesPartitioned(1468365182, flagE,null);
	      
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("name", "v14");
	      ExampleEdgeFilterCallback eefc= ExampleEdgeFilterCallback.getInstance("weight", 49);
	     

  	      System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
  	      evalGetVertices(1,flagV,evfc);
  	      System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
  	      evalGetVerticesPartitioned(1,flagV,evfc);
  	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
          evalGetEdges(14685691, flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... " );
          evalGetEdgesPartitioned(14685691, flagE,eefc);
	      
	      m_graph.close();

	    }
	    
	    public final void getPartitionedYahooweb(OptimizationFlag flagV, OptimizationFlag flagE) throws Exception
	    {
	      
	      m_graph = generateGraph("webgraph_uk");
	      // Get Vertices

          System.out.println("Testing testGetVertices with Optimization Flag "+flagV+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
		  evalGetVertices(77741406,flagV,null);
	      System.out.println("Testing testGetEdges with Optimization Flag "+flagE+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
          // 2965197340 exceeds Integer.MAX_VALUE, so the l suffix is required; without it the
          // literal does not compile.
          evalGetEdges(2965197340l, flagE,null);


	      System.out.println("Testing testGetVerticesPartitioned with Optimization Flag "+flagV+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
	      evalGetVerticesPartitioned(77741406,flagV,null);
          System.out.println("Testing testGetEdgesPartitioned with Optimization Flag "+flagE+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
          evalGetEdgesPartitioned(2965197340l, flagE,null);
	      
	      ExampleVertexFilterCallback evfc=ExampleVertexFilterCallback.getInstance("name", "v24895315");
	      ExampleEdgeFilterCallback eefc= ExampleEdgeFilterCallback.getInstance("weight", 49);
	     

  	      System.out.println("Testing testGetVerticesWithFilterCallback with Optimization Flag "+flagV+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
  	      evalGetVertices(1,flagV,evfc);
  	      System.out.println("Testing testGetVerticesPartitionedWithFilterCallback with Optimization Flag "+flagV+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
  	      evalGetVerticesPartitioned(1,flagV,evfc);
  	      System.out.println("Testing testGetEdgesWithFilterCallback with Optimization Flag "+flagE+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
          evalGetEdges(29655781, flagE,eefc);
          System.out.println("Testing testGetEdgesPartitionedWithFilterCallback with Optimization Flag "+flagE+" over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... " );
          evalGetEdgesPartitioned(29655781, flagE,eefc);
	      
	      m_graph.close();
	        
	    }


	/**
	 * Queries edges with a null first argument, the given callback and the flag, counts them and
	 * asserts the count. The printed time covers the query, the count and the assertion.
	 */
	private void evalGetEdges(long size, OptimizationFlag flag, EdgeFilterCallback efc) {
		// get Edges
		long lStartTime = System.currentTimeMillis();
		Iterable<Edge> iterable=m_graph.getEdges(null,efc,flag);
		long lCountE = OraclePropertyGraphUtilsBase.size(iterable);
	    // DO_NOT_CREATE_OBJECT together with a callback is expected to return nothing, so the
	    // expectation becomes 0 whatever the caller passed. Example: evalGetEdges(118,
	    // DO_NOT_CREATE_OBJECT, eefc) asserts 0, while evalGetEdges(118, JUST_EDGE_ID, eefc)
	    // asserts 118.
	    if ( (efc != null) && (flag != null)&&(flag.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT))) {
	    	size=0l;
	    }

		assertEquals(size,lCountE);
		System.out.println("getEdges ("+lCountE+" edges) using optimization flag "+flag +(efc!=null?"and edge filter callback "+efc:" " )+" in (ms) "+(System.currentTimeMillis() - lStartTime));

		
		// A second query gives a new iterable for validation instead of the one already counted.
		// The cache is cleared after this query is built and before its elements are read.
		iterable=m_graph.getEdges(null,efc,flag);
		m_graph.clearCache();
		
		// Shape checks run only without a callback. The raw Iterable cast skips the compile-time
		// check of the Element bound, so the Blueprints result can be passed to the generic
		// method.
		if (efc == null)
			validateOptimizationFlag((Iterable) iterable, flag, getVertexEmptyInstance(),getEdgeEmptyInstance());
	}
	
	
	/**
	 * Vertex counterpart of evalGetEdges, with the same rule: evalGetVertices(91,
	 * DO_NOT_CREATE_OBJECT, evfc) asserts 0, while evalGetVertices(91, JUST_VERTEX_ID, evfc)
	 * asserts 91.
	 */
	private void evalGetVertices(long size, OptimizationFlag flag, VertexFilterCallback vfc) {
	    // get Vertices
		long lStartTime = System.currentTimeMillis();
		Iterable<Vertex> iterable=m_graph.getVertices(null, vfc, flag);
		long lCountV = OraclePropertyGraphUtilsBase.size(iterable);
	    // Only DO_NOT_CREATE_OBJECT with a callback forces 0. Without a callback the caller's size
	    // stands, so 129 is asserted for socialnet.
	    if ( (vfc != null) && (flag != null)&&(flag.equals(OptimizationFlag.DO_NOT_CREATE_OBJECT))) {
	    	size=0l;
	    }
		assertEquals(size,lCountV);
		System.out.println("getVertices("+lCountV+" vertices) using optimization flag "+flag +(vfc!=null?"and vertex filter callback "+vfc:" " )+" in (ms) "+(System.currentTimeMillis() - lStartTime));
		
		// Fresh iterable for validation, as in evalGetEdges; the cache is cleared before iteration
		// starts.
		iterable=m_graph.getVertices(null, vfc, flag);
		m_graph.clearCache();
		
		if (vfc == null)
		  validateOptimizationFlag((Iterable) iterable, flag, getVertexEmptyInstance(), getEdgeEmptyInstance());
	}
	
	   
    /**
     * Subclasses supply the partitioned versions. Each one is called right after the plain check,
     * with the same expected size, flag and callback, while m_graph is open.
     */
    protected abstract void evalGetEdgesPartitioned(long size, OptimizationFlag flag,
    		EdgeFilterCallback efc) ;
	
	
    /**
     * Vertex counterpart; it receives the same zero-or-size expectations as evalGetVertices.
     */
    protected abstract void evalGetVerticesPartitioned(long size, OptimizationFlag flag,
    		VertexFilterCallback vfc);

	

	/**
	 * Walks every element and checks it against the shape its flag requires. A null or unlisted
	 * flag matches no branch, so the elements are only iterated. The edge-only flags cast to
	 * OracleEdgeBase, so they must be given edge results; a vertex there would throw
	 * ClassCastException.
	 */
	public static<T extends Element> void validateOptimizationFlag(Iterable<T> iter, OptimizationFlag flag, OracleVertexBase emptyVertex, OracleEdgeBase emptyEdge) {		
		Iterator<T> it = iter.iterator();
		while(it.hasNext()){
			T e = it.next();

			// Each element must equal the empty instance for its kind; assertEquals calls e.equals
			// with the empty vertex or edge.
			if (OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag)){
				// Fully qualified TinkerPop Edge, because the imported Edge is the Blueprints
				// type. Anything that is not this Edge is compared as a vertex.
				if (e instanceof org.apache.tinkerpop.gremlin.structure.Edge){
					assertEquals(e,emptyEdge);	
				} else{
					assertEquals(e, emptyVertex);
				}
				continue;
			}
			// Only a non-null id is required. Nothing else is checked, so this branch would also
			// pass edges.
			if (OptimizationFlag.JUST_VERTEX_ID.equals(flag)){
				assertTrue(e.id()!=null);	
				continue;
			}
			// Id only: the label and both endpoints must be null.
			if(OptimizationFlag.JUST_EDGE_ID.equals(flag)){
				assertTrue(e.id()!=null);
				assertTrue(((OracleEdgeBase) e).getInVertex()==null);
				assertTrue(((OracleEdgeBase) e).getOutVertex()==null);
				assertTrue(((OracleEdgeBase) e).label()==null);	
				continue;
			}
			// Id and label must be present and both endpoints absent.
			if(OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag)){
				assertTrue(e.id()!=null);
				assertTrue(((OracleEdgeBase) e).label()!=null);	
				assertTrue(((OracleEdgeBase) e).getInVertex()==null);
				assertTrue(((OracleEdgeBase) e).getOutVertex()==null);	
				continue;
			}
			// Id and both endpoints must be present and the label absent.
			if(OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag)){
				assertTrue(e.id()!=null);	
				assertTrue(((OracleEdgeBase) e).label()==null);
				assertTrue(((OracleEdgeBase) e).getInVertex()!=null);
				assertTrue(((OracleEdgeBase) e).getOutVertex()!=null);		
				continue;
			}	
			// Last branch, so no continue is needed.
			if(OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag)){
				assertTrue(e.id()!=null);	
				assertTrue(((OracleEdgeBase) e).label()!=null);
				assertTrue(((OracleEdgeBase) e).getInVertex()!=null);
				assertTrue(((OracleEdgeBase) e).getOutVertex()!=null);	
			}
		}
	}
	
    // ----------------------------------------------------------------
    // Internal classes
    // ----------------------------------------------------------------
    static class ExampleVertexFilterCallback implements VertexFilterCallback{
    	private String m_key=null;
    	 private Object m_value=null;
    	    /**
    	     * Stores the property key and expected value; getInstance is the factory the tests
    	     * call.
    	     */
    	    ExampleVertexFilterCallback( String key, Object value){
    	    	m_key=key;
    	    	m_value=value;
    	    }   	    
    	    public static ExampleVertexFilterCallback getInstance( String key, Object value){
    	    	return new ExampleVertexFilterCallback(key, value);
    	    }

			@Override
			public boolean keepVertex(OracleVertexBase v) {
				//need to refresh node
				try {
					// Refresh failures are swallowed, so the check then reads whatever property
					// state the vertex already holds.
					v.forceRefresh();
				} catch (Exception e1) {
				}

				// A missing property never matches. The test calls the property's own equals, so
				// the stored type must match the configured value's type: a Double 1.0 against
				// Float 1.0f is false.
				Object value= v.getProperty(m_key);
				if (value!=null && value.equals(m_value) ){
					return true;
				}else{
					return false;
				}
			}
    }	
    
    /**
     * Edge counterpart of ExampleVertexFilterCallback, with the same swallowed refresh and the
     * same type-sensitive equality.
     */
    static class ExampleEdgeFilterCallback implements EdgeFilterCallback{   
    	private String m_key=null;
   	    private Object m_value=null;
   	    ExampleEdgeFilterCallback( String key, Object value){
   	    	m_key=key;
   	    	m_value=value;
   	    }
   	    public static ExampleEdgeFilterCallback getInstance( String key, Object value){
   	    	return new ExampleEdgeFilterCallback(key, value);
   	    }

		@Override
		public boolean keepEdge(OracleEdgeBase e) {
			//need to refresh node
			try {
				e.forceRefresh();
			} catch (Exception e1) {
			}

			// Example: a stored Integer 49 against a configured Integer 49 keeps the edge, while a
			// stored Long 49 does not.
			Object value=e.getProperty(m_key);
			if (value!=null && value.equals(m_value) ){
				return true;
			}else{
				return false;
			}
			
		}
    }   
   
    
    /**
     * Fixed filter for rdfs:label equal to churchmanship. The cast assumes a String property and
     * throws ClassCastException otherwise, and the vertex is not refreshed first.
     */
    static class InfoboxVertexFilterCallback implements VertexFilterCallback{

		@Override
		public boolean keepVertex(OracleVertexBase v) {
			final String cc=(String) v.getProperty("rdfs:label");
			if (cc!=null && cc.equals("churchmanship")){
				return true;
			}else{
				return false;
			}
		}
    }
    
    /**
     * Fixed filter for title equal to Product Manager, with the same String cast and no refresh.
     */
    static class InfoboxEdgeFilterCallback implements EdgeFilterCallback{


		@Override
		public boolean keepEdge(OracleEdgeBase e) {
			final String cc=(String) e.getProperty("title");
			if (cc!=null && cc.equals("Product Manager")){
				return true;
			}else{
				return false;
			}
		}	
    }
    
    // ----------------------------------------------------------------
    // Internal classes
    // ----------------------------------------------------------------
    public class OptConsumerWorker<T extends Element> implements Runnable{

    	/**
    	 * Non-static inner class, so each worker needs an enclosing test instance. Each worker
    	 * validates one result set in run, so several iterables can be checked on separate
    	 * threads.
    	 */
    	private Iterable<T> m_iterable = null;
    	private OptimizationFlag m_flag = null;
    	private OracleVertexBase m_emptyVertex;
    	private OracleEdgeBase m_emptyEdge;
    	
  
    	/**
    	 * Stores the iterable, the flag and the empty instances for use when run is called.
    	 */
    	public OptConsumerWorker(int id, Iterable<T> iter, OptimizationFlag flag, OracleVertexBase emptyVertex, OracleEdgeBase emptyEdge){
    		m_iterable = iter;
    		m_flag = flag;
    		m_emptyVertex=emptyVertex;
    		m_emptyEdge=emptyEdge;
    	}
    	@Override
    	public final void run() {
    		// Skips validation when no iterable was given. The iterator fetched for the null check
    		// is discarded and validateOptimizationFlag asks for a new one, so the iterable must
    		// allow repeated iteration.
    		if (m_iterable != null && m_iterable.iterator()!= null ) {
    			validateOptimizationFlag(m_iterable, m_flag, m_emptyVertex, m_emptyEdge);
    		}
    	}

    }
}

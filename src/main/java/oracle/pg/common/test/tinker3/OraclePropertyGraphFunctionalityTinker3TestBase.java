/*
 * An abstract JUnit test base checks a property graph backend against datasets with known sizes.
 * Subclasses supply how to open a graph, clear and load a dataset, read one edge back from
 * storage, tear down, and count partitioned vertex and edge scans. setUp loads the datasets once
 * through a static flag. Each @Test then reads a case number and calls per-dataset helpers. Each
 * helper opens a graph into m_graph, asserts counts, property names, ID bounds or partitioned
 * results, and closes it. Two tests instead build a two-vertex, one-edge graph from scratch and
 * compare what is read back with what was written.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.Vertex;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import junit.framework.TestCase;

import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.junit.Test;

/**
 * Concrete subclasses bind the abstract hooks to a storage backend; every test method is final, so
 * subclasses change behaviour only through those hooks.
 */
public abstract class OraclePropertyGraphFunctionalityTinker3TestBase extends TestCase 
{
	// Members
	protected OraclePropertyGraphBase m_graph = null;
	/**
	 * Logger used by validatePropertyNames to print the property names it got back.
	 */
	static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphFunctionalityTinker3TestBase.class);
	static boolean ms_bDebug = ms_log.isDebugEnabled();
	/**
	 * Read once at class initialisation, so changing the progress setting after the class loads
	 * has no effect here.
	 */
	static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
	/**
	 * Concatenated directly with a dataset name and no separator in prepareGraphs, so any path
	 * separator must already be part of this base string.
	 */
	protected String m_szDirBase = OraclePropertyGraphTestUtilsTinker3Base.getDirectoryBase();
	/**
	 * Static rather than per instance because a JUnit 3 TestCase makes a fresh instance for each
	 * test method; an instance field would reset and reload every dataset before every test.
	 */
	static boolean m_bStart=true;

	/**
	 * Each helper assigns the result to m_graph, uses it, and closes it itself; the graph name
	 * must match a name that clearAndLoadGraph loaded, or the helper's expected figures will not
	 * hold.
	 */
	protected abstract OraclePropertyGraphBase generateGraph(String graphName) ;
	/**
	 * Called with a directory path and a graph name, where the name is always the last part of the
	 * path, e.g. base + "infobox" with "infobox".
	 */
	protected abstract void clearAndLoadGraph(String graphPath, String graphName);
	/**
	 * Used by testReadEdgeFromDB only after commit, so the edge it returns has to come from the
	 * stored data rather than from unsaved changes.
	 */
	protected abstract OracleEdgeBase getEdgeFromDB(long edgeId) throws Exception;
	/**
	 * Called from the finally blocks of the two build-from-scratch tests, so it runs whether those
	 * tests pass or throw.
	 */
	protected abstract void tearDown();

	// partition APIs
	protected abstract void evalGetEdgesPartitioned(long expectedCount) throws Exception;
	/**
	 * These evaluators take no graph argument; the helpers call them only after setting m_graph
	 * and before closing it, so they can work against that field; the key arrays may be null, as
	 * the social network edge case shows.
	 */
	protected abstract void evalGetEdgesPartitionedWithKeys(long expectedCount, String[] keys) throws Exception;
	protected abstract void evalGetVerticesPartitioned(long expectedCount) throws Exception;
	protected abstract void evalGetVerticesPartitionedWithKeys(long expectedCount, String[] keys) throws Exception;

	/**
	 * Runs before every test method, but the static flag lets only the first call load data; later
	 * calls across all instances and subclasses do nothing.
	 */
	public final void setUp()
	{
		if( m_bStart )
		{
			// The flag is cleared only after prepareGraphs returns, so if loading throws, the next
			// setUp tries the whole load again.
			prepareGraphs();
			m_bStart=false;
		}
	}


	/**
	 * Maps the selected case to the datasets to load: 1 to 9 each load one dataset, while -1 and
	 * any unmatched value load the five smaller ones; the four larger datasets (cases 6 to 9) load
	 * only when chosen by number.
	 */
	protected final void prepareGraphs()
	{

		// The number comes from the utilities class here, while the test methods use this class's
		// own getTestCase; the load and the tests agree only if both return the same value.
		switch (OraclePropertyGraphTestUtilsTinker3Base.getTestCase())
		{
			// default sits on the same body as case -1, so an unknown number such as 12 falls
			// through and loads the same five datasets as -1.
			default:
			case -1: // default means all
				clearAndLoadGraph(m_szDirBase + "socialnet", "socialnet");
				clearAndLoadGraph(m_szDirBase + "connections", "connections");
				clearAndLoadGraph(m_szDirBase + "people_2015_01_05", "people_2015_01_05");
				clearAndLoadGraph(m_szDirBase + "infobox", "infobox");
				clearAndLoadGraph(m_szDirBase + "infobox96k", "infobox96k");
				break;
			case 1:
				clearAndLoadGraph(m_szDirBase + "socialnet", "socialnet");
				break;
			case 2:
				clearAndLoadGraph(m_szDirBase + "connections", "connections");
				break;
			case 3:
				clearAndLoadGraph(m_szDirBase + "people_2015_01_05", "people_2015_01_05");
				break;
			case 4:
				clearAndLoadGraph(m_szDirBase + "infobox", "infobox");
				break;
			case 5:
				clearAndLoadGraph(m_szDirBase + "infobox96k", "infobox96k");
				break;
			case 6:
				clearAndLoadGraph(m_szDirBase + "govtrack", "govtrack");
				break;
			case 7:
				clearAndLoadGraph(m_szDirBase + "livejournal", "livejournal");
				break;
				
			case 8:
				clearAndLoadGraph(m_szDirBase + "twitter", "twitter");
				break;
			case 9:
				clearAndLoadGraph(m_szDirBase + "webgraph_uk", "webgraph_uk");
				break;			
		}
				

	}

	/**
	 * Parses the opg.testCase system property; a missing property makes parseInt get null and
	 * throw NumberFormatException, and text such as "abc" throws the same, so both give -1, while
	 * "3" gives 3.
	 */
	private int getTestCase()
	{
		try
		{
			return Integer.parseInt(System.getProperty("opg.testCase") );
		} 
		catch (Exception e) 
		{
			return -1;
		}
	}

	/*
	 * Test counts
	 */

	public final void countSocialNet() throws Exception {
		// The social network check passes 0 to the count calls, unlike the other datasets, which
		// use the no-argument overloads.
		System.out.println("Testing testCount over graph socialnet (129 vertex, 91 edges)");
		
		m_graph = generateGraph("socialnet");
		// Arguments run (actual, expected), so a failure message shows the two values in swapped
		// roles.
		assertEquals(m_graph.countVertices(0), 129);
		assertEquals(m_graph.countEdges(0), 161);
		
		m_graph.close();
	}

	public final void countConnections() throws Exception {

		System.out.println("Testing testCount over graph connections (78 vertex, 164 edges)");

		m_graph = generateGraph("connections");
		assertEquals(m_graph.countVertices(), 78);
		assertEquals(m_graph.countEdges(), 164);
		
		m_graph.close();
	}

	public final void countPeople() throws Exception {

		System.out.println("Testing testCount over graph people (141408 vertex, 141409 edges)");

		m_graph = generateGraph("people_2015_01_05");
		assertEquals(m_graph.countVertices(), 141411);
		assertEquals(m_graph.countEdges(), 141409);
			
		m_graph.close();
	}

	public final void countInfobox() throws Exception
	{
		System.out.println("Testing testCount over graph infobox (48,293 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox");
		assertEquals(m_graph.countVertices(), 48293);
		assertEquals(m_graph.countEdges(), 48292);
			
		m_graph.close();
	}

	public final void countInfobox96k() throws Exception
	{
		System.out.println("Testing testCount over graph infobox96k (144,876 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox96k");
		assertEquals(m_graph.countVertices(), 144876);
		assertEquals(m_graph.countEdges(), 48292);
		
		m_graph.close();
	}
	
	public final void countGovTrack() throws Exception
	{
		System.out.println("Testing testCount over graph govTrack (335,210 vertex, 2,988,308 edges)... ");

		m_graph = generateGraph("govtrack");
		assertEquals(m_graph.countVertices(), 335210);
		assertEquals(m_graph.countEdges(), 2988308);
		
		m_graph.close();
	}
	
	public final void countLiveJ() throws Exception
	{
		System.out.println("Testing testCount over graph livej (4,847,571 vertex, 68,993,773 edges)... ");

		m_graph = generateGraph("livejournal");
		assertEquals(m_graph.countVertices(), 4847571);
		assertEquals(m_graph.countEdges(), 68993773);
		
		m_graph.close();
	}
	
	public final void countTwitter() throws Exception
	{
		System.out.println("Testing testCount over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... ");

		m_graph = generateGraph("twitter");
		assertEquals(m_graph.countVertices(), 41652230);
		// 1468365182 still fits in an int, since it is below 2147483647, so no long suffix is
		// needed here.
		assertEquals(m_graph.countEdges(), 1468365182);
		
		m_graph.close();
	}

	public final void countYahooweb() throws Exception
	{
		System.out.println("Testing testCount over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... ");

		m_graph = generateGraph("webgraph_uk");
		assertEquals(m_graph.countVertices(), 77741406);
		// 2965197340 is above the int maximum of 2147483647, so the L suffix is required for the
		// literal to compile; the (long) cast adds nothing.
		assertEquals(m_graph.countEdges(), (long)2965197340L);
		
		m_graph.close();
	}

	/**
	 * Cases 6 to 9 run only when chosen explicitly; -1, a missing property or any other unmatched
	 * number runs the five smaller datasets in sequence, and the first failed assertion stops the
	 * rest.
	 */
	@Test
	public final void testCountVerticesAndEdges() throws Exception
	{
		switch (getTestCase())
		{
			default:
			case -1: // default means all
				countSocialNet();
				countConnections();
				countPeople();
				countInfobox();
				countInfobox96k();
				break;
			case 1:
				countSocialNet();
				break;
			case 2:
				countConnections();
				break;
			case 3:
				countPeople();
				break;				
			case 4:
				countInfobox();
				break;				
			case 5:
				countInfobox96k();
				break;				
			case 6:
				countGovTrack();
				break;
			case 7:
				countLiveJ();
				break;
			case 8:
				countTwitter();
				break;
			case 9:
				countYahooweb();
				break;				
		}
	}

	/*
	 * Test gets
	 */
	@Test
	public final void testReadEdgeFromDB() throws Exception
	{
		// Timing starts before the graph is opened, so graph creation and repository clearing
		// count toward the reported duration.
		long startTime = System.currentTimeMillis();

		try {
			// Prepare test graph
			m_graph = generateGraph("testEdges");
			// Clearing first lets the fixed ids 1, 2 and 100 be added without colliding with data
			// left by an earlier run under the same graph name.
			m_graph.clearRepository();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			// vertex 1
			long lVIDV1 = 1;
			OracleVertexBase v1 = (OracleVertexBase) m_graph.addVertex(lVIDV1);
			v1.property("age", 12);
			v1.property("name", "Mary");
			v1.property("weight", (float) 100.0);
			v1.property("height", (double) 5.0);
			v1.property("birthday", sdf.parse("2002-06-08"));
			v1.property("female", true);
			// One array object is filled and passed for the first vertex, then its elements are
			// overwritten and the same object is passed for the second vertex.
			String[] hobby = new String[2];
			hobby[0] = "music";
			hobby[1] = "reading";
			v1.property("hobby", hobby);

			// vertex 2
			long lVIDV2 = 2;
			OracleVertexBase v2 = (OracleVertexBase) m_graph.addVertex(lVIDV2);
			v2.property("age", 14);
			v2.property("name", "John");
			v2.property("weight", (float) 110.0);
			v2.property("height", (double) 5.5);
			v2.property("birthday", sdf.parse("2000-01-01"));
			v2.property("female", false);
			hobby[0] = "sports";
			hobby[1] = "travel";
			v2.property("hobby", hobby);

			// edge 1
			long lEID = 100;
			// The first vertex is passed as the out vertex and the second as the in vertex; the
			// assertions below check that direction after the edge is read back from storage.
			m_graph.addEdge(lEID, v1, v2, "isSisterOf");

			// commit the changes
			m_graph.commit();

			// now read edge 
			OracleEdgeBase eRead = getEdgeFromDB(lEID);

			// Compare the read edge's vertex ids to the original vertices
			OracleVertexBase vOut = eRead.getOutVertex();
			// id() returns an Object, so this cast unboxes a Long and throws ClassCastException if
			// the backend returns any other id type.
			long lVIDOut = (long) vOut.id();
			OracleVertexBase vIn = eRead.getInVertex();
			long lVIDIn = (long) vIn.id();

			// Only the endpoint ids are compared; the edge label and the vertex properties are not
			// checked.
			assertEquals(lVIDOut, lVIDV1);
			assertEquals(lVIDIn, lVIDV2);
			
			System.out.println("readEdgeFromDB behaves as expected");
		}		
		catch(Throwable t)
		{
			// Logs which test failed and rethrows the same throwable, so JUnit still sees the
			// original failure; the finally block then tears down in both outcomes.
			System.err.println("hit Exception when testReadEdgeFromDB");
			throw t;
		}
		finally
		{
			tearDown();
		}
		// This line is reached only on success, since a thrown error leaves the method first; the
		// duration is whole seconds by integer division, e.g. 1999 ms gives 1.
		long endTime = System.currentTimeMillis();
		long duration = (endTime - startTime)/1000;

		System.out.println("testReadEdgeFromDB duration: " + duration + " seconds");
	}

	@Test
	public final void testGetVEAfterClearCache() throws Exception
	{
		long startTime = System.currentTimeMillis();

		try{
			// Prepare test graph
			m_graph = generateGraph("testGetVE");

			m_graph.clearRepository();

			// vertex 1
			long lVIDV1 = 1;
			OracleVertexBase v1 = (OracleVertexBase) m_graph.addVertex(lVIDV1);
			v1.property("age", 12);
			v1.property("name", "Mary");
			v1.property("weight", (float) 100.0);
			v1.property("height", (double) 5.0);
			v1.property("female", true);
			String[] hobby = new String[2];
			hobby[0] = "music";
			hobby[1] = "reading";
			v1.property("hobby", hobby);

			// vertex 2
			long lVIDV2 = 2;
			OracleVertexBase v2 = (OracleVertexBase) m_graph.addVertex(lVIDV2);
			v2.property("age", 14);
			v2.property("name", "John");
			v2.property("weight", (float) 110.0);
			v2.property("height", (double) 5.5);
			v2.property("female", false);
			hobby[0] = "sports";
			hobby[1] = "travel";
			v2.property("hobby", hobby);

			// vertices may come back in either order
			String szVertexConcatStr1 = v1.toString().concat(v2.toString());
			String szVertexConcatStr2 = v2.toString().concat(v1.toString());

			// edge 1
			long lEID1 = 100;
			// The returned edge is the TinkerPop 3 type, while the scan below goes through the
			// Blueprints getEdges view; both are cast to the same backend edge class and compared
			// by toString.
			Edge e1 = m_graph.addEdge(lEID1, v1, v2, "isSisterOf");
			e1.property("directed", true);
			// Captured before commit, so the check below requires the stored edge to print exactly
			// as the in-memory edge did, ignoring case.
			String szEdgeConcatStr = e1.toString();

			// commit the changes
			m_graph.commit();

			// traverse vertices
			Iterator<Vertex> vertexIter = m_graph.getVertices().iterator();
			int iVertexCounter = 0;
			String szVertices = "";
			while (vertexIter.hasNext()) {
				  OracleVertexBase v = (OracleVertexBase) vertexIter.next();
				  iVertexCounter++;
				  szVertices = szVertices.concat(v.toString());
			}
			System.out.println("iVertexCounter: " + iVertexCounter);
			// Exactly two vertices are expected because the repository was cleared before the two
			// were added; any leftover data would fail this count.
			assertEquals(iVertexCounter,2);
			boolean bSameVertices = szVertices.equalsIgnoreCase(szVertexConcatStr1) || 
					szVertices.equalsIgnoreCase(szVertexConcatStr2);
			assertEquals(bSameVertices,true);
			

			// traverse edges
			Iterator<com.tinkerpop.blueprints.Edge> edgeIter = m_graph.getEdges().iterator();
			int iEdgeCounter = 0;
			String szEdges = "";
			while (edgeIter.hasNext()) {
				  OracleEdgeBase e = (OracleEdgeBase) edgeIter.next();
				  iEdgeCounter++;
				  szEdges = szEdges.concat(e.toString());
			}
			// Counts the edges one by one, so a duplicate edge or a leftover one from another run
			// changes the count and fails before the string comparison.
			assertEquals(iEdgeCounter,1);
			boolean bSameEdges = szEdges.equalsIgnoreCase(szEdgeConcatStr);
			assertEquals(bSameEdges,true);

			System.out.println("getVE behaves as expected");
		}
		catch(Throwable t)
		{
			System.err.println("hit Exception when testGetVEAfterClearCache");
			throw t;
		}
		finally
		{
			tearDown();
		}

		long endTime = System.currentTimeMillis();
		long duration = (endTime - startTime)/1000;

		System.out.println("testGetVEAfterClearCache duration: " + duration + " seconds");
	}

	/*
	 * 
	 *  Test partitioned vertices and edges
	 */
	@Test
	public final void testgetPartitionedVerticesAndEdges() throws Exception
	{
		// Same dispatch as the count test: the five smaller datasets for -1 or any unmatched
		// value, and the larger ones only by explicit number.
		switch (getTestCase())
		{
			default:
			case -1: // default means all
				getPartitionedSocialNet();
				getPartitionedConnections();
				getPartitionedPeople();
				getPartitionedInfobox();
				getPartitionedInfobox96k();
				break;
			case 1:
				getPartitionedSocialNet();
				break;
			case 2:
				getPartitionedConnections();
				break;			
			case 3:
				getPartitionedPeople();
				break;
			case 4:
				getPartitionedInfobox();
				break;				
			case 5:
				getPartitionedInfobox96k();
				break;							
			case 6:
				getPartitionedGovTrack();
				break;
			case 7:
				getPartitionedLiveJ();
				break;
			case 8:
				getPartitionedTwitter();
				break;
			case 9:
				getPartitionedYahooweb();
				break;
		}
	}

	public final void getPartitionedSocialNet() throws Exception
	{
		System.out.println("Testing testGetPartitioned over graph socialnet (129 vertex, 91 edges)");

		m_graph = generateGraph("socialnet");
		// The expected totals here match the count test, e.g. 129 vertices and 161 edges for the
		// social network, so a partitioned scan must see exactly what the plain count sees.
		evalGetVerticesPartitioned(129);
		evalGetEdgesPartitioned(161);
		
		m_graph.close();
	}

	public final void getPartitionedConnections() throws Exception
	{
		System.out.println("Testing testGetPartitioned over graph connections (78 vertex, 164 edges)");

		m_graph = generateGraph("connections");
		evalGetVerticesPartitioned(78);
		evalGetEdgesPartitioned(164);
		
		m_graph.close();
	}

	public final void getPartitionedPeople() throws Exception
	{
		System.out.println("Testing testGetPartitioned over graph people (141411 vertex, 141409 edges)");

		m_graph = generateGraph("people_2015_01_05");
		evalGetVerticesPartitioned(141411);
		evalGetEdgesPartitioned(141409);
		
		m_graph.close();		
	}
	
	public final void getPartitionedInfobox() throws Exception
	{
		System.out.println("Testing testGetPartitioned over graph infobox (48,293 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox");
		evalGetVerticesPartitioned(48293);
		evalGetEdgesPartitioned(48292);
		
		m_graph.close();	 	
	}
	
	public final void getPartitionedInfobox96k() throws Exception
	{
		System.out.println("Testing testGetPartitioned over graph infobox96k (144,876 vertex, 48,292 edges)... ");

		m_graph  = generateGraph("infobox96k");
		evalGetVerticesPartitioned(144876);
		evalGetEdgesPartitioned(48292);
		
		m_graph.close();	 	
	}

	public final void getPartitionedGovTrack() throws Exception
	{
		System.out.println("Testing testGetPartitioned over graph "
				+ " govTrack (335,210 vertex, 2,988,308 edges)... ");

		m_graph  = generateGraph("govtrack");
		evalGetVerticesPartitioned(335210);
		evalGetEdgesPartitioned(2988308);
		
		m_graph.close();	 	
	}
	
	public final void getPartitionedLiveJ() throws Exception 
	{
		System.out.println("Testing testGetPartitioned over graph livej (4,847,571 vertex, 68,993,773 edges)... ");
		
		m_graph = generateGraph("livejournal");
		evalGetVerticesPartitioned(4847571);
		evalGetEdgesPartitioned(68993773);
		
		m_graph.close();
		
	}
	
	public final void getPartitionedTwitter() throws Exception 
	{
		System.out.println("Testing testGetPartitioned over graph twitter (41,652,230 vertex, 1,468,365,182 edges)... ");
		
		m_graph = generateGraph("twitter");
		evalGetVerticesPartitioned(41652230);
		// Passed as a long parameter; this value fits in an int and widens with no suffix.
		evalGetEdgesPartitioned(1468365182);
		
		m_graph.close();		
	}
	
	public final void getPartitionedYahooweb() throws Exception 
	{
		System.out.println("Testing testGetPartitioned over graph yahooweb (77,741,406 vertex, 2,965,197,340 edges)... ");
		
		m_graph = generateGraph("webgraph_uk");
		evalGetVerticesPartitioned(77741406);
		// Needs the L suffix, since 2965197340 exceeds the int range.
		evalGetEdgesPartitioned(2965197340L);
		
		m_graph.close();	
		
	}	

	

	/*
	 * 
	 *  Test getVertexPropertyNames
	 */
	public final void validatePropertyNames(Set<String> properties,Set<String> expected, int timeout, int status)
	{
		if( ms_bShowProgress )
		{
			ms_log.warn("properties " +  properties);
		}
		// Because a Set holds no duplicates, equal size plus the membership loop below makes the
		// two sets equal; e.g. expected {name, gender} and result {name} passes with timeout 3 and
		// status 0 but fails on size with timeout 0.
		if (timeout == 0) 
		{
			assertEquals(properties.size(),expected.size());
			assertEquals(status,1);
		} else 
		{
			// with a timeout the result may be partial
			assertTrue(properties.size() <= expected.size());
			// Status values other than 0 or 1 fail here even when the names themselves are right.
			assertTrue(status==0 || status==1);
		}
		Iterator<String> it = properties.iterator();
		while( it.hasNext() )
		{
			String strProperty = it.next();
			assertTrue(expected.contains(strProperty));
		}

	}

	public final void getPropertyNamesSocialNet(int timeout) throws Exception {
		System.out.println("Testing testGetPropertyNames " + (timeout>0?"withTimeout":"")
				+ "over graph socialnet (129 vertex, 91 edges)");
		m_graph = generateGraph("socialnet");

		Set<String> expectedProperties = new HashSet<String>();
		expectedProperties.add("name");
		expectedProperties.add("gender");

		Set<String> vertexProperties = new HashSet<String>();
		// The call fills the set passed in and returns a status code; the set starts empty, so
		// only names it adds are checked.
		int status = m_graph.getVertexPropertyNames(0,timeout,vertexProperties);
		validatePropertyNames(vertexProperties,expectedProperties,timeout,status);
		
		
		m_graph.close();
	}

	public final void getPropertyNamesConnections(int timeout) throws Exception {
		System.out.println("Testing testGetPropertyNames " + (timeout>0?"withTimeout":"")
				+ "over graph connections (78 vertex, 164 edges)");

		m_graph = generateGraph("connections");

		Set<String> expectedProperties = new HashSet<String>();
		expectedProperties.add("genre");
		expectedProperties.add("religion");
		expectedProperties.add("political party");
		expectedProperties.add("occupation");
		expectedProperties.add("company");
		expectedProperties.add("name");
		expectedProperties.add("role");
		expectedProperties.add("show");
		expectedProperties.add("team");
		expectedProperties.add("type");
		expectedProperties.add("music genre");
		expectedProperties.add("country");
		expectedProperties.add("criminal charge");

		Set<String> vertexProperties = new HashSet<String>();
		int status = m_graph.getVertexPropertyNames(0,timeout,vertexProperties);
		validatePropertyNames(vertexProperties,expectedProperties,timeout,status);
		
		m_graph.close();
	}

	public final void getPropertyNamesPeople(int timeout) throws Exception {
		System.out.println("Testing testGetPropertyNames " + (timeout>0?"withTimeout":"")
				+ "over graph people (141411 vertex, 141409 edges)");

		m_graph = generateGraph("people_2015_01_05");

		Set<String> expectedProperties = new HashSet<String>();
		expectedProperties.add("addr");
		expectedProperties.add("bldg");
		expectedProperties.add("cc");
		expectedProperties.add("email");
		expectedProperties.add("f");
		expectedProperties.add("jti");
		expectedProperties.add("mgr");
		expectedProperties.add("name");
		expectedProperties.add("o");
		expectedProperties.add("title");
		expectedProperties.add("dir");
		expectedProperties.add("tot");
		expectedProperties.add("tags");

		Set<String> vertexProperties = new HashSet<String>();
		int status = m_graph.getVertexPropertyNames(0,timeout,vertexProperties);
		validatePropertyNames(vertexProperties,expectedProperties,timeout,status);
		
		m_graph.close();

	}
	
	
	public final void getPropertyNamesInfobox(int timeout) throws Exception 
	{
		System.out.println("Testing testGetPropertyNames " + (timeout>0?"withTimeout":"")
				+ "over graph infobox (48,293 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox");

		Set<String> expectedProperties = new HashSet<String>();
		expectedProperties.add("rdfs:label");

		Set<String> vertexProperties = new HashSet<String>();
		int status = m_graph.getVertexPropertyNames(0,timeout,vertexProperties);
		validatePropertyNames(vertexProperties,expectedProperties,timeout,status);
		
		m_graph.close();
	}
	
	public final void getPropertyNamesInfobox96k(int timeout) throws Exception 
	{
		System.out.println("Testing testGetPropertyNames " + (timeout>0?"withTimeout":"")
				+ "over graph infobox96k (144,876 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox96k");

		Set<String> expectedProperties = new HashSet<String>();
		expectedProperties.add("rdfs:label");

		Set<String> vertexProperties = new HashSet<String>();
		int status = m_graph.getVertexPropertyNames(0,timeout,vertexProperties);
		validatePropertyNames(vertexProperties,expectedProperties,timeout,status);
		
		m_graph.close();
	}

	public final void getPropertyNamesGovTrack(int timeout) throws Exception 
	{
		System.out.println("Testing testGetPropertyNames " + (timeout>0?"withTimeout":"")
				+ "over graph  govTrack (335,210 vertex, 2,988,308 edges)... ");

		m_graph = generateGraph("govtrack");

		Set<String> expectedProperties = new HashSet<String>();
		expectedProperties.add("dc:description");
		expectedProperties.add("rdf:value");
		expectedProperties.add("time:at");
		expectedProperties.add("bibo:shortTitle");
		expectedProperties.add("dc:subject");
		expectedProperties.add("dc:title");
		expectedProperties.add("dcterms:created");
		expectedProperties.add("rdfabout:congress");
		expectedProperties.add("dc:date");
		expectedProperties.add("rdfabout:introduced");
		expectedProperties.add("rdfabout:number");
		expectedProperties.add("rdfabout:status");
		expectedProperties.add("rdfabout:title");
		expectedProperties.add("rdfabout:type");
		expectedProperties.add("rdfs:label");
		expectedProperties.add("vcard:Family");
		expectedProperties.add("rdfabout:party");
		expectedProperties.add("vcard:Given");
		expectedProperties.add("vcard:Other");
		expectedProperties.add("rdfabout:voteResult");
		expectedProperties.add("foaf:gender");
		expectedProperties.add("foaf:name");
		expectedProperties.add("rdfabout:congressBioGuideID");
		expectedProperties.add("rdfabout:name");
		expectedProperties.add("vcard:BDAY");
		expectedProperties.add("rdfabout:winner");
		expectedProperties.add("foaf:religion");
		expectedProperties.add("rdfabout:threshold");
		expectedProperties.add("vcard:Prefix");
		expectedProperties.add("rdfabout:lawtype");
		expectedProperties.add("vcard:Suffix");
		expectedProperties.add("rdfs:comment");
		expectedProperties.add("foaf:homepage");
		expectedProperties.add("foaf:title");
	 	
		Set<String> vertexProperties = new HashSet<String>();
		int status = m_graph.getVertexPropertyNames(0,timeout,vertexProperties);
		validatePropertyNames(vertexProperties,expectedProperties,timeout,status);
		m_graph.close();		
	}

	/**
	 * Uses timeout 3; cases 7 to 9 are not listed, so they fall to default and run the five
	 * smaller datasets, not the larger ones.
	 */
	@Test
	public final void testgetPropertyNamesVerticesAndEdgesWithTimeout() throws Exception
	{
			switch (getTestCase())
			{
				default:
				case -1: // default means all
					getPropertyNamesSocialNet(3);
					getPropertyNamesConnections(3);
					getPropertyNamesPeople(3);
					getPropertyNamesInfobox(3);
					getPropertyNamesInfobox96k(3);
					break;
				case 1:
					getPropertyNamesSocialNet(3);
					break;
				case 2:
					getPropertyNamesConnections(3);
					break;
				case 3:
					getPropertyNamesPeople(3);
					break;
				case 4:
					getPropertyNamesInfobox(3);
					break;
				case 5:
					getPropertyNamesInfobox96k(3);
					break;
				case 6:
					getPropertyNamesGovTrack(3);
					break;				
		}
	}	

	/**
	 * Uses timeout 0, the strict mode in validatePropertyNames; as in the timeout test, only case
	 * 6 reaches the government dataset helper.
	 */
	@Test
	public final void testgetPropertyNamesVerticesAndEdges() throws Exception
	{
			switch (getTestCase())
			{
				default:
				case -1: // default means all
					getPropertyNamesSocialNet(0);
					getPropertyNamesConnections(0);
					getPropertyNamesPeople(0);
					getPropertyNamesInfobox(0);
					getPropertyNamesInfobox96k(0);
					break;
				case 1:
					getPropertyNamesSocialNet(0);
					break;
				case 2:
					getPropertyNamesConnections(0);
					break;
				case 3:
					getPropertyNamesPeople(0);
					break;
				case 4:
					getPropertyNamesInfobox(0);
					break;
				case 5:
					getPropertyNamesInfobox96k(0);
					break;
				case 6:
					getPropertyNamesGovTrack(0);
					break;				
		}
	}

	/*
	 * Test maxID and minID
	 */
	public final void getMaxMinVertexAndEdgeIDSocialNet() throws Exception {

		System.out.println("Testing testMaxMinID over graph socialnet (129 vertex, 91 edges)");
		m_graph = generateGraph("socialnet");
		// Here the arguments are (expected, actual), the reverse of the count helpers; the social
		// network expects vertex ids 1 to 129 and the fixed edge id bounds shown.
		assertEquals(1, m_graph.getMinVertexID());
		assertEquals(129, m_graph.getMaxVertexID());
		assertEquals(25634011208915828L, m_graph.getMinEdgeID());
		assertEquals(4604507594644532935L, m_graph.getMaxEdgeID());
		m_graph.close();
	}

	public final void getMaxMinVertexAndEdgeIDConnections() throws Exception {

		System.out.println("Testing testMaxMinID over graph connections (78 vertex, 164 edges)");

		m_graph = generateGraph("connections");
		assertEquals(1, m_graph.getMinVertexID());
		assertEquals(78, m_graph.getMaxVertexID());
		assertEquals(1000, m_graph.getMinEdgeID());
		assertEquals(1163, m_graph.getMaxEdgeID());
		m_graph.close();
	}

	public final void getMaxMinVertexAndEdgeIDPeople() throws Exception {
		System.out.println("Testing testMaxMinID over graph people (141411 vertex, 141409 edges)");

		m_graph = generateGraph("people_2015_01_05");
		assertEquals(100, m_graph.getMinVertexID());
		assertEquals(999998422099715L, m_graph.getMaxVertexID());
		assertEquals(1, m_graph.getMinEdgeID());
		assertEquals(141409, m_graph.getMaxEdgeID());
		m_graph.close();         
	}	
	
	public final void getMaxMinVertexAndEdgeIDInfobox() throws Exception {
		
		System.out.println("Testing testMaxMinID over graph infobox (48,293 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox");
		// This dataset's vertex and edge ids span negative and positive values, so the minimums
		// asserted are negative longs.
		assertEquals(-4611570999013087605L, m_graph.getMinVertexID());
		assertEquals(4611165472902177894L, m_graph.getMaxVertexID());
		assertEquals(-4611155186521874230L, m_graph.getMinEdgeID());
		assertEquals(4611444349747095774L, m_graph.getMaxEdgeID());
		m_graph.close();		 	
	}
	
	public final void getMaxMinVertexAndEdgeIDInfobox96k() throws Exception {
		
		System.out.println("Testing testMaxMinID over graph infobox96k (144,876 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox96k");
		assertEquals(1, m_graph.getMinVertexID());
		assertEquals(144876, m_graph.getMaxVertexID());
		assertEquals(0, m_graph.getMinEdgeID());
		assertEquals(48291, m_graph.getMaxEdgeID());
		m_graph.close();		 	
	}	

	public final void getMaxMinVertexAndEdgeIDGovTrack() throws Exception 
	{
		System.out.println("Testing testGetMaxMinID over graph" + 
				" govTrack (335,210 vertex, 2,988,308 edges)... ");
		m_graph = generateGraph("govtrack");
		assertEquals(-4611667279606847281L, m_graph.getMinVertexID());
		assertEquals(4611660182523270382L, m_graph.getMaxVertexID());
		assertEquals(-4611685153296629292L, m_graph.getMinEdgeID());
		assertEquals(4611674927324705181L, m_graph.getMaxEdgeID());
		m_graph.close();
		
	}

	/**
	 * The larger datasets have no ID bound helpers except case 6; cases 7 to 9 fall to default
	 * like any unknown number.
	 */
	@Test
	public final void testGetMaxMinVertexAndEdgeID() throws Exception {
			switch (getTestCase()) {
			default:
			case -1: // default means all
				getMaxMinVertexAndEdgeIDSocialNet();
				getMaxMinVertexAndEdgeIDConnections();
				getMaxMinVertexAndEdgeIDPeople();
				getMaxMinVertexAndEdgeIDInfobox();
				getMaxMinVertexAndEdgeIDInfobox96k();
				break;
			case 1:
				getMaxMinVertexAndEdgeIDSocialNet();
				break;
			case 2:
				getMaxMinVertexAndEdgeIDConnections();
				break;
			case 3:
				getMaxMinVertexAndEdgeIDPeople();
				break;				
			case 4:
				getMaxMinVertexAndEdgeIDInfobox();
				break;
			case 5:
				getMaxMinVertexAndEdgeIDInfobox96k();
				break;
			case 6:
				getMaxMinVertexAndEdgeIDGovTrack();
				break;
			}
	}
	
	
	/*
	 * 
	 * Tests for partitioning
	 */
	
	public final void getPartitionedWithKeysSocialNet() throws Exception
	{
		System.out.println("Testing testGetPartitionedWithKeys over graph socialnet (129 vertex, 91 edges)");

		m_graph = generateGraph("socialnet");
		
		// Keyed scans pass an array of property names to the evaluator together with the count
		// that scan should yield.
		String[] vKeys = new String[2];
        vKeys[0] = "name";
        vKeys[1] = "gender";
		evalGetVerticesPartitionedWithKeys(129, vKeys);

		// A null key array is passed through unchanged for the social network edges, and the
		// expected edge count stays at the plain total of 161.
		String[] eKeys = null;
		evalGetEdgesPartitionedWithKeys(161,eKeys);
		
		m_graph.close();
	}

	public final void getPartitionedWithKeysConnections() throws Exception
	{
		System.out.println("Testing testGetPartitionedWithKeys over graph connections (78 vertex, 164 edges)");

		m_graph = generateGraph("connections");
		String[] vKeys = new String[2];
        vKeys[0] = "name";
        vKeys[1] = "country";
        evalGetVerticesPartitionedWithKeys(78, vKeys);
        
		String[] eKeys = new String[1];
        eKeys[0] = "weight";
        
        evalGetEdgesPartitionedWithKeys(164,eKeys);
		
		m_graph.close();
	}

	public final void getPartitionedWithKeysPeople() throws Exception
	{
		System.out.println("Testing testGetPartitionedWithKeys over graph people (141411 vertex, 141409 edges)");

		m_graph = generateGraph("people_2015_01_05");
		String[] vKeys = new String[2];
        vKeys[0] = "name";
        vKeys[1] = "title";
        // The keyed vertex count here, 141408, differs from the 141411 used in the plain
        // partitioned scan, so the evaluator's keyed result is not expected to equal the full
        // vertex total.
        evalGetVerticesPartitionedWithKeys(141408, vKeys);
        
		String[] eKeys = new String[1];
        eKeys[0] = "weight";
        
        evalGetEdgesPartitionedWithKeys(141409, eKeys);
		        
        m_graph.close();		
	}
	
	public final void getPartitionedWithKeysInfobox() throws Exception
	{
		System.out.println("Testing testGetPartitionedWithKeys over graph infobox (48,293 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox");
		String[] vKeys = new String[1];
        vKeys[0] = "rdfs:label";
        evalGetVerticesPartitionedWithKeys(48292, vKeys);
		String[] eKeys = new String[1];
        eKeys[0] = "hobby";
        
        // With the key "hobby" the expected edge count is 3764, far below the 48292 edges in the
        // plain scan of this dataset.
        evalGetEdgesPartitionedWithKeys(3764,eKeys);
		
        m_graph.close();	 	
	}
	
	public final void getPartitionedWithKeysInfobox96k() throws Exception
	{
		System.out.println("Testing testGetPartitionedWithKeys over graph infobox96k (144,876 vertex, 48,292 edges)... ");

		m_graph = generateGraph("infobox96k");
		String[] vKeys = new String[1];
        vKeys[0] = "rdfs:label";
        evalGetVerticesPartitionedWithKeys(48292, vKeys);
		String[] eKeys = new String[1];
        eKeys[0] = "hobby";
        
        // The same key on the larger infobox variant expects 3738 edges, not the 3764 expected for
        // infobox.
        evalGetEdgesPartitionedWithKeys(3738,eKeys);
		
        m_graph.close();	 	
	}

	public final void getPartitionedWithKeysGovtrack() throws Exception
	{
		System.out.println("Testing testGetPartitionedWithKeys over graph "
				+ " govTrack (335,210 vertex, 2,988,308 edges)... ");

		m_graph = generateGraph("govtrack");
		String[] vKeys = new String[1];
        vKeys[0] = "vcard:BDAY";
        // This keyed vertex count, 11147, is far below the 335210 vertices in the plain government
        // dataset scan.
        evalGetVerticesPartitionedWithKeys(11147, vKeys);
		String[] eKeys = new String[1];
        eKeys[0] = "name";
        
        evalGetEdgesPartitionedWithKeys(229779,eKeys);
		
        m_graph.close();
	}	
	
	
	@Test
	public final void testGetPartitionedWithKeys() throws Exception
	{
			switch (getTestCase())
			{
				default:
				case -1: // default means all
					// Set only on the run-all path, before any graph is opened in this test;
					// nothing here resets it, so it stays set for later tests in the same JVM.
					System.setProperty("opg.clearGraph", "true"); 
					getPartitionedWithKeysSocialNet();
					getPartitionedWithKeysConnections();					
					getPartitionedWithKeysPeople();
					getPartitionedWithKeysInfobox();
					getPartitionedWithKeysInfobox96k();					
					break;
				case 1:
					getPartitionedWithKeysSocialNet();
					break;
				case 2:
					getPartitionedWithKeysConnections();
					break;
				case 3:
					getPartitionedWithKeysPeople();
					break;
				case 4:
					getPartitionedWithKeysInfobox();
					break;
				case 5:
					getPartitionedWithKeysInfobox96k();
					break;					
				// Case 6 is the only larger dataset with a keyed helper; 7 to 9 fall to default
				// and run the five smaller datasets without setting the clear-graph property
				// again.
				case 6:
					getPartitionedWithKeysGovtrack();
					break;
			}
	}	
}

/*
 * Writes two vertices and a knows edge with properties to a key-value store graph, commits and
 * shuts down. A second instance opened with the same arguments then reads every value, type and
 * direction back. Because the first instance is shut down first, the reads show what the commit
 * stored.
 */
package oracle.pg.nosql;

import static org.junit.Assert.assertEquals;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import org.junit.Test;

/**
 * A graph in the key-value store (the in-memory stand-in).
 */
public class NoSQLGraphTest
{
  @Test
  public void createsGraphAndReadsItBack() throws Exception
  {
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance("kvstore", "localhost", 5000, "basic");
    Vertex alice = opg.addVertex(1L);
    alice.setProperty("name", "Alice");
    Vertex bob = opg.addVertex(2L);
    bob.setProperty("age", 27);
    Edge e = opg.addEdge(10L, alice, bob, "knows");
    e.setProperty("weight", 0.5);
    opg.commit();
    opg.shutdown();

    OraclePropertyGraph other = OraclePropertyGraph.getInstance("kvstore", "localhost", 5000, "basic");
    assertEquals("Alice", other.getVertex(1L).getProperty("name"));
    assertEquals(Integer.valueOf(27), other.getVertex(2L).getProperty("age"));
    Edge read = other.getEdge(10L);
    assertEquals("knows", read.getLabel());
    assertEquals(Double.valueOf(0.5), read.getProperty("weight"));
    assertEquals(2L, read.getVertex(Direction.IN).getId());
    // The adjacency read gives vertex 2 as vertex 1's out-neighbour over knows.
    assertEquals(2L, other.getVertex(1L).getVertices(Direction.OUT, "knows").iterator().next().getId());
    assertEquals(2, other.countVertices());
    other.shutdown();
  }
}

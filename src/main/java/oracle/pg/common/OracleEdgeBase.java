package oracle.pg.common;

import com.tinkerpop.blueprints.Edge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * When OPG edge interfaces are created they should extend OracleEdgeBase. This
 * interface declares the in/out vertex accessors required by OPG and maps the
 * TinkerPop 3 edge methods onto them.
 */
public interface OracleEdgeBase extends Edge, org.apache.tinkerpop.gremlin.structure.Edge,
    OracleElementBase {

  /**
   * The in vertex is the head of the edge, and getInVertexID gives its id.
   */
  OracleVertexBase getInVertex();

  Object getInVertexID();

  /**
   * The out vertex is the tail of the edge, and getOutVertexID gives its id.
   */
  OracleVertexBase getOutVertex();

  Object getOutVertexID();

  // label(), outVertex() and inVertex() exist in TinkerPop 3 as well; they map onto the Blueprints getters
  @Override
  public default String label() {
    return this.getLabel();
  }

  @Override
  public default Vertex outVertex() {
     return this.getOutVertex();
  }

  @Override
  public default Vertex inVertex() {
     return this.getInVertex();
  }

  // The out vertex comes before the in vertex
  public default Iterator<Vertex> vertices(final Direction direction) {
     List<Vertex> vertices = new ArrayList<Vertex>();
     if (Direction.OUT.equals(direction) || Direction.BOTH.equals(direction))
        vertices.add(this.outVertex());
     if (Direction.IN.equals(direction) || Direction.BOTH.equals(direction))
        vertices.add(this.inVertex());
     return vertices.iterator();
   }

}

/*
 * Represents one graph vertex stored as a salted HBase row whose adjacency columns carry neighbour
 * ids and edge labels. Instances come from getInstance, which consults the graph's vertex cache
 * before creating a new object. Edge, neighbour and degree queries first flush pending updates and
 * commits, then issue a single filtered Get per direction through getAdjacentElementCells. For
 * BOTH, the IN and OUT cell lists are merged so that self-loops or repeated neighbours appear
 * once. Blueprints and TinkerPop 3 entry points share the same code, with mutating calls rejected
 * on a transient graph.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.pg.common.OracleCommonUtils;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleTinkerpop30EdgeIteratorImpl;
import oracle.pg.common.OracleTinkerpop30VertexIteratorImpl;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.OracleVertexQuery;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.BinaryPrefixComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.ValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * Ordering uses the numeric vertex id. Equality and hashing use the id together with the full
 * property state.
 */
public class OracleVertex extends OracleElement
  implements OracleVertexBase,
             Comparable
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleVertex.class);
  /**
   * This flag is read once when the class loads, so it guards the more costly debug string
   * building at a fixed level. Later changes to the log level do not affect it.
   */
  static boolean ms_bDebug  = ms_log.isDebugEnabled();  

  /** an empty vertex object */
  private static OracleVertex ms_emptyVertex = null; 
  /**
   * Defaults to "vertex". label() restores this value whenever the field is found null.
   */
  private String              m_szLabel      = "vertex";

  /**
   * Leaves the graph and id unset. It is used only for the shared empty instance.
   */
  OracleVertex()
  {
    super();
  }

  @Override
  public int compareTo (Object o)
    {
      if (o == null) throw new NullPointerException("Input argument must not be null");      
      OracleVertex v = (OracleVertex) o;
      long lthis = m_lID;
      long lthat = v.getId();
      
     return (lthis<lthat ? -1 : (lthis==lthat ? 0 : 1));
    }

  /**
   * Only stores the graph, id and label. No properties are read and nothing is written to the
   * cache.
   */
  OracleVertex(OraclePropertyGraph opg,
               Long vid,
               String label)
  {
    super();
    m_opg      = opg;
    m_lID      = vid;
    m_szLabel  = label;
  }

  @Override
    public String toString()
  {
    refresh(); // the label of a partial vertex is read with its properties
    StringBuilder sb = new StringBuilder("Vertex ID ").append(m_lID).append(" [")
      .append(m_szLabel == null ? "NULL" : m_szLabel).append("] ").append(getAttributes());
    return sb.toString();
  }
  
  /** vertex instance, taken from the cache if present */
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                       Long vid)
    {
      return getInstance(opg, vid, true);
    }
  
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                       Long vid,
                                       boolean bCreateIfAbsentFromCache)
    {
      return getInstance(opg, vid, bCreateIfAbsentFromCache, false);
    }
    
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                         Long vid,
                                         boolean bCreateIfAbsentFromCache,
                                         boolean bSkipStoreToCache)
  {
    return getInstance(opg, vid, bCreateIfAbsentFromCache, bSkipStoreToCache, null);
  }

  /**
   * A cache hit returns the cached object as is and ignores the label argument. On a miss, a new
   * vertex is created only when bCreateIfAbsentFromCache is set. It is stored in the cache only if
   * a cache exists and bSkipStoreToCache is false; otherwise the result is null.
   */
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                         Long vid,
                                         boolean bCreateIfAbsentFromCache,
                                         boolean bSkipStoreToCache,
                                         String label)
  {
    OracleVertex ov = null;
    VertexCache vc = opg.getVertexCache();
    if (vc != null)
      ov = (OracleVertex) vc.get(vid);
    if (ov != null)
    {
      ms_log.debug("getInstance: fetched one vertex from the cache");
      return ov;
    } else if (bCreateIfAbsentFromCache)
    {
      // The label is only recorded here. Properties are loaded later by refresh or forceRefresh.
      ov = new OracleVertex(opg, vid, label);
      if (vc != null && !bSkipStoreToCache)
      {
        ms_log.debug("getInstance: start a new vertex and put into the cache"); 
        vc.put(ov);
      } else
      {
        ms_log.debug("getInstance: start a new vertex. skip caching");         
      }
    } else
    {
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");
    }    
    
    return ov;
    }
    
  @Override
    public Iterable<Edge> getEdges(Direction direction,
                                   String... labels)
    {    
      return getEdges(direction, null, labels);
    }
    
  public Iterable<Edge> getEdges(Direction direction,
                                 OraclePropertyGraphBase.OptimizationFlag flag,
                                 String... labels)
    {
      ms_log.debug("getEdges: flush updates and commit before executing query");
      // Flushing both buffered updates and HBase commits first lets the Get below see edges added
      // in this session.
      m_opg.flushUpdates();
      m_opg.flushHbaseCommits();        
      return getEdgesNoFlush(direction, flag, labels);
    }
            
  /**
   * Package-private variant for callers that have already flushed. It performs up to two Gets, one
   * per direction, and wraps the resulting cells in a lazy edge iterable.
   */
  Iterable<Edge> getEdgesNoFlush(Direction direction,
                                 OraclePropertyGraphBase.OptimizationFlag flag,
                                 String... labels)
    {
      if (ms_bDebug)
      {
        ms_log.debug("getEdges: for vertex ", getId() + " , start with direction and labels. Direction is " + direction);
        if (labels != null && labels.length > 0)
          for (String szLbl : labels)
            ms_log.debug("getEdges: label used is ", szLbl);
        else
          ms_log.debug("getEdges: no label specified ");
      }
      OracleAdjacentEdgeIterableImpl oeil = null;
      List<Cell> lAdjCells = null;
      try
      {
        if (Direction.OUT.equals(direction))
        {
          ms_log.debug("getEdges: OUT");
          ms_log.debug("getEdges: execute get filtering only OUT cells");
          lAdjCells = getAdjacentElementCells(direction, labels);
        } else if (Direction.IN.equals(direction))
        {
          ms_log.debug("getEdges: execute get filtering only IN cells");          
          lAdjCells = getAdjacentElementCells(direction, labels);
        }
        else if (Direction.BOTH.equals(direction))
        {
          ms_log.debug("getEdges: BOTH");
          ms_log.debug("getEdges: execute get filtering only IN cells");
          // IN is read first, so the merge keeps a self-loop's IN cell and drops its duplicate OUT
          // cell.
          List<Cell> lCellsIn = getAdjacentElementCells(Direction.IN, labels);
          ms_log.debug("getEdges: execute get filtering only OUT cells");          
          List<Cell> lCellsOut = getAdjacentElementCells(Direction.OUT, labels);
          ms_log.debug("getEdges: merge IN and OUT cells");
          lAdjCells = getMergedEdgeList(lCellsIn, lCellsOut);
        }
        oeil = new OracleAdjacentEdgeIterableImpl(m_opg, lAdjCells, flag);      

      } catch (Exception e)
      {        
          Message msg = new Message("ERR_HIT_EXCEPTION",
                                    "getEdges");    
            throw new OraclePropertyGraphException(msg.toString(), e);

      } finally
      {
        ms_log.debug("getEdges: done....");
      }
      return oeil;    
    }

  /** Get cells of adjacent elements for OUT, otherwise for IN
   *
   * @param direction OUT for outgoing cells, any other value for incoming cells
   * @return list of adjacent cells, or null if none found
   */
  protected List<Cell> getAdjacentElementCells(Direction direction,
                                               String... labels)
    throws IOException
    {
      // The row key must be salted exactly as the graph writes it, otherwise the Get finds
      // nothing.
      Get get = new Get(OraclePropertyGraph.saltVertex(Bytes.toBytes(getId())));
      List<Filter> filterArL = new ArrayList<Filter>();
      Filter filter = null;
      if (Direction.OUT.equals(direction))
      {
        ms_log.debug("getAdjacentElementCells: set prefix qualifier filter to O");
        // Matches qualifiers that start with the outgoing-neighbour column prefix.
        filter = new OracleAdjacentElementsFilter(CompareFilter.CompareOp.EQUAL,
                                                  new BinaryPrefixComparator(OraclePropertyGraph.ms_baVerONbrColPreAttr));
      } else
      {
        ms_log.debug("getAdjacentElementCells: set prefix qualifier filter to I");
        filter = new OracleAdjacentElementsFilter(CompareFilter.CompareOp.EQUAL,
                                                  new BinaryPrefixComparator(OraclePropertyGraph.ms_baVerINbrColPreAttr));
      }
      if (labels != null && labels.length > 0)
      {
        filterArL.add(filter);
        ms_log.debug("getAdjacentElementCells: add labels filter");
        List<Filter> filterLbls = new ArrayList<Filter>();
        for (String label : labels)
        {
          byte [] baLabel = null;
          Filter lblFilter = null;
          // A null label is matched against the placeholder OracleEdge.NULL_LBL, the value stored
          // for edges without a label.
          if (label == null)
          {
            baLabel = Bytes.toBytes(OracleEdge.NULL_LBL);
          } else
          {
            baLabel = Bytes.toBytes(label);
          }
          filterLbls.add(new ValueFilter(CompareFilter.CompareOp.EQUAL,
                                                     new BinaryComparator(baLabel)));
          if (ms_bDebug)
            ms_log.debug("getAdjacentElementCells: added filter for label ", label);             
        }
        FilterList filterLblsList = new FilterList(FilterList.Operator.MUST_PASS_ONE, filterLbls);
        filterArL.add(filterLblsList);

        //create new filter list for all labels
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ALL,
                                               filterArL);

        get.setFilter(filterList);
      }
      else
      {
        ms_log.debug("getAdjacentElementCells: no labels detected");
        // With no labels, the direction prefix filter alone is applied.
        get.setFilter(filter);
      }
      
      if (ms_bDebug)
        ms_log.debug("getAdjacentElementCells: execute get operation over VT", " table " + get);    
      Result r = m_opg.getVertexHTable().get(get);
      // Callers must handle a null return as "no neighbours". The merge helpers and getDegree
      // check for it.
      if (r != null && r.listCells() != null)
      {
        ms_log.debug("getAdjacentElementCells: get list of cells from result");
        List<Cell> lCells = r.listCells();        
        return(lCells);
      } else
      {
        ms_log.debug("getAdjacentElementCells: no adjacent cells found, return null");
        return(null);
      }
        

    }

  @Override
    public Iterable<Vertex> getVertices(Direction direction,
                                        String ... labels)
    {        

      return getVertices(direction, null, labels);
    }

  public Iterable<Vertex> getVertices(Direction direction,
                                      OraclePropertyGraphBase.OptimizationFlag flag,
                                      String... labels)
    {        
      if (ms_bDebug)
      {
        ms_log.debug("getVertices: for vertex ", getId() + " , start with direction and labels. Direction is " + direction);
        if (labels != null && labels.length > 0)
          for (String szLbl : labels)
            ms_log.debug("getVertices: label used is ", szLbl);
        else
          ms_log.debug("getVertices: no label specified ");
      }
      ms_log.debug("getVertices: flush updates and commit before executing query");
      m_opg.flushUpdates();
      m_opg.flushHbaseCommits();        
      
      OracleAdjacentVertexIterableImpl ovii = null;
      List<Cell> lAdjCells = null;
      try
      {
        if (direction.equals(Direction.OUT))
        {      
          ms_log.debug("getVertices: execute get filtering only OUT cells");
          List<Cell> lCellsOut = getAdjacentElementCells(direction, labels);
          ms_log.debug("getVertices: get unique list of OUT cells from result");
          lAdjCells = getUniqueVerticesList(lCellsOut);
        } else if (direction.equals(Direction.IN))
        {
          ms_log.debug("getVertices: execute get filtering only IN cells");
          List<Cell> lCellsIn = getAdjacentElementCells(direction, labels);
          ms_log.debug("getVertices: get unique list of IN cells from result");          
          lAdjCells = getUniqueVerticesList(lCellsIn);
        }
        else
        {
          //execute get with filter BOTH
          ms_log.debug("getVertices: BOTH");        
          ms_log.debug("getVertices: execute get filtering only IN cells");

          List<Cell> lCellsIn = getAdjacentElementCells(Direction.IN, labels);
          ms_log.debug("getVertices: execute get filtering only OUT cells");                  
          List<Cell> lCellsOut = getAdjacentElementCells(Direction.OUT, labels);
          ms_log.debug("getVertices: merge IN and OUT cells");        
          lAdjCells = getMergedVerticesList(lCellsIn, lCellsOut);
        }
        ovii = new OracleAdjacentVertexIterableImpl(m_opg, lAdjCells, flag);

      } catch (Exception e)
      {
        Message msg = new Message("ERR_HIT_EXCEPTION",
                                  "getVertices");    
        throw new OraclePropertyGraphException(msg.toString(), e);
      } finally
      {
        ms_log.debug("getVertices: done .................... ");
      }
      return ovii;
    }

  @Override
    public long getDegree(Direction direction,
                          String... labels)
    {                    
      if (ms_bDebug)
      {
        ms_log.debug("getDegree: for vertex ", getId() + " , start with direction and labels. Direction is " + direction);
        if (labels != null && labels.length > 0)
          for (String szLbl : labels)
            ms_log.debug("getDegree: label used is ", szLbl);
        else
          ms_log.debug("getDegree: no label specified ");
      }            
      ms_log.debug("getDegree: flush updates and commit before executing query");
      m_opg.flushUpdates();
      m_opg.flushHbaseCommits();        
    
      List<Cell> lAdjCells = null;
      try
      {
        if (direction.equals(Direction.OUT))
        {      
          ms_log.debug("getDegree: execute get filtering only OUT cells");                    
          lAdjCells = getAdjacentElementCells(direction, labels);
        } else if (direction.equals(Direction.IN))
        {
          ms_log.debug("getDegree: execute get filtering only IN cells");                              
          lAdjCells = getAdjacentElementCells(direction, labels);
        }
        else
        {
          //execute get with filter BOTH
          ms_log.debug("getDegree: BOTH");
          ms_log.debug("getDegree: execute get filtering only IN cells");                              
          List<Cell> lCellsIn = getAdjacentElementCells(Direction.IN, labels);
          ms_log.debug("getDegree: execute get filtering only OUT cells");                              
          List<Cell> lCellsOut = getAdjacentElementCells(Direction.OUT, labels);
          ms_log.debug("getDegree: merge IN and OUT cells");
          lAdjCells = getMergedEdgeList(lCellsIn, lCellsOut);          
        }
        // A null list means the Get returned nothing, which is reported as degree 0.
        if (lAdjCells != null)
          return(lAdjCells.size());
        else
        {
          ms_log.debug("getDegree: no elements found, return 0");                  
          return(0);
        }
      } catch (Exception e)
      {
        Message msg = new Message("ERR_HIT_EXCEPTION",
                                  "getDegree");    
        throw new OraclePropertyGraphException(msg.toString(), e);
      } finally
      {
        ms_log.debug("getDegree: done .................... ");        
      }
    }

  /**
   * Returns IN cells followed by OUT cells, skipping OUT cells whose neighbour id equals this
   * vertex's own id. When only one side is non-empty, that list object itself is returned without
   * copying. When both are null or empty, a fresh empty list is returned.
   */
  private List<Cell> getMergedEdgeList(List<Cell> lCellsIn,
                                       List<Cell> lCellsOut)
  {
    List<Cell> lCellsBoth = null;
    if (lCellsIn != null && lCellsOut != null)
    {
      ms_log.debug("getMergedList: iterare over IN/OUT cell list and merge");      
      lCellsBoth = new ArrayList<Cell>(lCellsIn.size()+lCellsOut.size());

      //copy all IN cells
      for (int idx = 0; idx < lCellsIn.size(); idx++)
      {
        lCellsBoth.add(lCellsIn.get(idx));
      }

      //skip OUT cells of self-loops, which are already in the IN list
      for (int idx = 0; idx < lCellsOut.size(); idx++)
      {
        // The qualifier holds a one-byte direction prefix followed by the 8-byte neighbour id. The
        // row holds the salt followed by this vertex's 8-byte id.
        byte [] baKey = CellUtil.cloneQualifier(lCellsOut.get(idx));
        byte [] baRow = CellUtil.cloneRow(lCellsOut.get(idx));
        boolean bLoop = true;
        for (int iPos = 0; iPos < Bytes.SIZEOF_LONG; iPos++)
        {
          // Compares qualifier bytes 1..8 with row bytes salt..salt+7. All eight bytes must match
          // for a self-loop; with a salt of 2, for example, qualifier byte 1 is compared with row
          // byte 2.
          if (baKey[Bytes.SIZEOF_BYTE+iPos] != baRow[iPos+OraclePropertyGraph.getSaltSize()])
          {
            bLoop = false;
            break;
          }
        }
        if (!bLoop)
        {
          lCellsBoth.add(lCellsOut.get(idx));
        } else
        {
          ms_log.debug("getMergedEdgesList: skip loop");
        }
      }
    } else if (lCellsIn != null && lCellsIn.size() > 0)
    {
      if (ms_bDebug)
        ms_log.debug("getMergedEdgesList: IN cell list null or empty, copy ",
                     "elements of OUT cell list only");      
      lCellsBoth = lCellsIn;
    } else if (lCellsOut != null && lCellsOut.size() > 0)
    {
      if (ms_bDebug)
        ms_log.debug("getMergedEdgesList: IN cell list null or empty, copy ",
                     "elements of OUT cell list only");      
      lCellsBoth = lCellsOut;
    } else
    {
      if (ms_bDebug)
        ms_log.debug("getMergedEdgesList: IN and OUT cell list null or empty,",
                     " return empty");      
      lCellsBoth = new ArrayList<Cell>();
    }
    return(lCellsBoth);
  }

  /**
   * Unions IN and OUT neighbours by neighbour id, keeping the first cell seen for each id and
   * visiting IN before OUT. For example, IN ids 3,5,3 and OUT ids 5,8 produce the cells for 3, 5
   * and 8.
   */
  private List<Cell> getMergedVerticesList(List<Cell> lCellsIn,
                                           List<Cell> lCellsOut)
  {
    int idxIn = 0; 
    int idxOut = 0; 
    List<Cell> lMerged = new ArrayList<Cell>();

    if (lCellsIn != null && lCellsIn.size() > 0 &&
        lCellsOut != null && lCellsOut.size() > 0)
    {
      Set<Long> lExistingIds = new HashSet<Long>();
      
      lMerged = new ArrayList<Cell>(lCellsIn.size()+ lCellsOut.size());
      ms_log.debug("getMergedVerticesList: iterare over IN cell list and merge");      
      for (; idxIn < lCellsIn.size(); idxIn++)
      {
        // Reads the neighbour id as a long starting after the one-byte direction prefix.
        long svid = Bytes.toLong(CellUtil.cloneQualifier(lCellsIn.get(idxIn)), 1);
        if (! lExistingIds.contains(svid))
        {
          lMerged.add(lCellsIn.get(idxIn));
          lExistingIds.add(svid);                  
        }        
      }

      for (; idxOut < lCellsOut.size(); idxOut++)
      {
        long dvid = Bytes.toLong(CellUtil.cloneQualifier(lCellsOut.get(idxOut)), 1);;        
        if (! lExistingIds.contains(dvid))
        {
          lMerged.add(lCellsOut.get(idxOut));
          lExistingIds.add(dvid);
        }
      }
    } else if (lCellsIn != null && lCellsIn.size() > 0)
    {
      if (ms_bDebug)
        ms_log.debug("getMergedVerticesList: OUT cell list null or empty, copy ",
                     "elements of IN cell list only");      
      
      // With only one side present, the same id-based deduplication is applied through
      // getUniqueVerticesList.
      lMerged = getUniqueVerticesList(lCellsIn);
    } else if (lCellsOut != null && lCellsOut.size() > 0)
    {
      if (ms_bDebug)
        ms_log.debug("getMergedVerticesList: IN cell list null or empty, copy ",
                     "elements of OUT cell list only");                  
      lMerged = getUniqueVerticesList(lCellsOut);      
    } else
    {
      if (ms_bDebug)
        ms_log.debug("getMergedVerticesList: IN and OUT cell list null or empty,",
                     " return empty");                  
      lMerged =  new ArrayList<Cell>();
    }
    return(lMerged);
  }

  /**
   * Keeps the first cell for each neighbour id in input order and returns null for a null input.
   * For example, ids 7,9,7 keep the first 7 and the 9.
   */
  private List<Cell> getUniqueVerticesList(List<Cell> lCells)
  {
    if (lCells == null)
    {
      ms_log.debug("getUniqueList: list is empty or null, do nothing");      
      return(null);
    }      

    List<Cell> lUniq = new ArrayList<Cell>();
  
    Set<Long> existingIds = new HashSet<Long>();
    for (int idx = 0; idx < lCells.size(); idx++)
    {
      // The first cell is always kept, since the id set is still empty at that point.
      if (idx == 0)
      {
        lUniq.add(lCells.get(idx));
        // Uses offset 1 and length 8, the same id position used by the merge helpers.
        existingIds.add(Bytes.toLong(CellUtil.cloneQualifier(lCells.get(idx)),1, Bytes.SIZEOF_LONG));
      }
      else
      {
        long id = Bytes.toLong(CellUtil.cloneQualifier(lCells.get(idx)),1, Bytes.SIZEOF_LONG);
        if (existingIds.contains(id))
        {
          if (ms_bDebug)
            ms_log.debug("getUniqueVerticesList: existing vertex, skip");

        }
        else
        {
            lUniq.add(lCells.get(idx));
            existingIds.add(id);        
        }
      }
    }

    return lUniq;
  }
  
  @Override
  public VertexQuery query()
  {
    ms_log.debug("query: start TODO");
    return new OracleVertexQuery(this);
  }


  @Override
    public void remove()
  {
    ms_log.debug("remove: start");
    // Transient graph instances reject every mutation before anything is changed.
    if (m_opg.isTransientPropertyGraphInstance())
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");    
    m_opg.removeVertex(this);
    cleanup();
  }

  @Override
    public Edge addEdge(String label,
                        Vertex inVertex)
  {
    ms_log.debug("addEdge: start");
    if (m_opg.isTransientPropertyGraphInstance())
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");    
    Edge e = m_opg.addEdge(null, this, inVertex, label);
    ms_log.debug("addEdge: done");
    return e;
  }

  @Override
    public void forceRefresh() throws Exception
  {
    m_opg.readVertexFromDB(m_lID, this, true);
  }
  
  /** return an empty vertex instance */
  public static OracleVertex getEmptyInstance()
  {
    if (ms_emptyVertex == null)
    {
      ms_emptyVertex = new OracleVertex();
      ms_emptyVertex.setCreatedWithOptFlag(true);
    }
    return ms_emptyVertex;
  }

  @Override
  public boolean equals (Object o)
  {
    ms_log.debug("equals: starts");
    if (o == null)
    {
      ms_log.debug("equals: object to compare is null, return false");            
      return(false);
    }
    if (this == o)
    {
      ms_log.debug("equals: object is the same, return true");      
      return(true);        
    }
    if (this.getClass() != o.getClass())
    {
      if (ms_bDebug)
        ms_log.debug("equals: object class are different, o class is ",
                     o.getClass().getName());            
      return(false);
    }
    //refresh this object
    if (ms_bDebug)
      ms_log.debug("equals: refresh this object, to get most updated state");    
    refresh();
    if (ms_bDebug)
      ms_log.debug("equals: refresh object to compare, to get most updated state");    
    OracleVertex ov = (OracleVertex) o;
    ov.refresh();

    //check vertex ids are the same
    if (!(getId().equals(ov.getId())))
    {
      if (ms_bDebug)
        ms_log.debug("equals: ids are different, return false");    
      return(false);
    }

    Set<String> setKeys = getPropertyKeys();
    Set<String> setKeys2 = ov.getPropertyKeys();
    // Comparing key counts before values catches a key present only on the other vertex, since the
    // loop below walks only this vertex's keys.
    if (setKeys.size() != setKeys2.size())
    {
      if (ms_bDebug)
        ms_log.debug("equals: different key sets, return false");            
      return(false);
    }

    String szKey;
    Object obj;
    Object obj1;
    for (Iterator<String> keys = setKeys.iterator(); keys.hasNext(); )
    {
      szKey = keys.next();
      obj = getProperty(szKey);
      obj1 = ov.getProperty(szKey);
      if (obj == null && obj1 != null)
      {
        if (ms_bDebug)                
          ms_log.debug("equals: value exists for key " + szKey + "in the object",
                       " to compare but not in this one ");
        return(false);
      } else if (obj1 == null)
      {
        if (ms_bDebug)                
          ms_log.debug("equals: value exists for key " + szKey + "in this object",
                       " but not in object to compare ");
        if (obj != null)
          return(false);
        continue;
      }
      if (!obj.equals(obj1))
      {
        if (ms_bDebug)                      
        ms_log.debug("equals: different values for key " + szKey + ", this object: " + obj, ", other vertex: " + obj1);  
        // For strings, numbers, dates, booleans and characters, equals is authoritative, so a
        // mismatch ends the comparison. For example, age 30 against age 31 returns false.
        if (obj instanceof String || obj instanceof Integer ||
            obj instanceof Long || obj instanceof Double || obj instanceof Float
            || obj instanceof Date || obj instanceof Boolean
            || obj instanceof Byte || obj instanceof Short
            || obj instanceof Character)
        {
          //things donot match, just return false
          if (ms_bDebug)
            ms_log.debug("equals: primitive types return false");            
          return(false);
        } else if (obj instanceof Serializable && obj1 instanceof Serializable)
        {
          ms_log.debug("equals: parse serializable objects and compare");
          try
          {
            String str1 = OraclePropertyGraph.serializableToStr((Serializable) obj);
            String str2 = OraclePropertyGraph.serializableToStr((Serializable) obj1);      
            if (ms_bDebug)
              ms_log.debug("equals: str1: ", str1 + ", str2: " + str2);
            if (!
                (str1 != null && str2 != null && str1.equals(str2) == true)
                )
            {
              return(false);
            }
          } catch (Exception e)
          {
            if (ms_bDebug)                      
              ms_log.debug("equals: exception found when trying to parse serializable ", e);
            return(false);
          }
        } else
        {
          if (ms_bDebug)                                
            ms_log.debug("equals: different values even in serializable");
          return(false);        
        }
      }
    }

    ms_log.debug("equals: true");            
    return(true);
  }

  @Override
  public int hashCode()
  {
    ms_log.debug("hashCode: start");
    // Mixes the id, the key count, and each key with its value.
    int hc = getId().hashCode();

    Set<String> setKeys = getPropertyKeys();
    hc = OracleCommonUtils.revolve(hc,setKeys.size());

    String szKey;
    Object obj;
    for (Iterator<String> keys = setKeys.iterator(); keys.hasNext(); )
    {
      szKey = keys.next();
      hc = OracleCommonUtils.revolve(hc,szKey.hashCode());
      obj = getProperty(szKey);
      hc = OracleCommonUtils.revolveValue(hc,obj);      
    }

    return(hc);
  }

  @Override
  public void setPropertyGraph(OraclePropertyGraphBase opg)
  {
    m_opg = (OraclePropertyGraph) opg;  
  }

  @Override
  public <V> OracleVertexProperty<V> property(String key)
  {
    return new OracleVertexProperty<V>(this, key, (V) getProperty(key));
  }

  @Override
  public OracleVertexProperty property(String key, Object value)
  {
    setProperty(key, value);    
    return new OracleVertexProperty<>(this, key, value);
  }

  /**
   * With no keys, or an empty array, every current property key is used. Each requested key yields
   * one wrapper, even when its value is null.
   */
  public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys)
  {
    List<VertexProperty<V>> properties = new ArrayList<VertexProperty<V>>();
    
    if ((propertyKeys == null) || (propertyKeys.length <= 0))
    {
      Set<String> keys = getPropertyKeys();
      propertyKeys = new String[keys.size()];
      propertyKeys = (String[])(String[])keys.toArray(propertyKeys);
    }
    for (String key : propertyKeys) {
      properties.add(property(key));
    }
    return properties.iterator();
  }

  /**
   * TinkerPop 3 form. It validates the graph mode, the target vertex, the label and the key/value
   * pairs before creating anything.
   */
  public org.apache.tinkerpop.gremlin.structure.Edge addEdge(String label,
                                                             org.apache.tinkerpop.gremlin.structure.Vertex inVertex,
                                                             Object... keyValues)
  {
    ms_log.debug("addEdge: start");
    if (m_opg.isTransientPropertyGraphInstance())
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");    
    if (null == inVertex) {
      throw new IllegalArgumentException("Destination vertex cannot be null");
    }
    if (!(inVertex instanceof OracleVertex))
      throw new OraclePropertyGraphException("Cannot add vertex as it is not an instance of OracleVertex");
    ElementHelper.validateLabel(label);
    ElementHelper.legalPropertyKeyValueArray(keyValues);

    // An id supplied among keyValues becomes the edge id; otherwise null is passed to the graph.
    Object idValue = ElementHelper.getIdValue(keyValues).orElse(null);
    OracleVertexBase oInVertex = (OracleVertexBase) inVertex;
    OracleEdge e = (OracleEdge) m_opg.addEdge(idValue, this, oInVertex, label);
    ms_log.debug("addEdge: append properties");
    // Properties are attached only after the edge exists, on the new OracleEdge.
    ElementHelper.attachProperties(e, keyValues);
    ms_log.debug("addEdge: done");
    return e;

  }

  @Override
  public Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices(org.apache.tinkerpop.gremlin.structure.Direction direction,
                                                                         String... edgeLabels)
  {
      Direction directionTinker23 = OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(direction);
      Iterator< Vertex > vertices = getVertices(directionTinker23, edgeLabels).iterator();
      return new OracleTinkerpop30VertexIteratorImpl(vertices);
  }

  @Override
  public Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edges(org.apache.tinkerpop.gremlin.structure.Direction direction,
                                                                     String... edgeLabels)
  {
    Direction directionTinker23 = OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(direction);
    Iterator< Edge > edges = getEdges(directionTinker23, edgeLabels).iterator();
    return new OracleTinkerpop30EdgeIteratorImpl(edges);
  }

  @Override
  public String label()
  {
    refresh();
    if (m_szLabel == null)
    {
      ms_log.debug("label: label cannot be null, use default");      
      m_szLabel = "vertex";
    }
    return m_szLabel;
  }

  @Override
  public void setLabel(String szLbl)
  {
    setLabel(szLbl, false, false);    
  }

  @Override
  public void setLabel(String szLbl,
                       boolean skipQueue,
                       boolean skipLucene)
  {
    if (m_opg.isTransientPropertyGraphInstance())
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");    

    if (szLbl == null && m_szLabel == null)
    {
      ms_log.debug("setLabel: both labels are equal to NULL, do nothing");
      return;
    } else if (szLbl != null && m_szLabel != null && szLbl.equals(m_szLabel))
    {
      ms_log.debug("setLabel: both labels are not null, but the same, do nothing");
      return;
    }

    ms_log.debug("setLabel: label changed, check update and add to queue");
    // The field is assigned before the queue decision, so even with skipQueue the new label is
    // visible through this object.
    m_szLabel = szLbl;    

    //
    // Vertex label changed; unless skipQueue is set, add it to the queue
    // of updated elements, with or without index updates.
    //
    if (skipQueue)
    {
      if (ms_bDebug)      
        ms_log.debug("setLabel: skipQueue set to true, do nothing");
      return;
    }
    if (skipLucene)
    {
      if (ms_bDebug)      
        ms_log.debug("setLabel: skipLucene set to true, call addUpdatedElement");        
      m_opg.addUpdatedElement(this);
    } else
    {
      if (ms_bDebug)      
        ms_log.debug("setLabel: skipLucene set to false, call addUpdatedElementWithIndices");              
      m_opg.addUpdatedElementWithIndices(this);
    }
  }

}

package oracle.pg.rdbms.pgql;

import oracle.pg.rdbms.OraclePropertyGraph;

/**
 * Per-query settings for PGQL-to-SQL generation; table names are fixed at creation, while the
 * switches stay public and mutable for callers to set.
 */
public class QueryContext
{
  // final information for a single query
  public  final String pgName;    // PG name for the query
  public  final String gtTab;     // the skeleton table of the PG
  public  final String vtTab;     // the name of the vertex table
  public  final String geTab;     // the name of the edge table
  public  final OraclePropertyGraph opg;
  
  // switches
  public  boolean useGtTab;       // should the skeleton table be used
  public  boolean useIso;         // include isolated nodes
  public  boolean useRW;          // use ROWIDs (when applicable)
  public  boolean useDistRW;      // use distinct ROWIDs
  public  boolean allEdgeHash;    // Use hash for joins on edge table
  public  boolean allEdgeNL;      // Use NL for join on edge table
  public  boolean allVertexHash;  // Use hash for joins on vertex table
  public  boolean allVertexNL;    // Use NL for join on vertex table
  public  int     maxPathLen;     // max path length - only for cast on PATH
  public  boolean edgeSetPartial; // can source/dest of edge be specified to any degree
  
  // used for generation
  private int     qbIdCntr;       // to generate unique qb ids

  /**
   * Reads every table name from opg once, so a null opg throws NullPointerException. All switches
   * start false and maxPathLen starts at 0.
   */
  private QueryContext(OraclePropertyGraph opg)
  {
    this.opg = opg;
    this.pgName = opg.getGraphName();
    this.geTab = opg.getEdgeTabName();
    this.gtTab = opg.getSkeletonTabName();
    this.vtTab = opg.getVertexTabName();
    
    useGtTab = false;
    useIso = false;
    useRW = false;
    useDistRW = false;
    allEdgeHash = false;
    allEdgeNL = false;
    allVertexHash = false;
    allVertexNL = false;
    maxPathLen = 0;
    edgeSetPartial = false;
        
    // Starts at -1 so the first getNextQbId call returns 0.
    qbIdCntr=-1;
  }
  
  public static QueryContext getQueryContext(OraclePropertyGraph opg)
  {
    return(new QueryContext(opg));
  }
  
  
  @Override
  public String toString()
  {
   StringBuffer s = new StringBuffer("");
   s.append("        pgName=[" + this.pgName + "]\n");
   s.append("         geTab=[" + this.geTab + "]\n");   
   s.append("         gtTab=[" + this.gtTab + "]\n");
   s.append("         vtTab=[" + this.vtTab + "]\n");
   s.append("           opg=[" + this.opg + "]\n");
   s.append("      useGtTab=[" + this.useGtTab + "]\n");
   s.append("        useIso=[" + this.useIso + "]\n");
   s.append("         useRW=[" + this.useRW + "]\n");
   s.append("     useDistRW=[" + this.useDistRW + "]\n");
   s.append("   allEdgeHash=[" + this.allEdgeHash + "]\n");
   s.append(" allVertexHash=[" + this.allVertexHash + "]\n");
   s.append("     allEdgeNL=[" + this.allEdgeNL + "]\n");
   s.append("   allVertexNL=[" + this.allVertexNL + "]\n");   
   s.append("    maxPathLen=[" + this.maxPathLen + "]\n");
   s.append("edgeSetPartial=[" + this.edgeSetPartial + "]\n");
   s.append("      qbIdCntr=[" + this.qbIdCntr + "]\n");
   
   return(s.toString());
  }
  
  /**
   * Ids rise by one per call, 0, 1, 2 and so on, and stay unique only within this context. Not
   * synchronized, so one context must not be shared across threads.
   */
  public int getNextQbId()
  {
    this.qbIdCntr++;
    return(this.qbIdCntr);
  }
  

}

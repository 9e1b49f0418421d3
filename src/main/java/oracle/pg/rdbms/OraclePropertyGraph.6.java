package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;
import java.util.Set;

import oracle.jdbc.OracleCallableStatement;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;

public class OraclePropertyGraph extends OraclePropertyGraphBase
    implements OraclePropertyGraphAnalytics, OracleChangeTracker {

    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
    static boolean ms_bDebug = false;

    private  Oracle m_oracle;

    private  CallableStatement          m_csGetInternalID      = null;
    private  OracleCallableStatement    m_csAddVertex          = null;
    private  OracleCallableStatement    m_csAddVertex2         = null;
    private  OracleCallableStatement    m_csAddVertex3         = null;
    private  String                     m_szTimeToCharSqlFormat;

    public void setTimeToCharSqlFormatString(String format) {
        m_szTimeToCharSqlFormat = format;
    }

    public String getTimeToCharSqlFormatString() {
        return m_szTimeToCharSqlFormat;
    }

    /**
     * Writes one vertex and all its properties, and brings the automatic vertex index in line with
     * the keys deleted and added since the vertex was last written. Every statement binds the same
     * first six parameters: vid, label, number format, time format, VTS and VTE. Each property
     * then takes five more slots, starting at 7.
     */
    private void addVertexInternal(OracleVertex v, boolean updateIndices)
        throws SQLException, IOException {

        if (ms_log.isDebugEnabled())
            ms_log.debug("addVertexInternal: start with Vertex ", v.getId());

        Set<String> setDelKeys = v.getDeletedKeys();

        // Index upkeep happens only when the caller asks, the vertex auto indexer is on and
        // present, and it is not an OracleTextAutoIndex. Otherwise the key sets below are ignored.
        updateIndices = updateIndices
            && getOracleIndexManager().isVertexAutoIndexerEnabled() &&
            getOracleIndexManager().getVertexAutoIndexer() != null &&
            !(getOracleIndexManager().getVertexAutoIndexer() instanceof OracleTextAutoIndex);

        // Deleted keys are dropped from the indices before added keys are put. A key that was both
        // removed and re-added therefore ends up indexed with its current value.
        if (updateIndices &&
            setDelKeys != null &&
            setDelKeys.size() > 0) {
            Iterator<String> it           = setDelKeys.iterator();
            String           szKey;
            for (int idx = 0; idx < setDelKeys.size(); idx++) {
                szKey = it.next();
                ms_log.debug("addVertexInternal: remove K/V property from element in automatic indices");

                getOracleIndexManager().removePropertyFromIndices(szKey, v);
            }
        }

        Set<String> setAddedKeys = v.getAddedKeys();

        if (updateIndices &&
            setAddedKeys != null &&
            setAddedKeys.size() > 0) {
            Iterator<String> it           = setAddedKeys.iterator();
            String           szKey;
            Object           objVal;
            for (int idx = 0; idx < setAddedKeys.size(); idx++) {
                szKey = it.next();
                objVal = v.getProperty(szKey);
                // An added key reaches the auto indexer only when it is an indexed vertex key.
                if (getOracleIndexManager().containsIndexedKey(szKey, Vertex.class) &&
                    getOracleIndexManager().getVertexAutoIndexer() != null) {
                    getOracleIndexManager().getVertexAutoIndexer().put(szKey,
                                                                         objVal,
                                                                         v);
                }
            }
        }

        Set<String>             setKeys = v.getPropertyKeys();
        OracleCallableStatement cs      = null;

        // The statement is picked by the number of properties. 0 and 1 share m_csAddVertex, 2 uses
        // m_csAddVertex2, 3 uses m_csAddVertex3, and more than 3 builds a block for this call.
        if (setKeys == null || setKeys.size() == 0) {
            ms_log.debug("addVertexInternal: add an empty Vertex");
            cs = m_csAddVertex;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            // Form of use 2 binds the label in the national character set. The anonymous block
            // below declares the label as nvarchar2.
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());
            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            // A vertex with no properties still binds the property slots, with a null key and
            // value, so the 1-property statement can be reused.
            setStmtArgumentForDml(7, cs, null, null);

            cs.execute();
        }
        else if (setKeys.size() == 1) {
            ms_log.debug("addVertexInternal: add a Vertex with 1 K/V");
            cs = m_csAddVertex;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());

            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            String szKey1 = (String)setKeys.iterator().next();
            Object objVa1 = v.getProperty(szKey1);

            setStmtArgumentForDml(7, cs, szKey1, objVa1);

            if (ms_bDebug)
                ms_log.debug("addVertexInternal: execute statement ", m_csAddVertex);

            cs.execute();
        }
        else if (setKeys.size() == 2) {
            ms_log.debug("addVertexInternal: add a Vertex with 2 K/V");
            cs = m_csAddVertex2;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());

            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            Iterator<String> it     = setKeys.iterator();
            String           szKey1 = it.next();
            Object           objVa1 = v.getProperty(szKey1);

            setStmtArgumentForDml(7, cs, szKey1, objVa1);

            String szKey2 = it.next();
            Object objVa2 = v.getProperty(szKey2);

            // The second property starts five slots after the first, at 7 + 5 = 12. The third
            // starts at 17.
            setStmtArgumentForDml(12, cs, szKey2, objVa2);

            cs.execute();
        }
        else if (setKeys.size() == 3) {
            ms_log.debug("addVertexInternal: add a Vertex with 3 K/V");
            cs = m_csAddVertex3;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());

            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            Iterator<String> it     = setKeys.iterator();
            String           szKey1 = it.next();
            Object           objVa1 = v.getProperty(szKey1);

            setStmtArgumentForDml(7, cs, szKey1, objVa1);

            String szKey2 = it.next();
            Object objVa2 = v.getProperty(szKey2);

            setStmtArgumentForDml(12, cs, szKey2, objVa2);

            String szKey3 = it.next();
            Object objVa3 = v.getProperty(szKey3);

            setStmtArgumentForDml(17, cs, szKey3, objVa3);

            cs.execute();
        }
        else {
            // With more than three keys, the bind count depends on the key count, so a PL/SQL
            // block is generated and prepared for each call. It is closed in the finally below.
            ms_log.debug("addVertexInternal: add a Vertex with 3+ K/V",
                                 Integer.toString(setKeys.size()));

            int    offset;
            String szKey;
            Object objVal;

            // In the block, :3 goes to nf and :4 to df. nf formats numeric types 2, 3, 4, 7, 8 and
            // 9 through to_char. df formats type 5 timestamps. Every other type stores v as given.
            StringBuilder sb =
                new StringBuilder().
                    append("\n declare s number; vl nvarchar2(3100); df varchar2(3100); nf varchar2(3100); ").
                    append("\n         vts date; vte date; t number; vn number; ").
                    append(" \n         k nvarchar2(3100); vt timestamp(6) with time zone; ").
                    append(" \n         v nvarchar2(15000); vs nvarchar2(15000); ").
                    append("\n begin ").
                    append("\n   s := :1; ").
                    append("\n   vl := :2; ").
                    append("\n   nf  := :3; ").
                    append("\n   df  := :4; ").
                    append("\n   vts := :5; ").
                    append("\n   vte := :6; ").
                    append("\n   begin ").
                    append("\n     delete from ").append(getVertexTabName()).
                    append(" where vid = s;");

            offset = 7; // offset counter for k1/t1/v1/vn1/vt1, k2/t2/v2/vn2/vt2, ...
            for (int idx = 0; idx < setKeys.size(); idx++) {
                // Each key adds a nested block that inserts one row. A null key is stored as a
                // single space by nvl, and any insert error is raised again.
                sb.append("\n begin ").
                    append("\n   k := :").append(offset++).append("; ").
                    append("\n   t  := :").append(offset++).append("; ").
                    append("\n   v  := :").append(offset++).append("; ").
                    append("\n   vn := :").append(offset++).append("; ").
                    append("\n   vt := :").append(offset++).append("; ").
                    append("\n   case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); ").
                    append("\n        when t in (5) then vs:= to_char(vt, df); ").
                    append("\n        else vs:= v;").
                    append("\n   end case; ").
                    append("\n   insert into ").append(getVertexTabName()).
                    append("\n     (vid, vl, k, t, v, vn, vt, vts, vte) ").
                    append("\n     values(s, vl, nvl(k, ' '), t, vs,").
                    append("\n            vn, vt, vts, vte); ").
                    append("\n   exception ").
                    append("\n     when others then -- need to detect unique key violation ").
                    append("\n       raise; ").
                    append("\n   end;");
            }

            sb.append("\n   end;").
                append("\n end;");

            if (ms_log.isDebugEnabled())
                ms_log.debug("addVertexInternal: 3+ KV statement ", sb.toString());

            cs = null;
            try {
                cs =
                        (OracleCallableStatement)m_oracle.getConnection().prepareCall(sb.toString());
                cs.setLong(1, v.getId());
                cs.setString(2, v.label());
                cs.setFormOfUse(2, (short) 2);
                cs.setString(3, getNumberToCharSqlFormatString());
                cs.setString(4, getTimeToCharSqlFormatString());
                cs.setDate(5, getVTS());
                cs.setDate(6, getVTE());

                // The bind loop must walk the keys in the same slot order the block was built
                // with. Four keys use slots 7..26, and the last key takes 22..26.
                offset = 7;
                Iterator<String> it = setKeys.iterator();
                for (int idx = 0; idx < setKeys.size(); idx++) {
                    szKey = it.next();
                    objVal = v.getProperty(szKey);

                    setStmtArgumentForDml(offset, cs, szKey, objVal);
                    // Slots offset+0 (k) and offset+2 (v) are nvarchar2 in the block, so they are
                    // bound in the national character set.
                    cs.setFormOfUse(offset + 0, (short) 2);
                    cs.setFormOfUse(offset + 2, (short) 2);
                    offset += 5;
                }

                cs.execute();
            }
            finally {
                // Any error from close is dropped, so an exception from execute is the one that
                // propagates.
                try {
                    if (cs != null)
                        cs.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    public OracleVertex readVertexFromDB(Long lVID) throws IOException {
        return readVertexFromDB(lVID,(OracleVertex) null,true);
    }

    /**
     * Each row of the vertex table holds one property of the vertex. The vertex object is created
     * or taken over only when the first row arrives, so an unknown vid returns null and leaves
     * vertexToBeUpdated unchanged.
     */
    OracleVertex readVertexFromDB(Long lVID, OracleVertex vertexToBeUpdated, boolean skipLucene) throws IOException {
    if (lVID == null)
        return null;
    if (ms_log.isDebugEnabled())
      ms_log.debug("readVertexFromDB: for vid ", lVID);

    ResultSet rs = null;
    Statement stmt = null;
    OracleVertex ov = null;
    boolean bTmpPartial = false;
    if (vertexToBeUpdated != null)
      bTmpPartial = vertexToBeUpdated.isPartial();
    try {
      rs = getOracle().executeQueryWithArg("select vl,k,t,v,vn," + processVT("vt") +
                                           ",vts,vte from " +
                                           getVertexTabName() +
                                           " where VID=? ",
                                           lVID.toString());
      stmt = rs.getStatement();
      int iCount = 0;

      String szLabel = null;
      String szKey = null;
      Object val = null;
      while (rs.next()) {
        iCount++;
        if (ov == null) {
          if (vertexToBeUpdated == null) {
            ov = OracleVertex.getInstance(this, lVID);
          } else {
            ov = vertexToBeUpdated;
          }
          ov.setPartial(false);
        }
        szLabel = rs.getString(1);
        boolean skipQueue = true;
        if (szLabel != null) {
          if (ms_bDebug)
            ms_log.debug("readVertexFromDB: read label from db, use now ",
                         szLabel);
          // The label is repeated on every row and is set again on each one.
          ov.setLabel(szLabel, skipQueue, skipLucene);
        }
        szKey = rs.getString(2);
        val = readObjFromResultSet(rs, 3, getTreatTimestampTzAsStr());
        // Rows whose value reads as null add no property.
        if (val != null)
          ov.setProperty(szKey, val, skipQueue, skipLucene);

        if (ms_log.isDebugEnabled())
          ms_log.debug("readVertexFromDB: read row from DB vid = ",
                       lVID + " szKey " + szKey);
      }

      if (iCount == 0)
        ms_log.debug("readVertexFromDB: such an vertex ID does not exist");
    } catch (SQLException sqle) {
      ms_log.debug("readVertexFromDB:", sqle);
      if (vertexToBeUpdated != null)
        vertexToBeUpdated.setPartial(bTmpPartial);

      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    } catch (IOException ioe) {
      ms_log.error("readVertexFromDB:", ioe);
      if (vertexToBeUpdated != null)
        vertexToBeUpdated.setPartial(bTmpPartial);

      throw new oracle.pg.common.OraclePropertyGraphException(ioe);
    } finally {
      ms_log.debug("readVertexFromDB: done ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return ov;
  }

  public OracleEdge readEdgeFromDB(Long lEID) throws IOException {
    return readEdgeFromDB(lEID,(OracleEdge) null,true);
  }

  /**
   * Each row of the edge table holds one property of the edge. Like readVertexFromDB, this returns
   * null for an unknown eid and restores the partial flag of edgeToBeUpdated on failure.
   */
  OracleEdge readEdgeFromDB(Long lEID, OracleEdge edgeToBeUpdated, boolean skipLucene) throws IOException {
    if (lEID == null)
      return null;

    if (ms_log.isDebugEnabled())
      ms_log.debug("readEdgeFromDB: for eid ", lEID);

    ResultSet rs = null;
    Statement stmt = null;
    OracleEdge e = null;
    boolean bTmpPartial = false;
    if (edgeToBeUpdated != null)
      bTmpPartial = edgeToBeUpdated.isPartial();
    try {
      rs =
          getOracle().executeQueryWithArg("select SVID,DVID,el,k,t,v,vn," + processVT("vt") +
                                          ",vts,vte from " +
                                          getEdgeTabName() +
                                          " where EID=? ", lEID.toString());
      stmt = rs.getStatement();

      int iCount = 0;
      Long lIID;
      Long lOID;
      OracleVertex inVertex;
      OracleVertex outVertex;
      String szEdgeLabel;
      String szKey;
      Object val;

      while (rs.next()) {
        iCount++;
        // SVID becomes the out vertex and DVID the in vertex. The names lIID and lOID are the
        // reverse of how they are used.
        lIID = rs.getLong(1);
        lOID = rs.getLong(2);
        szEdgeLabel = rs.getString(3);
        // The stored placeholder OracleEdge.EMPTY_LBL is turned back into an empty label.
        if (szEdgeLabel != null && szEdgeLabel.equals(OracleEdge.EMPTY_LBL))
          szEdgeLabel = "";

        if (ms_log.isDebugEnabled())
          ms_log.debug("readEdgeFromDB: read row from DB eid = ",
                       lEID + " , IID " + lIID + ", lOID " + lOID +
                       ", EL " + szEdgeLabel);

        outVertex = null;
        inVertex = null;

        inVertex = OracleVertex.getInstance(this, lOID);
        outVertex = OracleVertex.getInstance(this, lIID);

        // Endpoints and label are taken from the first row only. Later rows contribute only their
        // property.
        if (e == null) {
            ms_log.debug("readEdgeFromDB: create edge instance");
            if (edgeToBeUpdated == null) {
               e =
                    OracleEdge.getInstance(this, outVertex, inVertex, szEdgeLabel,
                                           lEID);
            }
            else {
               e = edgeToBeUpdated;
               e.setEdgeLabel(szEdgeLabel);
               e.setInVertex(inVertex);
               e.setOutVertex(outVertex);
            }
            e.setPartial(false);
        }

        szKey = rs.getString(4);
        val = readObjFromResultSet(rs, 5, getTreatTimestampTzAsStr());
        if (val != null)
          e.setProperty(szKey, val, true, skipLucene);
      }

      if (iCount == 0)
        ms_log.debug("readEdgeFromDB: such an edge ID does not exist");
    } catch (SQLException sqle) {
      if (edgeToBeUpdated != null)
        edgeToBeUpdated.setPartial(bTmpPartial);

      ms_log.debug("readEdgeFromDB:", sqle);
      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    } catch (IOException ioe) {
      if (edgeToBeUpdated != null)
        edgeToBeUpdated.setPartial(bTmpPartial);

      ms_log.error("readEdgeFromDB:", ioe);
      throw new oracle.pg.common.OraclePropertyGraphException(ioe);
    } finally {
      ms_log.debug("readEdgeFromDB: done ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return e;
  }

    boolean         m_bSkipRefreshIndices = false;

    private static final String UNEXPECTED_COLUMN_TYPE_ERROR =
                                   "Encountered unexpected column type when constructing PGQL result";

    void setSkipRefreshIndices(boolean skip) {
        m_bSkipRefreshIndices = skip;
    }

    boolean isSkipRefreshIndicesEnabled() {
        return m_bSkipRefreshIndices;
    }

    @Override
    public OracleEdge getEdge(Object id) {
        if (id == null)
            throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());

        Long               lID;

        if (ms_log.isDebugEnabled())
            ms_log.debug("getEdge: start: Object id ", id.toString());

        // Pending updates are flushed first, so the cache and the database reflect writes made
        // before this lookup.
        flushUpdates();

        try {
            lID = getObjectIdIfLongType(id);
        }
        catch (NumberFormatException nef) {
            try {
                String szEdgeInternal = this.getEdgeInternalLabel(id);
                m_csGetInternalID.setString(1, szEdgeInternal);
                m_csGetInternalID.registerOutParameter(2, Types.NUMERIC);
                m_csGetInternalID.execute();
                lID = m_csGetInternalID.getLong(2);
            }
            catch (SQLException sqle) {
                ms_log.debug("getEdge: SQLException ", sqle);
                throw new oracle.pg.common.OraclePropertyGraphException(sqle);
            }
        }

        if (ms_log.isDebugEnabled())
            ms_log.debug("getEdge: ", lID);

        // Looking up the cache must not create an instance. A miss falls through to the database,
        // and the result is null if the edge does not exist there either.
        boolean bCreateIfAbsentFromCache = false;
        OracleEdge e =
            OracleEdge.getInstance(this, lID, bCreateIfAbsentFromCache);

        if (e == null) {
            ms_log.debug("getEdge: read edge from database");
            try {
                e = this.readEdgeFromDB(lID);
            }
            catch (Exception exception) {
                throw new oracle.pg.common.OraclePropertyGraphException(exception);
            }
        }

        if (e == null)
            ms_log.debug("getEdge: done. return null");
        else
            ms_log.debug("getEdge: done. return non null");

        return e;
    }

    /**
     * These overloads default to ordering by SVID, no end SCN, storing to the cache, start
     * partition 0 and no key filter.
     */
    public Iterable<Edge>[] getEdges(Connection[] connArray) {
        return getEdges(connArray, true, (Long)null);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID) {
        return getEdges(connArray, bOrderBySVID, (Long)null);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN) {
        return getEdges(connArray, bOrderBySVID, longEndSCN, false, 0);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN,
                                     boolean bSkipStoreToCache, int iStartPartitionID) {
        return getEdges(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID, (String[])null);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN,
                                     boolean bSkipStoreToCache, int iStartPartitionID, String key) {
        // A single key is wrapped in an array, so a null key becomes a one-element array holding
        // null rather than a null array.
        return getEdges(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID,
                        new String[]{key});
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN,
                                     boolean bSkipStoreToCache, int iStartPartitionID, String[] keys) {
        // The partitioned path is used unless the system property oracle.pg.rdbms.usePtn is
        // exactly "false". An unset property also selects it.
        if (!"false".equals(System.getProperty("oracle.pg.rdbms.usePtn"))) {
            return getEdgesPartitioned(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID,
                                       keys);
        }

        // The non-partitioned path takes no start partition, so iStartPartitionID has no effect
        // here.
        return getEdgesNonPartitioned(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, keys);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray,
                                                boolean      skipStoreToCache,
                                                int          startPartitionID) {
        return getEdgesPartitioned(connArray, true, (Long)null, skipStoreToCache, startPartitionID,
                                   (String[])null);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean bSkipStoreToCache,
                                                int iStartPartitionID, EdgeFilterCallback efc,
                                                OptimizationFlag flag) {
        return getEdgesPartitioned(connArray, true, (Long)null, bSkipStoreToCache, iStartPartitionID,
                                   (String[])null, efc, flag);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean skipStoreToCache,
                                                int startPartitionID, String[] keys) {
        return getEdgesPartitioned(connArray, true, (Long)null, skipStoreToCache, startPartitionID,
                                   keys);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean bOrderBySVID,
                                                Long longEndSCN, String[] keys) {
        return getEdgesPartitioned(connArray, bOrderBySVID, longEndSCN, false, 0, keys);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean bOrderBySVID,
                                                Long longEndSCN, boolean bSkipStoreToCache,
                                                int iStartPartitionID, String[] keys) {
        // The graph's own edge filter callback and default optimization flag are used when none
        // are given.
        return getEdgesPartitioned(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache,
                                   iStartPartitionID, keys, getEdgeFilterCallback(),
                                   getDefaultEdgeOptFlag());
    }
  
}

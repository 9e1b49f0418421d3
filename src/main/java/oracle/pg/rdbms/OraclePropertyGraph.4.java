package oracle.pg.rdbms;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pgx.config.PgRdbmsGraphConfig;

/**
 * A property graph kept in a vertex table and an edge table of an Oracle database. Every element
 * is stored as one row per property, with its id and label repeated on each row.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase 
  implements OraclePropertyGraphAnalytics, OracleChangeTracker
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class); 

  // true when the graph was created from a PgRdbmsGraphConfig
  boolean m_bIsFromGraphConfig = false;

  private String m_szGraphName;

  private Oracle m_oracle;

  /**
   * These are null until initStatements runs.
   */
  private CallableStatement m_csGetInternalID = null;
  private OracleCallableStatement m_csAddVertex = null;
  private OracleCallableStatement m_csAddVertex2 = null;
  private OracleCallableStatement m_csAddVertex3 = null;
  private OracleCallableStatement m_csAddEdge = null;
  private OracleCallableStatement m_csAddEdge2 = null;
  private OracleCallableStatement m_csAddEdge3 = null;
  private PreparedStatement m_csDeleteVertex = null;
  private PreparedStatement m_psDeleteEdge = null;
  /**
   * This defaults to "", never null unless a subclass assigns it.
   */
  protected String m_szOptions = "";

  /**
   * All statements are prepared on the one connection held by m_oracle. The table names are
   * concatenated in at prepare time, so a changed table name needs a new call.
   */
  private void initStatements() throws SQLException {
    // The internal id is sys_op_combined_hash of bind 1 divided by 4. It is returned through out
    // bind 2.
    final String SQL_GET_INTERNAL_ELEMENTID =
      "\n" +
      " declare r number; \n" +
      " begin \n" +
      "   select sys_op_combined_hash(:1)/"+4+" into r from dual ; \n" +
      "   :2 := r; \n" +
      " end;";


    ms_log.debug("initStatements: start");
    m_csGetInternalID = m_oracle.getConnection().prepareCall(SQL_GET_INTERNAL_ELEMENTID);

    // Each execution first deletes every row with this vid and then inserts one row per property.
    // All properties of a vertex must therefore go into one execution: a second execution for the
    // same vid removes the rows the first one inserted.
    final String SQL_ADD_VERTEX =
      "\n" +
      " declare s number; " +
      "vl nvarchar2(3100); " +
      "df varchar2(3100); " +
      "nf varchar2(3100); " +
      "vs nvarchar2(15000);\n" +
      "         vts date; vte date; t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); \n"+
      " begin \n"+
      "   s   := :1; \n" +
      "   vl  := :2; \n" +
      "   nf  := :3; \n" +
      "   df  := :4; \n" +
      "   vts := :5; \n" +
      "   vte := :6; \n" +
      "   begin \n     delete from " + getVertexTabName() + " where vid = s;\n" +
      "     begin \n" +
      "       k   := :7; \n" +      // String         
      "       t   := :8; \n" +      // int            
      "       v   := :9; \n" +      // String         
      "       vn   := :10; \n" +    // double         
      "       vt   := :11; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddVertex = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_VERTEX);
    // Every nvarchar2 bind must be marked with form 2: the label and each property's key and
    // string value. In the three vertex statements the keys sit at 7, 12, 17 and the values at 9,
    // 14, 19, which is 5 apart. If binds are renumbered, these calls must move with them.
    m_csAddVertex.setFormOfUse(2, (short) 2);  // national character set form
    m_csAddVertex.setFormOfUse(7, (short) 2);
    m_csAddVertex.setFormOfUse(9, (short) 2);
    // With update batching, executions are queued until getBatchSize() of them are pending. Rows
    // are not in the table right after each call.
    m_csAddVertex.setExecuteBatch(getBatchSize());

    // This is the same block as SQL_ADD_VERTEX, with a second property at binds 12 to 16. The
    // delete runs once, before both inserts, so the two rows of one vertex can share an execution.
    // There are 6 header binds plus 5 per property, so 11, 16 and 21 binds for one, two and three
    // properties.
    final String SQL_ADD_VERTEX2 = "\n" +
      " declare s number; " +
      "vl nvarchar2(3100); " +
      "df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n"+
      " begin \n"+
      "   s   := :1; \n" +
      "   vl  := :2; \n" +
      "   nf  := :3; \n" +
      "   df  := :4; \n" +
      "   vts := :5; \n" +
      "   vte := :6; \n" +
      "   begin \n     delete from " + getVertexTabName() + " where vid = s;\n" +
      "     begin \n" +
      "       k   := :7; \n" +      // String
      "       t   := :8; \n" +      // int
      "       v   := :9; \n" +      // String
      "       vn   := :10; \n" +    // double
      "       vt   := :11; \n" +    // timestamp
     "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
     "          when t in (5) then vs:= to_char(vt, df); \n" +
     "          else vs:= v;\n" +
     "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
     "       k   := :12; \n" +      // String         
     "       t   := :13; \n" +      // int            
     "       v   := :14; \n" +      // String         
     "       vn   := :15; \n" +    // double         
     "       vt   := :16; \n" +    // timestamp      
     "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
     "          when t in (5) then vs:= to_char(vt, df); \n" +
     "          else vs:= v;\n" +
     "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddVertex2 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_VERTEX2);
    m_csAddVertex2.setFormOfUse(2, (short) 2);
    m_csAddVertex2.setFormOfUse(7, (short) 2);
    m_csAddVertex2.setFormOfUse(9, (short) 2);
    m_csAddVertex2.setFormOfUse(12, (short) 2);
    m_csAddVertex2.setFormOfUse(14, (short) 2);
    m_csAddVertex2.setExecuteBatch(getBatchSize());

    final String SQL_ADD_VERTEX3 = "\n" +
      " declare s number; " +
      "vl nvarchar2(3100); " +
      "df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n"+
      " begin \n"+
      "   s := :1; \n" +
      "   vl  := :2; \n" +
      "   nf  := :3; \n" +
      "   df  := :4; \n" +
      "   vts := :5; \n" +
      "   vte := :6; \n" +
      "   begin \n     delete from " + getVertexTabName() + " where vid = s;\n" +
      "     begin \n" +
      "       k   := :7; \n" +      // String         
      "       t   := :8; \n" +      // int            
      "       v   := :9; \n" +      // String         
      "       vn   := :10; \n" +    // double         
      "       vt   := :11; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :12; \n" +    // String         
      "       t   := :13; \n" +    // int            
      "       v   := :14; \n" +    // String         
      "       vn   := :15; \n" +   // double         
      "       vt   := :16; \n" +   // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :17; \n" +    // String         
      "       t   := :18; \n" +    // int            
      "       v   := :19; \n" +    // String         
      "       vn   := :20; \n" +   // double         
      "       vt   := :21; \n" +   // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddVertex3 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_VERTEX3);
    m_csAddVertex3.setExecuteBatch(getBatchSize());
    m_csAddVertex3.setFormOfUse(2, (short) 2);
    m_csAddVertex3.setFormOfUse(7, (short) 2);
    m_csAddVertex3.setFormOfUse(9, (short) 2);
    m_csAddVertex3.setFormOfUse(12, (short) 2);
    m_csAddVertex3.setFormOfUse(14, (short) 2);
    m_csAddVertex3.setFormOfUse(17, (short) 2);
    m_csAddVertex3.setFormOfUse(19, (short) 2);


    // Edge binds are 1 eid, 2 number format, 3 date format, 4 and 5 vts and vte, 6 svid, 7 dvid, 8
    // edge label, then the same five per property starting at 9. The delete by eid comes first, so
    // all properties of an edge must be sent in one execution, as for vertices. There are 8 header
    // binds plus 5 per property, so 13, 18 and 23 binds.
    final String SQL_ADD_EDGE =
      "\n" +
      " declare s number; df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; svid number; dvid number; el nvarchar2(3100);\n" +
      "         t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   s := :1; \n" +
      "   nf  := :2; \n" +
      "   df  := :3; \n" +
      "   vts := :4; \n" +
      "   vte := :5; \n" +
      "   svid := :6; \n" +
      "   dvid := :7; \n" +
      "   el   := :8; \n" +
      "   begin \n     delete from " + getEdgeTabName() + " where eid = s;\n" +
      "     begin \n" +
      "       k   := :9; \n" +      // String
      "       t   := :10; \n" +      // int
      "       v   := :11; \n" +      // String
      "       vn   := :12; \n" +    // double
      "       vt   := :13; \n" +    // timestamp
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddEdge = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_EDGE);
    // For edges the label is bind 8, the keys are 9, 14, 19 and the values are 11, 16, 21.
    m_csAddEdge.setFormOfUse(8, (short) 2);
    m_csAddEdge.setFormOfUse(9, (short) 2);
    m_csAddEdge.setFormOfUse(11, (short) 2);
    m_csAddEdge.setExecuteBatch(getBatchSize());

    final String SQL_ADD_EDGE2 =
      "\n" +
      " declare s number; df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; svid number; dvid number; el nvarchar2(3100);\n" +
      "         t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   s := :1; \n" +
      "   nf  := :2; \n" +
      "   df  := :3; \n" +
      "   vts := :4; \n" +
      "   vte := :5; \n" +
      "   svid := :6; \n" +
      "   dvid := :7; \n" +
      "   el   := :8; \n" +
      "   begin \n     delete from " + getEdgeTabName() + " where eid = s;\n" +
      "     begin \n" +
      "       k   := :9; \n" +      // String         
      "       t   := :10; \n" +     // int            
      "       v   := :11; \n" +     // String         
      "       vn   := :12; \n" +    // double         
      "       vt   := :13; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :14; \n" +        // String         
      "       t   := :15; \n" +        // int            
      "       v   := :16; \n" +        // String         
      "       vn   := :17; \n" +       // double         
      "       vt   := :18; \n" +       // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddEdge2 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_EDGE2);
    m_csAddEdge2.setFormOfUse(8, (short) 2);
    m_csAddEdge2.setFormOfUse(9, (short) 2);
    m_csAddEdge2.setFormOfUse(11, (short) 2);
    m_csAddEdge2.setFormOfUse(14, (short) 2);
    m_csAddEdge2.setFormOfUse(16, (short) 2);
    m_csAddEdge2.setExecuteBatch(getBatchSize());

    final String SQL_ADD_EDGE3 =
      "\n" +
      " declare s number; df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; svid number; dvid number; el nvarchar2(3100);\n" +
      "         t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   s := :1; \n" +
      "   nf  := :2; \n" +
      "   df  := :3; \n" +
      "   vts := :4; \n" +
      "   vte := :5; \n" +
      "   svid := :6; \n" +
      "   dvid := :7; \n" +
      "   el   := :8; \n" +
      "   begin \n     delete from " + getEdgeTabName() + " where eid = s;\n" +
      "     begin \n" +
      "       k   := :9; \n" +      // String         
      "       t   := :10; \n" +      // int            
      "       v   := :11; \n" +      // String         
      "       vn   := :12; \n" +    // double         
      "       vt   := :13; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :14; \n" +     // String         
      "       t   := :15; \n" +     // int            
      "       v   := :16; \n" +     // String         
      "       vn   := :17; \n" +    // double         
      "       vt   := :18; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :19; \n" +     // String         
      "       t   := :20; \n" +     // int            
      "       v   := :21; \n" +     // String         
      "       vn   := :22; \n" +    // double         
      "       vt   := :23; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddEdge3 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_EDGE3);
    m_csAddEdge3.setFormOfUse(8, (short) 2);
    m_csAddEdge3.setFormOfUse(9, (short) 2);
    m_csAddEdge3.setFormOfUse(11, (short) 2);
    m_csAddEdge3.setFormOfUse(14, (short) 2);
    m_csAddEdge3.setFormOfUse(16, (short) 2);
    m_csAddEdge3.setFormOfUse(19, (short) 2);
    m_csAddEdge3.setFormOfUse(21, (short) 2);
    m_csAddEdge3.setExecuteBatch(getBatchSize());

    // Deleting a vertex also deletes every edge that starts or ends at it, in the same call.
    // Vertex rows are removed before edge rows.
    m_csDeleteVertex = m_oracle.getConnection().prepareCall("declare n number; begin n := :1; " +
       "  delete /*+ parallel(1) */ from " + getVertexTabName() + " where VID = n; "
       + "  delete /*+ parallel(1) */ from " + getEdgeTabName() + " where SVID=n or DVID=n;"
       + " end; ");

    ((OracleCallableStatement) m_csDeleteVertex).setExecuteBatch(getBatchSize());

    // This removes only the edge's rows. Its endpoint vertices stay.
    m_psDeleteEdge = m_oracle.getConnection().prepareStatement("delete /*+ parallel(1) */ from " + getEdgeTabName() + " where eid = :1");
    ((OraclePreparedStatement) m_psDeleteEdge).setExecuteBatch(getBatchSize());
  }

  public static Oracle getOracle(String datasourceId) throws SQLException{
    ms_log.debug("create oracle instance from datasource {}", datasourceId);
    System.err.println("create oracle instance from datasource {}" + datasourceId);

    try {
      DataSource ds = OraclePropertyGraphUtils.getDataSource(datasourceId);
      if (ms_log.isDebugEnabled()) 
        { ms_log.debug("datasource of type: " + ds.getClass().getName()); }

      oracle.pg.rdbms.Oracle.setLocale();

      Connection conn = ds.getConnection();
      // Autocommit is off, so writes on this connection persist only on an explicit commit.
      conn.setAutoCommit(false);

      // The type check runs after autocommit is set.
      if (!(conn instanceof OracleConnection)) {
       throw new oracle.pg.common.OraclePropertyGraphException("open: the connection from the datasource is not of OracleConnection type. Got " + conn.getClass().getName());           
      } 
      
      return new oracle.pg.rdbms.Oracle((OracleConnection)conn, ds);
    } catch (Exception e) {
      // Every failure, including the type check above, leaves this method as a RuntimeException,
      // not as SQLException.
      throw new RuntimeException(e);
    }    
  }

  public static Oracle getOracle(PgRdbmsGraphConfig config) throws SQLException {
    // A datasource id takes precedence. In that case the JDBC URL, user name and password in the
    // config are not used.
    if (config.getDataSourceId() != null) { 
      return getOracle(config.getDataSourceId());
    } else {
      ms_log.debug("create oracle instance from URI, username and password");

      String jdbcUrl = config.getJdbcUrl();
      // This holds only when assertions are enabled. Otherwise any URL is passed on to Oracle.
      assert jdbcUrl.toLowerCase().startsWith("jdbc:oracle:thin:@");
      return new Oracle(jdbcUrl, config.getUsername(), config.getPassword());
    }
  }

  private OraclePropertyGraph(PgRdbmsGraphConfig config) throws SQLException { 
    super(config);

    ms_log.debug("constructor (PgRdbmsGraphConfig): started, set flag to true");
    // The flag is set before connecting, so it is already true if getOracle throws.
    m_bIsFromGraphConfig = true;

    m_oracle = getOracle(config);
    Connection conn = m_oracle.getConnection(); 

    m_szGraphName = Util.getValidatedGraphName(conn, config.getName()); 

    if (config.getOwner() != null) {
      // The owner is enquoted here, and when absent it defaults to the connection's user name.
      m_szGraphOwner = Util.enquoteNameSQLName(conn, config.getOwner());
    } else { // config did not specify owner explicitly
      m_szGraphOwner = Util.enquoteNameSQLName(conn, m_oracle.getUsername()); 
    }

    // Both labels are applied only when a security policy is given. A label without a policy is
    // ignored. The row label is set after the plain label, under the same policy.
    if (config.getSecurityPolicy() != null) { 
      if (config.getLabel() != null) { 
        setLabel(config.getSecurityPolicy(), config.getLabel());
      }

      if (config.getRowLabel() != null) { 
        setLabel(config.getSecurityPolicy(), config.getRowLabel());
      }
    }

    // m_szOptions keeps its default "" when the config has none, so this path never leaves it
    // null.
    if (config.getOptions() != null) { 
      m_szOptions = config.getOptions();
    }
    
    init(); 
  }
  
  private OraclePropertyGraph(Oracle oracle, String szGraphName) throws SQLException {
    // The default is 8 hash partitions.
    this(oracle, szGraphName, 8);
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum) throws SQLException {
    // The default degree of parallelism is 4, and tablespace, tablespace set and options are all
    // "". This reaches the overload that passes a tablespace set, so the set is "" here, not null.
    this(oracle, szGraphName, iHashPartitionsNum, 4, "", "", "");
  }

  private String m_szGraphOwner = null;

  public String getGraphOwner() {
    return m_szGraphOwner;
  }

  /**
   * The tablespace set is passed as null. The owner defaults to oracle.getUsername() as returned,
   * not enquoted as in the config constructor.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum, int iDOP,
                              String szTBS, String szOptions) throws SQLException {
    this(oracle, oracle.getUsername(), szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum, int iDOP,
                              String szTBS, String szTBSSet, String szOptions) throws SQLException {
    // The owner defaults to oracle.getUsername() as returned, not enquoted.
    this(oracle, oracle.getUsername(), szGraphName, iHashPartitionsNum, iDOP, szTBS, szTBSSet, szOptions);
  }

  private String getCheckedGraphOwner(String szGraphOwner) {
    // the owner name is taken as given, without validation
    return szGraphOwner;
  }

  /**
   * The tablespace set is null.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphOwner, String szGraphName, int iHashPartitionsNum, int iDOP,
                              String szTBS, String szOptions) throws SQLException {
    this(oracle, szGraphOwner, szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);
  }

}

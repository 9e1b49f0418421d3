package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import oracle.kv.OperationExecutionException;
import oracle.kv.table.FieldValue;
import oracle.kv.table.MapValue;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.messages.Message;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  private void addEdgeInternal(
    OracleEdge e, boolean	updateIndices) 
    throws IOException, OperationExecutionException
  {

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addEdgeInternal: start, label ", e.getLabel());
    TableAPI	tableH 	= getTableAPI();
    Table	tParent = getEdgeNoSQLTab();
    Row		row 	= tParent.createRow();	
    row.put("eid", e.getId().longValue());
    row.put("svid", e.getOutVertex().getId().longValue());
    row.put("dvid", e.getInVertex().getId().longValue());

    String	label 	= null;	
    // A null label is stored as the NULL_LBL sentinel, and readEdgeFromDB turns it back into null.
    // A real label equal to NULL_LBL therefore also reads back as null.
    if ( e.getLabel() == null ) {
      ms_log.debug("addEdge: null label");
      label = OracleEdge.NULL_LBL;
    }
    else
      label = e.getLabel();
    row.put("el", label);
    MapValue mapValue = row.putMap("kvs");

    Set<String>	setDelKeys = e.getDeletedKeys();
    // Index removals for deleted keys run before additions. The deleted-key set is not cleared
    // here.
    if ( 	
		updateIndices
		&& setDelKeys != null		
		&& setDelKeys.size() > 0
      )
    {
      String szKey = null;
      Iterator<String>  it =  setDelKeys.iterator();
      for ( int idx = 0 ; idx < setDelKeys.size() ; idx++ )
      {
        szKey = it.next();
        ms_log.debug(
          "addVertexInternal: remove K/V property from element in automatic indices");

        getOracleIndexManager().removePropertyFromIndices(szKey, e);
      }
    }
    Set<String>	setAddedKeys = e.getAddedKeys();
    if ( 	
		updateIndices
		&& setAddedKeys != null		
		&& setAddedKeys.size() > 0
      )
    {
      String szKey = null;
      Object	objVal	= null;
      Iterator<String>  it =  setAddedKeys.iterator();
      for ( int idx = 0 ; idx < setAddedKeys.size() ; idx++ )
      {
        szKey = it.next();
        objVal = e.getProperty(szKey);
        // An added key is indexed only when it is an indexed edge key and an edge auto-indexer
        // exists.
        if ( getOracleIndexManager().containsIndexedKey(szKey, Edge.class) 
	     && 
             getOracleIndexManager().getEdgeAutoIndexer() != null
           ) 
	{
          // add the K/V to the automatic edge index
          getOracleIndexManager().getEdgeAutoIndexer().put(
	    szKey, 
            objVal, 
            e);
        }
      }
    }
    // This runs even when updateIndices is false, so keys added before this save are not indexed
    // on a later save.
    e.clearAddedKeys();
    
    Set<String>setKeys = e.getPropertyKeys();
    // An element with no properties is still written, with an empty kvs map. The one-key and
    // many-key branches serialize the same way and differ only in log text.
    if ( setKeys == null || setKeys.size() == 0 ) 
    {
      ms_log.debug("addEdgeInternal: add an empty Edge ");
    }
    else if ( setKeys.size() == 1 )
    {
      ms_log.debug("addEdgeInternal: add an Edge with 1 K/V");

      populateMapValue( mapValue, e);
    }
    else
    {
      ms_log.debug("addEdgeInternal: add an Edge with 1+ K/V");

      populateMapValue( mapValue, e);
    }
    int     iRetry      = 0;
    Exception	deSave	= null;
    boolean	bHitException = true;
    // The loop allows up to getTableExecMaxRetry() + 1 attempts; a maximum of 3 gives 4 puts. Only
    // the three store exceptions below are retried, and any other exception leaves at once.
    while(
      iRetry <= Parameters.getInstance().getTableExecMaxRetry() )
    {
      iRetry++;
      try
      {
        // put is unconditional, so it replaces any existing row with the same eid. The nulls ask
        // for no previous row and default write options.
        tableH.put(row, null, null);
        bHitException = false;
      }
      catch( 
        oracle.kv.DurabilityException de )
      {
        deSave = de;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addEdgeInternal: hit DurabilityException iRetry = "
            + iRetry);
        continue;
      }
      catch( 
        oracle.kv.RequestTimeoutException re )
      {
        deSave = re;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }

        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addEdgeInternal: hit RequestTimeoutException iRetry = " 
            + iRetry ); 
        continue;
      }
      catch( 
        oracle.kv.FaultException fe )
      {
        deSave = fe;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addEdgeInternal: hit FaultException iRetry = " + iRetry);
        continue;
      }
      break;
    }
    // This is still true only if every attempt failed. deSave then holds the last failure.
    if ( bHitException ) 
      throw new oracle.pg.common.OraclePropertyGraphException(deSave);

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addEdeInternal: done adding the edge");
    return;
  }
  // each value is stored as a one-byte type tag followed by its string form
  private void populateMapValue(
    MapValue 
    mapValue, 
    OracleElement 
    e)
    throws IOException
  {
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("populateMapValue: start");

    String	label 	= null;	
    if( e instanceof OracleVertex )
    {
      if ( e.label() == null ) {
        ms_log.debug("addVertexnternal: null label");
        label = null;
      }
      else
      {
        label = e.label();
        StringBuilder 	sbLblValue 	= null;
        byte		baType[]	= new byte[1]; 
        // The vertex label is stored as a String-tagged value under the reserved key
        // "_vertexLabel". On read that key always sets the label, never a property.
        baType[0] = 1;
        // new String(byte[]) uses the platform default charset, and decodeObject splits with
        // getBytes() in the same charset. Both ends must keep using the same charset.
        sbLblValue = new StringBuilder(new String(baType));
        sbLblValue.append(label);
        mapValue.put("_vertexLabel", sbLblValue.toString());
      }
    }
    Set<String> setKeys	= e.getPropertyKeys();
    String keyName = null;
    Iterator<String> it = setKeys.iterator();
    Object value = null;
    int n = setKeys.size();
    for ( int idx = 0 ; idx < n ; idx++ )
    {
      keyName = it.next();
      value = e.getProperty(keyName);
      if ( ms_log.isDebugEnabled() ) 
	ms_log.debug("populateMapValue: key = " 
	  + keyName + ", value = " 
	  + (value == null ? "null" : value.toString()));
      StringBuilder 	sbValue 	= null;
      byte		baType[]	= new byte[1]; 

      // The order of these checks matters. String, the boxed numbers, Boolean, Character and Date
      // are all Serializable, so the Serializable branch must stay last or it would take them with
      // tag 101.
      if ( value instanceof String)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is String");
	baType[0] = 1;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((String)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Integer)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Integer");
	baType[0] = 2;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Integer)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Float)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Float");
	baType[0] = 3;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Float)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Double)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Double");
	baType[0] = 4;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Double)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Long)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Long");
	baType[0] = 7;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Long)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Short)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Short");
	baType[0] = 8;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Short)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Byte)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Byte");
	baType[0] = 9;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Byte)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Character)
      {
	if ( ms_log.isDebugEnabled() ) 
	  ms_log.debug("populateMapValue: value's type is Character");
	baType[0] = 10;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append((Character)value);
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Boolean)
      {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is Boolean");
	baType[0] = 6;
        sbValue = new StringBuilder(new String(baType));
	// Booleans are stored as a single letter after the tag, "Y" for true and "N" for false.
	sbValue.append((
          ((Boolean)value).booleanValue() ? "Y" : "N"));
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Date)
      {
          if ( ms_log.isDebugEnabled() ) 
            ms_log.debug("populateMapValue: value's type is Date");

	  baType[0] = 5;
          sbValue = new StringBuilder(new String(baType));
	  Date d = (Date)value;
	  // The date text must be parsed back with the same format, so that format must not change
	  // while stored rows exist.
	  sbValue.append(getSimpleDateFormat().format(d));
          mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof SimpleRdfDataWrapper ) {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is SimpleRdfDataWrapper");
	baType[0] = 30;
        sbValue = new StringBuilder(new String(baType));
     	sbValue.append(((SimpleRdfDataWrapper)value).serialize());
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof SimpleJsonDataWrapper ) {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is SimpleJsonDataWrapper");
	baType[0] = 25;
        sbValue = new StringBuilder(new String(baType));
     	sbValue.append(((SimpleJsonDataWrapper)value).serialize());
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof SimpleSpatialDataWrapper ) {
        if ( ms_log.isDebugEnabled() )
          ms_log.debug("populateMapValue: value's type is SimpleSpatialDataWrapper");
	baType[0] = 20;
        sbValue = new StringBuilder(new String(baType));
     	sbValue.append(((SimpleSpatialDataWrapper)value).serialize());
        mapValue.put(keyName, sbValue.toString());
      }
      else if ( value instanceof Serializable) 
      {
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("populateMapValue: value's type is Serializable");
	baType[0] = 101;
        sbValue = new StringBuilder(new String(baType));
	sbValue.append(
          serializableToStr( (Serializable)value));
        mapValue.put(keyName, sbValue.toString());
      }
      else
      {
         // A null property value reaches this branch and fails the whole write.
         Message msg = new Message("ERR_UNSUPPORTED_VAL_TYP",	
           (value == null ? "NULL Object" : value.getClass().getName()));
         throw new oracle.pg.common.OraclePropertyGraphException(msg.toString());
      }
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("populateMapValue: end");
    return;
  }
  /**
   * Fills saKeys and saValues in the map's iteration order, with the same index in both for each
   * key/value pair. Both arrays must have at least mv.size() slots. On a null or empty map they
   * are left untouched.
   */
  static void decodeKVS(
    MapValue 	mv, 
    String[] 	saKeys, 
    String[] 	saValues  )
  {
    if ( null == mv || mv.size() == 0 ) {
      if ( ms_log.isDebugEnabled() ) 
        ms_log.debug("decodeKVS: null or empty MapValue, return");
      return;
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("decodeKVS: start");

    Map<String, FieldValue>	fields = mv.getFields();
    Iterator<String> 		iter	= fields.keySet().iterator();
    String keyName 	= null;	
    String value	= null;
    int i = 0;
    while( iter.hasNext() ) {
      keyName = iter.next();
      // Every stored value is read as a string, which matches how populateMapValue writes them.
      value = mv.get(keyName).asString().get();
      saKeys[i] 	= keyName;
      saValues[i] 	= value;
      i++;
    }

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("decodeKVS: end");
  }
  private void addVertexInternal(
    OracleVertex v, 
    boolean updateIndices
  ) throws IOException,  OperationExecutionException
  {
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addVertexInternal: start with Vertex ", v.getId());
    TableAPI	tableH 	= getTableAPI();
    // Vertices are written to their own table keyed by vid alone. The label lives inside kvs
    // rather than in a column.
    Table	tParent = getVertexNoSQLTab();
    Row		row 	= tParent.createRow();	
    row.put("vid", v.getId().longValue());
    MapValue mapValue = row.putMap("kvs");

    Set<String>	setDelKeys = v.getDeletedKeys();
    if ( 	updateIndices
		&& setDelKeys != null		
		&& setDelKeys.size() > 0
      )
    {
      String szKey = null;
      Iterator<String>	it =  setDelKeys.iterator();
      for ( int idx = 0 ; idx < setDelKeys.size() ; idx++ )
      {
        szKey = it.next();
        ms_log.debug(
          "addVertexInternal: remove K/V property from element in " +
          "automatic indices");
        getOracleIndexManager().removePropertyFromIndices(szKey, v);
      }
    }
    Set<String>	setAddedKeys = v.getAddedKeys();
    if ( 	updateIndices
		&& setAddedKeys != null		
		&& setAddedKeys.size() > 0
      )
    {
      String	szKey	= null;
      Object	objVal	= null;
      Iterator<String>	it =  setAddedKeys.iterator();
      for ( int idx = 0 ; idx < setAddedKeys.size() ; idx++ )
      {
        szKey = it.next();
        objVal = v.getProperty(szKey);
        if ( getOracleIndexManager().containsIndexedKey(szKey, Vertex.class) 
	     && 
             getOracleIndexManager().getVertexAutoIndexer() != null
           ) 
	{
          // add the K/V to the automatic vertex index
          getOracleIndexManager().getVertexAutoIndexer().put(
	    szKey, 
            objVal, 
            v);
        }
      }
    }
    // This runs even when updateIndices is false, so keys added before this save are not indexed
    // on a later save.
    v.clearAddedKeys();
    Set<String>setKeys = v.getPropertyKeys();
    if ( setKeys == null || setKeys.size() == 0 ) 
    {
      ms_log.debug("addVertexInternal: add an empty Vertex");
    }
    else if ( setKeys.size() == 1 )
    {
      ms_log.debug("addVertexInternal: add a Vertex with 1 K/V");
      populateMapValue( mapValue, v);
    }
    else
    {
      ms_log.debug("addVertexInternal: add a Vertex with 1+ K/V");
      populateMapValue( mapValue, v);
    }
    int iRetry = 0;
    Exception	deSave	= null;
    boolean	bHitException = true;
    // The loop allows up to getTableExecMaxRetry() + 1 attempts. Only the three store exceptions
    // below are retried.
    while(
      iRetry <= Parameters.getInstance().getTableExecMaxRetry() )
    {
      iRetry++;
      try
      {
        tableH.put(row, null, null);
        bHitException = false;
      }
      catch( 
        oracle.kv.DurabilityException de )
      {
        deSave = de;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addVertexInternal: hit DurabilityException iRetry = " + iRetry);
        continue;
      }
      catch( 
        oracle.kv.RequestTimeoutException re )
      {
        deSave = re;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }

        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addVertexInternal: hit RequestTimeoutException iRetry = " + iRetry );
        continue;
      }
      catch( 
        oracle.kv.FaultException fe )
      {
        deSave = fe;
        try {
          Thread.currentThread().sleep(
            Parameters.getInstance().getTableExecRetryIntervalInMs() 
            );
        } catch (Throwable ie) { }
        if ( ms_log.isDebugEnabled() ) 
          ms_log.debug("addVertexInternal: hit FaultException iRetry = " + iRetry);
        continue;
      }
      break;
    }
    // This is still true only if every attempt failed. deSave then holds the last failure.
    if ( bHitException ) 
      throw new oracle.pg.common.OraclePropertyGraphException(deSave);
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("addVertexInternal: done adding the vertex");
    return;
  }
  // the first byte of the stored string is the value's type tag
  Object decodeObject(String szVal) 
    throws ParseException, IOException
  {
    // szVal must be non-empty. baVal[0] is the tag, and the rest is rebuilt as the value text. For
    // example, tag 2 followed by "42" gives iType 2 and szVal "42".
    byte[] baVal = szVal.getBytes();
    int		iType	= baVal[0];
    szVal = new String(baVal, 1, baVal.length - 1);
    return decodeObject( iType, szVal);
  }
  OracleVertex readVertexFromDB(Long lVID) throws IOException,ParseException
  {
    // This loads into a new or cached instance and skips Lucene updates.
    return readVertexFromDB(lVID, (OracleVertex)null, true);
  }
  OracleVertex readVertexFromDB(Long lVID, 
				OracleVertex vertexToBeUpdated,
				boolean skipLucene) throws IOException,ParseException
  {
    if ( null == lVID )
      return null;

    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("readVertexFromDB: for vid ", lVID);

    boolean bTmpPartial = false;

    if(vertexToBeUpdated != null)
    {
      // The partial flag is saved so a failed decode can restore it on the caller's vertex.
      bTmpPartial = vertexToBeUpdated.isPartial();
    }

    try
    {
      Table 		tab 	  = getVertexNoSQLTab();
      PrimaryKey 	primaryKey= tab.createPrimaryKey();
      primaryKey.put("vid", lVID.longValue());

      TableAPI		tabAPI	  = getTableAPI();
      Row		row	  = tabAPI.get(primaryKey, null);
      // A missing row returns null without touching vertexToBeUpdated.
      if ( null == row )
        return null;
      ms_log.debug("readVertexFromDB: create vertex instance");

      OracleVertex ov = null;
      if(vertexToBeUpdated == null)
      {
        ov	 = OracleVertex.getInstance(this, lVID,true,false);
      }
      else
      {
        ov = vertexToBeUpdated;
      }

      // The vertex is marked complete before its properties are loaded. The catch below undoes
      // this if decoding fails.
      ov.setPartial(false);

      MapValue			mv	= row.get("kvs").asMap();
      String			keyName		= null;
      String			value		= null;
      Object			objVal		= null;
      int			iKVSize	= 0;

      if ( null != mv )
        iKVSize = mv.size();
      if ( ms_log.isDebugEnabled() )
        ms_log.debug("readVertexFromDB: iKVSize " + iKVSize );
      if ( iKVSize > 0 ) {
        String[] saKeys		= new String[iKVSize];
        String[] saValues	= new String[iKVSize];
        decodeKVS(mv, saKeys, saValues);
        for ( int idx = 0 ; idx < iKVSize ; idx++ ) {
          keyName		= saKeys[idx];
          value			= saValues[idx];
          objVal	= decodeObject(value);
          // Loaded values are applied with skipQueue true so they are not queued again as pending
          // writes.
          boolean skipQueue = true;
          if(!keyName.equals("_vertexLabel"))
          {
            ov.setProperty(keyName, objVal,skipQueue,skipLucene);
          }
          else if(objVal != null)
          {
            ov.setLabel((String)objVal,skipQueue,skipLucene);
          }
          else
          {
            // A stored label key whose value decodes to null gets the default label "vertex".
            ov.setLabel( "vertex",skipQueue,skipLucene);
          }
        }
      }
      return ov;
    }
    catch(IOException | ParseException e )
    {
      if(vertexToBeUpdated != null)
      {
        //reset the previous state if exception is thrown
        vertexToBeUpdated.setPartial(bTmpPartial);
      }
      throw e;
    }
  }
  public OracleEdge readEdgeFromDB(Long lEID) throws IOException,ParseException
  {
    return readEdgeFromDB(lEID, (OracleEdge)null, true);
  }
  OracleEdge readEdgeFromDB(Long lEID, OracleEdge oRefEdge, boolean skipLucene) throws IOException,ParseException
  {
    if ( null == lEID ) {
      return null;
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("readEdgeFromDB: for eid ", lEID);

    boolean bTmpPartial = false;
    if(oRefEdge != null)
    {
      // The partial flag is saved so a failed decode can restore it on the caller's edge.
      bTmpPartial = oRefEdge.isPartial();
    }

    try
    {
      Table 		tab 	= getEdgeNoSQLTab();
      PrimaryKey 	primaryKey = tab.createPrimaryKey();
      primaryKey.put("eid", lEID.longValue());

      TableAPI		tabAPI	  = getTableAPI();
      Row		row	  = tabAPI.get(primaryKey, null);

      if ( null == row )
        return null;

      long		svid	= row.get("svid").asLong().get();
      long		dvid	= row.get("dvid").asLong().get();

      String		el		= null;

      String	 	label	= row.get("el").asString().get();
      if ( !label.equals(OracleEdge.NULL_LBL) )
        el = label;
      else
        ms_log.debug("readEdgeFromDB: null label");

      OracleVertex outVertex =	OracleVertex.getInstance(this, Long.valueOf(svid));
      OracleVertex inVertex  = 	OracleVertex.getInstance(this, Long.valueOf(dvid));

      ms_log.debug("readEdgeFromDB: create edge instance");

      OracleEdge oe = null;
      if (oRefEdge == null)
      {
        // Endpoint vertices come from getInstance and are not read from the table here.
        oe = OracleEdge.getInstance(this, outVertex, inVertex, el, lEID);
      }
      else
      {
        // A caller-supplied edge is repointed to the stored label and endpoints before its
        // properties are reloaded.
        oe = oRefEdge;
        oe.setEdgeLabel(el);
        oe.setInVertex(inVertex);
        oe.setOutVertex(outVertex);
      }

      oe.setPartial(false);

      MapValue			mv		= row.get("kvs").asMap();
      String			keyName		= null;
      String			value		= null;
      Object			objVal		= null;

      int			iKVSize	= 0;

      if ( null != mv )
        iKVSize = mv.size();
      if ( ms_log.isDebugEnabled() ) 
        ms_log.debug("readEdgeFromDB: iKVSize " + iKVSize );
      if ( iKVSize > 0 ) {
        String[] saKeys		= new String[iKVSize];
        String[] saValues	= new String[iKVSize];
        decodeKVS(mv, saKeys, saValues);
        for ( int idx = 0 ; idx < iKVSize ; idx++ ) {
          keyName		= saKeys[idx];
          value			= saValues[idx];
          objVal	= decodeObject(value);
          // Loaded values are applied with skipQueue true so they are not queued again as pending
          // writes.
          oe.setProperty(keyName, objVal, true, skipLucene);
        }
      }

      return oe;
    }
    catch(IOException | ParseException e )
    {
      if(oRefEdge != null)
      {
        //reset the previous state if exception is thrown
        oRefEdge.setPartial(bTmpPartial);
      }
      throw e;
    }
  }

  @Override
  public OracleEdge getEdge(Object id) 
  {
    if ( id == null )
    {
     throw new IllegalArgumentException(
          MSG_ERR_ID_CANNOT_BE_NULL.toString());
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("getEdge: start: Object id ", id.toString());

    // Pending updates are flushed first so the cache and table reflect them before the lookup.
    flushUpdates();

    Long	lID = null;
    try{
     lID = getObjectIdIfLongType(id);
    }
    catch(NumberFormatException nef)
    {
      // Ids that do not parse as a long are mapped to a 64-bit hash of the edge's internal label.
      String szEdgeInternal = getEdgeInternalLabel(id);
      lID = OraclePropertyGraphUtils.hash64(szEdgeInternal, 0, szEdgeInternal.length(), 0L);
    }
    if ( ms_log.isDebugEnabled() ) 
      ms_log.debug("getEdge: ", lID);
    boolean bCreateIfAbsentFromCache = false;
    // The cache is checked without creating an entry, and the table is read only on a miss. An
    // edge found in neither gives null.
    OracleEdge	e	= OracleEdge.getInstance(this, lID, bCreateIfAbsentFromCache);

    if ( null == e ) {
      try {
        e = readEdgeFromDB(lID);	
      }
      catch( IOException ioe )
      {
        throw new oracle.pg.common.OraclePropertyGraphException(ioe);
      }
      catch(ParseException pe)
      {
        throw new oracle.pg.common.OraclePropertyGraphException(pe);
      }
    }
    if ( null == e )
      ms_log.debug("getEdge: done. return null");
    else
      ms_log.debug("getEdge: done. return non null");
    return e;
  }
}

package oracle.pg.ogcs.gmodeler.connection;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pg.ogcs.gmodeler.GraphModelerUser;
import oracle.pg.ogcs.gmodeler.table.TableMetaData;

/*
 * This class holds the connection information and connection parameters.
 * 
 * There are 3 types of connections:
 *	1. external Oracle database
 *	2. an oracle cloud storage with CSVs to upload and use
 *	3. an oracle cloud storage with a DUMP  to upload and use
 */ 
public class ModelerConnection {

	/*enum for connection type ID*/
	public enum ConnectionType{
		/**
		 * The constant order gives each ordinal; code that stores ordinals depends on it staying
		 * the same.
		 */
		EXTERNAL_ORACLE_DB,
		CSV_CLOUD_STORAGE,
		DUMP_CLOUD_STORAGE
	}
	
	/**
	 * Stored as the "file-type" value in cloud storage parameter maps.
	 */
	public enum CloudStrgFileType{
		CSV,
		DUMP
	}

	/*Connection name*/
	private String m_szConnName;

	/*Connection type as enum (CONTENT TYPE ID)*/
	private  ConnectionType m_connType;
	
	/*Connection desc */
	private String m_szConnDesc;
	
	/*owner of the connection*/
	private GraphModelerUser m_owner;
	
	/*list of tables of this connection */
	private List<TableMetaData> m_arTablenames;

	/*The connections params as a map (no strong validation)*/
	private Map<String, Object> m_mapParameters;
	
	/*when connection was created*/
	private Date m_dDateCreated;
	
	/*when connection was last modified*/
	private Date m_dDateModified;
	
	//Param names
	private static final String EXTERNAL_DB_HOST ="host";
	/**
	 * The value stored under this key is an Integer, boxed from the int port.
	 */
	private static final String EXTERNAL_DB_PORT ="port";
	/**
	 * Public so other code can read the JDBC URL from the parameter map; the other keys are
	 * private.
	 */
	public static final String EXTERNAL_DB_JDBC_URL ="jdbcurl";
	private static final String EXTERNAL_DB_SERVICENAME ="service-name";
	private static final String CLOUD_STORAGE_URL ="url";
	private static final String CLOUD_STORAGE_FILE_TYPE ="file-type";
	
	public ModelerConnection() {}
	
	/**
	 * Constructor
	 * @param connectionName
	 * @param connDescription
	 * @param connType
	 * @param parameters : A map of parameter names and their corresponding values.
	 */
	public ModelerConnection(
			String connectionName,
			String connDescription,
			ConnectionType connType, 			
			Date created,
			Date modified,
			GraphModelerUser owner,
			Map<String, Object> parameters
			) {
		
		this.m_szConnName =connectionName;
		this.m_szConnDesc =connDescription;
		this.m_connType =connType;
		this.m_dDateCreated = created;
		this.m_dDateModified = modified;
		// The map is stored as given, not copied, so later changes by the caller are seen here.
		this.m_mapParameters = parameters;
		this.m_owner = owner;
	}

	public void setConnectionName(String connName) {
		this.m_szConnName = connName;
	}
	
	public String getConnectionName() {
		return this.m_szConnName;
	}

	public void setConnectionDesc(String connDesc) {
		this.m_szConnDesc = connDesc;
	}
	
	public String getConnectionDesc() {
		return this.m_szConnDesc;
	}
	
	public void setConnectionOwner(GraphModelerUser owner) {
		this.m_owner = owner;
	}
	
	public GraphModelerUser getConnectionOwner() {
		return this.m_owner;
	}
	
	public void setConnectionType(ConnectionType connType) {
		this.m_connType = connType;	
	}
	
	public ConnectionType getConnectionType() {
		return this.m_connType;	
	}
	
	public void setCreationDate(Date creationDate) {
		this.m_dDateCreated = creationDate;	
	}
	
	public Date getCreationDate() {
		return this.m_dDateCreated;	
	}
	
	/**
	 * Sets the last-modified date.
	 */
	public void setLastModifiedDate(Date modifiedDate) {
		this.m_dDateModified = modifiedDate;	
	}
	
	public Date getLastModifiedDate() {
		return this.m_dDateModified;	
	}
	
	
	public void setParameters(Map<String, Object> parameters) {
		this.m_mapParameters = parameters;
	}
	
	public Map<String, Object> getParameters() {
		// Returns the stored map itself; it may be null after the no-argument constructor.
		return this.m_mapParameters;
	}
	
	public void setTables(List<TableMetaData> tables) {
		this.m_arTablenames = tables;
	}
	
	public List<TableMetaData> getTables() {
		// Null until setTables is called; neither the constructor nor the factories fill it.
		return this.m_arTablenames;
	}
	
	//Factory methods
	
	public static ModelerConnection getExternalDbModelerConnection(
			String connName, 
			String description,
			GraphModelerUser owner,
			Date dateCreated,
			Date dateModified,
			String szHost,
			int port,
			String serviceName,
			String szJdbcUrl			
			){
		// All four values are stored even when null, so the map always holds the host, port,
		// service-name and jdbcurl keys.
		Map<String, Object>parameters = getParametersMapForExternalDb(szHost, port, serviceName, szJdbcUrl);
		return new ModelerConnection(connName,description,ConnectionType.EXTERNAL_ORACLE_DB, dateCreated, dateModified, owner, parameters);
	}
	
	public static ModelerConnection getCSVCloudStrgModelerConnection(
			String connName, 
			String description,
			GraphModelerUser owner,
			Date dateCreated,
			Date dateModified,
			String szUrl
			){
		// The file type is tied to the connection type: CSV here, DUMP in the dump factory.
		Map<String, Object>parameters = getParametersMapForCloudstorage(szUrl, CloudStrgFileType.CSV);
		return new ModelerConnection(connName,description,ConnectionType.CSV_CLOUD_STORAGE, dateCreated, dateModified, owner, parameters);
	}
	
	public static ModelerConnection getDumpCloudStrgModelerConnection(
			String connName, 
			String description,
			GraphModelerUser owner,
			Date dateCreated,
			Date dateModified,
			String szUrl
			){
		Map<String, Object>parameters = getParametersMapForCloudstorage(szUrl, CloudStrgFileType.DUMP);
		return new ModelerConnection(connName,description,ConnectionType.DUMP_CLOUD_STORAGE, dateCreated, dateModified, owner, parameters);
	}
	 
	public static Map<String, Object> getParametersMapForExternalDb(
			String szHost,
			int port,
			String serviceName,
			String szJdbcUrl
	){
		// A new HashMap on each call, so connections never share a parameter map.
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(EXTERNAL_DB_HOST, szHost);
		parameters.put(EXTERNAL_DB_PORT, port);
		parameters.put(EXTERNAL_DB_SERVICENAME, serviceName);
		parameters.put(EXTERNAL_DB_JDBC_URL, szJdbcUrl);
		return parameters;
	}
	
	public static Map<String, Object> getParametersMapForCloudstorage(
			String szUrl,
			CloudStrgFileType type
			){
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(CLOUD_STORAGE_URL, szUrl);
		// The value is the enum constant itself, not its name; readers must cast it to
		// CloudStrgFileType.
		parameters.put(CLOUD_STORAGE_FILE_TYPE, type);
		return parameters;
	}
}

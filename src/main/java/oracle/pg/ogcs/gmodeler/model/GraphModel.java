/*
 * Holds one Graph Studio model's name, description, data source name, owner and creation and
 * modification dates as plain mutable fields with getters and setters. It does no validation or
 * copying of the values it is given, and GraphModelUtils builds instances of it from rows of the
 * model table.
 */
package oracle.pg.ogcs.gmodeler.model;

import java.util.Date;

import oracle.pg.ogcs.gmodeler.GraphModelerUser;

/**
 * Basic datastructure to represent a Graph Studio Model 
 */
public class GraphModel {

  
  private String   m_szModelName;
  private String   m_szDataSourceName;
  private String   m_szDescription;
  private GraphModelerUser  m_owner;
  private Date     m_dDateCreated;
  private Date     m_dDateModified;

  public GraphModel() {}

  /**
   * Arguments come in a different order from the fields: mappingName becomes the model name and
   * the data source name comes last, after the owner.
   */
  public GraphModel(String mappingName, String description, Date created, Date modified, GraphModelerUser owner,
                String datasource) {
    m_szModelName  = mappingName;
    m_szDescription  = description;
    m_dDateCreated   = created;
    m_dDateModified  = modified;
    m_owner          = owner;
    m_szDataSourceName = datasource;
  }

  public void setGraphModelName(String modelName) {
    m_szModelName = modelName;
  }
  
  public String getGraphModelName() {
    return m_szModelName;
  }
  
  public void setDescription(String desc) {
    m_szDescription = desc;
  }
  
  public String getDescription() {
    return m_szDescription;
  }
  
  public void setDatasource(String datasource) {
    m_szDataSourceName = datasource;
  }
  
  public String getDatasource() {
    return m_szDataSourceName;
  }
  
  public void setGraphModelOwner(GraphModelerUser owner) {
    m_owner = owner;
  }
  
  public GraphModelerUser getGraphModelOwner() {
    return m_owner;
  }
  
  public void setCreationDate(Date creationDate) {
    m_dDateCreated = creationDate;
  }
  
  public Date getCreationDate() {
    return m_dDateCreated;
  }
  
  /**
   * Sets the modification date only.
   */
  public void setLastModifiedDate(Date modifiedDate) {
    m_dDateModified = modifiedDate;
  }
  
  public Date getLastModifiedDate() {
    return m_dDateModified;
  }
}

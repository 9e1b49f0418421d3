/*
 * Bean carrying an array of element ids and one property name, usable as a JAXB root element; with
 * Jackson's NON_EMPTY rule, null or empty fields are left out of the JSON.
 */
package oracle.pg.rexster.beans;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ElementIdsAndProperty {
    private Object[] ids;
    private String   propertyName;
    
    /**
     * The no-argument constructor lets JAXB and Jackson create the bean and then fill it through
     * the setters.
     */
    public ElementIdsAndProperty() {
    }

    public ElementIdsAndProperty(Object[] ids, String property) {
        this.ids = ids;
        this.propertyName = property;
    }

    public Object[] getIds() {
        return ids;
    }

    public void setIds(Object[] ids) {
        this.ids = ids;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String property) {
        this.propertyName = property;
    }
}

/*
 * Immutable column descriptor whose equality covers name, type and offset, with a name allowed to
 * be null. Two descriptors are equal when both names are null or equal and type and offset match;
 * the hash mixes the same three fields, so equal descriptors hash alike.
 */
package oracle.pg.rdbms;

public class OraclePgqlColumnDescriptorImpl implements OraclePgqlColumnDescriptor {
    
    private final String colName;
    
    private final Type colType;
    
    private final int offset;
    
    
    public OraclePgqlColumnDescriptorImpl(String colName, Type colType, int offset) {
        this.colName = colName;
        this.colType = colType;
        this.offset = offset;
        
    }
    
    @Override
    public String getColName() {
        return colName;
    }
    
    @Override
    public Type getColType() {
        return colType;
    }
    
    @Override
    public int getSqlOffset() {
        return offset;
    }
    
    @Override
    public String toString() {
        String readableType = "";
        
        // A null colType would throw here when the switch reads it.
        switch(colType) {
            case VERTEX:
                readableType = "VERTEX";
                break;
            case EDGE:
                readableType = "EDGE";
                break;
            case VALUE:
                readableType = "VALUE";
                break;
            default:
                
        }
        
        return "colName=[" + colName + "] colType=[" + readableType + "] offset=[" + offset + "]";
    }
    
    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        
        if(o == null || (getClass() != o.getClass())) {
            return false;
        }
        
        OraclePgqlColumnDescriptorImpl c = (OraclePgqlColumnDescriptorImpl)o;
        
        // colName may be null on either side
        if((c.getColName() != null) && (getColName() == null)) {
            return false;
        }
        if((c.getColName() == null) && (getColName() != null)) {
            return false;
        }
        if((c.getColName() != null) && (getColName() != null)) {
            if(!c.getColName().equals(getColName())) return false;
        }
         
        if((c.getColType() == getColType()) && (c.getSqlOffset() == getSqlOffset())) {
           return true;
        }
        
        return false;
    }

    @Override
    public int hashCode(){
        // Maps VERTEX to 1, EDGE to 2 and VALUE to 3; for example VERTEX at offset 2 with a null
        // name gives 31*1 + 31*2 = 93, and a name's hash is then XORed in.
        int tInt = 0;
        Type t = getColType();
        switch(t) {
        case VERTEX:
            tInt = 1;
            break;
        case EDGE:
            tInt = 2;
            break;
        default:
            tInt = 3;
        }
        int hc = 31 * (tInt);
        hc = hc + 31 * (getSqlOffset());
        if (getColName() != null)
            hc = hc ^ getColName().hashCode();
        return hc;
    }

}

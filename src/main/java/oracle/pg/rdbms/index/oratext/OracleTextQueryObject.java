/*
 * Carries the parts of one Oracle Text query: the query body, a score and the score range it
 * applies to, the ordering direction of results, and an optional key and datatype class. Instances
 * come from the static getInstance overloads, and key and datatype class can still be changed
 * through public setters.
 */
package oracle.pg.rdbms.index.oratext;

public class OracleTextQueryObject {
    public static enum Direction {NONE, ASC, DESC};
    public static enum ScoreRange {POSITIVE, NEGATIVE};
    
    /**
     * DESC is kept only when the constructor receives a null direction; any non-null direction
     * replaces it.
     */
    private Direction m_orderByDirection = Direction.DESC;
    private ScoreRange m_scoreRange = ScoreRange.POSITIVE;
    private String m_szQueryBody;
    private int m_iScore;
    private String m_szKey;
    private Class m_dtClass;
    
    private OracleTextQueryObject(String queryBody, int score, ScoreRange scoreRange, Direction orderByDirection) {
        m_szQueryBody = queryBody;
        m_iScore = score;
        if(orderByDirection != null) {
            m_orderByDirection = orderByDirection;
        }
        // Assigned without a null check, so a null scoreRange replaces the POSITIVE default with
        // null.
        m_scoreRange = scoreRange;
    }
    
    public static OracleTextQueryObject getInstance(String queryBody, int score,
            ScoreRange scoreRange, Direction orderByDirection) {
        return new OracleTextQueryObject(queryBody, score, scoreRange, orderByDirection);
    }
    
    /**
     * The key, and in the next overload the datatype class, are set after construction through the
     * public setters; the shorter overloads leave them null.
     */
    public static OracleTextQueryObject getInstance(String queryBody, int score,
            ScoreRange scoreRange, Direction orderByDirection,
            String key) {
        OracleTextQueryObject otqo = new OracleTextQueryObject(queryBody, score, scoreRange, orderByDirection);
        otqo.setKey(key);
        return otqo;
    }

    public static OracleTextQueryObject getInstance(String queryBody, int score,
            ScoreRange scoreRange, Direction orderByDirection,
            String key, Class dtClass) {
        OracleTextQueryObject otqo = new OracleTextQueryObject(queryBody, score, scoreRange, orderByDirection);
        otqo.setKey(key);
        otqo.setDatatypeClass(dtClass);
        return otqo;
    }
    
    public Direction getOrderByDirection() {
        return m_orderByDirection;
    }

    public ScoreRange getScoreRange() {
        return m_scoreRange;
    }
    
    public String getQueryBody() {
        return m_szQueryBody;
    }
    
    public int getScore() {
        return m_iScore;
    }
    
    public String getKey() {
        return m_szKey;
    }

    public Class getDatatypeClass() {
        return m_dtClass;
    }

    public void setDatatypeClass(Class dtClass) {
        m_dtClass = dtClass;
    }

    public void setKey(String key) {
        m_szKey = key;
    }

}

package oracle.pg.rdbms;

import java.sql.SQLException;

/**
  * This interface specifies the signatures of methods
  * that manage statistics of a property graph.
  */
public interface OracleStats {

  /**
   * Analyze graph.
   * @param iPercent Sample percent
   * @param schema   Schema to analyze
   * @param threads  Number of parallel threads
   */
  void analyze(float iPercent, String schema, int threads)
    throws SQLException;

  /**
   * Analyze graph.
   * @param threads  Number of parallel threads
   */
  void analyze(int threads)
    throws SQLException;

  /**
   * Analyze graph.
   * @param iPercent Sample percent
   * @param schema   Schema to analyze
   */
  void analyze(float iPercent, String schema)
    throws SQLException;

  /**
   * Create statistics table
   * @param     statTableName  Statistics table name
   */
  void createStatTable(String statTableName)
    throws SQLException;

  /**
   * Export vertex statistics data.
   * @param statTableName  Statistics table name
   * @param dmpFilePath    Directory path
   */
  void expVertexStat(String statTableName,
                  String dmpFilePath)
    throws SQLException;

  /**
   * Export edge statistics data.
   * @param statTableName  Statistics table name
   * @param dmpFilePath    Directory path
   */
  void expEdgeStat(String statTableName,
                  String dmpFilePath)
    throws SQLException;

  /**
   * Import vertex statistics data.
   * @param statTableName  Statistics table name
   * @param szTabName      Table name
   */
  void impVertexStat(String statTableName,
                  String szTabName)
    throws SQLException;

  /**
   * Import edge statistics data.
   * @param statTableName  Statistics table name
   * @param szTabName      Table name
   */
  void impEdgeStat(String statTableName,
                  String szTabName)
    throws SQLException;

}

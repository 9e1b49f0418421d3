package oracle.pg.rdbms;

/**
 * Markers are used to form a temp table name
 */
interface DataLoaderConstants
{
  static final String szKeepWorkTab          = "KEEP_WORK_TABS=T";
  static final String szKeepTmpFile          = "KEEP_TMP_FILES=T";
  //Temp table marker for vetex temp table
  static final String szMarker_EV            = "$TWDLEV";
  //Temp table marker for edge temp table
  static final String szMarker_EE            = "$TWDLEE";
  //Temp table marker for vertex vertex temp table
  static final String szMarker_TV            = "$TWDLTV";
  //Temp table marker for vertex edge temp table
  static final String szMarker_TE            = "$TWDLTE";
  //Temp table marker for vetex temp table - update
  static final String szMarker_EV_U          = "$TWDLEVU";
  //Temp table marker for edge temp table - update
  static final String szMarker_EE_U          = "$TWDLEEU";
  //Temp table marker for vertex vertex temp table - update
  static final String szMarker_TV_U          = "$TWDLTVU";
  //Temp table marker for vertex edge temp table - update
  static final String szMarker_TE_U          = "$TWDLTEU";
  //Temp table marker for vetex temp table
  static final String szMarker_EV_C            = "$TWDLEVC";
  //Temp table marker for edge temp table
  static final String szMarker_EE_C            = "$TWDLEEC";
  //Temp table marker for vertex vertex temp table
  static final String szMarker_TV_C            = "$TWDLTVC";
  //Temp table marker for vertex edge temp table
  static final String szMarker_TE_C            = "$TWDLTEC";
  //Sub-Markers for vetex temp table
  static final String szMarker_VT_C1         = "$TWDLVTC1";
  static final String szMarker_VT_C2         = "$TWDLVTC2";
  static final String szMarker_VT_C3         = "$TWDLVTC3";
  //Sub-Markers for edge temp table
  static final String szMarker_GE_C1         = "$TWDLGEC1";
  static final String szMarker_GE_C2         = "$TWDLGEC2";
  static final String szMarker_GE_C3         = "$TWDLGEC3";
  static final String szMarker_GE_C4         = "$TWDLGEC4";
  //Sub-Markers for vetex temp table - update
  static final String szMarker_EV_U_C1         = "$TWDLEVUC1";
  static final String szMarker_EV_U_C2         = "$TWDLEVUC2";
  static final String szMarker_EV_U_C3         = "$TWDLEVUC3";
  //Sub-Markers for edge temp table - update
  static final String szMarker_EE_U_C1         = "$TWDLEEUC1";
  static final String szMarker_EE_U_C2         = "$TWDLEEUC2";
  static final String szMarker_EE_U_C3         = "$TWDLEEUC3";
  static final String szMarker_EE_U_C4         = "$TWDLEEUC4";
  //Sub-Markers for vetex temp table - update
  static final String szMarker_TV_U_C1         = "$TWDLTVUC1";
  static final String szMarker_TV_U_C2         = "$TWDLTVUC2";
  static final String szMarker_TV_U_C3         = "$TWDLTVUC3";
  //Sub-Markers for edge temp table - update
  static final String szMarker_TE_U_C1         = "$TWDLTEUC1";
  static final String szMarker_TE_U_C2         = "$TWDLTEUC2";
  static final String szMarker_TE_U_C3         = "$TWDLTEUC3";
  static final String szMarker_TE_U_C4         = "$TWDLTEUC4";
  static final String szPDML                 = "PDML=T";
  static final String szPDDL                 = "PDDL=T";
  static final String szNoDup                = "NO_DUP=T";
  /**
   * The name says no overlap, but the option sets OVERLAP to F rather than T.
   */
  static final String szNoOverlap            = "OVERLAP=F";
  //the new value for a duplicate key overrides the old.
  static final String szUseNewValForDupKey   = "USE_NEW_VAL_FOR_DUP_KEY=T";
}

package oracle.pg.common;

/**
 * 
 * Provide common set of properties and methods for Cache classes
 * 
 *
 */
abstract class CommonCache {
   static SimpleLog ms_log             = SimpleLog.getLog(CommonCache.class);
   /**
    * Read once per class load; getPtnID masks with this value minus one, so it must be a power of
    * two for every partition to be reachable.
    */
   static int ms_iCachePtnNum          = ParametersBase.getInstance().getCachePtnNum();
   protected String m_szGraphName      = null;
   protected OraclePropertyGraphBase m_opg = null;

   /**
    * Compute the id of the partition based on vid or eid 
    * 
    * @param l vid or eid based on which to do the hash
    * @return the partition id the vid or eid go to
    */
   protected int getPtnID(long l) {
      // Negative ids are negated before masking, e.g. with 8 partitions both 5 and -5 go to
      // partition 5. Long.MIN_VALUE stays negative after negation, but the mask still yields a
      // value in range.
      if(l<0) {
         return (int) ((0-l)&(ms_iCachePtnNum-1));
      }
      return (int) (l&(ms_iCachePtnNum-1));
   }

   CommonCache(OraclePropertyGraphBase opg) {
      ms_log.debug("CommonCache: Constructor, graphName ", opg.getGraphName());
      m_szGraphName   = opg.getGraphName();
      m_opg           = opg;
   }
}

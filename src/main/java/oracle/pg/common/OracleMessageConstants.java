/*
 * Declares shared Message constants, each built from a string key, plus one preallocated
 * NumberFormatException. As interface fields they are implicitly public, static and final, and any
 * implementing class can use them without qualification.
 */
package oracle.pg.common;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * This interface provide the declaration message for messaging exceptions
 */
public interface OracleMessageConstants extends MesgConsts
{
  Message MSG_ERR_ID_CANNOT_BE_NULL =
    new Message("ERR_ID_CANNOT_BE_NULL");
  
  Message MSG_ERR_ARG_CANNOT_BE_NULL =
    new Message("ERR_ARG_CANNOT_BE_NULL");
  
  Message MSG_TXT_IDX_NOT_FOUND = 
    new Message("ERR_TXT_IDX_NOT_FOUND");
  
  Message MSG_IDX_KEY_NOT_NULL =
    new Message("ERR_IDX_KEY_NOT_NULL");
  
  Message MSG_IDX_KEYS_NOT_NULL =
    new Message("ERR_IDX_KEYS_NOT_NULL");

  Message MSG_V_AUTO_IDX_NOT_EXIST =
    new Message("ERR_V_AUTO_IDX_NOT_EXIST");
  
  Message MSG_E_AUTO_IDX_NOT_EXIST =
    new Message("ERR_E_AUTO_IDX_NOT_EXIST");
  
  Message MSG_V_AUTO_IDX_MUST_SOLR_OR_LUCENE =
    new Message("ERR_V_AUTO_IDX_MUST_SOLR_OR_LUCENE");
  
  Message MSG_E_AUTO_IDX_MUST_SOLR_OR_LUCENE =
    new Message("ERR_E_AUTO_IDX_MUST_SOLR_OR_LUCENE");  

  //preallocated number-format-exception
  NumberFormatException ms_nfe =
    new NumberFormatException("null value");
  
  /**
   * Unlike the other constants, this one passes a second argument, "remove", along with its key.
   */
  Message MSG_ERR_NO_OP_SUPPORTED = 
    new Message("ERR_NO_OP_SUPPORTED", "remove");

  Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message(
      "ERR_NO_ELEM_TO_BE_CONSUMED");  

  Message MG_ERR_USER_REQ_OP_CANCEL = new Message(
      "ERR_USER_REQ_OP_CANCEL");    

  
}

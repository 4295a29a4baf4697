package com.ibm.di.plugin.mqe.config;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;

import java.util.Enumeration;

/**
 * Sends one admin message and waits for its reply. All state is static, and WAIT_INTERVAL is a
 * mutable static, so a change to it applies to every caller.
 */
public class AdminMsg {
    
    /**
     * The name of the Administration Queue.
     */
    public final static String ADMIN_Q_NAME = "AdminQ";
    
    /**
     * The name of the Administration Reply Queue.
     */
    public final static String REPLY_TO_Q = "AdminReplyQ";
    
    /**
     * The time to wait for the reply from the Admin Queue; Default is 10 seconds.
     */        
    public static  int WAIT_INTERVAL = 10*1000;  //ten seconds
    
    /**
     * Sends an Admin Message to the Admin Queue on the specified QM (target). The message
     * is sent synchronously (<code>sendWaitMessage</code>) - this method will wait  for the target QM to reply
     * until the specified interval - by default 10 seconds.
     * @param manager Queue Manager to be used to send the message.
     * @param target Name of the target Queue Manager onto which operations are being requested.
     * @param aMsg Preloaded AdminMsg to send.  
     * @throws Exception Thrown if errors, or timeout occur.
     * @return Returned Admin fields, if successful.
     */
    public static MQeFields sendWaitMessage(MQeQueueManager manager, String target, MQeAdminMsg aMsg)
        throws Exception 
    {           
        MQeAdminMsg returnMsg;
    
        // Priming must run before the put. The wait fields copy the message id written into aMsg,
        // so only a reply carrying that id is accepted.
        MQeFields waitingFields = primeAdminMsg(target, aMsg);
        returnMsg = processAdminMsg(manager, target, aMsg, waitingFields);
        
        // Check we return a response
        checkAdminReply(returnMsg);
        ConfigLog.debug("Admin request was successful.");
        
        // Reached only when a reply arrived with return code 0. A null reply or any other code
        // throws inside checkAdminReply.
        return returnMsg.getOutputFields();
    }
    private static MQeFields primeAdminMsg(String target, MQeAdminMsg aMsg) throws Exception 
    {        
        // Setup the Admin Message
        aMsg.setTargetQMgr(target);
        
        // The admin structure version number is 1
        aMsg.putInt("\u00b7", 1);
        
        //  This is the queue where the reply returns back to.
        aMsg.putAscii("\u00b5", AdminMsg.REPLY_TO_Q);
        aMsg.putAscii("\u00b6", target);
        // Each call writes a new hex string of MQe.uniqueValue(), so repeated sends carry
        // different ids.
        aMsg.putArrayOfByte("\u00b0", Long.toHexString(MQe.uniqueValue()).getBytes());
            
        // Let's setup a MQeFields Object to use in the wait message call
        // The message id will be used to confirm that we got the right reply back.
        MQeFields waitingFields = new MQeFields();
        // The wait fields hold only this id, so waitForMessage matches replies on that single
        // field.
        waitingFields.putArrayOfByte("\u00b0", aMsg.getArrayOfByte("\u00b0"));
        
        return waitingFields;
    }
    
    private static MQeAdminMsg processAdminMsg(MQeQueueManager manager, String target, 
    MQeAdminMsg aMsg, MQeFields waitFields) throws Exception 
    {
        ConfigLog.debug("Put admin message to QM/queue: " + target + "/" + AdminMsg.ADMIN_Q_NAME + "; using QM: "+manager.getName());
        // The message goes to ADMIN_Q_NAME on the target QM.
        manager.putMessage(target, AdminMsg.ADMIN_Q_NAME, aMsg, null, 0L);
        ConfigLog.debug("... waiting for a response to the admin message");
        // Waits on REPLY_TO_Q of the target QM, the same reply-to queue primed into the message,
        // for at most WAIT_INTERVAL milliseconds.
        return (MQeAdminMsg)manager.waitForMessage(target, AdminMsg.REPLY_TO_Q, 
            waitFields, null, 0L, AdminMsg.WAIT_INTERVAL);
    }
    
    /**
     * Throws with the reply's reason on a null reply or a nonzero return code. Otherwise it
     * returns true.
     */
    private static boolean checkAdminReply(MQeAdminMsg aMsg) throws Exception {
        
        boolean bReturnCode = true;
        
        // Lets examine the reply
        if (aMsg != null) {
            if (aMsg.getRC() != 0) {
                ConfigLog.debug("Action failed: " + aMsg.getReason());
                
                // Return code 2: the reply carries the fields in error
                if (aMsg.getRC()==2) {
                    MQeFields errorFields = aMsg.getErrorFields();
                    
                    Enumeration fieldNames = errorFields.fields();
                    ConfigLog.debug("ERRORS: "+errorFields.dumpToString("#0 \t #1\t #2\r\n"));
                    
                    while (fieldNames.hasMoreElements()) {
                        
                        String fieldName = (String)fieldNames.nextElement();
                        
                        // Starts empty, so a field skipped below logs nothing.
                        String[] tempString = new String[0];
                        
                        // Get the array if it is of ascii array type
                        if (errorFields.dataType(fieldName) == '\u00ca' ) {
                            tempString = errorFields.getAsciiArray(fieldName);
                        }else {
                            
                            // just get the ascii of it.
                            if  (fieldName.indexOf(':') < 0) {
                                tempString = new String[1];
                                tempString[0] = errorFields.getAscii(fieldName);
                            }
                        }
                        for (int index = 0; index < tempString.length; index++) {
                            ConfigLog.debug("Field in error: "+fieldName+"  "+tempString[index]);
                        }
                    }
                }
                // Every nonzero code ends here, after the field logging that only code 2 gets.
                throw new Exception(aMsg.getReason());
            }
        } else {
            ConfigLog.debug("No response received to the request.");
            throw new Exception("No response message received.");
        }
        
        return bReturnCode;
    }
}

package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;

/**
 * Stand-in for the MQe library's MQeConnectionAdminMsg: creates the
 * connection to the named queue manager, whose "cads" fields give the
 * address ("cad") that messages for that manager go to.
 */
public class MQeConnectionAdminMsg extends MQeAdminMsg {

    public MQeConnectionAdminMsg(String queueManager) {
        super(CONNECTIONS);
        setName(queueManager);
    }
}

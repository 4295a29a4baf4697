package com.ibm.mqe.administration;

/**
 * Stand-in for the MQe library's MQeRemoteQueueAdminMsg: defines, on the
 * target queue manager, a queue that another queue manager owns; messages
 * put to it go through the connection to the owner.
 */
public class MQeRemoteQueueAdminMsg extends MQeQueueAdminMsg {

    public MQeRemoteQueueAdminMsg(String owner, String queue) {
        super(owner, queue);
    }
}

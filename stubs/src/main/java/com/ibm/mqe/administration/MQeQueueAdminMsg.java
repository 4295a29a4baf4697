package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;

/**
 * Stand-in for the MQe library's MQeQueueAdminMsg: creates a queue of the
 * target queue manager; its "qfd" field names the disk adapter and, after
 * the first ':', the folder that keeps the queue's messages.
 */
public class MQeQueueAdminMsg extends MQeAdminMsg {

    public MQeQueueAdminMsg(String queueManager, String queue) {
        super(QUEUES);
        setName(queueManager, queue);
    }

    /** Names the queue by its owning queue manager and its own name. */
    public void setName(String queueManager, String queue) {
        setName(queueManager + "+" + queue);
    }
}

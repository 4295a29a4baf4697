package com.ibm.mqe.administration;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;

/**
 * Stand-in for the MQe library's MQeCommunicationsListenerAdminMsg:
 * creates a listener that, while its queue manager is active, takes the
 * messages other managers send to it over TCP.
 */
public class MQeCommunicationsListenerAdminMsg extends MQeAdminMsg {

    public MQeCommunicationsListenerAdminMsg() {
        super(LISTENERS);
    }

    /**
     * @param adapter the network adapter
     * @param port the TCP port listened on
     * @param timeout milliseconds a connection may stay silent
     * @param maxChannels the most channels at once; kept in the registry only
     */
    public void create(String adapter, int port, long timeout, int maxChannels) {
        MQeFields fields = new MQeFields();
        fields.putAscii("adapter", adapter);
        fields.putInt("port", port);
        fields.putLong("timeout", timeout);
        fields.putInt("maxChannels", maxChannels);
        create(fields);
    }
}

package com.ibm.mqe;

/**
 * Stand-in for the MQe library's MQeAdminMsg: a request to create one
 * resource of a queue manager. Put to a queue manager's admin queue, it is
 * carried out against that manager's registry, and comes back on the
 * reply-to queue with its return code, reason, error and output fields.
 */
public class MQeAdminMsg extends MQeFields {

    /** The kinds of resource, each a section of the registry. */
    protected static final String CONNECTIONS = "Connections";
    protected static final String QUEUES = "Queues";
    protected static final String LISTENERS = "Listeners";

    static final String KIND = "kind";
    static final String NAME = "name";
    static final String PARAMETERS = "parameters";
    private static final String TARGET = "target";
    static final String RC = "rc";
    static final String REASON = "reason";
    static final String ERRORS = "errors";
    static final String OUTPUT = "output";

    protected MQeAdminMsg(String kind) {
        putAscii(KIND, kind);
    }

    /** Asks to create the resource with these fields. */
    public void create(MQeFields parameters) {
        putFields(PARAMETERS, parameters);
    }

    /** Names the resource. */
    public void setName(String name) {
        putAscii(NAME, name);
    }

    /** Names the queue manager that owns the resource. */
    public void setTargetQMgr(String queueManager) {
        putAscii(TARGET, queueManager);
    }

    /** 0 when the request was carried out. */
    public int getRC() {
        return getInt(RC);
    }

    public String getReason() {
        return getAscii(REASON);
    }

    public MQeFields getErrorFields() {
        return getFields(ERRORS);
    }

    public MQeFields getOutputFields() {
        return getFields(OUTPUT);
    }
}

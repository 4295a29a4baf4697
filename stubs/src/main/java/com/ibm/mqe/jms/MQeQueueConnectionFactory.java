package com.ibm.mqe.jms;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.jms.QueueConnection;

/**
 * Stand-in for the MQe library's MQeQueueConnectionFactory: a JMS
 * connection to the queue manager that an ini file configures.
 */
public class MQeQueueConnectionFactory {

    private String iniFile;

    public void setIniFileName(String iniFile) {
        this.iniFile = iniFile;
    }

    /**
     * Activates the queue manager of the ini file, whose sections each start
     * with a "[Section]" line, followed by "(type)name=value" lines.
     */
    public QueueConnection createQueueConnection() throws Exception {
        MQeFields sections = new MQeFields();
        MQeFields section = null;
        BufferedReader in = new BufferedReader(new FileReader(iniFile));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[")) {
                    section = new MQeFields();
                    sections.putFields(line.substring(1, line.indexOf(']')), section);
                } else if (line.indexOf('=') > 0) {
                    section.putAscii(line.substring(line.indexOf(')') + 1, line.indexOf('=')),
                        line.substring(line.indexOf('=') + 1));
                }
            }
        } finally {
            in.close();
        }
        MQeQueueManager manager = new MQeQueueManager();
        manager.activate(sections);
        return (QueueConnection)MQeJmsObject.make(QueueConnection.class, new MQeJmsObject(manager, null, null, null));
    }
}

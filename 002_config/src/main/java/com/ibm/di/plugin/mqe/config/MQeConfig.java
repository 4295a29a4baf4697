package com.ibm.di.plugin.mqe.config;

import com.ibm.mqe.MQeAdminMsg;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.administration.MQeCommunicationsListenerAdminMsg;
import com.ibm.mqe.administration.MQeConnectionAdminMsg;
import com.ibm.mqe.administration.MQeQueueAdminMsg;
import com.ibm.mqe.administration.MQeRemoteQueueAdminMsg;
import com.ibm.mqe.jms.MQeQueueConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Command-line tool that creates or tests a client or server MQe queue manager from a properties
 * file. Every argument or property error ends the process with exit code -1.
 */
public class MQeConfig {

    public static final String PROP_CLIENT_ROOT_FOLDER="clientRootFolder";
    public static final String PROP_CLIENT_PIN="clientPin";    
    public static final String PROP_CLIENT_KEY_RING_PASSWORD="clientKeyRingPassword";
    public static final String PROP_CLIENT_REGISTRY_TYPE="clientRegistryType";
    public static final String PROP_SERVER_ROOT_FOLDER="serverRootFolder";
    public static final String PROP_SERVER_IP="serverIP";
    public static final String PROP_SERVER_PIN="serverPin";
    public static final String PROP_SERVER_KEY_RING_PASSWORD="serverKeyRingPassword";
    public static final String PROP_SERVER_REGISTRY_TYPE="serverRegistryType";
    public static final String PROP_SERVER_LISTENING_ADAPTER = "serverListeningAdapter";
    public static final String PROP_COMMUNICATION_PORT = "communicationPort";
    public static final String PROP_DEBUG = "debug";
    
    public static final String QM_NAME_CLIENT = "PWStoreClient";
    public static final String QM_NAME_SERVER = "PWStoreServer";
    public static final String STORE_QUEUE_NAME = "passwords";    
        
    public static final String REGISTRY_FOLDER = "Registry";
    public static final String QUEUES_FOLDER = "Queues";
    
    public static final String INI_FILE_CLIENT = "pwstore_client.ini";
    public static final String INI_FILE_SERVER = "pwstore_server.ini";
    
    public static final String REGISTRY_VALUE_FILE = "FileRegistry";
    public static final String ADAPTER_VALUE_FAST_NETWORK = "FastNetwork";

    private static final String DISK_FIELDS_ADAPTER = "com.ibm.mqe.adapters.MQeDiskFieldsAdapter:";

    
    private static final String MODE_CREATE = "create";
    private static final String MODE_TEST = "test";
    
    private static final String TYPE_CLIENT = "client";
    private static final String TYPE_SERVER = "server";    
    
    private static final String SECTION_CHANNEL_MANAGER = "ChannelManager"; 
    private static final String SECTION_LISTENER = "Listener"; 
    
    private static final String LISTENER_NAME = "StorageListener"; 
    
    private static final String TEST_MESSAGE_TEXT = "MQeConfig test message";
    
    /**
     * The main method is the program entry point.
     * @param args Arguments passed in via the commandline.
     */
    public static void main(String[] args) {
        
        // Needs the properties file, mode and type in that order. Further arguments are ignored.
        if (args.length<3){
            showUsage();
            System.exit(-1);
        }
        
        String cfgFile = args[0];
        Properties properties = null;
        try {
            // Read values from properties file
            properties = new Properties();
            FileInputStream cfgStream = new FileInputStream(cfgFile);
            try {
                properties.load(cfgStream);
            } finally {
                cfgStream.close();
            }
        } catch (Exception e) {
            ConfigLog.logException("Colud not load configuration file '"+cfgFile+"'", e);
            System.exit(-1);    
        }        
        
        // Validate mode
        String mode = args[1];
        // Mode and type compare without case, so "CREATE" or "Server" are accepted.
        if (!(mode.equalsIgnoreCase(MODE_CREATE) || mode.equalsIgnoreCase(MODE_TEST))) {
            ConfigLog.logError("Invalid mode '"+ mode + "'.");
            showUsage();
            System.exit(-1);
        }
        
        // Validate type
        String type = args[2];
        if (!(type.equalsIgnoreCase(TYPE_CLIENT) || type.equalsIgnoreCase(TYPE_SERVER))) {
            ConfigLog.logError("Invalid type '"+ type + "'.");
            showUsage();
            System.exit(-1);
        }

        // Boolean.valueOf gives true only for "true" in any case. A missing or other debug value
        // turns debug logging off.
        ConfigLog.setDebugEnabled(Boolean.valueOf(properties.getProperty(PROP_DEBUG)).booleanValue());
        
        // Validate communication port
        String communicationPort = properties.getProperty(PROP_COMMUNICATION_PORT);
        // Checked for both types, but used only in the client's connection address. The server's
        // port comes from the Listener section of its ini file.
        if (communicationPort == null || communicationPort.trim().length() == 0) {
            ConfigLog.logError("Property '" + PROP_COMMUNICATION_PORT + "' is NULL or empty.");
            System.exit(-1);
        }
        try {
            // Parsed only to validate it, and the string is used unchanged. Surrounding spaces
            // pass the empty check above but make parseInt fail, so the value must be digits only.
            Integer.parseInt(communicationPort);
        } catch(NumberFormatException e) {
            ConfigLog.logError("Invalid numeric value for property '"+PROP_COMMUNICATION_PORT+"': '"+communicationPort+"'.");
            System.exit(-1);
        }        
        
        ConfigLog.logMsg("MQeConfig started in '"+mode+"' mode, '"+type+"' type; configuration file: "+cfgFile+"."); 
        
        if (type.equalsIgnoreCase(TYPE_CLIENT)){

            // Locate server ip
            String serverIP = properties.getProperty(PROP_SERVER_IP);
            if (serverIP == null || serverIP.trim().length() == 0) {
                ConfigLog.logError("Property '"+PROP_SERVER_IP+"' is NULL or empty.");
                System.exit(-1);                
            }      
            
            // Locate client root folder
            String qmRootFolder = properties.getProperty(PROP_CLIENT_ROOT_FOLDER);
            if (qmRootFolder==null || qmRootFolder.length()==0) {
                ConfigLog.logError("Client QueueManager root folder property '"+PROP_CLIENT_ROOT_FOLDER+"' not specified in configuration file.");            
                System.exit(-1);
            }
            
            // Appends the separator so the file names below can be concatenated. For example,
            // "/opt/qm" becomes "/opt/qm/" and the ini file becomes "/opt/qm/pwstore_client.ini".
            if (!qmRootFolder.endsWith(File.separator)) {
                qmRootFolder = qmRootFolder + File.separator;
            }
            
            String mqeIniFile = qmRootFolder + INI_FILE_CLIENT;
            String queuesFolder = qmRootFolder + QUEUES_FOLDER; 
            
            if (mode.equalsIgnoreCase(MODE_CREATE)){
                QueueManager tempManager = null;
                try {
                    // The order matters. The ini file is written, then the disk structure is
                    // built, then the QM is started from that ini, because the admin messages
                    // below need a running QM.
                    QueueManagerCreator.createClientQmIniFile(properties, QM_NAME_CLIENT);

                    // Initialize MQe required disk structure
                    QueueManagerCreator.createQmDefaultStructure(mqeIniFile, queuesFolder);
                    
                    // The client QM sends both admin messages to itself (target QM_NAME_CLIENT).
                    // With serverIP "myhost" and port 8080 the connection address is
                    // "FastNetwork:myhost:8080".
                    tempManager = new QueueManager(mqeIniFile);

                    // Create channel info
                    createConnection(QM_NAME_SERVER, ADAPTER_VALUE_FAST_NETWORK + ":" + serverIP + ":" + communicationPort, null, 
                        QM_NAME_CLIENT, tempManager.getQueueManager());
                    
                    // Create remote password queue
                    createRemoteQueue(STORE_QUEUE_NAME, QM_NAME_CLIENT, QM_NAME_SERVER, tempManager.getQueueManager(), (byte)1, 
                        null,null,null, DISK_FIELDS_ADAPTER+queuesFolder);  
                    
                    tempManager.close();
                    
                    ConfigLog.logMsg("Client MQe configiguration successfully completed.");
                } catch (Exception e) {
                    // A create failure is logged but not rethrown, so main returns without calling
                    // System.exit.
                    ConfigLog.logException("Client MQe configuration failed", e);
                } finally {
                    closeQueueManager(tempManager);
                }                
                
            } else if ( mode.equalsIgnoreCase(MODE_TEST)) {
                // Sends through the client QM to QM_NAME_SERVER+STORE_QUEUE_NAME, which the remote
                // queue definition points at the server.
                testSend (mqeIniFile, QM_NAME_SERVER, STORE_QUEUE_NAME); 
            }
        } else if (type.equalsIgnoreCase(TYPE_SERVER)){
            
            // Locate server root folder
            String qmRootFolder = properties.getProperty(PROP_SERVER_ROOT_FOLDER);            
            if (qmRootFolder==null || qmRootFolder.length()==0) {
                ConfigLog.logError("Server QueueManager root folder property '"+PROP_SERVER_ROOT_FOLDER+"' not specified in configuration file.");            
                System.exit(-1);
            }
            
            if (!qmRootFolder.endsWith(File.separator)) {
                qmRootFolder = qmRootFolder + File.separator;
            }            
            
            String mqeIniFile = qmRootFolder + INI_FILE_SERVER;
            String queuesFolder = qmRootFolder + QUEUES_FOLDER; 
            
            if (mode.equalsIgnoreCase(MODE_CREATE)){
                QueueManager tempManager = null;
                try {
                    // Same order as the client branch. The server defines a listener and a local
                    // queue instead of a connection.
                    QueueManagerCreator.createServerQmIniFile(properties, QM_NAME_SERVER);

                    QueueManagerCreator.createQmDefaultStructure(mqeIniFile, queuesFolder);
                    
                    // The listener settings are read from the ini sections loaded here. The local
                    // queue is sent with qms unset and qmqs set to -1.
                    tempManager = new QueueManager(mqeIniFile);
                    
                    // Creating Listener
                    createListener(tempManager.getSections(), tempManager.getQueueManager());
                    
                    // Create local password queue
                    createLocalQueue(STORE_QUEUE_NAME, null, null, null, null, new Integer(-1), 
                    QM_NAME_SERVER, DISK_FIELDS_ADAPTER+queuesFolder, tempManager.getQueueManager());  
                    tempManager.close();                    
                    
                    ConfigLog.logMsg("Server MQe configiguration successfully completed.");
                } catch (Exception e) {
                    // As on the client side, the failure is only logged.
                    ConfigLog.logException("Server MQe configiration failed", e);
                } finally {
                    closeQueueManager(tempManager);
                }                 
                
            } else if ( mode.equalsIgnoreCase(MODE_TEST)) {
                // Receives on the server QM by plain queue name, because the queue is local there.
                testReceive (mqeIniFile, QM_NAME_SERVER, STORE_QUEUE_NAME); 
            }            
        }
    }

    /**
     * Builds and sends the required Admin message for creating the connection for the
     * named QM.  Sends to the target QM, from the source QM.
     * @param qmName the String name of the Queue Manager the connection leads to.
     * @param address the String address to be used to connect to this connection.
     * @param ccc the String value stored in the connection's "ccc" field.
     * @param targetQMgr The String name of the QueueManager that the message will be sent to.
     * @param mqeRuntime The MQeQueueManager performing the work.
     * @throws Exception thrown if an error occurs during this processing.
     */
    private static void createConnection (String qmName, String address, String ccc, 
        String targetQMgr, MQeQueueManager mqeRuntime) 
        throws Exception {
        
        ConfigLog.debug("Building connection admin message...");
        
        MQeAdminMsg aMsg;
        
        // Instantiate a MQeConnectionAdminMsg object as the Admin Message      
        aMsg = new MQeConnectionAdminMsg(qmName);
        
        //-----------------------------------------------------------------------
        // Stream the data required to create the channel
        //  into a MQeFields
        //-----------------------------------------------------------------------        
        MQeFields fields = new MQeFields();
        
        // CCC is required for all connection creates.
        fields.putAscii("ccc", ccc);
        
        // If this is not set, it will be an inbound channel.
        if (address != null){
            // A one-element address list gives the connection a single outbound address.
            MQeFields tempFields[] = new MQeFields[1];
            tempFields[0] = new MQeFields();
            tempFields[0].putAscii("cad", address);
            
            // Put in the list of addresses
            fields.putFieldsArray("cads", tempFields);
        }       
        // Must follow the field setup, because create takes the finished fields.
        aMsg.create(fields);        
        
        // The channel name is the conversation ID in MQe
        aMsg.setName(qmName);

        // Send message.
        AdminMsg.sendWaitMessage(mqeRuntime, targetQMgr, aMsg);
    }

    /**
     * Closes a queue manager that a create step started, also after a failed step.
     * A close that fails is only logged.
     */
    private static void closeQueueManager(QueueManager tempManager) {
        try {
            if (tempManager != null) {
                tempManager.close();
            }
        } catch (Exception e) {
            ConfigLog.logException("Could not close queue manager", e);
        }
    }

    private static void showUsage() {
        System.out.println("");
        System.out.println("MQeConfig usage:");
        System.out.println("MQeConfig <configuration file> <mode: create|test> <type: client|server>"); 
    }
     
    /**
    * Builds and sends the required Admin message for define a remote queue definition.
    * @param queueName the String name of the remote queue being defined.
    * @param targetQMgr the String name of the QueueManager that the message will be sent to.
    * @param remoteQMgr the String name of the Queue Manager that owns the queue.
    * @param mqeRuntime The MQeQueueManager performing the work.
    */
    private static void createRemoteQueue(
        String queueName, 
        String targetQMgr, 
        String remoteQMgr, 
        MQeQueueManager mqeRuntime, 
        byte qmode,                
        String qco,
        String qcr,
        String qau,
        String qfd)
        throws Exception {
            
        ConfigLog.debug("Building admin message to create remote queue: "+
            remoteQMgr + "+" + queueName +
            "; QM: " + targetQMgr + 
            "; adapter: " + qfd +
            ".");
        
        MQeAdminMsg aMsg;
        
        // Instanciate a MQeRemoteQueueAdminMsg object as the Admin Message.
        //   The queue name is the name that will be used to identify the   
        //   queue on the remote queue manager
        aMsg = new MQeRemoteQueueAdminMsg(remoteQMgr, queueName);        
        
        //-----------------------------------------------------------------------
        // Stream the data required to create the queue
        // into an MQeFields object
        //-----------------------------------------------------------------------
        MQeFields fields = new MQeFields();
        
        // Build up the given group of attributes in the field list.
        // Stream the required mode.
        fields.putByte("qm", qmode);
        
        // Optional attributes are streamed only when non-null. main passes null for all three, so
        // only "qm" and "qfd" are sent.
        if (qcr != null) {
            fields.putAscii("qcr", qcr);
        }        

        if (qau != null) {
            fields.putAscii("qau", qau);
        }
        
        if (qco != null) {
            fields.putAscii("qco", qco);
        }
        // Stream the queue adapter
        fields.putAscii("qfd", qfd);
        
        // Add the fields for the remote queue to the Admin Message.
        aMsg.create(fields);
        
        // Issue the Admin Command
        AdminMsg.sendWaitMessage(mqeRuntime, targetQMgr, aMsg);       
    }
    
    /**
    * Builds and sends the required Admin message for define a local queue.
    */
    private static void createLocalQueue(
        String qmName, 
        String qco, 
        String qcr, 
        String qau, 
        Integer qms,
        Integer qmqs, 
        String  targetQMgr,
        String adapterFields, 
        MQeQueueManager mqeRuntime) 
        throws Exception {
        
        // qmName carries the queue name; the caller passes STORE_QUEUE_NAME.
        ConfigLog.debug("Building admin message to create local queue: "+
            qmName + "; on QM: " + targetQMgr + ".");
                
        MQeQueueAdminMsg aMsg;
        
        // Instanciate a MQeQueueAdminMsg object as the Admin message.
        aMsg = new MQeQueueAdminMsg(targetQMgr, qmName);
        
        //--------------------------------------------------------------
        // Stream the data required to create the queue into the
        // object.
        //-------------------------------------------------------------- 
        MQeFields fields = new MQeFields();
        
        if (qcr != null) {
            fields.putAscii("qcr", qcr);
        }
        
        if (qau != null){
            fields.putAscii("qau",qau);
        }        
        
        if (qco != null){
            fields.putAscii("qco", qco);
        }
        
        // Stream the optional maximum message size.
        if (qms != null){
            // A null argument leaves the field out of the message.
            fields.putInt("qms", qms.intValue());
        }

        // Stream the optional maximum number of messages on the queue.
        if (qmqs != null) {
            fields.putInt("qmqs", qmqs.intValue());
        }        
        
        // Add the adapter fields to the create admin message
        fields.putAscii("qfd", adapterFields);
        // The queue is named on targetQMgr, the same QM the message is sent to, so it is created
        // local to that QM.
        aMsg.create(fields);    
        
        // Set the queue name parameter 
        aMsg.setName(targetQMgr, qmName);
                
        // Issue the Admin Command
        AdminMsg.sendWaitMessage(mqeRuntime, targetQMgr, aMsg);
    }
    
    /**
    * Creates a Listener on the QM
    * @throws Exception thrown if an error occurs during this processing.
    */
    private static void createListener(MQeFields sections, MQeQueueManager mqeRuntime) 
        throws Exception {
        
        // Requires a Listener section with a "Listen" entry. For "A:B:8082" the host is "A" (text
        // before the first ':') and the port is 8082 (text after the last ':'). Parts in between
        // are ignored.
        if (!sections.contains(SECTION_LISTENER)) {
            throw new Exception("Listener section not specified in QueueManager config.");
        }
        
        MQeFields listenerSection = sections.getFields(SECTION_LISTENER);
        
        String strAddr = listenerSection.getAscii("Listen").trim();
        String host = strAddr.substring(0, strAddr.indexOf(':')).trim();
        int port = Integer.parseInt(strAddr.substring(strAddr.lastIndexOf(':')+1).trim());
        
        // The default is 300000 ms, which is 5 minutes. TimeInterval is given in seconds, so 60
        // becomes 60000 ms. The cast to long comes before the multiply so large values cannot
        // overflow int.
        long timeout = 300000;  //milliseconds
        
        // Listener time interval
        if (listenerSection.contains("TimeInterval")) {
            timeout = (long)listenerSection.getInt("TimeInterval") * 1000;
        }        
        
        // Stays 0 when the ChannelManager section or its MaxChannels entry is absent. The value is
        // passed on unchanged.
        int maxChannels = 0;
        
        // Channel manager
        if (sections.contains(SECTION_CHANNEL_MANAGER)) {
            MQeFields channelManagerSection = sections.getFields(SECTION_CHANNEL_MANAGER);
            if (channelManagerSection.contains("MaxChannels")) {
                maxChannels = channelManagerSection.getInt("MaxChannels");
            }
        }
        
        ConfigLog.debug("Building admin message to create a listener.");
        
        // The message targets the runtime's own name, so the listener is created on this QM.
        String listeningQM = mqeRuntime.getName();
        
        // Create listener 
        MQeCommunicationsListenerAdminMsg lisAdm = new MQeCommunicationsListenerAdminMsg ();
        lisAdm.setName(LISTENER_NAME);
        
        // Let the OS bind to a local IP address.
        lisAdm.create (host, port, timeout, maxChannels);
                
        // And send it
        AdminMsg.sendWaitMessage(mqeRuntime, listeningQM, lisAdm);
    }
    
    /**
     * Interactive. It waits for Enter before sending and again before closing.
     */
    private static void testSend (String mqeIniFile, String queueMgr, String queueName) {
        System.out.println("");
        
        QueueConnection qConnection = null;
        try {
            MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory();
            factory.setIniFileName(mqeIniFile);
            qConnection = factory.createQueueConnection();
            qConnection.start();
            QueueSession qSession = qConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The "QM+queue" form addresses the queue on the server QM through the client's remote
            // queue definition.
            Queue q = qSession.createQueue(queueMgr + "+" + queueName);
            QueueSender sender = qSession.createSender(q);
            System.out.print("Press Enter to send test message ...");
            System.in.read();
            // Drains the rest of the buffered line, such as the line terminator or extra typing,
            // so the next prompt waits for a fresh Enter.
            while(System.in.available()>0){
                System.in.read();
            }
            System.out.println("");
            
            sender.send(qSession.createTextMessage(MQeConfig.TEST_MESSAGE_TEXT));
            System.out.println("Test message sent.");
        } catch (Exception e) {
            System.out.println("Test failed: Could not send test message.");
            System.out.println("Exception thrown: " + e.toString()); 
        }
        
        // A separate block, so the close runs whether or not the send failed, but only if a
        // connection was created.
        try {
            if (qConnection!= null) {
                System.out.println("");
                System.out.print("Press Enter to close ...");
                System.in.read();
                while(System.in.available()>0){
                    System.in.read();
                }
                qConnection.close();
                System.out.println("QueueManager terminated.");
            }        
        } catch (Exception e) {
            System.out.println("Exception while terminating QueueManager: " + e.toString());  
        }        
    }
    
    private static void testReceive (String mqeIniFile, String queueMgr, String queueName) {
        System.out.println("");
        
        QueueConnection qConnection = null;
        try {
            MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory();
            factory.setIniFileName(mqeIniFile);
            qConnection = factory.createQueueConnection();
            qConnection.start();
            QueueSession qSession = qConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = qSession.createQueue(queueName);
            MessageConsumer consumer = qSession.createReceiver(q);     
            
            System.out.print("Press Enter to receive test message ...");
            System.in.read();
            while(System.in.available()>0){
                System.in.read();
            }
            System.out.println("");
            
            // Waits at most 5000 ms. A null result is reported as an empty queue.
            Message msg = consumer.receive(5000);
            
            if (msg==null) {
                System.out.println("Test failed: Could not receive MQe message. Queue is empty.");    
            } else if (msg instanceof TextMessage) {
                String text = ((TextMessage)msg).getText();
                // The text must match exactly, including case.
                if (text.equals(MQeConfig.TEST_MESSAGE_TEXT)) {
                    System.out.println("Success: test MQe message successfully received.");                    
                } else  {
                    System.out.println("Test failed: message received but text does not match - expected " +
                        "'"+MQeConfig.TEST_MESSAGE_TEXT+"', received '"+text+"'.");
                }
            } else {
                System.out.println("Test failed: message received but not of expected type 'TextMessage'");    
            }
            
        } catch (Exception e) {
            System.out.println("Test failed.");
            System.out.println("Exception thrown: " + e.toString()); 
        }
        
        try {
            if (qConnection!= null) {
                System.out.println("");
                System.out.print("Press Enter to close ...");
                System.in.read();
                while(System.in.available()>0){
                    System.in.read();
                }
                qConnection.close();
                System.out.println("QueueManager terminated.");
            }        
        } catch (Exception e) {
            System.out.println("Exception while terminating QueueManager: " + e.toString());  
        }        
    }        
}

package com.ibm.di.plugin.mqe.config;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Writes the ini files of the client and server queue managers into their root folders, and
 * builds a queue manager's structure from its ini file.
 */
public class QueueManagerCreator {

    /**
     * Writes pwstore_client.ini into the client root folder.
     * @param properties the configuration properties.
     * @param qmName the name of the queue manager.
     * @throws Exception if the file cannot be written.
     */
    public static void createClientQmIniFile(Properties properties, String qmName) throws Exception {
        PrintWriter ini = createIniFile(properties, qmName, MQeConfig.PROP_CLIENT_ROOT_FOLDER,
            MQeConfig.INI_FILE_CLIENT, MQeConfig.PROP_CLIENT_REGISTRY_TYPE, MQeConfig.PROP_CLIENT_PIN,
            MQeConfig.PROP_CLIENT_KEY_RING_PASSWORD);
        ini.close();
    }

    /**
     * Writes pwstore_server.ini into the server root folder. Its Listener section listens with
     * the listening adapter on the communication port; the adapter FastNetwork is an alias.
     * @param properties the configuration properties.
     * @param qmName the name of the queue manager.
     * @throws Exception if the file cannot be written.
     */
    public static void createServerQmIniFile(Properties properties, String qmName) throws Exception {
        PrintWriter ini = createIniFile(properties, qmName, MQeConfig.PROP_SERVER_ROOT_FOLDER,
            MQeConfig.INI_FILE_SERVER, MQeConfig.PROP_SERVER_REGISTRY_TYPE, MQeConfig.PROP_SERVER_PIN,
            MQeConfig.PROP_SERVER_KEY_RING_PASSWORD);
        ini.println("[" + Utils.SECTION_ALIAS + "]");
        ini.println("(ascii)" + MQeConfig.ADAPTER_VALUE_FAST_NETWORK + "=com.ibm.mqe.adapters.MQeFastNetworkAdapter");
        ini.println("[Listener]");
        ini.println("(ascii)Listen=" + properties.getProperty(MQeConfig.PROP_SERVER_LISTENING_ADAPTER,
            MQeConfig.ADAPTER_VALUE_FAST_NETWORK) + "::" + properties.getProperty(MQeConfig.PROP_COMMUNICATION_PORT));
        ini.close();
    }

    /**
     * Creates the ini file in the root folder with the QueueManager section and the Registry
     * section on the root's Registry folder; the registry type is FileRegistry unless the
     * properties name another. A PIN or key ring password not given is left out.
     */
    private static PrintWriter createIniFile(Properties properties, String qmName, String rootProperty,
        String iniFile, String registryTypeProperty, String pinProperty, String keyRingPasswordProperty)
        throws Exception {
        File root = new File(properties.getProperty(rootProperty));
        root.mkdirs();
        PrintWriter ini = new PrintWriter(new FileWriter(new File(root, iniFile)));
        ini.println("[" + QueueManager.SECTION_QUEUE_MANAGER + "]");
        ini.println("(ascii)Name=" + qmName);
        ini.println("[Registry]");
        ini.println("(ascii)LocalRegType=" + properties.getProperty(registryTypeProperty, MQeConfig.REGISTRY_VALUE_FILE));
        ini.println("(ascii)DirName=" + new File(root, MQeConfig.REGISTRY_FOLDER).getPath());
        if (properties.getProperty(pinProperty) != null) {
            ini.println("(ascii)PIN=" + properties.getProperty(pinProperty));
        }
        if (properties.getProperty(keyRingPasswordProperty) != null) {
            ini.println("(ascii)KeyRingPassword=" + properties.getProperty(keyRingPasswordProperty));
        }
        return ini;
    }

    /**
     * Makes the queue manager of an ini file, with its default queues AdminQ and AdminReplyQ,
     * exist in the registry that the ini file names; the queues keep their messages in the
     * queues folder. A queue manager already there is kept.
     * @param iniFile the name of the queue manager's ini file.
     * @param queuesFolder the folder of the queues' messages.
     * @throws Exception if the ini file cannot be read or the registry cannot be written.
     */
    public static void createQmDefaultStructure(String iniFile, String queuesFolder) throws Exception {
        MQeFields sections = Utils.loadConfigFile(iniFile);
        Utils.processAlias(sections);
        MQeQueueManager.define(sections, queuesFolder);
    }
}

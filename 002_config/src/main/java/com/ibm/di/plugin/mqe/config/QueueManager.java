package com.ibm.di.plugin.mqe.config;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;

/**
 * Wraps one MQeQueueManager activated from config fields, and keeps those fields for getSections.
 */
public class QueueManager {

    /**
     * Name of the queue manager section in the queue manager inifile
     */
    public static final String SECTION_QUEUE_MANAGER = "QueueManager";
    
    private MQeQueueManager mQueueManager;
    private MQeFields mSections;

 	/**
     * Create and activate a new MQe queue manager object using
     * the specified MQeFields object.
     *  
     * @param fields the MQeFields object that specifies the configuration data 
     * for the configuration sections to be used to activate the
     * new queue manager object.
     * @throws Exception thrown if an error occurs during the creation of or
     * activation of the queue manager object.
     */
    public QueueManager(MQeFields fields) throws Exception {
        init(fields);
    }
    
 	/**
     * Create and activate a new MQe queue manager object using
     * the specified configuration file.
     *  
     * @param iniFile the name of the configuration file that specifies the
     * configuration data for the configuration sections to be used to
     * activate the new queue manager object.
     * @throws Exception if an error occurs during the creation of or
     * activation of the queue manager object.
     */
    public QueueManager(String iniFile) throws Exception {
        init(Utils.loadConfigFile(iniFile));
    }

 	/**
     * Initialize a new MQe queue manager object using
     * the specified MQeFields containing the MQe configuration data.
     *  
     * @param fields the MQe configuration data.
     * @throws Exception if an error occurs durring the initialization of the object.
     */
    private void init(MQeFields fields) throws Exception {
	    
        // init is private and called once from each constructor on a new object, so mQueueManager
        // is always null here.
        if (mQueueManager != null) {
	        throw new Exception("QueueManager already running");
	    }
	    
	    // The same fields object is kept, processed for aliases, dumped and used for activation,
	    // so getSections returns what the QM was started with.
	    mSections = fields;
        
        // Replace aliasses
        Utils.processAlias(mSections);	    
        
        // Dump the configuration sections
        ConfigLog.debug("QueueManager config fields: \n"+mSections.dumpToString("#1\t=\t#2\r\n"));
	    
	    // Startup queue manager
        instantiateQueueManager();
    }
    
 	/**
     * Return the MQe queue manager object managed by this object.
     *  
     * @return the MQe queue manager object.
     */    
    public MQeQueueManager getQueueManager() {
        // Returns null when the config has no QueueManager section, because nothing is created
        // then, and also after close.
        return mQueueManager;
    }
    
 	/**
     * Return the MQeField containing the configuration data used
     * to activate the MQe queue manager.
     *  
     * @return the MQeField containing the configuration data.
     */
    public MQeFields getSections() {
        return mSections;
    }
    
 	/**
     * Shutdown the MQe queu manager and release all related resources.
     * 
     * @throws Exception thrown if an error occurs while deactivating the queue manager.  
     */
    public void close() throws Exception {
        // A second close does nothing, because the field is null by then.
        if (mQueueManager != null) {
            mQueueManager.close();
        }
        
        mQueueManager = null;
    }

 	/**
     * Create the MQe queue manager object.
     *   
     * @throws Exception if an error occurs while creating the queue manager object.
     */        
    private void instantiateQueueManager() throws Exception {
        // Instantiate queue manager component
        if (mSections.contains(SECTION_QUEUE_MANAGER)) {
            
            // Create queue manager extension
            mQueueManager = new MQeQueueManager();
            
	    	// Activation takes all sections, not only the QueueManager one.
	    	if (mQueueManager != null) {
	    		mQueueManager.activate(mSections);
	    	}
        }
    }
}

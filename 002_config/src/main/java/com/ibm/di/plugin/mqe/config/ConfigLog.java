/*
 * Prints timestamped, prefixed log lines to standard output under two switches: logEnabled gates
 * every line, and debugEnabled additionally gates debug calls, so debug output needs both on. The
 * shared flags and the shared date formatter are only touched inside methods synchronized on the
 * class.
 */
package com.ibm.di.plugin.mqe.config;

import java.text.DateFormat;
import java.util.Date;

public class ConfigLog {

    /**
     * The PREFIX all log messages will be prefixed with.
     * Customize to use / not use a prefix.
     */
    private final static String LOG_PREFIX = "[MQeConfig]";
    
    /**
     * The DateFormatter to format the date in the log messages
     */
    private static DateFormat mLogDateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * Both switches start as true, so all messages print until a setter turns them off.
     */
    private static boolean logEnabled = true;
    private static boolean debugEnabled = true;

    public static synchronized void setLogEnabled(boolean logEnabled) {
    	ConfigLog.logEnabled = logEnabled;
    }
    
    public static synchronized void setDebugEnabled(boolean debugEnabled) {
    	ConfigLog.debugEnabled = debugEnabled;
    }
    
    public static synchronized boolean isDebugEnabled() {
    	return ConfigLog.debugEnabled;
    }

    public static synchronized boolean isLogEnabled() {
    	return ConfigLog.logEnabled;
    }
    
    public static synchronized void logMsg (String message){
    	if (logEnabled) {
            System.out.println(LOG_PREFIX + " [" + mLogDateFormatter.format(new Date()) + "]: " + message);
    	}
    }

    public static synchronized void debug (String message){
    	if (debugEnabled) {
            // This re-enters the class lock already held, which Java's reentrant monitors allow.
            logMsg(message);
    	}
    }
    
    /**
     * Not synchronized itself; logMsg takes the lock and still checks logEnabled.
     */
    public static void logError (String message) {
        logMsg ("Error: "+ message);
    }

    public static void logException (String message, Exception e){
        logMsg ("Error: "+ message + "; exception: " + e.toString());
    }    
}

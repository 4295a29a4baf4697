package com.ibm.di.plugin.pwsync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The Password Synchronization Proxy.  This is the main class for the
 * proxy process used to synchronize passwords.
 * The main method will create the password synchronization class named by
 * the "syncClass" system property (an implementation of
 * IPasswordSynchronizer) and start up a ServerSocket listening on
 * a given port for password synchronization requests.  It will then accept
 * connections and process each connection in a separate thread.  The input
 * of each connection is handled by the ProxyCommand class.
 */
public class Proxy
{
  /** Constants -------------------------------------------------------------**/

  /** Copyright statement */
  private static final String COPYRIGHT = 
    "Licensed Materials - Property of IBM \n(c) Copyright IBM Corp. 2003, 2003 " +
    "    All Rights Reserved. \nUS Government Users Restricted Rights - " +
    "Use, duplication or \ndisclosure restricted by GSA ADP Schedule " +
    "Contract with IBM Corp.\n";

  /** The default port number for the proxy process to listen on. */
  private static final int DEFAULT_SERVER_PORT = 18001;

  /** Statics ---------------------------------------------------------------**/

  /** The name of the synchronization class */
  private static String mSyncClassName = null;

  /** The synchronizer to sync passwords with external repository */
  private static IPasswordSynchronizer mSynchronizer = null;

  /** The port on which to listen for requests */
  private static int mPort = DEFAULT_SERVER_PORT;

  /** The local address on which to listen; the loopback address by default */
  private static String mHost = System.getProperty("serverHost", "127.0.0.1");

  /** Flag to indicate a stop of the proxy has been requested */
  private static boolean mStopProxy = false;

  /** Methods ---------------------------------------------------------------**/

  /**
   * Request the password sync proxy to stop.  This will be called from
   * ProxyCommand when the ProxyCommand receives a request to stop the
   * Proxy.  This will allow the Proxy to be shutdown gracefully.
   */
  public static synchronized void requestProxyStop()
  {
    mStopProxy = true;

    PWSyncLog.debug("Proxy Stop Requested");
  }

  /**
   * Check whether a stop of the proxy has been requested.
   *
   * @return true if the proxy has been requested to stop
   */
  public static synchronized boolean proxyStopRequested()
  {
    return mStopProxy;
  }

  /**
   * The main method which starts the password synchronization proxy.
   *
   * @param args The command line arguments (not used)
   */
  public static void main(String[] args)
  {
    // Initialize the log file
    initLog();

    // Get the name of the class used for synchronization.
    // Exit on error.
    mSyncClassName = System.getProperty("syncClass");
    if (mSyncClassName == null) {
      PWSyncLog.log("Synchronization class not specified.");
      closeLog();
      System.exit(-1);
    }

    // Create the sync class
    try {
      mSynchronizer = 
	(IPasswordSynchronizer)Class.forName(mSyncClassName).getConstructor(null)
	.newInstance(null);
    } catch (InvocationTargetException ite) {
      String excpMsg = ite.toString();
      Throwable te = ite.getTargetException();
      if (te != null) {
	excpMsg = excpMsg + " (targetException: " + te.toString() + ")";
      }
      PWSyncLog.log("Error while creating Synchronizer: " + excpMsg);
      closeLog();
      System.exit(-1);
    } catch (Throwable t) {
      PWSyncLog.log("Error while creating Synchronizer: " + t.toString());
      closeLog();
      System.exit(-1);
    }

    // Initialize the Synchronizer
    try {
      mSynchronizer.initialize(null);
    } catch (Exception e) {
      PWSyncLog.log("Error while initializing Synchronizer: " + e.toString());
      closeLog();
      System.exit(-1);
    }

    // Get the port on which to listen
    try {
      mPort = 
	Integer.parseInt(System.getProperty("serverPort"));
    } catch (NumberFormatException nfe) {
      PWSyncLog.log("Invalid value for 'serverPort' using default: " +
		    String.valueOf(DEFAULT_SERVER_PORT));
      mPort = DEFAULT_SERVER_PORT;
    }

    // Go into the Daemon Accept Loop
    runProxy();

    // Terminate the Synchronizer
    mSynchronizer.terminate();

    // Close the log file
    closeLog();
  }

  /**
   * The proxy mainline.  Create a ServerSocket, listen on it, accept 
   * connections and pass them off to a ProxyCommand until a stop of the
   * proxy is requested.
   */
  private static void runProxy()
  {
    ServerSocket  serverSocket = null;

    // Create the ServerSocket
    try {
      serverSocket = new ServerSocket(mPort, 50, InetAddress.getByName(mHost));

      // Set a time-out on the ServerSocket so we can check for shutdown
      serverSocket.setSoTimeout(1000);
    } catch (IOException e) {
      PWSyncLog.log("Could not create server socket: "+e.toString());
      return;
    }

    // Repeatedly wait for conections and process them.  Stop only when
    // the Proxy has been requested to stop
    while (!proxyStopRequested()) {
      try {
        Socket connection = serverSocket.accept();

	// Launch a ProxyCommand for the connection
	(new ProxyCommand(connection, mSynchronizer)).start();

      } catch (InterruptedIOException e) {
	// Ignore because we actually set the time-out!

      } catch (IOException e) {
        PWSyncLog.log("I/O Exception: "+e.toString());
      }
    }

    // Close the ServerSocket
    try {
      serverSocket.close();
      serverSocket = null;
    } catch (IOException e) {
      PWSyncLog.log("I/O Exception on closing server socket: "+e.toString());
    }
  }

  /**
   * Initializes the password synch logging.
   */
  private static void initLog()
  {
    // Check the setting for debug
    boolean debug = ((Boolean.getBoolean("debug")) ? true : false);

    // get the name of the log file
    String logFileName = System.getProperty("javaLogFile");

    // Initialize the log file
    try {
      PWSyncLog.setLogFile(logFileName);
      PWSyncLog.open();
    } catch (Exception e) {
      System.out.println("Could not create log file '"+logFileName+
			 "'. Exception: "+e.toString());
      System.exit(-1);
    }

    // Set the debug setting in the log file
    PWSyncLog.setDebug(debug);

    // Log an entry stating the log file has been created
    PWSyncLog.debug("Log file initialized.");
  }

  /**
   * Close the log file.
   */
  private static void closeLog()
  {
    // Close the log file
    PWSyncLog.close();
  }
}

package com.ibm.di.plugin.pwsync;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * The log of the password synchronization proxy.  Every line goes to the
 * log file with a fixed prefix and a timestamp; debug lines only while
 * debug is on.
 */
public class PWSyncLog
{
  /** The prefix all log messages will be prefixed with. */
  private static final String LOG_PREFIX = "[PWSyncProxy]";

  /** The DateFormatter to format the date in the log messages */
  private static DateFormat mLogDateFormatter =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

  /** The name of the log file */
  private static String mLogFileName = null;

  /** The open log file, or null */
  private static PrintWriter mLogWriter = null;

  /** Flag to indicate debug lines are written */
  private static boolean mDebug = false;

  /**
   * Set the name of the log file that open will use.
   *
   * @param logFileName the name of the log file
   */
  public static synchronized void setLogFile(String logFileName)
  {
    mLogFileName = logFileName;
  }

  /**
   * Open the log file, appending to what it holds.
   *
   * @exception IOException the log file can not be opened
   */
  public static synchronized void open() throws IOException
  {
    mLogWriter = new PrintWriter(new FileWriter(mLogFileName, true), true);
  }

  /**
   * Close the log file.
   */
  public static synchronized void close()
  {
    if (mLogWriter != null) {
      mLogWriter.close();
      mLogWriter = null;
    }
  }

  /**
   * Turn the debug lines on or off.
   *
   * @param debug true to write debug lines
   */
  public static synchronized void setDebug(boolean debug)
  {
    mDebug = debug;
  }

  /**
   * Write a line to the log file.
   *
   * @param message the message to log
   */
  public static synchronized void log(String message)
  {
    if (mLogWriter != null) {
      mLogWriter.println(LOG_PREFIX + " [" + mLogDateFormatter.format(new Date()) +
			 "]: " + message);
    }
  }

  /**
   * Write a line to the log file while debug is on.
   *
   * @param message the message to log
   */
  public static synchronized void debug(String message)
  {
    if (mDebug) {
      log(message);
    }
  }
}

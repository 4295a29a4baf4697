package com.ibm.di.plugin.pwsync;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A thread to process an individual connection accepted by the Proxy.
 * Each thread will read in a command from its connection, process the
 * command, return results and wait for another command.
 */
public class ProxyCommand extends Thread
{
  /** Constants -------------------------------------------------------------**/

  /** Copyright statement */
  private static final String COPYRIGHT = 
    "Licensed Materials - Property of IBM \n(c) Copyright IBM Corp. 2003, 2003 " +
    "    All Rights Reserved. \nUS Government Users Restricted Rights - " +
    "Use, duplication or \ndisclosure restricted by GSA ADP Schedule " +
    "Contract with IBM Corp.\n";

  /** op code value - reserved */
  private static final int OPCODE_RESERVED        = 0;
  /** op code value - ready to sync? */
  private static final int OPCODE_READY_TO_SYNC   = 1;
  /** op code value - sync password */
  private static final int OPCODE_SYNC_PASS       = 2;
  /** op code value - add password values */
  private static final int OPCODE_ADD_PASS_VAL    = 3;
  /** op code value - delete password values */
  private static final int OPCODE_DEL_PASS_VAL    = 4;
  /** op code value - terminate */
  private static final int OPCODE_TERMINATE       = 250;

  /** Buffer size for reading string values */
  private static final int BUF_LEN = 5000;

  /** UTF-8 character encoding */
  private static final String UTF8_ENCODING = "UTF-8";

  /** Fields ----------------------------------------------------------------**/

  /** The synchronizer to do the work */
  private IPasswordSynchronizer mSynchronizer = null;

  /** The Socket used to communicate with the client */
  private Socket mSocket = null;

  /** The values pulled off the Socket */
  private int mPassNum = 0;
  private String mDN = null;
  private Vector mPassVector = null;

  /** Methods ---------------------------------------------------------------**/

  /**
   * Creates a ProxyCommand to run in a separate thread whose purpose
   * is to process one connection.
   *
   * @param socket the Socket used to communicate with the client
   * @param synchronizer the external password synchronizer
   */
  public ProxyCommand(Socket socket, IPasswordSynchronizer synchronizer)
  {
    mSocket = socket;
    mSynchronizer = synchronizer;
  }

  /**
   * Main of the ProxyCommand thread.  This will simply read from the Socket
   * to see what command to process and then launch that command and return
   * a status back to the client.  If a terminate command is sent,
   * the Proxy will be requested to stop.
   */
  public void run()
  {
    InputStream  inStream = null;
    OutputStream outStream = null;

    try {
      PWSyncLog.debug("Connection accepted from " + mSocket.getInetAddress() +
		      ":" + mSocket.getPort());

      // Set the timeout on the SO_TIMEOUT for 3 seconds
      mSocket.setSoTimeout(3000);

      // Get the streams for reading and writing
      inStream = mSocket.getInputStream();
      outStream = mSocket.getOutputStream();

      // Accept commands from the client
      while (!Proxy.proxyStopRequested()) {
	// Be tolerant of time-outs and just continue the while loop
	try {
	  int inbyte;
	  
	  // Read first five bytes from the input stream.
	  // byte 0  = always SKIPME (=0)
	  // byte 1  = reserved for future use
	  // byte 2  = the OPCODE
	  // byte 3 	= the first reserved byte
	  // byte 4  = the second reserved byte
	  
	  // Pull off the SKIPME byte.
	  do {
	    inbyte = inStream.read();
	    if (inbyte == -1) {
	      throw new IOException("End of stream reached.");
	    }
	  } while (inbyte != 0); // SKIPME byte should always be 0
	  // pull off the second byte for future use
	  inStream.read();
	  // pull off the OPCODE byte
	  int opCode = inStream.read();
	  PWSyncLog.debug("Received opcode "+opCode+".");
	  // pull off the two remaining bytes
	  inStream.read();
	  inStream.read();
	  
	  switch (opCode) {
	  case OPCODE_RESERVED:
	    PWSyncLog.log("INVALID OPCODE: "+opCode);
	    break;
	    
	  case OPCODE_READY_TO_SYNC:
	    processReadyToSync(inStream, outStream);
	    break;
	    
	  case OPCODE_SYNC_PASS:
	    processSyncPass(inStream, outStream);
	    break;
	    
	  case OPCODE_ADD_PASS_VAL:
	    processAddPassVal(inStream, outStream);
	    break;
	    
	  case OPCODE_DEL_PASS_VAL:
	    processDelPassVal(inStream, outStream);
	    break;
	    
	  case OPCODE_TERMINATE:
	    // Request the stop so that we will drop out of the while loop
	    // and halt
	    Proxy.requestProxyStop();
	    break;

	  default:
	    PWSyncLog.log("INVALID OPCODE: "+opCode);
	    break;
	  }
	} catch (InterruptedIOException intEx) {
	  //ProxyCommand failed to receive data from socket before timeout
	}
      }
    } catch (IOException e) {
      PWSyncLog.log("Proxy Command I/O Exception: "+e.toString());
    } finally {
      // Close the Socket
      try {
        mSocket.close();
      } catch (IOException e) {
        PWSyncLog.log("Proxy Command I/O Exception on closing socket: "+e.toString());
      }
      mSocket = null;
    }
  }
  
  /**
   * Send the readyToSync call to the external password synchronizer.
   * Pull the necessary information from the Socket, call the synchronizer
   * and return the result.
   *
   * @param inStream the InputStream to read from
   * @param outStream the OutputStream to write to
   * @exception IOException an error occurs on read/write
   */
  private void processReadyToSync(InputStream inStream, OutputStream outStream)
    throws IOException
  {
    int result = 0;

    // read data from the stream
    readDNPass(inStream);

    // call help function
    if (mSynchronizer.readyToSync(mDN) == true) {
      result = 1;
    }

    // return the result to the client
    outStream.write(result);
    PWSyncLog.debug("processReadyToSync: Response byte written: "+result);
  }

  /**
   * Send the syncPassword call to the external password synchronizer.
   *
   * @param inStream the InputStream to read from
   * @param outStream the OutputStream to write to
   * @exception IOException an error occurs on read/write
   */
  private void processSyncPass(InputStream inStream, OutputStream outStream)
    throws IOException
  {
    int result = 0;

    // read data from the stream
    readDNPass(inStream);

    // call help function
    if (mSynchronizer.syncPassword(mDN, mPassVector) == true) {
      result = 1;
    }

    // return the result to the client
    outStream.write(result);
    PWSyncLog.debug("processSyncPass: Response byte written: "+result);
  }

  /**
   * Send the addPasswordValues call to the external password synchronizer.
   *
   * @param inStream the InputStream to read from
   * @param outStream the OutputStream to write to
   * @exception IOException an error occurs on read/write
   */
  private void processAddPassVal(InputStream inStream,
				 OutputStream outStream)
    throws IOException
  {
    int result = 0;

    // read data from the stream
    readDNPass(inStream);

    // call help function
    if (mSynchronizer.addPasswordValues(mDN, mPassVector) == true) {
      result = 1;
    }

    // return the result to the client
    outStream.write(result);
    PWSyncLog.debug("processAddPassVal: Response byte written: "+result);
  }

  /**
   * Send the deletePasswordValues call to the external password synchronizer.
   *
   * @param inStream the InputStream to read from
   * @param outStream the OutputStream to write to
   * @exception IOException an error occurs on read/write
   */
  private void processDelPassVal(InputStream inStream,
				 OutputStream outStream)
    throws IOException
  {
    int result = 0;

    // read data from the stream
    readDNPass(inStream);

    // call help function
    if (mSynchronizer.deletePasswordValues(mDN, mPassVector) == true) {
      result = 1;
    }

    // return the result to the client
    outStream.write(result);
    PWSyncLog.debug("processDelPassVal: Response byte written: "+result);
  }

  /**
   * Read out the DN and password values from the InputStream.
   *
   * @param inStream the InputStream to read from
   * @exception IOException an error occurs on read/write
   */
  private void readDNPass(InputStream inStream) throws IOException
  {
    // first byte indicates number of passwords
    mPassNum = inStream.read();

    // pull off remaining two reserved bytes
    inStream.read();
    inStream.read();

    // read the DN
    mDN = readString(inStream);

    // read off each password
    if (mPassNum > 0) {
      mPassVector = new Vector();
      for (int i = 0; i < mPassNum; i++) {
	String aPass = readString(inStream);
	// add the password to the Vector
	mPassVector.add(aPass);
      }
    } else {
      // no passwords, clear Vector
      mPassVector = null;
    }
  }

  /**
   * Read out a zero-terminated UTF-8 string from the InputStream.
   *
   * @param inStream the InputStream to read from
   * @return the string read, or an empty string if it has no bytes
   * @exception IOException an error occurs on read/write
   */
  private String readString(InputStream inStream) throws IOException
  {
    byte[] byteBuf = new byte[BUF_LEN];
    int ch;
    int count = 0;

    // read bytes until a 0 byte (or end of stream) is read
    for (ch = inStream.read(); ch > 0; ch = inStream.read()) {
      if (count == byteBuf.length) {
        byte[] growBuf = new byte[count + BUF_LEN];
        System.arraycopy(byteBuf, 0, growBuf, 0, count);
        byteBuf = growBuf;
      }
      byteBuf[count++] = (byte)ch;
    }

    ch = inStream.read(); // pull off trailing 0
    if (ch != 0) {
      throw new IOException("Invalid password sync string data.");
    }

    if (count > 0) {
      byte[] copyBuf = new byte[count];
      System.arraycopy(byteBuf, 0, copyBuf, 0, count);
      return( new String(copyBuf, UTF8_ENCODING));
    } else {
      return "";
    }
  }
}

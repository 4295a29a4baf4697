/*
 * Opens a plain TCP socket to a host and port and exposes it as a buffered input stream and an
 * autoflushing PrintStream. The static block settles charsetName once per class load by reading a
 * system property through SystemPropertyAction under doPrivileged and checking it with
 * verifyCharset. connect uses that charset for output only when a second system property compares
 * at or above a fixed value. createSocket is the hook subclasses override, and a non-null socket
 * is the connected state that isConnected, disconnect and getLocalAddress test.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.util.Arrays;

/**
 * This class provides a generic HTTP client for all of the HTTP protocol
 * processing.
 */

public class HttpConnection {
    protected Socket socket = null;
    public PrintStream output;
    public InputStream input;
    protected static int connectPort = -1;
    protected static int connectTimeout = -1;
    protected static String charsetName;

    static {
        // The charset comes from a system property; the default is used when
        // the property is unset or the charset fails the check.
        final String charsetProperty =
            (String)AccessController.doPrivileged(new SystemPropertyAction());

        charsetName = (charsetProperty == null) ?
            decodeString("") : charsetProperty;
        try {
            if ( !verifyCharset(charsetName) )
                charsetName = decodeString("");
        } catch (Exception e) {
            charsetName = decodeString("");
        }
    }

    private static boolean verifyCharset(String charsetName) throws Exception {
        String sample = decodeString("");
        byte[] data = {};
        // Encodes the sample with the named charset's converter and requires a byte-for-byte match
        // with the expected array; an unknown charset throws, which the static block also treats
        // as failure.
        byte[] testData = CharConverter.forCharset(charsetName).convert(sample.toCharArray());
        return Arrays.equals(testData, data);
    }

    /**
     * Fashions an HTTP connection to a server.
     */
    public void connect(String destHost, int destPort)
        throws IOException,  UnknownHostException
    {
        // close any existing connection
        if (socket != null)
            disconnect();
        // Going through createSocket lets subclasses supply another kind of socket while connect
        // itself stays the same.
        socket = createSocket(destHost, destPort);
        try {
            if((System.getProperty(decodeString("")))
               .compareTo(decodeString(""))  >= 0){
                // Autoflush is on, so println and byte-array writes push buffered bytes to the
                // socket without an explicit flush.
                output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()),
                                         true, charsetName);
            } else {
                output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()),
                                         true);
            }
        } catch (UnsupportedEncodingException e) {
            // charsetName has already passed verifyCharset, so an unsupported encoding here is
            // reported as an InternalError that names the charset.
            throw new InternalError(charsetName + decodeString(""));
        }
        input =  new BufferedInputStream(socket.getInputStream());        
    }

    protected Socket createSocket(String destHost, int destPort)
        throws IOException,  UnknownHostException
    {
        return new Socket(destHost, destPort);
    }

    /**
     * Fails with IOException before connect or after disconnect, since both leave socket null.
     */
    protected InetAddress getLocalAddress() throws IOException {
	if (socket == null) {
	    throw new IOException(decodeString(""));
	}

	return socket.getLocalAddress();
    }

    /**
     * Closes the socket opened in connect().
     */
    public void disconnect() throws IOException {
        if (!isConnected())
            return;
        // If close throws, the fields stay set and isConnected still reports true.
        socket.close();
        socket = null;
        input = null;
        output = null;
    }

    /**
     * Test to see if a connection is established.
     */
    public boolean isConnected()
    {
        return socket != null;
    }

    /**
     * Constructs a connection and connects it to the given host and port.
     */
    public HttpConnection(String host, int port) throws IOException {
        // Connects at once, so any failure in connect or createSocket surfaces from the
        // constructor.
        connect(host, port);
    }

    /**
     * Constructs an unconnected connection.
     */
    public HttpConnection() {
    }

    /**
     * Same index-mod-5 XOR as in ConnectionInfo, but with its own five keys.
     */
    private static String decodeString(String str1) {
        char[] chars = str1.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++)
            switch (i % 5) {
                case 0:
                    chars[i] ^= '-';
                    break;
                case 1:
                    chars[i] ^= '#';
                    break;
                case 2:
                    chars[i] ^= '\003';
                    break;
                case 3:
                    chars[i] ^= 'C';
                    break;
                case 4:
                    chars[i] ^= 'h';
                    break;
            }
        return new String(chars);
    }
}

package com.ibm.net.ssl.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

import com.ibm.net.ssl.www.protocol.https.HeaderSet;
import com.ibm.net.ssl.www.protocol.https.HostTable;
import com.ibm.net.ssl.www.protocol.https.HostTableException;

/**
 * HTTP client connection that may go through a proxy and may be kept alive
 * and handed back to a connection cache for reuse.
 */

public class HttpUrlConnection extends HttpConnection {
    // Set when this connection was taken from the cache
    protected boolean fromCacheFlag = false;
    private boolean keepAliveHint;
    // Last request sent, kept so that it can be resent once
    HeaderSet request;
    RequestBody requestBody = null;
    // Set once a failed request has been resent
    boolean retried = false;
    // Hosts that are reached without the proxy
    private static HostTable proxyExceptions = null;
    private static String lastProxyList = null;
    private static final int     STATUS_CONTINUE = 100;
    static final int DEFAULT_PORT = 80;
    public static String proxyHostSetting = null;
    public static int proxyPortSetting = 80;

    private String proxyHostName = null;
    private int proxyPortNumber = -1;
    protected boolean directConnect;
    // A proxy is being used
    public boolean usingProxy = false;
    protected String resolvedAddress;

    protected int port;

    protected static ConnectionCache cache = new ConnectionCache();

    protected URL  url;
    private static boolean keepAliveEnabled = true;
    boolean keepAliveActive = false;
    int keepAliveRemaining = -1;
    int keepAliveTimeout = 0;

    static {
        // Keep-alive stays on when the property is not set.
        String keepAliveProperty = (String)AccessController.doPrivileged(new KeepAlivePropertyAction());
        if (keepAliveProperty != null) {
            keepAliveEnabled = Boolean.valueOf(keepAliveProperty);
        }
        else {
            keepAliveEnabled = true;
        }
    }

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    public static synchronized void clearCache()
    {
    }

    /**
     * Retrieves the keep-alive timeout read from the last response.
     */
    int getKeepAliveTimeout()
    {
        return keepAliveTimeout;
    }

    private String resolveProxyHost() {
        String proxyHost = (String)AccessController.doPrivileged(new ProxyHostAction(this));
        if (proxyHost == null) {
            proxyHost = (String)AccessController.doPrivileged(new AltProxyHostAction(this));
        }
        // Null out if zero-length string was returned
        if ((proxyHost != null) && (proxyHost.length() == 0)) {
            proxyHost = null;
        }
        return proxyHost;
    }

    private int resolveProxyPort() {
        final int[] portHolder = {0};
        AccessController.doPrivileged
            (new ProxyPortAction(this,portHolder));
        return portHolder[0];
    }

    public boolean isKeepAliveEnabled()
    {
        return keepAliveEnabled;
    }

    private boolean isNoProxyHost(String destHost) {
        boolean noProxyHost;
        HostTable exceptions;
        synchronized (HttpUrlConnection.class) {
            final String curProxyList = (String)AccessController.doPrivileged
                (new NonProxyHostsAction
                 (this));

            if (curProxyList == null) {
                proxyExceptions = null;
            }
            else if (!curProxyList.equals (lastProxyList)) {
                // rebuild the table only when the list has changed
                HostTable newProxies = new HostTable ();
                StringTokenizer tok = new StringTokenizer(curProxyList,"",false);
                try {
                    while (tok.hasMoreTokens ()) {
                        newProxies.put (tok.nextToken().toLowerCase(),Boolean.TRUE);
                    }
                } catch (HostTableException ex) {
                    System.err.println (decodeString2("")+ex);
                }
                proxyExceptions = newProxies;
            }
            lastProxyList = curProxyList;
            exceptions = proxyExceptions;
        }
        // Without an exception list every host goes through the proxy
        if (exceptions == null) {
            noProxyHost = false;
        }
        else {
            if(exceptions.get(destHost) != null)
                noProxyHost = true;
            else
                noProxyHost = false;
        }
        return noProxyHost;
    }

    protected HttpUrlConnection() {
    }

    /**
     * Constructs a URL file object and initializes the state of the new object.
     */
    private HttpUrlConnection(URL url) throws IOException {
        this(url, null, -1);
    }

    /**
     * Constructs a connection without a given proxy, optionally connecting directly.
     */
    protected HttpUrlConnection(URL url, boolean directConnect)
                 throws IOException {
        this(url, null, -1, directConnect);
    }

    /**
     * Constructs a URL file object and initializes the state of the new object
     * using the proxy host name and port you want to.
     */
    public HttpUrlConnection(URL url, String proxyHost, int proxyPort)
                 throws IOException {

        this(url, proxyHost, proxyPort, false);
    }

    /**
     * Constructs a URL file object and initializes the state of the new object
     * using the proxy host name and port you want to.
     */
    private HttpUrlConnection(URL url,
                     String proxyHost, int proxyPort,
                                    boolean directConnect)
                 throws IOException {

        this.directConnect = directConnect;
        // determine if we want to *do* the proxied stuff
        if (!directConnect) {
            proxyHostName = proxyHost;
            proxyPortNumber = (proxyPort < 0 ? getDefaultPort() : proxyPort);
        }
        // Resolve the host to an IP address, if possible.
        try {
            resolvedAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            resolvedAddress = url.getHost();
        }
        this.url = url;
        port     = url.getPort();
        if (port == -1)
            port = getDefaultPort();
        connectInternal();
    }

    public static HttpUrlConnection open(URL url) throws IOException {
        return open(url, true);
    }

    public static HttpUrlConnection open(URL url, boolean useCache) throws IOException {
        return open(url, null, -1, useCache);
    }

    public static HttpUrlConnection open(URL url, String proxyHost,
                                int proxyPort, boolean useCache) throws IOException {
        HttpUrlConnection connection = null;

        if (useCache) {
            connection = cache.get(url, null);
            if (connection != null) {
                synchronized(connection) {
                    connection.fromCacheFlag = true;
                }
            }
        }

        if (connection == null) {
            connection = new HttpUrlConnection(url, proxyHost, proxyPort);
        } else {
            /*
             * a cached connection skips connectInternal, so the
             * permission is checked here
             */
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkConnect(url.getHost(), url.getPort());
            }
            connection.url = url;
        }

        return connection;
    }

    /**
     * If keepalive is on, adds the connection back into the cache here.
     */
    public void release() {

        if (--keepAliveRemaining > 0 && usesKeepAlive() && !output.checkError()) {
            returnToCache();
        } else {
            disconnect();
        }
    }

    protected synchronized void returnToCache() {
        cache.put(url, null, this);
    }

    /**
     * Fashions an HTTP connection to a server.
     * This doesn't try to do keepalive.
     */
    public void connect(String destHost, int destPort)
        throws IOException
    {
        socket = createSocket(destHost, destPort);
        try {
            if((System.getProperty(decodeString2("")))
               .compareTo(decodeString2(""))  >= 0){
                output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()),
                                         false, charsetName);
            } else {
                output = new PrintStream(new BufferedOutputStream(socket.getOutputStream()),
                                         false);
            }
        } catch (UnsupportedEncodingException e) {
            throw new InternalError(charsetName + decodeString2(""));
        }
        socket.setTcpNoDelay(true); // send small writes without delay
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isFromCache() {
        return fromCacheFlag;
    }

    public void ensureConnected() throws IOException, UnknownHostException
    {
    }

    private synchronized void connectDirect(final String destHost, final int destPort)
                        throws IOException {
        try {
            AccessController.doPrivileged(new DirectConnectAction(this,destHost,destPort));
        } catch (PrivilegedActionException e) {
            throw (IOException)e.getException();
        }
    }

    private void connectUnproxied(final String destHost, final int destPort)
                    throws IOException {
       super.connect(destHost, destPort);
    }

    private synchronized void connectViaProxy(final String proxyHost,
                                              final int proxyPort)
                         throws IOException {
        try {
            AccessController.doPrivileged(new ProxyConnectAction(this,proxyHost,proxyPort));
        } catch (PrivilegedActionException e) {
            throw (IOException)e.getException();
        }
    }

    /**
     * Returns true if the host is a loopback name or a dotted address
     * starting with 127.
     *
     * @return a <code>boolean</code> indicating if the host is
     * a loopback address; or false otherwise.
     */
    private boolean isLoopbackAddress(String destHost) {
        if ((destHost == null) || (destHost.length() == 0)) {
            return false;
        }

        if(destHost.equalsIgnoreCase(decodeString2(""))) {
            return true;
        }

        // Shortcut: a dotted address starts with a digit
        if (!Character.isDigit(destHost.charAt(0))) {
            return false;
        }
        boolean firstOctet = true;
        int loopbackOctet = 127;
        int fragCount = 0;
        char[] hostChars = destHost.toCharArray();
        for (int i = 0; i < hostChars.length; i++) {
            char ch = hostChars[i];
            if((ch<'0') || (ch>'9')) {
                return false;
            } else {
                int octet = 0;
                while(ch!='.') {
                    if((ch<'0') || (ch>'9')) {
                        return false;
                    }
                    octet = octet*10 + ch - '0';
                    i++;
                    if (i>=hostChars.length) {
                        break;
                    }
                    ch = hostChars[i];
                }
                if(octet<=255) {
                    if(firstOctet) {
                        firstOctet = false;
                        if(octet!=loopbackOctet) {
                            // not "127."
                            return false;
                        }
                    }
                    fragCount++;
                } else {
                    return false;
                }
            }
        }
        return ((fragCount==4) && !(destHost.endsWith("")));
    }

    /**
     * Opens the socket, directly or through a proxy, unless a kept-alive
     * connection is still open.
     */
    protected synchronized void connectInternal()
        throws IOException
    {
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkConnect(resolvedAddress, port);
        }
        if (keepAliveActive) {
            // the kept-alive socket is reused
            return;
        }
        String host = url.getHost().toLowerCase();
        // Loopback hosts are never reached through a proxy
        boolean isLoopback = isLoopbackAddress(host);
        if ((url.getProtocol().equals(decodeString2("")) || url.getProtocol().equals(decodeString2("") ) ) ) {
            if (proxyHostName != null && !isLoopback) {
                connectDirect(proxyHostName, proxyPortNumber);
                usingProxy = true;
            }
            else {
                // The proxy settings are read again on every connect
                String proxyName = resolveProxyHost();
                if ((proxyName != null) && !directConnect && !isLoopback &&
                                            !isNoProxyHost(host) &&
                                            !isNoProxyHost(resolvedAddress)) {
                    try {
                        int portNo = resolveProxyPort();
                        connectDirect(proxyName,portNo);
                        proxyHostName = proxyName;
                        proxyPortNumber = portNo;
                        usingProxy = true;
                    } catch (IOException e) {
                        connect(resolvedAddress, port);
                        usingProxy = false;
                    }
                } else {
                    connect(resolvedAddress, port);
                    usingProxy = false;
                }
            }
        }
        else {
            /*
             * Use the given or configured proxy if there is one,
             * otherwise connect to the destination host.
             */
            if (proxyHostName != null && !isLoopback) {
                connectViaProxy(proxyHostName, proxyPortNumber);
                usingProxy = true;
            }
            else {
                String proxyName = resolveProxyHost();
                if ((proxyName != null) && !directConnect && !isLoopback &&
                                             !isNoProxyHost(host) &&
                                             !isNoProxyHost(resolvedAddress)) {
                    try {
                        int portNo = resolveProxyPort();
                        connectViaProxy(proxyName,portNo);
                        proxyHostName = proxyName;
                        proxyPortNumber = portNo;
                        usingProxy = true;
                    } catch (IOException e) {
                        super.connect(resolvedAddress, port);
                        usingProxy = false;
                    }
                } else {
                    super.connect(resolvedAddress, port);
                    usingProxy = false;
                }
            }
        }
    }

    /**
     * Returns the request target: the file of the URL, or the full URL
     * when a proxy is used.
     */
    public String getRequestFile() throws IOException {
        String fileName = url.getFile();
        if ((fileName == null) || (fileName.length() == 0)) {
            fileName = "";
        }
        // Fashion proxy URLs as URL and header parts
        if (usingProxy) {
            String urlBase;
            urlBase =  url.getProtocol() + decodeString2("") + url.getHost();
            if (url.getPort() != -1) {
                urlBase += "" + url.getPort();
            }
            fileName = urlBase + fileName;
        }
        // Reject line breaks lest they inject "foreign" headers and
        // possibly requests
        if (fileName.indexOf('\n') == -1 && fileName.indexOf('\r') == -1) {
            return fileName;
        }
        else {
            throw new MalformedURLException(decodeString2(""));
        }
    }

    public void setRequest(HeaderSet req) {
        request = req;
        request.print(output);
        output.flush();
    }

    public void sendRequest(HeaderSet req, RequestBody reqBody) throws IOException {
        request = req;
        request.print(output);
        requestBody = reqBody;
        if (requestBody != null) {
            requestBody.writeTo(output);
        }
        output.flush();
    }

    public boolean parseResponse(HeaderSet h, ConnectionInfo ci) throws IOException {
        try {
            input = socket.getInputStream();
            input = new BufferedInputStream(input);
            return readResponse(h, ci);
        }
        catch (IOException e) {
            disconnect();
            // A cached connection may have timed out; the request is
            // sent once more on a new connection.
            if (retried || request == null || socket instanceof SSLSocket) {
                throw e;
            }
            else {
                retried = true;
                connectInternal();
                sendRequest(request, requestBody);
                return parseResponse(h, ci);
            }
        }
    }

    /**
     * Reads the response headers, sets up keep-alive and wraps the input
     * stream for the body. Returns whether an HTTP/1.x status line was found.
     */
    private boolean readResponse(HeaderSet h,
                                 ConnectionInfo ci)
    throws IOException
    {
        // By default, no opening or closing yet
        keepAliveRemaining = -1;
        keepAliveTimeout = 0;
        int contentLen = 0;
        byte  isHttpBuf[] = new byte[8];
        int   isHttpLen = 0;
        boolean isHdr;

        try {
            // Peek at the first bytes to see whether the reply starts with
            // an HTTP/1.x status line.
            input.mark(10);
            while (isHttpLen < isHttpBuf.length) {
                int readThisIteration = input.read(isHttpBuf, isHttpLen, isHttpBuf.length - isHttpLen);
                if (readThisIteration < 0) {
                    break;
                }
                else {
                    isHttpLen += readThisIteration;
                }
            }
            String hdrValue = null;
            isHdr = (isHttpBuf[0] == 'H' && isHttpBuf[1] == 'T' && isHttpBuf[2] == 'T' && isHttpBuf[3] == 'P' && isHttpBuf[4] == '/' && isHttpBuf[5] == '1' && isHttpBuf[6] == '.');
            input.reset();
            if (isHdr) {
                h.parseHeader(input);
                if (usingProxy) {
                    hdrValue = h.findValue(decodeString2(""));
                }
                if (hdrValue == null) {
                    hdrValue = h.findValue(decodeString2(""));
                }
                if (hdrValue != null && hdrValue.toLowerCase().equals(decodeString2("")))  {
                    Response keepAliveHeader = new Response(h.findValue(decodeString2("")));
                    if (keepAliveHeader != null) {
                        keepAliveRemaining = keepAliveHeader.findInt(decodeString2(""),5);
                        keepAliveTimeout = keepAliveHeader.findInt(decodeString2(""),5);
                    }
                }
                else if (isHttpBuf[7] != '0') {
                    // not an HTTP/1.0 reply
                    if (hdrValue != null) {
                        keepAliveRemaining = 1;
                    }
                    else {
                        keepAliveRemaining = 2;
                    }
                }
            }
            else {
                if (isHttpLen == 8) {
                    // a reply without a status line
                    h.prepend(decodeString2(""),decodeString2(""));
                }
                else {
                    if (!retried && (request != null) && !((socket instanceof SSLSocket))) {
                        retried = true;
                        disconnect();
                        connectInternal();
                        sendRequest(request, requestBody);
                        return parseResponse(h, ci);
                    }
                    else {
                        throw new SocketException(decodeString2(""));
                    }
                }
            }
        }
        catch (IOException e) {
            throw e;
        }
        // Read the status code from the status line
        int code = -1;
        try {
            String response = h.getValue(0);
            int ptr = response.indexOf(' ');
            while (response.charAt(ptr) == ' ')
                ptr++;
            code = Integer.parseInt(response.substring(ptr, ptr + 3));
        }
        catch (Exception e) {
        }
        // Read 100 Continue headers
        if (code == STATUS_CONTINUE) {
            h.reset();
            return readResponse(h, ci);
       }
        int contentLength = -1;

        String bodyHeader = null;
        try {
            bodyHeader = h.findValue(decodeString2(""));
        } catch (Exception chunking) {
        }
        if (bodyHeader != null && bodyHeader.equalsIgnoreCase(decodeString2(""))) {

            input = new ChunkedInputStream(input, this, h);

            if (keepAliveRemaining < 0) {
                keepAliveRemaining = 1;
            }
            keepAliveActive = true;
            retried = false;
        } else {

            /**determine the content-length */
            try {
                String header = h.findValue(decodeString2(""));
                contentLength = Integer.parseInt(header);
            } catch (Exception missingLength) {
            }

            if ((keepAliveRemaining > 1)  && ((contentLength >= 0) || (code == 304) || (code == 204))) {
                keepAliveActive = true;
            }
            else if (keepAliveActive) {
                keepAliveActive = false;
            }
        }

        if (contentLength > 0)
        {
            ci.setType(url.getFile(),h.findValue(decodeString2("")));
            ci.setRange(0, contentLength);
            if (usesKeepAlive()) {
                input = new HttpFixedLengthStream(input, ci, this);
                retried = false;
            }
            else
            {
                input = new FixedLengthInputStream(input, ci);
            }
        } else {
            ConnectionRegistry.instance.remove(ci);
        }

        return isHdr;
    }

    public synchronized InputStream getInputStream(){
        return input;
    }

    public OutputStream getOutputStream(){
        return output;
    }

    public String toString() {
        return getClass().getName() + "" + url + "";
    }

    /**
     * Whether the connection is kept open after the response.
     */
    public final boolean usesKeepAlive() {
        return isKeepAliveEnabled() && keepAliveActive;
    }

    protected void finalize() throws Throwable {
    }

    /**
     * Closes the socket and turns keep-alive off; errors are ignored.
     */
    public void disconnect()
    {
        try {
            keepAliveActive = false;
            socket.close();
        } catch (Exception e) {
        }
    }
    public String getProxyHost() {
        if (!usingProxy)
            return null;
        return proxyHostName;
    }

    public int getProxyPort() {
        return proxyPortNumber;
    }

    static void connectUnproxiedFor(HttpUrlConnection instance, String destHost, int destPort) throws IOException {
        instance.connectUnproxied(destHost, destPort);
	}

    private static String decodeString2(String str2) {
        char[] chars = str2.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++)
            switch (i % 5) {
                case 0:
                    chars[i] ^= '\\';
                    break;
                case 1:
                    chars[i] ^= '\177';
                    break;
                case 2:
                    chars[i] ^= 'B';
                    break;
                case 3:
                    chars[i] ^= '(';
                    break;
                case 4:
                    chars[i] ^= 'G';
                    break;
            }
        return new String(chars);
    }

}

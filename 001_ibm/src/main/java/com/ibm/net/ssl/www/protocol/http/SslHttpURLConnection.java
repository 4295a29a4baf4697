/*
 * Implements an HttpURLConnection that sends requests through an HttpUrlConnection client, buffers
 * any request body, and parses the response into header lists. getInputStream runs the main loop:
 * connect, writeRequest, parseResponse, then handle a proxy or server authentication challenge,
 * then handleRedirect. It repeats while the combined count of authentication retries and redirects
 * stays below maxRedirects. Request headers can be changed only before connecting. The header
 * getters call getInputStream first and read whatever responseHeaders then holds. State such as
 * connected, headersSent, retried, the authentication fields and lastException is shared across
 * these methods, and a failure stored in lastException is thrown again on every later
 * getInputStream call.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * This is the http protocol handler proper, which gets as fancy as needed
 * to send right bytes over to servers/proxies/gateways.
 */
public class SslHttpURLConnection extends HttpURLConnection {

    /**
     * Comes from a privileged action and is appended to a decoded prefix when no configured agent
     * is found.
     */
    static final String userAgentSuffix;

    /**
     * Sent with setIfNotSet, so a user agent the caller set as a request property takes precedence
     * over this value.
     */
    public static final String userAgent;

    final static int defaultMaxRedirects = 20;

    /**
     * Caps the loops in both getInputStream and establishTunnel; authentication retries count
     * against it as well as redirects.
     */
    final static int maxRedirects =
        ((Integer) AccessController.doPrivileged(new MaxRedirectsAction())).intValue();

    /**
     * When false, updateAuthCache never calls checkResponse on the proxy credential.
     */
    static final boolean proxyAuthCacheEnabled;

    /**
     * When false, updateAuthCache never calls checkResponse on the server credential.
     */
    static final boolean serverAuthCacheEnabled;

    static final String defaultProxyHost = "";
    static final String defaultProxyPort = "";

    /**
     * Names matched case-insensitively by getRequestProperty and getRequestPropertyMap, which hide
     * them from callers.
     */
    private static final String[] restrictedHeaders;

    /**
     * Null whenever this object is not connected; disconnect and the empty-response path of
     * getInputStream release and null it.
     */
    protected HttpUrlConnection httpClient;
    /**
     * Supplies the host and port for establishConnection's second branch and the default port when
     * the URL has none.
     */
    protected ConnectionConfig serverAddress;
    /**
     * Refreshed from httpClient before each send; writeRequest uses its checkError flag to detect
     * a failed write.
     */
    protected PrintStream requestStream = null;
    /**
     * Static, so the last setSslFactory call applies to every connection; it is consulted only
     * after prompting produced no credentials.
     */
    private static com.ibm.net.ssl.www.protocol.https.AuthorizationProvider authorizationProvider;
    /**
     * After the first writeRequest, entry 0 holds the request line, which handleRedirect and
     * sendConnectRequest overwrite or clear by index.
     */
    private com.ibm.net.ssl.www.protocol.https.HeaderList requestHeaders;
    /**
     * Holds one parameter of the last server challenge, read as space-separated URIs under which a
     * digest credential is also cached.
     */
    String authParams;
    AuthState serverAuthenticator;
    /**
     * Set by addProxyAuthHeader and retryProxyAuth; updateAuthCache checks the response against it
     * and then clears it.
     */
    AuthenticationInfo proxyAuthentication = null;
    /**
     * Set when a credential is sent; updateAuthCache checks the response against it and then
     * clears it.
     */
    AuthenticationInfo serverAuthentication = null;
    /**
     * The shown code only ever sets this to false, so once a non-200 response arrives, this
     * connection stops updating the authentication cache.
     */
    boolean authCacheable = true;
    /**
     * A new entry is registered in ConnectionRegistry on each loop pass in getInputStream, and
     * disconnect removes it.
     */
    protected ConnectionInfo cacheEntry;
    private com.ibm.net.ssl.www.protocol.https.HeaderList responseHeaders;
    /**
     * Once set, getInputStream returns it without sending another request.
     */
    private InputStream inputStream = null;
    /**
     * Buffers output so its size is known when the length header is written; created once by
     * getOutputStream and reused.
     */
    private RequestBodyStream requestBody = null;
    /**
     * Keeps writeRequest from rebuilding the headers when it is called again for the same attempt.
     */
    private boolean headersSent = false;
    /**
     * Allows exactly one reconnect after a failed write; it also stops the request line from being
     * prepended twice.
     */
    private boolean retried = false;
    /**
     * Used only when the version test in setInstanceFollowRedirects fails; otherwise the inherited
     * flag is used.
     */
    private boolean followRedirects = true;
    /**
     * Sticky: getInputStream rethrows it on every later call, so a failed request is never
     * re-sent.
     */
    private Exception lastException = null;

    static {
        // Each static setting is fetched with doPrivileged, so the lookups run with this class's
        // permissions rather than those of whatever code first loads it.
        userAgentSuffix = (String) AccessController.doPrivileged(new AuthCacheRootAction());
        String agent = (String) AccessController.doPrivileged(new UserAgentAction());
        // A configured agent string is used as it is; only a missing one falls back to prefix plus
        // suffix.
        userAgent = agent == null
            ? decryptString("") + userAgentSuffix
            : agent;
        proxyAuthCacheEnabled =
            ((Boolean) AccessController.doPrivileged(new ProxyAuthCacheAction())).booleanValue();
        serverAuthCacheEnabled =
            ((Boolean) AccessController.doPrivileged(new ServerAuthCacheAction())).booleanValue();
        restrictedHeaders = new String[] {
            decryptString(""),
            decryptString("")
        };
    }

    /**
     * Runs the credential prompt under doPrivileged; callers treat a null result as no credentials
     * and move on to the next source.
     */
    private static PasswordAuthentication requestPasswordAuth(
        String requestingHost,
        InetAddress addr,
        int port,
        String protocol,
        String requestingPrompt,
        String scheme) {

        return (PasswordAuthentication) AccessController.doPrivileged(
            new PasswordAuthAction(
                requestingHost,
                addr,
                port,
                protocol,
                requestingPrompt,
                scheme));
    }

    /*
     * Rejects line breaks in a header name, and line breaks in a value
     * unless they are followed by a space or tab.
     */
    private void checkHeader(String key, String value) {
        // Only LF is examined. For example "a\n b" passes: the LF is at 1, index becomes 2, the
        // space there marks a continuation, and the search from 2 finds nothing.
        char LF = '\n';
        if (key.indexOf(LF) != -1) {
            throw new IllegalArgumentException(decryptString("") + key);
        }
        // "a\nb" throws because 'b' follows the break; "a\n" throws because index 2 equals the
        // length and no continuation character exists.
        int index = value.indexOf(LF);
        while (index != -1) {
            index++;
            if (index < value.length()) {
                char c = value.charAt(index);
                if ((c == ' ') || (c == '\t')) {
                    // continuation line
                    index = value.indexOf(LF, index);
                    continue;
                }
            }
            throw new IllegalArgumentException(decryptString("") + value);
        }
    }

    /** Send standard HTTP Request Headers */

    private void writeRequest() throws IOException {
        // Headers are built once per attempt; the reconnect path below resets headersSent so they
        // are rebuilt for the new connection.
        if (headersSent == false) {
            // On the retry the request line is already at entry 0 from the first attempt, so it is
            // not prepended again.
            if (retried == false)
                requestHeaders.prepend(method + " " + httpClient.getRequestFile()
                               + " " + decryptString(""), null);

            // setIfNotSet leaves any value the caller supplied through setRequestProperty
            // untouched.
            requestHeaders.setIfNotSet(decryptString(""), userAgent);

            int port = url.getPort();
            String host = url.getHost();

            // The port is added to the host value only when the URL names one and it differs from
            // HttpUrlConnection.DEFAULT_PORT.
            if ((port != -1) && (port != HttpUrlConnection.DEFAULT_PORT))
                host += ("" + String.valueOf(port));

            requestHeaders.setIfNotSet(decryptString(""), host);

            requestHeaders.setIfNotSet(decryptString(""),
                           decryptString(""));
            // With keep-alive on a first attempt, a value that depends on proxy use is set only if
            // absent; a retry or disabled keep-alive overwrites the header with set.
            if ((retried == false) && httpClient.isKeepAliveEnabled()) {
               if (httpClient.usingProxy)
                   requestHeaders.setIfNotSet(decryptString(""), decryptString(""));
               else
                   requestHeaders.setIfNotSet(decryptString(""), decryptString(""));
            } else
               requestHeaders.set(decryptString(""), decryptString(""));

            // Proxy credentials are only attached when the client actually goes through a proxy.
            if (httpClient.usingProxy)
                addProxyAuthHeader(requestHeaders);

            // getIfModifiedSince returns 0 when the caller never set it, and then no date header
            // is added.
            long modTime = getIfModifiedSince();

            if (modTime != 0) {
                Date date = new Date(modTime);
                // Locale.US keeps any day or month names in English whatever the default locale
                // is; the time zone is set explicitly for the same reason.
                SimpleDateFormat dateFormat =
                    new SimpleDateFormat(decryptString(""), Locale.US);

                dateFormat.setTimeZone(TimeZone.getTimeZone(decryptString("")));
                requestHeaders.setIfNotSet(decryptString(""), dateFormat.format(date));
            }

            // A cached credential for this URL is sent before any challenge only when
            // requiresSecondKey is true; recording it lets updateAuthCache verify the response.
            AuthenticationInfo aui =
                AuthenticationInfo.lookupByUrl(url);

            if (aui != null) {
                if (aui.requiresSecondKey()) {
                    requestHeaders.setIfNotSet(aui.getHeaderKey(),
                                   aui.getAuthValue(url, method));

                    serverAuthentication = aui;  // remember which "auth" to renew
                }
            }

            if (requestBody != null) {
                // The body is closed under its own lock before its size is read, so the length
                // header describes the finished buffer.
                synchronized (requestBody) {
                    requestBody.close();
                    if (!method.equals(decryptString("")))
                        requestHeaders.setIfNotSet(decryptString(""),
                                decryptString(""));
                    requestHeaders.set(decryptString(""),
                            String.valueOf(requestBody.size()));
                }
            }
            headersSent = true;
        }

        // Runs on every call, including the recursive retry, after the header block has been
        // built.
        httpClient.sendRequest(requestHeaders, requestBody);

        // PrintStream reports write failures through checkError instead of throwing. The proxy
        // host and port are read before disconnect nulls httpClient.
        if (requestStream.checkError()) {
            // the write failed: reconnect once and send again
            String proxyHost = httpClient.getProxyHost();
            int proxyPort = httpClient.getProxyPort();

            disconnect();

            // A second failed write ends with an IOException, so there is at most one reconnect
            // per request.
            if (retried) {
                throw new IOException(decryptString(""));
            } else {
                retried = true;
                if (proxyHost != null)
                    connectProxy(url, proxyHost, proxyPort);
                else
                    connectTo(url);

                // The new client's stream replaces the old one, the response headers start empty,
                // and headersSent is cleared so the recursive call rebuilds them; recursion stops
                // because retried is now true.
                requestStream = (PrintStream) httpClient.getOutputStream();

                connected = true;
                responseHeaders = new com.ibm.net.ssl.www.protocol.https.HeaderList();
                headersSent = false;

                writeRequest();
            }
        }
    }

    protected void connectTo(URL url) throws IOException {
        // Opens a direct connection with caching off; callers in this class disconnect first,
        // because httpClient is overwritten without being closed.
        connectDirect(url, false);
    }

    protected void connectProxy(URL url, String host, int port) throws IOException {
        // Proxy connections also skip caching; the chain runs through connectProxyOptional to
        // connectHost.
        connectProxyOptional(url, host, port, false);
    }

    protected void connectProxyOptional(URL url, String host, int port, boolean useCache) throws IOException {
        connectHost(url, host, port, useCache);
    }

    protected void connectHost(URL url, String host, int port, boolean useCache) throws IOException {
        // When a SecurityManager is present, checkConnect runs before any socket is opened and
        // throws SecurityException if the connection is denied.
        SecurityManager security = System.getSecurityManager();
        if (security != null)
            security.checkConnect(host, port);
        httpClient = HttpUrlConnection.open(url, host, port, useCache);
    }

    protected void connectDirect(URL url, boolean useCache) throws IOException {
        httpClient = HttpUrlConnection.open(url, useCache);
    }

    /**
     * Creates empty header lists and connects nothing; the connection opens on connect or on the
     * first stream request.
     */
    protected SslHttpURLConnection(URL url, ConnectionConfig serverAddress) throws IOException {
        super(url);
        requestHeaders = new com.ibm.net.ssl.www.protocol.https.HeaderList();
        responseHeaders = new com.ibm.net.ssl.www.protocol.https.HeaderList();

        this.serverAddress = serverAddress;
    }

    public SslHttpURLConnection(URL url, String proxyHost, int proxyPort) throws IOException
    {
        // Wraps the proxy host and port in a ConnectionConfig, which establishConnection later
        // uses for its non-default branch.
        this(url, new ConnectionConfig(proxyHost, proxyPort));
    }

    public static void setSslFactory(com.ibm.net.ssl.www.protocol.https.AuthorizationProvider factory)
    {
        // Replaces the provider for all instances, including connections already created.
        authorizationProvider = factory;
    }

    /*
     * Follows redirects only while they keep the protocol, host and port
     * of the original URL.
     */

    public static InputStream getRedirectedStream(URLConnection
uc) throws IOException {
        // This local limit is separate from maxRedirects. Because the check runs before the
        // counter increments, five hops are followed and a sixth redirect response throws.
        int max_redirects = 5;
        int redirects = 0;
        InputStream result = null;
        URL url = null;

        while (true) {
            // Automatic following is turned off so each redirect response reaches this loop for
            // inspection.
            if (uc instanceof SslHttpURLConnection)
                ((SslHttpURLConnection) uc).setInstanceFollowRedirects(false);

            result = uc.getInputStream();
            URL redirect = null;
            boolean redir = false;

            if (uc instanceof SslHttpURLConnection) {
                SslHttpURLConnection httpc = (SslHttpURLConnection) uc;
                int status = httpc.getResponseCode();

                // Statuses 300, 301, 302, 303, 305 and 307 count as redirects; 304 and 306 are
                // excluded.
                if ((status >= 300) && (status <= 307) && (status != 306) && (status != 304)) {
                    url = httpc.getURL();
                    String newUrl = httpc.getHeaderField(decryptString(""));
                    if (newUrl != null)
                         redirect = new URL(url, newUrl);

                    httpc.disconnect();
                    // Any change of protocol, port or host, a missing target, or reaching the
                    // limit raises SecurityException. Ports are compared with getPort, so an
                    // implicit -1 and an explicit default port count as different.
                    if ((redirect == null) || !url.getProtocol().equals(redirect.getProtocol()) ||
                    (url.getPort() != redirect.getPort()) || !isSameHost(url, redirect) ||
                    (redirects >= max_redirects))
                        throw new SecurityException(decryptString(""));
                    redir = true;

                    // If the new connection is not an SslHttpURLConnection, its stream is returned
                    // on the next pass without being checked for redirects.
                    uc = redirect.openConnection();
                    redirects++;
                }
            }
            if (!redir)
                return result;
        }
    }

    private static boolean isSameHost(URL a, URL b) {
        String ahost = a.getHost();
        String bhost = b.getHost();
        // Two null hosts match; a null host never matches a non-null one.
        if (ahost == null)
            return bhost == null;
        if (bhost == null)
            return false;
        if (ahost.equalsIgnoreCase(bhost))
            return true;

        // The one-element array carries the privileged action's answer back out; it stays false
        // unless the action sets it.
        final boolean[] comparison = {false};
        AccessController.doPrivileged(new SameHostAction(ahost, bhost,
                                                   comparison));
        return comparison[0];
    }

    public void connect() throws IOException {
        establishConnection();
    }

    protected void establishConnection() throws IOException {
        // Repeated calls while connected are no-ops, so getInputStream may call connect on every
        // loop pass.
        if (connected == true) {
            return;
        }

        try {
            // Only the first attempt, for the protocol named by the decoded string, opens through
            // HttpUrlConnection.open(url); retries and other protocols use serverAddress.
            if (decryptString("").equals(url.getProtocol()) && retried == false)
                httpClient = HttpUrlConnection.open(url);
            else
                httpClient =
                    new HttpUrlConnection(url, serverAddress.host, serverAddress.port);

            requestStream = (PrintStream) httpClient.getOutputStream();
        } catch (IOException e1) {
            throw e1;
        }

        connected = true;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        try {
            // Output must be enabled by setDoOutput before any body can be written.
            if (doOutput == false) {
                 throw new ProtocolException(decryptString(""));
            }
            // One method name is swapped for another before the method check below.
            if (method.equals(decryptString("")))
                 method = decryptString("");
            // For the protocol named by the decoded string, only two method names may carry a
            // body; any other method raises ProtocolException.
            if (!(decryptString("").equals(method)) &&
                    !(decryptString("").equals(method)) &&
                    decryptString("").equals(url.getProtocol())) {
                 throw new ProtocolException(decryptString("")
                        + method + decryptString(""));
            }
            // Once the response stream exists the request is already sent, so no body can be
            // added.
            if (inputStream != null)
                 throw new ProtocolException(decryptString(""));
            connect();
            requestStream = (PrintStream) httpClient.getOutputStream();
            // The same buffer is returned on every call. Nothing is sent here; writeRequest sends
            // the body later, from getInputStream.
            if (requestBody == null)
                 requestBody = new RequestBodyStream();
            return requestBody;
        } catch (RuntimeException e2) {
            disconnect();
            throw e2;
        } catch (IOException e3) {
            disconnect();
            throw e3;
        }
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (doInput == false) {
            throw new ProtocolException(decryptString(""));
        }

        // A stored failure is rethrown as is, so callers see the same exception rather than a
        // second attempt.
        if (lastException != null) {
            if (lastException instanceof RuntimeException)
                throw (RuntimeException) lastException;
            else
                throw (IOException) lastException;
        }

        if (inputStream != null) {
            return inputStream;
        }

        // Counts redirects and every authentication retry together, all bounded by maxRedirects.
        int redirects = 0;
        // These locals shadow the fields: the locals track the credential tried in this loop,
        // while the fields are also set so that updateAuthCache can see them.
        AuthenticationInfo serverAuthentication = null;
        AuthenticationInfo proxyAuthentication = null;

        try {
            do {
                // A fresh registry entry is added on every pass, matching disconnect's removal at
                // the end of the previous pass.
                cacheEntry = new ConnectionInfo(url.getFile(), null);
                ConnectionRegistry.INSTANCE.add(cacheEntry);

                connect();

                requestStream = (PrintStream) httpClient.getOutputStream();

                writeRequest();

                httpClient.parseResponse(responseHeaders, cacheEntry);
                // inputStream is set before getResponseCode runs, because getResponseCode calls
                // back into this method through getHeaderField, and the non-null stream ends that
                // nested call at once.
                inputStream = new ResponseInputStream(this, httpClient.getInputStream());

                // disconnect resets responseCode to -1, so each pass parses the status line of its
                // own response instead of reusing the previous code.
                int status = getResponseCode();

                // A 407 with usable credentials disconnects and loops; continue in a do-while
                // still evaluates the loop condition, so the retry counts toward maxRedirects.
                if (status == HTTP_PROXY_AUTH
                        && (proxyAuthentication = retryProxyAuth(proxyAuthentication)) != null) {
                    redirects++;
                    disconnect();
                    continue;
                }
                // Reaching here means the proxy accepted the request, so any credential tried is
                // cached.
                if (proxyAuthentication != null)
                    proxyAuthentication.addToCache();

                if (status == HTTP_UNAUTHORIZED) {
                    // A stale credential is resent with a freshly computed header value and stays
                    // cached; any other rejection removes it and builds a new one.
                    if (serverAuthentication != null) {
                        if (serverAuthentication.isAuthorizationStale(responseHeaders.findValue(decryptString("")))) {
                            disconnect();
                            redirects++;
                            requestHeaders.set(serverAuthentication.getHeaderKey(),
                                    serverAuthentication.getAuthValue(url, method));
                            this.serverAuthentication = serverAuthentication;
                            continue;
                        }
                        serverAuthentication.removeFromCache();
                    }
                    // A null result means no credentials could be obtained, and the 401 then falls
                    // through to the error handling below.
                    serverAuthentication = createServerAuthentication();
                    this.serverAuthentication = serverAuthentication;

                    if (serverAuthentication != null) {
                        disconnect();
                        redirects++;
                        continue;
                    }
                }
                // After a credential is accepted or the status is not 401, it is stored: digest
                // credentials under every URI in authParams, basic ones possibly under a wider
                // directory.
                if (serverAuthentication != null) {
                    if (serverAuthentication instanceof DigestAuthenticationInfo &&
                                          authParams != null) {
                        DigestAuthenticationInfo dai =
                            (DigestAuthenticationInfo) serverAuthentication;
                        StringTokenizer domains = new StringTokenizer(authParams, " ");
                        String realm = dai.realm;
                        PasswordAuthentication passwd = dai.authentication;
                        AuthState state = dai.state;
                        serverAuthenticator = state;

                        while (domains.hasMoreTokens()) {
                            String uri = domains.nextToken();
                            // URIs that cannot be turned into a URL are skipped silently, and the
                            // rest are still cached.
                            try {
                                URL u = new URL(url, uri);
                                dai = new DigestAuthenticationInfo(false, u,
                                                            realm, decryptString(""),
                                                            passwd, state);
                                dai.addToCache();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (serverAuthentication instanceof BasicAuthenticationInfo) {
                            String file = null;
                            // A system property string is compared lexicographically against a
                            // decoded threshold to choose between getPath and stripUrlSuffix.
                            if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0)
                                file = url.getPath();
                            else
                                file = stripUrlSuffix(url.getFile());
                            String basicDirectory = AuthenticationInfo.directoryOf(file);
                            String theDirectory = serverAuthentication.directory;
                            // For example, if the current file's directory is "/a" and the
                            // credential is stored for "/a/b", the credential is cloned, re-keyed
                            // to "/a" and the old entry removed, so it now covers the wider path.
                            if (theDirectory.startsWith(basicDirectory) &&
                                        (basicDirectory.length() < theDirectory.length())) {
                                BasicAuthenticationInfo bai =
                                    (BasicAuthenticationInfo) serverAuthentication.clone();
                                serverAuthentication.removeFromCache();
                                bai.directory = basicDirectory;
                                serverAuthentication = bai;
                            }
                        }
                        serverAuthentication.addToCache();
                    }
                }
                // Only a 200 updates the authentication cache; any other status turns caching off
                // for the rest of this connection.
                if (status == HTTP_OK) {
                    updateAuthCache(false);
                }
                else {
                    authCacheable = false;
                }

                // When handleRedirect returns true it has already reconnected, so the loop just
                // counts the hop and sends again.
                if (!handleRedirect()) {
                    int clen = -1;

                    try {
                        // A missing or non-numeric length header leaves clen at -1, which does not
                        // count as an empty body.
                        clen = Integer.parseInt(responseHeaders.findValue(decryptString("")));
                    } catch (Exception e) {
                    }

                    // Two method names, a zero length, 304 and 204 are treated as having no body:
                    // the client is released and an EmptyInputStream is used.
                    if (method.equals(decryptString(""))
                            || method.equals(decryptString(""))
                            || (clen == 0)
                            || (status == HTTP_NOT_MODIFIED)
                            || (status == HTTP_NO_CONTENT)) {
                        if (cacheEntry != null)
                            ConnectionRegistry.INSTANCE.remove(cacheEntry);

                        httpClient.release();
                        httpClient = null;

                        inputStream = new EmptyInputStream();

                        // Statuses below 400 return the empty stream with connected false. Error
                        // statuses fall through to the throw below with connected left true, so
                        // getErrorStream can return the empty stream.
                        if (status < 400) {
                            // empty response
                            connected = false;
                            return inputStream;
                        }
                    }

                    // 404 and 410 always raise FileNotFoundException; other errors raise an
                    // IOException carrying status and URL when the version test passes, otherwise
                    // FileNotFoundException.
                    if (status >= 400) {
                        if (status != HTTP_NOT_FOUND && status != HTTP_GONE) {
                            if (System.getProperty(decryptString(""))
                                    .compareTo(decryptString("")) >= 0) {
                                throw new IOException(decryptString("")
                                        + status + decryptString("")
                                        + url.toString());
                            }
                            throw new FileNotFoundException(url.toString());
                        }
                        throw new FileNotFoundException(url.toString());
                    }
                    return inputStream;
                }
                redirects++;
            } while (redirects < maxRedirects);

            // Reached when retries and redirects together hit maxRedirects.
            throw new ProtocolException(decryptString("")
                    + redirects + "");
        } catch (RuntimeException e2) {
            // Runtime failures disconnect, but IOExceptions keep the connection open, so
            // getErrorStream can still return the error body after the throw.
            disconnect();
            lastException = e2;
            throw e2;
        } catch (IOException e3) {
            lastException = e3;
            throw e3;
        }
    }

    public InputStream getErrorStream() {
        // Returns the response stream only for an error status while still connected; otherwise
        // null.
        if (connected) {
            if ((responseCode >= 400) && (inputStream != null))
                return inputStream;
        }
        return null;
    }

    private AuthenticationInfo retryProxyAuth(AuthenticationInfo proxyAuth) {
        if (proxyAuth != null) {
           // If the challenge marks the credential stale, the same credential is resent with a new
           // header value; otherwise it is dropped from the cache and a new one is built.
           if (proxyAuth.isAuthorizationStale(responseHeaders.findValue(decryptString("")))) {
               requestHeaders.set(proxyAuth.getHeaderKey(), proxyAuth.getAuthValue(url,
                                                               method));
               proxyAuthentication = proxyAuth;
               return proxyAuth;
           } else {
               proxyAuth.removeFromCache();
           }
        }
        // Returns null when no source produces credentials, which stops the caller's retry loop.
        proxyAuth = createProxyAuthentication();
        proxyAuthentication = proxyAuth;
        return proxyAuth;
    }

    protected synchronized void establishTunnel() throws IOException {
        // proxyHost starts null, so a first pass without a connection calls connectHost with a
        // null host and port -1.
        int redirects = 0, status = 0;
        AuthenticationInfo proxyAuthentication = null;
        String statusLine = "";
        String proxyHost = null;
        int proxyPort = -1;

        while (true) {
            if (!connected) {
                connectHost(url, proxyHost, proxyPort, false);
            }

            sendConnectRequest();

            // Cleared before parsing, so entry 0 read below is this response's status line and not
            // a previous one.
            responseHeaders.reset();
            httpClient.parseResponse(responseHeaders, new ConnectionInfo(url.getFile(), null));

            statusLine = responseHeaders.getValue(0);
            StringTokenizer st = new StringTokenizer(statusLine);

            // The first token is skipped and the second is parsed, so "HTTP/1.1 407 Proxy
            // Authentication Required" yields 407.
            st.nextToken();

            status = Integer.parseInt(st.nextToken().trim());

            if (status == HTTP_PROXY_AUTH) {
                proxyAuthentication = retryProxyAuth(proxyAuthentication);

                if (proxyAuthentication != null) {
                    // Proxy host and port are saved before disconnect nulls httpClient, so the
                    // next pass reconnects to the same proxy.
                    proxyHost = httpClient.getProxyHost();
                    proxyPort = httpClient.getProxyPort();

                    disconnect();

                    redirects++;

                    // Leaving here with redirects at the limit makes the check after the loop
                    // throw.
                    if (redirects >= maxRedirects)
                        break;

                    continue;
                }
            }
            if (proxyAuthentication != null)
                proxyAuthentication.addToCache();
            // A failed tunnel is closed before the exception below is thrown.
            if (status != HTTP_OK) {
                disconnect();
            }
            break;
        }
        if ((redirects >= maxRedirects) || (status != HTTP_OK)) {
            throw new IOException(decryptString("")
                                + statusLine + "");
        } else {
            // On success the entry under a decoded key is blanked by index, so later requests on
            // the tunnel do not carry it.
            int n = requestHeaders.indexOfKey(decryptString(""));
            if (n >= 0)
                requestHeaders.setAt(n, null, null);
        }
        // Emptied so the next request's response is parsed into a clean list.
        responseHeaders.reset();
    }

    private void sendConnectRequest() throws IOException {
        int port = url.getPort();
        // With no port in the URL, the version test chooses between the URL's default port and the
        // ConnectionConfig default.
        if (port == -1) {
            if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0)
                port = url.getDefaultPort();
            else
                port = serverAddress.getDefaultPort();
        }

        // The first line names the target host and port; it is prepended ahead of all other
        // headers.
        requestHeaders.prepend(decryptString("")
                                  + url.getHost() + ""
                                  + port + " " + decryptString(""), null);

        requestHeaders.setIfNotSet(decryptString(""), userAgent);

        String host = url.getHost();

        if ((port != -1) && (port != HttpUrlConnection.DEFAULT_PORT))
            host += ("" + String.valueOf(port));

        requestHeaders.setIfNotSet(decryptString(""), host);

        requestHeaders.setIfNotSet(decryptString(""), decryptString(""));

        addProxyAuthHeader(requestHeaders);

        httpClient.sendRequest(requestHeaders, null);

        // The line prepended above is blanked once sent, so it does not reappear in the next
        // request's headers.
        requestHeaders.setAt(0, null, null);
    }

    private void addProxyAuthHeader(com.ibm.net.ssl.www.protocol.https.HeaderList headers) {
        // Looks up a cached credential for the current proxy host and port, not for the target
        // URL.
        AuthenticationInfo aui =
            AuthenticationInfo.lookupByHostPort(httpClient.getProxyHost(),
                                         httpClient.getProxyPort());

        // Added only if absent, and only when requiresSecondKey is true; it is recorded so
        // updateAuthCache can check the reply.
        if ((aui != null) && aui.requiresSecondKey()) {
            headers.setIfNotSet(aui.getHeaderKey(), aui.getAuthValue(url, method));

            proxyAuthentication = aui;  // remember which "auth" to renew
        }
    }

    private AuthenticationInfo createProxyAuthentication() {
        AuthenticationInfo ai = null;
        String line = responseHeaders.findValue(decryptString(""));
        String proxyHost = httpClient.getProxyHost();
        int proxyPort = httpClient.getProxyPort();

        // Without a proxy or a challenge header there is nothing to answer, and null is returned.
        if ((proxyHost != null) && (line != null)) {
            Response r = new Response(line);
            // The realm is a parameter of the challenge and the scheme is its first token; a
            // scheme matching neither known name leaves schemeCode at 0, which skips both prompt
            // branches.
            String realm = r.getParameter(decryptString(""));
            String scheme = r.getToken(0);
            PasswordAuthentication passwd = null;
            int schemeCode = 0;

            if (decryptString("").equalsIgnoreCase(scheme))
                schemeCode = BasicAuthenticationInfo.AUTH_BASIC;
            else if (decryptString("").equalsIgnoreCase(scheme))
                schemeCode = DigestAuthenticationInfo.AUTH_DIGEST;

            ai = AuthenticationInfo.lookupByHostPortAuth(proxyHost, proxyPort,
                                              realm, (char) schemeCode);

            if ((ai == null) && (schemeCode == BasicAuthenticationInfo.AUTH_BASIC)) {
                InetAddress addr = null;

                // Address resolution runs privileged; if it fails, addr stays null and the prompt
                // still runs without an address.
                try {
                    addr = (InetAddress) AccessController.doPrivileged(new ResolveAddressAction(this, proxyHost));
                } catch (PrivilegedActionException e) {
                }

                passwd = requestPasswordAuth(
                                 proxyHost, addr, proxyPort,
                              decryptString(""), realm, scheme);

                if (passwd != null)
                    ai = new BasicAuthenticationInfo(true, proxyHost, proxyPort, realm, passwd);
            } else if ((ai == null) && (schemeCode == DigestAuthenticationInfo.AUTH_DIGEST)) {
                // The digest branch passes no address and uses the URL's protocol, unlike the
                // basic branch, which passes a decoded protocol name.
                passwd = requestPasswordAuth(proxyHost, null,
                                     proxyPort, url.getProtocol(),
                                     realm, scheme);
                 if (passwd != null) {
                     AuthState astate = new AuthState();
                     ai = new DigestAuthenticationInfo(true, proxyHost, proxyPort,
                                               realm, scheme, passwd, astate);
                 }
            }
            // The provider is asked only when the cache and the prompt gave nothing and it claims
            // the scheme; its URL is built from a decoded protocol with the proxy host and port
            // and an empty file.
            if ((ai == null) && (authorizationProvider != null) &&
                (authorizationProvider.supportsScheme(scheme))) {
                try {
                    URL u = new URL(decryptString(""), proxyHost,
                                    proxyPort, "");
                    String authorization = authorizationProvider.getAuthorization(u, scheme, realm);
                    if (authorization != null) {
                        ai = new BasicAuthenticationInfo(true, proxyHost, proxyPort, realm, authorization);
                    }
                } catch (MalformedURLException mue) {
                }
            }
            // A credential is returned only if addAuthHeader accepts it for this challenge;
            // otherwise null.
            if ((ai == null) || !ai.addAuthHeader(this, r))
                ai = null;
        }
        return ai;
    }

    private AuthenticationInfo createServerAuthentication() {
        AuthenticationInfo ai = null;
        String line = responseHeaders.findValue(decryptString(""));

        if (line != null) {
           Response r = new Response(line);

           String realm = r.getParameter(decryptString(""));
           String scheme = r.getToken(0);
           PasswordAuthentication passwd = null;
           int schemeCode = 0;

           if (decryptString("").equalsIgnoreCase(scheme))
               schemeCode = BasicAuthenticationInfo.AUTH_BASIC;
           else if (decryptString("").equalsIgnoreCase(scheme))
               schemeCode = DigestAuthenticationInfo.AUTH_DIGEST;

           // Stored even when the challenge lacks this parameter, so a null overwrites any earlier
           // value.
           authParams = r.getParameter(decryptString(""));

           ai = AuthenticationInfo.lookupByUrlAuth(url, realm, (char) schemeCode);

           InetAddress addr = null;

           // The host is resolved only when no cached credential exists; an unknown host leaves
           // addr null.
           if (ai == null) {
               try {
                   addr = InetAddress.getByName(url.getHost());
               } catch (UnknownHostException e) {
               }
           }

           // Same default-port choice as sendConnectRequest when the URL gives no port.
           int port = url.getPort();
           if (port == -1)
               if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0)
                   port = url.getDefaultPort();
               else
                   port = serverAddress.getDefaultPort();

           if ((ai == null) && (schemeCode == BasicAuthenticationInfo.AUTH_BASIC)) {
               passwd = requestPasswordAuth(
                                          url.getHost(), addr, port,
                                          url.getProtocol(), realm, scheme);

               if (passwd != null)
                   ai = new BasicAuthenticationInfo(false, url, realm, passwd);
           }
           if ((ai == null) && (schemeCode == DigestAuthenticationInfo.AUTH_DIGEST)) {
               passwd = requestPasswordAuth(
                                          url.getHost(), addr, port,
                                          url.getProtocol(), realm, scheme);

               if (passwd != null) {
                   // Each new digest credential gets a fresh AuthState, kept in
                   // serverAuthenticator and shared with the credential.
                   serverAuthenticator = new AuthState();
                   ai = new DigestAuthenticationInfo(false, url, realm, scheme,
                                            passwd, serverAuthenticator);
               }
           }
           if ((ai == null) && (authorizationProvider != null) &&
               (authorizationProvider.supportsScheme(scheme))) {

               // Unlike the proxy case, the provider here receives the request URL itself.
               String authorization = authorizationProvider.getAuthorization(url, scheme, realm);
               if (authorization != null)
                   ai = new BasicAuthenticationInfo(false, url, realm, authorization);
           }

           if ((ai == null) || !ai.addAuthHeader(this, r))
               ai = null;
        }
        return ai;
    }

    private void updateAuthCache(boolean connectionFailing) throws IOException {
      try {
        // Skipped once caching is off, as it is after any non-200 response.
        if (authCacheable == false)
            return;

        if (proxyAuthCacheEnabled && (proxyAuthentication != null)) {
            String auth = responseHeaders.findValue(decryptString(""));

            // A credential is checked when the connection is failing or the response carried the
            // header, and is then cleared so it is checked only once.
            if (connectionFailing || (auth != null)) {
                proxyAuthentication.checkResponse(auth, method, url);
                proxyAuthentication = null;
            }
        }

        if (serverAuthCacheEnabled && (serverAuthentication != null)) {
            String auth = responseHeaders.findValue(decryptString(""));

            if (connectionFailing || (auth != null)) {
                serverAuthentication.checkResponse(auth, method, url);
                serverAuthentication = null;
            }
        }

        // With both credentials handled, later calls return early.
        if ((serverAuthentication == null) && (proxyAuthentication == null))
            authCacheable = false;
        } catch (IOException e1) {
            // A failed check closes the connection before the exception propagates.
            disconnect();
            connected = false;
            throw e1;
        }
    }

    private String stripUrlSuffix(String file) {
        // The fragment is cut first and then the query, so "/a?b#c?d" becomes "/a?b" and then
        // "/a".
        int strip = file.indexOf('#');
        String withoutFragment = (strip < 0) ? file : file.substring(0, strip);
        strip = withoutFragment.lastIndexOf('?');

        if (strip != -1) {
            return withoutFragment.substring(0, strip);
        }

        return withoutFragment;
    }

    public void setInstanceFollowRedirects(boolean follow) {
       // The same version test appears in the getter, so setter and getter always read and write
       // the same flag.
       if (System.getProperty(decryptString(""))
            .compareTo(decryptString("")) >= 0)
            super.setInstanceFollowRedirects(follow);
       else
            followRedirects = follow;
    }

    public boolean getInstanceFollowRedirects() {
       if (System.getProperty(decryptString(""))
            .compareTo(decryptString("")) >= 0)
            return super.getInstanceFollowRedirects();
       else
            return followRedirects;
    }

    private boolean handleRedirect() throws IOException {
        // With following disabled, getInputStream returns the 3xx response to the caller.
        if (getInstanceFollowRedirects() == false)
            return false;

        int status = getResponseCode();

        // Uses the same status set as getRedirectedStream: 300 to 307 without 304 and 306.
        if ((status >= 300) && (status <= 307) && (status != 306) && (status != 304)) {
            String location = getHeaderField(decryptString(""));

            if (location == null)
                return false;
            URL target = new URL(url, location);

            // A protocol change is not followed, compared case-insensitively; the 3xx response is
            // returned instead.
            if (!url.getProtocol().equalsIgnoreCase(target.getProtocol()))
                return false;

            // disconnect also resets responseCode, so the next pass parses the new response.
            disconnect();

            responseHeaders = new com.ibm.net.ssl.www.protocol.https.HeaderList();

            // For 305 the URL is kept and the request goes through a proxy at the target's host
            // and port, with the request line rewritten for that client.
            if (status == HTTP_USE_PROXY) {
                connectProxy(url, target.getHost(), target.getPort());

                requestHeaders.setAt(0, (method + " " + httpClient.getRequestFile()
                               + " " + decryptString("")), null);

                connected = true;
            } else {
                url = target;

                // For one method, unless a boolean system property is set and except on 307, the
                // request becomes another method with fresh headers and no body; headers the
                // caller set are dropped.
                if (method.equals(decryptString(""))
                       && !Boolean.getBoolean(decryptString("")) && status != 307) {
                    requestHeaders = new com.ibm.net.ssl.www.protocol.https.HeaderList();
                    headersSent = false;
                    setRequestMethod(decryptString(""));
                    requestBody = null;

                    connect();
                } else {
                    // Otherwise method and body are kept, the request line is rewritten, and a
                    // header is set to the new host, plus port only when it is explicit and not
                    // DEFAULT_PORT.
                    connect();

                    requestHeaders.setAt(0, (method + " " + httpClient.getRequestFile()
                                   + " " + decryptString("")), null);

                    requestHeaders.set(decryptString(""), url.getHost() +
                                    (((url.getPort() == -1) || (url.getPort() == HttpUrlConnection.DEFAULT_PORT)) ?
                                     "" : ("" + String.valueOf(url.getPort()))));
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() {
        // Resetting to -1 forces getResponseCode to parse again after reconnecting.
        responseCode = -1;

        if (cacheEntry != null)
            ConnectionRegistry.INSTANCE.remove(cacheEntry);
        // connected becomes false only when a client existed; with no client the flag keeps its
        // value.
        if (httpClient != null)
        {
          httpClient.disconnect();
          httpClient = null;
          connected = false;
        }
    }

    public boolean usingProxy() {
        // Reports proxy use only while a client is open; after disconnect it returns false.
        if (httpClient != null) {
            String proxyHost = httpClient.getProxyHost();
            if (proxyHost != null)
                return true;
        }
        return false;
    }

     /**
      * Returns the named response header field, reading the response
      * first if needed.
      *
      * @param name name of the header field
      * @return the value, or null if that field is unspecified.
      */
     public String getHeaderField(String name) {
         try {
             // Any IOException is swallowed, so after a failure the value comes from whatever
             // headers were parsed, or null.
             getInputStream();
         } catch (IOException exn) { }

         return responseHeaders.findValue(name);
     }

    /**
     * Returns the response headers as a map, reading the response
     * first if needed.
     */
    public Map getAllHeaders() {
        try {
            // Read errors are ignored, as in getHeaderField.
            getInputStream();
        } catch (IOException exn) { }
        return responseHeaders.getHeaders();
    }

     /**
      * Returns the value of an indexed response header field, reading the
      * response first if needed.
      *
      * @param n index for desired header field.
      * @return the value, or null if that field is unspecified.
      */
     public String getHeaderField(int n) {
         try {
             getInputStream();
         } catch (IOException exn) { }
         // Entry 0 is the status line, which getResponseCode parses.
         return responseHeaders.getValue(n);
     }

     /**
      * Returns the response code parsed from the status line; the
      * response message is stored as well.
      *
      * @exception IOException if the response could not be read
      */
     public int getResponseCode() throws IOException {
         // The cached code is reused until disconnect resets it to -1.
         if (responseCode != -1)
             return responseCode;

         String raw = getHeaderField(0);

         try {
             // For "HTTP/1.1 404 Not Found": the first space is at 8, skipping spaces stops at 9,
             // substring(9, 12) gives 404, and substring(13) gives "Not Found".
             int i = raw.indexOf(' ');

             while (raw.charAt(i) == ' ')
                 i++;

             responseCode = Integer.parseInt(raw.substring(i, i+3));

             responseMessage = raw.substring(i + 4).trim();
         } catch (Exception e) {
             // On a missing or malformed status line, getInputStream surfaces any stored failure;
             // if none exists, the method returns -1.
             try {
                 getInputStream();
             } catch (IOException exn) {
                 throw exn;
             }
         }
         return responseCode;
     }

     /**
      * Returns a field name from the response headers, reading the
      * response first if needed.
      *
      * @param n the number of the field name to return.
      * @return the field name, or null if the field is unspecified.
      */
     public String getHeaderFieldKey(int n) {
         try {
             getInputStream();
         } catch (IOException exn) { }
         return responseHeaders.getKey(n);
     }

     /**
      * Sets a request header field. Only allowed before connecting.
      *
      * @param name the property selected.
      * @param value the value associated with that property name.
      *
      * @see #getRequestProperty
      */
     public void setRequestProperty(String name, String value) {
         // After connecting the headers may already be sent, so changes are refused.
         if (connected)
             throw new IllegalStateException(
                 decryptString(""));
         checkHeader(name, value);
         // set replaces all earlier values under this name; appendRequestProperty adds one
         // instead.
         requestHeaders.set(name, value);
     }

    /**
     * Adds a value to a request header field, keeping earlier values.
     * Only allowed before connecting.
     *
     * @param name the property selected.
     * @param value the value associated with that property name.
     *
     * @see #getRequestProperty
     */
    public void appendRequestProperty(String name, String value) {
        if (connected)
            throw new IllegalStateException(decryptString(""));
        checkHeader(name, value);
        requestHeaders.add(name, value);
    }

    /**
     * Skips the connected check, so package code can change headers after connecting; checkHeader
     * still applies.
     */
    void setRequestPropertyInternal(String name, String value) {
        checkHeader(name, value);
        requestHeaders.set(name, value);
    }

    /**
     * Returns the value of the named request property; restricted
     * headers are never returned.
     *
     * @param key the keyword by which the request is known.
     * @return the value of the named request property, or null.
     * @see #setRequestProperty(java.lang.String, java.lang.String)
     */
    public String getRequestProperty(String key) {
        // A null key skips the restricted-name check and goes straight to findValue.
        if (key != null)
            for (int i = 0; i < restrictedHeaders.length; i++)
                if (key.equalsIgnoreCase(restrictedHeaders[i]))
                    return null;
        return requestHeaders.findValue(key);
    }

    /**
     * Returns the request headers without the restricted ones.
     * Only allowed before connecting.
     */
    public Map getRequestPropertyMap() {
        if (connected)
            throw new IllegalStateException(decryptString(""));

        // The restricted names are excluded from the returned map.
        return requestHeaders.getHeadersExcluding(restrictedHeaders);
    }

    public void finalize() {
    }

    String getMethodName() {
       return method;
    }

    /**
     * Lets package code run updateAuthCache, for example with failing true so credentials are
     * checked even without a response header.
     */
    static void updateAuthCacheFor(SslHttpURLConnection c, boolean failing) throws IOException {
        c.updateAuthCache(failing);
    }

    /* XOR-decodes an obfuscated string literal. */
    private static String decryptString(String input) {
        char[] chars = input.toCharArray();
        // Each character is XORed with a key chosen by its position modulo 5, so position 7 uses
        // key 11; running the result through again gives back the input.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

}

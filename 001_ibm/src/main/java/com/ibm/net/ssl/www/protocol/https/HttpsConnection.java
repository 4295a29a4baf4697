/*
 * Opens and manages one HTTPS connection on top of the inherited HttpUrlConnection logic,
 * optionally through a proxy taken from system properties. getConnection either reuses a cached
 * instance keyed by URL and socket factory or builds a new one. createSocket then chooses a
 * proxied or direct socket, and ensureConnected layers SSL over it, applies the configured
 * protocols and cipher suites, runs the handshake and checks the server's identity. The session
 * field is set by the handshake and refreshed by the listener, and the certificate accessors read
 * it, so they expect ensureConnected to have run first. Small privileged actions each read one
 * system property.
 */
package com.ibm.net.ssl.www.protocol.https;

import com.ibm.net.ssl.www.protocol.http.HttpConnection;
import com.ibm.net.ssl.www.protocol.http.HttpUrlConnection;
import com.ibm.security.x509.X500Name;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpsConnection extends HttpUrlConnection implements HandshakeCompletedListener {
    /**
     * Used when the URL names no port, and by setProxy when it is given a negative port.
     */
    private static final int DEFAULT_PORT = 443;
    /**
     * Consulted only after the certificate's names fail to match the host. When it is null, a
     * mismatch is fatal unless the cipher-suite check passes.
     */
    private HostnameVerifier hostnameVerifier;
    private SSLSocketFactory socketFactory;
    private String proxyHost;
    private int proxyPort;
    private SSLSession session;

    protected int getDefaultPort() {
        return DEFAULT_PORT;
    }

    private String readProxyHostProperty() {
        String value = (String)AccessController.doPrivileged(new ProxyHostAction(this));
        // An empty property counts as unset, so callers only need to test for null.
        return value != null && value.length() != 0 ? value : null;
    }

    private int readProxyPortProperty() {
        // The one-element array lets the privileged action hand back an int. It stays 0 when the
        // property is absent, and createSocket treats a proxyPort of 0 as not configured.
        int[] portHolder = new int[]{0};
        AccessController.doPrivileged(new ProxyPortAction(this, portHolder));
        // A negative value falls back to the superclass default port rather than 443.
        return portHolder[0] < 0 ? super.getDefaultPort() : portHolder[0];
    }

    private String[] getCipherSuites() {
        String value = (String)AccessController.doPrivileged(new CipherSuitesAction(this));
        // Null or empty means no override, so ensureConnected keeps the socket's default cipher
        // suites.
        if (value != null && !"".equals(value)) {
            Vector tokens = new Vector();

            String[] result;
            // The loop body is empty: the update clause appends each token. The Vector is then
            // copied into an array sized to the token count.
            for(StringTokenizer tokenizer = new StringTokenizer(value, ""); tokenizer.hasMoreElements(); tokens.addElement(tokenizer.nextElement())) {
                ;
            }

            result = new String[tokens.size()];

            for(int i = 0; i < result.length; ++i) {
                result[i] = (String)tokens.elementAt(i);
            }

            return result;
        } else {
            return null;
        }
    }

    private String[] getProtocols() {
        String value = (String)AccessController.doPrivileged(new ProtocolsAction(this));
        // Uses the same tokenizing as getCipherSuites. A null result leaves the socket's default
        // protocols in place.
        if (value != null && !"".equals(value)) {
            Vector tokens = new Vector();

            String[] result;
            for(StringTokenizer tokenizer = new StringTokenizer(value, ""); tokenizer.hasMoreElements(); tokens.addElement(tokenizer.nextElement())) {
                ;
            }

            result = new String[tokens.size()];

            for(int i = 0; i < result.length; ++i) {
                result[i] = (String)tokens.elementAt(i);
            }

            return result;
        } else {
            return null;
        }
    }

    private HostTable getNonProxyHosts() {
        HostTable hosts = new HostTable();
        // The table is rebuilt from the property on every call, so a changed property takes effect
        // on the next lookup.
        String value = (String)AccessController.doPrivileged(new NonProxyHostsAction(this));
        if (value != null) {
            StringTokenizer tokenizer = new StringTokenizer(value, "", false);

            try {
                while(tokenizer.hasMoreTokens()) {
                    // Names are lowercased so that isHostNonProxy can match without regard to
                    // case. The Boolean value only marks presence.
                    hosts.put(tokenizer.nextToken().toLowerCase(), new Boolean(true));
                }
            } catch (Exception e) {
                // A failure while filling the table is printed, and the entries added so far are
                // still returned.
                e.printStackTrace();
            }
        }

        return hosts;
    }

    private String getAgent() {
        String value = (String)AccessController.doPrivileged(new HostPropertyAction(this));
        // A null or empty property is replaced by a decoded default, so the method never returns
        // null.
        if (value == null || value.length() == 0) {
            value = decrypt("");
        }

        return value;
    }

    private HttpsConnection(SSLSocketFactory factory, URL url) throws IOException {
        this(factory, url, null, -1);
    }

    HttpsConnection(SSLSocketFactory factory, URL url, String proxyHost, int proxyPort) throws IOException {
        this.setSocketFactory(factory);
        if (proxyHost != null) {
            this.setProxy(proxyHost, proxyPort);
        }

        this.directConnect = true;

        try {
            // If the host cannot be resolved, its name is kept in place of the numeric address.
            this.resolvedAddress = InetAddress.getByName(url.getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            this.resolvedAddress = url.getHost();
        }

        this.url = url;
        // A URL with no explicit port reports -1, which is replaced by 443.
        this.port = url.getPort();
        if (this.port == -1) {
            this.port = this.getDefaultPort();
        }

        // Called only after the factory, proxy, url, port and address fields have been set.
        this.connectInternal();
    }

    static HttpUrlConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier) throws IOException {
        return getConnection(factory, url, verifier, true);
    }

    static HttpUrlConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, boolean useCache) throws IOException {
        return getConnection(factory, url, verifier, null, -1, useCache);
    }

    static HttpUrlConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, String proxyHost, int proxyPort) throws IOException {
        return getConnection(factory, url, verifier, proxyHost, proxyPort, true);
    }

    static HttpUrlConnection getConnection(SSLSocketFactory factory, URL url, HostnameVerifier verifier, String proxyHost, int proxyPort, boolean useCache) throws IOException {
        HttpsConnection connection = null;
        if (useCache) {
            connection = (HttpsConnection)HttpUrlConnection.cache.get(url, factory);
            if (connection != null) {
                connection.fromCacheFlag = true;
            }
        }

        if (connection == null) {
            connection = new HttpsConnection(factory, url, proxyHost, proxyPort);
        } else {
            SecurityManager securityManager = System.getSecurityManager();
            if (securityManager != null) {
                securityManager.checkConnect(url.getHost(), url.getPort());
            }

            connection.url = url;
        }

        // Set on both paths, so a cached connection takes the caller's verifier rather than the
        // one it was stored with.
        connection.setHostnameVerifier(verifier);
        return connection;
    }

    void setHostnameVerifier(HostnameVerifier verifier) {
        this.hostnameVerifier = verifier;
    }

    void setSocketFactory(SSLSocketFactory factory) {
        this.socketFactory = factory;
    }

    void setProxy(String host, int port) {
        this.proxyHost = host;
        // A negative port means the default: setProxy(host, -1) stores 443.
        this.proxyPort = port < 0 ? this.getDefaultPort() : port;
    }

    SSLSocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    private boolean isHostNonProxy() {
        HostTable hosts = this.getNonProxyHosts();
        // Tries the lowercased host name first, then the host's numeric address. A host that
        // cannot be resolved is treated as proxied.
        if (hosts.get(this.url.getHost().toLowerCase()) != null) {
            return true;
        } else {
            try {
                if (hosts.get(InetAddress.getByName(this.url.getHost()).getHostAddress()) != null) {
                    return true;
                }
            } catch (UnknownHostException e) {
            }

            return false;
        }
    }

    public boolean isStreaming() {
        // True only when a proxy host is known and the target is not on the exclusion list. That
        // list is reread on each call.
        return this.proxyHost != null && !this.isHostNonProxy();
    }

    protected Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Properties are read lazily, only when no proxy was given. A proxyPort of 0 counts as
        // unset.
        this.proxyHost = this.proxyHost != null ? this.proxyHost : this.readProxyHostProperty();
        this.proxyPort = this.proxyPort != 0 ? this.proxyPort : this.readProxyPortProperty();

        Socket socket;
        if (this.proxyHost != null && !this.isHostNonProxy()) {
            // If the proxied socket cannot be created, the failure is reported; no direct socket is tried.
            try {
                socket = (Socket)AccessController.doPrivileged(new ProxySocketAction(this));
            } catch (PrivilegedActionException e) {
                // The proxy action's checked exception is unwrapped and rethrown as the
                // IOException it carries.
                throw (IOException)e.getException();
            }
        } else {
            socket = this.socketFactory.createSocket(host, port);
        }

        return socket;
    }

    public void ensureConnected() throws IOException, UnknownHostException {
        // For a cached connection there is no new handshake or identity check. Only the session is
        // reloaded from the existing socket, which must then be an SSLSocket.
        if (!this.isFromCache()) {
            SSLSocket sslSocket;
            if (!(this.socket instanceof SSLSocket)) {
                // A plain socket is wrapped in an SSL layer over the same address and port. The
                // final true closes the underlying socket together with the SSL one.
                sslSocket = (SSLSocket)this.socketFactory.createSocket(this.socket, this.resolvedAddress, this.port, true);
            } else {
                sslSocket = (SSLSocket)this.socket;
            }

            String[] protocols = this.getProtocols();
            String[] cipherSuites = this.getCipherSuites();
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }

            if (cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }

            // The listener is added before the handshake, so every completed handshake, this one
            // included, updates the session field.
            sslSocket.addHandshakeCompletedListener(this);
            sslSocket.startHandshake();
            this.session = sslSocket.getSession();
            // The SSL socket replaces the plain one, so later reads and writes go through it.
            this.socket = sslSocket;

            try {
                String propertyValue = System.getProperty(decrypt(""));
                // A system property string is compared lexicographically with a decoded threshold.
                // At or above it, the stream uses HttpConnection.charsetName; below it, the
                // platform default encoding.
                if (propertyValue.compareTo(decrypt("")) >= 0) {
                    this.output = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false, HttpConnection.charsetName);
                } else {
                    this.output = new PrintStream(new BufferedOutputStream(this.socket.getOutputStream()), false);
                }
            } catch (UnsupportedEncodingException e) {
                // An unsupported charset is treated as an internal failure rather than an I/O
                // error.
                throw new InternalError(HttpConnection.charsetName + decrypt(""));
            }

            // Runs only after the handshake and the stream setup. A mismatch closes the socket and
            // throws.
            this.verifyServerIdentity(this.hostnameVerifier);
        } else {
            this.session = ((SSLSocket)this.socket).getSession();
        }

    }

    private void verifyServerIdentity(HostnameVerifier verifier) throws IOException {
        boolean altNameSeen = false;
        String host = this.url.getHost();
        // When the host starts and ends with the marker strings, its first and last characters are
        // dropped before matching.
        if (host != null && host.startsWith("") && host.endsWith("")) {
            host = host.substring(1, host.length() - 1);
        }

        try {
            Certificate[] peerCertificates = this.session.getPeerCertificates();
            // A non-X.509 leaf certificate raises SSLPeerUnverifiedException. It is caught below,
            // which sends the check on to the cipher-suite and verifier fallback.
            if (!(peerCertificates[0] instanceof X509Certificate)) {
                throw new SSLPeerUnverifiedException("");
            }

            X509Certificate certificate = (X509Certificate)peerCertificates[0];
            String propertyValue = System.getProperty(decrypt(""));
            Collection altNames = null;
            // Subject alternative names are read only when the same property comparison used for
            // the stream charset passes. Otherwise only the common name is checked.
            if (propertyValue.compareTo(decrypt("")) >= 0) {
                altNames = certificate.getSubjectAlternativeNames();
            }

            Iterator iterator;
            List entry;
            if (altNames != null) {
                for(iterator = altNames.iterator(); iterator.hasNext(); ) {
                    entry = (List)iterator.next();
                    // Entry type 7 is an IP address, type 2 a DNS name.
                    if ((Integer)entry.get(0) == 7) {
                        if (host.equalsIgnoreCase((String)entry.get(1))) {
                            return;
                        }
                        // A non-matching IP or DNS entry still records that alternative names
                        // exist, and that disables the common-name check below.
                        altNameSeen = true;
                    } else if ((Integer)entry.get(0) == 2) {
                        if (this.matchesHost(host, ((String)entry.get(1)).toLowerCase())) {
                            return;
                        }
                        altNameSeen = true;
                    }
                }
            }

            // The common name is consulted only when the certificate has no IP or DNS alternative
            // name.
            if (!altNameSeen) {
                Principal subject = certificate.getSubjectDN();
                if (this.matchesHost(host, (new X500Name(subject.getName())).getCommonName())) {
                    return;
                }
            }
        } catch (SSLPeerUnverifiedException e) {
        } catch (CertificateParsingException e) {
        }

        // Parsing and peer failures above are not fatal; control falls to these fallback checks.
        String cipherSuite = this.session.getCipherSuite();
        // A cipher suite containing the decoded substring is accepted without any host check.
        if (cipherSuite != null && cipherSuite.indexOf(decrypt("")) != -1) {
            return;
        } else if (verifier != null && verifier.verify(host, this.session)) {
            return;
        } else {
            // On rejection, the socket is closed and the session invalidated before the exception
            // is thrown, so neither can be reused.
            this.socket.close();
            this.session.invalidate();
            throw new IOException(decrypt("") + this.url.getHost() + "");
        }
    }

    private boolean matchesHost(String host, String pattern) {
        // Both strings are split into tokens the same way and must give equally many. Within each
        // pattern part, every segment before a marker must appear in the host part in order, each
        // search starting after the previous match. The text after the last marker must end the
        // host part. For example, a pattern part of a, marker, c matches the host part abc: a is
        // found at 0, leaving bc, which ends with c.
        try {
            StringTokenizer hostTokens = new StringTokenizer(host.toLowerCase(), "");
            StringTokenizer patternTokens = new StringTokenizer(pattern.toLowerCase(), "");
            if (hostTokens.countTokens() != patternTokens.countTokens()) {
                return false;
            } else {
                while(hostTokens.hasMoreTokens()) {
                    String hostPart = hostTokens.nextToken();
                    String rest = patternTokens.nextToken();

                    int markerIndex;
                    for(markerIndex = rest.indexOf(""); markerIndex != -1; markerIndex = rest.indexOf("")) {
                        String segment = rest.substring(0, markerIndex);
                        rest = rest.substring(markerIndex + 1);
                        int matchIndex;
                        if ((matchIndex = hostPart.indexOf(segment)) == -1) {
                            return false;
                        }
                        hostPart = hostPart.substring(matchIndex + segment.length());
                    }

                    // markerIndex is always negative once the loop ends, so this suffix test runs
                    // for every part.
                    if (markerIndex < 0 && !hostPart.endsWith(rest)) {
                        return false;
                    }
                }

                return true;
            }
        } catch (Exception e) {
            // Any exception, such as one from a null host or pattern, counts as no match.
            return false;
        }
    }

    protected void returnToCache() {
        // Stored under the same URL and factory key that getConnection looks up.
        HttpUrlConnection.cache.put(this.url, this.socketFactory, this);
    }

    String getCipherSuite() {
        // These accessors read the current session and assume ensureConnected has already set it.
        return this.session.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return this.session.getLocalCertificates();
    }

    Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        return this.session.getPeerCertificates();
    }

    javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        return this.session.getPeerCertificateChain();
    }

    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // Keeps the field in step with the socket whenever a handshake completes on it.
        this.session = event.getSession();
    }

    public String getProxyHost() {
        // Reports a proxy only when one is actually used for this host.
        return !this.isStreaming() ? null : this.proxyHost;
    }

    public int getProxyPort() {
        // Returns the stored value even when no proxy is in use.
        return this.proxyPort;
    }

    static String proxyHostOf(HttpsConnection connection) {
        // Lets other classes in the package read the private proxy fields.
        return connection.proxyHost;
    }

    static int proxyPortOf(HttpsConnection connection) {
        return connection.proxyPort;
    }

    // XOR-decodes an obfuscated string with a five-character rolling key.
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;

        do {
            char key;
            // Each character is XORed with one of five keys chosen by index mod 5, so index 6
            // reuses the index-1 key. Applying it twice returns the input.
            switch(index % 5) {
            case 0:
                key = 'P';
                break;
            case 1:
                key = '~';
                break;
            case 2:
                key = '\u0012';
                break;
            case 3:
                key = '.';
                break;
            default:
                key = 'N';
            }

            chars[index] = (char)(chars[index] ^ key);
            index++;
        } while (index < length);

        return new String(chars);
    }
}

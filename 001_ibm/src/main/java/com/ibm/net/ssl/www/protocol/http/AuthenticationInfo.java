/*
 * Holds one HTTP authentication entry (server or proxy type, scheme, protocol, lowercased host,
 * port, realm and directory) and keeps one static AuthCache of them. Subclasses supply the header
 * name, the header value and response handling through the abstract methods. addToCache and
 * removeFromCache store or drop an entry under getCacheKey(true) and, when requiresSecondKey says
 * so, also under getCacheKey(false). The static lookup methods build a key from a URL or from a
 * host and port and query the same cache; URL lookups also pass the URL path. Port and path
 * handling depend on comparing javaVersion with a decoded string.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;

abstract class AuthenticationInfo implements Cloneable {

    static final char SERVER_AUTHENTICATION = 's';
    static final char PROXY_AUTHENTICATION = 'p';
    /**
     * Read once at class load from a system property whose name comes from decode. Later steps
     * compare it lexicographically with String.compareTo against decoded strings to choose between
     * getDefaultPort and getPath handling and the getFile-based handling.
     */
    static String javaVersion = System.getProperty(decode("")); // $NON-NLS-N$
    // cached authentication entries
    private static AuthCache cache = new AuthCache();
    /**
     * Set from SERVER_AUTHENTICATION or PROXY_AUTHENTICATION by subclasses; it is the first part
     * of both cache key forms.
     */
    char type;
    char authScheme;
    String protocol;
    String host;
    int port;
    String realm;
    /**
     * Stays null in the host/port constructor; the URL constructor sets it from the URL path.
     */
    String directory;

    /**
     * Leaves protocol as a literal and directory null, so keys built from this entry carry no URL
     * protocol. Host is lowercased here because every lookup lowercases its host too; a null host
     * throws NullPointerException.
     */
    AuthenticationInfo(char type, char authScheme, String host, int port, String realm) {

        this.type = type;
        this.authScheme = authScheme;
        this.protocol = "";// $NON-NLS-N$
        this.host = host.toLowerCase();
        this.port = port;
        this.realm = realm;
        this.directory = null;
    }

    /**
     * Shallow copy through Object.clone; because the class implements Cloneable, the null return
     * is only a formality.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    AuthenticationInfo(char type, char authScheme, URL url, String realm) {

        this.type = type;
        this.authScheme = authScheme;
        this.protocol = url.getProtocol().toLowerCase();
        this.host = url.getHost().toLowerCase();
        this.port = url.getPort();

        if (this.port == -1 && javaVersion.compareTo(decode("")) >= 0)
            this.port = url.getDefaultPort();
        this.realm = realm;
        String path = null;
        // Takes the path directly where javaVersion allows it; otherwise getFile is used with its
        // query and fragment removed by stripQuery.
        if (javaVersion.compareTo(decode("")) >= 0) {
            path = url.getPath();
        }
        else {
            path = stripQuery(url.getFile());
        }
        if (path.length() == 0)
            this.directory = path;
        else
            this.directory = directoryOf(path);
    }

    /**
     * Cuts at the last slash only when a dot follows it, treating the tail as a file name:
     * /a/b.html gives /a/, while /a/b and /a.b/c come back unchanged because there is no dot after
     * the last slash. A path without any slash is returned as it is.
     */
    static String directoryOf(final String path) {
        int lastSlash = path.lastIndexOf('/');
        int lastDot = path.lastIndexOf('.');

        if (lastSlash != -1) {
            if (lastSlash < lastDot) {
                // delete the file portion
                return path.substring(0, lastSlash + 1);
            }
            return path;
        }
        return path;
    }

    /**
     * Realm-less lookup by protocol, host and port, using the same default-port rule as the URL
     * constructor; the URL is passed on so lookupCached can add its path.
     */
    static AuthenticationInfo lookupByUrl(URL url) {

        int port = url.getPort();
        if (port == -1 && javaVersion.compareTo(decode("")) >= 0)
            port = url.getDefaultPort();
        return lookupCached(new StringBuffer().append(decode(""))
                .append(url.getProtocol().toLowerCase()).append("")
                .append(url.getHost().toLowerCase()).append("").append(port).toString(),
                url);

    }

    /**
     * Adds scheme and realm to the key and passes a null URL, so the cache is queried without a
     * path.
     */
    static AuthenticationInfo lookupByUrlAuth(URL url, String realm, char authScheme) {

        int port = url.getPort();
        if (port == -1 && javaVersion.compareTo(decode("")) >= 0)
            port = url.getDefaultPort();
        return lookupCached(
                new StringBuffer().append(decode("")).append(authScheme)
                        .append("").append(url.getProtocol().toLowerCase())
                        .append("").append(url.getHost().toLowerCase()).append("")
                        .append(port).append("").append(realm).toString(), null);

    }

    /**
     * A null URL means a path-free lookup. Otherwise the path is taken as in the URL constructor,
     * without directoryOf, and handed to the cache along with the key.
     */
    static AuthenticationInfo lookupCached(String key, URL url) {

        if (url == null)
            return cache.get(key, null);
        String path = null;
        if (javaVersion.compareTo(decode("")) >= 0) {
            path = url.getPath();
        }
        else {
            path = stripQuery(url.getFile());
        }
        return cache.get(key, path);
    }

    /**
     * Drops everything from the first '#' and then from the last remaining '?': a/b?x=1#top gives
     * a/b?x=1 and then a/b.
     */
    private static String stripQuery(final String file) {
        String result = file;

        // Strip fragment and query part off...
        if (result.indexOf('#') >= 0) {
            result = result.substring(0, result.indexOf('#'));
        }
        if (result.lastIndexOf('?') != -1) {
            result = result.substring(0, result.lastIndexOf('?'));
        }
        return result;
    }

    /**
     * Host-and-port lookup for callers with no URL; the host is lowercased to match stored
     * entries.
     */
    static AuthenticationInfo lookupByHostPort(String host, int port) {

        String key = new StringBuffer().append(decode("")).append(host.toLowerCase())
                .append("").append(port).toString();
        return cache.get(key, null);
    }

    static AuthenticationInfo lookupByHostPortAuth(String host, int port, String realm,
            char authScheme) {
        String key = new StringBuffer().append(decode("")).append(authScheme)
                .append(decode("")).append(host.toLowerCase()).append("")
                .append(port).append("").append(realm).toString();
        return cache.get(key, null);
    }

    /**
     * Stores this same object under the realm key and, when requiresSecondKey is true, under the
     * realm-less key too.
     */
    void addToCache() {

        String key = getCacheKey(true);
        cache.put(key, this);
        if (requiresSecondKey()) {
            key = getCacheKey(false);
            cache.put(key, this);
        }
    }

    /**
     * Mirrors addToCache, removing under the same one or two keys so neither key keeps pointing at
     * this entry.
     */
    void removeFromCache() {

        String cacheKey = getCacheKey(true);
        cache.remove(cacheKey, this);
        if (requiresSecondKey()) {
            cacheKey = getCacheKey(false);
            cache.remove(cacheKey, this);
        }
    }

    abstract boolean requiresSecondKey();

    abstract String getHeaderKey();

    abstract String getAuthValue(java.net.URL url, String method);

    abstract boolean addAuthHeader(SslHttpURLConnection conn, Response res);

    abstract boolean isAuthorizationStale(String header);

    abstract void checkResponse(String header, String method, URL url) throws IOException;

    /**
     * The realm form puts authScheme and realm around the location parts; the short form keeps
     * only type, protocol, host and port, so one entry can answer for any realm on that origin.
     */
    String getCacheKey(boolean includeRealm) {

        if (includeRealm)
            return new StringBuffer().append(type).append("").append(authScheme)
                    .append("").append(protocol).append("").append(host).append("")
                    .append(port).append("").append(realm).toString();
        else
            return new StringBuffer().append(type).append("").append(protocol)
                    .append("").append(host).append("").append(port).toString();
    }

    private static String decode(String s) {
        // XOR each character with a five-character key
        char[] charArray = s.toCharArray();
        int length = charArray.length;
        int i2 = 0;
        // The key position repeats with the index modulo 5, so characters 0, 5, 10 and so on share
        // one key value; since XOR undoes itself, the same routine serves for encoding and
        // decoding.
        do {
                switch (i2 % 5) {
                
                case 0:
                        charArray[i2] ^= 13;
                        break;
                
                case 1:
                        charArray[i2] ^= 110;
                        break;
                
                case 2:
                        charArray[i2] ^= 75;
                        break;
                
                case 3:
                        charArray[i2] ^= 51;
                        break;
                
                case 4:
                        charArray[i2] ^= 47;
                        break;
                }
                i2++;
        } while (i2 < length);
        return new String(charArray);
    }

}

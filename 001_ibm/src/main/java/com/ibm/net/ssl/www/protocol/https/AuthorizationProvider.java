package com.ibm.net.ssl.www.protocol.https;

import java.net.URL;

/**
 * Supplies authorization values for authentication schemes that the HTTP
 * connection does not handle itself; set with SslHttpURLConnection.setSslFactory.
 */
public interface AuthorizationProvider {
    boolean supportsScheme(String scheme);

    /**
     * The authorization value for the URL, scheme and realm, or null.
     */
    String getAuthorization(URL url, String scheme, String realm);
}

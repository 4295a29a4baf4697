package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

/**
 * Digest authentication (RFC 2617) for a server or a proxy: each request
 * carries a digest of the user name, password, server nonce, method and URI.
 */
class DigestAuthenticationInfo extends AuthenticationInfo {

    static final char AUTH_DIGEST = 'D';

    // The names and words of the digest headers and the digest algorithm.
    private static final String ALGORITHM = "";
    private static final String USERNAME = "";
    private static final String REALM = "";
    private static final String NONCE = "";
    private static final String URI = "";
    private static final String RESPONSE = "";
    private static final String OPAQUE = "";
    private static final String QOP = "";
    private static final String QOP_AUTH = "";
    private static final String COUNT = "";
    private static final String CNONCE = "";
    private static final String STALE = "";
    private static final String NEXT_NONCE = "";
    private static final String PROXY_HEADER = "";
    private static final String SERVER_HEADER = "";

    // the scheme name as the challenge gave it
    String authMethod;
    PasswordAuthentication authentication;
    AuthState state;

    DigestAuthenticationInfo(boolean proxy, URL url, String realm, String authMethod,
            PasswordAuthentication pw, AuthState state) {
        super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_DIGEST, url, realm);
        this.authMethod = authMethod;
        this.authentication = pw;
        this.state = state;
    }

    DigestAuthenticationInfo(boolean proxy, String host, int port, String realm,
            String authMethod, PasswordAuthentication pw, AuthState state) {
        super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_DIGEST, host, port, realm);
        this.authMethod = authMethod;
        this.authentication = pw;
        this.state = state;
    }

    /**
     * Digest entries are cached under the key with the realm only: each
     * request is answered to a challenge of its own.
     */
    boolean requiresSecondKey() {
        return false;
    }

    String getHeaderKey() {
        if (type == SERVER_AUTHENTICATION)
            return SERVER_HEADER;
        else
            return PROXY_HEADER;
    }

    /**
     * Takes the nonce, opaque value and quality of protection of the
     * challenge, and sets the authorization header for the request.
     */
    boolean addAuthHeader(SslHttpURLConnection conn, Response challenge) {
        state.opaque = challenge.getParameter(OPAQUE);
        state.qop = null;
        String offered = challenge.getParameter(QOP);
        if (offered != null) {
            StringTokenizer tokens = new StringTokenizer(offered, ", ");
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                if (token.equalsIgnoreCase(QOP_AUTH))
                    state.qop = token;
            }
            if (state.qop == null)
                return false;
        }
        state.setNonce(challenge.getParameter(NONCE));
        String value = getAuthValue(conn.getURL(), conn.getMethodName());
        if (value == null)
            return false;
        conn.setRequestPropertyInternal(getHeaderKey(), value);
        return true;
    }

    String getAuthValue(URL url, String method) {
        String nonce = state.nonce;
        if (nonce == null)
            return null;
        String user = authentication.getUserName();
        String uri = url.getFile();
        try {
            String ha1 = md5(user + ':' + realm + ':' + new String(authentication.getPassword()));
            String ha2 = md5(method + ':' + uri);
            String qop = state.qop;
            String count = null;
            String response;
            if (qop != null) {
                count = state.nextCount();
                response = md5(ha1 + ':' + nonce + ':' + count + ':' + state.cnonce + ':' + qop + ':' + ha2);
            } else {
                response = md5(ha1 + ':' + nonce + ':' + ha2);
            }
            StringBuffer value = new StringBuffer(authMethod);
            value.append(' ').append(USERNAME).append("=\"").append(user).append('"');
            quoted(value, REALM, realm);
            quoted(value, NONCE, nonce);
            quoted(value, URI, uri);
            quoted(value, RESPONSE, response);
            if (state.opaque != null)
                quoted(value, OPAQUE, state.opaque);
            if (qop != null) {
                value.append(", ").append(QOP).append('=').append(qop);
                value.append(", ").append(COUNT).append('=').append(count);
                quoted(value, CNONCE, state.cnonce);
            }
            return value.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * A challenge to a request that carried this entry's header: when it
     * says the nonce was stale, the new nonce is taken and the entry may be
     * sent again.
     */
    boolean isAuthorizationStale(String header) {
        if (header == null)
            return false;
        Response challenge = new Response(header);
        if (!Boolean.valueOf(challenge.getParameter(STALE)).booleanValue())
            return false;
        state.setNonce(challenge.getParameter(NONCE));
        return true;
    }

    /**
     * Takes the next nonce that the authentication info header of a
     * response may give.
     */
    void checkResponse(String header, String method, URL url) {
        if (header == null)
            return;
        String next = new Response(header).getParameter(NEXT_NONCE);
        if (next != null)
            state.setNonce(next);
    }

    private static void quoted(StringBuffer value, String name, String text) {
        value.append(", ").append(name).append("=\"").append(text).append('"');
    }

    private static String md5(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        return hex(digest.digest(text.getBytes()));
    }

    static String hex(byte[] bytes) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            digits.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        return digits.toString();
    }
}

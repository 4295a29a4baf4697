/*
 * Implements the Basic scheme: each constructor builds the full header value once and keeps it in
 * credentials. That value is either a decoded prefix followed by the Base64 of the user-name bytes
 * and password bytes, or the prefix followed by a string the caller already encoded. addAuthHeader
 * sets that value on the connection under the server or proxy header name from getHeaderKey.
 * Entries are cached under both keys, are never reported stale and ignore later responses.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;

class BasicAuthenticationInfo extends AuthenticationInfo {

    static final char AUTH_BASIC = 'B';
    String credentials; // value of the authorization header

    public BasicAuthenticationInfo(boolean proxy, String host, int port, String realm,
            PasswordAuthentication pw) {
        // The proxy flag picks the type, which selects the header name in getHeaderKey and the
        // first part of the cache key.
        super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, host, port, realm);
        String userName = pw.getUserName();
        byte[] userBytes;
        // Encodes the user-name part with a charset whose name comes from decode2; if getBytes
        // rejects that name, the platform default charset is used instead.
        try {
            userBytes = (userName + "").getBytes(decode2("")); // $NON-NLS-N$
        } catch (Exception e) {
            userBytes = (userName + "").getBytes();
        }
        
        char[] passwordChars = pw.getPassword();
        byte[] passwordBytes = new byte[passwordChars.length];
        // Each password char is cast to a byte, keeping only its low 8 bits: U+00E9 stays 0xE9,
        // while U+20AC becomes 0xAC.
        for (int i = 0; i < passwordChars.length; i++)
            passwordBytes[i] = (byte) passwordChars[i];
        // User bytes come first and password bytes follow, in one array handed to the Base64
        // encoder.
        byte[] credentialBytes = new byte[userBytes.length + passwordBytes.length];
        System.arraycopy(userBytes, 0, credentialBytes, 0, userBytes.length);
        System.arraycopy(passwordBytes, 0, credentialBytes, userBytes.length, passwordBytes.length);
        credentials = new StringBuffer().append(decode2(""))
                .append(new Base64Encoder().encode(credentialBytes)).toString();
        // Get rid of encoded passwords on heap as much as possible
        Arrays.fill(passwordChars, ' ');
        Arrays.fill(passwordBytes, (byte) 0);
        Arrays.fill(credentialBytes, (byte) 0);
    }

    /**
     * Takes credentials already encoded by the caller and only prepends the decoded prefix;
     * nothing is encoded or cleared here.
     */
    public BasicAuthenticationInfo(boolean proxy, String host, int port, String realm,
            String credentials) {
        super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, host, port, realm);
        this.credentials = new StringBuffer().append(decode2(""))
                .append(credentials).toString();
    }

    /**
     * Same encoding as the host/port form; the URL-based base constructor also records protocol,
     * default port and directory.
     */
    public BasicAuthenticationInfo(boolean proxy, URL url, String realm,
            PasswordAuthentication pw) {
        super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, url, realm);
        String userName = pw.getUserName();
        byte[] userBytes;
        try {
            userBytes = (userName + "").getBytes(decode2("")); // $NON-NLS-N$
        } catch (Exception e) {
            userBytes = (userName + "").getBytes();
        }
        
        char[] passwordChars = pw.getPassword();
        byte[] passwordBytes = new byte[passwordChars.length];
        for (int i = 0; i < passwordChars.length; i++)
            passwordBytes[i] = (byte) passwordChars[i];
        byte[] credentialBytes = new byte[userBytes.length + passwordBytes.length];
        System.arraycopy(userBytes, 0, credentialBytes, 0, userBytes.length);
        System.arraycopy(passwordBytes, 0, credentialBytes, userBytes.length, passwordBytes.length);
        credentials = new StringBuffer().append(decode2(""))
                .append(new Base64Encoder().encode(credentialBytes)).toString();
        // Get rid of encoded passwords on heap as much as possible
        Arrays.fill(passwordChars, ' ');
        Arrays.fill(passwordBytes, (byte) 0);
        Arrays.fill(credentialBytes, (byte) 0);
    }
    
    /**
     * Pre-encoded variant of the URL form; the caller's string is used as it is after the prefix.
     */
    public BasicAuthenticationInfo(boolean proxy, URL url, 
            String realm,String credentials) {
        super(proxy ? PROXY_AUTHENTICATION : SERVER_AUTHENTICATION, AUTH_BASIC, url, realm);
        this.credentials = new StringBuffer().append(decode2("")).append(
                credentials).toString();
    }

    /**
     * Basic entries are also cached under the key without realm.
     */
    boolean requiresSecondKey() {
        return true;
    }

    /**
     * Server entries get one decoded header name and proxy entries the other; any type other than
     * SERVER_AUTHENTICATION takes the proxy branch.
     */
    String getHeaderKey() {
        if (type == SERVER_AUTHENTICATION)
            return decode2(""); // $NON-NLS-N$
        else
            return decode2(""); // $NON-NLS-N$
    }

    /**
     * The response is not read, since the header value was fixed at construction; the result is
     * always true.
     */
    boolean addAuthHeader(SslHttpURLConnection urlc, Response p_res) {
        urlc.setRequestPropertyInternal(getHeaderKey(), getAuthValue(
                null, null));
        return true;
    }

    /**
     * URL and method are ignored, so every request gets the same stored value.
     */
    String getAuthValue(URL url, String method) {
        return credentials;
    }

    /**
     * Always false, whatever the header says.
     */
    boolean isAuthorizationStale(String header) {
        return false;
    }

    void checkResponse(String header, String method, URL url) {
    }

    private static String decode2(String s) {
        // XOR each character with a five-character key
        char[] charArray = s.toCharArray();
        int length = charArray.length;
        int i2 = 0;
        // The key position repeats with the index modulo 5; applying the routine twice gives back
        // the input.
        do {
                switch (i2 % 5) {
                
                case 0:
                        charArray[i2] ^= 2;
                        break;
                
                case 1:
                        charArray[i2] ^= 56;
                        break;
                
                case 2:
                        charArray[i2] ^= 6;
                        break;
                
                case 3:
                        charArray[i2] ^= 106;
                        break;
                
                case 4:
                        charArray[i2] ^= 2;
                        break;
                }
                i2++;
        } while (i2 < length);
        return new String(charArray);
    }
}

package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;

class BasicAuthenticationInfo extends AuthenticationInfo {

    static final char AUTH_BASIC = 'B';
    String credentials; // value of the authorization header

    public BasicAuthenticationInfo(boolean secure, String host, int port, String realm,
            PasswordAuthentication pw) {
        super(secure ? PLAIN_SCHEME : SECURE_SCHEME, AUTH_BASIC, host, port, realm);
        String u = pw.getUserName();
        byte[] tmp1;
        try {
            tmp1 = (u + "").getBytes(decode2("")); // $NON-NLS-N$
        } catch (Exception e) {
            tmp1 = (u + "").getBytes();
        }
        
        char[] tmp3 = pw.getPassword();
        byte[] tmp4 = new byte[tmp3.length];
        for (int i = 0; i < tmp3.length; i++)
            tmp4[i] = (byte) tmp3[i];
        byte[] tmp2 = new byte[tmp1.length + tmp4.length];
        System.arraycopy(tmp1, 0, tmp2, 0, tmp1.length);
        System.arraycopy(tmp4, 0, tmp2, tmp1.length, tmp4.length);
        credentials = new StringBuffer().append(decode2(""))
                .append(new Base64Encoder().encode(tmp2)).toString();
        // Get rid of encoded passwords on heap as much as possible
        Arrays.fill(tmp3, ' ');
        Arrays.fill(tmp4, (byte) 0);
        Arrays.fill(tmp2, (byte) 0);
    }

    public BasicAuthenticationInfo(boolean secure, String host, int port, String realm,
            String credentials) {
        super(secure ? PLAIN_SCHEME : SECURE_SCHEME, AUTH_BASIC, host, port, realm);
        this.credentials = new StringBuffer().append(decode2(""))
                .append(credentials).toString();
    }

    public BasicAuthenticationInfo(boolean secure, URL url, String realm,
            PasswordAuthentication pw) {
        super(secure ? PLAIN_SCHEME : SECURE_SCHEME, AUTH_BASIC, url, realm);
        String u = pw.getUserName();
        byte[] tmp1;
        try {
            tmp1 = (u + "").getBytes(decode2("")); // $NON-NLS-N$
        } catch (Exception e) {
            tmp1 = (u + "").getBytes();
        }
        
        char[] tmp3 = pw.getPassword();
        byte[] tmp4 = new byte[tmp3.length];
        for (int i = 0; i < tmp3.length; i++)
            tmp4[i] = (byte) tmp3[i];
        byte[] tmp2 = new byte[tmp1.length + tmp4.length];
        System.arraycopy(tmp1, 0, tmp2, 0, tmp1.length);
        System.arraycopy(tmp4, 0, tmp2, tmp1.length, tmp4.length);
        credentials = new StringBuffer().append(decode2(""))
                .append(new Base64Encoder().encode(tmp2)).toString();
        // Get rid of encoded passwords on heap as much as possible
        Arrays.fill(tmp3, ' ');
        Arrays.fill(tmp4, (byte) 0);
        Arrays.fill(tmp2, (byte) 0);
    }
    
    public BasicAuthenticationInfo(boolean secure, URL url, 
            String realm,String credentials) {
        super(secure ? PLAIN_SCHEME : SECURE_SCHEME, AUTH_BASIC, url, realm);
        this.credentials = new StringBuffer().append(decode2("")).append(
                credentials).toString();
    }

    /**
     * Basic entries are also cached under the key without realm.
     */
    boolean requiresSecondKey() {
        return true;
    }

    String getHeaderKey() {
        if (scheme == SECURE_SCHEME)
            return decode2(""); // $NON-NLS-N$
        else
            return decode2(""); // $NON-NLS-N$
    }

    boolean addAuthHeader(SslHttpURLConnection urlc, Response p_res) {
        urlc.setRequestPropertyInternal(getHeaderKey(), getAuthValue(
                (URL) null, (String) null));
        return true;
    }

    String getAuthValue(URL url, String method) {
        return credentials;
    }

    boolean authorizesPath(String path) {
        return false;
    }

    void handleChallenge(String hdr, String method, URL url) {
    }

    private static String decode2(String s) {
        // XOR each character with a five-character key
        char[] charArray = s.toCharArray();
        int length = charArray.length;
        int i2 = 0;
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

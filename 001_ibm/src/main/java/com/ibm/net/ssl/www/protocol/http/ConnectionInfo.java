/*
 * Records what is known about one connection: its source, a TYPE_ code, the first and last sizes
 * of its range, and a claim flag. setType takes the type from the content type when one matches
 * and otherwise guesses from suffixes of the source, setRange fixes the first size once, and
 * tryClaim lets only the first caller take the claim.
 */
package com.ibm.net.ssl.www.protocol.http;

public class ConnectionInfo {

    public static final int TYPE_HTTP = 0;
    public static final int TYPE_HTTPS = 1;
    public static final int TYPE_FTP = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_OTHER = 4;

    public String source;

    public int firstSize = 0;

    public int lastSize = 0;
    public boolean claimed = false;
    public int type;
    public int reserved1;
    public int reserved2;

    public ConnectionInfo(String s, String contentType) {
        source = s;
        // Starting at TYPE_OTHER is what lets setType fall through to the source-based guess when
        // no content type matches.
        type = TYPE_OTHER;
        firstSize = 0;
        setType(s, contentType);
    }

    /**
     * The tests run in order and the first match wins; type is never reset here, so a later call
     * whose content type matches nothing keeps the earlier type and skips the source guess.
     */
    public void setType(String s, String contentType) {
        if (contentType != null) {
            // Only set if someone was kind enough to tell us
            if (contentType.startsWith(decodeString(""))) {
                type = TYPE_HTTPS;
            } else if (contentType.startsWith(decodeString(""))) {
                type = TYPE_FILE;
            } else if (contentType.equals(decodeString(""))) {
                type = TYPE_FTP;
            } else if (contentType.startsWith(decodeString(""))) {
                type = TYPE_HTTP;
            }
        }

        // s is dereferenced only in this branch, so a null source is tolerated only when the
        // content type has already set a type.
        if (type == TYPE_OTHER) {
            // if no contentType matched, test the source to make an educated guess
            if (s.endsWith(decodeString("")) || s.endsWith("")
                    || s.endsWith(decodeString(""))) {
                type = TYPE_HTTP;
            } else if (s.endsWith(decodeString(""))) {
                type = TYPE_FTP;
            } else if (s.endsWith(decodeString("")) || s.endsWith(decodeString(""))
                    || s.endsWith(decodeString("")) || s.endsWith(decodeString(""))
                    || s.endsWith(decodeString(""))) {
                type = TYPE_HTTPS;
            } else if (s.endsWith(decodeString(""))) {
                type = TYPE_FILE;
            }
        }
    }

    /**
     * Sets the last size, and the first size unless it is already set.
     */
    public void setRange(int lastSize, int firstSize) {
        // Zero marks the first size as unset: setRange(0, 500) then setRange(0, 800) leaves
        // firstSize 500 and lastSize 0, while passing 0 as firstSize lets a later call still set
        // it.
        if (this.firstSize == 0) // only take first size if not already set
        {
            this.firstSize = firstSize;
        }
        this.lastSize = lastSize;
    }

    /**
     * Note the sense: false means this call just took the claim and true means it was already
     * taken; synchronized makes the test and the set one step.
     */
    synchronized public boolean tryClaim() {
        if (!claimed) {
            claimed = true;
            return false;
        } else {
            return true;
        }

    }

    /**
     * XORs each character with one of five keys chosen by its index mod 5, so running it twice
     * returns the input.
     */
    private static String decodeString(String str1) {
        char[] chars = str1.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++)
            switch (i % 5) {
                case 0:
                    chars[i] ^= '\027';
                    break;
                case 1:
                    chars[i] ^= '\026';
                    break;
                case 2:
                    chars[i] ^= 'k';
                    break;
                case 3:
                    chars[i] ^= 'l';
                    break;
                case 4:
                    chars[i] ^= 'D';
                    break;
            }
        return new String(chars);
    }
}

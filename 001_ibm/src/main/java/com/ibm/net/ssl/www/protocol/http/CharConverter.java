package com.ibm.net.ssl.www.protocol.http;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Turns characters into the bytes of a named charset; fails on a charset
 * that is unknown or a character it cannot hold.
 */
class CharConverter {
    private final Charset charset;

    private CharConverter(Charset charset) {
        this.charset = charset;
    }

    static CharConverter forCharset(String charsetName) {
        return new CharConverter(Charset.forName(charsetName));
    }

    byte[] convert(char[] chars) throws CharacterCodingException {
        ByteBuffer buffer = charset.newEncoder().encode(CharBuffer.wrap(chars));
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}

/*
 * Reads one system property inside a PrivilegedAction; HttpConnection's static block runs it
 * through AccessController.doPrivileged to get its charset setting, and run yields null when the
 * property is unset.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction
{
   public Object run() {
       return System.getProperty(decodeString(""));
   }

   /**
    * XORs each character with one of five keys, cycled by index mod 5.
    */
   private static String decodeString(String str1) {
       char[] chars = str1.toCharArray();
       for (int i = 0, len = chars.length; i < len; i++)
           switch (i % 5) {
               case 0:
                   chars[i] ^= '\003';
                   break;
               case 1:
                   chars[i] ^= 'L';
                   break;
               case 2:
                   chars[i] ^= '\034';
                   break;
               case 3:
                   chars[i] ^= 'R';
                   break;
               case 4:
                   chars[i] ^= '\022';
                   break;
           }
       return new String(chars);
   }
}

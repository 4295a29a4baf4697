package com.ibm.security.x509;

import java.io.IOException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the security library's X500Name: takes a distinguished name
 * as a string and gives its common name. The JDK parses the name.
 */
public class X500Name {

    private LdapName name;

    public X500Name(String dn) throws IOException {
        try {
            String rfc2253 = new X500Principal(dn).getName(X500Principal.RFC2253);
            name = new LdapName(rfc2253);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        } catch (InvalidNameException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The value of the most specific CN attribute, or null if the name has none.
     */
    public String getCommonName() {
        // the last RDN of an LdapName is the most specific one
        for (int i = name.size() - 1; i >= 0; i--) {
            Rdn rdn = name.getRdn(i);
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }
}

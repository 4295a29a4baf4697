/*
 * Defines an abstract PKCS#11-style object whose attributes are read and written by integer type
 * codes, with subclasses supplying the session, copy, destroy, size and the raw single-attribute
 * get and set. The typed getters and setters look up a type's declared Java class with valueClass
 * before calling the subclass, and reject mismatches with code 18. Three parallel static tables
 * (attrtypeList, attrtypeNames, attrValueClasses) link each known code to a display name and a
 * value class, and valueClass, typeToString, toString and main all walk them by shared index.
 * Formatting helpers turn class, key, certificate, hardware-feature, PIN-flag, byte-array and
 * big-integer values into text. Nearly all label text is stored masked and unmasked through
 * decodeString while the static arrays are built at class load.
 */
package com.ibm.pkcs11;

public abstract class PKCS11Object
{

// Public data:
  public static final int            CLASS                 = 0x00000000;
  /**
   * The int constants down to INVALID are attribute type codes for getAttributeValue,
   * setAttributeValue and the typed accessors; only codes listed in attrtypeList get a name and a
   * value class, and the rest fall through to the fallbacks in valueClass and typeToString.
   */
  public static final int            TOKEN                 = 0x00000001;
  public static final int            PRIVATE               = 0x00000002;
  public static final int            LABEL                 = 0x00000003;
  public static final int            APPLICATION           = 0x00000010;
  public static final int            VALUE                 = 0x00000011;
  public static final int            OBJECT_ID             = 0x00000012;
  public static final int            CERTIFICATE_TYPE      = 0x00000080;
  public static final int            ISSUER                = 0x00000081;
  public static final int            SERIAL_NUMBER         = 0x00000082;
  public static final int            AC_ISSUER             = 0x00000083;
  public static final int            OWNER                 = 0x00000084;
  public static final int            ATTR_TYPES            = 0x00000085;
  public static final int            KEY_TYPE              = 0x00000100;
  public static final int            SUBJECT               = 0x00000101;
  public static final int            ID                    = 0x00000102;
  public static final int            SENSITIVE             = 0x00000103;
  public static final int            ENCRYPT               = 0x00000104;
  public static final int            DECRYPT               = 0x00000105;
  public static final int            WRAP                  = 0x00000106;
  public static final int            UNWRAP                = 0x00000107;
  public static final int            SIGN                  = 0x00000108;
  public static final int            SIGN_RECOVER          = 0x00000109;
  public static final int            VERIFY                = 0x0000010A;
  public static final int            VERIFY_RECOVER        = 0x0000010B;
  public static final int            DERIVE                = 0x0000010C;
  public static final int            START_DATE            = 0x00000110;
  public static final int            END_DATE              = 0x00000111;
  public static final int            MODULUS               = 0x00000120;
  public static final int            MODULUS_BITS          = 0x00000121;
  public static final int            PUBLIC_EXPONENT       = 0x00000122;
  public static final int            PRIVATE_EXPONENT      = 0x00000123;
  public static final int            PRIME_1               = 0x00000124;
  public static final int            PRIME_2               = 0x00000125;
  public static final int            EXPONENT_1            = 0x00000126;
  public static final int            EXPONENT_2            = 0x00000127;
  public static final int            COEFFICIENT           = 0x00000128;
  public static final int            PRIME                 = 0x00000130;
  public static final int            SUBPRIME              = 0x00000131;
  public static final int            BASE                  = 0x00000132;
  public static final int            VALUE_BITS            = 0x00000160;
  public static final int            VALUE_LEN             = 0x00000161;
  public static final int            EXTRACTABLE           = 0x00000162;
  public static final int            LOCAL                 = 0x00000163;
  public static final int            NEVER_EXTRACTABLE     = 0x00000164;
  public static final int            ALWAYS_SENSITIVE      = 0x00000165;
  public static final int            MODIFIABLE            = 0x00000170;
  public static final int            ECDSA_PARAMS          = 0x00000180;
  public static final int            EC_POINT              = 0x00000181;
  public static final int            SECONDARY_AUTH        = 0x00000200;
  public static final int            AUTH_PIN_FLAGS        = 0x00000201;
  public static final int            HW_FEATURE_TYPE       = 0x00000300;
  public static final int            RESET_ON_INIT         = 0x00000301;
  public static final int            HAS_RESET             = 0x00000302;
  /**
   * Neither constant is in attrtypeList, so valueClass returns null for both and every typed
   * getter throws code 18; typeToString prints them in signed hex, so INVALID shows as "-1" after
   * the prefix.
   */
  public static final int            VENDOR_DEFINED        = 0x80000000;
  public static final int            INVALID               = 0xFFFFFFFF;
// Object classes
  public static final Integer        DATA                  = new Integer(0);
  /**
   * Values are boxed because attribute values travel as Object; classToString uses the int value
   * directly as an index into objclassNames, so these six must stay 0 to 5 and in that array's
   * order.
   */
  public static final Integer        CERTIFICATE           = new Integer(1);
  public static final Integer        PUBLIC_KEY            = new Integer(2);
  public static final Integer        PRIVATE_KEY           = new Integer(3);
  public static final Integer        SECRET_KEY            = new Integer(4);
  public static final Integer        HW_FEATURE            = new Integer(5);
// Hardware feature types.
  public static final Integer        MONOTONIC_COUNTER     = new Integer(1);
  /**
   * These numbers overlap other groups (CLOCK and PUBLIC_KEY are both 2), which is harmless
   * because only hwfeatureToString reads them, and attrToString calls it for HW_FEATURE_TYPE only.
   */
  public static final Integer        CLOCK                 = new Integer(2);
// Key types
  public static final Integer        RSA                   = new Integer(0);
  /**
   * keyToString matches these by int value through keytypeList, not by identity, so any Integer
   * with the same value finds the same name.
   */
  public static final Integer        DSA                   = new Integer(1);
  public static final Integer        DH                    = new Integer(2);
  public static final Integer        ECDSA                 = new Integer(3);
  public static final Integer        MAYFLY                = new Integer(4);
  public static final Integer        KEA                   = new Integer(5);
  public static final Integer        GENERIC_SECRET        = new Integer(16);
  public static final Integer        RC2                   = new Integer(17);
  public static final Integer        RC4                   = new Integer(18);
  public static final Integer        DES                   = new Integer(19);
  public static final Integer        DES2                  = new Integer(20);
  public static final Integer        DES3                  = new Integer(21);
  public static final Integer        CAST                  = new Integer(22);
  public static final Integer        CAST3                 = new Integer(23);
  public static final Integer        CAST5                 = new Integer(24);
  /**
   * CAST128 has the same value as CAST5 and is not in keytypeList, so keyToString of 24 always
   * returns the name stored for CAST5.
   */
  public static final Integer        CAST128               = new Integer(24);
  public static final Integer        RC5                   = new Integer(25);
  public static final Integer        IDEA                  = new Integer(26);
  public static final Integer        SKIPJACK              = new Integer(27);
  public static final Integer        BATON                 = new Integer(28);
  public static final Integer        JUNIPER               = new Integer(29);
  public static final Integer        CDMF                  = new Integer(30);
// Certificate Types
  public static final Integer        X_509                 = new Integer(0);
  /**
   * certToString compares with equals, so a separately boxed 0 still matches X_509.
   */
  public static final Integer        X_509_ATTR_CERT       = new Integer(1);
// Generic Boolean values
  public static final Boolean        TRUE                  = Boolean.TRUE;
  /**
   * These are the same instances as Boolean.TRUE and Boolean.FALSE, so they compare equal to any
   * Boolean an attribute read returns.
   */
  public static final Boolean        FALSE                 = Boolean.FALSE;
// Reference to the session this object came from.
  public abstract PKCS11Session getSession() throws PKCS11Exception;
// Copying objects:
  public abstract PKCS11Object copy( final int[] attrTypes, final Object[] attrValues )
         throws PKCS11Exception;
// Destroy the object:
  public abstract void destroy() throws PKCS11Exception;
// Get the size of the object:
  public abstract int size() throws PKCS11Exception;
// Query attribute values:
  public Object[] getAttributeValues( final int[] attrTypes )
         throws PKCS11Exception
  {
    // Results keep the order of attrTypes. The first exception from getAttributeValue propagates
    // and the partly filled array is dropped, and a null attrTypes throws NullPointerException.
    Object[] results = new Object[attrTypes.length];
    for ( int i = 0; i < attrTypes.length; i++ )
    {
      results[i] = getAttributeValue( attrTypes[i] );
    }
    return results;
  }
  /**
   * The typed getters, getAttributeValues and toString all read attributes through this one
   * method.
   */
  public abstract Object getAttributeValue( final int attrType )
         throws PKCS11Exception;
  /**
   * Checks the static table before reading, so an attribute declared with another class, or an
   * unknown type for which valueClass gives null, throws code 18 and the subclass is never called.
   */
  public boolean getBoolAttributeValue( final int attrType )
                 throws PKCS11Exception
  {
    if ( valueClass( attrType ) != Boolean.class )
      throw new PKCS11Exception( 18 );
    else
      return ((Boolean)getAttributeValue( attrType )).booleanValue();
  }
  /**
   * MODULUS_BITS is declared Integer and passes this check, while MODULUS is declared BigInteger
   * and throws code 18 here.
   */
  public int getIntAttributeValue( final int attrType )
         throws PKCS11Exception
  {
    if ( valueClass( attrType ) != Integer.class )
      throw new PKCS11Exception( 18 );
    else
      return ((Integer)getAttributeValue( attrType )).intValue();
  }
  /**
   * LABEL and APPLICATION are the only String-typed entries in the table, so every other code
   * throws code 18.
   */
  public java.lang.String getStringAttributeValue( final int attrType )
                          throws PKCS11Exception
  {
    if ( valueClass( attrType ) != java.lang.String.class )
      throw new PKCS11Exception( 18 );
    else
      return (java.lang.String)getAttributeValue( attrType );
  }
  /**
   * The returned array is whatever getAttributeValue returned, and it is passed on without any
   * copy made here.
   */
  public byte[] getByteArrayAttributeValue( final int attrType )
                throws PKCS11Exception
  {
    if ( valueClass( attrType ) != byte[].class )
      throw new PKCS11Exception( 18 );
    else
      return (byte[])getAttributeValue( attrType );
  }
  /**
   * Only START_DATE and END_DATE are declared Date.
   */
  public java.util.Date getDateAttributeValue( final int attrType )
                        throws PKCS11Exception
  {
    if ( valueClass( attrType ) != java.util.Date.class )
      throw new PKCS11Exception( 18 );
    else
      return (java.util.Date)getAttributeValue( attrType );
  }
  /**
   * The RSA and DSA number attributes (MODULUS through BASE) are the BigInteger-typed entries.
   */
  public java.math.BigInteger getBigIntegerAttributeValue( final int attrType )
                               throws PKCS11Exception
  {
    if ( valueClass( attrType ) != java.math.BigInteger.class )
      throw new PKCS11Exception( 18 );
    else
      return (java.math.BigInteger)getAttributeValue( attrType );
  }
// Set attribute values:
  public abstract void setAttributeValues( final int[] attrTypes, final Object[] attrValues )
         throws PKCS11Exception;
  /**
   * The typed setters below call this only after the table check has passed.
   */
  public abstract void setAttributeValue( final int attrType, final Object value )
         throws PKCS11Exception;
  /**
   * Boxes the primitive and writes only after the table confirms Boolean, so
   * setBoolAttributeValue(KEY_TYPE, true) throws code 18 without reaching the subclass.
   */
  public void setBoolAttributeValue( final int attrType, final boolean value )
              throws PKCS11Exception
  {
    if ( valueClass( attrType ) != Boolean.class )
      throw new PKCS11Exception( 18 );
    else
      setAttributeValue( attrType, new Boolean( value ) );
  }
  /**
   * The same guard applies, so setting MODULUS_BITS passes while setting TOKEN throws code 18.
   */
  public void setIntAttributeValue( final int attrType, final int value )
              throws PKCS11Exception
  {
    if ( valueClass( attrType ) != Integer.class )
      throw new PKCS11Exception( 18 );
    else
      setAttributeValue( attrType, new Integer( value ) );
  }
  /**
   * Builds one line per known attribute in attrtypeList order, then a size line. This means 54
   * getAttributeValue calls plus one size call, and a failed read either shows a placeholder or
   * leaves the line out.
   */
  public java.lang.String toString()
  {
    StringBuffer buf = new StringBuffer( 512 );
    // Aligns the value column: each line appends padding minus the name's length, so padding must
    // be at least as long as the longest entry in attrtypeNames or substring throws.
    String padding = decodeString( "" );
    buf.append( decodeString( "" ) );
    int i;
    for ( i = 0; i < attrtypeList.length; i++ )
    {
      int attrType = attrtypeList[i];
      String attrName = typeToString( attrType );
      String value = null;
      try
      {
        value = attrToString( attrType, getAttributeValue( attrType ) );
      }
      catch ( PKCS11Exception pkcs11Ex )
      {
        // Only code 17 produces a placeholder line. Any other code leaves value null, so that
        // attribute is silently left out.
        if ( pkcs11Ex.getCode() == 17 )
          value = decodeString( "" );
      }
      if ( value != null )
      {
        buf.append( "\t" ).append( attrName ).append( "" );
        buf.append( padding.substring( attrName.length() ) );
        buf.append( value ).append( '\n' );
      }
    }
    try
    {
      int sz = size();
      // The size line trims a fixed 4 characters from padding instead of a name length, and any
      // exception from size() is swallowed, so the line simply does not appear.
      buf.append( decodeString( "" ) ).append( padding.substring( 4 ) ).append( sz ).append( '\n' );
    }
    catch ( PKCS11Exception pkcs11Ex )
    {
    }
    return buf.toString();
  }

// Static data:
  private static final String [] objclassNames = {
    decodeString( "" ),
    decodeString( "" ),
    decodeString( "" ),
    decodeString( "" ),
    decodeString( "" ),
    decodeString( "" )
  };
  /**
   * Index i in this array, attrtypeNames and attrValueClasses describes the same type, with 54
   * entries in each. Inserting into one array without the others shifts every name and class after
   * that point.
   */
  private static final int [] attrtypeList = {
    CLASS, TOKEN, PRIVATE, LABEL, APPLICATION, HW_FEATURE_TYPE, OBJECT_ID, VALUE,
    CERTIFICATE_TYPE, ISSUER, SERIAL_NUMBER, AC_ISSUER, OWNER, ATTR_TYPES,
    KEY_TYPE, SUBJECT, ID, SENSITIVE, ENCRYPT, DECRYPT, WRAP, UNWRAP,
    SIGN, SIGN_RECOVER, VERIFY, VERIFY_RECOVER, DERIVE,
    START_DATE, END_DATE,
    MODULUS, MODULUS_BITS, PUBLIC_EXPONENT, PRIVATE_EXPONENT, PRIME_1, PRIME_2, EXPONENT_1, EXPONENT_2, COEFFICIENT,
    PRIME, SUBPRIME, BASE,
    VALUE_BITS, VALUE_LEN, EXTRACTABLE, LOCAL, NEVER_EXTRACTABLE, ALWAYS_SENSITIVE, MODIFIABLE,
    ECDSA_PARAMS, EC_POINT,
    SECONDARY_AUTH, AUTH_PIN_FLAGS,
    RESET_ON_INIT, HAS_RESET
  };
  /**
   * Must stay the same length as attrtypeList, because typeToString and main index it by the
   * position found there.
   */
  private static final String [] attrtypeNames = {
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
        decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
        decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
        decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
        decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
        decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" )
  };
  /**
   * valueClass returns these entries, and every typed accessor gates on them. The trailing
   * comments mark which type each slot belongs to.
   */
  private static final Class [] attrValueClasses = {
    Integer.class /* CLASS */, Boolean.class /* TOKEN */, Boolean.class /* PRIVATE */,
    java.lang.String.class /* LABEL */, java.lang.String.class /* APPLICATION */,
    Integer.class /* CKA_HW_FEATURE_TYPE */, byte[].class /* CKA_OBJECT_ID */,
    byte[].class /* CKA_VALUE */, Integer.class /* CKA_CERTIFICATE_TYPE */, byte[].class /* CKA_ISSUER */,
    byte[].class /* CKA_SERIAL_NUMBER */, byte[].class /* AC_ISSUER */,
    byte[].class /* CKA_OWNER */, byte[].class /* CKA_ATTR_TYPES */,
    Integer.class /* CKA_KEY_TYPE */, byte[].class /* CKA_SUBJECT */,
    byte[].class /* CKA_ID */, Boolean.class /* CKA_SENSITIVE */, Boolean.class /* CKA_ENCRYPT */,
    Boolean.class /* CKA_DECRYPT */, Boolean.class /* CKA_WRAP */, Boolean.class /* CKA_UNWRAP */,
    Boolean.class /* CKA_SIGN */, Boolean.class /* CKA_SIGN_RECOVER */, Boolean.class /* CKA_VERIFY */,
    Boolean.class /* CKA_VERIFY_RECOVER */, Boolean.class /* CKA_DERIVE */,
    java.util.Date.class /* CKA_START_DATE */, java.util.Date.class /* CKA_END_DATE */,
    java.math.BigInteger.class /* CKA_MODULUS */, Integer.class /* CKA_MODULUS_BITS */,
    java.math.BigInteger.class /* CKA_PUBLIC_EXPONENT */, java.math.BigInteger.class /* CKA_PRIVATE_EXPONENT */,
    java.math.BigInteger.class /* CKA_PRIME_1 */, java.math.BigInteger.class /* CKA_PRIME_2 */,
    java.math.BigInteger.class /* CKA_EXPONENT_1 */, java.math.BigInteger.class /* CKA_EXPONENT_2 */,
    java.math.BigInteger.class /* CKA_COEFFICIENT */,
    java.math.BigInteger.class /* CKA_PRIME */, java.math.BigInteger.class /* CKA_SUBPRIME */,
    java.math.BigInteger.class /* CKA_BASE */,
    Integer.class /* CKA_VALUE_BITS */, Integer.class /* CKA_VALUE_LEN */,
    Boolean.class /* CKA_EXTRACTABLE */, Boolean.class /* CKA_LOCAL */,
    Boolean.class /* CKA_NEVER_EXTRACTABLE */, Boolean.class /* CKA_ALWAYS_SENSITIVE */, Boolean.class /* CKA_MODIFIABLE */,
    byte[].class /* ECDSA_PARAMS */, byte[].class /* EC_POINT */ ,
    Boolean.class /* CKA_SECONDARY_AUTH */, Integer.class /* CKA_AUTH_PIN_FLAGS */,
    Boolean.class /* CKA_RESET_ON_INIT */, Boolean.class /* CKA_HAS_RESET */};
  /**
   * Parallel to keytypeNames, with 21 entries each; CAST128 is left out because CAST5 already
   * holds its value.
   */
  private static final Integer [] keytypeList = {
    RSA, DSA, DH, ECDSA, MAYFLY, KEA,
    GENERIC_SECRET, RC2, RC4, DES, DES2, DES3,
    CAST, CAST3, CAST5, RC5, IDEA,
    SKIPJACK, BATON, JUNIPER, CDMF
  };
  private static final String [] keytypeNames = {
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" ),
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" )
  };
  /**
   * Each value is a single bit, 65536 = 1 << 16 up to 524288 = 1 << 19, paired by index with
   * pinflagNames.
   */
  private static final int [] pinflagList = {
    65536, 131072,
    262144, 524288
  };
  static final String [] pinflagNames = {
    decodeString( "" ), decodeString( "" ), decodeString( "" ), decodeString( "" )
  };

// Static methods:
  public static Class valueClass( final int attrType ) 
  {
    int i;
    // A linear scan that stops at the first match. Unknown codes return null, which the typed
    // accessors treat as a mismatch.
    for ( i = 0; i < attrtypeList.length; i++ )
    {
      if ( attrtypeList[i] == attrType )
        return attrValueClasses[i];
    }
    return null;
  }
  public static java.lang.String typeToString( final int attrType )
  {
    int i;
    for ( i = 0; i < attrtypeList.length; i++ )
    {
      if ( attrtypeList[i] == attrType )
        return attrtypeNames[i];
    }
    // The fallback uses signed Integer.toString(…, 16), so VENDOR_DEFINED prints as "-80000000",
    // whereas keyToString's toHexString would print "80000000".
    return new StringBuffer( decodeString( "" ) ).append( Integer.toString( attrType, 16 ) ).toString();
  }
  public static java.lang.String classToString( final Integer objclass ) 
  {
    int n = objclass.intValue();
    // The value itself is the index: 3 gives objclassNames[3], 9 gives the prefix plus "9", and -1
    // gives the prefix plus "-1". A null objclass throws NullPointerException.
    if ( n >= 0 && n < objclassNames.length )
      return objclassNames[n];
    else
      return new StringBuffer( decodeString( "" ) ).append( Integer.toString( n, 16 ) ).toString();
  }
  public static java.lang.String keyToString( final Integer key ) 
  {
    int i;
    int n = key.intValue();
    for ( i = 0; i < keytypeList.length; i++ )
    {
      if (keytypeList[i].intValue() == n )
        return keytypeNames[i];
    }
    // Unknown key types print as unsigned hex, so 0x80000000 gives "80000000".
    return new StringBuffer( decodeString( "" ) ).append( Integer.toHexString( n ) ).toString();
  }
  public static java.lang.String certToString( final Integer cert )
  {
    java.lang.String certType;
    // Integer.equals compares values, so any Integer holding 0 or 1 matches; other values fall
    // back to the prefix plus unsigned hex.
    if ( cert.equals( X_509 ) == true )
      certType = new java.lang.String( decodeString( "" ) );
    else if ( cert.equals( X_509_ATTR_CERT ) == true )
      certType = new java.lang.String( decodeString( "" ) );
    else
      certType = new StringBuffer( decodeString( "" ) ).append( Integer.toHexString( cert.intValue() ) ).toString();
    return certType;
  }
  public static java.lang.String hwfeatureToString( final Integer hwFeatureType )
  {
    java.lang.String featureType;
    // MONOTONIC_COUNTER is 1 and CLOCK is 2; anything else, including 0, takes the hex fallback.
    if ( hwFeatureType.equals( MONOTONIC_COUNTER ) == true )
      featureType = new java.lang.String( decodeString( "" ) );
    else if ( hwFeatureType.equals( CLOCK ) == true )
      featureType = new java.lang.String( decodeString( "" ) );
    else
      featureType = new StringBuffer( decodeString( "" ) ).append( Integer.toHexString( hwFeatureType.intValue() ) ).toString();
    return featureType;
  }
  public static java.lang.String pinflagsToString( final Integer pinFlags ) 
  {
    // Passes the value together with the bit list and the name list paired by index, plus one
    // extra decoded string.
    return PKCS11.flagsToString( pinFlags, pinflagList, pinflagNames, decodeString( "" ) );
  }
  public static java.lang.String attrToString( final int attrType, final Object attrValue )
  {
    // Null is handled before the switch, so none of the casts below ever sees null.
    if ( attrValue == null )
      return decodeString( "" );
    // Each case casts to the class the table declares, so a subclass that returns another runtime
    // type causes ClassCastException here, not code 18.
    switch ( attrType )
    {
    case CLASS:
      return classToString( (Integer)attrValue );
    case VALUE:
    case OBJECT_ID:
    case SUBJECT:
    case ID:
    case ISSUER:
    case SERIAL_NUMBER:
    case AC_ISSUER:
    case OWNER:
    case ATTR_TYPES:
      // Byte-array attributes are capped at 10 bytes, so a 256-byte VALUE shows 10 bytes followed
      // by its total length.
      return bytesToString( (byte[])attrValue, 10 );
    case KEY_TYPE:
      return keyToString( (Integer)attrValue );
    case CERTIFICATE_TYPE:
      return certToString( (Integer)attrValue );
    case MODULUS:
    case PRIVATE_EXPONENT:
    case PUBLIC_EXPONENT:
    case PRIME_1:
    case PRIME_2:
    case EXPONENT_1:
    case EXPONENT_2:
    case COEFFICIENT:
    case PRIME:
    case SUBPRIME:
    case BASE:
      // Numbers print in lowercase hex after a prefix, so a public exponent of 65537 appears as
      // "10001".
      return new StringBuffer( decodeString( "" ) ).append( ((java.math.BigInteger)attrValue).toString( 16 ) ).toString();
    case AUTH_PIN_FLAGS:
      return pinflagsToString( (Integer)attrValue );
    case HW_FEATURE_TYPE:
      return hwfeatureToString( (Integer)attrValue );
    default:
      // Booleans, Strings, Dates and the remaining Integers use their own toString; MODULUS_BITS
      // of 2048 prints as "2048" in decimal.
      return attrValue.toString();
    }
  }
  public static java.lang.String bytesToString( final byte[] bytes, final int maxLen )
  {
    if ( bytes == null )
      return decodeString( "" );
    StringBuffer buf = new StringBuffer( 256 );
    int count = 0;
    int i;
    for ( i = 0; i < bytes.length ; i++ )
    {
      // A maxLen of 0 means no limit. With maxLen 10 and 12 bytes, ten bytes are written, then at
      // i = 10 the total 12 is appended and the loop ends.
      if ( maxLen != 0 && i >= maxLen )
      {
        buf.append( decodeString( "" ) ).append( bytes.length ).append( decodeString( "" ) );
        break;
      }
      // Starts a new line every 16 bytes, and count goes back to 0 so the 17th byte has no leading
      // space; with a cap of 10 this never happens.
      if ( count == 16 )
      {
        buf.append( '\n' );
        count = 0;
      }
      if ( count > 0 )
        buf.append( ' ' );
      // The & 0xF is needed because >> sign-extends. For byte 0xA7 (-89), -89 >> 4 is -6, and -6 &
      // 0xF gives index 10; the low nibble gives index 7.
      buf.append( decodeString( "" ).charAt( (bytes[i] >> 4) & 0xF ) );
      buf.append( decodeString( "" ).charAt( bytes[i] & 0xF ) );
      count++;
    }
    return buf.toString();
  }
// Print the attribute names and their value types:
  public static void main( final String[] args )
  {
    StringBuffer buf = new StringBuffer( 1024 );
    int i;
    buf.append( decodeString( "" ) );
    buf.append( decodeString( "" ) );
    for ( i = 0; i < attrtypeList.length; i++ )
    {
      // byte[].class has no package dot in its name, so a decoded suffix test replaces matching
      // names with fixed text.
      String typeName = attrValueClasses[i].getName();
      if ( typeName.endsWith( decodeString( "" ) ) )
        typeName = decodeString( "" );
      else
        typeName = typeName.substring( typeName.lastIndexOf('.') + 1 );
      buf.append( decodeString( "" ) ).append( attrtypeNames[i] );
      buf.append( decodeString( "" ) ).append( typeName ).append( decodeString( "" ) );
    }
    buf.append( decodeString( "" ) );
    System.out.println( buf.toString() );
  }
  /**
   * Protected, so instances exist only through subclasses that implement the abstract members.
   */
  protected PKCS11Object()
  {
  }
// Strings of this class are stored XOR-masked with a five-value key.
  private static String decodeString( String data )
  {
    // Called from the static array initializers, so it must not depend on any static field.
    char[] tempChars = data.toCharArray();
    int j;
    int numChars = tempChars.length;
    for ( j = 0; j < numChars; j++ )
    {
      int k = 0;
      // Character j uses key slot j % 5, so characters 0, 5, 10 and so on share one value.
      switch ( j % 5 )
      {
      case 0 : k = 47; break;
      case 1 : k = 58; break;
      case 2 : k = 27; break;
      case 3 : k = 8; break;
      default : k = 107; break;
      }
      // XOR is its own inverse, so applying the same function twice returns the input; only the
      // low bits of each char change.
      tempChars[j] = (char)( tempChars[j] ^ k );
    }
    data = new String( tempChars );
    return data;
  }
}  // end class PKCS11Object

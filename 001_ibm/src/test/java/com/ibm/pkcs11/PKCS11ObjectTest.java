/*
 * Checks two behaviours of PKCS11Object: that main prints its attribute table to standard output,
 * and that the typed getters check the value an object returns for an attribute type, giving a
 * number back as an int and refusing it as a boolean with a PKCS11Exception.
 */
package com.ibm.pkcs11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PKCS11ObjectTest
{
  @Test
  public void mainPrintsTheAttributeTable()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is swapped for a buffer so the printed text can be compared, and the finally
    // block puts the original stream back even when main throws.
    System.setOut( new PrintStream( printed ) );
    try
    {
      PKCS11Object.main( new String[0] );
    }
    finally
    {
      System.setOut( out );
    }
    // Its names are hidden strings, blank in this form: one line is left.
    assertEquals( System.lineSeparator(), printed.toString() );
  }

  @Test
  public void typedValuesFollowTheAttributeType() throws Exception
  {
    PKCS11Object object = new PKCS11Object()
    {
      public PKCS11Session getSession() { return null; }
      public PKCS11Object copy( int[] attrTypes, Object[] attrValues ) { return null; }
      public void destroy() {}
      public int size() { return 0; }
      public Object getAttributeValue( int attrType ) { return attrType == MODULUS_BITS ? (Object)new Integer( 1024 ) : Boolean.TRUE; }
      public void setAttributeValues( int[] attrTypes, Object[] attrValues ) {}
      public void setAttributeValue( int attrType, Object value ) {}
    };
    assertEquals( 1024, object.getIntAttributeValue( PKCS11Object.MODULUS_BITS ) );
    try
    {
      // MODULUS_BITS yields an Integer here, so reading it as a boolean must throw with code 18
      // instead of returning a value.
      object.getBoolAttributeValue( PKCS11Object.MODULUS_BITS );
      fail();
    }
    catch ( PKCS11Exception e )
    {
      assertEquals( 18, e.getCode() );
    }
  }
}

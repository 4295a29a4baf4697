package com.ibm.mqe;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the MQe library's MQeFields: named, typed values, kept in
 * the order they were first put. Fields travel and are stored on disk in
 * Java's serialized form.
 */
public class MQeFields implements Serializable {

    /** The type of a field put with putAscii. */
    public static final char TYPE_ASCII = 'a';

    private Vector names = new Vector();

    /** name to {type, value} */
    private Hashtable entries = new Hashtable();

    private void put(String name, char type, Object value) {
        if (!entries.containsKey(name)) {
            names.addElement(name);
        }
        entries.put(name, new Object[] {new Character(type), value});
    }

    private Object[] entry(String name) {
        Object[] entry = (Object[])entries.get(name);
        if (entry == null) {
            throw new IllegalArgumentException("No field '" + name + "'");
        }
        return entry;
    }

    /** The value of a field, whatever its type. */
    Object get(String name) {
        return entry(name)[1];
    }

    public void putAscii(String name, String value) {
        put(name, TYPE_ASCII, value);
    }

    public String getAscii(String name) {
        return (String)get(name);
    }

    public String[] getAsciiArray(String name) {
        return (String[])get(name);
    }

    public void putInt(String name, int value) {
        put(name, 'i', new Integer(value));
    }

    public int getInt(String name) {
        return ((Integer)get(name)).intValue();
    }

    public void putLong(String name, long value) {
        put(name, 'l', new Long(value));
    }

    public long getLong(String name) {
        return ((Long)get(name)).longValue();
    }

    public void putByte(String name, byte value) {
        put(name, 'b', new Byte(value));
    }

    public void putArrayOfByte(String name, byte[] value) {
        put(name, 'B', value);
    }

    public byte[] getArrayOfByte(String name) {
        return (byte[])get(name);
    }

    public void putFields(String name, MQeFields value) {
        put(name, 'f', value);
    }

    public MQeFields getFields(String name) {
        return (MQeFields)get(name);
    }

    public void putFieldsArray(String name, MQeFields[] value) {
        put(name, 'F', value);
    }

    public MQeFields[] getFieldsArray(String name) {
        return (MQeFields[])get(name);
    }

    public boolean contains(String name) {
        return entries.containsKey(name);
    }

    /** The names of the fields, in the order they were first put. */
    public Enumeration fields() {
        return names.elements();
    }

    public char dataType(String name) {
        return ((Character)entry(name)[0]).charValue();
    }

    /**
     * One copy of the template for each field, with #0 replaced by its type,
     * #1 by its name and #2 by its value; fields within are dumped with the
     * same template.
     */
    public String dumpToString(String template) {
        StringBuffer dump = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            String name = (String)names.elementAt(i);
            Object value = get(name);
            String text;
            if (value instanceof MQeFields) {
                text = ((MQeFields)value).dumpToString(template);
            } else if (value instanceof MQeFields[]) {
                MQeFields[] array = (MQeFields[])value;
                text = "";
                for (int j = 0; j < array.length; j++) {
                    text = text + array[j].dumpToString(template);
                }
            } else if (value instanceof byte[]) {
                text = new String((byte[])value);
            } else {
                text = String.valueOf(value);
            }
            dump.append(template.replace("#0", String.valueOf(dataType(name)))
                .replace("#1", name).replace("#2", text));
        }
        return dump.toString();
    }
}

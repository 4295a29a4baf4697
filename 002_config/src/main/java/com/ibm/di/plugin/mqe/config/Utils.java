package com.ibm.di.plugin.mqe.config;

import com.ibm.mqe.MQeFields;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Enumeration;

/**
 * Reads MQe ini files into config fields, and replaces the aliases they use.
 */
public class Utils {

    /**
     * Name of the section whose entries define the aliases: (ascii)alias=value
     */
    public static final String SECTION_ALIAS = "Alias";

    /**
     * Reads an MQe ini file: each "[Section]" line starts a section, held as
     * MQeFields under the section's name; each "(type)name=value" line of it
     * is stored with that type, ascii or int. Blank lines are skipped.
     * @param iniFile the name of the ini file.
     * @return the sections.
     * @throws Exception if the file cannot be read or a line is not understood.
     */
    public static MQeFields loadConfigFile(String iniFile) throws Exception {
        MQeFields sections = new MQeFields();
        MQeFields section = null;
        BufferedReader reader = new BufferedReader(new FileReader(iniFile));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int typeEnd = line.indexOf(')');
                int valueStart = line.indexOf('=');
                if (line.length() == 0) {
                    continue;
                } else if (line.startsWith("[") && line.endsWith("]")) {
                    section = new MQeFields();
                    sections.putFields(line.substring(1, line.length() - 1), section);
                } else if (section == null || !line.startsWith("(") || typeEnd < 0 || valueStart < typeEnd) {
                    throw new Exception("Invalid line in '" + iniFile + "': " + line);
                } else {
                    String type = line.substring(1, typeEnd);
                    String name = line.substring(typeEnd + 1, valueStart);
                    String value = line.substring(valueStart + 1);
                    if (type.equals("ascii")) {
                        section.putAscii(name, value);
                    } else if (type.equals("int")) {
                        section.putInt(name, Integer.parseInt(value));
                    } else {
                        throw new Exception("Unknown type '" + type + "' in '" + iniFile + "': " + line);
                    }
                }
            }
        } finally {
            reader.close();
        }
        return sections;
    }

    /**
     * Replaces aliases: an ascii value of any section but the Alias section,
     * that is an alias or starts with one followed by ':', gets the alias's
     * value in its place. For example, with (ascii)FastNetwork=x.Adapter,
     * "FastNetwork::8082" becomes "x.Adapter::8082".
     * @param fields the sections, changed in place.
     */
    public static void processAlias(MQeFields fields) {
        if (!fields.contains(SECTION_ALIAS)) {
            return;
        }
        MQeFields aliases = fields.getFields(SECTION_ALIAS);
        Enumeration sectionNames = fields.fields();
        while (sectionNames.hasMoreElements()) {
            String sectionName = (String)sectionNames.nextElement();
            if (sectionName.equals(SECTION_ALIAS)) {
                continue;
            }
            MQeFields section = fields.getFields(sectionName);
            Enumeration names = section.fields();
            while (names.hasMoreElements()) {
                String name = (String)names.nextElement();
                if (section.dataType(name) == MQeFields.TYPE_ASCII) {
                    String value = section.getAscii(name);
                    String alias = value.indexOf(':') < 0 ? value : value.substring(0, value.indexOf(':'));
                    if (aliases.contains(alias)) {
                        section.putAscii(name, aliases.getAscii(alias) + value.substring(alias.length()));
                    }
                }
            }
        }
    }
}

package com.quadefen.Jnpc.tool;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An INI file ("setting.ini") held in memory: "[section]" lines, then "key=value" lines, and
 * ";" comment lines kept with the key that follows them. Sections and keys keep their order and
 * case. The file is written as UTF-8, so group and agent names of any language round-trip; a
 * file that starts with a UTF-16 or UTF-8 byte order mark is read in that encoding.
 */
public class INIHandler
{
	private String fileName;
	private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();
	/**
	 * The '\0' keeps pairs apart: section "ab" with key "c" and section "a" with key "bc" give
	 * different keys.
	 */
	private HashMap<String, String> comments = new HashMap<String, String>();	// section + '\0' + key -> comment

	public INIHandler(String fileName)
	{
		this.fileName = fileName;
		load();
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * A missing file leaves the handler empty. A read error is printed, and whatever was parsed so
	 * far stays.
	 */
	private synchronized void load()
	{
		File f = new File(fileName);
		if (!f.isFile())
			return;
		try {
			byte[] b = Files.readAllBytes(f.toPath());
			String cs = "UTF-8";
			int skip = 0;
			// FF FE means UTF-16LE, FE FF UTF-16BE, EF BB BF UTF-8. The mark is skipped, and a
			// file without one is read as UTF-8.
			if (b.length >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
				cs = "UTF-16LE"; skip = 2;
			} else if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
				cs = "UTF-16BE"; skip = 2;
			} else if (b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf)
				skip = 3;
			BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(b, skip, b.length - skip), cs));
			String line, section = null, comment = null;
			while ((line = in.readLine()) != null) {
				// Trimmed, so indented lines are recognised and values lose their outer spaces.
				line = line.trim();
				if (line.startsWith(";") || line.startsWith("#")) {
					// Consecutive comment lines join with "\n" without their marker. save writes
					// each back after ";", so "#" lines come back as ";".
					comment = (comment == null) ? line.substring(1) : comment + "\n" + line.substring(1);
				} else if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
					section(section, true);
					// A comment above a section header is dropped.
					comment = null;
				} else if (section != null && line.indexOf('=') > 0) {
					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
					int eq = line.indexOf('=');
					setStringProperty(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim(), comment);
					comment = null;
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private LinkedHashMap<String, String> section(String section, boolean create)
	{
		LinkedHashMap<String, String> m = sections.get(section);
		if (m == null && create)
			sections.put(section, m = new LinkedHashMap<String, String>());
		return m;
	}

	/** The value of key in section, or null when either is absent. */
	public synchronized String getStringProperty(String section, String key)
	{
		LinkedHashMap<String, String> m = section(section, false);
		return (m == null) ? null : m.get(key);
	}

	/** Sets key in section (creating both as needed); a non-null comment is written above it. */
	public synchronized void setStringProperty(String section, String key, String value, String comment)
	{
		// A null value is stored as "".
		section(section, true).put(key, (value == null) ? "" : value);
		// A null comment leaves any earlier comment for the key in place.
		if (comment != null)
			comments.put(section + '\0' + key, comment);
	}

	public synchronized void removeProperty(String section, String key)
	{
		LinkedHashMap<String, String> m = section(section, false);
		if (m != null)
			m.remove(key);
		comments.remove(section + '\0' + key);
	}

	public synchronized void removeSection(String section)
	{
		LinkedHashMap<String, String> m = sections.remove(section);
		if (m != null)
			for (String key : m.keySet())
				comments.remove(section + '\0' + key);
	}

	/** A copy of the keys and values of section, or null when there is no such section. */
	public synchronized Map<String, String> getProperties(String section)
	{
		LinkedHashMap<String, String> m = section(section, false);
		return (m == null) ? null : new LinkedHashMap<String, String>(m);
	}

	/** Writes every section to the file; false when it cannot be written. */
	public synchronized boolean save()
	{
		try {
			// Replaces the whole file. Lines end in CRLF, and a blank line follows each section.
			Writer w = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
			for (Map.Entry<String, LinkedHashMap<String, String>> se : sections.entrySet()) {
				w.write("[" + se.getKey() + "]\r\n");
				for (Map.Entry<String, String> ke : se.getValue().entrySet()) {
					String c = comments.get(se.getKey() + '\0' + ke.getKey());
					if (c != null)
						w.write(";" + c.replace("\n", "\r\n;") + "\r\n");
					w.write(ke.getKey() + "=" + ke.getValue() + "\r\n");
				}
				w.write("\r\n");
			}
			w.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}

// Stand-in of the ICQ messaging plugin's string helper.
package org.selvarix.util.joe;

public class StringUtil
{
	/** The text in quotes with control and non-ASCII characters as \\uXXXX; "null" for null. */
	public static String toPrintableString(String s)
	{
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray())
			sb.append(c >= 32 && c < 127 ? String.valueOf(c) : String.format("\\u%04x", (int)c));
		return sb.append('"').toString();
	}
}

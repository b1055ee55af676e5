package com.quadefen.Jnpc.utl;

/**
 * String helpers.
 */
public class StringUtl
{
	/** The parts of s between each sep, empty parts included ("1..2" gives "1", "", "2"). */
	public static String[] split(String s, char sep)
	{
		// Quoted, so '.' or '|' splits literally, not as a regex.
		return s.split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1);
	}
}

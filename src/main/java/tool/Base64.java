package tool;

/**
 * Base64 text of bytes (as used for SMTP AUTH), through java.util.Base64.
 */
public class Base64
{
	public static char[] encode(byte[] data)
	{
		// Standard alphabet with "=" padding and no line breaks; the byte 0x41 gives "QQ==".
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}

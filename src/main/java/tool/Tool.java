package tool;

import java.net.InetAddress;

/**
 * Byte helpers for the proxy and agent messages. Numbers are stored least significant byte
 * first, the same order as ConfigUpdate.byte2Int / writeInt2Byte.
 */
public class Tool
{
	/** Writes value into len bytes of b at offset, low byte first; bytes past the 8th are 0. */
	public static void setValue(byte[] b, long value, int offset, int len)
	{
		// A long shift uses only the low 6 bits of the count, so bytes past the 8th would repeat
		// the value; they are set to 0. 0x1234 with len 3 gives {0x34, 0x12, 0x00}.
		for (int i = 0; i < len; i++)
			b[offset + i] = (i < 8) ? (byte) (value >> (i * 8)) : 0;
	}

	/** Copies at most len bytes of src into b at offset; overruns throw ArrayIndexOutOfBounds. */
	public static void setValue(byte[] b, byte[] src, int offset, int len)
	{
		System.arraycopy(src, 0, b, offset, Math.min(len, src.length));
	}

	public static long getLong(byte[] b, int offset, int len)
	{
		long r = 0;
		// Bytes past the 8th are ignored; with len 8 a set top bit gives a negative result.
		for (int i = 0; i < len && i < 8; i++)
			r |= (long) (b[offset + i] & 0xff) << (i * 8);
		return r;
	}

	public static int getInt(byte[] b, int offset, int len)
	{
		// Keeps the low 32 bits, so four 0xff bytes give -1.
		return (int) getLong(b, offset, len);
	}

	/** The 4 address bytes of an IPv4 address or host name, network order; 0.0.0.0 otherwise. */
	public static byte[] getIpByte(String ip)
	{
		try {
			byte[] b = InetAddress.getByName(ip).getAddress();
			if (b.length == 4)
				return b;
		} catch (Exception e) {
		}
		return new byte[4];
	}

	/** The dotted text of the 4 address bytes at offset. */
	public static String getIPString(byte[] b, int offset)
	{
		return (b[offset] & 0xff) + "." + (b[offset + 1] & 0xff) + "." + (b[offset + 2] & 0xff) + "." + (b[offset + 3] & 0xff);
	}

	/** The bytes of b from offset on, as a new array (the leading offset bytes dropped). */
	public static byte[] shiftByte(byte[] b, int offset)
	{
		byte[] r = new byte[Math.max(0, b.length - offset)];
		// An offset past the end gives an empty array; {1, 2, 3} with offset 1 gives {2, 3}.
		System.arraycopy(b, b.length - r.length, r, 0, r.length);
		return r;
	}

	public static void printHexBytes(byte[] b)
	{
		printHexBytes(b, b.length, null);
	}

	public static void printHexBytes(byte[] b, int len)
	{
		printHexBytes(b, len, null);
	}

	public static void printHexBytes(byte[] b, String title)
	{
		printHexBytes(b, b.length, title);
	}

	/** Prints the first len bytes of b in hex, 16 to a line, after the title if any. */
	static void printHexBytes(byte[] b, int len, String title)
	{
		StringBuffer sb = new StringBuffer();
		if (title != null)
			sb.append(title).append('\n');
		for (int i = 0; i < len && i < b.length; i++) {
			sb.append(String.format("%02X", b[i] & 0xff));
			// Breaks the line after every 16th byte and after the last, so 20 bytes print as 16
			// and 4.
			sb.append((i % 16 == 15 || i == len - 1) ? '\n' : ' ');
		}
		System.out.print(sb);
	}
}

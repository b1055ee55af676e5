// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One object of the agent's data: the key=value fields of its line in the agent's device file and
 * the binary record (source) encoded from them by a layout of "key:FieldName:offset:length[:s]"
 * entries (numbers least significant byte first, ":s" text). What the line leaves out stays 0.
 */
public class EIObject {
	public byte[] source = new byte[0];
	public Map<String, String> values = new LinkedHashMap<String, String>();
	protected String[] layout = {};

	public EIObject() {
	}

	public EIObject(Map<String, String> v, String... layout) {
		this.layout = layout;
		set(v);
	}

	/** takes new values and encodes the record again */
	public void set(Map<String, String> v) {
		values = v;
		int size = 0;
		for (String e : layout) {
			String[] f = e.split(":");
			size = Math.max(size, Integer.parseInt(f[2]) + Integer.parseInt(f[3]));
		}
		byte[] b = new byte[size];
		for (String e : layout) {
			String[] f = e.split(":");
			int off = Integer.parseInt(f[2]), len = Integer.parseInt(f[3]);
			if (f.length > 4) {
				byte[] s = str(f[0]).getBytes();
				System.arraycopy(s, 0, b, off, Math.min(len, s.length));
			} else {
				long n = num(f[0]);
				for (int i = 0; i < len; i++)
					b[off + i] = (byte) (n >> (8 * i));
			}
		}
		source = b;
	}

	public String[] layout() {
		return layout;
	}

	public String str(String key) {
		String s = values.get(key);
		return s == null ? "" : s;
	}

	public long num(String key) {
		return parseNum(values.get(key));
	}

	public static long parseNum(String s) {
		if (s == null || s.length() == 0)
			return 0;
		s = s.trim().toLowerCase();
		return s.startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
	}

	public int[] nums(String key) {
		String s = str(key);
		if (s.length() == 0)
			return new int[0];
		String[] p = s.split(",");
		int[] r = new int[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = (int) parseNum(p[i]);
		return r;
	}

	/** value of a named field, read from the record */
	public int getIntValue(String field) {
		for (String e : layout) {
			String[] f = e.split(":");
			if (f[1].equals(field) && f.length == 4) {
				int off = Integer.parseInt(f[2]), len = Integer.parseInt(f[3]), n = 0;
				for (int i = 0; i < len && off + i < source.length; i++)
					n |= (source[off + i] & 0xFF) << (8 * i);
				return n;
			}
		}
		return 0;
	}

	public byte[] getByteValue(int offset, int length) {
		byte[] r = new byte[length];
		if (offset < source.length)
			System.arraycopy(source, offset, r, 0, Math.min(length, source.length - offset));
		return r;
	}

	/** the record followed by extra bytes (lists), with their offset and length written at offPos */
	void append(byte[] extra, int offPos, int lenPos) {
		if (extra.length == 0)
			return;
		int at = source.length;
		byte[] b = java.util.Arrays.copyOf(source, at + extra.length);
		System.arraycopy(extra, 0, b, at, extra.length);
		b[offPos] = (byte) at;
		b[offPos + 1] = (byte) (at >> 8);
		b[lenPos] = (byte) extra.length;
		b[lenPos + 1] = (byte) (extra.length >> 8);
		source = b;
	}
}

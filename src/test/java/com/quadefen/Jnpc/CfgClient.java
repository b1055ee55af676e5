package com.quadefen.Jnpc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** Test helper: a configuration client speaking ConfigUpdate's packets (0xFA 0xE0, length, major, minor, command, fields; LSB first). */
public class CfgClient implements AutoCloseable {
	final Socket sock;
	final DataInputStream in;
	final OutputStream out;
	public int major = 0, minor = 1;

	public CfgClient() throws IOException {
		this("127.0.0.1");
	}

	public CfgClient(String host) throws IOException {
		// Fixed port; readsSettings expects AGENT_CFG_UPDATE_PORT to read back as 58634.
		sock = new Socket(host, 58634);
		// A missing answer ends a read with SocketTimeoutException after 15 s instead of blocking
		// the test.
		sock.setSoTimeout(15000);
		in = new DataInputStream(sock.getInputStream());
		out = sock.getOutputStream();
	}

	/**
	 * Little-endian, len at most 4: bytes 34 12 give 0x1234; with len 4 a set top bit gives a
	 * negative int.
	 */
	public static int num(byte[] b, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++)
			v |= (b[off + i] & 0xff) << (8 * i);
		return v;
	}

	/**
	 * Writes the low byte first and drops the bits above len * 8.
	 */
	public static void put(byte[] b, int off, int v, int len) {
		for (int i = 0; i < len; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	/** Sends command cmd; body is the packet from byte 4 on (after major, minor, command). */
	public void send(int cmd, byte[] body) throws IOException {
		byte[] p = new byte[10 + body.length];
		p[0] = (byte) 0xFA;
		p[1] = (byte) 0xE0;
		// The length counts the whole packet, the 10 header bytes included: an empty body gives
		// 10.
		put(p, 2, p.length, 4);
		p[6] = (byte) major;
		p[7] = (byte) minor;
		put(p, 8, cmd, 2);
		System.arraycopy(body, 0, p, 10, body.length);
		out.write(p);
		out.flush();
	}

	/** Reads the next packet and returns it without its 6-byte header. */
	public byte[] read() throws IOException {
		byte[] h = new byte[6];
		in.readFully(h);
		// The length includes the 6 header bytes already read, so the result starts at major; the
		// command sits at 2..3, the answer code at 4.
		byte[] b = new byte[num(h, 2, 4) - 6];
		in.readFully(b);
		return b;
	}

	/** Reads packets until one of command cmd comes. */
	public byte[] read(int cmd) throws IOException {
		for (;;) {
			byte[] b = read();
			if (num(b, 2, 2) == cmd)
				return b;
		}
	}

	/**
	 * Packets read by next but not yet returned, in arrival order.
	 */
	final java.util.List<byte[]> held = new java.util.ArrayList<>();

	/** Reads until a packet of command cmd (and module mod at byte 4, when mod >= 0) comes; the others are held for later calls. */
	public byte[] next(int cmd, int mod) throws IOException {
		// Held packets are searched before anything new is read, so answers to other calls are
		// kept, unlike read(cmd), which drops them.
		for (int i = 0;; i++) {
			if (i == held.size())
				held.add(read());
			byte[] b = held.get(i);
			if (num(b, 2, 2) == cmd && (mod < 0 || num(b, 4, 4) == mod))
				return held.remove(i);
		}
	}

	/** Command 8 setting key to value; returns the answer code. */
	public int set(String key, String value) throws IOException {
		// The first four body bytes stay 0 and the fields follow them.
		byte[] f = fields(0, key, value), b = new byte[4 + f.length];
		System.arraycopy(f, 0, b, 4, f.length);
		send(8, b);
		return num(next(8, -1), 4, 2);
	}

	/** Command 12 switching module mod on or off; returns the answer code. */
	public int enable(int mod, boolean on) throws IOException {
		byte[] b = new byte[6];
		put(b, 0, mod, 4);
		b[4] = (byte) (on ? 1 : 0);
		send(12, b);
		return num(next(12, -1), 4, 2);
	}

	/** Command 18, the dummy event; returns the answer code. */
	public int dummy() throws IOException {
		send(18, new byte[0]);
		return num(next(18, -1), 4, 2);
	}

	/** Fields laid out as the server reads them: pairs (length, offset) from byte 4, then the strings. */
	public static byte[] fields(int extra, String... s) {
		// Two strings "root", "root": off = 12 and size = 20, the pairs take b[0..7], the strings
		// b[8..15], with offsets 12 and 16; extra leaves zero bytes before the strings.
		int off = 4 + 4 * s.length + extra, size = off;
		for (String x : s)
			size += x.getBytes().length;
		// The first 4 bytes (major, minor, command) are left out; send puts them in front.
		byte[] b = new byte[size - 4];
		for (int i = 0; i < s.length; i++) {
			byte[] v = s[i].getBytes();
			put(b, 4 * i, v.length, 2);
			put(b, 4 * i + 2, off, 2);
			System.arraycopy(v, 0, b, off - 4, v.length);
			off += v.length;
		}
		return b;
	}

	/** Login (command 1); returns the answer. */
	public byte[] login(String user, String pw) throws IOException {
		send(1, fields(0, user, pw));
		return read(1);
	}

	public void close() throws IOException {
		sock.close();
	}
}

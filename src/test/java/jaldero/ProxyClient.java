package jaldero;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.CRC32;

import tool.Tool;

/**
 * Test helper: a proxy client of JaldeRo (TCP 58699). Requests are laid out as InputMessage reads
 * them (0xFA 0xAE, opcode at 4, request id at 12, input size at 20, fields from 40, CRC32 last);
 * answers are read back as CreateOutputMsg builds them (status at 16, data size at 20).
 */
public class ProxyClient implements AutoCloseable {
	final Socket sock;
	final DataInputStream in;
	final OutputStream out;
	int reqId;

	public ProxyClient() throws IOException {
		sock = new Socket("127.0.0.1", 58699);
		// A missing answer fails the read after 15 s instead of hanging the test.
		sock.setSoTimeout(15000);
		in = new DataInputStream(sock.getInputStream());
		out = sock.getOutputStream();
	}

	/** The request of opcode op with the fields given, its CRC spoilt when badCrc. */
	public static byte[] request(int op, int id, byte[] fields, boolean badCrc) {
		// A 40-byte header, the fields, then a 4-byte CRC: 3 field bytes make 47 bytes.
		byte[] m = new byte[44 + fields.length];
		m[0] = (byte) 0xFA;
		m[1] = (byte) 0xAE;
		Tool.setValue(m, op, 4, 2);
		Tool.setValue(m, id, 12, 4);
		Tool.setValue(m, fields.length, 20, 4);
		System.arraycopy(fields, 0, m, 40, fields.length);
		CRC32 c = new CRC32();
		// The CRC covers everything except its own last 4 bytes.
		c.update(m, 0, m.length - 4);
		Tool.setValue(m, c.getValue() + (badCrc ? 1 : 0), m.length - 4, 4);
		return m;
	}

	/** Sends a request and returns the answer; its header and CRC are checked by InputMessage. */
	public InputMessage call(int op, Object... fields) throws IOException {
		return send(request(op, ++reqId, le(fields), false));
	}

	public InputMessage send(byte[] req) throws IOException {
		out.write(req);
		out.flush();
		return answer(Tool.getInt(req, 12, 4));
	}

	/** Reads the answer to request id. */
	public InputMessage answer(int id) throws IOException {
		byte[] h = new byte[40];
		in.readFully(h);
		// The data size in the header does not include the trailing 4-byte CRC.
		int size = Tool.getInt(h, 20, 4) + 4;
		byte[] r = Arrays.copyOf(h, 40 + size);
		in.readFully(r, 40, r.length - 40);
		InputMessage a = new InputMessage(r, r.length);
		// 350 is the result for a good header and CRC. The id check catches an answer that belongs
		// to another request.
		if (a.checkHeaderCRC() != 350 || Tool.getInt(r, 12, 4) != id)
			throw new IOException("bad answer to request " + id);
		return a;
	}

	public static int status(byte[] answer) {
		return Tool.getInt(answer, 16, 2);
	}

	/** Fields: an Integer as 4 bytes LSB first, a byte[] or a String as its bytes. */
	public static byte[] le(Object... v) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object o : v) {
			// Any other type is cast to byte[] and throws if it is not one.
			byte[] x = o instanceof Integer ? new byte[4] : o instanceof String ? ((String) o).getBytes() : (byte[]) o;
			if (o instanceof Integer)
				Tool.setValue(x, (Integer) o, 0, 4);
			b.write(x, 0, x.length);
		}
		return b.toByteArray();
	}

	public void close() throws IOException {
		sock.close();
	}
}

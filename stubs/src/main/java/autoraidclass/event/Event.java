// Replacement of the RAID agent client library, written for this project.
package autoraidclass.event;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

/**
 * One controller event. Its record (getSourceByte, at most 152 bytes, least significant byte
 * first): 0 index(4), 4 year(2), 6 month, 7 day, 8 hour, 9 minute, 10 second, 11 severity,
 * 12 type(2), 14 text length(2), 16 time in ms(8), 24 detail(4; byte 27: 0x80 from the
 * secondary controller / slot B), 28 text (up to 124 bytes).
 */
public class Event {
	public static final int SIZE = 152, TEXT = 28;

	public EventTime evtTime = new EventTime();

	public String evtString = "";

	public int evtType;

	public int index;

	long millis;

	byte[] detail = new byte[4];

	public Event(int index, long millis, int severity, int type, int slotFlags, String text) {
		this.index = index;
		this.evtType = type;
		this.evtString = text;
		this.detail[3] = (byte) slotFlags;
		setTime(millis, severity);
	}

	void setTime(long millis, int severity) {
		this.millis = millis;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		evtTime.year = c.get(Calendar.YEAR);
		evtTime.month = c.get(Calendar.MONTH) + 1;
		evtTime.day = c.get(Calendar.DAY_OF_MONTH);
		evtTime.hour = c.get(Calendar.HOUR_OF_DAY);
		evtTime.minute = c.get(Calendar.MINUTE);
		evtTime.second = c.get(Calendar.SECOND);
		evtTime.severity = severity;
	}

	public long getTimeInMillSecs() {
		return millis;
	}

	public long getControllerEvtIndex() {
		return index;
	}

	public void appendEvtString(String s) {
		evtString += s;
	}

	/** the whole record: 24 header bytes, the 4 detail bytes, the text */
	public byte[] getEventSource() {
		return getSourceByte();
	}

	public byte[] getSourceByte() {
		byte[] t = evtString.getBytes(StandardCharsets.UTF_8);
		t = Arrays.copyOf(t, Math.min(t.length, SIZE - TEXT));
		ByteBuffer b = ByteBuffer.allocate(TEXT + t.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(index).putShort((short) evtTime.year).put((byte) evtTime.month).put((byte) evtTime.day)
				.put((byte) evtTime.hour).put((byte) evtTime.minute).put((byte) evtTime.second)
				.put((byte) evtTime.severity).putShort((short) evtType).putShort((short) t.length).putLong(millis)
				.put(detail).put(t);
		return b.array();
	}

	/** reads a record made by getSourceByte (a saved log record may be longer); index as saved beside it */
	public static Event getEvent(byte[] src, EventHandler handler, long index) {
		ByteBuffer b = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
		b.position(11);
		int severity = b.get(), type = b.getShort() & 0xFFFF, len = b.getShort() & 0xFFFF;
		long millis = b.getLong();
		len = Math.max(0, Math.min(len, Math.min(SIZE, src.length) - TEXT));
		String text = new String(src, TEXT, len, StandardCharsets.UTF_8);
		return new Event((int) index, millis, severity, type, src[27], text);
	}

	/** index, severity, type, time (ms), text: a row of the log table */
	public Vector toTableVector2() {
		Vector v = new Vector();
		v.add(index);
		v.add(evtTime.severity);
		v.add(evtType);
		v.add(Long.valueOf(millis));
		v.add(evtString);
		return v;
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A physical drive ("disk" line): status, state, size, slot, owning logical drive, alternate paths. */
public class Disk extends EIObject {
	public static final String[] LAYOUT = { "id:DiskID:0:4", "channel:ChannelNumber:4:1", "scsi:ScsiID:5:1",
			"-:Reserved:6:2", "ld:LogicalDriveID:8:4", "size:DiskSize:12:4", "-:Reserved:16:2",
			"slot:SlotNumber:18:2", "status:DriveStatus:20:2", "state:DriveState:22:2",
			"-:AlternatePathListOffset:24:2", "-:AlternatePathListLength:26:2", "serial:SerialNumber:28:20:s",
			"vendor:ProductID:48:16:s" };

	public Disk(Map<String, String> v) {
		super(v, LAYOUT);
	}

	public void set(Map<String, String> v) {
		super.set(v);
		int[] p = nums("paths");
		byte[] b = new byte[2 * p.length];
		for (int i = 0; i < p.length; i++) {
			b[2 * i] = (byte) p[i];
			b[2 * i + 1] = (byte) (p[i] >> 8);
		}
		append(b, 24, 26);
	}

	public int getDriveStatus() {
		return (int) num("status");
	}

	public int getDriveState() {
		return (int) num("state");
	}

	public long getDiskSize() {
		return num("size");
	}

	public int getLogicalDriveID() {
		return (int) num("ld");
	}

	public int getSlotNumber() {
		return (int) num("slot");
	}

	/** good while the status is below the failed range (0x40 and up) */
	public boolean isGood() {
		return getDriveStatus() < 0x40;
	}

	/** the alternate path channels currently in use, null when the line names none */
	public int[] getActiveAltPhysicalChl() {
		int[] a = nums("activepaths");
		return a.length == 0 ? null : a;
	}
}

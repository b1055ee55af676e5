// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A logical volume ("lv" line): its member logical drives (lds=10,11) and partitions. */
public class LogicalVolume extends EIObject {
	public static final String[] LAYOUT = { "id:LogicalVolumeID:0:4", "status:Status:4:1", "-:Reserved:5:3",
			"size:Size:8:8", "name:Name:16:32:s", "-:MemberListOffset:48:2", "-:MemberListLength:50:2" };

	public long[][] partitionData;

	public String[] partitionName;

	public int[] partitionFlags = new int[0];

	public LogicalVolume(Map<String, String> v) {
		super(v, LAYOUT);
	}

	public void set(Map<String, String> v) {
		super.set(v);
		int[] l = nums("lds");
		byte[] b = new byte[4 * l.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) (l[i / 4] >> (8 * (i % 4)));
		append(b, 48, 50);
	}

	public int getId() {
		return (int) num("id");
	}

	public int[] getLdsId() {
		return nums("lds");
	}

	public int getStatus() {
		return (int) num("status");
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A logical drive ("ld" line) with its partitions. */
public class LogicalDrive extends EIObject {
	public static final String[] LAYOUT = { "id:LogicalDriveID:0:4", "status:Status:4:1", "state:State:5:1",
			"level:RaidLevel:6:1", "-:Reserved:7:1", "size:Size:8:8", "name:Name:16:32:s" };

	/** per partition: number, size, host LUN mappings, attribute flags */
	public long[][] partitionData;

	public String[] partitionName;

	public int[] partitionFlags = new int[0];

	public LogicalDrive(Map<String, String> v) {
		super(v, LAYOUT);
	}

	public int getId() {
		return (int) num("id");
	}

	public int getLogicalDriveID() {
		return getId();
	}

	public int getStatus() {
		return (int) num("status");
	}

	public int getLogicalDriveStatus() {
		return getStatus();
	}

	public int getLogicalDriveState() {
		return (int) num("state");
	}
}

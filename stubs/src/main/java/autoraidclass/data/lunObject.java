// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A host LUN mapping ("lun" line): channel, SCSI id, LUN, logical drive or volume id, partition. */
public class lunObject extends EIObject {
	public static final String[] LAYOUT = { "channel:ChannelNumber:0:2", "scsi:ScsiID:2:1", "lun:LunNumber:3:1",
			"lv:LogicalVolumeID:4:4", "partition:PartitionNumber:8:2", "-:Reserved:10:2" };

	public lunObject(Map<String, String> v, String... layout) {
		super(v, layout.length == 0 ? LAYOUT : layout);
	}

	public int getChannelNum() {
		return (int) num("channel");
	}

	public int getScsiID() {
		return (int) num("scsi");
	}

	public int getLunNum() {
		return (int) num("lun");
	}

	public int getLogicalVolumeId() {
		return (int) num("lv");
	}

	public int getPartitionNo() {
		return (int) num("partition");
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A LUN filter ("filter" line): a host LUN mapping limited to a host id and mask. */
public class filterObject extends lunObject {
	public static final String[] LAYOUT = { "channel:ChannelNumber:0:2", "scsi:ScsiID:2:1", "lun:LunNumber:3:1",
			"lv:LogicalVolumeID:4:4", "partition:PartitionNumber:8:2", "actual:ActualLun:10:1", "include:IncludeMode:11:1",
			"protect:ProtectMode:12:1", "dsalloc:DataServiceAlloc:13:1", "-:Reserved:14:2", "snapshot:SnapshotLVolID:16:8",
			"host:HostID:24:16:s", "mask:IDMask:40:16:s", "name:Name:56:32:s" };

	public filterObject(Map<String, String> v) {
		super(v, LAYOUT);
	}

	public String getName() {
		return str("name");
	}

	public int getActualLun() {
		return (int) num("actual");
	}

	public boolean isDataServiceAlloc() {
		return num("dsalloc") != 0;
	}

	public long getSnapshotLVolId() {
		return num("snapshot");
	}

	public String getHostId() {
		return str("host");
	}

	public String getIdMask() {
		return str("mask");
	}

	public int getIncludeMode() {
		return (int) num("include");
	}

	public int getProtectMode() {
		return (int) num("protect");
	}
}

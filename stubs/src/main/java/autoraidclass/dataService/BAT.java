// Replacement of the RAID agent client library, written for this project.
package autoraidclass.dataService;

import autoraidclass.Device;
import autoraidclass.data.EIObject;
import java.util.Map;

/** A virtual volume or virtual snapshot. */
public class BAT extends EIObject {
	public Device device;

	BAS ownBAS;

	public BAT(Device device, Map<String, String> v, BAS ownBAS) {
		super(v, "uid:BATUid:0:8", "size:Size:8:8", "used:VVUsedSize:16:8", "snapshot:VirtualSnapshot:24:1");
		this.device = device;
		this.ownBAS = ownBAS;
	}

	public long getBATUid() {
		return num("uid");
	}

	public String getName() {
		return str("name");
	}

	public String getComment() {
		return str("comment");
	}

	public String getVirtualVolumeAttribute() {
		return str("attribute");
	}

	public long getSize() {
		return num("size");
	}

	public long getVVUsedSize() {
		return num("used");
	}

	public boolean isVirtualSnapshot() {
		return num("snapshot") != 0;
	}

	public BAS getOwnBAS() {
		return ownBAS;
	}
}

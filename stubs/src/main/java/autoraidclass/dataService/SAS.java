// Replacement of the RAID agent client library, written for this project.
package autoraidclass.dataService;

import autoraidclass.data.EIObject;
import java.util.Map;

/** A snapshot space / pool. */
public class SAS extends EIObject {
	public SAS(Map<String, String> v) {
		super(v, "uid:SASUid:0:8", "size:PoolSize:8:8", "available:PoolAvailableSize:16:8", "online:Online:24:1");
	}

	public long getSASUid() {
		return num("uid");
	}

	public String getName() {
		return str("name");
	}

	public String getComment() {
		return str("comment");
	}

	public String getVirtualAttribute() {
		return str("attribute");
	}

	public long getPoolSize() {
		return num("size");
	}

	public long getPoolAvailableSize() {
		return num("available");
	}

	public boolean isOnline() {
		return num("online") != 0;
	}
}

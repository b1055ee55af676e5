// Replacement of the RAID agent client library, written for this project.
package autoraidclass.dataService;

import autoraidclass.data.EIObject;
import java.util.Map;

/** A backing store of virtual volumes. */
public class BAS extends EIObject {
	public BAS(Map<String, String> v) {
		super(v, "uid:BASUid:0:8", "minsize:MinVirtualVolSize:8:8");
	}

	public long getMinVirtualVolSize() {
		return num("minsize");
	}
}

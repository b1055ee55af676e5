// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A host WWN ("wwn" line): host id, name and the 8-byte port name (wwn=0x...). */
public class wwnObject extends EIObject {
	public wwnObject(Map<String, String> v) {
		super(v, "wwn:WWN:0:8");
	}

	public String getHostId() {
		return str("host");
	}

	public String getName() {
		return str("name");
	}
}

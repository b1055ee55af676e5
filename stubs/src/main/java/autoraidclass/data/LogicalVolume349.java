// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A logical volume as reported by firmware 349 and later. */
public class LogicalVolume349 extends LogicalVolume {
	public LogicalVolume349(Map<String, String> v) {
		super(v);
	}
}

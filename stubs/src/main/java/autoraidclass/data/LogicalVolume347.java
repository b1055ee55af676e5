// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A logical volume as reported by firmware before 349. */
public class LogicalVolume347 extends LogicalVolume {
	public LogicalVolume347(Map<String, String> v) {
		super(v);
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A logical drive as reported by firmware before 347. */
public class LogicalDrive342 extends LogicalDrive {
	public LogicalDrive342(Map<String, String> v) {
		super(v);
	}
}

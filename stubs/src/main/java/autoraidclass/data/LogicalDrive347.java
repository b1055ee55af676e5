// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** A logical drive as reported by firmware 347 and later. */
public class LogicalDrive347 extends LogicalDrive {
	public LogicalDrive347(Map<String, String> v) {
		super(v);
	}
}

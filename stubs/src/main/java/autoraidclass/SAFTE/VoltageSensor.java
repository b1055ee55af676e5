// Replacement of the RAID agent client library, written for this project.
package autoraidclass.SAFTE;

import java.util.Map;

/** A voltage sensor of a unit. */
public class VoltageSensor extends SAFTEDevice {
	public VoltageSensor(Map<String, String> v, int typeCode) {
		super(v, typeCode);
	}
}

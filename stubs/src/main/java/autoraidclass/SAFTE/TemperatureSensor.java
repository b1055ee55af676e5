// Replacement of the RAID agent client library, written for this project.
package autoraidclass.SAFTE;

import java.util.Map;

/** A temperature sensor of a unit. */
public class TemperatureSensor extends SAFTEDevice {
	public TemperatureSensor(Map<String, String> v, int typeCode) {
		super(v, typeCode);
	}
}

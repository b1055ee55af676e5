// Replacement of the RAID agent client library, written for this project.
package autoraidclass.SAFTE;

import java.util.Map;

/** A battery backup unit of a unit. */
public class Battery extends SAFTEDevice {
	public Battery(Map<String, String> v, int typeCode) {
		super(v, typeCode);
	}
}

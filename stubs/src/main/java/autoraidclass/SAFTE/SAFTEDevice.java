// Replacement of the RAID agent client library, written for this project.
package autoraidclass.SAFTE;

import autoraidclass.data.EIObject;
import java.util.Map;

/**
 * An element of a unit: fan (type 1), power supply (2), temperature sensor (3), voltage sensor (5),
 * battery (11) or any other code. status 0 is good; primary=1 marks the primary controller's.
 */
public class SAFTEDevice extends EIObject {
	public static final String[] LAYOUT = { "-:TypeCode:0:1", "id:Index:1:1", "status:Status:2:1", "primary:Primary:3:1",
			"value:Value:4:4", "low:LowLimit:8:4", "high:HighLimit:12:4", "name:Name:16:16:s" };

	public int typeCode, status;

	public boolean isPrimary;

	public byte[] rawData;

	/** unit id, type and index: finds this element again in newer data */
	public String key;

	public SAFTEDevice(Map<String, String> v, int typeCode) {
		this.typeCode = typeCode;
		layout = LAYOUT;
		set(v);
	}

	public void set(Map<String, String> v) {
		super.set(v);
		source[0] = (byte) typeCode;
		status = (int) num("status");
		isPrimary = num("primary") != 0;
		rawData = source;
	}

	public boolean isFail() {
		return status != 0;
	}

	/** inside low..high; a limit the line leaves out does not bound */
	public boolean isWithinSafeRange() {
		long v = num("value");
		return status == 0 && (!values.containsKey("low") || v >= num("low"))
				&& (!values.containsKey("high") || v <= num("high"));
	}
}

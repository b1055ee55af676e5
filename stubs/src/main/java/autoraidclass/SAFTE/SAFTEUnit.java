// Replacement of the RAID agent client library, written for this project.
package autoraidclass.SAFTE;

import autoraidclass.data.EIObject;
import java.util.Map;

/**
 * An enclosure-services unit ("unit" line): type 2 the controller's own, 3 and 4 enclosures;
 * raid=1 marks the unit holding the RAID controller. Its fans, sensors, power supplies and
 * batteries are the lines that follow it.
 */
public class SAFTEUnit extends EIObject {
	public static final String[] LAYOUT = { "id:UnitID:0:2", "type:TypeCode:2:1", "i2c:I2CIndex:3:1",
			"ses:SESIndex:4:1", "raid:RaidUnit:5:1", "-:Reserved:6:2", "sn:SerialNumber:8:16:s", "lunid:LogicalUnitID:24:32:s",
			"vendor:Vendor:56:16:s" };

	public int typeCode, I2CIndex, SESIndex, descriptor;

	public String SN, logicalUnitIDString;

	public byte[] rawData;

	public SAFTEUnit(Map<String, String> v) {
		super(v, LAYOUT);
	}

	public void set(Map<String, String> v) {
		super.set(v);
		typeCode = (int) num("type");
		I2CIndex = (int) num("i2c");
		SESIndex = (int) num("ses");
		descriptor = (int) num("id");
		SN = str("sn");
		logicalUnitIDString = str("lunid");
		rawData = source;
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/** Page 1,8: the controller's identity (uid, serial, model and controller name, append file id). */
public class PAGE18 extends Page {
	public static final String[] LAYOUT = { "uid:UID:0:4", "serial:SerialNumber:4:4", "model:ModelName:8:32:s",
			"name:ControllerName:40:32:s", "-:BinaryAppendFileIDStartingOffset:72:2",
			"-:BinaryAppendFileIDLength:74:2", "-:Reserved:76:4" };

	public PAGE18(Map<String, String> v) {
		super(v, LAYOUT);
	}

	public void set(Map<String, String> v) {
		super.set(v);
		append(str("appendfile").getBytes(), 72, 74);
	}

	public String getModelName() {
		return str("model");
	}

	public String getControllerName() {
		return str("name");
	}

	public int getUID() {
		return getIntValue("UID");
	}
}

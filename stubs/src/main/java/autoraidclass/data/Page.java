// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.Map;

/**
 * A configuration page of a controller, encoded from the fields of its device line: 0,0 identity,
 * 5,1 peripheral device (redundant) status, 5,2 redundant configuration, 1,10 resource assignment.
 */
public class Page extends EIObject {
	public static final String[] P00 = { "id:DeviceID:0:4", "uid:UID:4:4", "serial:SerialNumber:8:4",
			"fw:FirmwareVersion:12:2", "slot:ControllerSlot:14:1" };
	public static final String[] P51 = { "redundantstatus:RedundantStatus:0:1", "slot:ControllerSlot:1:1",
			"single:OperateInSingle:2:1", "-:Reserved:3:1" };
	public static final String[] P52 = { "redundant:RedundantControllerConfiguration:0:1",
			"rolebased:AssignByControllerRole:1:1", "-:Reserved:2:2" };
	public static final String[] P110 = { "slotbased:SlotBasedResourceAssignment:0:1", "-:Reserved:1:3" };

	public Page(Map<String, String> v, String... layout) {
		super(v, layout);
	}

	public int getRedundantStatus() {
		return getIntValue("RedundantStatus");
	}

	public int getControllerSlot() {
		return getIntValue("ControllerSlot");
	}

	public boolean isAssignByCtlrRole() {
		return getIntValue("AssignByControllerRole") != 0;
	}

	public boolean isSupportSlotBasesResourceAssignment() {
		return getIntValue("SlotBasedResourceAssignment") != 0;
	}
}

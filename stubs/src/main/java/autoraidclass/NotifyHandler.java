// Replacement of the RAID agent client library, written for this project.
package autoraidclass;

/** Receives the device's state notices: 0x72 with type 6 is the agent connection lost. */
public interface NotifyHandler {
	void notifyCall(int controllerId, int errType, int deviceUid, int ex_info);

	void notifyCall(int controllerId, int errType, int deviceUid, int ex_info0, int ex_info1, long fw_version,
			int ex_info3, int ex_info4);
}

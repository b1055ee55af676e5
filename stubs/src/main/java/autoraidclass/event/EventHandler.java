// Replacement of the RAID agent client library, written for this project.
package autoraidclass.event;

import autoraidclass.Device;

/**
 * Reads event records back. The stand-in agent's records carry their own text, so there is no
 * message table to load for a device.
 */
public class EventHandler {
	Device device;

	public EventHandler(Device device) {
		this.device = device;
	}

	/** takes the device whose records are read next (null: any) */
	public void init(Device device) {
		this.device = device;
	}
}

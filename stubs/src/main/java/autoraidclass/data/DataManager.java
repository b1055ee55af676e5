// Replacement of the RAID agent client library, written for this project.
package autoraidclass.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The objects of one device by kind: lists (channels 10, disks 11, ...) and single pages. */
public class DataManager {
	public static final int CHANNEL = 10, DISK = 11, LOGICAL_DRIVE = 12, LOGICAL_VOLUME = 13, HOST_LUN_MAP = 14,
			LUN_FILTER = 15, WWN = 16;

	final Map<Integer, ArrayList> lists = new HashMap<Integer, ArrayList>();

	final Map<Integer, EIObject> objects = new HashMap<Integer, EIObject>();

	/** a copy of the list of that kind, empty when the device has none */
	public synchronized ArrayList getEIObjects(int kind) {
		ArrayList l = lists.get(kind);
		return l == null ? new ArrayList() : new ArrayList(l);
	}

	public synchronized EIObject getEIObject(int id) {
		return objects.get(id);
	}

	final Map<Integer, Map> maps = new HashMap<Integer, Map>();

	/** named values of a kind (24: data service support levels), empty when the device has none */
	public synchronized Map getEIObjectsInMap(int kind) {
		Map m = maps.get(kind);
		return m == null ? new HashMap() : new HashMap(m);
	}

	public synchronized void put(int kind, Map values) {
		maps.put(kind, values);
	}

	public synchronized void put(int kind, ArrayList list) {
		lists.put(kind, list);
	}

	public synchronized void put(int id, EIObject o) {
		objects.put(id, o);
	}
}

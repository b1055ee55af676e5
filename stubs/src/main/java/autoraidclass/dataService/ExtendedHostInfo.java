// Replacement of the RAID agent client library, written for this project.
package autoraidclass.dataService;

import autoraidclass.data.EIObject;
import java.util.Map;

/** Host information of a media extent. */
public class ExtendedHostInfo extends EIObject {
	MediaExtentId mediaExtentId;

	public ExtendedHostInfo(Map<String, String> v) {
		super(v, "host:HostID:0:16:s", "name:HostName:16:32:s");
		mediaExtentId = new MediaExtentId(v);
	}

	public MediaExtentId getMediaExtentId() {
		return mediaExtentId;
	}
}

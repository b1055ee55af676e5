// Replacement of the RAID agent client library, written for this project.
package autoraidclass.dataService;

import autoraidclass.data.EIObject;
import java.util.Map;

/** The id of a media extent. */
public class MediaExtentId extends EIObject {
	public MediaExtentId(Map<String, String> v) {
		super(v, "extent:MediaExtentID:0:8");
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass.event;

/** When an event happened (local time) and its severity: 1 notification, 2 warning, 3 alert. */
public class EventTime {
	public int year, month, day, hour, minute, second, severity;
}

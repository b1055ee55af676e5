package com.quadefen.Jnpc.Event;

/**
 * One controller event as the notification services send it; kept in EventBase.evtObjs.
 */
public class EventObj {
	/**
	 * 0 is the starting value, outside the listed levels 1 to 3.
	 */
	public int severity = 0;			// 1 Notification, 2 Warning, 3 Alert
	public String severityStr = "";
	public String time = "";			// "yyyy/MM/dd HH:mm:ss"
	public String orgEvtString = "";	// the controller's own event text
	public String evtString = "";		// the text with its "[severity]" prefix
	public String fullEvtString = "";	// time, IP, name, ID and evtString in one line
}

/*
 * Plain data holder with public fields, defaulting to zero or null.
 */
package com.quadefen.Jnpc.Event;

import java.util.ArrayList;

public class EventBase {
	public int uid = 0;
	public String ctlName = null;
	public String model = null;
	public String ip = null;
	public int sn = 0;
	public String serviceId = "";
	/**
	 * Raw list, so elements come back as Object.
	 */
	public ArrayList evtObjs = new ArrayList();
}

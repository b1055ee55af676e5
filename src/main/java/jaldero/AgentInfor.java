/*
 * Holds one agent's address, port and SSL flag, plus a list of DeviceInfor entries that addDevice
 * and removeDevice change.
 */
package jaldero;

import java.util.ArrayList;

public class AgentInfor 
{
	public String ip ;
	public int port;
	public boolean useSSL;
	ArrayList devices = new ArrayList();
	
	public AgentInfor(String ip, int port, boolean useSSL) 
	{
		this.ip = ip;
		this.port = port;
		this.useSSL = useSSL;
	}
	
	public void addDevice( DeviceInfor dev)
	{
		devices.add(dev);
	}
	
	public void removeDevice( DeviceInfor dev)
	{
		devices.remove(dev);
	}
}

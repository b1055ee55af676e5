package jaldero;

/**
 * One logged device: the agent address folder and the device uid of proxy/log/<ip>/<uid>.log.
 */
public class LogName
{
	public String ip;
	/**
	 * uid 7 names the file 7.log inside the folder named by ip.
	 */
	public int uid;

	public LogName(String ip, int uid)
	{
		this.ip = ip;
		this.uid = uid;
	}
}

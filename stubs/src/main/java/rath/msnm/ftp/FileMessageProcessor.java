// Stand-in of the MSN library's file-transfer handler: the stand-in network sends no files, so only the setting is kept.
package rath.msnm.ftp;

public class FileMessageProcessor
{
	static boolean s_autoReceive = false;

	public static void setAutoReceive(boolean autoReceive)
	{
		s_autoReceive = autoReceive;
	}
}

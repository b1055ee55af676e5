// Stand-in of the ICQ messaging plugin's error type.
package org.selvarix;

public class MessagingNetworkException extends Exception
{
	public MessagingNetworkException(String msg)
	{
		super(msg);
	}
}

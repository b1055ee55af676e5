// Stand-in of the ICQ messaging plugin's listener interface (the network itself is not here).
package org.selvarix;

public interface MessagingNetworkListener
{
	void messageReceived(byte pluginId, String from, String to, String message);
	void contactsReceived(byte pluginId, String from, String to, String[] loginIds, String[] nicknames);
	void statusChanged(byte pluginId, String to, String from, int status, int reasonCode, String reasonMsg);
}

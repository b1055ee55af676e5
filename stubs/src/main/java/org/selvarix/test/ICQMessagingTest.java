// Stand-in of the ICQ messaging plugin's settings: the plugin class (-Dicq.impl) and contact list (-Dicq.contacts).
package org.selvarix.test;

public class ICQMessagingTest
{
	public String REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME = System.getProperty("icq.impl", "org.selvarix.MessagingNetwork");
	public String REQPARAM_CONTACT_LIST_LOGIN_IDS = System.getProperty("icq.contacts", "");
}

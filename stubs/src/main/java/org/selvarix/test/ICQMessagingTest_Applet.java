// Stand-in of the ICQ messaging plugin's test applet; only its name is used (logger category).
package org.selvarix.test;

public class ICQMessagingTest_Applet
{
}

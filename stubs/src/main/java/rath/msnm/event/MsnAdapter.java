// Stand-in of the MSN library's listener adapter: the callbacks the stand-in messenger makes, each doing nothing here.
package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

public class MsnAdapter
{
	public void loginComplete(MsnFriend own) {}
	public void loginError(String errorCode) {}
	public void logoutNotify() {}
	public void switchboardSessionStarted(SwitchboardSession session) {}
	public void whoJoinSession(SwitchboardSession session, MsnFriend friend) {}
	public void switchboardSessionAbandon(SwitchboardSession session, String reason) {}
	public void switchboardSessionEnded(SwitchboardSession session) {}
}

package Redundancy;

import java.net.Socket;

/**
 * The callbacks of a Redundancy link (master and backup unit) to its owner.
 */
public interface RedundantListener
{
	/**
	 * Called from Redundancy's own socket threads; Redundancy ignores every return value.
	 */
	int serverConnected(String ip, Socket socket);
	int serverOnlined();
	int systemChange2BackupUnit();
	int newConnectionAccepted(Socket client);
	int prepareSendReleaseRequest(Socket client);
	int serverRecv(Socket client, byte[] buf, int recvSize);
	int clientRecv(Socket socket, byte[] buf, int size);
}

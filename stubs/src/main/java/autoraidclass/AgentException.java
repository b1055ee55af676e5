// Replacement of the RAID agent client library, written for this project.
package autoraidclass;

/** The agent refused a request or cannot be reached. */
public class AgentException extends Exception {
	public AgentException(String message) {
		super(message);
	}
}

// Replacement of the RAID agent client library, written for this project.
package autoraidclass;

/** Data the agent sent cannot be read or is missing. */
public class EIException extends Exception {
	public EIException(String message) {
		super(message);
	}
}

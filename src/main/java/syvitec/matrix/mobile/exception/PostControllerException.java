package syvitec.matrix.mobile.exception;

/**
 * a request that the servlet answers with this exception's message.
 */
public class PostControllerException extends Exception {
	private static final long serialVersionUID = 1L;

	public PostControllerException(String tag, String message) {
		// Only the message is kept; Utility.getErrorMessage returns it unchanged.
		super(message);
	}
}

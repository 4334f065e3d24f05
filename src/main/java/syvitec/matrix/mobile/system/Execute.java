package syvitec.matrix.mobile.system;

import java.io.IOException;

/**
 * runs an operating system command.
 */
public class Execute {

	/**
	 * @param cmd the command line, split at spaces
	 * @return [0] exit value, [1] standard output
	 */
	public String[] execArray(String cmd) throws IOException, InterruptedException {
		// Splitting at single spaces means no argument can hold a space.
		Process process = new ProcessBuilder(cmd.split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		process.getOutputStream().close();
		// Stdout is read to its end before waitFor, so a command that fills the pipe cannot stall.
		String out = new String(process.getInputStream().readAllBytes());
		return new String[] { String.valueOf(process.waitFor()), out };
	}
}

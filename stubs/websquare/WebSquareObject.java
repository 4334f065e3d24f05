/*
 * Stand-in for the WebSquare engine's websquare.WebSquareObject, which is not part of this project:
 * it answers only the engine version that WebSquareResourceInfo(V2) looks up.
 */
package websquare;

public class WebSquareObject {

	public static String getEngineVersion() {
		return "5.0_stand-in";
	}
}

/*
 * A checked exception for bad geometry input, such as a matrix of the wrong shape.
 */
package tellevia.geometry;

public class GeometryException extends Exception {
	private static final long serialVersionUID = 0L;

	public GeometryException(String message) {
		super(message);
	}
}

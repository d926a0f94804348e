/*
 * A checked exception for a coordinate transformation that cannot be carried out.
 */
package tellevia.geometry;

public class TransformationException extends Exception {
	private static final long serialVersionUID = 0L;

	public TransformationException(String message) {
		super(message);
	}
}

/*
 * Holds a point of two or three coordinates; the two-argument constructor leaves z at 0.0 with
 * dimension 2, and transform hands the point to the given transformation.
 */
package tellevia.geometry;

/**
 * A 2- or 3-dimensional point.
 */
public class DrmPoint extends DrmGeometry {
	private int dimension;
	private double x;
	private double y;
	private double z;

	public DrmPoint(double x, double y) {
		this.dimension = 2;
		this.x = x;
		this.y = y;
	}

	public DrmPoint(double x, double y, double z) {
		this(x, y);
		// Set after this(x, y), which has just made it 2.
		this.dimension = 3;
		this.z = z;
	}

	public int getDimension() {
		return dimension;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	@Override public DrmPoint transform(CoordinateSystemTransformation transformation)
			throws TransformationException {
		return transformation.transform(this);
	}
}

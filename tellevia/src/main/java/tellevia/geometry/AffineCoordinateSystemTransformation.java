/*
 * Applies an affine map stored as a matrix in homogeneous form: each row yields one target
 * coordinate, and each row has one more column than there are rows, that last column adding a
 * fixed offset. Points are padded into homogeneous vectors, multiplied by the matrix and tagged
 * with the target system's SRS name. Euler angles are turned into a rotation matrix, combined with
 * the affine matrix and read back as roll, pitch and yaw. Global implementation switches decide
 * whether source and target dimensions may differ.
 */
package tellevia.geometry;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.util.LogWriter;

public class AffineCoordinateSystemTransformation extends CoordinateSystemTransformation {
	private double[][] matrix;

	public AffineCoordinateSystemTransformation(String identifier,
			CoordinateSystem sourceCS,
			CoordinateSystem targetCS,
			long sourceDimension,
			long targetDimension,
			double[][] matrix,
			String transErrorDescription) {
		super(identifier, sourceCS, targetCS, sourceDimension, targetDimension,
				transErrorDescription);
		// Shallow copy: the rows are shared with the given matrix.
		this.matrix = matrix.clone();
	}

	/**
	 * @return a matrix of this instance
	 */
	public double[][] getMatrix() {
		// The stored array itself is returned, so changes made through it affect later encode and
		// transform calls.
		return matrix;
	}

	@Override public String getTransformName() {
		return "AffineTransformation";
	}

	@Override public String encode() {
		// Flattens the matrix row by row into one space-separated list with nothing marking row
		// ends; for [[1,0,5],[0,1,7]] the result is "1.0 0.0 5.0 0.0 1.0 7.0".
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < matrix.length; ++i) {
			for (int j = 0; j < matrix[i].length; ++j) {
				if (!(i == 0 && j == 0)) {
					buf.append(" ");
				}
				buf.append(matrix[i][j]);
			}
		}
		return buf.toString();
	}

	/**
	 * Transforms a point from the source coordinate system to this coordinate
	 * system.
	 *
	 * @param point a point expressed with the source coordinate system of this
	 *     transformation.
	 * @return a point expressed with the target coordinate system of this
	 *     transformation.
	 */
	@Override public DrmPoint transform(DrmPoint point)
			throws TransformationException {
		int dim = point.getDimension();
		LogWriter.qwrite("DEBUG", "conv to lower = ", ImplementationSwitches.instance().getAllowConversionToLowerDimension());
		LogWriter.qwrite("DEBUG", "conv to upper = ", ImplementationSwitches.instance().getAllowConversionToUpperDimension());
		LogWriter.qwrite("DEBUG", "dim = ", dim);
		LogWriter.qwrite("DEBUG", "matrix.length = ", matrix.length);
		// A point with more coordinates than matrix rows passes only when lowering is allowed, and
		// one with fewer only when raising is allowed; equal counts always pass this check.
		if ((!ImplementationSwitches.instance().getAllowConversionToLowerDimension() && dim > matrix.length)
				|| (!ImplementationSwitches.instance().getAllowConversionToUpperDimension() && dim < matrix.length)) {
			throw new TransformationException("dimension mismatch");
		}

		// Only 2- and 3-dimensional points are supported.
		if (dim > 3) { throw new TransformationException("source dimension too high"); }
		if (matrix.length > 3) { throw new TransformationException("target dimension too high"); }
		// The vector holds x and y, then z only when the matrix has three rows, and finally 1, so
		// the matrix's last column acts as a translation; a 3D point under a two-row matrix loses
		// its z here.
		double[] org = new double[matrix.length + 1];
		org[0] = point.getX();
		org[1] = point.getY();
		if (matrix.length >= 3) {
			if (dim >= 3) {
				org[2] = point.getZ();
			} else {
				// A 2D point lifted into three dimensions is placed at z = 0 before the matrix is
				// applied.
				org[2] = 0.0;
			}
			org[3] = 1.0;
		} else {
			org[2] = 1.0;
		}
		double[] val = new double[matrix.length];
		// Each target coordinate is one row times the homogeneous vector; for matrix
		// [[1,0,5],[0,1,7]] and point (2,3), org is [2,3,1] and val becomes [7,10].
		for (int axis = 0; axis < matrix.length; ++axis) {
			val[axis] = 0.0;
			for (int i = 0; i < matrix.length + 1; ++i) {
				val[axis] += matrix[axis][i] * org[i];
				LogWriter.qwrite("DEBUG", "ret[", axis, "] += ", matrix[axis][i], " * ", org[i]);
			}
		}
		DrmPoint ret;
		if (matrix.length >= 3) {
			ret = new DrmPoint(val[0], val[1], val[2]);
		} else {
			ret = new DrmPoint(val[0], val[1]);
		}
		// The result takes its SRS name from the target system, so callers comparing SRS names see
		// the point as already converted.
		ret.setSrsName(getTargetCS().getSrsName());
		return ret;
	}

	@Override public EulerAngles transform(EulerAngles angles)
			throws TransformationException {
		LogWriter.qwrite("DEBUG", "transform EulerAngles");
		LogWriter.qwrite("DEBUG", "matrix.length = ", matrix.length);
		// Angles can only be combined with a three-row matrix, whatever the switches allow for
		// points.
		if (matrix.length != 3) { throw new TransformationException("dimension mismatch"); }
		try {
			// Affine Transform
			ThreeDementionalTransformMatrix transMatrix = new ThreeDementionalTransformMatrix(matrix);
			LogWriter.qwrite("DEBUG", transMatrix);
			LogWriter.qwrite("DEBUG", "roll(trans) = " + transMatrix.getRoll());
			LogWriter.qwrite("DEBUG", "pitch(trans) = " + transMatrix.getPitch());
			LogWriter.qwrite("DEBUG", "yaw(trans) = " + transMatrix.getYaw());

			// Euler angle
			ThreeDementionalTransformMatrix rotateMatrix = new ThreeDementionalTransformMatrix(angles);
			LogWriter.qwrite("DEBUG", "roll(angles) = " + angles.getAlpha());
			LogWriter.qwrite("DEBUG", "pitch(angles) = " + angles.getBeta());
			LogWriter.qwrite("DEBUG", "yaw(angles) = " + angles.getGamma());
			LogWriter.qwrite("DEBUG");
			LogWriter.qwrite("DEBUG", rotateMatrix);
			LogWriter.qwrite("DEBUG", "roll(matrix) = " + rotateMatrix.getRoll());
			LogWriter.qwrite("DEBUG", "pitch(matrix) = " + rotateMatrix.getPitch());
			LogWriter.qwrite("DEBUG", "yaw(matrix) = " + rotateMatrix.getYaw());

			// Apply Euler angle to Affine Transform
			ThreeDementionalTransformMatrix unifiedMatrix = transMatrix.multiply(rotateMatrix);
			LogWriter.qwrite("DEBUG");
			LogWriter.qwrite("DEBUG", unifiedMatrix);
			LogWriter.qwrite("DEBUG", "roll(result) = " + unifiedMatrix.getRoll());
			LogWriter.qwrite("DEBUG", "pitch(result) = " + unifiedMatrix.getPitch());
			LogWriter.qwrite("DEBUG", "yaw(result) = " + unifiedMatrix.getYaw());
			return new EulerAngles(getTargetCS().getSrsName(),
			    unifiedMatrix.getRoll(), unifiedMatrix.getPitch(), unifiedMatrix.getYaw());
		} catch (GeometryException e) {
			// Only the message of the geometry error is carried over into the transformation
			// error.
			throw new TransformationException(e.getMessage());
		}
	}
}

package tellevia.geometry;

import java.util.Arrays;

/**
 * A 3 x 4 affine matrix: a 3 x 3 rotation part and a translation column.
 */
public class ThreeDementionalTransformMatrix {
	private double[][] m = new double[3][];

	public ThreeDementionalTransformMatrix(double[][] matrix) throws GeometryException {
		if (matrix.length != 3) { throw new GeometryException("not a 3 x 4 matrix"); }
		for (int i = 0; i < 3; ++i) {
			if (matrix[i].length != 4) { throw new GeometryException("not a 3 x 4 matrix"); }
			// Rows are cloned, so later edits to the given matrix leave this one unchanged.
			m[i] = matrix[i].clone();
		}
	}

	/**
	 * The rotation Rz(yaw) Ry(pitch) Rx(roll) of the angles, with no translation.
	 */
	public ThreeDementionalTransformMatrix(EulerAngles angles) {
		double ca = Math.cos(angles.getAlpha()), sa = Math.sin(angles.getAlpha());
		double cb = Math.cos(angles.getBeta()), sb = Math.sin(angles.getBeta());
		double cg = Math.cos(angles.getGamma()), sg = Math.sin(angles.getGamma());
		// All angles 0 give the identity rotation, rows (1 0 0 0), (0 1 0 0), (0 0 1 0).
		m[0] = new double[] {cg * cb, cg * sb * sa - sg * ca, cg * sb * ca + sg * sa, 0.0};
		m[1] = new double[] {sg * cb, sg * sb * sa + cg * ca, sg * sb * ca - cg * sa, 0.0};
		m[2] = new double[] {-sb, cb * sa, cb * ca, 0.0};
	}

	/**
	 * @return this times other, each taken as a 4 x 4 matrix whose last row is (0 0 0 1).
	 */
	public ThreeDementionalTransformMatrix multiply(ThreeDementionalTransformMatrix other)
			throws GeometryException {
		double[][] r = new double[3][4];
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 4; ++j) {
				// The implied row (0 0 0 1) of other adds this matrix's own translation to column
				// 3 only.
				r[i][j] = (j == 3) ? m[i][3] : 0.0;
				for (int k = 0; k < 3; ++k) {
					r[i][j] += m[i][k] * other.m[k][j];
				}
			}
		}
		return new ThreeDementionalTransformMatrix(r);
	}

	/**
	 * Roll, pitch and yaw read only the 3 x 3 part, so translation never affects them.
	 */
	public double getRoll() {
		return Math.atan2(m[2][1], m[2][2]);
	}

	/**
	 * @return the pitch, within -pi/2 to pi/2.
	 */
	public double getPitch() {
		return Math.atan2(-m[2][0], Math.hypot(m[2][1], m[2][2]));
	}

	public double getYaw() {
		return Math.atan2(m[1][0], m[0][0]);
	}

	@Override public String toString() {
		StringBuilder buf = new StringBuilder();
		for (double[] row : m) {
			buf.append(Arrays.toString(row)).append("\n");
		}
		return buf.toString();
	}
}

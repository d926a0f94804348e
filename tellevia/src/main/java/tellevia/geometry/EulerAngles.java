package tellevia.geometry;

/**
 * An orientation in radians: alpha is the roll about x, beta the pitch about y and gamma the
 * yaw about z.
 */
public class EulerAngles {
	private String srsName;
	private double alpha;
	private double beta;
	private double gamma;

	/**
	 * Angles are stored as given, not normalized; the SRS name picks the route
	 * TransformationContext takes.
	 */
	public EulerAngles(String srsName, double alpha, double beta, double gamma) {
		this.srsName = srsName;
		this.alpha = alpha;
		this.beta = beta;
		this.gamma = gamma;
	}

	public String getSrsName() {
		return srsName;
	}

	public double getAlpha() {
		return alpha;
	}

	public double getBeta() {
		return beta;
	}

	public double getGamma() {
		return gamma;
	}
}

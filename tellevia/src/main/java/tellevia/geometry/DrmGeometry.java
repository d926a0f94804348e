package tellevia.geometry;

/**
 * Base class of geometries, expressed in the coordinate system that their SRS name names.
 */
public abstract class DrmGeometry {
	private String srsName;

	public String getSrsName() {
		return srsName;
	}

	/**
	 * TransformationContext returns the geometry unchanged when this equals its target's SRS name.
	 */
	public void setSrsName(String srsName) {
		this.srsName = srsName;
	}

	/**
	 * @return this geometry, transformed by one transformation.
	 */
	public abstract DrmGeometry transform(CoordinateSystemTransformation transformation)
			throws TransformationException;
}

package tellevia.geometry;

/**
 * Base class of transformations between coordinate systems.
 */
public abstract class CoordinateSystemTransformation {
	/**
	 * These fields are set only by the constructor and have no setters. The getters are final, so
	 * subclasses cannot change what they report.
	 */
	private String identifier;
	private CoordinateSystem sourceCS;
	private CoordinateSystem targetCS;
	/**
	 * The dimensions are stored as given. The affine subclass decides dimensions from its matrix
	 * size instead.
	 */
	private long sourceDimension;
	private long targetDimension;
	private String transErrorDescription;

	/**
	 * Constructs a base instance.
	 *
	 * @param identifier Value of identifier property.
	 * @param sourceCS Value of sourceCRS property.
	 * @param targetCS Value of targetCRS property.
	 * @param sourceDimension Value of sourceDimension property.
	 * @param targetDimension Value of targetDimension property.
	 * @param transErrorDescription Value of transErrorDescription property.
	 */
	public CoordinateSystemTransformation(
			String identifier,
			CoordinateSystem sourceCS,
			CoordinateSystem targetCS,
			long sourceDimension,
			long targetDimension,
			String transErrorDescription) {
		// No argument is checked, so null systems or descriptions are kept as passed.
		this.identifier = identifier;
		this.sourceCS = sourceCS;
		this.targetCS = targetCS;
		this.sourceDimension = sourceDimension;
		this.targetDimension = targetDimension;
		this.transErrorDescription = transErrorDescription;
	}

	/**
	 * Gets value of identifier property.
	 *
	 * @return Value of identifier property.
	 */
	public final String getIdentifier() {
		return identifier;
	}

	/**
	 * Gets value of sourceCRS property.
	 *
	 * @return Value of sourceCRS property.
	 */
	public final CoordinateSystem getSourceCS() {
		return sourceCS;
	}

	/**
	 * Gets value of targetCRS property.
	 *
	 * @return Value of targetCRS property.
	 */
	public final CoordinateSystem getTargetCS() {
		// Subclasses stamp this system's SRS name on every transformed result, so a null target
		// fails when a result is built.
		return targetCS;
	}

	/**
	 * Gets value of sourceDimension property.
	 *
	 * @return Value of sourceDimension property.
	 */
	public final long getSourceDimension() {
		return sourceDimension;
	}

	/**
	 * Gets value of targetDimension property.
	 *
	 * @return Value of targetDimension property.
	 */
	public final long getTargetDimension() {
		return targetDimension;
	}

	/**
	 * Gets value of transErrorDescription property.
	 *
	 * @return Value of transErrorDescription property.
	 */
	public final String getTransformErrorDescription() {
		return transErrorDescription;
	}

	/**
	 * Name of this coordinate transformation.
	 * This is made by concrete subclasses.
	 *
	 * @return Name of this coordinate transformation.
	 */
	public abstract String getTransformName();

	/**
	 * Encodes this coordinate transformation to a string.
	 *
	 * @return an encoded string.
	 */
	public abstract String encode();

	/**
	 * Transforms a point from the source coordinate system to this coordinate
	 * system.
	 *
	 * @param point a point expressed with the source coordinate system of this
	 *     transformation.
	 * @return a point expressed with the target coordinate system of this
	 *     transformation.
	 */
	public abstract DrmPoint transform(DrmPoint point)
			throws TransformationException;
	
	/**
	 * angle transform
	 *
	 */
	public abstract EulerAngles transform(EulerAngles angles)
			throws TransformationException;
}

package tellevia.geometry;

import tellevia.util.EqualChecker;
import tellevia.util.LogWriter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class resolves coordinate system conflict
 * by transforming coordinates to a targetSRS.
 */
public class TransformationContext {
	/**
	 * Neither transform method reads this type, so it only matters to code that asks for it.
	 */
	private TransformationType transformationType;
	private CoordinateSystem targetCoord;
	public enum TransformationType {
		NoConv, Conv, Selective
	};
	/**
	 * This must be set before any transform that needs a route, because search dereferences it.
	 */
	private CoordinateSystemTransformationDictionary coordTransDictionary = null;

	/**
	 * Constructor of the default TransformationContext.
	 * the transformationType is "Convert", and the targetCoord is null.
	 */
	public TransformationContext() {
		transformationType = TransformationType.Conv;
		targetCoord = null;
	}
	
	/**
	 * Constructor
	 */
	public TransformationContext(TransformationType transformationType, CoordinateSystem targetCoord) {
		this.transformationType = transformationType;
		this.targetCoord = targetCoord;
	}

	public TransformationType getTransformationType() {
		return transformationType;
	}

	public void setTransformationType(TransformationType type) {
		transformationType = type;
	}

	public CoordinateSystem getTargetCoordinateSystem() {
		return targetCoord;
	}

	public void setCoordTransDictionary(CoordinateSystemTransformationDictionary dictionary) {
		coordTransDictionary = dictionary;
	}

	/**
	 * Transforms a geometry.
	 *
	 * @param geom a geometry to be transformed
	 * @return a geometry which is a result of the geometry transformation.
	 */
	public DrmGeometry transform(DrmGeometry geom) throws TransformationException {
		// The geometry is returned unchanged when its SRS name already matches the target. A null
		// target matches only a geometry with no SRS name.
		if (targetCoord == null) {
			if (geom.getSrsName() == null) { return geom; }
		} else {
			if (EqualChecker.equals(targetCoord.getSrsName(), geom.getSrsName())) { return geom; }
		}
		List<CoordinateSystemTransformation> transPath =
				search(coordTransDictionary, new CoordinateSystem(geom.getSrsName()), targetCoord);
		// A null path means no route. A found path always holds at least one transformation.
		if (transPath == null) { throw new TransformationException("no route to transform"); }
		for (CoordinateSystemTransformation trans : transPath) {
			// Steps run in path order, and each step's output is the next step's input.
			geom = geom.transform(trans);
		}
		return geom;
	}
	
	/**
	 * Transforms an EulerAngle.
	 *
	 * @param angles the EulerAngle to be transformed
	 * @return an EulerAngle which is a result of the EulerAngle transformation.
	 */
	public EulerAngles transform(EulerAngles angles) throws TransformationException {
		if (targetCoord == null) {
			if (angles.getSrsName() == null) { return angles; }
		} else {
			if (EqualChecker.equals(targetCoord.getSrsName(), angles.getSrsName())) { return angles; }
		}
		List<CoordinateSystemTransformation> transPath =
				search(coordTransDictionary, new CoordinateSystem(angles.getSrsName()), targetCoord);
		if (transPath == null) { throw new TransformationException("no route to transform"); }
		for (CoordinateSystemTransformation trans : transPath) {
			angles = trans.transform(angles);
		}
		return angles;
	}
	
	/**
	 * Searches transformation paths from a source to a target.
	 * A transformation path is represented as a list of edges
	 * which are transformations.
	 *
	 * @param dictionary transformation dictionary, assumed to be
	 *     a set of edges.
	 * @param sourceCS a source node.
	 * @param targetCS a target node.
	 */
	public static List<CoordinateSystemTransformation> search(
			CoordinateSystemTransformationDictionary dictionary,
			CoordinateSystem sourceCS,
			CoordinateSystem targetCS) {
		// The source must differ from the target. This is checked only when assertions are
		// enabled, and the transform methods return early in that case.
		assert !sourceCS.equals(targetCS);
		LogWriter.qwrite("DEBUG", "Entering search, [", sourceCS.getSrsName(), "] to [", (targetCS == null) ? null : targetCS.getSrsName(), "]");
		List<CoordinateSystemTransformation> ret = new LinkedList<CoordinateSystemTransformation>();

		// try sourceCS -> targetCS
		CoordinateSystemTransformation trans = dictionary.get(sourceCS, targetCS);
		if (trans != null) {
			LogWriter.qwrite("DEBUG", "route found!!");
			ret.add(trans);
			return ret;
		}
		else {
			// search candidate directions from sourceCS
			Map<CoordinateSystem, CoordinateSystemTransformation> nextCandicates = dictionary.getTransFrom(sourceCS);
			// if there is no path from sourceCS to targetCS
			if (nextCandicates == null) {
				LogWriter.qwrite("DEBUG", "no candidates!!");
				return null;
			}
			// search each candidate 
			for (Map.Entry<CoordinateSystem, CoordinateSystemTransformation> c : nextCandicates.entrySet()) {
				CoordinateSystem nextTarget = c.getKey();
				CoordinateSystemTransformation tr = c.getValue(); 
				// removes used transformation to avoid redundant search
				CoordinateSystemTransformationDictionary dic = dictionary.clone();
				dic.remove(tr);
				List<CoordinateSystemTransformation> path = search(dic, nextTarget, targetCS);
				// if path found
				if (path != null) {
					LogWriter.qwrite("DEBUG", "path found!!");
					// connect path : [sourceCS ---(tr)---> nextTarget] + [nextTarget -> targetCS]
					ret.add(tr);
					ret.addAll(path);
					return ret;
				}
			}
			LogWriter.qwrite("DEBUG", "path not found!!");
			return null;
		}
	}
}

package tellevia.geometry;

import java.util.HashMap;
import java.util.Map;

/**
 * Transformations by their source and target systems: the edges that
 * TransformationContext.search walks.
 */
public class CoordinateSystemTransformationDictionary {
	private Map<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> transFrom =
			new HashMap<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>>();

	public void add(CoordinateSystemTransformation trans) {
		Map<CoordinateSystem, CoordinateSystemTransformation> m = transFrom.get(trans.getSourceCS());
		if (m == null) {
			m = new HashMap<CoordinateSystem, CoordinateSystemTransformation>();
			transFrom.put(trans.getSourceCS(), m);
		}
		// One transformation per source and target pair; a later add for the same pair replaces
		// it.
		m.put(trans.getTargetCS(), trans);
	}

	/**
	 * @return the transformation from source to target, or null.
	 */
	public CoordinateSystemTransformation get(CoordinateSystem sourceCS, CoordinateSystem targetCS) {
		Map<CoordinateSystem, CoordinateSystemTransformation> m = transFrom.get(sourceCS);
		return (m == null) ? null : m.get(targetCS);
	}

	/**
	 * @return the transformations from a system by their targets, or null.
	 */
	public Map<CoordinateSystem, CoordinateSystemTransformation> getTransFrom(CoordinateSystem sourceCS) {
		// The live inner map is returned, so changing it changes this dictionary.
		return transFrom.get(sourceCS);
	}

	public void remove(CoordinateSystemTransformation trans) {
		Map<CoordinateSystem, CoordinateSystemTransformation> m = transFrom.get(trans.getSourceCS());
		if (m != null) {
			// Removes the entry only while it still maps to a value equal to trans.
			m.remove(trans.getTargetCS(), trans);
		}
	}

	/**
	 * @return a copy whose inner maps are copies too.
	 */
	@Override public CoordinateSystemTransformationDictionary clone() {
		CoordinateSystemTransformationDictionary c = new CoordinateSystemTransformationDictionary();
		for (Map.Entry<CoordinateSystem, Map<CoordinateSystem, CoordinateSystemTransformation>> e : transFrom.entrySet()) {
			// Inner maps are copied so search can drop an edge from the copy alone;
			// transformations stay shared.
			c.transFrom.put(e.getKey(), new HashMap<CoordinateSystem, CoordinateSystemTransformation>(e.getValue()));
		}
		return c;
	}
}

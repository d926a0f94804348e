package tellevia.geometry;

import tellevia.util.EqualChecker;

import java.util.Objects;

/**
 * A coordinate system, known by its SRS name. Systems with equal SRS names are equal.
 */
public class CoordinateSystem {
	private String srsName;

	public CoordinateSystem(String srsName) {
		this.srsName = srsName;
	}

	public String getSrsName() {
		return srsName;
	}

	@Override public boolean equals(Object o) {
		return o instanceof CoordinateSystem && EqualChecker.equals(srsName, ((CoordinateSystem)o).srsName);
	}

	/**
	 * Hashes only the SRS name, matching equals, so systems can key the dictionary's maps.
	 */
	@Override public int hashCode() {
		return Objects.hashCode(srsName);
	}
}

/*
 * Tests coordinate transformations. The switches helper reloads the settings with two dimension
 * flags appended and rebuilds ImplementationSwitches, so each test first sets the flags it relies
 * on. The affine helper names a transformation source-target and gives the matrix row count as
 * both dimensions. The tests cover a 2D affine point, rejection of a dimension mismatch and its
 * relief by the flags, a route through a dictionary, and Euler angles under a rotation.
 */
package tellevia.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import tellevia.global_switch.ImplementationSwitches;
import tellevia.util.PropertyReader;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

public class TransformationTest {
	private static final double E = 1e-9;

	/** Sets the dimension switches over the other settings of tellevia.properties. */
	private static void switches(boolean lower, boolean upper) throws Exception {
		// The leading newline keeps the first key off the file's last line if that line has no
		// newline; being read later, these keys replace any earlier values for the same keys.
		String settings = "\ntellevia.switch.allow_conversion_to_lower_dimension=" + lower
				+ "\ntellevia.switch.allow_conversion_to_upper_dimension=" + upper + "\n";
		// A missing tellevia.properties resource gives a null stream, which SequenceInputStream
		// rejects, so the test fails before any transformation runs.
		PropertyReader.initialize(new SequenceInputStream(
				TransformationTest.class.getClassLoader().getResourceAsStream("tellevia.properties"),
				new ByteArrayInputStream(settings.getBytes())));
		ImplementationSwitches.createInstance();
	}

	private static AffineCoordinateSystemTransformation affine(String source, String target, double[][] matrix) {
		// A 2x3 matrix gives dimension 2 both ways, a 3x4 matrix gives 3.
		return new AffineCoordinateSystemTransformation(source + "-" + target, new CoordinateSystem(source),
				new CoordinateSystem(target), matrix.length, matrix.length, matrix, "exact");
	}

	@Test public void affineTransformationOfA2DPoint() throws Exception {
		switches(false, false);
		// x = 1*2 + 0*3 + 5 = 7 and y = 0*2 + 1*3 + 7 = 10; the result takes the target system's
		// name.
		DrmPoint p = affine("a", "b", new double[][] {{1, 0, 5}, {0, 1, 7}}).transform(new DrmPoint(2, 3));
		assertEquals(2, p.getDimension());
		assertEquals(7.0, p.getX(), E);
		assertEquals(10.0, p.getY(), E);
		assertEquals("b", p.getSrsName());
	}

	@Test public void dimensionSwitches() throws Exception {
		AffineCoordinateSystemTransformation twoRows = affine("a", "b", new double[][] {{1, 0, 5}, {0, 1, 7}});
		AffineCoordinateSystemTransformation threeRows =
				affine("a", "b", new double[][] {{1, 0, 0, 5}, {0, 1, 0, 7}, {0, 0, 1, 9}});
		switches(false, false);
		for (CoordinateSystemTransformation t : new CoordinateSystemTransformation[] {twoRows, threeRows}) {
			try {
				// Each transformation gets a point of the other dimension: a 3D point for the
				// two-row matrix, a 2D point for the three-row one.
				t.transform(t == twoRows ? new DrmPoint(2, 3, 4) : new DrmPoint(2, 3));
				fail("dimension mismatch passed");
			} catch (TransformationException e) {
				assertEquals("dimension mismatch", e.getMessage());
			}
		}

		switches(true, true);
		// Allowed to lower, the 3D point (2, 3, 4) loses z and maps as in the 2D case to (7, 10).
		DrmPoint lower = twoRows.transform(new DrmPoint(2, 3, 4));
		assertEquals(2, lower.getDimension());
		assertEquals(7.0, lower.getX(), E);
		assertEquals(10.0, lower.getY(), E);
		// Allowed to raise, (2, 3) gains z = 0, so x = 2 + 5 = 7 and z = 0 + 9 = 9.
		DrmPoint upper = threeRows.transform(new DrmPoint(2, 3));
		assertEquals(3, upper.getDimension());
		assertEquals(7.0, upper.getX(), E);
		assertEquals(9.0, upper.getZ(), E);
	}

	@Test public void contextTransformsAlongARouteOrFails() throws Exception {
		switches(false, false);
		CoordinateSystemTransformationDictionary dictionary = new CoordinateSystemTransformationDictionary();
		dictionary.add(affine("a", "b", new double[][] {{1, 0, 5}, {0, 1, 7}}));
		dictionary.add(affine("b", "a", new double[][] {{1, 0, -5}, {0, 1, -7}}));
		dictionary.add(affine("b", "c", new double[][] {{2, 0, 0}, {0, 2, 0}}));
		TransformationContext context =
				new TransformationContext(TransformationContext.TransformationType.Conv, new CoordinateSystem("c"));
		context.setCoordTransDictionary(dictionary);
		DrmPoint p = new DrmPoint(2, 3);
		p.setSrsName("a");
		// No direct a-to-c entry exists, so the route runs a to b, giving (7, 10), then b to c,
		// doubling to (14, 20).
		DrmPoint q = (DrmPoint) context.transform(p);
		assertEquals(14.0, q.getX(), E);
		assertEquals(20.0, q.getY(), E);
		assertEquals("c", q.getSrsName());

		// The default context has no target system, so nothing has a route to it.
		TransformationContext noTarget = new TransformationContext();
		noTarget.setCoordTransDictionary(dictionary);
		for (TransformationContext c : new TransformationContext[] {context, noTarget}) {
			// Context gets "z", which no transformation in the dictionary starts from; noTarget
			// gets "a", which has entries but no target to reach.
			p.setSrsName(c == context ? "z" : "a");
			try {
				c.transform(p);
				fail("no route passed");
			} catch (TransformationException e) {
				assertEquals("no route to transform", e.getMessage());
			}
		}
	}

	@Test public void eulerAnglesThroughARotation() throws Exception {
		// A quarter turn about z.
		EulerAngles angles = affine("a", "b", new double[][] {{0, -1, 0, 4}, {1, 0, 0, 5}, {0, 0, 1, 6}})
				.transform(new EulerAngles("a", 0.1, 0.2, 0.3));
		assertEquals(0.1, angles.getAlpha(), E);
		assertEquals(0.2, angles.getBeta(), E);
		// A quarter turn about z adds pi/2 to gamma and leaves alpha and beta as they were; the
		// translation column does not change the angles.
		assertEquals(0.3 + Math.PI / 2, angles.getGamma(), E);
		assertEquals("b", angles.getSrsName());
	}
}

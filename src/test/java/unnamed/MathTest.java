/*
 * Checks Vec2's polar constructor, its inverse angle(), and length() and normalize(), on
 * fixed-point values where 1024 is unit length. Angles use units in which QUARTER points along
 * positive y and four quarters make a full turn.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Vec2's polar and length rules, which run on RandomSource's tables
public class MathTest
{
	private static final int QUARTER = 1647099;

	@Test
	public void polarVectorsPointWhereTheirAngleSays ()
	{
		Vec2 right = new Vec2(0, 2048L, false);
		assertEquals(2048, right.x);
		assertEquals(0, right.y);
		Vec2 down = new Vec2(QUARTER, 1024L, false);
		assertEquals(0, down.x, 8);
		assertEquals(1024, down.y);
		// Two and a half quarters: length 1024 at 225 degrees gives both parts about -1024/√2 ≈
		// -724.
		Vec2 third = new Vec2(QUARTER * 2 + QUARTER / 2, 1024L, false);
		assertEquals(-724, third.x, 8);
		assertEquals(-724, third.y, 8);
		// angles wrap: a full turn more is the same vector
		Vec2 wrapped = new Vec2(-QUARTER, 1024L, false);
		assertEquals(0, wrapped.x, 8);
		assertEquals(-1024, wrapped.y);
	}

	@Test
	public void angleInvertsThePolarConstructorInEveryQuadrant ()
	{
		// Steps of 400000 from 100000 cover all four quarters, up to just under four QUARTERs,
		// each round-tripping within 20000.
		for (int angle = 100000; angle < 6588397; angle += 400000)
		{
			int back = new Vec2(angle, 100L << 10, false).angle();
			assertEquals("angle " + angle, angle, back, 20000);
		}
		assertEquals(0, new Vec2().angle());
	}

	@Test
	public void lengthAndNormalize ()
	{
		assertEquals(5120, new Vec2(3072, 4096).length());
		assertEquals(0, new Vec2().length());
		// large fixed-point vectors do not overflow
		assertEquals(50000 << 10, new Vec2(30000 << 10, 40000 << 10).length());
		Vec2 v = new Vec2(-3072, 4096);
		// normalize returns the old length 5120 and rescales to 1024: -3072·1024/5120 = -614.4 and
		// 4096·1024/5120 = 819.2.
		assertEquals(5120, v.normalize());
		assertEquals(-614, v.x, 1);
		assertEquals(819, v.y, 1);
		assertEquals(1024, v.length(), 2);
	}
}

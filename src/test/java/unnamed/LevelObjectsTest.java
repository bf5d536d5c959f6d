package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelObjectsTest
{
	// PhysicsTest's 20 x 8 level, with the switch marks loadLevel fills
	static Game level ()
	{
		Game g = PhysicsTest.level();
		g.columnFlags = new boolean[20];
		g.rowFlags = new boolean[8];
		return g;
	}

	// a wall at column 10 from the floor up to the ceiling, sliding into the floor when open
	static Gate wall (Game g)
	{
		// Coordinates are fixed point with 1 << 15 per 32 px tile. The gate runs from row 7, the
		// floor, up to row 1, just under the ceiling.
		return new Gate(g, (byte) 0, new Vec2(10 << 15, 7 << 15), new Vec2(10 << 15, 1 << 15), 4);
	}

	static void run (Game g, Gate gate, int frames)
	{
		for (int i = 0; i < frames; i++)
		{
			gate.update();
			g.world.step();
		}
	}

	@Test
	public void switchHeldByThePlayerOpensItsGateUntilLeft ()
	{
		Game g = level();
		Gate gate = wall(g);
		// The switch sits at tile column 4, row 6. "on" at pixel 144, 208 lies in that tile (144 /
		// 32 = 4, 208 / 32 = 6), and "away" at 60, 200 does not.
		Trigger t = new Trigger(g, (byte) 1, gate, 4, 6);
		g.columnFlags[4] = g.rowFlags[6] = true;
		Enemy away = new Enemy(g, (byte) 0, (byte) 0, 60, 200), on = new Enemy(g, (byte) 0, (byte) 0, 144, 208);
		g.enemies = new Enemy[] { away };
		t.update();
		assertFalse(gate.open);
		g.enemies = new Enemy[] { on };
		t.update();
		assertTrue(gate.open);
		for (int i = 0; i < 60; i++)
			gate.update();
		// slid down by its length and thickness, out of the passage
		assertEquals((7 << 15) + (6 << 15) + 16384, gate.region.position.y);
		assertTrue(gate.region.getWorldBounds()[1] >= 7 << 15);
		g.enemies = new Enemy[] { away };
		t.update();
		// Leaving the switch closes the gate only on the 30th update, so after 29 updates it is
		// still open.
		for (int i = 0; i < 29; i++)
			gate.update();
		assertTrue(gate.open);
		gate.update();
		assertFalse(gate.open);
		for (int i = 0; i < 60; i++)
			gate.update();
		assertEquals(7 << 15, gate.region.position.y);
	}

	@Test
	public void closedGateStopsTheBlobAndAnOpenOneLetsItPass ()
	{
		Game g = level();
		Gate gate = wall(g);
		Region blob = new Enemy(g, (byte) 0, (byte) 0, 240, 199).body;
		for (int i = 0; i < 120; i++)
		{
			blob.applyForce(new Vec2(100, 0));
			run(g, gate, 1);
		}
		// pressed against the gate's face, 8 px left of its line
		assertEquals((10 << 15) - 8192, blob.getBounds()[2], 512);
		gate.setMode((byte) 0, 0);
		for (int i = 0; i < 120; i++)
		{
			blob.applyForce(new Vec2(100, 0));
			run(g, gate, 1);
		}
		assertTrue(blob.getBounds()[0] > 11 << 15);
	}

	@Test
	public void blockFallsAndRestsOnTheFloor ()
	{
		Game g = level();
		LevelLayout block = new LevelLayout(g, (byte) 4, 5, 3);
		block.build();
		Particle[] p = block.body.particles;
		// a 2 x 2 block has a particle on each of the 8 tile corners around it
		assertEquals(8, p.length);
		assertEquals(5 << 15, p[0].position.x);
		assertEquals(2 << 15, p[0].position.y);
		for (int i = 0; i < 150; i++)
			g.world.step();
		int[] b = block.body.getBounds();
		// A resting bottom sits half a pixel (512) above the floor top, as a single particle does
		// in PhysicsTest.
		assertTrue(Math.abs(b[3] - ((7 << 15) - 512)) < 512);
		assertEquals(2 << 15, b[3] - b[1], 1024);
		assertEquals(2 << 15, b[2] - b[0], 1024);
		assertTrue(block.body.motion().length() < 1024);
		// Once removed from the world, the block is no longer stepped. Opening the floor under it
		// must therefore leave it in place.
		g.world.remove(block.handle);
		g.tileTypes[5][7] = g.tileTypes[6][7] = -1;
		for (int i = 0; i < 30; i++)
			g.world.step();
		assertTrue(block.body.getBounds()[3] < 7 << 15);
	}
}

/*
 * Builds a 20 × 8 tile level by hand and runs World and the game objects on it frame by frame. It
 * checks falling, resting, keeping area, rope breaking, unit kills, blob steering and release from
 * a gate. Positions are fixed point with 1024 per pixel and 1 << 15 per 32-pixel tile, so the
 * floor row's top is at 7 << 15. LevelObjectsTest reuses level(). run steps only the world, while
 * play updates enemies[0] before each step.
 */
package unnamed;

import static org.junit.Assert.*;

import com.zenvalin.blob.Main;

import org.junit.Test;

public class PhysicsTest
{
	// A 20 x 8 level with a solid floor row and a ceiling row, its outlines as Main builds them
	static Game level ()
	{
		Main m = Emu.start();
		Game g = new Game(m);
		g.width = 20;
		g.height = 8;
		g.layers = new byte[3][20][8];
		g.tileTypes = new byte[20][8];
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 8; j++)
			{
				// Layers 0 and 2 are empty (-1), and layer 1 has tile 0 in rows 0 and 7. tileTypes
				// makes row 7 type 0 and row 0 type 2; -1 elsewhere means no collision, as the
				// hole check shows.
				g.layers[0][i][j] = g.layers[2][i][j] = -1;
				g.layers[1][i][j] = j == 0 || j == 7 ? (byte) 0 : -1;
				g.tileTypes[i][j] = j == 7 ? (byte) 0 : j == 0 ? (byte) 2 : -1;
			}
		// One outline per tile type index: type 0 is an edge 512 units above the tile top, type 1
		// has none, and type 2 runs along the tile's bottom at 32768.
		g.polygons = new Vec2[][] { { new Vec2(-512, -512), new Vec2(32768, -512) }, null,
			{ new Vec2(32768, 32768), new Vec2(-512, 32768) } };
		g.units = new Unit[0];
		g.constraints = new Constraint[0];
		g.columnMarks = new boolean[20];
		g.rowMarks = new boolean[8];
		g.world = new World(g);
		g.world.active = true;
		return g;
	}

	static Region blob (Game g, int x, int y)
	{
		// 18 points a full turn / 18 apart at radius 24 px, shifted to (x, y) in pixels.
		Vec2[] ring = new Vec2[18];
		for (int i = 0; i < 18; i++)
		{
			ring[i] = new Vec2(i * 6588397 / 18, 24 << 10, false);
			ring[i].add(new Vec2(x << 10, y << 10));
		}
		Region r = new Region(2, true, true, false, false);
		r.build(ring, 1024);
		r.setLimits(1024, 1024, -1, -1);
		r.finish();
		r.friction = 1024;
		g.world.addBody(r);
		return r;
	}

	static void run (Game g, int frames)
	{
		for (int i = 0; i < frames; i++)
			g.world.step();
	}

	@Test
	public void particleFallsOntoSolidTileAndStops ()
	{
		Game g = level();
		Particle p = new Particle(new Vec2(100 << 10, 100 << 10), 1024);
		Particle hole = new Particle(new Vec2(100 << 10, 100 << 10), 1024);
		g.world.addParticle(p);
		run(g, 100);
		// The floor surface: the top of row 7 less the 512 offset of the type 0 outline.
		int top = (7 << 15) - 512;
		assertEquals(top, p.position.y);
		assertEquals(0, p.position.y - p.previous.y);
		assertEquals(1, p.flags & 1);
		// with no tile under it, it keeps falling
		g.tileTypes[3][7] = -1;
		g.world.addParticle(hole);
		run(g, 100);
		assertTrue(hole.position.y > 8 << 15);
	}

	@Test
	public void ringKeepsItsAreaWhenPressedAndRestsOnTheFloor ()
	{
		Game g = level();
		Region r = blob(g, 200, 150);
		run(g, 120);
		assertTrue((r.contactFlags & 1) != 0);
		assertTrue(r.getBounds()[3] <= 7 << 15);
		assertTrue(r.motion().length() < 1024);
		assertTrue(r.velocity().y > 0);
		for (int i = 0; i < 60; i++)
		{
			r.applyForce(new Vec2(0, 1000));
			g.world.step();
		}
		// Under 60 frames of downward force the ring must keep over 70 % of its rest area, then
		// recover to 95 % and stand over 36 of its 48 px.
		assertTrue(r.area() > r.restArea * 7 / 10);
		run(g, 60);
		assertTrue(r.area() > r.restArea * 19 / 20);
		assertTrue(r.getBounds()[3] - r.getBounds()[1] > 36 << 10);
	}

	@Test
	public void ropePastItsLimitBreaksAndIsDropped ()
	{
		Game g = level();
		Particle held = new Particle(new Vec2(100 << 10, 100 << 10), 1024);
		Particle torn = new Particle(new Vec2(300 << 10, 100 << 10), 1024);
		Constraint holds = new Constraint(held, new Vec2(100 << 10, 90 << 10), 1024, 15 << 10, -1);
		Constraint breaks = new Constraint(torn, new Vec2(300 << 10, 90 << 10), 1024, 15 << 10, -1);
		torn.flags |= 4;
		g.constraints = new Constraint[] { holds, breaks };
		g.world.addParticle(held);
		g.world.addParticle(torn);
		// Moving previous 20 px up gives a downward speed of 20 px per frame, stretching past the
		// 15 px limit. The rope breaks, is dropped from g.constraints and clears flag 4, while
		// held stays within 2 px.
		torn.previous.y -= 20 << 10;
		run(g, 30);
		assertEquals(1, g.constraints.length);
		assertSame(holds, g.constraints[0]);
		assertEquals(0, torn.flags & 4);
		assertTrue(torn.position.y > 200 << 10);
		assertTrue(held.position.y < 102 << 10);
	}

	@Test
	public void unitHitHardByTheBlobIsKilledAndATouchIsNot ()
	{
		Game g = level();
		Enemy e = new Enemy(g, (byte) 0, (byte) 0, 100, 199);
		g.enemies = new Enemy[] { e };
		Unit hit = new Unit(g), touched = new Unit(g);
		hit.spawn((byte) 0, new Vec2(200 << 10, 211 << 10), false);
		touched.spawn((byte) 0, new Vec2(300 << 10, 211 << 10), false);
		g.units = new Unit[] { hit, touched };
		run(g, 40);
		// Placed beside the blob with previous equal to position, so it arrives with no speed; the
		// touch sets flag 64, but state stays 0.
		touched.body.particle.position.x = touched.body.particle.previous.x = 132 << 10;
		run(g, 1);
		assertTrue((touched.body.particle.flags & 64) != 0);
		run(g, 20);
		assertEquals(0, touched.state);
		e.body.applyImpulse(new Vec2(6144, 0));
		// Moved off to 60 px so that only hit, at 200 px, meets the blob pushed by the impulse.
		touched.body.particle.position.x = touched.body.particle.previous.x = 60 << 10;
		run(g, 30);
		assertEquals(1, hit.state);
	}

	// The player's blob on the floor of level(), stepped the way Game.update steps it
	static Enemy player (Game g, int x, int y)
	{
		Enemy e = new Enemy(g, (byte) 0, (byte) 0, x, y);
		g.enemies = new Enemy[] { e };
		return e;
	}

	static void play (Game g, int frames)
	{
		for (int i = 0; i < frames; i++)
		{
			g.enemies[0].update();
			g.world.step();
		}
	}

	@Test
	public void blobRollsAtPlayableSpeedJumpsATileAndComesToRest ()
	{
		Game g = level();
		Enemy e = player(g, 100, 199);
		play(g, 40);
		assertTrue(e.body.motion().length() < 1024);
		e.rightHeld = true;
		play(g, 11);
		int x = e.body.center().x;
		play(g, 1);
		// After 11 frames with right held, one more frame must move the center at least 3 px.
		assertTrue(e.body.center().x - x >= 3 << 10);
		e.rightHeld = false;
		play(g, 80);
		assertTrue(e.body.motion().length() < 1024);
		int floor = e.body.getBounds()[3], top = floor;
		e.upHeld = true;
		for (int i = 0; i < 40; i++)
		{
			play(g, 1);
			top = Math.min(top, e.body.getBounds()[3]);
		}
		// The bottom must rise at least 32 px, one tile, during the jump.
		assertTrue(floor - top >= 32 << 10);
		play(g, 60);
		assertEquals(floor, e.body.getBounds()[3], 1024);
		assertTrue(e.body.motion().length() < 1024);
	}

	@Test
	public void stickyBlobRollsOffItsFloorHoldsButHangsOnAWallUntilLetGo ()
	{
		Game g = level();
		Enemy e = player(g, 60, 199);
		e.steerMode = 2;
		play(g, 30);
		int x = e.body.center().x;
		e.rightHeld = true;
		play(g, 20);
		assertTrue(e.body.center().x - x >= 30 << 10);
		// a wall face at x 384 from row 1 down to the floor, the blob in the air against it
		g.polygons = new Vec2[][] { g.polygons[0], null, g.polygons[2], { new Vec2(-512, 32768), new Vec2(-512, 0) } };
		// Column 12, rows 1 to 6, take type 3, the outline added above.
		for (int j = 1; j < 7; j++)
			g.tileTypes[12][j] = 3;
		e = player(g, 358, 120);
		e.steerMode = 2;
		e.rightHeld = true;
		play(g, 15);
		int held = e.body.getBounds()[1];
		play(g, 30);
		// Over 30 frames the top moves less than 2 px and the bottom stays above 200 px: the blob
		// hangs rather than falls.
		assertEquals(held, e.body.getBounds()[1], 2048);
		assertTrue(e.body.getBounds()[3] < 200 << 10);
		int attached = 0;
		for (int i = 0; i < e.body.unitCount; i++)
			if (e.body.units[i].attached != null)
				attached++;
		assertTrue(attached > 0);
		// Mode 0 must release it: it drops below 222 px, no unit stays attached and every particle
		// loses flag 4.
		e.steerMode = 0;
		play(g, 20);
		assertTrue(e.body.getBounds()[3] > 222 << 10);
		for (int i = 0; i < e.body.unitCount; i++)
		{
			assertNull(e.body.units[i].attached);
			assertEquals(0, e.body.particles[i].flags & 4);
		}
	}

	@Test
	public void stickyBlobLeaningIntoAWallWithUpHeldClimbsItToTheCeiling ()
	{
		Game g = level();
		g.polygons = new Vec2[][] { g.polygons[0], null, g.polygons[2], { new Vec2(-512, 32768), new Vec2(-512, 0) } };
		for (int j = 1; j < 7; j++)
			g.tileTypes[12][j] = 3;
		Enemy e = player(g, 358, 199);
		e.steerMode = 2;
		play(g, 30);
		int floor = e.body.center().y;
		e.rightHeld = e.upHeld = true;
		play(g, 90);
		// The center rises at least 4 tiles and the top reaches within 4 px of the ceiling row's
		// bottom at 1 << 15.
		assertTrue(floor - e.body.center().y >= 4 << 15);
		assertTrue(e.body.getBounds()[1] < (1 << 15) + 4096);
	}

	@Test
	public void stickyHoldOnAGateLetsGoWhenTheGateSlidesAway ()
	{
		Game g = level();
		Gate gate = new Gate(g, (byte) 0, new Vec2(128 << 10, 128 << 10), new Vec2(320 << 10, 128 << 10), 2);
		Enemy e = player(g, 224, 199);
		e.steerMode = 2;
		play(g, 20);
		// The upward impulse puts the sticky blob against the gate's underside, where it must stay
		// above 170 px until the gate opens and slides away.
		e.body.applyImpulse(new Vec2(0, -3072));
		play(g, 40);
		assertTrue(e.body.center().y < 170 << 10);
		gate.setMode((byte) 0, 0);
		for (int i = 0; i < 30; i++)
		{
			gate.update();
			play(g, 1);
		}
		assertTrue(e.body.center().y > 200 << 10);
	}

	@Test
	public void walkingPairedUnitKeepsItsHalvesInOneColumn ()
	{
		Game g = level();
		player(g, 100, 199);
		Unit u = new Unit(g);
		u.spawn((byte) 1, new Vec2(400 << 10, 211 << 10), false);
		g.units = new Unit[] { u };
		for (int i = 0; i < 60; i++)
		{
			u.update();
			play(g, 1);
			// Each frame the partner's particle stays within 1 px in x of the unit's own particle.
			assertEquals(u.body.particle.position.x, u.partner.particle.position.x, 1024);
		}
		// The unit walks from 400 px toward the player at 100 px and must end between 200 and 400
		// px.
		assertTrue(u.body.particle.position.x < 400 << 10 && u.body.particle.position.x > 200 << 10);
	}
}

/*
 * Loads every listed level id and then every bonus code through Main's own stream reader into the
 * single Game that Main holds, and checks each load section by section. Across all loads it also
 * checks that every unit type but 3 shows up, along with vehicles, ropes and switches. Both tests
 * start the emulator and wait for state 1 before touching m.level. Each load first resets levelId
 * and installs a fresh active World. A finally block detaches the world and clears the canvas, so
 * later tests start with no level.
 */
package unnamed;

import static org.junit.Assert.*;

import com.zenvalin.blob.Main;

import java.io.DataInputStream;

import org.junit.Test;

public class LevelFilesTest
{
	private static int count (Game level, int tile)
	{
		int n = 0;
		for (int x = 0; x < level.width; x++)
			for (int y = 0; y < level.height; y++)
				if (level.layers[1][x][y] == tile)
					n++;
		return n;
	}

	// Every level id loads through Main's own reader, whole and with the counts its tables give
	@Test
	public void everyLevelLoadsWithItsCounts () throws Exception
	{
		Main m = Emu.start();
		Emu.awaitState(1, 30000);
		Game level = m.level;
		int listed = Text.levelIds.length;
		// One flag per unit type index 0 to 6, set once any level loads a unit of that type whose
		// state is not 2.
		boolean[] unitTypes = new boolean[7];
		int vehicles = 0, ropes = 0, switches = 0;
		try
		{
			// Indices below listed take Text.levelIds[i] and the rest take bonusCodes[i - listed];
			// with 3 listed ids and 2 bonus codes, i = 4 loads bonusCodes[1].
			for (int i = 0; i < listed + Text.bonusCodes.length; i++)
			{
				int id = i < listed ? Text.levelIds[i] : Text.bonusCodes[i - listed];
				String name = "level " + id;
				level.levelId = id;
				level.world = new World(level);
				level.world.active = true;
				// Cleared so that the non-null check after loading proves this load filled
				// pickups, not an earlier level.
				level.pickups = null;
				DataInputStream s = m.openLevelStream(String.valueOf(id));
				assertNotNull(name, s);
				m.loadLevel(s);
				// the signs are the last section, so a load cut short leaves them unread
				assertNotNull(name, level.pickups);
				assertTrue(name, level.pickupCount > 0);
				// Listed levels must match Main.cellCounts at the same index, while bonus levels
				// must have no spawns.
				assertEquals(name, i < listed ? Main.cellCounts[i] : 0, level.spawnCount);
				// A level holds exactly one tile 70 just when it is a listed level whose tileCodes
				// entry is non-zero.
				assertEquals(name, i < listed && Main.tileCodes[i] != 0, count(level, 70) == 1);
				assertTrue(name, count(level, 13) > 0 && count(level, 9) > 0 && count(level, 8) > 0);
				// Enemy 0 is on team 0 and every other enemy on team 1; each extra enemy counts
				// toward the vehicle total.
				assertEquals(name, 0, level.enemies[0].team);
				for (int k = 1; k < level.enemies.length; k++)
					assertEquals(name, 1, level.enemies[k].team);
				vehicles += level.enemies.length - 1;
				for (int k = 0; k < level.units.length; k++)
					unitTypes[level.units[k].type] |= level.units[k].state != 2;
				for (int k = 0; k < level.layouts.length; k++)
					assertNotNull(name, level.layouts[k]);
				for (int k = 0; k < level.gates.length; k++)
					assertNotNull(name, level.gates[k]);
				for (int k = 0; k < level.triggers.length; k++)
					assertNotNull(name, level.triggers[k]);
				switches += level.triggers.length;
				ropes += level.constraints.length;
			}
			for (int t = 0; t < 7; t++)
				assertTrue("unit type " + t, t == 3 || unitTypes[t]);
			assertTrue(vehicles > 2 && ropes > 0 && switches > 0);
		}
		finally
		{
			// The world is detached before clearLevel so the next test does not inherit it.
			level.world = null;
			m.canvas.clearLevel();
		}
	}

	// The scripted levels hold what their scripts reach for
	@Test
	public void scriptedLevelsHoldTheirCast () throws Exception
	{
		Main m = Emu.start();
		Emu.awaitState(1, 30000);
		Game level = m.level;
		try
		{
			// Each load overwrites the same Game, so the assertions after a load refer only to
			// that id.
			load(m, 93);
			assertEquals(1, level.units[0].type);
			assertEquals(2, level.layouts.length);
			load(m, 90);
			assertEquals(1, level.enemies[1].vehicleType);
			assertTrue(level.width >= 32 && level.height >= 20);
			load(m, 123);
			assertTrue(count(level, 9) >= 30);
			assertEquals(5, level.units[level.units.length - 1].type);
			load(m, 128);
			assertEquals(5, level.units[level.units.length - 1].type);
			assertEquals(2, level.units[0].state);
			assertEquals(2, level.units[1].state);
			load(m, 133);
			assertEquals(2, level.gates.length);
			assertEquals(3, level.enemies[1].vehicleType);
			load(m, 107);
			boolean decor = false;
			for (int x = 0; x < level.width; x++)
				for (int y = 0; y < level.height; y++)
					decor |= level.layers[0][x][y] == 30;
			assertTrue(decor);
		}
		finally
		{
			level.world = null;
			m.canvas.clearLevel();
		}
	}

	/**
	 * Does the same reset as the first test's loop, but leaves pickups alone and does not check
	 * the stream for null.
	 */
	private static void load (Main m, int id)
	{
		m.level.levelId = id;
		m.level.world = new World(m.level);
		m.level.world.active = true;
		m.loadLevel(m.openLevelStream(String.valueOf(id)));
	}
}

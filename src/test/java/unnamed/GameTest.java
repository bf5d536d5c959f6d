/*
 * Plays levels through the game's own Main inside the shared emulator, with canvas.busy set so the
 * test runs the frames itself. The tests cover saving, unlocking, restarting, pausing, the last
 * level's name entry and high scores, and level select, and they check the "save", "achi" and
 * "score" records. After each test the level is dropped and the menu runs again. Because the
 * records persist across tests, most tests write or delete the record they depend on first. The
 * last tests check Game helpers on small tile grids built by hand.
 */
package unnamed;

import static org.junit.Assert.*;

import com.zenvalin.blob.Main;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
	static Main m;

	@BeforeClass
	public static void boot () throws Exception
	{
		m = Emu.start();
		// Waits for state 1, the menu, since every test starts from there.
		Emu.awaitState(1, 30000);
	}

	@After
	public void leave () throws Exception
	{
		// Holds the loop, resets the level and sets state 1, so a test that fails mid-level still
		// leaves the menu running.
		Emu.leaveLevel();
	}

	// starts a level with the game loop held, so the test runs the frames
	static Game play (int id, int score, byte screen)
	{
		// Setting state 1 and then calling setScreen loads the level at once, and the assertion
		// below checks that this moved the game to state 0.
		m.canvas.busy = true;
		m.state = 1;
		m.level.levelId = id;
		m.level.score = score;
		m.level.time = 0;
		m.level.moves = 0;
		m.level.setScreen(screen);
		assertEquals(0, m.state);
		m.canvas.busy = true;
		return m.level;
	}

	// puts the tile (13 the exit, 70 a level code) under the player
	static void putUnder (Game g, int tile)
	{
		// Bounds are in units of 2^15 a tile, so >> 15 gives cells. For example, x bounds of 40000
		// to 70000 cover columns 1 and 2, clamped to the grid.
		int[] b = g.enemies[0].body.getBounds();
		for (int i = Math.max(0, b[0] >> 15); i <= Math.min(g.width - 1, b[2] >> 15); i++)
			for (int j = Math.max(0, b[1] >> 15); j <= Math.min(g.height - 1, b[3] >> 15); j++)
				g.layers[1][i][j] = (byte) tile;
	}

	static int[] readInts (String record, int n) throws Exception
	{
		int[] v = new int[n];
		m.openRecordForRead(record);
		for (int i = 0; i < n; i++)
			v[i] = m.recordIn.readInt();
		m.finishRecord(false);
		return v;
	}

	/**
	 * The save record holds four ints, which the continue test reads back as level id, score, time
	 * and moves.
	 */
	static void writeSave () throws Exception
	{
		m.openRecordForWrite("save");
		m.recordOut.writeInt(90);
		m.recordOut.writeInt(40);
		m.recordOut.writeInt(5000);
		m.recordOut.writeInt(3);
		m.finishRecord(true);
	}

	@Test
	public void newGameAsksFirstDropsTheSaveAndPlays () throws Exception
	{
		writeSave();
		m.menu.changeMenu((byte) 0);
		Emu.press(-5);
		// With a save present, these keys reach mode 16, a panel asking for confirmation, and the
		// save survives until key -6 confirms.
		Emu.press(-2);
		Emu.press(-5);
		assertEquals(16, Emu.mode());
		assertEquals(1, m.menu.panelType);
		assertTrue(Main.hasRecord("save"));
		Emu.press(-6);
		Emu.hold();
		assertFalse(Main.hasRecord("save"));
		Game g = m.level;
		assertEquals(0, m.state);
		assertEquals("93", g.loadedLevel);
		assertEquals(0, g.score);
		assertTrue(g.world.active);
		assertTrue(g.width > 0 && g.layers[1].length == g.width);
		m.canvas.keyPressed(-3);
		assertTrue(g.enemies[0].leftHeld);
		int time = g.time;
		for (int i = 0; i < 3; i++)
			g.update();
		// Each update adds Main.frameDelay to the level time.
		assertEquals(time + 3 * Main.frameDelay, g.time);
		int[] v = g.scene.viewRect;
		// The view rectangle is one screen wide, in units of 2^10 a pixel.
		assertEquals(GameCanvas.screenWidth << 10, v[2] - v[0]);
		m.canvas.keyReleased(-3);
		assertFalse(g.enemies[0].leftHeld);
	}

	@Test
	public void finishedLevelUnlocksSavesAndStartsTheNext () throws Exception
	{
		int reached = readInts("achi", 1)[0];
		Game g = play(93, 5, (byte) 0);
		g.scores[0] = 20;
		// This press counts as a move, so the save below stores 1 move.
		m.canvas.keyPressed(-1);
		putUnder(g, 13);
		g.update();
		assertEquals(0, m.state);
		assertEquals(112, g.levelId);
		assertEquals("112", g.loadedLevel);
		// The new score is the start score of 5 plus the 20 collected on the level.
		assertEquals(25, g.score);
		assertEquals(0, g.scores[0]);
		int[] save = readInts("save", 4);
		assertEquals(112, save[0]);
		assertEquals(25, save[1]);
		// One update has passed, so the saved time is one frame delay.
		assertEquals(Main.frameDelay, save[2]);
		assertEquals(1, save[3]);
		// The leading int of "achi" is the number of levels reached, and finishing level 93 makes
		// it at least 2.
		assertEquals(Math.max(reached, 2), readInts("achi", 1)[0]);
	}

	@Test
	public void unlockKeepsAHigherCountAndTheRestOfTheRecord () throws Exception
	{
		m.openRecordForRead("achi");
		byte[] before = new byte[m.recordIn.available()];
		m.recordIn.readFully(before);
		m.finishRecord(false);
		// Byte 3 is the low byte of the leading count that writeInt wrote. Setting it to 9 makes
		// the count higher than finishing level 93 would, so the record must come back byte for
		// byte.
		before[3] = 9;
		m.openRecordForWrite("achi");
		m.recordOut.write(before);
		m.finishRecord(true);
		Game g = play(93, 0, (byte) 0);
		putUnder(g, 13);
		g.update();
		m.openRecordForRead("achi");
		byte[] after = new byte[m.recordIn.available()];
		m.recordIn.readFully(after);
		m.finishRecord(false);
		assertArrayEquals(before, after);
	}

	@Test
	public void crashStartsTheLevelAgainWithItsStartScore ()
	{
		Game g = play(112, 7, (byte) 0);
		Enemy first = g.enemies[0];
		g.scores[0] = 30;
		first.applyDamage(first.health);
		assertTrue(first.isCrashed());
		// Loops for at most 300 frames, until the crashed player is replaced by the level starting
		// again.
		for (int i = 0; i < 300 && g.enemies[0] == first; i++)
			g.update();
		assertEquals(0, m.state);
		assertEquals("112", g.loadedLevel);
		assertNotSame(first, g.enemies[0]);
		// The restart gives back the score the level began with, 7, and drops the 30 collected.
		assertEquals(7, g.score);
		assertEquals(0, g.scores[0]);
		assertEquals(0, g.stage);
	}

	@Test
	public void restartFromThePauseMenuStartsAgain ()
	{
		Game g = play(112, 3, (byte) 0);
		Enemy first = g.enemies[0];
		g.scores[0] = 10;
		m.state = 1;
		m.menu.changeMenu((byte) 13);
		m.menu.handleKey(-6);
		// Key -6 in pause menu 13 followed by one tick returns to play, and the next update
		// rebuilds the level.
		m.menu.tick();
		assertEquals(0, m.state);
		g.update();
		assertNotSame(first, g.enemies[0]);
		assertEquals(3, g.score);
		assertEquals(-1, g.nextScreen);
	}

	@Test
	public void continueResumesTheSavedLevel () throws Exception
	{
		writeSave();
		m.level.levelId = 93;
		m.level.score = 0;
		m.menu.changeMenu((byte) 5);
		// Releases the loop so the real game thread loads the save, then holds it again once play
		// starts.
		m.canvas.busy = false;
		m.canvas.keyPressed(-5);
		Emu.awaitState(0, 20000);
		m.canvas.busy = true;
		assertEquals("90", m.level.loadedLevel);
		assertEquals(40, m.level.score);
		assertEquals(3, m.level.moves);
		// The loop may already have run frames by the time of the check, so the saved time 5000 is
		// only a lower bound.
		assertTrue(m.level.time >= 5000);
	}

	@Test
	public void rightSoftKeyPausesIntoMenuOne ()
	{
		Game g = play(93, 0, (byte) 0);
		m.canvas.keyPressed(-4);
		// Key -7 pauses. The right key pressed just before is let go, so the player is not left
		// moving.
		m.canvas.keyPressed(-7);
		g.update();
		assertEquals(1, m.state);
		assertEquals(0, m.menu.panelType);
		assertFalse(g.enemies[0].rightHeld);
		assertEquals("93", g.loadedLevel);
		g.reset();
		assertNull(g.loadedLevel);
		assertNull(g.world);
	}

	@Test
	public void lastLevelEndsWithTheNameEntryAndHighScoresShowIt () throws Exception
	{
		m.deleteRecord("score");
		Game g = play(134, 100, (byte) 0);
		// After one update the time is exactly 65000, which the board below shows as 1:05.
		g.time = 65000 - Main.frameDelay;
		g.moves = 12;
		putUnder(g, 13);
		g.update();
		assertEquals(1, m.state);
		assertEquals(2, m.menu.panelType);
		assertNull(g.loadedLevel);
		assertEquals(100, g.score);
		Emu.press(-6);
		assertEquals(26, Emu.mode());
		assertFalse(Main.hasRecord("score"));
		// Multi-tap: one press of '2' gives A and two presses of '6' give N, and key -6 then
		// stores the name.
		Emu.press('2');
		Emu.press('6');
		Emu.press('6');
		Emu.press(-6);
		assertEquals(30, Emu.mode());
		assertEquals(Emu.string(m.textPrimary.rowsOf(61)[0]), Emu.string(m.canvas.cells[0]));
		m.openRecordForRead("score");
		assertEquals("AN", m.recordIn.readUTF());
		assertEquals(100, m.recordIn.readInt());
		// The score record holds the name as UTF, then the score, the time and the moves.
		assertEquals(65000, m.recordIn.readInt());
		assertEquals(12, m.recordIn.readInt());
		m.finishRecord(false);
		Emu.press(-7);
		assertEquals(28, Emu.mode());
		StringBuffer board = new StringBuffer();
		for (int i = 0; i < m.canvas.cells.length; i++)
			board.append(Emu.string(m.canvas.cells[i])).append('|');
		String name = Emu.string(m.textPrimary.textOf(59)), score = Emu.string(m.textPrimary.textOf(36)), time = Emu.string(m.textPrimary.textOf(37));
		assertTrue(board.toString(), board.indexOf(name + "AN|" + score + " 100|" + time + " 1:05|") >= 0);
	}

	// an "achi" record with the count of reached levels and nothing found
	static void writeAchievements (int reached) throws Exception
	{
		// Allows one byte for each entry of cellCounts plus one byte for each cell.
		int n = 0;
		for (int i = 0; i < Main.cellCounts.length; i++)
			n += Main.cellCounts[i] + 1;
		m.openRecordForWrite("achi");
		m.recordOut.writeInt(reached);
		m.recordOut.writeInt(0);
		m.recordOut.writeInt(0);
		m.recordOut.write(new byte[n]);
		m.finishRecord(true);
	}

	@Test
	public void levelSelectListsReachedLevelsAndPlaysOneWithoutSaving () throws Exception
	{
		m.deleteRecord("save");
		writeAchievements(2);
		// Marks one cell found on level 1, which its label below shows as (1/2).
		m.unlockAchievement(1, 1);
		m.level.score = 99;
		m.menu.changeMenu((byte) 0);
		Emu.press(-5);
		Emu.press(-2);
		// With no save, the same keys as in the new-game test reach mode 4, the list of reached
		// levels.
		Emu.press(-5);
		assertEquals(4, Emu.mode());
		byte[][] labels = (byte[][]) Emu.field(m.menu, "labels");
		assertEquals(2, labels.length);
		assertEquals(Emu.string(m.textPrimary.textOf(Text.levelIds[0])) + " (0/1)", Emu.string(labels[0]));
		assertEquals(Emu.string(m.textPrimary.textOf(Text.levelIds[1])) + " (1/2)", Emu.string(labels[1]));
		Emu.press(-2);
		Emu.press(-5);
		Emu.hold();
		Game g = m.level;
		assertEquals(String.valueOf(Text.levelIds[1]), g.loadedLevel);
		// A level picked from the list starts at score 0 whatever score was there before.
		assertEquals(0, g.score);
		g.scores[0] = 10;
		putUnder(g, 13);
		g.update();
		// Finishing a picked level returns to the list and writes no save.
		assertEquals(1, m.state);
		assertEquals(4, Emu.mode());
		assertNull(g.loadedLevel);
		assertFalse(Main.hasRecord("save"));
	}

	@Test
	public void hiddenCanvasHoldsTheGameUntilShownAgain () throws Exception
	{
		Game g = play(112, 0, (byte) 0);
		m.canvas.busy = false;
		Emu.until(() -> g.time > 0, 5000);
		int time;
		m.canvas.hideNotify();
		try
		{
			// The first sleep lets a frame that was already under way finish before the time is
			// read.
			Thread.sleep(400);
			time = g.time;
			Thread.sleep(800);
			assertEquals(time, g.time);
		}
		finally
		{
			// Showing the canvas again in finally keeps a failed check from leaving later tests
			// with a stopped game.
			m.canvas.showNotify();
		}
		Emu.until(() -> g.time > time, 10000);
	}

	@Test
	public void codePanelHoldsPlayUntilAKey ()
	{
		Game g = play(93, 0, (byte) 0);
		g.stage = 6;
		g.scene.phase = 0;
		g.keyPressed(-4);
		assertEquals(6, g.stage);
		for (int i = 0; i < 5; i++)
			g.update();
		assertEquals(0, g.time);
		// Key 49 here only closes the panel, so steerMode stays 0, where during play it would set
		// 2.
		g.keyPressed(49);
		assertEquals(0, g.stage);
		assertEquals(0, g.enemies[0].steerMode);
	}

	@Test
	public void keypadSetsModesReleaseAndCountsJumps ()
	{
		Game g = play(112, 0, (byte) 0);
		Enemy p = g.enemies[0];
		g.keyPressed(49);
		assertEquals(2, p.steerMode);
		g.keyPressed(51);
		assertEquals(1, p.steerMode);
		g.keyPressed(53);
		assertEquals(0, p.steerMode);
		g.keyPressed(48);
		assertTrue(p.releaseTarget);
		g.keyReleased(48);
		assertFalse(p.releaseTarget);
		g.keyPressed(-1);
		// A second press without a release counts no new move, so three presses give 2 moves.
		g.keyPressed(-1);
		g.keyReleased(-1);
		g.keyPressed(-1);
		assertEquals(2, g.moves);
		assertTrue(p.upHeld);
	}

	@Test
	public void missingLevelFileReturnsToTheMainMenu ()
	{
		m.canvas.busy = true;
		m.level.levelId = 9999;
		m.level.setScreen((byte) 1);
		assertEquals(1, m.state);
		assertNull(m.level.loadedLevel);
		assertNull(m.level.world);
	}

	@Test
	public void findEdgeIsTheTopOfTheLiquidUnderTheBounds ()
	{
		Game g = new Game(m);
		g.width = 3;
		g.height = 8;
		// A 3 by 8 grid in which only column 1 holds tile 37 in layer 2, from row 3 down.
		g.layers = new byte[3][3][8];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 8; j++)
				g.layers[2][i][j] = (byte) (i == 1 && j >= 3 ? 37 : -1);
		// Bounds are in units of 2^10 a pixel with 32-pixel tiles. Here x 40 to 50 lies in column
		// 1 and y 80 to 150 covers rows 2 to 4, so the top of the liquid, row 3, is returned.
		assertEquals(3, g.findEdge(new int[] { 40 << 10, 80 << 10, 50 << 10, 150 << 10 }));
		// Bounds deep in the liquid still give its top row, 3, not the row they lie in.
		assertEquals(3, g.findEdge(new int[] { 10 << 10, 230 << 10, 50 << 10, 250 << 10 }));
		// Bounds whose bottom reaches 96 pixels, exactly the liquid's top edge, give -1.
		assertEquals(-1, g.findEdge(new int[] { 40 << 10, 40 << 10, 50 << 10, 96 << 10 }));
		// Bounds in column 0 alone miss the liquid.
		assertEquals(-1, g.findEdge(new int[] { 2 << 10, 80 << 10, 20 << 10, 150 << 10 }));
	}

	@Test
	public void lineOfSightStopsAtWalls ()
	{
		Game g = play(93, 0, (byte) 0);
		int row = 1, c0 = 1, c1 = 4;
		for (int i = c0; i <= c1; i++)
			g.layers[1][i][row] = -1;
		// The centre of a tile is its corner plus 16384, half a tile.
		int y = (row << 15) + 16384;
		assertTrue(g.scene.hasLineOfSight((c0 << 15) + 16384, y, (c1 << 15) + 16384, y));
		// Putting tile 0 in column 2 blocks the line.
		g.layers[1][2][row] = 0;
		assertFalse(g.scene.hasLineOfSight((c0 << 15) + 16384, y, (c1 << 15) + 16384, y));
	}
}

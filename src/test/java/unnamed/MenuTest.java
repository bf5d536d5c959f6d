/*
 * Drives the menus with Emu.press key codes and reads Emu.mode() to see which menu is showing,
 * using the MIDlet's own record stores. Before each test it starts the emulator, waits for state
 * 1, deletes the "save" record and opens menu 0. After each test it leaves any level. m is shared
 * with GameTest, so writeAchievements and play act on the same Main.
 */
package unnamed;

import static org.junit.Assert.*;

import com.zenvalin.blob.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The menus as the player works them, with keys, on the MIDlet's own record stores
public class MenuTest
{
	static Main m;

	@Before
	public void start () throws Exception
	{
		m = GameTest.m = Emu.start();
		Emu.awaitState(1, 30000);
		m.deleteRecord("save");
		m.menu.changeMenu((byte) 0);
	}

	@After
	public void leave () throws Exception
	{
		Emu.leaveLevel();
	}

	@Test
	public void settingsAreStoredAndReadBackAtStart () throws Exception
	{
		// Starting from volume 5 with vibration on, the keys below go into menu 3 and back to 0
		// and must leave a settings record holding 4 and false.
		Main.volume = 5;
		m.vibrateEnabled = true;
		Emu.press(-2);
		Emu.press(-2);
		Emu.press(-5);
		assertEquals(3, Emu.mode());
		Emu.press(-3);
		Emu.press(-2);
		Emu.press(-4);
		Emu.press(-7);
		assertEquals(0, Emu.mode());
		m.openRecordForRead("settings");
		assertEquals(4, m.recordIn.readByte());
		assertFalse(m.recordIn.readBoolean());
		m.finishRecord(false);
		Main.volume = 9;
		m.vibrateEnabled = true;
		m.menu.readSettings();
		assertEquals(4, Main.volume);
		assertFalse(m.vibrateEnabled);
		Main.volume = 5;
		m.vibrateEnabled = true;
	}

	@Test
	public void bonusLevelsOpenOnceSecretsReachTheFirstThreshold () throws Exception
	{
		GameTest.writeAchievements(1);
		Emu.press(-5);
		Emu.press(-2);
		Emu.press(-2);
		Emu.press(-5);
		assertEquals(44, Emu.mode());
		assertEquals(1, m.menu.panelType);
		assertEquals(Emu.string(m.textPrimary.rowsOf(144)[0]), Emu.string(m.canvas.cells[0]));
		Emu.press(-7);
		// Unlocking scoreThresholds[0] achievements turns the same path from panel type 1 into a
		// one-label list whose entry loads bonusCodes[0].
		for (int i = 0; i < Main.scoreThresholds[0]; i++)
			m.unlockAchievement(i, 0);
		Emu.press(-5);
		assertEquals(0, m.menu.panelType);
		assertEquals(1, ((byte[][]) Emu.field(m.menu, "labels")).length);
		Emu.press(-5);
		assertEquals(0, m.state);
		assertEquals(String.valueOf(Text.bonusCodes[0]), m.level.loadedLevel);
	}

	@Test
	public void levelCodePickedUpInPlayIsListed () throws Exception
	{
		GameTest.writeAchievements(2);
		// Putting tile 70 under the player in levelIds[1] moves stage to 6; the last row of menu
		// 46 must then list tileCodes[1].
		Game g = GameTest.play(Text.levelIds[1], 0, (byte) 0);
		GameTest.putUnder(g, 70);
		g.update();
		assertEquals(6, g.stage);
		Emu.leaveLevel();
		m.menu.changeMenu((byte) 0);
		Emu.press(-5);
		Emu.press(-1);
		Emu.press(-5);
		assertEquals(46, Emu.mode());
		byte[][] rows = m.canvas.cells;
		assertEquals(String.valueOf(Main.tileCodes[1]), Emu.string(rows[rows.length - 1]));
	}
}

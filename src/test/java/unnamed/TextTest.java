/*
 * Checks Text's wrapping, measuring, language switching, per-id loading and clipped drawing on a
 * started Main. SHOWN lists menu ids that must have non-empty text, and SCRIPT lists message ids
 * that must have a first row, in every language. Text.selectedIndex is static, so tests that
 * change it set it back to 0 in finally to keep later tests in the first language.
 */
package unnamed;

import static org.junit.Assert.*;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest
{
	// every menu string id GameScreen shows (items, choices, panels, labels, input title)
	private static final int[] SHOWN = { 2, 3, 5, 6, 7, 8, 9, 10, 11, 16, 17, 18, 19, 22, 25, 26, 27, 28, 29, 30, 31,
		32, 33, 36, 37, 43, 44, 45, 48, 55, 56, 57, 58, 59, 60, 61, 62, 64, 65, 66, 67, 68, 69, 70, 71, 94, 103, 138,
		144, 145, 146, 151, 153, 154, 202, 205 };
	/**
	 * Message ids that must have a non-empty first row from rowsOf in each language.
	 */
	private static final int[] SCRIPT = { 9, 15, 74, 80, 97, 107, 137, 150, 168 };

	private static Main started () throws Exception
	{
		Main main = Emu.start();
		Emu.awaitState(1, 30000);
		return main;
	}

	@Test
	public void helpWrapsWithinWidthAndBreaksAtTilde () throws Exception
	{
		Main main = started();
		byte[] help = main.textPrimary.textOf(8);
		int breaks = 0;
		// Text is held as indices into a font's character map, so a tilde is found by its index in
		// map 3.
		for (int i = 0; i < help.length; i++)
			if (help[i] == Text.charMaps[3].indexOf('~'))
				breaks++;
		byte[][] rows = Text.wrap(3, help, 90);
		// More rows than breaks + 1 means width 90 also wrapped inside paragraphs. Every row must
		// measure at most 90 in font 3, and the rows joined must equal the help text without
		// tildes and spaces.
		assertTrue(rows.length > breaks + 1);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < rows.length; i++)
		{
			assertTrue(Emu.string(rows[i]), Text.measure(3, rows[i], rows[i].length) <= 90);
			all.append(Emu.string(rows[i]));
		}
		assertEquals(Emu.string(help).replace("~", "").replace(" ", ""), all.toString().replace(" ", ""));
		assertEquals("^Keys", Emu.string(rows[0]));
		assertTrue(Emu.string(rows[1]).startsWith("Left, Right:"));
	}

	@Test
	public void titleRowsKeepMarkAndLongWordsAreCut () throws Exception
	{
		started();
		// At width 40 the title rows up to the empty row made by "~~" each keep '^', and the
		// 26-letter word is cut into pieces no wider than 40 that rejoin exactly.
		byte[][] rows = Text.wrap(3, Text.textBytes(3, "^Alpha Beta Gamma~~abcdefghijklmnopqrstuvwxyz"), 40);
		int i = 0;
		while (rows[i].length > 0)
			assertEquals('^', Emu.string(rows[i++]).charAt(0));
		assertTrue(i > 1);
		assertTrue(rows.length > i + 2);
		StringBuffer cut = new StringBuffer();
		for (int k = i + 1; k < rows.length; k++)
		{
			assertTrue(Text.measure(3, rows[k], rows[k].length) <= 40);
			cut.append(Emu.string(rows[k]));
		}
		assertEquals("abcdefghijklmnopqrstuvwxyz", cut.toString());
	}

	@Test
	public void languageMenuReloadsTheMenuStrings () throws Exception
	{
		Main main = started();
		main.menu.changeMenu((byte) 0);
		Emu.press(-2);
		Emu.press(-2);
		Emu.press(-5);
		Emu.press(-1);
		Emu.press(-5);
		assertEquals(41, Emu.mode());
		// Menu 41 shows Text.rowLabels itself as its labels.
		assertSame(Text.rowLabels, Emu.field(main.menu, "labels"));
		assertEquals("English", Emu.string(Text.rowLabels[0]));
		assertEquals("Deutsch", Emu.string(Text.rowLabels[1]));
		try
		{
			// Choosing row 1 returns to menu 3 with textPrimary reloaded in German; choosing row 0
			// again restores "Volume: ".
			Emu.press(-2);
			Emu.press(-5);
			assertEquals(3, Emu.mode());
			assertEquals("Lautstärke: ", Emu.string(main.textPrimary.textOf(32)));
			Emu.press(-5);
			Emu.press(-1);
			Emu.press(-5);
			assertEquals("Volume: ", Emu.string(main.textPrimary.textOf(32)));
		}
		finally
		{
			Text.selectedIndex = 0;
			main.textPrimary.reload();
			main.menu.changeMenu((byte) 0);
		}
	}

	@Test
	public void everyShownIdHasTextInBothLanguages () throws Exception
	{
		Main main = started();
		try
		{
			for (int l = 0; l < Text.languageCodes.length; l++)
			{
				Text.selectedIndex = l;
				Text menu = new Text(main);
				menu.reload();
				Text messages = new Text(main);
				// Only ids 1 to 40 are marked used, yet ids 1 to 49 must all have text after
				// rebuild.
				for (int id = 1; id <= 40; id++)
					messages.usedFlags[id] = true;
				messages.rebuild();
				for (int i = 0; i < SHOWN.length; i++)
					assertTrue(l + ":" + SHOWN[i], menu.textOf(SHOWN[i]).length > 0);
				for (int i = 0; i < Text.levelIds.length; i++)
					assertTrue(l + ":" + Text.levelIds[i], menu.widthOf(Text.levelIds[i]) > 0);
				for (int i = 0; i < Text.bonusCodes.length; i++)
					assertTrue(menu.textOf(Text.bonusCodes[i]).length > 0);
				for (int id = 1; id <= 49; id++)
					assertTrue(l + ":m" + id, messages.textOf(id).length > 0);
				for (int i = 0; i < SCRIPT.length; i++)
					assertTrue(messages.rowsOf(SCRIPT[i])[0].length > 0);
				// Id 11 must use font 0 and id 8 font 3.
				assertEquals(0, menu.fontOf(11));
				assertEquals(3, menu.fontOf(8));
			}
		}
		finally
		{
			Text.selectedIndex = 0;
		}
	}

	@Test
	public void messagesLoadOnlyWhenUsedOrScripted () throws Exception
	{
		Text t = new Text(started());
		t.build();
		// build alone leaves unused id 12 empty but loads 137; marking 12 used and rebuilding
		// loads it, and release empties even 137.
		assertEquals(0, t.textOf(12).length);
		assertEquals("Level code:", Emu.string(t.textOf(137)));
		t.usedFlags[12] = true;
		t.rebuild();
		assertTrue(t.textOf(12).length > 0);
		t.release();
		assertEquals(0, t.textOf(137).length);
	}

	@Test
	public void drawTextAnchorsRightAndClips () throws Exception
	{
		started();
		Image image = Image.createImage(100, 30);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 100, 30);
		// Eight W's in font 0 anchored right at x 70; nothing may be lit at x 50 or beyond, yet
		// something must be lit past x 30.
		Text.drawText(g, 0, Text.textBytes(0, "WWWWWWWW"), 70, 2, 0, 50, Graphics.RIGHT);
		int[] px = new int[100 * 30];
		image.getRGB(px, 0, 100, 0, 0, 100, 30);
		boolean drawn = false;
		for (int i = 0; i < px.length; i++)
		{
			// The image was filled black, so any non-black RGB counts as drawn.
			boolean lit = (px[i] & 0xffffff) != 0;
			if (lit)
				assertTrue("pixel at x " + i % 100, i % 100 < 50);
			drawn |= lit && i % 100 > 30;
		}
		assertTrue(drawn);
	}
}

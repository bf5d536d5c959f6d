/*
 * Drives the canvas through the emulator that Emu starts once per JVM, so state left by one test
 * carries into the next. The tests check four things: menu keys and panel paging, multi-tap name
 * entry, the image cache, and the helpers that pick and mirror frames. The arrow and sprite checks
 * read back single pixels that were drawn into an off-screen image.
 */
package unnamed;

import static org.junit.Assert.*;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class CanvasTest
{
	private Main main;
	private GameCanvas canvas;

	@Before
	public void start () throws Exception
	{
		main = Emu.start();
		// Waits until the game reaches state 1, the menu state, before any test touches the
		// canvas.
		Emu.awaitState(1, 30000);
		canvas = main.canvas;
	}

	@Test
	public void menuMovesOpensAndGoesBack () throws Exception
	{
		main.menu.changeMenu((byte) 0);
		assertEquals(0, main.menu.selection);
		// Key -2 moves the selection from 0 to 1, key -5 opens panel type 1, and key -7 closes it
		// while keeping the selection.
		Emu.press(-2);
		assertEquals(1, main.menu.selection);
		Emu.press(-5);
		assertEquals(1, main.menu.panelType);
		assertTrue(canvas.cells.length > 0);
		Emu.press(-7);
		assertEquals(0, main.menu.panelType);
		assertEquals(1, main.menu.selection);
	}

	@Test
	public void longPanelTurnsPagesWhileHeld ()
	{
		byte[][] rows = new byte[25][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = Text.numberBytes(3, i);
		// The number of rows that fit in a 60-pixel panel; each row takes its font height plus one
		// spacing pixel.
		int perPage = 60 / (Text.rowHeights[3] + 1);
		canvas.drawRows(rows, 3, 3, 0x4f4f4f, 60);
		assertEquals(perPage, canvas.cells.length);
		assertSame(rows[0], canvas.cells[0]);
		// Going back from the first page leaves the panel on the first page.
		canvas.prevPanel();
		assertSame(rows[0], canvas.cells[0]);
		canvas.nextPanel();
		assertSame(rows[perPage], canvas.cells[0]);
		// While nextPanel is still held, four updatePanel calls turn one more page.
		for (int i = 0; i < 4; i++)
			canvas.updatePanel();
		assertSame(rows[2 * perPage], canvas.cells[0]);
		canvas.stopTurning();
		for (int i = 0; i < 40; i++)
			canvas.updatePanel();
		assertSame(rows[2 * perPage], canvas.cells[0]);
		for (int i = 0; i < 10; i++)
			canvas.nextPanel();
		// The start of the last page. With 6 rows a page, (24 / 6) * 6 = 24, which leaves a single
		// row, so ten calls to nextPanel stop there.
		int last = (rows.length - 1) / perPage * perPage;
		assertSame(rows[last], canvas.cells[0]);
		assertEquals(rows.length - last, canvas.cells.length);
	}

	@Test
	public void nameEntryTakesMultiTapLettersUpToTheMax () throws Exception
	{
		main.menu.changeMenu((byte) 26);
		Emu.press('2');
		Emu.press('2');
		// Two presses of '2' give B and key -4 ends that letter, so the next '2' starts A. After
		// '#', three presses of '6' give the lower-case o.
		Emu.press(-4);
		Emu.press('2');
		Emu.press('#');
		Emu.press('6');
		Emu.press('6');
		Emu.press('6');
		assertEquals("BAo", canvas.inputText.toString());
		Emu.press('*');
		Emu.press(-3);
		assertEquals("B", canvas.inputText.toString());
		// Alternating keys start a new letter at every press, yet only ten of the fifteen are
		// taken, so the text stops at 11 characters.
		for (int i = 0; i < 15; i++)
			Emu.press(i % 2 == 0 ? '4' : '5');
		assertEquals("Bgjgjgjgjgj", canvas.inputText.toString());
		// Returns to menu 0 so the tests that follow start from the main menu.
		main.menu.changeMenu((byte) 0);
	}

	@Test
	public void framesRunWhileTheSizeHoldsAndLevelImagesAreDropped ()
	{
		Image[] heads = canvas.loadFrames(110, true);
		assertEquals(8, heads.length);
		// A loaded frame set shares its images with loadImage, and clearLevel drops image 700 but
		// keeps image 110.
		assertSame(heads[0], canvas.loadImage(110));
		assertNull(canvas.loadFrame(9999));
		Image tile = canvas.loadImage(700);
		canvas.clearLevel();
		assertSame(heads[0], canvas.loadImage(110));
		assertNotSame(tile, canvas.loadImage(700));
	}

	@Test
	public void arrowPicksTheNearestFrameAndSpritesMirror ()
	{
		Image[] frames = new Image[8];
		for (int i = 0; i < 8; i++)
			frames[i] = Image.createRGBImage(new int[] { 0xff000000 | i }, 1, 1, false);
		Image screen = Image.createImage(4, 4);
		Graphics g = screen.getGraphics();
		int[] pixel = new int[1];
		int[] angles = { 0, 823550, -823550, 6588000, 400000 };
		// The frame each angle should pick. The negative angle wraps round to frame 7, and 6588000
		// comes back to frame 0.
		int[] expected = { 0, 1, 7, 0, 0 };
		for (int i = 0; i < angles.length; i++)
		{
			GameCanvas.drawArrow(g, frames, new Vec2(1, 1), angles[i]);
			screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
			assertEquals(expected[i], pixel[0] & 0xffffff);
		}
		Image pair = Image.createRGBImage(new int[] { 0xffff0000, 0xff0000ff }, 2, 1, false);
		GameCanvas.drawSprite(g, new Image[] { pair }, 0, 0, 0, true, false, Graphics.TOP | Graphics.LEFT);
		screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Drawn mirrored, the red and blue pair puts blue at the left pixel.
		assertEquals(0xff, pixel[0] & 0xffffff);
	}
}

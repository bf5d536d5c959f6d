package unnamed;

import com.zenvalin.blob.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * The screen, images, panels and keys. Image id N is the resource /N.png; ids below 256 are kept
 * for the whole run, ids from 256 up belong to the loaded level and clearLevel drops them.
 */
public final class GameCanvas extends Canvas
{
	public static int screenWidth, screenHeight, centerX;

	public boolean busy;
	public boolean redrawPending;
	public int loadPhase;
	public Image[] pendingImages = new Image[3];
	public byte[][] cells = new byte[0][];
	public StringBuffer inputText = new StringBuffer();
	private Main game;

	/**
	 * One full turn in angle units, as in RandomSource.
	 */
	private static final int FULL_TURN = 6588397;
	// the sum of the setProgress steps of Main.run's start-up
	private static final int STARTUP_STEPS = 60;
	private static final int SPLASH_FIRST = 2;
	// ticks between page turns while up or down is held
	private static final int TURN_REPEAT = 4;
	private static final int TAP_MILLIS = 1000;
	private static final String[] KEYPAD = { " 0", ".-'1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };

	private Hashtable keptImages = new Hashtable();
	private Hashtable levelImages = new Hashtable();
	private Vector queued = new Vector();
	private int progress, progressEnd;

	private byte[][] panelRows = new byte[0][];
	private int panelFont, panelColourIndex, panelColour, pageRows, page;
	private int turnDirection, turnTicks;
	private boolean panelChanged;

	private short promptId;
	private int inputMax, lastTapKey, tapIndex;
	private long lastTapTime;
	private boolean upperCase = true;

	public GameCanvas (Main m)
	{
		game = m;
		setFullScreenMode(true);
	}

	/**
	 * Arrow keys map to 0 up, 1 down, 2 left, 3 right; select maps to 8. Any other key gives -1.
	 * Game.hold reads 0 to 3 in that order.
	 */
	public static int actionOf (int key)
	{
		switch (key)
		{
			case -1:
				return 0;
			case -2:
				return 1;
			case -3:
				return 2;
			case -4:
				return 3;
			case -5:
				return 8;
		}
		return -1;
	}

	public static boolean isMenuKey (int key)
	{
		return key == -7;
	}

	public static boolean isSoftKey (int key)
	{
		return key == -6;
	}

	public static boolean isSelectKey (int key)
	{
		return key == -5;
	}

	public static void drawSprite (Graphics g, Image[] frames, int x, int y, int frame, boolean flipX, boolean flipY, int anchor)
	{
		Image image = frames[frame];
		// Both flips make a half turn. A flip in y alone is a mirror turned half round.
		int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	// Draws the frame of a full turn of frames nearest to the angle, centred on the point
	public static void drawArrow (Graphics g, Image[] frames, Vec2 at, int angle)
	{
		int n = frames.length;
		// A long keeps a * n from overflowing. Adding half a turn rounds to the nearest frame, and
		// % n wraps the top back to 0. With 16 frames, 31/32 of a turn gives 16, which becomes
		// frame 0.
		long a = angle % FULL_TURN;
		if (a < 0)
			a += FULL_TURN;
		int frame = (int) (((a * n) + (FULL_TURN >> 1)) / FULL_TURN) % n;
		g.drawImage(frames[frame], at.x, at.y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void initialize ()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth >> 1;
		// The splash frames, ids 2, 3 and 4, shown one per loadPhase.
		for (int i = 0; i < pendingImages.length; i++)
			pendingImages[i] = loadFrame(SPLASH_FIRST + i);
	}

	public final void redraw ()
	{
		repaint();
		serviceRepaints();
	}

	// Shows the wait sign at once; the rest of the screen stays as it is
	public final void refresh ()
	{
		// The same 24 px square that drawWaitSign fills.
		repaint(centerX - 12, (screenHeight >> 1) - 12, 24, 24);
		serviceRepaints();
	}

	public final void beginLoad ()
	{
		progress = 0;
		// The bar measures the start-up steps until prepare sets the end to the queued images.
		progressEnd = STARTUP_STEPS;
		queued.removeAllElements();
		redraw();
	}

	// A loading step is over: frees what was dropped and shows the bar
	public final void endLoad ()
	{
		System.gc();
		redraw();
	}

	public final void setProgress (int n)
	{
		progress += n;
		redraw();
	}

	public final void completeLoad ()
	{
		// Fills the bar whatever steps were counted.
		progress = progressEnd;
		redraw();
	}

	public final void clearLevel ()
	{
		levelImages.clear();
		queued.removeAllElements();
	}

	// Asks for a level image; finishLoad loads what was asked for
	public final void requestImage (int imageId)
	{
		Integer id = new Integer(imageId);
		// An image already held, or already queued, is not asked for twice.
		if (find(imageId) == null && !queued.contains(id))
			queued.addElement(id);
	}

	// The rest of the bar measures the images asked for
	public final void prepare ()
	{
		// Call after the last requestImage and before finishLoad, so the bar ends full.
		progressEnd = progress + queued.size();
		redraw();
	}

	public final void finishLoad ()
	{
		for (int i = 0; i < queued.size(); i++)
		{
			int id = ((Integer) queued.elementAt(i)).intValue();
			// A missing resource is not stored but still counts as a step.
			store(id, loadFrame(id), id < 256);
			progress++;
			redraw();
		}
		queued.removeAllElements();
	}

	public final Image loadImage (int id)
	{
		return load(id, id < 256);
	}

	public final Image[] loadImages (int first, int count, boolean keep)
	{
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++)
			images[i] = load(first + i, keep);
		return images;
	}

	// The image straight from its resource, or null when there is none
	public final Image loadFrame (int id)
	{
		try
		{
			return Image.createImage(new StringBuffer().append('/').append(id).append(".png").toString());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// The frames from first on while there is one of the first frame's size
	public final Image[] loadFrames (int first, boolean keep)
	{
		Vector frames = new Vector();
		Image start = load(first, keep);
		// Frames run from first on until an id is missing or differs in size from the first. Each
		// next id is first plus the frames so far. A missing first frame gives an empty array.
		for (Image image = start; image != null && image.getWidth() == start.getWidth() && image.getHeight() == start.getHeight(); image = load(first + frames.size(), keep))
			frames.addElement(image);
		Image[] result = new Image[frames.size()];
		frames.copyInto(result);
		return result;
	}

	public final void releaseImage (int id)
	{
		Integer key = new Integer(id);
		// The id may be in either table.
		keptImages.remove(key);
		levelImages.remove(key);
	}

	// A backdrop stays loaded for the whole run whatever its id
	public final Image loadBackdrop (int id)
	{
		return load(id, true);
	}

	// Lays rows out in pages of what fits in height and shows the first page
	public final void drawRows (byte[][] rows, int font, int colourIndex, int colour, int height)
	{
		panelRows = rows;
		panelFont = font;
		panelColourIndex = colourIndex;
		panelColour = colour;
		// At least one row per page, so showPage never divides by zero.
		pageRows = Math.max(1, height / (Text.rowHeights[font] + 1));
		turnDirection = 0;
		showPage(0);
	}

	public final void drawPanel (Graphics g, int x, int y, int h, int right)
	{
		// cells holds only the rows of the current page.
		byte[][] rows = cells;
		int rowHeight = Text.rowHeights[panelFont] + 1;
		g.setColor(panelColour);
		g.fillRect(x, y, right - x, h);
		g.setColor(0x9a9a9a);
		g.drawRect(x - 1, y - 1, right - x + 1, h + 1);
		g.setColor(0xffffff);
		for (int i = 0; i < rows.length; i++)
			Text.drawText(g, panelColourIndex, rows[i], x + 3, y + 1 + i * rowHeight, x + 1, right - 1, 0);
		g.setColor(0xffd24a);
		if (page > 0)
			g.fillTriangle(right - 6, y + 1, right - 1, y + 6, right - 11, y + 6);
		// Triangles show that pages lie above or below.
		if ((page + 1) * pageRows < panelRows.length)
			g.fillTriangle(right - 6, y + h - 1, right - 1, y + h - 6, right - 11, y + h - 6);
	}

	public final void prevPanel ()
	{
		startTurn(-1);
	}

	public final void nextPanel ()
	{
		startTurn(1);
	}

	// Called each tick while a panel is up: turns on while a key is held, repaints a changed page
	public final void updatePanel ()
	{
		// While a key is held the page turns every TURN_REPEAT ticks. The first turn is at once,
		// in startTurn.
		if (turnDirection != 0 && ++turnTicks >= TURN_REPEAT)
		{
			turnTicks = 0;
			showPage(page + turnDirection);
		}
		if (panelChanged)
		{
			panelChanged = false;
			repaint();
		}
	}

	// The key that turns pages is let go
	public final void stopTurning ()
	{
		turnDirection = 0;
	}

	// The prompt and the typed text with its cursor, in a box of two rows of font 0
	public final void drawTitle (Graphics g, int x, int y, int colour, int colourIndex)
	{
		int rowHeight = Text.rowHeights[0] + 1;
		int right = screenWidth - x;
		g.setColor(colour);
		g.fillRect(x - 1, y, right - x + 2, 2 * rowHeight);
		Text.drawText(g, colourIndex, game.textPrimary.textOf(promptId), x + 3, y + 1, x, right, 0);
		byte[] typed = Text.textBytes(0, inputText.toString());
		Text.drawText(g, 1, typed, x + 3, y + 1 + rowHeight, x, right, 0);
		// The cursor blinks 400 ms on, 400 ms off.
		if ((System.currentTimeMillis() / 400 & 1) == 0)
		{
			g.setColor(0xffffff);
			g.fillRect(x + 4 + Text.measure(0, typed, typed.length), y + 3 + rowHeight, 2, rowHeight - 6);
		}
	}

	public final void beginInput (short textId, String text, int max)
	{
		promptId = textId;
		inputMax = max;
		inputText.setLength(0);
		inputText.append(text);
		lastTapKey = 0;
		upperCase = true;
	}

	/*
	 * Phone keypad typing: a digit key types the first character of its group and, pressed again
	 * within a second, steps through the group. # switches capitals, * and left delete, right
	 * ends the character so the same key types the next one. Letters the host sends are typed.
	 */
	public final void moveCursor (int key)
	{
		int length = inputText.length();
		long now = System.currentTimeMillis();
		if (key >= '0' && key <= '9')
		{
			String group = KEYPAD[key - '0'];
			// A repeat within TAP_MILLIS replaces the last character: 2 pressed three times types
			// a, then b, then c, in capitals when upperCase is set.
			if (key == lastTapKey && now - lastTapTime < TAP_MILLIS && length > 0)
			{
				tapIndex = (tapIndex + 1) % group.length();
				inputText.setCharAt(length - 1, letter(group.charAt(tapIndex)));
			}
			else if (length < inputMax)
			{
				tapIndex = 0;
				inputText.append(letter(group.charAt(0)));
			}
			else
				key = 0;
			lastTapKey = key;
			lastTapTime = now;
			return;
		}
		// Any non-digit ends the tap run, so the next digit starts a new character.
		lastTapKey = 0;
		if (key == '#')
			upperCase = !upperCase;
		else if ((key == '*' || actionOf(key) == 2) && length > 0)
			inputText.setLength(length - 1);
		else if (((key >= 'a' && key <= 'z') || (key >= 'A' && key <= 'Z')) && length < inputMax)
			inputText.append((char) key);
	}

	public final void keyPressed (int key)
	{
		// State 0 is the level, 1 the menu, 2 the splash where a key advances it, and 3 loading,
		// which ignores keys.
		switch (game.state)
		{
			case 0:
				game.level.keyPressed(key);
				break;
			case 1:
				game.menu.handleKey(key);
				break;
			case 2:
				loadPhase++;
				break;
		}
	}

	public final void keyReleased (int key)
	{
		switch (game.state)
		{
			case 0:
				game.level.keyReleased(key);
				break;
			case 1:
				game.menu.handlePanelKey(key);
				break;
		}
	}

	protected final void hideNotify ()
	{
		game.onPause();
	}

	protected final void showNotify ()
	{
		game.signalLoadDone();
		if (redrawPending)
			repaint();
	}

	protected final void paint (Graphics g)
	{
		redrawPending = false;
		switch (game.state)
		{
			case 0:
				game.level.paint(g);
				break;
			case 1:
				game.menu.render(g);
				break;
			case 2:
				GameScreen.clearScreen(g);
				int phase = loadPhase;
				// Past the last splash frame, only the cleared screen is drawn.
				Image splash = phase < pendingImages.length ? pendingImages[phase] : null;
				if (splash != null)
					g.drawImage(splash, centerX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 3:
				GameScreen.clearScreen(g);
				int width = screenWidth - 40;
				int top = (screenHeight >> 1) - 4;
				g.setColor(0x8fa3bf);
				g.drawRect(19, top - 1, width + 1, 9);
				g.setColor(0xff9a1a);
				// Math.max keeps an unset end from dividing by zero, and Math.min caps an
				// overshoot. With a 200 px bar, 30 of 60 steps fill 100 px.
				g.fillRect(20, top, Math.min(width, width * progress / Math.max(1, progressEnd)), 8);
				break;
		}
		if (busy)
			drawWaitSign(g);
	}

	// An hourglass in the middle of the screen
	private void drawWaitSign (Graphics g)
	{
		int x = centerX, y = screenHeight >> 1;
		g.setColor(0);
		g.fillRect(x - 12, y - 12, 24, 24);
		g.setColor(0xffd24a);
		g.fillTriangle(x - 7, y - 9, x + 7, y - 9, x, y);
		g.fillTriangle(x - 7, y + 9, x + 7, y + 9, x, y);
	}

	private Image find (int id)
	{
		Integer key = new Integer(id);
		Image image = (Image) keptImages.get(key);
		return image != null ? image : (Image) levelImages.get(key);
	}

	private Image store (int id, Image image, boolean keep)
	{
		if (image != null)
			(keep ? keptImages : levelImages).put(new Integer(id), image);
		return image;
	}

	private Image load (int id, boolean keep)
	{
		Image image = find(id);
		// A missing image is never stored, so it is tried again on every call.
		return image != null ? image : store(id, loadFrame(id), keep);
	}

	private void startTurn (int direction)
	{
		turnDirection = direction;
		turnTicks = 0;
		showPage(page + direction);
	}

	private void showPage (int n)
	{
		// Pages round up: 10 rows at 4 per page make 3 pages, the last with 2 rows. Page 0 is
		// allowed with no rows, so an empty panel still shows.
		int pages = (panelRows.length + pageRows - 1) / pageRows;
		if (n < 0 || (n >= pages && n > 0))
			return;
		page = n;
		int count = Math.max(0, Math.min(pageRows, panelRows.length - n * pageRows));
		byte[][] rows = new byte[count][];
		System.arraycopy(panelRows, n * pageRows, rows, 0, count);
		cells = rows;
		panelChanged = true;
	}

	private char letter (char c)
	{
		return upperCase ? Character.toUpperCase(c) : c;
	}
}

/*
 * Holds the scene state of a running level: a camera that follows level.enemies[0], a timed
 * message panel, a small pool of short-lived effects, and the scripted stage steps of a few
 * levels. Each frame, update runs the level script first, then moves the camera and applies the
 * shake, refreshes viewRect, counts down the message and ages the effects. paint then draws the
 * effects in whatever translation the caller set, resets the translation to the screen origin, and
 * draws the HUD and the message panel. reset sets snap, so the camera jumps to the player on the
 * next update instead of easing in.
 */
package unnamed;

import com.zenvalin.blob.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The scene of a level, and the static tables of tiles and messages
public final class Tables
{
	public static int[] layerOffsets = { 600, 700, 800 };
	// per message id, bits 0..11 name the images 256 + flagIds[bit] shown with it
	public static short[] tileFlags = new short[256];
	// the flag images are key signs: Left, Right, Up, Down, 1, 3, 2/5, 0, 8, 7, 9, 4/6
	static
	{
		// Each value is a bit mask over flagIds: 3 sets bits 0 and 1, so message 1 shows images
		// 256+310 and 256+311, and 0x700 sets bits 8 to 10.
		tileFlags[1] = 3;
		tileFlags[2] = 4;
		tileFlags[3] = 16;
		tileFlags[4] = 32;
		tileFlags[5] = 64;
		tileFlags[11] = 128;
		tileFlags[17] = 8;
		tileFlags[18] = 0x700;
	}
	public static int[] flagIds = { 310, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321 };

	// level script step
	public int stage;
	// the visible area in fixed point: min x, min y, max x, max y
	public int[] viewRect = new int[4];
	// detail level 0..2
	public int detailLevel;
	public byte variant, previousVariant;
	public Image backdrop;
	public int textX, textY;
	// bit 0: the effect list is full
	public int flags;
	// a 5-bit blink cycle, one step a frame
	public int animFlags;
	// frames since the scene started; below 0 play is held that many frames
	public int phase;
	public boolean musicEnabled = true, soundOn = true;
	// top left of the screen in level pixels, with the shake
	public int cameraX, cameraY;
	private Game level;

	/**
	 * Eased camera target in pixels, kept without shake so the shake never builds up in it.
	 */
	private int focusX, focusY;
	/**
	 * Horizontal look-ahead in pixels, added to the camera target.
	 */
	private int lead;
	private boolean snap;

	/**
	 * An id of -1 means no message; messageTime holds the milliseconds left and falls by
	 * Main.frameDelay each update.
	 */
	private int messageId = -1, messageTime;
	private byte[][] messageRows;
	private short messageFlags;

	/**
	 * stageTime counts the milliseconds since stage last differed from lastStage.
	 */
	private int lastStage, stageTime;

	// each effect: type (0 score mark, 1 burst, 2 ring), x, y, age, life, value, kind
	private int[][] effects = new int[16][7];
	/**
	 * The live effects are the first effectCount rows; rows are reused and never reallocated.
	 */
	private int effectCount;
	private static final int[] burstColours = { 0xffffff, 0xcccccc, 0x9fc6ff, 0xffffff, 0xffa200, 0xff3b3b };

	public Tables (Game g)
	{
		level = g;
	}

	/**
	 * Formats milliseconds as m:ss, so 65000 gives s = 65 and "1:05".
	 */
	public static byte[] formatTime (int ms)
	{
		int s = ms / 1000;
		StringBuffer b = new StringBuffer().append(s / 60).append(':');
		if (s % 60 < 10)
			b.append('0');
		return Text.textBytes(3, b.append(s % 60).toString());
	}

	public final void showMessage (int textId)
	{
		// Asking again for the message already shown does not restart its timer; a text that is
		// not loaded comes back empty and is skipped.
		if (textId == messageId)
			return;
		if (level.texts.textOf(textId).length != 0)
			show(textId, level.texts.rowsOf(textId));
	}

	public final void markArea (int x, int y, int value, int life)
	{
		add(0, x, y, life < 10 ? 10 : life, value, 0);
	}

	public final void markEffect (int x, int y, int kind)
	{
		add(1, x, y, 6, 0, kind);
	}

	public final void pulse (int x, int y, int r, int kind)
	{
		add(2, x, y, kind == 1 ? 6 : 3, r, kind);
	}

	public final void showPickup (int[] reward)
	{
		if (reward == null)
			return;
		if (reward[0] == 1)
			showMessage(42);
		else if (reward[0] == 3)
		{
			byte[][] rows = level.texts.rowsOf(41);
			byte[][] shown = new byte[rows.length][];
			System.arraycopy(rows, 0, shown, 0, rows.length);
			shown[rows.length - 1] = Text.joinRows(new byte[][] { rows[rows.length - 1], Text.textBytes(3, " "), Text.numberBytes(3, reward[1]) });
			show(41, shown);
		}
	}

	public final void nudge (int n)
	{
		phase = n;
	}

	// the camera runs ahead of the player, for scripted scenes
	public final void advance ()
	{
		// Grows by 2 a call up to a third of the screen width, so a width of 240 caps it at 80
		// after 40 calls.
		if (lead < GameCanvas.screenWidth / 3)
			lead += 2;
	}

	public final void reset ()
	{
		effectCount = 0;
		messageId = -1;
		messageRows = null;
		lead = 0;
		phase = 0;
		animFlags = 0;
		flags = 0;
		snap = true;
		lastStage = stage;
		stageTime = 0;
	}

	public final boolean hasLineOfSight (int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1, dy = y2 - y1;
		int steps = ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) ? (dx < 0 ? -dx : dx) : (dy < 0 ? -dy : dy)) >> 13;
		for (int i = 0; i <= steps; i++)
		{
			int x = steps == 0 ? x2 : x1 + (int) ((long) dx * i / steps);
			int y = steps == 0 ? y2 : y1 + (int) ((long) dy * i / steps);
			if (x >= 0 && y >= 0 && (x >> 15) < level.width && (y >> 15) < level.height && level.game.tileKind(x >> 15, y >> 15) != -1)
				return false;
		}
		return true;
	}

	public final void apply ()
	{
		Main.musicEnabled = musicEnabled;
		Main.soundOn = soundOn;
	}

	public final void update ()
	{
		script();
		Vec2 c = level.enemies[0].body.center();
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		// The target centres the player, plus lead, clamped to the level's pixel size (width <<
		// 5).
		int tx = clamp((c.x >> 10) + lead - (w >> 1), (level.width << 5) - w);
		int ty = clamp((c.y >> 10) - (h >> 1), (level.height << 5) - h);
		if (snap)
		{
			focusX = tx;
			focusY = ty;
			snap = false;
		}
		else
		{
			// Eases a quarter of the gap each frame: from 0 toward 100 gives 25, then 43.
			focusX += (tx - focusX) >> 2;
			focusY += (ty - focusY) >> 2;
		}
		cameraX = focusX;
		cameraY = focusY;
		int s = level.shake[0];
		if (s > 0)
		{
			// nextInt may be negative, so the offset lies within ±(s >> 2). The shake decays to
			// 3/4 each frame: 16, 12, 9, 6, 4, 3, 2, 1, 0.
			cameraX += RandomSource.random.nextInt() % ((s >> 2) + 1);
			cameraY += RandomSource.random.nextInt() % ((s >> 2) + 1);
			level.shake[0] = s * 3 >> 2;
		}
		viewRect[0] = cameraX << 10;
		viewRect[1] = cameraY << 10;
		// The shift binds after the addition, so this is (cameraX + w) << 10.
		viewRect[2] = cameraX + w << 10;
		viewRect[3] = cameraY + h << 10;

		if (messageId != -1 && (messageTime -= Main.frameDelay) <= 0)
		{
			messageId = -1;
			messageRows = null;
		}
		for (int i = 0; i < effectCount; i++)
		{
			// Expired rows are swapped with the last live row, and i-- rechecks the row that moved
			// in; the order of effects is not kept.
			if (++effects[i][3] >= effects[i][4])
			{
				int[] e = effects[i];
				effects[i] = effects[--effectCount];
				effects[effectCount] = e;
				i--;
			}
		}
		flags = effectCount == effects.length ? 1 : 0;
		animFlags = animFlags + 1 & 31;
		phase++;
	}

	public final void paint (Graphics g)
	{
		for (int i = 0; i < effectCount; i++)
		{
			int[] e = effects[i];
			int age = e[3];
			switch (e[0])
			{
				case 0:
					g.setColor(0xffd24a);
					byte[] text = Text.joinRows(new byte[][] { Text.textBytes(3, "+"), Text.numberBytes(3, e[5]) });
					Text.drawText(g, 3, text, e[1] - (Text.measure(3, text, text.length) >> 1), e[2] - 20 - age * 2, cameraX, cameraX + GameCanvas.screenWidth, 0);
					break;
				case 1:
					g.setColor(burstColours[e[6] < burstColours.length ? e[6] : 0]);
					for (int k = 0; k < 6; k++)
					{
						// Six 3×3 dots whose Vec2 length argument grows with age, so the burst
						// spreads.
						Vec2 d = new Vec2(k * 1098066, (long) (age * 3 + 2) << 10, false);
						g.fillRect(e[1] + (d.x >> 10) - 1, e[2] + (d.y >> 10) - 1, 3, 3);
					}
					break;
				case 2:
					int r = e[5] + age * 3;
					g.setColor(e[6] == 1 ? 0xd0e8ff : 0x808080);
					if (e[6] == 1)
						g.drawArc(e[1] - r, e[2] - (r >> 2), r << 1, r >> 1, 0, 360);
					else
						g.fillRect(e[1] - 1, e[2] - age * 2, 2, 2);
					break;
			}
		}
		// Everything below draws in screen coordinates, unaffected by the camera translation.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;

		Enemy p = level.enemies[0];
		g.setColor(0x202020);
		g.fillRect(3, 3, 52, 7);
		g.setColor(0xd02020);
		// The full 50-pixel bar stands for 100 << 10 health, so 51200 draws 25 pixels.
		g.fillRect(4, 4, p.health * 50 / (100 << 10), 5);
		g.setColor(0xffffff);
		byte[] text = Text.numberBytes(3, level.score + level.scores[0]);
		Text.drawText(g, 3, text, (w - Text.measure(3, text, text.length)) >> 1, 2, 0, w, 0);
		Text.drawText(g, 3, formatTime(level.time), w - 3, 2, 0, w, Graphics.RIGHT);

		if (messageRows != null)
		{
			int rh = Text.rowHeights[3];
			// The panel is sized to its rows and sits 4 pixels above the screen bottom; drawRect
			// spans one pixel more, hence w - 9 and ph - 1.
			int ph = messageRows.length * rh + 6;
			int top = h - ph - 4;
			g.setColor(0x202020);
			g.fillRect(4, top, w - 8, ph);
			g.setColor(0x909090);
			g.drawRect(4, top, w - 9, ph - 1);
			g.setColor(0xffffff);
			for (int i = 0; i < messageRows.length; i++)
				Text.drawText(g, 3, messageRows[i], (w - Text.measure(3, messageRows[i], messageRows[i].length)) >> 1, top + 3 + i * rh, 6, w - 6, 0);
			int x = 6;
			// Flag icons sit in a row above the panel, bottom-anchored; images that fail to load
			// are skipped without leaving a gap.
			for (int bit = 0; bit < 12; bit++)
			{
				Image image;
				if ((messageFlags & 1 << bit) != 0 && (image = level.assets.loadImage(256 + flagIds[bit])) != null)
				{
					g.drawImage(image, x, top - 2, Graphics.BOTTOM | Graphics.LEFT);
					x += image.getWidth() + 2;
				}
			}
		}
	}

	private void show (int textId, byte[][] rows)
	{
		messageId = textId;
		messageRows = rows;
		messageFlags = textId >= 0 && textId < tileFlags.length ? tileFlags[textId] : 0;
		// Shown for 2500 ms plus 700 ms per row, so two rows last 3900 ms.
		messageTime = 2500 + 700 * rows.length;
	}

	private void add (int type, int x, int y, int life, int value, int kind)
	{
		// When all 16 rows are live, the new effect is dropped.
		if (effectCount == effects.length)
			return;
		int[] e = effects[effectCount++];
		e[0] = type;
		e[1] = x;
		e[2] = y;
		e[3] = 0;
		e[4] = life;
		e[5] = value;
		e[6] = kind;
	}

	private static int clamp (int v, int max)
	{
		// A level smaller than the screen gives a negative max; halving it centres the level, so
		// 160 pixels on a 240-pixel screen gives -40.
		if (max < 0)
			return max >> 1;
		return v < 0 ? 0 : v > max ? max : v;
	}

	private boolean inView (int[] b)
	{
		return viewRect[2] >= b[0] && viewRect[0] <= b[2] && viewRect[3] >= b[1] && viewRect[1] <= b[3];
	}

	// steps of the level scripts that Enemy and Unit leave to the scene
	private void script ()
	{
		// Levels 107 and 112 go from stage 1 to 2 after 20 s. Level 133 leaves stage 1 on the last
		// frame of message 168, before update clears it. Level 134 goes to stage 2 two seconds
		// after entering stage 1.
		if (stage != lastStage)
		{
			lastStage = stage;
			stageTime = 0;
		}
		stageTime += Main.frameDelay;
		Enemy[] enemies = level.enemies;
		Unit[] units = level.units;
		switch (level.levelId)
		{
			case 93:
				if (stage == 1 && messageId == -1 && stageTime > 1000)
					stage = 2;
				break;
			case 107:
			case 112:
				if (stage == 0)
				{
					for (int i = 0; i < units.length; i++)
						if (units[i].type == 4 && !units[i].isInactive() && inView(units[i].getBounds()))
							stage = 1;
				}
				else if (stage == 1 && stageTime > 20000)
					stage = 2;
				else if (stage == 2 && messageId == -1)
					stage = 3;
				break;
			case 123:
				if (stage == 0)
				{
					for (int i = 0; i < units.length; i++)
						if (units[i].type == 5 && !units[i].isInactive() && inView(units[i].getBounds()))
							stage = 1;
				}
				break;
			case 133:
				if (stage == 0)
				{
					for (int i = 1; i < enemies.length; i++)
						if (inView(enemies[i].body.getBounds()))
							stage = 1;
				}
				else if (stage == 1 && messageId == 168 && messageTime <= Main.frameDelay)
					stage = 2;
				break;
			case 134:
				if (stage == 0)
					stage = 1;
				else if (stage == 1 && stageTime > 2000)
					stage = 2;
				break;
		}
	}
}

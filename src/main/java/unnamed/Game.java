/*
 * Runs one level: load reads the level through Main, builds a fresh World and resets the scene;
 * update then steps every object and the world each frame, and paint draws the tile layers around
 * them. The first enemy is the one the keys steer, and its finishing without a crash leads to
 * complete, which saves progress and loads the next campaign level. Pause and restart requests
 * wait in nextScreen until the next update. Drawing and updating both branch on stage and
 * scene.phase.
 */
package unnamed;

import com.zenvalin.blob.Main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A level in play
public final class Game
{
	// per layer-1 tile: the wall keeps the background drawn behind it
	public static boolean[] passable = new boolean[256];
	// per layer-0 tile: the blob's light marker is hidden over it
	public static boolean[] blocked = new boolean[256];
	// per connector type, handed to Constraint(p, q, stiffness, limit, length): the stiffness (0x400
	// rigid), the break limit (-1 none, below -1 relative to the length) and the rest length (-1 the
	// distance at load)
	public static int[] stiffnesses = { 1024, 1024, 256, 1024, 512, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024 };
	public static int[] breakLimits = { -1, -1, -1, -2048, -3072, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	public static int[] restLengths = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	static
	{
		passable[5] = passable[6] = passable[71] = true;
		blocked[8] = blocked[9] = blocked[30] = blocked[36] = true;
	}

	public Main game;
	public GameCanvas assets;
	public Text texts;
	public Tables scene;
	public World world;

	public int width, height;
	public byte[][][] layers;
	public byte[][] tileTypes;
	public Vec2[][] polygons;
	public Enemy[] enemies;
	public Unit[] units;
	public LevelLayout[] layouts;
	public Gate[] gates;
	public Trigger[] triggers;
	public Constraint[] constraints;
	public short[][] pickups;
	public int pickupCount;
	public boolean[] columnMarks, rowMarks, columnFlags, rowFlags;
	public int spawnCount;

	public int levelId;
	// 0 play, 2 restart after a crash, 6 the level-code panel until a key
	public int stage;
	// 1 pause, 2 restart, set from keys and the pause menu
	public int nextScreen = -1;
	public int score, time, moves;
	public int[] scores = new int[2], collected = new int[2], shake = new int[2];
	public String loadedLevel;

	// 0 the campaign, 1 a single level from Level select or Bonus levels
	private byte screen;
	private int startScore;
	// keypad bits held down, handed to the player's inputMask every frame
	private int heldMask;

	public Game (Main m)
	{
		game = m;
		assets = m.canvas;
		texts = m.textSecondary;
		scene = new Tables(this);
	}

	/**
	 * Bounds are in fixed point, where 1 << 15 is one 32 px tile. For each column in the bounds
	 * whose bottom row holds layer-2 tile 37, the code climbs while the tile above is also 37. It
	 * returns the highest such row, or -1. For example, bounds[3] = 3 << 15 gives bottom = 2,
	 * because of the -1, so a box ending exactly on a row line tests the row above.
	 */
	public final int findEdge (int[] bounds)
	{
		int first = bounds[0] >> 15, last = bounds[2] >> 15, bottom = (bounds[3] - 1) >> 15;
		if (first < 0)
			first = 0;
		if (last >= width)
			last = width - 1;
		if (bottom >= height)
			bottom = height - 1;
		int edge = -1;
		for (int i = first; i <= last; i++)
		{
			int j = bottom;
			if (j < 0 || layers[2][i][j] != 37)
				continue;
			while (j > 0 && layers[2][i][j - 1] == 37)
				j--;
			if (edge == -1 || j < edge)
				edge = j;
		}
		return edge;
	}

	public final boolean isSolid (int column, int row)
	{
		return game.tileKind(column, row) != -1;
	}

	/**
	 * Screen 1 starts the score, time and moves from zero. startScore is what a restart puts back.
	 */
	public final void setScreen (byte s)
	{
		screen = s;
		if (s == 1)
		{
			score = 0;
			time = 0;
			moves = 0;
		}
		startScore = score;
		load();
	}

	public final void reset ()
	{
		drop();
	}

	public final void update ()
	{
		// A pause clears held inputs and heldMask so that no key stays stuck down when play
		// resumes.
		if (nextScreen == 1)
		{
			nextScreen = -1;
			enemies[0].clearInputs();
			heldMask = 0;
			game.state = 1;
			game.menu.changeMenu((byte) 1);
			return;
		}
		// Load resets the scene, so the crash message has to be shown after it.
		if (nextScreen == 2 || stage == 2)
		{
			boolean crashed = stage == 2;
			nextScreen = -1;
			score = startScore;
			load();
			if (crashed)
				scene.showMessage(49);
			return;
		}
		// While the level-code panel is up, only the phase counts. keyPressed closes the panel
		// once the phase is past 3.
		if (stage == 6)
		{
			scene.phase++;
			return;
		}
		// A negative phase counts up to zero before play begins. Any key cuts it short.
		if (scene.phase < 0)
		{
			scene.phase++;
			return;
		}
		time += Main.frameDelay;
		// The keys 4 to 9 only change heldMask, and it is merged into the input mask again on
		// every frame.
		enemies[0].inputMask |= heldMask;
		for (int i = 0; i < enemies.length; i++)
			enemies[i].update();
		for (int i = 0; i < units.length; i++)
			units[i].update();
		for (int i = 0; i < gates.length; i++)
			gates[i].update();
		for (int i = 0; i < triggers.length; i++)
			if (triggers[i] != null)
				triggers[i].update();
		world.step();
		scene.update();
		// When the scene update opened the panel, its phase restarts at 0. The level can only
		// complete when the panel is not shown.
		if (stage == 6)
			scene.phase = 0;
		else if (enemies[0].finished && !enemies[0].isCrashed())
			complete();
	}

	public final void paint (Graphics g)
	{
		int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int cx = scene.cameraX, cy = scene.cameraY;
		Image back = assets.loadImage(468 + scene.variant);
		if (back == null)
			back = scene.backdrop;
		if (back != null)
		{
			int bw = back.getWidth(), bh = back.getHeight();
			// The backdrop scrolls at a quarter of the camera speed. The double modulo keeps the
			// first tile at or left of 0 for negative cameras: cx = -40 and bw = 100 give cx >> 2
			// = -10, then (-10 % 100 + 100) % 100 = 90, so x starts at -90.
			for (int x = -((cx >> 2) % bw + bw) % bw; x < w; x += bw)
				for (int y = -((cy >> 2) % bh + bh) % bh; y < h; y += bh)
					g.drawImage(back, x, y, Graphics.TOP | Graphics.LEFT);
		}
		g.translate(-cx, -cy);
		// Only the tiles on screen are drawn, clamped to the map.
		int c0 = cx >> 5, r0 = cy >> 5, c1 = (cx + w) >> 5, r1 = (cy + h) >> 5;
		if (c0 < 0)
			c0 = 0;
		if (r0 < 0)
			r0 = 0;
		if (c1 >= width)
			c1 = width - 1;
		if (r1 >= height)
			r1 = height - 1;
		drawLayer(g, 0, c0, r0, c1, r1);
		drawLayer(g, 1, c0, r0, c1, r1);
		for (int i = 0; i < layouts.length; i++)
			layouts[i].paint(g);
		g.setColor(0x6b4a22);
		for (int i = 0; i < constraints.length; i++)
		{
			Constraint c = constraints[i];
			Vec2 a = c.p1.position, b = c.p2 != null ? c.p2.position : c.anchor;
			// A line is skipped when its far end is the Integer.MAX_VALUE marker or the first
			// particle has flag 0x10.
			if (b != null && b.x != Integer.MAX_VALUE && (c.p1.flags & 0x10) == 0)
				g.drawLine(a.x >> 10, a.y >> 10, b.x >> 10, b.y >> 10);
		}
		for (int i = 0; i < gates.length; i++)
			gates[i].paint(g);
		for (int i = 0; i < triggers.length; i++)
			if (triggers[i] != null)
				triggers[i].paint(g);
		for (int i = 0; i < units.length; i++)
			units[i].paint(g);
		// Drawing in reverse leaves the first enemy on top of the others. Layer 2 then covers
		// every body.
		for (int i = enemies.length - 1; i >= 0; i--)
			enemies[i].paint(g);
		drawLayer(g, 2, c0, r0, c1, r1);
		scene.paint(g);
		if (stage == 6)
		{
			int y = (h >> 2) + 10 + scene.textY;
			assets.drawPanel(g, 13 + scene.textX, y, h / 2 - 20, w - 15 + scene.textX);
		}
	}

	public final void keyPressed (int key)
	{
		if (stage == 6)
		{
			if (scene.phase > 3)
				stage = 0;
			return;
		}
		if (scene.phase < 0)
			scene.phase = 0;
		// -7 is the menu key. It asks for a pause, which update carries out.
		if (key == -7)
		{
			nextScreen = 1;
			return;
		}
		Enemy p = enemies[0];
		switch (key)
		{
			case Canvas.KEY_NUM0:
				p.releaseTarget = true;
				return;
			case Canvas.KEY_NUM1:
				p.steerMode = 2;
				return;
			case Canvas.KEY_NUM3:
				p.steerMode = 1;
				return;
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM5:
				p.steerMode = 0;
				return;
		}
		// The earlier switch has already taken 5, so only 4, 6, 7, 8 and 9 reach maskOf here.
		if (key >= Canvas.KEY_NUM4 && key <= Canvas.KEY_NUM9)
		{
			heldMask |= maskOf(key);
			return;
		}
		// A move is counted only when up goes from released to held.
		if (GameCanvas.actionOf(key) == 0 && !p.upHeld)
			moves++;
		hold(p, key, true);
	}

	public final void keyReleased (int key)
	{
		Enemy p = enemies[0];
		if (key == Canvas.KEY_NUM0)
		{
			p.releaseTarget = false;
			return;
		}
		if (key >= Canvas.KEY_NUM4 && key <= Canvas.KEY_NUM9)
		{
			heldMask &= ~maskOf(key);
			return;
		}
		hold(p, key, false);
	}

	// The arrow keys hold the player's controls while down
	private static void hold (Enemy p, int key, boolean down)
	{
		switch (GameCanvas.actionOf(key))
		{
			case 0:
				p.upHeld = down;
				break;
			case 1:
				p.downHeld = down;
				break;
			case 2:
				p.leftHeld = down;
				break;
			case 3:
				p.rightHeld = down;
				break;
		}
	}

	private static int maskOf (int key)
	{
		switch (key)
		{
			case Canvas.KEY_NUM4:
				return 0x24;
			case Canvas.KEY_NUM6:
				return 0x12;
			case Canvas.KEY_NUM7:
				return 0x40;
			case Canvas.KEY_NUM8:
				return 0x08;
			case Canvas.KEY_NUM9:
				return 0x80;
		}
		return 0;
	}

	private void drawLayer (Graphics g, int layer, int c0, int r0, int c1, int r1)
	{
		byte[][] tiles = layers[layer];
		for (int i = c0; i <= c1; i++)
			for (int j = r0; j <= r1; j++)
				if (tiles[i][j] != -1)
				{
					// A cell value of -1 is empty. Any other value picks an image from the layer's
					// id range.
					Image image = assets.loadImage(Tables.layerOffsets[layer] + tiles[i][j]);
					if (image != null)
						g.drawImage(image, i << 5, j << 5, Graphics.TOP | Graphics.LEFT);
				}
	}

	private void load ()
	{
		// State 3 shows the progress bar while the level loads.
		game.state = 3;
		loadedLevel = null;
		Enemy[] old = enemies;
		assets.beginLoad();
		world = new World(this);
		world.active = true;
		DataInputStream s = game.openLevelStream(String.valueOf(levelId));
		game.loadLevel(s);
		// loadLevel is judged to have failed when it leaves the enemy array unchanged or without a
		// first enemy. The level is then dropped and menu 0 is shown.
		if (s == null || enemies == old || enemies.length == 0 || enemies[0] == null)
		{
			assets.completeLoad();
			drop();
			game.state = 1;
			game.menu.changeMenu((byte) 0);
			return;
		}
		game.buildLevelGeometry();
		assets.completeLoad();
		// The per-enemy arrays are sized to the level just loaded.
		scores = new int[enemies.length];
		collected = new int[enemies.length];
		shake = new int[enemies.length];
		stage = 0;
		nextScreen = -1;
		heldMask = 0;
		scene.stage = 0;
		scene.reset();
		scene.apply();
		scene.update();
		// loadedLevel is set only after a successful load.
		loadedLevel = String.valueOf(levelId);
		game.state = 0;
	}

	private void complete ()
	{
		score += scores[0];
		int i = indexOf(levelId);
		// A single level goes back to a menu: 44 when its id is not a campaign level, 4 otherwise.
		if (screen == 1)
		{
			game.state = 1;
			drop();
			game.menu.changeMenu(i == -1 ? (byte) 44 : (byte) 4);
			return;
		}
		if (i != -1)
			unlock(i + 2 > Text.levelIds.length ? Text.levelIds.length : i + 2);
		// Finishing the last campaign level, or an id outside the list, ends on menu 26.
		if (i == -1 || i == Text.levelIds.length - 1)
		{
			game.state = 1;
			drop();
			game.menu.changeMenu((byte) 26);
			return;
		}
		levelId = Text.levelIds[i + 1];
		try
		{
			// The save holds the next level, score, time and moves. A failed write is ignored and
			// play goes on.
			game.openRecordForWrite("save");
			game.recordOut.writeInt(levelId);
			game.recordOut.writeInt(score);
			game.recordOut.writeInt(time);
			game.recordOut.writeInt(moves);
			game.finishRecord(true);
		}
		catch (Exception e)
		{
		}
		// Screen 0 keeps the running score, so startScore becomes the score at the start of the
		// new level.
		setScreen((byte) 0);
		scene.showMessage(43);
	}

	private static int indexOf (int id)
	{
		for (int i = 0; i < Text.levelIds.length; i++)
			if (Text.levelIds[i] == id)
				return i;
		return -1;
	}

	// raises the count of reached levels, the first int of the "achi" record
	private void unlock (int reached)
	{
		try
		{
			// The bytes after the count are read and written back unchanged. The record is
			// rewritten only when reached is higher, and a missing record leaves nothing written.
			game.openRecordForRead("achi");
			int count = game.recordIn.readInt();
			byte[] rest = new byte[game.recordIn.available()];
			game.recordIn.readFully(rest);
			game.finishRecord(false);
			if (count >= reached)
				return;
			game.openRecordForWrite("achi");
			game.recordOut.writeInt(reached);
			game.recordOut.write(rest);
			game.finishRecord(true);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Dropping the world and the level images ends the level. Images with ids below 256 stay
	 * loaded.
	 */
	private void drop ()
	{
		world = null;
		loadedLevel = null;
		stage = 0;
		nextScreen = -1;
		heldMask = 0;
		scene.reset();
		assets.clearLevel();
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The scene of a level, and the static tables of tiles and messages
public final class Tables
{
	public static int[] layerOffsets = { 600, 700, 800 };
	public static short[] tileFlags = new short[256];
	public static int[] flagIds = new int[12];

	public int stage;
	public int[] viewRect = new int[4];
	public int playerCount;
	public byte variant, previousVariant;
	public Image backdrop;
	public int textX, textY;
	public int flags, animFlags, phase;
	public boolean musicEnabled = true, soundOn = true;
	private Game level;

	public Tables (Game g)
	{
		level = g;
	}

	public static byte[] formatTime (int ms) { return new byte[0]; }

	public final void setAnim (int textId) { }
	public final void markArea (int x, int y, int n, int m) { }
	public final void markEffect (int x, int y, int kind) { }
	public final void pulse (int x, int y, int r, int kind) { }
	public final void showPickup (int[] reward) { }
	public final void nudge (int n) { }
	public final void advance () { }
	public final void reset () { }
	public final boolean hasLineOfSight (int x1, int y1, int x2, int y2) { return true; }
	public final void apply () { }
	public final void update () { }
	public final void paint (Graphics g) { }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

// A movable block
public final class LevelLayout
{
	public static PolygonRenderer[] tiles;
	public Region world;
	public int handle = -1;

	public LevelLayout (Game g, byte type, int column, int row) { }

	public final void build () { world = new Region(0, false, false, false, false); }
	public final void paint (Graphics g) { }
}

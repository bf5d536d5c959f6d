package unnamed;

import javax.microedition.lcdui.Graphics;

// A door between two tile points
public final class Gate
{
	public Shape region;
	public boolean open;
	private Game level;

	public Gate (Game g, byte type, Vec2 from, Vec2 to, int value)
	{
		level = g;
		region = new Shape(g.world, new Vec2[] { new Vec2(from), new Vec2(to) }, new Vec2());
	}

	public final void setMode (byte mode, int value) { }
	public final void update () { }
	public final void paint (Graphics g) { }
}

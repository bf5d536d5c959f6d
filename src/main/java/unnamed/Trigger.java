package unnamed;

import javax.microedition.lcdui.Graphics;

// A switch on a tile that works its gate
public final class Trigger
{
	public int column, row;
	private Gate gate;

	public Trigger (Game g, byte type, Gate gatep, int columnp, int rowp)
	{
		gate = gatep;
		column = columnp;
		row = rowp;
	}

	public final void update () { }
	public final void paint (Graphics g) { }
}

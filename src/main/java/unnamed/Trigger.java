package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A switch on a tile, pressed while the player's body covers the tile's centre. Types: 1 holds
 * the gate open while pressed (it closes 30 frames after the switch is left), 2 opens it,
 * 3 opens or closes it at each press, 4 closes it.
 */
public final class Trigger
{
	public int column, row;
	private Game level;
	private byte type;
	private Gate gate;
	private boolean pressed;

	public Trigger (Game g, byte typep, Gate gatep, int columnp, int rowp)
	{
		level = g;
		type = typep;
		gate = gatep;
		column = columnp;
		row = rowp;
	}

	public final void update ()
	{
		boolean now = false;
		if (level.columnFlags[column] && level.rowFlags[row])
		{
			Region body = level.enemies[0].body;
			int[] bounds = body.getBounds();
			// Positions are in 2^15 per tile, so 16384 is half a tile: column 3's centre x is 3 *
			// 32768 + 16384 = 114688. The box test is a cheap rejection before the exact point
			// test.
			now = bounds[0] >> 15 <= column && bounds[2] >> 15 >= column && bounds[1] >> 15 <= row && bounds[3] >> 15 >= row
				&& body.containsPoint(new Vec2((column << 15) + 16384, (row << 15) + 16384));
		}
		// The gate is only told of a change, so a switch that stays pressed sends nothing more.
		if (now == pressed)
			return;
		pressed = now;
		switch (type)
		{
			case 1:
				gate.setMode(now ? (byte) 0 : (byte) 1, now ? 0 : 30);
				break;
			case 2:
				if (now)
					gate.setMode((byte) 0, 0);
				break;
			case 3:
				if (now)
					gate.setMode(gate.open ? (byte) 1 : (byte) 0, 0);
				break;
			case 4:
				if (now)
					gate.setMode((byte) 1, 0);
				break;
		}
	}

	// A plate on the tile's floor, green while its gate is open, with a knob while not pressed
	public final void paint (Graphics g)
	{
		// Drawn at 32 pixels a tile, so a pixel is a position >> 10.
		int x = column << 5, y = row << 5;
		g.setColor(0x505050);
		g.fillRect(x + 4, y + 28, 24, 4);
		g.setColor(gate.open ? 0x30c040 : 0xd03020);
		if (pressed)
			g.fillRect(x + 8, y + 26, 16, 2);
		else
			g.fillRect(x + 10, y + 22, 12, 6);
	}
}

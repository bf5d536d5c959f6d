package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A movable block. Types 0..8 cover widths x heights cells with (column, row) the bottom left
 * cell; type 5 is a round boulder, 2 and 6 are twice as heavy. Its particles are the tile
 * corners around its outline (the boulder: ten rim points and its centre), held rigid by
 * constraints between every pair.
 */
public final class LevelLayout
{
	/**
	 * Renderer 3 fills the boulder and renderer 0 fills the other blocks.
	 */
	public static PolygonRenderer[] tiles;
	private static final int[] widths = { 1, 3, 3, 1, 2, 1, 1, 2, 4 };
	private static final int[] heights = { 1, 1, 1, 3, 2, 1, 3, 1, 1 };
	private static final int[] colours = { 0xb07c3c, 0xb07c3c, 0x6c7480, 0xb07c3c, 0xa06c30, 0x8c8478, 0x6c7480, 0xb07c3c, 0xb07c3c };
	private static Vec2[] rim; // the boulder's outline around its centre

	public Region body;
	public int handle = -1;
	private Game level;
	private byte type;
	private int column, row;
	private Particle[] outline; // what is drawn: four corners, or the boulder's rim

	public LevelLayout (Game g, byte typep, int columnp, int rowp)
	{
		level = g;
		type = typep;
		column = columnp;
		row = rowp;
		if (rim == null)
		{
			rim = new Vec2[10];
			for (int i = 0; i < 10; i++)
				rim[i] = new Vec2(i * 6588397 / 10, 16 << 10, false);
		}
	}

	public final void build ()
	{
		// 0x800 is twice the 1.0 of 0x400.
		int mass = type == 2 || type == 6 ? 0x800 : 0x400;
		int width = widths[type], height = heights[type];
		// row is the bottom cell, so a block 3 high at row 5 starts at row 3.
		int left = column << 15, top = (row - height + 1) << 15;
		Particle[] particles;
		if (type == 5)
		{
			particles = new Particle[11];
			outline = new Particle[10];
			for (int i = 0; i < 10; i++)
				particles[i] = outline[i] = new Particle(new Vec2(left + 16384 + rim[i].x, top + 16384 + rim[i].y), mass);
			particles[10] = new Particle(new Vec2(left + 16384, top + 16384), mass);
		}
		else
		{
			// clockwise on screen from the top left corner, one particle per tile corner
			particles = new Particle[(width + height) << 1];
			outline = new Particle[4];
			int n = 0;
			for (int i = 0; i < width; i++)
				particles[n++] = new Particle(new Vec2(left + (i << 15), top), mass);
			for (int i = 0; i < height; i++)
				particles[n++] = new Particle(new Vec2(left + (width << 15), top + (i << 15)), mass);
			for (int i = width; i > 0; i--)
				particles[n++] = new Particle(new Vec2(left + (i << 15), top + (height << 15)), mass);
			for (int i = height; i > 0; i--)
				particles[n++] = new Particle(new Vec2(left, top + (i << 15)), mass);
			// The four corners, in the same clockwise order.
			outline[0] = particles[0];
			outline[1] = particles[width];
			outline[2] = particles[width + height];
			outline[3] = particles[width + height + width];
		}
		body = new Region(0, false, true, false, false);
		body.kind = 0;
		body.owner = this;
		body.iterations = 3;
		body.friction = 1024;
		body.particles = particles;
		for (int i = 0; i < particles.length; i++)
			for (int j = i + 1; j < particles.length; j++)
				body.constraints.addElement(new Constraint(particles[i], particles[j], 0x400, -1, -1));
		// The rest area is taken at build time.
		body.restArea = body.area();
		if (level.world != null && level.world.active)
			handle = level.world.addBody(body);
	}

	public final void paint (Graphics g)
	{
		PolygonRenderer renderer = tiles[type == 5 ? 3 : 0];
		renderer.triangulate(outline, null);
		renderer.fill(g, colours[type]);
		g.setColor(0x302010);
		for (int i = 0, j = outline.length - 1; i < outline.length; j = i++)
			g.drawLine(outline[j].position.x >> 10, outline[j].position.y >> 10, outline[i].position.x >> 10, outline[i].position.y >> 10);
	}
}

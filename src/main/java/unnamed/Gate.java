package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * A door: a wall 16 px thick from one tile point to the other. Opening slides it along its own
 * line until it clears its place (type 0 back past 'from', type 1 on past 'to'); closing slides
 * it back. 'value' is its speed in px per frame.
 */
public final class Gate
{
	/**
	 * 1024 is one px, so 8192 is 8 px.
	 */
	private static final int HALF = 8192; // half the thickness

	public Shape region;
	public boolean open; // the state the gate is moving to
	private Vec2 closed; // the shape's position when shut
	private Vec2 direction; // the way it slides when opening
	private int length, travel, shift, speed;
	private int delay; // frames until 'pending' becomes the state
	private boolean pending;

	public Gate (Game g, byte type, Vec2 from, Vec2 to, int value)
	{
		closed = new Vec2(from);
		// Type 0 slides from 'to' toward 'from'.
		direction = type == 0 ? from.difference(to) : to.difference(from);
		length = direction.length();
		// Sliding its length plus its thickness takes it fully out of its closed place.
		travel = length + 2 * HALF;
		// px per frame in fixed point.
		speed = value << 10;
		// The corners are relative to 'from', padded by half the thickness on every side.
		int minX = Math.min(0, to.x - from.x) - HALF;
		int minY = Math.min(0, to.y - from.y) - HALF;
		int maxX = Math.max(0, to.x - from.x) + HALF;
		int maxY = Math.max(0, to.y - from.y) + HALF;
		region = new Shape(g.world, new Vec2[] { new Vec2(minX, minY), new Vec2(maxX, minY), new Vec2(maxX, maxY), new Vec2(minX, maxY) }, new Vec2(from));
		// Only an active world gets the shape.
		if (g.world != null && g.world.active)
			g.world.addShape(region);
	}

	// Mode 0 opens the gate and mode 1 closes it, after the given number of frames
	public final void setMode (byte mode, int frames)
	{
		pending = mode == 0;
		delay = frames;
		if (frames == 0)
			open = pending;
	}

	public final void update ()
	{
		if (delay > 0 && --delay == 0)
			open = pending;
		int target = open ? travel : 0;
		if (shift == target)
			return;
		// Steps toward the target without passing it.
		shift = shift < target ? Math.min(shift + speed, target) : Math.max(shift - speed, target);
		region.move(new Vec2(closed.x + (int) ((long) direction.x * shift / length), closed.y + (int) ((long) direction.y * shift / length)));
	}

	// Drawn only inside its closed place, so it seems to slide into the wall
	public final void paint (Graphics g)
	{
		int[] local = region.localBounds;
		int[] now = region.getWorldBounds();
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		// Intersects the current clip. The old clip is put back after drawing.
		g.clipRect((closed.x + local[0]) >> 10, (closed.y + local[1]) >> 10, (local[2] - local[0]) >> 10, (local[3] - local[1]) >> 10);
		int x = now[0] >> 10, y = now[1] >> 10, width = (now[2] - now[0]) >> 10, height = (now[3] - now[1]) >> 10;
		g.setColor(0x9a7a48);
		g.fillRect(x, y, width, height);
		g.setColor(0x4a3418);
		g.drawRect(x, y, width - 1, height - 1);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A body: particles held by constraints
public final class Region
{
	public Particle[] particles;
	public Vector constraints;
	public int kind;
	public Object owner;
	public int iterations;
	public int friction;
	public int flags;
	public int contactFlags;
	public boolean settled;
	public int restArea;
	public Collider[] units;
	public int unitCount;
	public Vector joints, triggers, gates, regions, colliders, shapes, anchors;

	public Region (int a, boolean b, boolean c, boolean d, boolean e)
	{
		constraints = new Vector();
	}

	public final void build (Vec2[] ring, int mass) { }
	public final void setLimits (int a, int b, int c, int d) { }
	public final void step () { }
	public final void finish () { }
	public final Vec2 center () { return new Vec2(); }
	public final int[] getBounds () { return new int[4]; }
	public final Vec2 velocity () { return new Vec2(); }
	public final Vec2 stats () { return new Vec2(); }
	public final boolean containsPoint (Vec2 v) { return false; }
	public final int area () { return 0; }
	public final void applyForce (Vec2 f) { }
	public final void applyImpulse (Vec2 f) { }
	public final void moveTo (int surfaceY, int a, int b, boolean c) { }
	public final void stop () { }
	public final void integrate () { }
	public final void solve () { }
	public final void draw (Graphics g, Vec2 offset, int colour) { }
	public final void connect (Region r) { }
	public final void addParticle (Particle p) { }
	public final void sortEdges () { }
}

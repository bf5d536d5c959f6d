package unnamed;

// A round body on one particle
public final class Collider
{
	public Particle particle;
	public int radius;
	public int kind;
	public Object owner;
	public int counter;
	public Collider linked;
	public int handle = -1;
	public int[] cachedBounds = new int[4];
	public boolean boundsDirty = true;
	public boolean visible;
	// the constraint that holds this contact to what it touches, or null
	public Constraint attached;

	public Collider (Particle p, int r)
	{
		particle = p;
		radius = r;
	}

	public final int[] getBounds ()
	{
		return cachedBounds; // SKELETON
	}

	public final void addVertex (Vec2 force)
	{
	}
}

package unnamed;

// A round body on one particle
public final class Collider
{
	/**
	 * Collider.getBounds caches its result. Set boundsDirty after the particle moves or the radius
	 * changes, or stale bounds come back. The same array is returned each time.
	 */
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

	// min x, min y, max x, max y of the circle
	public final int[] getBounds ()
	{
		if (boundsDirty)
		{
			Vec2 p = particle.position;
			cachedBounds[0] = p.x - radius;
			cachedBounds[1] = p.y - radius;
			cachedBounds[2] = p.x + radius;
			cachedBounds[3] = p.y + radius;
			boundsDirty = false;
		}
		return cachedBounds;
	}

	// A force for the next integration only
	public final void addForce (Vec2 force)
	{
		// A particle with no velocity vector takes no force.
		if (particle.velocity != null)
			particle.velocity.add(force);
	}
}

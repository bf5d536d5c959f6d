package unnamed;

/*
 * A particle has a position, a previous position, a mass and a set of forces which are
 * cumulated in the velocity vector. A mass of Integer.MAX_VALUE makes the particle immovable.
 */
public final class Particle 
{
	
 	public Vec2 position;
	public Vec2 previous;
	public Vec2 velocity; // forces cumulated until the next integration
	public int mass;
	private Vec2 savedPosition;
	public int flags; // state bits tested and cleared by constraints
	
	public Particle (Vec2 pos, int mass)
	{
		position = pos;
		// Integer.MAX_VALUE marks an immovable particle, which gets no velocity or saved-position
		// vectors.
		this.mass = mass;
		
		previous = new Vec2 (position);
		
		if (mass != Integer.MAX_VALUE)
		{
			velocity = new Vec2 ();
			savedPosition = new Vec2 ();
		}
	}
	
	public final void integrate ()
	{
		
		if (mass == Integer.MAX_VALUE)
		{
			previous.x = position.x;
			previous.y = position.y;
			return;
		}
		
				
		// save the current position
		savedPosition.x = position.x;
		savedPosition.y = position.y;
		
		// ...the rest is just integration (kept optimized to some extent)
		position.x <<= 1;
		position.y <<= 1;
		
		position.x -= previous.x;
		position.y -= previous.y;
		
		// Masses of 0x400 and 0x800 skip the long division, for example a mass of 0x800 halves
		// velocity.
		if (mass == 0x400)
		{
			position.x += velocity.x;
			position.y += velocity.y;
		}
		else if (mass == 0x800)
		{
			position.x += velocity.x >> 1;
			position.y += velocity.y >> 1;
		}
		else
		{
			position.x += (int) (((long) velocity.x << 10) / mass);
			position.y += (int) (((long) velocity.y << 10) / mass);
		}
		
		previous.x = savedPosition.x;
		previous.y = savedPosition.y;
		
		// Forces count for a single step only.
		velocity.x = velocity.y = 0;
		
	}
	
	public final void applyForce (Vec2 force)
	{
		if (mass == Integer.MAX_VALUE)
			return;
		
		if (mass == 0x400)
		{
			velocity.x += force.x;
			velocity.y += force.y;
			return;
		}
		
		if (mass == 0x800) // special cases that avoid the multiplication
		{
			velocity.x += force.x << 1;
			velocity.y += force.y << 1;
			return;
		}
		
		// just multiply force's components by the factor of the mass
		velocity.x += (int)(((long)force.x * mass) >> 10);
		velocity.y += (int)(((long)force.y * mass) >> 10);
		
	}
	
}

package unnamed;

/*
 * A distance constraint between a particle and another particle, an anchor point
 * or a point on the edge of a body pair.
 */
public final class Constraint 
{

	//-:Fields:
	
	public Particle p1, p2; // the constrained particles
	public Vec2 anchor; // The anchor point -- may be null
	private BodyPair points; // the edge whose point is the other end -- may be null
	private int stiffness; // 0 is squashy and 0x400 is rigid
	private int limit; // The length at which the constraint breaks (-1 for none)
	private int length; // The length of the constraint
	
	/*
	 * Modes:
	 * 		0 - the error is corrected both ways
	 * 		1 - only a too long constraint is corrected
	 * 		2 - only a too short constraint is corrected
	 */
	public byte mode;
	
	// The following is an accumulative vector that can be touched in 
	// and out of methods so the casual object creation/collection cycle
	// can be avoided in practice
	private Vec2 delta;
	
	//-:Methods:
	
	//-:Constructor:
	// A length of -1 means the current distance; a limit below -1 is
	// relative to the length
	public Constraint (Particle firstp, Particle secondp, int stiff, int lim, int len)
	{
		p1 = firstp;
		p2 = secondp;
		this.points = null;
		stiffness = stiff;
		limit = lim;
		length = len;
		if (length == -1)
			length = p1.position.difference(p2.position).length();
		if (limit < -1)
			limit = (int) (((long) -length * limit) >> 10);
	
		mode = 0; // normal constraints
		delta = new Vec2();
	}
	
	public Constraint (Particle firstp, Vec2 anchp, int stiff, int lim, int len)
	{
		p1 = firstp;
		p2 = null;
		this.anchor = anchp;
		this.points = null;
		stiffness = stiff;
		limit = lim;
		length = len;
		if (length == -1)
			length = p1.position.difference(anchor).length();

		if (limit < -1)
			limit = (int) (((long) -length * limit) >> 10);

		mode = 0;
		delta = new Vec2();
	}

	public Constraint (Particle firstp, BodyPair edge, int stiff, int lim, int len)
	{
		p1 = firstp;
		p2 = null;
		anchor = null;
		this.points = edge;
		// The stiffness, limit and length arguments are ignored, and the length == -1 branch below
		// can never run.
		stiffness = 0x200;
		limit = 0x2800;
		length = 0;
		if (length == -1)
			length = p1.position.difference(anchor).length();

		if (limit < -1)
			limit = (int) (((long) -length * limit) >> 10);
			
		mode = 0;
		delta = new Vec2();
	}

	//-:Solve:
	// This function moves the particles as needed and returns whether
	// the constraint is inactive or needs to be broken.
	
	public final boolean solve (boolean splittable)
	{
		
		Particle first = p1, second = p2;
		Vec2 delta = this.delta;
		int len, err;
		
		// do nothing if inactive
		if (((first.flags & 0x10) != 0) 
		|| ((second != null && (second.flags & 0x10) != 0)))
			return true;
		
		if (second == null)
		{
			if (anchor == null)
			{
				// the other end is the point on the pair's edge given by its fraction
				delta.x = first.position.x - (int) ((long) points.first.position.x * (0x400 - points.fraction) >> 10)
							- (int) ((long) points.second.position.x * points.fraction >> 10);

				delta.y = first.position.y - (int) ((long) points.first.position.y * (0x400 - points.fraction) >> 10)
							- (int) ((long) points.second.position.y * points.fraction >> 10);
			}
			else
			{
				delta.x = first.position.x - anchor.x;
				delta.y = first.position.y - anchor.y;
			}
		}
				
		else {
			delta.x = first.position.x - second.position.x;
			delta.y = first.position.y - second.position.y;
		}
		
		if ((len = delta.length()) == 0) 
		{
			// particles on the top of each other
			return false;
		}
		
		// A limit above the length breaks when stretched past it; a limit below the length breaks
		// when squeezed under it.
		if (splittable && limit != -1 && ((limit > length && len > limit)
		|| (limit < length && len < limit)))
			return true; // the constraint breaks

		err = len - length; // note that it is signed
		
		if (mode == 1 && err < 0)
			return false;
		else if (mode == 2 && err > 0)
			return false;

		if (stiffness == 0x200)		
			err >>= 1;

		else if (stiffness < 0x400)
			err = (int)(((long)stiffness * err) >> 10);

		// delta becomes a unit direction; the int shift can overflow for distances above about
		// 2^21 units.
		delta.x = (delta.x << 10) / len;
		delta.y = (delta.y << 10) / len;

		// the portions of the error moved by the first particle and by the other end
		int deltaPortReal = err, deltaPortInv = err;

		BodyPair pair = this.points;
		if (second != null && second.mass != Integer.MAX_VALUE)
		{
			// split the error by the masses
			if (first.mass != Integer.MAX_VALUE)
			{
				if (first.mass == second.mass)
					deltaPortReal = deltaPortInv = err >> 1;
				else
				{
					// The lighter side moves more, because each side's share comes from the other
					// side's mass.
					deltaPortReal = err * second.mass / (first.mass + second.mass);
					deltaPortInv = err - deltaPortReal;
				}
			}
			// The second end moves toward the first along delta, while the first moves away below.
			second.position.x += delta.x * deltaPortInv >> 10;
			second.position.y += delta.y * deltaPortInv >> 10;
		}
		else if (pair != null && pair.first.mass != Integer.MAX_VALUE &&
			pair.second.mass != Integer.MAX_VALUE)
		{
			// the edge point moves as a particle of the pair's average mass
			if (first.mass != Integer.MAX_VALUE)
			{
				int pairMass = pair.first.mass + pair.second.mass >> 1;
				
				if (pairMass == first.mass)
					deltaPortReal = deltaPortInv = err >> 1;
				else
				{
					deltaPortReal = err * pairMass / (first.mass + pairMass);
					deltaPortInv = err - deltaPortReal;
				}
			}
			
			int moveX = delta.x * deltaPortInv >> 10,
				moveY = delta.y * deltaPortInv >> 10;
			
			// distribute the movement between the pair by the fraction
			pair.first.position.x += moveX * (0x400 - pair.fraction) >> 10;
			pair.first.position.y += moveY * (0x400 - pair.fraction) >> 10;
			pair.second.position.x += moveX * pair.fraction >> 10;
			pair.second.position.y += moveY * pair.fraction >> 10;
		}
		
		if (first.mass != Integer.MAX_VALUE)
		{
			first.position.x -= (deltaPortReal * delta.x) >> 10;
			first.position.y -= (deltaPortReal * delta.y) >> 10;
		}
		return false;
		
	}
	
	public final void release ()
	{
		// Clears flag bits 0x4 and 0x8 on both particles.
		p1.flags &= ~0xc;
		if (p2 != null)
			p2.flags &= ~0xc;
		else if (anchor != null)
			anchor.x = Integer.MAX_VALUE;
	}
}

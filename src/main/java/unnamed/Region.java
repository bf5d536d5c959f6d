package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A body: particles held by constraints. Its outline is the particles in clockwise order on screen.
public final class Region
{
	public Particle[] particles;
	public Vector constraints;
	public int kind;
	public Object owner;
	public int iterations;
	public int friction;
	public int flags; // bit 1: sticky, touching particles hold on
	// bit 1: touching something; bit 2: touching with a contact normal mostly sideways or from above
	public int contactFlags;
	public boolean settled; // the particles are stepped by their own colliders
	public int restArea;
	public Collider[] units; // one contact entry per outline particle
	public int unitCount;
	public Vector joints, triggers, gates, regions, colliders, shapes, anchors;

	// the outline, rope particles stepped with the body, and what the World sums per step
	Particle[] outline;
	/**
	 * Empty rather than null, so integrate can loop over it without a check.
	 */
	Particle[] extra = new Particle[0];
	Vec2 contact = new Vec2();
	int[] holdX, holdY; // per unit, the direction from the particle to what its sticky contact holds
	BodyPair[] holdEdge; // per unit, the body edge its sticky contact holds, or null for a fixed point
	Shape[] holdShape; // per unit, the gate its sticky contact holds, and where that gate was then
	Vec2[] holdFrom;
	final boolean soft, solid, pinned, weightless;
	private int pressure;
	// how far a sticky contact may be pulled off a floor, and off a wall or ceiling, before it lets go
	private static final int PEEL = 2048, PEEL_WALL = 8192;
	private static final int PUSH_OFF = 48; // the least force off the surface that makes a held particle let go

	// Solver iterations; soft: keeps its area by pressure; solid: collides; pinned: never moves;
	// weightless: no gravity
	public Region (int iterationCount, boolean softp, boolean solidp, boolean pinnedp, boolean weightlessp)
	{
		iterations = iterationCount;
		soft = softp;
		solid = solidp;
		pinned = pinnedp;
		weightless = weightlessp;
		constraints = new Vector();
		regions = new Vector();
	}

	// A ring of particles at the given points, listed clockwise on screen
	public final void build (Vec2[] ring, int mass)
	{
		int n = ring.length;
		particles = new Particle[n];
		units = new Collider[n];
		holdX = new int[n];
		holdY = new int[n];
		holdEdge = new BodyPair[n];
		holdShape = new Shape[n];
		holdFrom = new Vec2[n];
		for (int i = 0; i < n; i++)
		{
			particles[i] = new Particle(new Vec2(ring[i]), mass);
			// Each particle gets a contact entry of radius 0.
			units[i] = new Collider(particles[i], 0);
		}
		unitCount = n;
		// The outline is the particle array itself, so sortEdges is never needed.
		outline = particles;
	}

	/*
	 * Joins neighbouring outline particles with constraints of the given stiffness that break past
	 * limit (-1 never), sets the pressure that keeps a soft body's area, and the rest area (-1: 15/16
	 * of the area when finished, so a resting body flattens onto what it lies on).
	 */
	public final void setLimits (int stiffness, int pressurep, int limit, int area)
	{
		Particle[] ring = outline();
		for (int i = 0; i < ring.length; i++)
			constraints.addElement(new Constraint(ring[i], ring[(i + 1) % ring.length], stiffness, limit, -1));
		// a soft body also gets weak braces across itself, so it comes back round
		for (int i = 0; soft && i < ring.length >> 1; i++)
			constraints.addElement(new Constraint(ring[i], ring[i + (ring.length >> 1)], pressurep >> 3, -1, -1));
		pressure = pressurep;
		restArea = area;
	}

	// One step on its own, without gravity or contacts
	public final void step ()
	{
		integrate();
		solve();
	}

	public final void finish ()
	{
		if (restArea < 0)
			restArea = (int) ((long) Math.abs(area()) * 15 >> 4);
		stop();
	}

	public final Vec2 center ()
	{
		Particle[] ring = outline();
		long x = 0, y = 0;
		for (int i = 0; i < ring.length; i++)
		{
			x += ring[i].position.x;
			y += ring[i].position.y;
		}
		return new Vec2((int) (x / ring.length), (int) (y / ring.length));
	}

	// min x, min y, max x, max y
	public final int[] getBounds ()
	{
		// With no particles the bounds come back inverted.
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int i = 0; i < particles.length; i++)
		{
			Vec2 p = particles[i].position;
			if (p.x < b[0])
				b[0] = p.x;
			if (p.y < b[1])
				b[1] = p.y;
			if (p.x > b[2])
				b[2] = p.x;
			if (p.y > b[3])
				b[3] = p.y;
		}
		return b;
	}

	// The summed direction from the body into what it touched in the last step, zero when free
	public final Vec2 velocity ()
	{
		return new Vec2(contact);
	}

	// The sum of the particles' motion per frame
	public final Vec2 motion ()
	{
		Vec2 sum = new Vec2();
		for (int i = 0; i < particles.length; i++)
		{
			sum.add(particles[i].position);
			sum.subtract(particles[i].previous);
		}
		return sum;
	}

	public final boolean containsPoint (Vec2 v)
	{
		Particle[] ring = outline();
		boolean inside = false;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++)
		{
			Vec2 a = ring[i].position, b = ring[j].position;
			// The crossing test guarantees a.y != b.y, so the division is by a non-zero number.
			if ((a.y > v.y) != (b.y > v.y)
				&& v.x < a.x + (long) (b.x - a.x) * (v.y - a.y) / (b.y - a.y))
				inside = !inside;
		}
		return inside;
	}

	// Signed area of the outline in fixed point, positive when clockwise on screen
	public final int area ()
	{
		Particle[] ring = outline();
		long sum = 0;
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++)
			sum += (long) ring[j].position.x * ring[i].position.y - (long) ring[i].position.x * ring[j].position.y;
		// The sum is twice the area of fixed-point products. Shifting by 11 halves it and
		// rescales: a 32 px square gives 1048576, 1024 px² times 1024.
		return (int) (sum >> 11);
	}

	public final void applyForce (Vec2 f)
	{
		for (int i = 0; i < particles.length; i++)
			particles[i].applyForce(f);
	}

	// Changes the velocity of every particle by v, less for heavier particles
	public final void applyImpulse (Vec2 v)
	{
		for (int i = 0; i < particles.length; i++)
		{
			Particle p = particles[i];
			// Particles of mass Integer.MAX_VALUE or 0 do not move. The change is v * 1024 / mass:
			// mass 1024 takes all of v and 2048 takes half.
			if (p.mass != Integer.MAX_VALUE && p.mass != 0)
			{
				p.previous.x -= (int) (((long) v.x << 10) / p.mass);
				p.previous.y -= (int) (((long) v.y << 10) / p.mass);
			}
		}
	}

	// Floating: particles below surfaceY (all of them if whole) get lift upward and lose motion >> dragShift
	public final void moveTo (int surfaceY, int lift, int dragShift, boolean whole)
	{
		for (int i = 0; i < particles.length; i++)
		{
			Particle p = particles[i];
			if (p.velocity != null && (whole || p.position.y > surfaceY))
			{
				// The shift binds looser than the minus, so it is the motion that is shifted: a
				// dragShift of 3 takes off an eighth.
				p.velocity.x -= p.position.x - p.previous.x >> dragShift;
				// y grows downward, so taking off lift pushes up.
				p.velocity.y -= (p.position.y - p.previous.y >> dragShift) + lift;
			}
		}
	}

	public final void stop ()
	{
		for (int i = 0; i < particles.length; i++)
			particles[i].previous.copyFrom(particles[i].position);
	}

	public final void integrate ()
	{
		if (settled || pinned)
			return;
		if (soft)
		{
			// wobbling dies out: each particle loses 1/64 of its motion toward or away from the middle
			Vec2 mean = motion(), middle = center();
			// The mean motion is taken out, so only motion toward or away from the middle is
			// damped, not the body's travel.
			mean.divide(particles.length);
			for (int i = 0; i < particles.length; i++)
			{
				Particle p = particles[i];
				int rx = p.position.x - middle.x, ry = p.position.y - middle.y;
				long r2 = (long) rx * rx + (long) ry * ry;
				if (r2 != 0)
				{
					long out = (long) (p.position.x - p.previous.x - mean.x) * rx + (long) (p.position.y - p.previous.y - mean.y) * ry;
					// out * r / r2 is the radial part of the relative motion. Shifting by 6 takes
					// 1/64 of it.
					p.previous.x += (int) (out * rx / r2) >> 6;
					p.previous.y += (int) (out * ry / r2) >> 6;
				}
			}
		}
		for (int i = 0; i < particles.length; i++)
			World.move(particles[i]);
		for (int i = 0; i < extra.length; i++)
			World.move(extra[i]);
	}

	/*
	 * Constraints, sticky contacts and pressure, iterations times. A settled body's parts only
	 * keep from drifting apart, as a slack chain.
	 */
	public final void solve ()
	{
		if (settled)
		{
			for (int i = 0; i < constraints.size(); i++)
			{
				Constraint c = (Constraint) constraints.elementAt(i);
				// A settled body's constraints are set to mode 1 on every call.
				c.mode = 1;
				c.solve(false);
			}
			return;
		}
		// A body that is not sticky lets go of every hold.
		if ((flags & 1) == 0)
		{
			for (int i = 0; i < unitCount; i++)
				if (units[i].attached != null)
				{
					units[i].attached.release();
					units[i].attached = null;
				}
		}
		// At least one pass, even with iterations below 1.
		for (int k = 0; k < (iterations < 1 ? 1 : iterations); k++)
		{
			if (soft && pressure > 0 && restArea > 0)
				inflate();
			// alternate sweeps, so the order of solving gives the body no spin
			int count = constraints.size();
			for (int i = 0; i < count; i++)
				((Constraint) constraints.elementAt((k & 1) == 0 ? i : count - 1 - i)).solve(false);
			for (int i = 0; i < unitCount; i++)
			{
				Constraint c = units[i].attached;
				// A peeled or moved hold is released before its constraint is solved. A true
				// result from solve(true) also releases it.
				if (c != null && (peeled(i) || moved(i) || c.solve(true)))
				{
					c.release();
					units[i].attached = null;
				}
			}
		}
	}

	// Rolling resistance while touching: the spin about the middle slows by at most most / 2^20 a step
	final void resist (int most)
	{
		Vec2 middle = center(), mean = motion();
		mean.divide(particles.length);
		long spin = 0, inertia = 0;
		for (int i = 0; i < particles.length; i++)
		{
			Particle p = particles[i];
			long rx = p.position.x - middle.x, ry = p.position.y - middle.y;
			// The cross product of offset and motion relative to the mean, summed over particles.
			spin += rx * (p.position.y - p.previous.y - mean.y) - ry * (p.position.x - p.previous.x - mean.x);
			inertia += rx * rx + ry * ry;
		}
		if (inertia == 0)
			return;
		// Angular speed scaled by 2^20, clamped to the most allowed either way.
		long w = (spin << 20) / inertia;
		w = w > most ? most : w < -most ? -most : w;
		for (int i = 0; i < particles.length; i++)
		{
			Particle p = particles[i];
			// Particles of mass Integer.MAX_VALUE are not turned.
			if (p.mass == Integer.MAX_VALUE)
				continue;
			p.previous.x -= (int) ((p.position.y - middle.y) * w >> 20);
			p.previous.y += (int) ((p.position.x - middle.x) * w >> 20);
		}
	}

	// Before a step: a held particle whose pending force points off what holds it (rolling) lets
	// go, unless it is the last hold, which the body pivots on until another particle takes hold
	final void peelPushed ()
	{
		int held = 0;
		for (int i = 0; i < unitCount; i++)
			if (units[i].attached != null)
				held++;
		// Stops when only one hold is left.
		for (int i = 0; i < unitCount && held > 1; i++)
		{
			Vec2 f = particles[i].velocity;
			// -PUSH_OFF << 10 is -49152.
			if (units[i].attached != null && f != null && (long) f.x * holdX[i] + (long) f.y * holdY[i] < -PUSH_OFF << 10)
			{
				units[i].attached.release();
				units[i].attached = null;
				held--;
			}
		}
	}

	// Whether the gate unit i holds on to has moved since it took hold
	private boolean moved (int i)
	{
		Shape s = holdShape[i];
		return s != null && (s.position.x != holdFrom[i].x || s.position.y != holdFrom[i].y);
	}

	// Whether unit i has been pulled off what holds it, away from the surface, so rolling peels it
	private boolean peeled (int i)
	{
		Vec2 p = units[i].particle.position, a = units[i].attached.anchor;
		int ax, ay;
		// With no anchor, the hold is on a body edge, at fraction / 1024 of the way from first to
		// second.
		if (a != null)
		{
			ax = a.x;
			ay = a.y;
		}
		else
		{
			BodyPair e = holdEdge[i];
			ax = e.first.position.x + (int) ((long) (e.second.position.x - e.first.position.x) * e.fraction >> 10);
			ay = e.first.position.y + (int) ((long) (e.second.position.y - e.first.position.y) * e.fraction >> 10);
		}
		// holdY above 512 means the hold points mostly down, onto a floor. A pull of 3 px frees a
		// particle from a floor but not from a wall.
		return -((long) (p.x - ax) * holdX[i] + (long) (p.y - ay) * holdY[i] >> 10) > (holdY[i] > 512 ? PEEL : PEEL_WALL);
	}

	// Moves every outline particle along its normal so the area comes back to restArea
	private void inflate ()
	{
		Particle[] ring = outline;
		int n = ring.length;
		long perimeter = 0;
		for (int i = 0, j = n - 1; i < n; j = i++)
			perimeter += RandomSource.length(ring[i].position.x - ring[j].position.x, ring[i].position.y - ring[j].position.y);
		// Zero when every outline point lies at one place.
		if (perimeter == 0)
			return;
		// twice the outward move that adds the missing area, times the pressure
		int h = (int) (((long) (restArea - Math.abs(area())) << 10) / perimeter * pressure >> 9);
		// The sign flips the normals for a counterclockwise outline.
		int sign = area() < 0 ? -1 : 1;
		int[] nx = new int[n], ny = new int[n];
		for (int i = 0; i < n; i++)
		{
			// The normal at i is perpendicular to the chord from its previous neighbour to its
			// next, with length h.
			Vec2 next = ring[(i + 1) % n].position, prev = ring[(i + n - 1) % n].position;
			int dx = next.x - prev.x, dy = next.y - prev.y;
			int len = RandomSource.length(dx, dy);
			if (len != 0)
			{
				nx[i] = (int) ((long) dy * h / len) * sign;
				ny[i] = (int) ((long) -dx * h / len) * sign;
			}
		}
		for (int i = 0; i < n; i++)
			if (ring[i].mass != Integer.MAX_VALUE)
				ring[i].position.addComponents(nx[i], ny[i]);
	}

	// The outline: its lines in colour, positions in px less offset
	public final void draw (Graphics g, Vec2 offset, int colour)
	{
		Particle[] ring = outline();
		g.setColor(colour);
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++)
			g.drawLine((ring[j].position.x >> 10) - offset.x, (ring[j].position.y >> 10) - offset.y,
				(ring[i].position.x >> 10) - offset.x, (ring[i].position.y >> 10) - offset.y);
	}

	// Bodies tied by ropes do not collide with each other
	public final void connect (Region r)
	{
		// Neither itself nor a duplicate is added.
		if (r != null && r != this && !regions.contains(r))
			regions.addElement(r);
	}

	// A rope particle stepped with this body, not part of its outline
	public final void addParticle (Particle p)
	{
		// The array grows by one on each call.
		Particle[] grown = new Particle[extra.length + 1];
		System.arraycopy(extra, 0, grown, 0, extra.length);
		grown[extra.length] = p;
		extra = grown;
	}

	// The outline: the particles away from the middle, ordered clockwise on screen around it
	public final void sortEdges ()
	{
		int n = particles.length;
		long cx = 0, cy = 0;
		for (int i = 0; i < n; i++)
		{
			cx += particles[i].position.x;
			cy += particles[i].position.y;
		}
		Vec2 middle = new Vec2((int) (cx / n), (int) (cy / n));
		Vec2[] offsets = new Vec2[n];
		int far = 0;
		for (int i = 0; i < n; i++)
		{
			offsets[i] = particles[i].position.difference(middle);
			far = Math.max(far, offsets[i].length());
		}
		Particle[] ring = new Particle[n];
		int[] angles = new int[n];
		int count = 0;
		for (int i = 0; i < n; i++)
		{
			// Points within a quarter of the farthest distance, like a boulder's centre, are left
			// off the outline.
			if (offsets[i].length() <= far >> 2)
				continue;
			int angle = offsets[i].angle(), k = count++;
			// Insertion sort by angle.
			for (; k > 0 && angles[k - 1] > angle; k--)
			{
				angles[k] = angles[k - 1];
				ring[k] = ring[k - 1];
			}
			angles[k] = angle;
			ring[k] = particles[i];
		}
		outline = new Particle[count];
		System.arraycopy(ring, 0, outline, 0, count);
	}

	final Particle[] outline ()
	{
		// The outline is built on first use.
		if (outline == null)
			sortEdges();
		return outline;
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/*
 * What a level simulates: bodies (Regions), round Colliders, loose particles, the level's ropes
 * and the gates' Shapes, moved by gravity and kept out of the level's solid tiles and each other.
 * Particle flags set each step: 1 touching something, 2 touching something solid (tile, gate or
 * body), 64 pushed by a body; 4 while held by a sticky contact.
 */
public final class World
{
	// substeps a frame: the per-frame pushes of Enemy and Unit act in the first, so they count
	// three times as much against gravity, contacts and damping as in a single step
	static final int SUBSTEPS = 3;
	private static final int ROLLING_FRICTION = 400; // the most a touching soft body's spin slows a substep, in 2^-20
	static final int GRAVITY = 85; // added to the velocity of a 1024 mass each substep
	private static final int SLOP = 3072; // how far inside a tile edge a particle may have been last step
	private static final int STICK_LIMIT = 10240; // a sticky contact breaks when stretched past this
	/**
	 * Out of 1024: a collider keeps 15/16 of its sliding motion at each contact.
	 */
	private static final int COLLIDER_FRICTION = 64;

	public boolean active;
	public ShapeTree shapeTree = new ShapeTree();
	private Game game;
	private Vector bodies = new Vector(), colliders = new Vector(), loose = new Vector(), shapes = new Vector();
	private Hashtable byHandle = new Hashtable(), handles = new Hashtable();
	private int nextHandle;

	// the outline being tested against, and the result of the last test
	private int[] xs = new int[16], ys = new int[16];
	private Particle[] ends = new Particle[16];
	private int hitNX, hitNY, hitDepth, hitEdge, hitFraction;
	private Region current; // the body whose contacts are summed

	public World (Game g)
	{
		game = g;
	}

	public final int addBody (Region r)
	{
		bodies.addElement(r);
		return register(r);
	}

	public final void removeBody (Region r)
	{
		bodies.removeElement(r);
		Object handle = handles.remove(r);
		if (handle != null)
			byHandle.remove(handle);
	}

	public final int addCollider (Collider c)
	{
		colliders.addElement(c);
		return c.handle = register(c);
	}

	// Removes the body or collider with this handle
	public final void remove (int handle)
	{
		Object o = byHandle.remove(new Integer(handle));
		if (o == null)
			return;
		handles.remove(o);
		bodies.removeElement(o);
		colliders.removeElement(o);
		if (o instanceof Collider)
			((Collider) o).handle = -1;
	}

	public final void addParticle (Particle p)
	{
		loose.addElement(p);
	}

	public final void addShape (Shape s)
	{
		s.id = shapes.size();
		shapes.addElement(s);
		shapeTree.insert(s.id, s.getWorldBounds());
	}

	private int register (Object o)
	{
		Integer handle = new Integer(nextHandle++);
		byHandle.put(handle, o);
		handles.put(o, handle);
		return handle.intValue();
	}

	// Damps and integrates one particle; a mass 0 particle is moved by its owner alone
	static void move (Particle p)
	{
		if (p.mass == 0)
			return;
		if (p.mass != Integer.MAX_VALUE)
		{
			// Previous closes 1/512 of its gap to position, so about 1/512 of the speed is lost
			// each substep. A mass MAX_VALUE particle is not damped.
			p.previous.x += p.position.x - p.previous.x >> 9;
			p.previous.y += p.position.y - p.previous.y >> 9;
		}
		p.integrate();
	}

	private static void fall (Particle p)
	{
		if (p.velocity != null && p.mass != 0)
			p.velocity.y += (int) ((long) GRAVITY * p.mass >> 10);
	}

	// One frame: SUBSTEPS rounds of gravity, integration, constraints, ropes and contacts. Forces
	// set during the frame act in its first round; contact flags and sums cover the whole frame.
	public final void step ()
	{
		// Copies are taken at the frame's start, so a body, collider or particle added or removed
		// during the frame is only seen from the next one.
		Region[] body = new Region[bodies.size()];
		bodies.copyInto(body);
		Collider[] round = new Collider[colliders.size()];
		colliders.copyInto(round);
		Particle[] free = new Particle[loose.size()];
		loose.copyInto(free);

		for (int i = 0; i < body.length; i++)
		{
			Region r = body[i];
			r.contactFlags = 0;
			r.contact.set(0, 0);
			r.peelPushed();
			for (int k = 0; k < r.particles.length; k++)
				r.particles[k].flags &= ~67;
			for (int k = 0; k < r.extra.length; k++)
				r.extra[k].flags &= ~67;
		}
		for (int i = 0; i < round.length; i++)
			round[i].particle.flags &= ~67;
		for (int i = 0; i < free.length; i++)
			free[i].flags &= ~67;
		for (int s = 0; s < SUBSTEPS; s++)
			substep(body, round, free);
		// Collider bounds are rebuilt once, after the frame's last move.
		for (int i = 0; i < round.length; i++)
		{
			round[i].boundsDirty = true;
			round[i].getBounds();
		}
	}

	private void substep (Region[] body, Collider[] round, Particle[] free)
	{
		for (int i = 0; i < body.length; i++)
		{
			Region r = body[i];
			if (!r.weightless)
			{
				for (int k = 0; k < r.particles.length; k++)
					fall(r.particles[k]);
				for (int k = 0; k < r.extra.length; k++)
					fall(r.extra[k]);
			}
			r.integrate();
			// Bodies move and keep their own constraints before the ropes tie them together.
			r.solve();
		}
		solveRopes(body);
		for (int i = 0; i < round.length; i++)
		{
			fall(round[i].particle);
			move(round[i].particle);
		}
		// a linked pair keeps one column, as its owner keeps it each frame
		for (int i = 0; i < round.length; i++)
			if (round[i].linked != null)
				align(round[i].particle, round[i].linked.particle);
		for (int i = 0; i < free.length; i++)
		{
			fall(free[i]);
			move(free[i]);
		}

		for (int i = 0; i < body.length; i++)
		{
			Region r = body[i];
			if (!r.solid)
				continue;
			// Contacts of r's particles are summed on r through note().
			current = r;
			Particle[] ring = r.outline();
			for (int k = 0; k < ring.length; k++)
				collideLevel(ring[k], 0, r.friction, r, k);
			for (int k = 0; k < r.extra.length; k++)
				collideLevel(r.extra[k], 0, r.friction, r, -1);
			// a particle held by a sticky contact still touches what holds it
			for (int k = 0; k < r.unitCount; k++)
				if (r.units[k].attached != null)
				{
					r.particles[k].flags |= 3;
					note(r.holdX[k], r.holdY[k]);
				}
			for (int j = 0; j < body.length; j++)
				if (j != i && body[j].solid && !r.regions.contains(body[j]) && !body[j].regions.contains(r))
					collideBodies(r, body[j]);
			if (r.soft && !r.settled && (r.contactFlags & 1) != 0)
				r.resist(ROLLING_FRICTION);
		}
		// Collider contacts against the level belong to no body.
		current = null;
		for (int i = 0; i < round.length; i++)
		{
			Collider c = round[i];
			collideLevel(c.particle, c.radius, COLLIDER_FRICTION, null, -1);
			for (int j = 0; j < body.length; j++)
				if (body[j].solid)
					collideRound(c, body[j]);
			// Starting at i + 1 meets each collider pair once.
			for (int j = i + 1; j < round.length; j++)
				collideRound(c, round[j]);
		}
		for (int i = 0; i < free.length; i++)
			collideLevel(free[i], 0, 512, null, -1);
	}

	private static void align (Particle p, Particle q)
	{
		// Only x is shared: both end in the mean column at the mean x speed, and y stays free.
		int x = p.position.x + q.position.x >> 1, vx = p.position.x - p.previous.x + q.position.x - q.previous.x >> 1;
		p.position.x = q.position.x = x;
		p.previous.x = q.previous.x = x - vx;
	}

	// The level's ropes: one that breaks is released and dropped from the level and its body
	private void solveRopes (Region[] body)
	{
		Constraint[] ropes = game.constraints;
		if (ropes == null)
			return;
		int kept = 0;
		for (int i = 0; i < ropes.length; i++)
		{
			// solve(true) returns true when the rope broke. Kept ropes are packed to the front in
			// order, and a new array is made only when one broke.
			if (ropes[i].solve(true))
			{
				ropes[i].release();
				for (int j = 0; j < body.length; j++)
					body[j].constraints.removeElement(ropes[i]);
			}
			else
				ropes[kept++] = ropes[i];
		}
		if (kept != ropes.length)
		{
			game.constraints = new Constraint[kept];
			System.arraycopy(ropes, 0, game.constraints, 0, kept);
		}
	}

	/*
	 * Keeps a particle (a circle of radius r) out of solid tiles and gates. Tile outlines are the
	 * edges facing open cells, wound clockwise on screen, so their solid side is on the right of
	 * each edge; an edge only holds a particle that was not already well behind it.
	 */
	private void collideLevel (Particle p, int r, int friction, Region owner, int index)
	{
		// Particles of mass MAX_VALUE or flagged 0x10 are skipped.
		if (p.mass == Integer.MAX_VALUE || (p.flags & 0x10) != 0)
			return;
		Vec2 pos = p.position, prev = p.previous;
		// A second pass catches a second edge, such as the other side of a corner, after the first
		// push.
		for (int pass = 0; pass < 2; pass++)
		{
			// Only tiles under the path from previous to position are tested, widened by r and one
			// tile, and clamped to the level.
			int c0 = Math.max(0, (Math.min(pos.x, prev.x) - r >> 15) - 1);
			int c1 = Math.min(game.width - 1, (Math.max(pos.x, prev.x) + r >> 15) + 1);
			int r0 = Math.max(0, (Math.min(pos.y, prev.y) - r >> 15) - 1);
			int r1 = Math.min(game.height - 1, (Math.max(pos.y, prev.y) + r >> 15) + 1);
			int best = 0, bestX = 0, bestY = 0;
			for (int i = c0; i <= c1; i++)
				for (int j = r0; j <= r1; j++)
				{
					int type = game.tileTypes[i][j];
					if (type < 0)
						continue;
					Vec2[] poly = game.polygons[type];
					for (int k = 0; k + 1 < poly.length; k++)
					{
						Vec2 a = poly[k], b = poly[k + 1];
						if (a == null || b == null)
							continue;
						int ax = (i << 15) + a.x, ay = (j << 15) + a.y, dx = b.x - a.x, dy = b.y - a.y;
						int len = RandomSource.length(dx, dy);
						long t = (long) (pos.x - ax) * dx + (long) (pos.y - ay) * dy;
						// Only edges the point projects onto between a and b are tested.
						if (len == 0 || t < 0 || t > (long) len * len)
							continue;
						// The cross product over len is the signed distance, positive on the open
						// (left) side, so depth is r minus it. A point 2048 into a floor with r =
						// 0 has depth 2048. The normal (dy, -dx) / len points out of the solid and
						// is 1024 long.
						int depth = r - (int) (((long) (pos.x - ax) * dy - (long) (pos.y - ay) * dx) / len);
						int before = (int) (((long) (prev.x - ax) * dy - (long) (prev.y - ay) * dx) / len);
						// The shallowest qualifying edge wins. best == 0 means none was found,
						// since depth is always positive here.
						if (depth > 0 && before >= -SLOP && (best == 0 || depth < best))
						{
							best = depth;
							bestX = (int) (((long) dy << 10) / len);
							bestY = (int) (((long) -dx << 10) / len);
						}
					}
				}
			if (best == 0)
				break;
			pos.x += bestX * best >> 10;
			pos.y += bestY * best >> 10;
			touch(p, bestX, bestY, friction, 3, null, best);
			if (owner != null)
				stick(owner, index, p, null, null, bestX, bestY);
		}
		for (int s = 0; s < shapes.size(); s++)
		{
			Shape shape = (Shape) shapes.elementAt(s);
			// s serves as the shape's id, since addShape gives each shape its index.
			if (!shapeTree.overlaps(s, pos.x - r, pos.y - r, pos.x + r, pos.y + r))
				continue;
			int n = shape.vertices.length;
			room(n);
			for (int k = 0; k < n; k++)
			{
				xs[k] = shape.vertices[k].x + shape.position.x;
				ys[k] = shape.vertices[k].y + shape.position.y;
			}
			if (hit(n, p.position, p.previous, r))
			{
				pos.x += hitNX * hitDepth >> 10;
				pos.y += hitNY * hitDepth >> 10;
				touch(p, hitNX, hitNY, friction, 3, null, hitDepth);
				if (owner != null)
					stick(owner, index, p, null, shape, hitNX, hitNY);
			}
		}
	}

	// Particles of a against the outline of b; both give way by their masses
	private void collideBodies (Region a, Region b)
	{
		int[] box = b.getBounds();
		Particle[] ring = a.outline();
		for (int k = 0; k < ring.length + a.extra.length; k++)
		{
			Particle p = k < ring.length ? ring[k] : a.extra[k - ring.length];
			Vec2 pos = p.position;
			if ((p.flags & 0x10) != 0 || pos.x < box[0] || pos.x > box[2] || pos.y < box[1] || pos.y > box[3])
				continue;
			// Reloaded for each particle because the pushes move the outline.
			int n = load(b);
			if (!hit(n, pos, p.previous, 0))
				continue;
			Particle e0 = ends[hitEdge], e1 = ends[(hitEdge + 1) % n];
			// The edge weighs the mean of its ends, or counts as fixed when either end is.
			int share = share(p.mass, e0.mass == Integer.MAX_VALUE || e1.mass == Integer.MAX_VALUE ? Integer.MAX_VALUE : e0.mass + e1.mass >> 1);
			push(p, hitNX, hitNY, (int) ((long) hitDepth * share >> 10));
			// Taken as the difference so the two parts add up to hitDepth despite rounding.
			int rest = hitDepth - ((int) ((long) hitDepth * share >> 10));
			// The end nearer the hit takes more: at fraction 256 the first end takes 3/4 of the
			// rest.
			push(e0, -hitNX, -hitNY, (int) ((long) rest * (1024 - hitFraction) >> 10));
			push(e1, -hitNX, -hitNY, (int) ((long) rest * hitFraction >> 10));
			Vec2 edgeMotion = e0.position.difference(e0.previous);
			// Depth is 0 because the push moved both sides. Friction acts relative to the first
			// end's motion.
			touch(p, hitNX, hitNY, a.friction, 3, edgeMotion, 0);
			e0.flags |= 64;
			e1.flags |= 64;
			p.flags |= 64;
			// The contact is also summed on b, in the opposite direction, before summing on a
			// resumes.
			current = b;
			note(-hitNX, -hitNY);
			current = a;
			if (k < ring.length)
				stick(a, k, p, new BodyPair(e0, e1, hitFraction), null, hitNX, hitNY);
			if (a.kind == 1 && (a.flags & 1) != 0 && a.owner instanceof Enemy)
				((Enemy) a.owner).setTarget(b);
		}
	}

	// A collider against a body's outline
	private void collideRound (Collider c, Region b)
	{
		Particle p = c.particle;
		int[] box = b.getBounds();
		Vec2 pos = p.position;
		if (pos.x + c.radius < box[0] || pos.x - c.radius > box[2] || pos.y + c.radius < box[1] || pos.y - c.radius > box[3])
			return;
		int n = load(b);
		if (!hit(n, pos, p.previous, c.radius))
			return;
		Particle e0 = ends[hitEdge], e1 = ends[(hitEdge + 1) % n];
		int share = share(p.mass, e0.mass == Integer.MAX_VALUE || e1.mass == Integer.MAX_VALUE ? Integer.MAX_VALUE : e0.mass + e1.mass >> 1);
		int mine = (int) ((long) hitDepth * share >> 10), rest = hitDepth - mine;
		push(p, hitNX, hitNY, mine);
		push(e0, -hitNX, -hitNY, (int) ((long) rest * (1024 - hitFraction) >> 10));
		push(e1, -hitNX, -hitNY, (int) ((long) rest * hitFraction >> 10));
		touch(p, hitNX, hitNY, COLLIDER_FRICTION, 67, e0.position.difference(e0.previous), 0);
		current = b;
		note(-hitNX, -hitNY);
		current = null;
		if (b.kind == 1 && b.owner instanceof Enemy && (c.kind == 2 || c.kind == 5) && c.owner instanceof Unit)
			((Enemy) b.owner).handleCollision((Unit) c.owner);
	}

	// Two colliders: units only nudge each other; a linked pair passes through itself
	private void collideRound (Collider a, Collider b)
	{
		if (a.linked == b || b.linked == a)
			return;
		Particle p = a.particle, q = b.particle;
		int dx = q.position.x - p.position.x, dy = q.position.y - p.position.y, reach = a.radius + b.radius;
		// A box check before the square root.
		if (dx >= reach || dx <= -reach || dy >= reach || dy <= -reach)
			return;
		int dist = RandomSource.length(dx, dy);
		if (dist >= reach || dist == 0)
			return;
		// Only a quarter of the overlap is undone per call. Coincident centres have no direction
		// and are left as they are.
		int overlap = reach - dist >> 2, share = share(p.mass, q.mass);
		int nx = (int) (((long) dx << 10) / dist), ny = (int) (((long) dy << 10) / dist);
		push(p, -nx, -ny, (int) ((long) overlap * share >> 10));
		push(q, nx, ny, overlap - (int) ((long) overlap * share >> 10));
		p.flags |= 1;
		q.flags |= 1;
	}

	// The part of a push taken by a particle of mass m against one of mass other, 1024 = all
	private static int share (int m, int other)
	{
		if (m == Integer.MAX_VALUE || m == 0)
			return 0;
		if (other == Integer.MAX_VALUE || other == 0)
			return 1024;
		// The lighter particle takes more: a 1024 mass against 3072 gives 768, three quarters.
		return (int) (((long) other << 10) / ((long) m + other));
	}

	private static void push (Particle p, int nx, int ny, int amount)
	{
		if (p.mass == Integer.MAX_VALUE || p.mass == 0 || amount == 0)
			return;
		p.position.x += nx * amount >> 10;
		p.position.y += ny * amount >> 10;
	}

	/*
	 * A contact along the unit normal (nx, ny) pointing out of the surface, after a push of depth
	 * out of a fixed surface (0 for a body, whose push moved both sides): the push gives no motion,
	 * motion into the surface is dropped and motion along it relative to the surface loses
	 * friction / 1024.
	 */
	private void touch (Particle p, int nx, int ny, int friction, int flags, Vec2 surface, int depth)
	{
		p.flags |= flags;
		note(-nx, -ny);
		if (p.mass == Integer.MAX_VALUE)
			return;
		int vx = p.position.x - p.previous.x, vy = p.position.y - p.previous.y;
		if (surface != null)
		{
			vx -= surface.x;
			vy -= surface.y;
		}
		// vn is the speed out of the surface. The push moved the position depth outward without
		// moving previous, so depth is taken back off and the push adds no speed. A negative
		// result (motion into the surface) drops to 0.
		int vn = (int) ((long) vx * nx + (long) vy * ny >> 10);
		int tx = vx - (nx * vn >> 10), ty = vy - (ny * vn >> 10);
		vn = Math.max(0, vn - depth);
		// Sliding keeps (1024 - friction) / 1024 of itself: friction 512 halves it.
		vx = tx - (int) ((long) tx * friction >> 10) + (nx * vn >> 10);
		vy = ty - (int) ((long) ty * friction >> 10) + (ny * vn >> 10);
		if (surface != null)
		{
			vx += surface.x;
			vy += surface.y;
		}
		p.previous.x = p.position.x - vx;
		p.previous.y = p.position.y - vy;
	}

	// Sums a contact direction (into the surface) on the current body
	private void note (int dx, int dy)
	{
		if (current == null)
			return;
		// Bit 2 is set unless the surface lies within about 60 degrees of straight below (dy >=
		// 512 of 1024, with y down).
		current.contactFlags |= dy < 512 ? 3 : 1;
		current.contact.addComponents(dx, dy);
	}

	// In sticky mode a touching outline particle holds on to the tile point, gate point or body edge
	// it touches
	private static void stick (Region r, int index, Particle p, BodyPair edge, Shape gate, int nx, int ny)
	{
		// Only bodies with flag 1 stick, only outline particles that have a unit, and only a unit
		// not yet held.
		if ((r.flags & 1) == 0 || index < 0 || index >= r.unitCount || r.units[index].attached != null)
			return;
		r.holdX[index] = -nx;
		r.holdY[index] = -ny;
		r.holdEdge[index] = edge;
		r.holdShape[index] = gate;
		if (gate != null)
			r.holdFrom[index] = new Vec2(gate.position);
		// Held to the body edge it touched, or else to the point where it is now.
		r.units[index].attached = edge != null ? new Constraint(p, edge, 0x200, STICK_LIMIT, 0)
			: new Constraint(p, new Vec2(p.position), 0x200, STICK_LIMIT, 0);
		p.flags |= 4;
	}

	private void room (int n)
	{
		// Grows only, and all three buffers together.
		if (xs.length < n)
		{
			xs = new int[n];
			ys = new int[n];
			ends = new Particle[n];
		}
	}

	private int load (Region b)
	{
		Particle[] ring = b.outline();
		int n = ring.length;
		room(n);
		for (int k = 0; k < n; k++)
		{
			ends[k] = ring[k];
			xs[k] = ring[k].position.x;
			ys[k] = ring[k].position.y;
		}
		return n;
	}

	/*
	 * Tests a circle, last at from, against the closed polygon in xs/ys: when it is inside or
	 * within r of an edge, sets the outward normal, the depth to move it out, the nearest edge and the fraction
	 * along it.
	 */
	private boolean hit (int n, Vec2 v, Vec2 from, int r)
	{
		boolean inside = false;
		long best = Long.MAX_VALUE, near = Long.MAX_VALUE;
		int bestX = 0, bestY = 0, nearX = 0, nearY = 0, nearEdge = 0, nearFraction = 0;
		long area = 0;
		// The sign of the shoelace sum gives the winding, so normals point outward whichever way
		// the polygon winds.
		for (int i = 0, j = n - 1; i < n; j = i++)
			area += (long) xs[j] * ys[i] - (long) xs[i] * ys[j];
		int sign = area < 0 ? -1 : 1;
		for (int i = 0, j = n - 1; i < n; j = i++)
		{
			// An even-odd crossing test. The straddle condition keeps the divisor non-zero.
			if ((ys[i] > v.y) != (ys[j] > v.y)
				&& v.x < xs[i] + (long) (xs[j] - xs[i]) * (v.y - ys[i]) / (ys[j] - ys[i]))
				inside = !inside;
			int dx = xs[i] - xs[j], dy = ys[i] - ys[j];
			long lengthSquared = (long) dx * dx + (long) dy * dy;
			// t is the fraction along the edge from xs[j], 0..1024, so the hit edge's first end is
			// ends[j].
			long t = lengthSquared == 0 ? 0 : ((long) (v.x - xs[j]) * dx + (long) (v.y - ys[j]) * dy << 10) / lengthSquared;
			t = t < 0 ? 0 : t > 1024 ? 1024 : t;
			int cx = xs[j] + (int) (dx * t >> 10), cy = ys[j] + (int) (dy * t >> 10);
			long d = (long) (v.x - cx) * (v.x - cx) + (long) (v.y - cy) * (v.y - cy);
			if (d < near)
			{
				near = d;
				nearX = cx;
				nearY = cy;
				nearEdge = j;
				nearFraction = (int) t;
			}
			// an edge the particle was well behind last step cannot be the one it came through
			int len = RandomSource.length(dx, dy);
			if (len != 0 && d < best && ((long) (from.x - xs[j]) * dy - (long) (from.y - ys[j]) * dx) / len * sign >= -SLOP)
			{
				best = d;
				bestX = cx;
				bestY = cy;
				hitEdge = j;
				hitFraction = (int) t;
			}
		}
		// When the point is outside, or every edge fails the test above, the nearest edge is used.
		if (!inside || best == Long.MAX_VALUE)
		{
			bestX = nearX;
			bestY = nearY;
			hitEdge = nearEdge;
			hitFraction = nearFraction;
		}
		int dist = RandomSource.length(v.x - bestX, v.y - bestY);
		if (!inside && dist >= r)
			return false;
		// A point exactly on an edge takes the edge's own normal.
		if (dist == 0)
		{
			int j = hitEdge, i = (j + 1) % n, dx = xs[i] - xs[j], dy = ys[i] - ys[j], len = RandomSource.length(dx, dy);
			if (len == 0)
				return false;
			hitNX = (int) (((long) dy << 10) / len) * sign;
			hitNY = (int) (((long) -dx << 10) / len) * sign;
		}
		else if (inside)
		{
			hitNX = (int) (((long) (bestX - v.x) << 10) / dist);
			hitNY = (int) (((long) (bestY - v.y) << 10) / dist);
		}
		else
		{
			hitNX = (int) (((long) (v.x - bestX) << 10) / dist);
			hitNY = (int) (((long) (v.y - bestY) << 10) / dist);
		}
		// From inside, the point must cross the edge and then r more. From outside, it moves only
		// r less the gap.
		hitDepth = inside ? dist + r : r - dist;
		return true;
	}
}

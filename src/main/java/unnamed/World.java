package unnamed;

// What a level simulates
public final class World
{
	public boolean active;
	public ShapeTree shapeTree;
	private Game game;

	public World (Game g)
	{
		game = g;
	}

	public final int addBody (Region r) { return -1; }
	public final void removeBody (Region r) { }
	public final int addCollider (Collider c) { return -1; }
	public final void remove (int handle) { }
	public final void addParticle (Particle p) { }
	public final void addShape (Shape s) { }
	public final void step () { }
}

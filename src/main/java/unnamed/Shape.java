package unnamed;

public final class Shape // Also known as figure, contour etc...
{	

	public Vec2[] vertices;
	public Vec2 position;
	
	public int id; // The id of the shape passed to the world's shape tree
	
	// Additional points that are moved together with the shape
	public Vec2[] extraPoints;
	public int extraCount;
	
	// The bounding box of the vertices relative to the position:
	// min x, min y, max x, max y
	public int[] localBounds;
	private int[] worldBounds;
	
	private World world;		

	public Shape (World worldp, Vec2[] vert, Vec2 pos)
	{
		world = worldp;
		// The position is shared with the caller, so move changes the caller's vector too.
		vertices = vert; // a pointer is copied
		position = pos; // a pointer is copied
		extraCount = 0;
		
		localBounds = new int[4];
		worldBounds = new int[4];
		// With no vertices the bounds stay at MAX/MIN and the world bounds overflow when the
		// position is added.
		localBounds[0] = localBounds[1] = Integer.MAX_VALUE;
		localBounds[2] = localBounds[3] = Integer.MIN_VALUE;
		for (int i = 0; i < vertices.length; i++)
		{
			if (vertices[i].x < localBounds[0])
				localBounds[0] = vertices[i].x;
			if (vertices[i].x > localBounds[2])
				localBounds[2] = vertices[i].x;

			if (vertices[i].y < localBounds[1])
				localBounds[1] = vertices[i].y;
			if (vertices[i].y > localBounds[3])
				localBounds[3] = vertices[i].y;

		}
		
	}
	
	/**
	 * The same array is returned and overwritten on every call, so callers must copy it if they
	 * need to keep it.
	 */
	public final int[] getWorldBounds ()
	{
		worldBounds[0] = localBounds[0] + position.x;
		worldBounds[1] = localBounds[1] + position.y;
		worldBounds[2] = localBounds[2] + position.x;
		worldBounds[3] = localBounds[3] + position.y;
		return worldBounds;
	}

	public final void move (Vec2 to)
	{
		
		// to is an absolute vector that the shape is moved to
		Vec2 rel = to.difference(position);
		
		// Extra points are moved by the same offset, keeping their placement relative to the
		// shape.
		for (int i = 0; i < extraCount; i++)
			extraPoints[i].add(rel);
		
		// Store the old position for updating the bounds in the world's shape tree
		Vec2 oldPosition = new Vec2(position);
		
		position.add(rel);
		
		// Update the shape tree in the world, if there is one
		if (world.shapeTree != null)
		{
			world.shapeTree.update(id, localBounds[0] + oldPosition.x, localBounds[1] + oldPosition.y,
				localBounds[2] + oldPosition.x, localBounds[3] + oldPosition.y,
				localBounds[0] + position.x, localBounds[1] + position.y,
				localBounds[2] + position.x, localBounds[3] + position.y);
		}
		
	}
	
	public final void addExtraPoint (Vec2 relPos)
	{
		if (extraPoints == null)
		{
			extraPoints = new Vec2[8];
		}
		else if (extraCount == extraPoints.length)
		{
			// The capacity doubles when full, starting at 8.
			Vec2[] temp = new Vec2[extraCount << 1];
			System.arraycopy(extraPoints, 0, temp, 0, extraCount);
			extraPoints = temp;
		}
		extraPoints[extraCount++] = relPos;
	}


}

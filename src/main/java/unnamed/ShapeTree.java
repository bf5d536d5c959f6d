package unnamed;

// The index of Shape bounds that Shape.move keeps current
public final class ShapeTree
{
	public final void update (int id, int oldMinX, int oldMinY, int oldMaxX, int oldMaxY,
		int minX, int minY, int maxX, int maxY)
	{
	}
}

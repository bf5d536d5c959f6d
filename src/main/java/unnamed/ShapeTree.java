package unnamed;

// The index of Shape bounds that Shape.move keeps current: a list of boxes by shape id
public final class ShapeTree
{
	private int[][] boxes = new int[4][];

	public final void insert (int id, int[] bounds)
	{
		// An id at or past the end grows the array to id + 4 slots and keeps every stored box. For
		// example, id 9 on a length of 4 gives 13 slots.
		if (id >= boxes.length)
		{
			int[][] grown = new int[id + 4][];
			System.arraycopy(boxes, 0, grown, 0, boxes.length);
			boxes = grown;
		}
		// The four values are copied, so later writes to the caller's array leave the stored box
		// alone.
		boxes[id] = new int[] { bounds[0], bounds[1], bounds[2], bounds[3] };
	}

	public final void update (int id, int oldMinX, int oldMinY, int oldMaxX, int oldMaxY,
		int minX, int minY, int maxX, int maxY)
	{
		// Ids never inserted are skipped here.
		if (id < boxes.length && boxes[id] != null)
		{
			int[] box = boxes[id];
			box[0] = minX;
			box[1] = minY;
			box[2] = maxX;
			box[3] = maxY;
		}
	}

	// Whether the shape's box meets the given one
	public final boolean overlaps (int id, int minX, int minY, int maxX, int maxY)
	{
		int[] box = boxes[id];
		return box[0] <= maxX && box[2] >= minX && box[1] <= maxY && box[3] >= minY;
	}
}

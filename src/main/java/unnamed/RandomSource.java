package unnamed;

import java.util.Random;

/*
 * Shared math tables and the game's random numbers. Fixed point has 1024 as 1.0 and a full turn
 * is 6588397 angle units.
 */
public final class RandomSource
{

	// sine over a quarter turn: index 0 is 0 degrees (0), the last index is 90 degrees (1024)
	public static final int[] sines = new int[257];

	// atan(i / (length - 1)) over 0..45 degrees, in angle units shifted right by 10
	public static final int[] arcTangents = new int[257];

	public static final Random random = new Random();

	static
	{
		int last = sines.length - 1;
		for (int i = 0; i <= last; i++)
			sines[i] = (int) (Math.sin(Math.PI / 2 * i / last) * 1024 + 0.5);

		last = arcTangents.length - 1;
		for (int i = 0; i <= last; i++)
		{
			// CLDC has no atan, so the angle whose tangent is i / last is found by halving
			double low = 0, high = Math.PI / 4, slope = (double) i / last;
			// 40 halvings of a quarter turn leave an error far below one table step.
			for (int step = 0; step < 40; step++)
			{
				double middle = (low + high) / 2;
				if (Math.tan(middle) < slope)
					low = middle;
				else
					high = middle;
			}
			// 1647099 is a quarter turn in angle units. The last entry is 45 degrees: 823549 plus
			// 512, shifted right by 10, gives 804.
			arcTangents[i] = (int) (low / (Math.PI / 2) * 1647099 + 512) >> 10;
		}
	}

	// The length of the vector (x, y); fixed point in gives fixed point out
	public static int length(int x, int y)
	{
		long square = (long) x * x + (long) y * y;
		// Zero is returned at once.
		if (square == 0)
			return 0;
		long root = (long) Math.sqrt(square);
		// the double root can be one off for large squares
		while (root * root > square)
			root--;
		while ((root + 1) * (root + 1) <= square)
			root++;
		return (int) root;
	}

}

package unnamed;

/*
 * Special class that represents a vector in 2D-space. Its public fields x and y represent
 * its coordinates. All numbers are fixed point numbers unless otherwise specified.
 */
public final class Vec2 
{
	
	public int x; // The first coordinate (in fixed-point)
	public int y; // The second coordinate (in fixed-point)
	/**
	 * This instance is shared and its fields are public, so mutating it changes every use of ZERO.
	 */
	public static final Vec2 ZERO = new Vec2 (0, 0);
	
	// A constructor that creates a zero vector
	public Vec2 ()
	{
		x = y = 0;
	}
	
	// A normal constructor
	public Vec2 (int xp, int yp)
	{
		x = xp;
		y = yp;
	}	
	
	// A copy constructor
	public Vec2 (Vec2 v)
	{
		x = v.x;
		y = v.y;
	}
	
	/*
	 * A constructor creating a vector from polar coordinates. The 'angle'
	 * argument carries an angle in the range 0..6588397 which stands for 0..360
	 * degrees, 'length' is in fixed point. The last argument is not used.
	 */
	public Vec2 (int angle, long length, boolean counterclockwise)
	{
		
		// find an equivalent angle less than 360 degrees
		while (angle < 0)
			angle += 6588397; // 6588397 is 360 degrees

		while (angle >= 6588397)
			angle -= 6588397;
		
		// the conversion code will convert the angle 'angle' to the first quadrant
		boolean invertX = false;
		boolean invertY = false;
		// 3294198 is half of 6588397, meaning 180 degrees; 1647099 means 90 degrees.
		if (angle > 3294198) // the angle is over 180 degrees => we are in quadrants 3 or 4
		{
			angle = 6588397 - angle;
			// we convert the angle so that it represents the same value of cos but is
			// in the first two quadrants
			invertY = true; // ...instead, we invert y coordinate of the vector
		}
		
		if (angle > 1647099) // the angle is over 90 degrees => we are in quadrant 2
		{
			angle = 3294198 - angle;
			invertX = true; // ...instead, we invert x coordinate of the vector
		}
		
		// finally, we use the global sine table to find corresponding cosine and sine values
		int index = (RandomSource.sines.length - 1) * angle / 1647099;
		x = RandomSource.sines[RandomSource.sines.length - 1 - index]; // cosine
		y = RandomSource.sines[index]; //sine
		
		// invert X and Y if necessary according to the position of 'angle' in quadrants
		if (invertX) x = -x;
		if (invertY) y = -y;
		
		// And we obtained a unit vector in the correct quadrant...
		// Now simply multiplying it by the length and converting to fixed point will do
		x = (int) (((long) x) * length >> 10);
		y = (int) (((long) y) * length >> 10);

	}

	//-:Operators:
	
	// This method returns a negated copy of the vector
	public final Vec2 negate ()
	{
		return new Vec2 (-x, -y);
	}
	
	//-:Other:
	
	// This method returns the angle of the vector
	// in the range 0..6588397 (0..360 degrees)
	public final int angle ()
	{
		int index;
		
		int diffx, diffy; // just the absolute values of the vector coordinates
		
		if (isZero())
			return 0;
		
		diffx = x < 0 ? -x : x;
		diffy = y < 0 ? -y : y;
		
		// we use swapping of variables x and y (the arguments of the function atan) so we only have
		// to deal with the first octant 
		boolean isCoswise = false;
					
		if (diffx < diffy)
		{
			isCoswise = true;
			
			// An XOR swap of diffx and diffy, so that diffy <= diffx from here on.
			diffx = diffx ^ diffy;
			diffy = diffx ^ diffy;
			diffx = diffx ^ diffy;
		}
		
		// we find the index in the array containing the values of atan
		index = (RandomSource.arcTangents.length - 1) * diffy / diffx;
		// and we find the value of atan at this index from the ready-to-use array
		index = RandomSource.arcTangents[index] << 10;

		// we take care for the swapped values of x and y as mentioned before, and return
		// the exact angle (the variable index now represents the angle)
		if (isCoswise)
			index = 1647099 - index;
		// An angle on an axis with one component zero falls through to the first or fourth
		// quadrant branches.
		if (x < 0 && y < 0) // third quadrant
			index += 3294198;
		else if (x < 0) // second quadrant
			index = 3294198 - index;
		else if (y < 0)
			index = 6588397 - index;
		
		return index;
	}

	
	//-:More operators:

	// This method converts the integer coordinates of this vector to fixed point
	// and returns this vector
	public final Vec2 toFixed ()
	{
		x <<= 10;
		y <<= 10;
		return this;
	}
	
	// Adds another vector to this one
	public final void add (Vec2 w) // vec2 + vec2
	{
		x += w.x;
		y += w.y;
	}

	// Adds two integers to the coordinates of this vector
	public final void addComponents (int a, int b)
	{
		x += a;
		y += b;
	}

	// Subtracts the vector w from this one (*this - w)
	public final void subtract (Vec2 w) // vec2 -= vec2
	{
		x -= w.x;
		y -= w.y;
	}
	
	// Scales the vector by a factor
	public final void scale (int z) // vec2 * coeff
	{
		// The long product keeps x*z from overflowing before the shift; z is fixed point, so 0x400
		// leaves the vector unchanged.
		x = (int) (((long) x * z) >> 10);
		y = (int) (((long) y * z) >> 10);
	}
	
	// Divides the vector by a number
	public final void divide (int z)
	{
		x /= z;
		y /= z;
	}
	
	// Divides the vector by a number while considering the number expressed
	// in fixed-point notation
	public final void divideFixed (int z)
	{
		// Shifting as a long before dividing keeps precision; z of 0 throws ArithmeticException.
		x = (int) (((long) x << 10) / z);
		y = (int) (((long) y << 10) / z);
	}
	
	// Returns the sum of this and another vector as a new vector
	public final Vec2 sum (Vec2 w)
	{
		return new Vec2 (x + w.x, y + w.y);
	}
	
	// Returns the difference between this and another vector as a new vector
	public final Vec2 difference (Vec2 w)
	{
		return new Vec2 (x - w.x, y - w.y);
	}

	// Returns the cross product of this and another vector (only the z coordinate)
	public final int cross (Vec2 w)
	{
		// The int products can overflow for large fixed-point coordinates, and the result is not
		// rescaled.
		return x * w.y - y * w.x;
	}
	
	//-:Conditional operators:
	
	// Tells whether this vector equals zero (it equals zero if both coordinates are equal to zero)
	public final boolean isZero ()
	{
		if (x == 0 && y == 0)
			return true;
		return false;
	}
	
	
	//-:Assignments:
	
	// Copies another vector into this vector
	public final void copyFrom (Vec2 w)
	{
		x = w.x;
		y = w.y;
	}
	
	// Sets this vector to the given coordinates
	public final void set (int a, int b)
	{
		x = a;
		y = b;
	}
	
	
	//-:Other vector-oriented functions:
	
	// Normalize the vector and return its former length
	public final int normalize ()
	{
		int length;
		
		// A zero vector gives a length of 0 and the division below throws.
		if ((length = length()) == 0x400)
			return length; // already unit length so no need to divide
		
		x = (int) (((long) x << 10) / length);
		y = (int) (((long) y << 10) / length);
		return length;
	}
	
	// Normalizes the vector, with cheap shortcuts for vectors lying
	// on an axis or on a diagonal
	public final void normalizeFixed ()
	{
		// square root of 1/2 in fixed point
		final int halfSqrt2 = 724;
		
		if (x == 0)
		{
			// A zero vector takes this branch and becomes (0, 0x400).
			y = y < 0 ? -0x400 : 0x400;
			return;
		}
		else if (y == 0)
		{
			x = x < 0 ? -0x400 : 0x400;
			return;
		}
		
		if (x == y)
		{
			if (x < 0)
			{
				x = -halfSqrt2;
				y = -halfSqrt2;
			}
			else
			{
				x = halfSqrt2;
				y = halfSqrt2;
			}
			return;
		}
		else if (x == -y)
		{
			if (x < 0)
			{
				x = -halfSqrt2;
				y = halfSqrt2;
			}
			else
			{
				x = halfSqrt2;
				y = -halfSqrt2;
			}
			return;
		}
		
		normalize();
		
	}
	
	// Returns the length of the vector
	public final int length ()
	{
		return RandomSource.length(x, y);
	}
	
	// Returns the fixed-point squared length of the vector
	public final int squaredLengthFixed ()
	{
		long xsq, ysq;
		
		xsq = (long) x * x;
		ysq = (long) y * y;
		
		// Shifted down 10 bits so the result is in fixed point, for example (0x400, 0) gives
		// 0x400.
		return (int) ((xsq + ysq) >> 10);
	}
	
	// Returns the normal squared length of the vector
	public final long squaredLength ()
	{
		long xsq, ysq;
		
		xsq = (long) x * x;
		ysq = (long) y * y;
		
		return (xsq + ysq);
	}

}

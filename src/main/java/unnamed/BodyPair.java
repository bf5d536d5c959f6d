package unnamed;

// Two particles and a fixed-point position (fraction) on the edge between them
public final class BodyPair
{
	
	public Particle first;
	public Particle second;
	/**
	 * Fixed point with 0x400 as 1: 0 is the first particle, 0x400 the second.
	 */
	public short fraction;
	
	public BodyPair(Particle p1, Particle p2, int frac)
	{
		first = p1;
		second = p2;
		fraction = (short)frac;
	}
	

}

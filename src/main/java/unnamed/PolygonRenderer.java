package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PolygonRenderer // manages rendering of a polygon
{
	
	private byte kind; // always 8, the only kind that is filled
	private int[] xs, ys;
	
	private int[] triangles;
	private boolean gaveUp = false; // set when the last triangulation gave up
	private int[] order;

	public PolygonRenderer (byte knd, int verticesCount)
	{
		// The argument is ignored, so every renderer is kind 8 and the branches below for other
		// kinds never run.
		kind = 8;
		
		if (kind == 2 || kind == 3 || kind == 6
		|| kind == 4 || kind == 5 || kind == 8)
		{
			xs = new int[kind == 3 ? verticesCount + 1 : verticesCount];
			ys = new int[kind == 3 ? verticesCount + 1 : verticesCount];
		}
	}
	
	public final void fill (Graphics g, int color)
	{
		
		if (kind == 8) // Only this kind is filled
		{
			
			g.setColor(color);
		
			int[] vertsX = xs;
			int[] vertsY = ys;
			Graphics canvas = g;
		
			// scanline fill: y increases downwards,
			// at most stripWidth lines are filled
		
			final int stripWidth = 0x90;
			
			int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
			
			int vn = vertsY.length;
			
			// *** compute bounding rectangle ***
		
			for (int v = 0; v < vn; ++v) {
				int py = vertsY[v];
		
				if (py < minY) {
					minY = py;
				}
				
				if (py > maxY) {
					maxY = py;
				}
			}
		
			int height = maxY - minY;
		
			// Only the top 144 rows (stripWidth) are filled, matching the size of the shared spans
			// table.
			if (height > stripWidth)
				height = stripWidth;
		
			for (int y = 0; y < height; ++y)
				spans[y][0] = 0; // number of intersections in the line
		
			// *** compute intersections of every edge with the lines ***
			int vLast = vn - 1;
		
			for (int v = 0; v < vn; ++v) {
				int x0 = vertsX[vLast];
				int y0 = vertsY[vLast];
		
				int x1 = vertsX[v];
				int y1 = vertsY[v];
		
				if (y0 > y1) { // swap 0 and 1
		
					x0 ^= x1;
					x1 ^= x0;
					x0 ^= x1; // x0, x1 = x1, x0
		
					y0 ^= y1;
					y1 ^= y0;
					y0 ^= y1; // y0, y1 = y1, y0
		
				}
		
				if (y0 != y1) { // ignore horizontal edges
		
					// The x coordinate is stepped in 11-bit fixed point along the edge, one row at
					// a time.
					int x = x0 << 11;
					int sxd = ((x1 - x0) << 11) / (y1 - y0);
		
					// The upper end is excluded, so a vertex shared by two edges counts once per
					// scanline.
					for (int y = y0; y < y1 && (y - minY) < height; y++) {
						int[] row = spans[y - minY];
						// Any intersections past four in a row are dropped silently.
						if (row[0] + 1 < row.length) {
							row[++row[0]] = (x >> 11);
						}
						x += sxd;
					}
				}
		
				vLast = v;
			}
		
			for (int y = 0; y < height; ++y) {
				int[] row = spans[y];
				int count = row[0];
		
				// bubble sort the intersections
				boolean swapped = true;
				while (swapped) {
					swapped = false;
					for (int j = 2; j <= count; j++) {
						if (row[j - 1] > row[j]) {
							int t = row[j - 1];
							row[j - 1] = row[j];
							row[j] = t;
							swapped = true;
						}
					}
				}
		
				// now draw the line between pairs of intersections
				for (int x = 1, cx = 2; cx <= count; x += 2, cx += 2) {
					canvas.drawLine(row[x], minY + y, row[cx], minY + y);
				}
			}
		
		}
		
	}
	
	/**
	 * A static table shared by all renderers, so fill is not reentrant across threads.
	 */
	private static int[][] spans = new int[144][5];
	
	// receiving ordered vertices of current shape
	public final void triangulate (Particle[] verts, Vec2 to) // to is used only by kind 3
	{
		
		// *** copy vertex positions ***
		
		if (kind == 2 || kind == 3 || kind == 6
				|| kind == 4 || kind == 5 || kind == 8)
		{
			for (int i = 0; i < verts.length; i++)
			{
				// Positions are converted from fixed point to pixels.
				xs[i] = verts[i].position.x >> 10;
				ys[i] = verts[i].position.y >> 10;
			}
			if (kind == 3)
			{
				xs[verts.length] = to.x >> 10;
				ys[verts.length] = to.y >> 10;
			}
		}
		
		// *** perform ear-clipping triangulation ***
		
		if (kind == 1 || kind == 4)
		{
			Particle[] x = verts;
			int xn = verts.length;
			PolygonRenderer p = this;
			Particle[] points = verts;
			// keep the previous triangulation while none of its triangles has flipped
			if (p.triangles != null && !p.gaveUp)
			{
				int n = p.triangles.length / 3;
				boolean flipped = false;
				for (int i = 0; i < n; i++)
				{
					int ti = i * 3;
					Vec2 p0 = points[p.triangles[ti]].position;
					Vec2 p1 = points[p.triangles[ti + 1]].position;
					Vec2 p2 = points[p.triangles[ti + 2]].position;
					if (((int) ((long) (p1.x - p0.x) * (p2.y - p0.y) - (long) (p1.y - p0.y) * (p2.x - p0.x) >> 10)) >= 0)
					{
						flipped = true;
						break;
					}
				}
				if (!flipped)
					return;
			}
			if (p.triangles == null)
				p.triangles = new int[(x.length - 2) * 3];
			int trim = 0;
			int n = xn;
			if (p.order == null)
				p.order = new int[n];
			for (int i = 0; i < n; i++)
				p.order[i] = i;
			// count2 limits the attempts without an ear to twice the number of remaining vertices;
			// it is reset after each clip.
			int i = n - 1, count2 = n << 1;
			while (n > 2)
			{
				// no ear found for too long - give up
				if (count2-- <= 0)
				{
					p.gaveUp = true;
					return;
				}
				//define pre,cur,post to be used below
				int pre = i;
				if (pre >= n)
					pre = 0;
				i = pre + 1;
				if (i >= n)
					i = 0;
				int post = i + 1;
				if (post >= n)
					post = 0;
				boolean good = true;
				{
					int[] order = p.order;
					int orderCount = n;
					int[] o = order;
					int oc = orderCount;
					Particle[] points2 = points;
					Vec2 p0 = points2[o[i]].position;
					Vec2 p1 = points2[o[pre]].position;
					Vec2 p2 = points2[o[post]].position;
					if (((int) ((long) (p0.x - p1.x) * (p2.y - p1.y) - (long) (p0.y - p1.y) * (p2.x - p1.x) >> 10)) < 0)
					{
						good = false;
					}
					else
					{
						// no other vertex may lie inside the triangle
						int j = 0;
						a:
						while (j < oc)
						{
							if (j != pre && j != i && j != post)
							{
								Vec2 p3 = points2[o[j]].position;

								// Non-short-circuit & evaluates all three edge tests; the point
								// counts as inside if it is on the inner side of every edge or on
								// one.
								if (((int) ((long) (p2.x - p0.x) * (p3.y - p0.y) - (long) (p2.y - p0.y) * (p3.x - p0.x) >> 10)) >= 0
									& ((int) ((long) (p0.x - p1.x) * (p3.y - p1.y) - (long) (p0.y - p1.y) * (p3.x - p1.x) >> 10)) >= 0
									& ((int) ((long) (p1.x - p2.x) * (p3.y - p2.y) - (long) (p1.y - p2.y) * (p3.x - p2.x) >> 10)) >= 0)
								{
									good = false;
									break a;
								}
							}
							j = j + 1;
						}
					}
				}
			   
				if (good) 
				{
					// Take the triangle and remove the current point
					int ti = trim * 3;

					p.triangles[ti++] = p.order[post];
					p.triangles[ti++] = p.order[i];
					p.triangles[ti++] = p.order[pre];
					trim++;
					int b = i;
					// The clipped vertex is removed by shifting the order entries after it down
					// one place.
					for (int k = i + 1; k < n; k++)
					{
						p.order[b] = p.order[k];
						b = k;
					}

					if (i >= --n)
						i = 0;
					count2 = n << 1;
      			  
				}
			}
			p.gaveUp = false;
		}
		
	}

}

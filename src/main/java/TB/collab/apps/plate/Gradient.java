package TB.collab.apps.plate;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 *
 * This class builds a color gradient as an IndexColorModel.  A base gradient
 * is set up when the object is first constructed and may be changed via
 * the addColor() method. 
 *
 */

public class Gradient
{

	/**
	 *
	 * The number of entries in the IndexColorModel and the
	 * resulting array.
	 *
	 */
	private int tableSize;


	/**
	 *
	 * This Hashtable holds the colors and their indices. 
	 *
	 */
	private Hashtable colors;


	public Gradient()
	{
		this(256);
	}


	/**
	 * Seeds blue at index 0 and red at the last index, so the ends of the table always have a
	 * color unless addColor replaces them. With size 1 both land on index 0 and red wins.
	 */
	public Gradient(int size)
	{
		tableSize = size;
		colors = new Hashtable();
		colors.put(new Integer(0), Color.blue);
		colors.put(new Integer(tableSize-1), Color.red);
	}


	/**
	 *
	 * Add a color to be used in the color gradient.  If a color already
	 * exists at the same index, it is replaced.
	 *
	 */
	public void addColor(Color c, int index)
	{
		Integer i = new Integer(index);

		if(index >= tableSize)
			i = new Integer(index%tableSize);
		
		if(colors.containsKey(i))
			colors.remove(i);
		
		colors.put(i, c);
	}


	/**
	 *
	 * Returns an IndexColorModel populated using the current gradient
	 * settings.  Colors at the first and last index are present by
	 * default.
	 *
	 */
	public IndexColorModel makeColorModel()
	{
		int size = colors.size();

		// populate the new array [index, red, green, blue]
		int[][] clrs = new int[size][4];
		int idx = 0;
		Color c;

		// Scanning indices in ascending order leaves clrs sorted by index, which the span
		// interpolation below depends on.
		for(int i=0; i < tableSize; i++)
		{
			if(colors.containsKey(new Integer(i))) // does this index have a color assoc with it?
			{
				c = (Color)(colors.get(new Integer(i)));
				clrs[idx][0] = i;
				clrs[idx][1] = c.getRed();
				clrs[idx][2] = c.getGreen();
				clrs[idx][3] = c.getBlue();
				idx++;
			}
		}


		// populate a temporary array that will go into the IndexColorModel
		byte[] r = new byte[tableSize];
		byte[] g = new byte[tableSize];
		byte[] b = new byte[tableSize];

		int cr, cg, cb, nr, ng, nb, idx1, idx2;
		float rr, rg, rb;

		for(int i=0; i < size-1; i++)
		{
			cr = clrs[i][1]; // current red value
			cg = clrs[i][2];
			cb = clrs[i][3];

			nr = clrs[i+1][1]; // next red value
			ng = clrs[i+1][2];
			nb = clrs[i+1][3];

			idx1 = clrs[i][0]; // the index to start at
			// Example for blue at 0 and red at 85: rr = 255/85 = 3.0 and rb = -3.0, so index 42
			// gets red 126 and blue 129.
			idx2 = (clrs[i+1][0] - idx1); // the length of the current span

			// now we know how to step through current color to reach
			// the next color over the index range between them
			rr = ((float)(nr - cr)/idx2);
			rg = ((float)(ng - cg)/idx2);
			rb = ((float)(nb - cb)/idx2);
			
			// j runs up to idx2 inclusive so the end anchor is written. The next span then
			// rewrites that entry with its own start color, which is the same color.
			for(int j=0; j <= idx2; j++)
			{
				// The byte cast keeps the low 8 bits. Values 128..255 become negative bytes, and
				// IndexColorModel reads them as unsigned.
				r[idx1+j] = (byte)(cr + rr*j);
				g[idx1+j] = (byte)(cg + rg*j);
				b[idx1+j] = (byte)(cb + rb*j);
			}

		}

		// With 8-bit pixels, only indices 0..255 can address this table.
		return new IndexColorModel(8, tableSize, r, g, b);
	}
}

package TB.collab.apps.plate;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

public class Plate
	extends Panel
	implements MouseListener, MouseMotionListener
{
	private int width;
	private int height;
	private int cellSize; // number of data points that make up a cell
	private int gridSize; // number of cells along the edge of the grid
	private int pixelSize; // scale factor for display
	private int rx1, rx2, ry1, ry2; // refinement box coordinates 
	private int[][] refinedCells; // [x][y] here's how many time the given cell has been refined
	private boolean refine; // flag to signal if refinement is taking place
	private boolean showCells; // flag to signal if the individual cells should be shown
	private Image img, offImage;
	private Graphics offGraphics;
	private IndexColorModel colorModel;

	private Gradient gradient;

	private Color cellBorderColor;
	private Color refineColor;

	private Vector badValues;

	private final int NUMCOLORS = 256;


	public Plate()
	{
		this(16,16);
	}


	public Plate(int cellWidth, int cells)
	{
		this(cellWidth, cells, 1);
	}


	/**
	 * Width and height are equal. For example, 8 points per cell * 16 cells * 2 pixels = 256
	 * pixels square.
	 */
	public Plate(int cellWidth, int cells, int pw)
	{
		badValues = new Vector();
		showCells = false;
		refine = false;
		ry2 = ry1 = rx2 = rx1 = 0;
		height = cellWidth*cells*pw;
		width =  cellWidth*cells*pw;
		cellSize = cellWidth;
		gridSize = cells;
		pixelSize = pw;
		// Every entry starts at 1, meaning unrefined. getRefineArea doubles an entry each time its
		// cell is refined.
		refinedCells = new int[width][height];
	 	for(int i=0; i < height; i++){
		  for(int j=0; j < width; j++){
			refinedCells[j][i] = 1;
		  }
		}
		setSize(width, height);
	
		addMouseListener(this);
		addMouseMotionListener(this);

		gradient = new Gradient(NUMCOLORS);
		
		gradient.addColor(Color.blue, 0);
		gradient.addColor(Color.red, 85);
		gradient.addColor(Color.yellow, 170);
		gradient.addColor(Color.white, 255);
		
		colorModel = gradient.makeColorModel();
		
		setCellBorderColor(Color.black);
		setRefineColor(Color.white);

		// An all-zero image shows the gradient's index-0 color until real data arrives.
		int[] data = new int[width*height];
		for(int i=0; i < width*height; i++)
			data[i] = 0;
		setData(data);	
	}


	public void showCells()
	{
		showCells = true;
		repaint();
	}


	public void hideCells()
	{
		showCells = false;
		repaint();
	}


	/**
	 *
	 * Sets the rendered image for this object.
	 *
	 */
	public void setData(int[] data)
	{
		// data holds w*w points in row-major order, and each one becomes a pixelSize x pixelSize
		// block. With w=128 and pixelSize=2, point (3,1) fills pixels x 6..7, y 2..3.
		int[] pdata = new int[width*height];

		int w =cellSize*gridSize;
		int ph = pixelSize;
		int pw = pixelSize;

		// scale each data point up to a pw x ph block of pixels
		for(int i=0; i < w; i++)
		  for(int j=0; j < ph; j++)
		   for(int k=0; k < w; k++)
			for(int l=0; l < pw; l++)
			 pdata[k*pw+l+(i*pw+j)*w*pw] = data[k+i*w];
				
		// colorModel is read only here, so setColorModel takes effect on the next setData call.
		img = createImage(new MemoryImageSource(width, height, colorModel, pdata, 0, width));

		repaint();
	}

	public void setData(int data[][])
	{
		int cnt = 0;

		int cells = cellSize*gridSize;
		int[] linear = new int[cells*cells];

		int cpu;

		for(int i=0; i < cells; i++)
		{
			for(int j=0; j < cells; j++)
			{
				// data is indexed [x][y]. Missing rows or columns read as 0.
				int value = (j < data.length && data[j] != null && i < data[j].length) ? data[j][i] : 0;
				if(value >= NUMCOLORS || value < 0)
					cnt++;
				// 300 becomes 44, while -5 stays -5. The out-of-range count is appended to
				// badValues, one entry per call.
				cpu = value % NUMCOLORS;
				linear[j+i*cells] = cpu;
			}
		}

		badValues.addElement(new Integer(cnt));

		setData(linear);
	}


	public void setRefineColor(Color c)
	{
		refineColor = c;
	}


	public void setCellBorderColor(Color c)
	{
		cellBorderColor = c;
	}


	public int[] getRefineArea()
	{
		// Calling this also clears the drag box. Each call doubles the counts again for every cell
		// inside it.
		refine = false;
		repaint();

		int [] coords = new int[4];

		// shrink the general coordinates of the refine box down
		// into cell coordinates
		int pw = cellSize*pixelSize;
		
		coords[0] = Math.min(rx1, rx2);
		coords[1] = Math.min(ry1, ry2);
		
		coords[2] = Math.max(rx1, rx2);
		coords[3] = Math.max(ry1, ry2);

		// Converts pixels to cells. With 16 pixels per cell, x = 40 gives cell 2.
		coords[0]/=pw;
		coords[1]/=pw;
		coords[2]/=pw;
		coords[3]/=pw;

		// mark all cells as refined from x1 to x2, etc.

		for(int i=coords[1]; i <= coords[3]; i++){
			for(int j=coords[0]; j <= coords[2]; j++){
				refinedCells[j][i] *= 2;
			}
		}

		return coords;
	}


	public void paint(Graphics g)
	{				
		update(g);
	}


	/**
	 * Overriding update skips AWT's background clear. The frame is built off-screen and copied in
	 * one drawImage.
	 */
	public void update(Graphics g)
	{
		offImage = createImage(width, height);
		offGraphics = offImage.getGraphics();

		offGraphics.drawImage(img, 0, 0, this);

		// draw up the lines that demarcate each cell
		int pw = cellSize*pixelSize;
		int gh = pw*gridSize-1; // length of grid lines

		// draw the cell borders
		if(showCells)
		{
			offGraphics.setColor(cellBorderColor);
			for(int i=1; i < gridSize; i++)
			{
				offGraphics.drawLine(pw*i, 0, pw*i, gh);
				offGraphics.drawLine(0, pw*i, gh, pw*i);
			}
			
			// This local refine hides the field only inside this block. The test below reads the
			// field.
			int dist, startx, starty, refine;
			for(int i=0; i < height; i++)
			  for(int j=0; j < width; j++)
			  {
				refine = refinedCells[j][i];
				
				for(int k=1; k < refine; k++)
				{
					startx = j*pw; // x pixel where the current cell starts
					// A count of 4 with pw = 16 draws lines at 4, 8 and 12. Once the count exceeds
					// pw, the step is 0.
					dist = k*(pw/refine); // distance to draw the line based on where we are in the current cell, which cell this is and times refined
					offGraphics.drawLine(startx+dist, i*pw, startx+dist, i*pw+pw); // vertical line
					starty = i*pw;
					offGraphics.drawLine(j*pw, starty+dist, j*pw+pw, starty+dist); // horizontal line
				}
			  }
		}

		// draw the refinement box over everything else
		if(refine)
		{
			offGraphics.setColor(refineColor);
			int x = Math.min(rx1, rx2);
			int y = Math.min(ry1, ry2);
			int w = Math.abs(rx1-rx2);
			int h = Math.abs(ry1-ry2);
			// drawRect covers w+1 by h+1 pixels, hence the +1 in the clip.
			offGraphics.clipRect(x, y, w+1, h+1);
			offGraphics.drawRect(x, y, w, h);
		}

		g.drawImage(offImage, 0, 0, this);

		offImage = null;
		offGraphics.dispose();
		offGraphics = null;
		
	}


	public void mouseClicked(MouseEvent e)
	{
		// kill the refine box stuff on a single click
		refine = false;
		repaint();
	}


   public void mouseEntered(MouseEvent e)
	{
	}

	
	public void mouseExited(MouseEvent e)
	{
	}

	
	/**
	 * The press fixes one corner. Drags move the other corner, clamped to 0..width-1 and
	 * 0..height-1.
	 */
	public void mousePressed(MouseEvent e)
	{
		refine = true;
		rx1 = rx2 = e.getX();
		ry1 = ry2 = e.getY();
	}


	public void mouseReleased(MouseEvent e)
	{
	}


	public void mouseDragged(MouseEvent e)
	{
		rx2 = e.getX();
		
		if(rx2 >= width)
			rx2 = width-1;
		else if(rx2 < 0)
			rx2 = 0;
		
		ry2 = e.getY();
		
		if(ry2 >= height)
			ry2 = height-1;
		else if(ry2 < 0)
			ry2 = 0;
		repaint();
	}


	public void mouseMoved(MouseEvent e)
	{
	}

	public void showBadValues()
	{
		for(int i=0; i < badValues.size(); i++)
			System.out.println(i + ": " + badValues.elementAt(i));
	}

	public void setColorModel(IndexColorModel m)
	{
		colorModel = m;
	}

} // end class Plate

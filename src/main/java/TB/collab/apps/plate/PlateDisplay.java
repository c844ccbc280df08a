package TB.collab.apps.plate;

import TB.collab.pecomm.Message;
import TB.collab.ui.ApplicationDisplay;
import TB.collab.ui.UtilizationDisplay;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.IndexColorModel;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 *
 * Defines a class to display the temperature plate and compute node 
 * information given by the demo.
 *
 */

public class PlateDisplay
	extends ApplicationDisplay
	implements ActionListener, ItemListener
{


	private UtilizationDisplay utilization;

	private Plate temp_plate;
	private Plate cpu_plate;

	private Panel button_panel;
	private Button refine_button;
	private Button load_button;
	private Checkbox showcells;

	private int numProcs; // number of processors


	public PlateDisplay()
	{
		super();

		numProcs = 0;

		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		// button panel in the top row of the grid
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.weighty = 0.15;

		button_panel = new Panel();

		showcells = new Checkbox("Show Cells");
		showcells.addItemListener(this);
		button_panel.add(showcells);
		refine_button = new Button("Refine");
		refine_button.addActionListener(this);
		button_panel.add(refine_button);

		load_button = new Button("Load Balance");
		load_button.addActionListener(this);
		button_panel.add(load_button);

		add(button_panel, c);


		c.gridwidth = 1;

		// temperature plates in the second row of the grid
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.5;
		c.weighty = 0.5;


		// Both plates come out 256 pixels square: 8*16*2 and 1*16*16.
		temp_plate = new Plate(8, 16, 2);
		add(temp_plate, c);
			
		c.gridx = 1;
		cpu_plate = new Plate(1, 16, 16);
		cpu_plate.showCells();
		// The constructor already rendered with the default model. This model applies from the
		// next setData.
		cpu_plate.setColorModel(makeCpuColors());
		add(cpu_plate, c);

		// performance display in row 3 of the grid
		c.weightx = 1;
		c.weighty = 0.25;

		c.gridy = 2;
		c.gridx = 0;
		c.gridwidth = 2;

		utilization = new UtilizationDisplay();
 		add(utilization, c);
	}


	/**
	 *
	 * This method receives an incoming message and decides if it's meant
	 * for its temp plate, utilization display or CPU plate.
	 *
	 */
	public void receiveMessage(Message m)
	{
		// The payload is decoded with the platform default charset.
		String data = new String(m.m_rgbtData);
		
		StringTokenizer t = new StringTokenizer(data);

		if(t.hasMoreTokens())
		{
			String first = t.nextToken();
			if( first.equals("perf"))
			{
				utilization.receiveMessage(m);
			}
			else if( first.equals("namdpr"))
			{
				// first comes an ID #
				try
				{
					// The ID is discarded, but it must still be consumed to reach x and y.
					Integer.parseInt(t.nextToken().trim());
					
					// now we got the x, y values for the temp plate
					int x = Integer.parseInt(t.nextToken().trim());
					int y = Integer.parseInt(t.nextToken().trim());
					
					// Bad dimensions drop the whole message, including any pmap section that
					// follows.
					if(!fitsTokens(x, y, t.countTokens()))
					{
						return;
					}
					
					int[][] data_nums = new int[x][y];
					
					// now rip 'em off the list and add the values to the display
					for(int j=0; j < y; j++)
					{
						for(int i=0; i < x; i++)
						{
							data_nums[i][j] = Integer.parseInt(t.nextToken().trim());
						}
					}
					
					temp_plate.setData(data_nums);
				}
				catch(NumberFormatException | NoSuchElementException e)
				{
					// After a parse error or a message cut short, the tokenizer stays wherever
					// parsing stopped, and the pmap check below still runs.
					e.printStackTrace();
				}
				
				// do we have any more data?
				if(!t.hasMoreTokens())
				{
					return;
				}
				// get the data about which CPUs correspond with which part of the temperature plate
				if(t.nextToken().equals("pmap"))
				{
					try
					{
						// Asked for only while still 0. Until it is known, scale stays 1 and
						// refine messages go to no processor.
						if(numProcs == 0)
						{
							numProcs = utilization.getNumProcs();
						}

						int scale = 1;
						if(numProcs != 0)
							scale = 16/numProcs;

						int x = Integer.parseInt(t.nextToken().trim());
						int y = Integer.parseInt(t.nextToken().trim());
						
						if(!fitsTokens(x, y, t.countTokens()))
						{
							return;
						}
						
						int[][] data_nums = new int[x][y];
						
						// now rip 'em off the list and add the values to the display
						for(int j=0; j < x; j++)
						{
							for(int i=0; i < y; i++)
							{
								data_nums[j][i] = Integer.parseInt(t.nextToken().trim())*scale;
							}
						}
						
						cpu_plate.setData(data_nums);
					}
					catch(NumberFormatException | NoSuchElementException e)
					{
						e.printStackTrace();
					}
				} // end reading pmap
			} // end reading namdpr
		}
	}


	/**
	 * Rejects negative sizes and grids needing more tokens than remain. The long product stops
	 * overflow, since 70000*70000 exceeds int.
	 */
	private static boolean fitsTokens(int x, int y, int remaining)
	{
		return x >= 0 && y >= 0 && x <= remaining && y <= remaining
			&& (long)x * y <= remaining;
	}


	public void actionPerformed(ActionEvent e)
	{
		String message;

		// refine the area
		if(e.getSource() == refine_button)
		{
			message = makeRefineMessage();

			// Refinement goes to every known processor, while load balancing goes only to
			// processor 0.
			for(int i=0; i < numProcs; i++)
				sendMessage(i, "RefineHandler", message);

			System.out.println("Refine message sent");
		}
		else if(e.getSource() == load_button)
		{
			sendMessage(0, "LoadBalanceHandler", "ldb");
			System.out.println("Load balance message sent");
		}
		
	} // end actionPerformed


	public void itemStateChanged(ItemEvent e)
	{
		// Only the temperature plate toggles; the CPU plate always shows cells.
		if(e.getStateChange() == ItemEvent.SELECTED)
		{
			temp_plate.showCells();
		}
		else
			temp_plate.hideCells();
	}


	public IndexColorModel makeCpuColors()
	{
		Gradient g = new Gradient(16);

		// Red at 0 and magenta at 15 replace the default end colors of a 16-entry table.
		g.addColor(Color.red, 0);
		g.addColor(Color.orange, 3);
		g.addColor(Color.yellow, 6);
		g.addColor(Color.green, 9);
		g.addColor(Color.blue, 12);
		g.addColor(Color.magenta, 15);

		return g.makeColorModel();
	}


	public String makeRefineMessage()
	{
		int[] coords = temp_plate.getRefineArea();
		return "refinedata " + coords[0] + " " + coords[1] + " " +coords[2] +" "+ coords[3];
	}


}

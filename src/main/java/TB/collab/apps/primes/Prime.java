package TB.collab.apps.primes;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;

public class Prime extends Canvas {

	int	primeCount;										// Prime count
	int	resultCount;									// Result Count
	int	expResultCount;							// Exp. Result Count
	int	myWidth;
	int	myHeight;

	// Constructor
	public Prime() {

	       setBackground(Color.lightGray);
	       setForeground(Color.darkGray);

	       expResultCount = 1000;
	       primeCount = 0;
	       resultCount = 1;
	       myWidth=300;
	       myHeight=200;
	       setSize(myWidth,myHeight);

	}

	// Paint the area.
	public void paint (Graphics g) {

	   int height,width;

	   // the colours are set on g: setting the component's own repaints it from here, without end
	   g.setColor(Color.white);
	   g.fillRect(0, 0, getWidth(), getHeight());
	   g.setColor(Color.darkGray);
	   g.drawString("Prime Count " + primeCount + ", Results Contributed " + resultCount, 20,20);

	   width = myWidth-10;
	   height = 20;
	   // Multiply before dividing so integer division keeps whole percents: 250 of 1000 results
	   // gives 250*100/1000 = 25.
	   int percent = (resultCount*100/expResultCount);
	   g.setColor(Color.red);
	   // At 25 percent the bar is 290*25/100 = 72 pixels wide, drawn 40 pixels above the bottom.
	   g.fillRect(5,(myHeight-40),(width*percent)/100,height);
	}

	// Store the new counts and repaint.
	public void getResult(int primes,int results) {
		primeCount = primes;
		resultCount = results;
		repaint();
	}
}

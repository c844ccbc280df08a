/*
 * Feeds a PrimesDisplay a progress reply and a perf reply directly, with no connection, then
 * paints its first child, cast to Prime, into a 300 by 200 image and counts the red pixels along
 * row 165 to check how far the progress bar has filled.
 */
package TB.collab.apps.primes;

import static org.junit.Assert.assertEquals;

import TB.collab.pecomm.Message;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PrimesDisplayTest
{
	@Test
	public void theProgressBarShowsTheResultsContributed() throws Exception
	{
		Frame f = new Frame();
		PrimesDisplay display = new PrimesDisplay();
		f.add(display);
		f.setSize(400, 400);
		f.setVisible(true);
		display.receiveMessage(new Message(0, "ccs", "namdpr 25 500".getBytes()));
		display.receiveMessage(new Message(0, "ccs", "perf 1 50".getBytes()));

		Prime prime = (Prime) display.getComponent(0);
		BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		prime.paint(img.getGraphics());
		f.dispose();
		// half of the 290 pixels of the bar, 40 pixels above the bottom
		int red = 0;
		for (int x = 0; x < 300; x++)
			if (img.getRGB(x, 165) == Color.red.getRGB())
				red++;
		assertEquals(145, red);
	}
}

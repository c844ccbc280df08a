package TB.collab.apps.plate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import TB.collab.cscomm.JobRequest;
import TB.collab.pecomm.QueueInfo;
import TB.collab.ui.AppletTest;
import TB.collab.ui.CommThread;
import TB.collab.ui.UtilizationDisplay;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import unnamed.RemoteJobTest;
import unnamed.TestServer;

/** The plate display as the applet shows it, watching a Plate job started through DQS on 3 PEs. */
public class PlateDisplayTest
{
	/** Paints the plate as AWT does, on its event thread. */
	static BufferedImage painted(Plate plate) throws Exception
	{
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		// invokeAndWait runs the paint on the event thread and returns only when it is done, so
		// the pixels are complete.
		EventQueue.invokeAndWait(() -> plate.paint(img.getGraphics()));
		return img;
	}

	static void mouse(Plate plate, int id, int x, int y) throws Exception
	{
		EventQueue.invokeAndWait(() -> plate.dispatchEvent(
				new MouseEvent(plate, id, System.currentTimeMillis(), 0, x, y, 1, false)));
	}

	@Test
	public void drawsThePlateOfAQueuedJobAndRefinesTheCellsDraggedOver() throws Exception
	{
		TestServer.Conn c = new TestServer.Conn();
		JobRequest jr = RemoteJobTest.request("Plate", "plate queued", "collab", true);
		// Three processors, which the utilization and processor-map checks below expect.
		jr.getArchDetail().m_vctQueue.set(0, new QueueInfo("linux", 3));
		long id = RemoteJobTest.start(c, "sjrq", jr);

		// as the applet's AppMonitorPanel joins the display to its connection
		Frame f = new Frame();
		PlateDisplay display = new PlateDisplay();
		f.add(display);
		f.setSize(600, 700);
		f.setVisible(true);
		CommThread comm = new CommThread("localhost", TestServer.port());
		comm.sendPort(0);
		// Joined before the job is attached and the thread started, so early ccs replies reach the
		// display.
		comm.addDisplay("ccs", display);
		assertTrue(comm.attachJob(id));
		comm.start();

		UtilizationDisplay utilization = AppletTest.find(display, UtilizationDisplay.class).get(0);
		// True once a perf reply for the job has arrived.
		AppletTest.waitUntil("3 processors are shown", () -> utilization.getNumProcs() == 3);
		Plate temperatures = AppletTest.find(display, Plate.class).get(0);
		// The second Plate is the processor map.
		Plate processors = AppletTest.find(display, Plate.class).get(1);
		// the left edge is held hot (white); the heat has not reached the right edge (blue)
		AppletTest.waitUntil("the plate is drawn", () -> painted(temperatures).getRGB(1, 100) == Color.white.getRGB());
		assertEquals(Color.blue.getRGB(), painted(temperatures).getRGB(254, 100));
		AppletTest.waitUntil("the processor map shows 3 processors", () -> {
			BufferedImage map = painted(processors);
			Set<Integer> colours = new HashSet<>();
			// The centre of each of the 16 cells along the top row (8 + 16 * cell); three colours
			// means every processor owns some cells.
			for (int cell = 0; cell < 16; cell++)
				colours.add(map.getRGB(8 + 16 * cell, 8));
			return colours.size() == 3;
		});

		// 16 pixels a cell: from (40,20) to (70,90) covers cells 2 to 4 across and 1 to 5 down
		mouse(temperatures, MouseEvent.MOUSE_PRESSED, 40, 20);
		mouse(temperatures, MouseEvent.MOUSE_DRAGGED, 70, 90);
		AppletTest.click(display, "Refine");
		// Every processor gets the same request, with the corners as x1 y1 x2 y2.
		for (int pe = 0; pe < 3; pe++)
			RemoteJobTest.waitFor(c, "out", "CCS request to processor " + pe + ": RefineHandler refinedata 2 1 4 5");

		// Detached before the job is killed and the connection closed.
		comm.detachJob();
		f.dispose();
		RemoteJobTest.kill(c, id);
		c.close();
	}
}

/*
 * Drives the collaboration applet end to end inside the AppletHost window against the shared test
 * server. It checks the program list, fills and submits the start form, then waits until the
 * output area and the jobs list both show the new job. It attaches to the job, waits for
 * processors and energy plots, asks for a movie, detaches, and kills the job over a separate
 * connection. The helpers walk the AWT tree, fire buttons on the event thread and poll conditions,
 * so every step waits on what the applet shows rather than on fixed sleeps.
 */
package TB.collab.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import TB.collab.apps.namd.MoleculeDisplay;
import TB.collab.apps.namd.NamdDisplay;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import unnamed.MonitorJobTest;
import unnamed.RemoteJobTest;
import unnamed.TestServer;

/** The applet in its host against the server: lists, the start form, attach, watch, detach. */
public class AppletTest
{
	/**
	 * Depth-first and pre-order, including c itself, so get(0) is the first match in tree order;
	 * positional lookups such as movieFields.get(7) depend on this order.
	 */
	public static <T> List<T> find(Component c, Class<T> cls)
	{
		List<T> found = new ArrayList<>();
		if (cls.isInstance(c))
			found.add(cls.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				found.addAll(find(child, cls));
		return found;
	}

	/**
	 * Fires the first button with that exact label in tree order; invokeAndWait runs the listener
	 * on the event thread and returns only once it has finished, so the next step sees its effect.
	 */
	public static void click(Container c, String label) throws Exception
	{
		for (Button b : find(c, Button.class))
			if (b.getLabel().equals(label))
			{
				EventQueue.invokeAndWait(() -> b.dispatchEvent(
						new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand())));
				return;
			}
		// Reached only when no button matched, so a renamed or hidden label fails the test here.
		throw new AssertionError("no button " + label);
	}

	/**
	 * Polls every 250 ms for up to 60 s; an exception from the condition ends the wait and
	 * propagates.
	 */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			Thread.sleep(250);
		}
	}

	/**
	 * The host reloads the applet into the same frame, so this finds whichever instance is showing
	 * now; null while none is.
	 */
	static Applet applet()
	{
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getComponentCount() > 0 && f.getComponent(0) instanceof Applet)
				return (Applet) f.getComponent(0);
		return null;
	}

	/**
	 * Index of the first item containing the text, or -1, so a unique description identifies one
	 * job row.
	 */
	static int row(java.awt.List list, String text)
	{
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItem(i).contains(text))
				return i;
		return -1;
	}

	/** How many pixels of the plot's blue the panel paints. */
	static int plotted(Component c)
	{
		// Width and height are at least 1 so a component not yet laid out still gives a valid
		// image; only pixels exactly equal to Color.blue are counted.
		BufferedImage img = new BufferedImage(Math.max(c.getWidth(), 1), Math.max(c.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		c.paint(g);
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == Color.blue.getRGB())
					n++;
		return n;
	}

	@Test
	public void startAttachWatchAndDetach() throws Exception
	{
		// Invoked by reflection because AppletHost is in the unnamed package and cannot be
		// imported here; the cast to Object passes the array as one argument instead of spreading
		// it as varargs.
		Class.forName("AppletHost").getMethod("main", String[].class).invoke(null,
				(Object) new String[] {"host=localhost", "port=" + TestServer.port(), "TB.collab.ui.CollabApplet"});
		Applet a = applet();
		java.awt.List programs = find(find(a, RunnableProgramsPanel.class).get(0), java.awt.List.class).get(0);
		assertEquals("[NAMD, Plate, Primes]", java.util.Arrays.toString(programs.getItems()));

		// The time makes the description unique, so row() finds this run's job among others the
		// server lists.
		String description = "applet job " + System.currentTimeMillis();
		click(a, "Start program");
		StartPanel sp = find(a, StartPanel.class).get(0);
		assertTrue(sp.isVisible());
		List<TextField> fields = find(sp, TextField.class);
		// Values go to the start panel's text fields in tree order, so this order must follow the
		// panel's layout.
		String[] values = {MonitorJobTest.USER, "collab", "localhost", description, MonitorJobTest.HOME, "time=90"};
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		find(sp, Checkbox.class).get(0).setState(false);
		find(sp, java.awt.List.class).get(0).select(0);
		click(sp, "Start");

		TextArea output = find(find(a, OutputPanel.class).get(0), TextArea.class).get(0);
		waitUntil("the output shows the new job", () -> output.getText().contains("Started job "));
		JobsPanel jobsPanel = find(a, JobsPanel.class).get(0);
		assertTrue(jobsPanel.isShowing());
		java.awt.List jobs = find(jobsPanel, java.awt.List.class).get(0);
		waitUntil("the job is listed", () -> row(jobs, description) >= 0);
		// The job id is the first space-separated token of the listed row.
		String id = jobs.getItem(row(jobs, description)).split(" ")[0];
		assertTrue(output.getText().contains("Started job " + id));

		jobs.select(row(jobs, description));
		click(jobsPanel, "Attach");
		NamdDisplay namd = find(a, NamdDisplay.class).get(0);
		assertTrue(namd.isShowing());
		UtilizationDisplay utilization = find(namd, UtilizationDisplay.class).get(0);
		waitUntil("the processors are shown", () -> utilization.getNumProcs() == 1);
		for (DisplayPanel plot : find(namd, DisplayPanel.class))
			waitUntil("the energies are plotted", () -> plotted(plot) > 0);

		// a movie of frames 1 to 5 by 2 from the molecule display
		MoleculeDisplay movie = find(namd, MoleculeDisplay.class).get(0);
		List<TextField> movieFields = find(movie, TextField.class);
		movieFields.get(7).setText("1");
		movieFields.get(8).setText("5");
		movieFields.get(9).setText("2");
		click(movie, "Request");
		// numberOfFrames is private, so it is read by reflection; frames 1 to 5 by 2 are 1, 3 and
		// 5, hence 3.
		java.lang.reflect.Field frames = MoleculeDisplay.class.getDeclaredField("numberOfFrames");
		frames.setAccessible(true);
		waitUntil("the movie arrives", () -> frames.getInt(movie) == 3);

		click(a, "Detach");
		// Detach shows a new applet instance, so the wait requires one different from a whose jobs
		// panel is showing again.
		waitUntil("the lists are back", () -> applet() != a && applet() != null
				&& !find(applet(), JobsPanel.class).isEmpty() && find(applet(), JobsPanel.class).get(0).isShowing());

		// A fresh connection kills the job so it does not keep running after the test.
		TestServer.Conn c = new TestServer.Conn();
		RemoteJobTest.kill(c, Long.parseLong(id));
		c.close();
	}
}

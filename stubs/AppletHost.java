// Stand-in for the web browser's applet plug-in, which doesn't exist here: it shows an applet in a
// window, gives it the parameters of the command line (name=value), calls init() and start(),
// and loads it anew when it asks to show a page. From the repo root, with the server running:
//   java -cp "target/classes:target/dependency/*" stubs/AppletHost.java host=localhost port=1234 TB.collab.ui.CollabApplet

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppletHost implements AppletStub, AppletContext
{
	private final Frame frame = new Frame("Applet");
	private final Map<String, String> params = new HashMap<>();
	private final Map<String, InputStream> streams = new HashMap<>();
	private String className;
	private Applet applet;
	private final URL base;

	public static void main(String[] args) throws Exception
	{
		new AppletHost(args).load();
	}

	AppletHost(String[] args) throws Exception
	{
		for (String a : args)
		{
			int i = a.indexOf('=');
			if (i > 0)
				params.put(a.substring(0, i), a.substring(i + 1));
			else
				className = a;
		}
		base = new File(".").getAbsoluteFile().toURI().toURL();
		frame.setSize(1000, 800);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				unload();
				frame.dispose();
				System.exit(0);
			}
		});
	}

	private void unload()
	{
		if (applet != null)
		{
			applet.stop();
			applet.destroy();
			frame.remove(applet);
		}
	}

	void load() throws Exception
	{
		unload();
		applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		frame.add(applet);
		applet.init();
		frame.setVisible(true);
		frame.validate();
		applet.start();
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { frame.setSize(width, height); }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Gives the one applet whatever the name, unlike a browser, which returns only an applet of
	 * that name, or null.
	 */
	public Applet getApplet(String name) { return applet; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showStatus(String status) { frame.setTitle(status); }
	public void setStream(String key, InputStream stream) { streams.put(key, stream); }
	public InputStream getStream(String key) { return streams.get(key); }
	public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }

	// the applet's pages are its own: showing one loads the applet anew
	public void showDocument(URL url, String target)
	{
		EventQueue.invokeLater(() -> {
			try
			{
				load();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
	}
}

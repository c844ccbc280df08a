package TB.collab.apps.namd;

import TB.collab.cscomm.PicRequest;
import TB.collab.ui.CommThread;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Vector;

/*
 * This class provides the molecule display part of the NamdDisplay class. An
 * instance of this class will display the movie received through the
 * CommThread.
 */
public class MoleculeDisplay extends Panel implements Defaults, Runnable {

	/**
	 * run() sends every movie request through this client, so it must be set before a request is
	 * made.
	 */
	private CommThread m_cClient;

	public MoleculeDisplay(CommThread cClient) {
		// this() runs init() first, so every control exists before the client is stored.
		this();
		setCommThread(cClient);

	}

	public MoleculeDisplay() {
		init();
	}

	public void setCommThread(CommThread cClient) {
		m_cClient = cClient;
	}

	/*
	 * Panel that paints the current frame (double buffered) with a text
	 * overlay in the top-left corner.
	 */
	class ImagePanel extends Panel {

		/**
		 * With no image set, the panel paints a grey box of this size with the status text.
		 */
		public ImagePanel(Dimension d) {
			System.out.println("Image size = " + d.width + " " + d.height);
			imageSize = d;
			imageFont = new Font("Serif", Font.PLAIN, 14);
			imageText = "No images requested!";
			image = null;
		}

		public ImagePanel(Image i, Dimension d) {
			this(d);
			image = i;
		}

		public void setImage(Image i) {
			image = i;
		}

		public void setImageText(String s) {
			imageText = s;
		}

		/**
		 * Every paint redraws the whole area: the grey box or the current frame, with imageText at
		 * (20, 20) on top.
		 */
		public void paint(Graphics g) {
			if (image == null) {
				g.setColor(Color.lightGray);
				g.fillRect(0, 0, imageSize.width, imageSize.height);
				g.setFont(imageFont);
				g.setColor(Color.blue);
				// Overwrite the previous text with blanks first
				g.drawString("                              ", 20, 20);
				g.drawString(imageText, 20, 20);

			} else {
				g.setColor(Color.white);
				g.drawImage(image, 0, 0, this);
				// Overwrite the previous text with blanks first
				g.drawString("                              ", 20, 20);
				g.drawString(imageText, 20, 20);
			}
		}

		/**
		 * Replaces AWT's clear-then-paint with drawing into an off-screen image and copying it in
		 * one step, so frame changes don't flicker. The buffer is rebuilt whenever the panel size
		 * changes, for example from 300x300 to 320x300.
		 */
		public void update(Graphics g) {
			if (offScreenBuffer == null
					|| (offScreenBuffer.getWidth(this) != getSize().width)
					|| (offScreenBuffer.getHeight(this) != getSize().height)) {
				offScreenBuffer = createImage(getSize().width, getSize().height);
			}
			paint(offScreenBuffer.getGraphics());
			g.drawImage(offScreenBuffer, 0, 0, this);
		}

		private Image offScreenBuffer;
		private Image image;
		private Dimension imageSize;
		private String imageText;
		private Font imageFont;
	}

	public static void main(String argv[]) {
		// The display thread is a daemon and would not keep the JVM running by itself. The main
		// thread sleeps in 2 s steps until it is interrupted.
		MoleculeDisplay md = new MoleculeDisplay();
		final Thread displayThread = new Thread(md);
		md.myThread = displayThread; // run() goes on while this is its thread
		displayThread.setDaemon(true);
		displayThread.start();
		try {
			while (true) {
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) {
			System.out.println("Bye Bye!");
		}
	}

	/**
	 * Moves and resizes this component to the given bounding rectangle.
	 */
	public void setBounds(Rectangle r) {
		super.setBounds(r);
		System.out.println("Inside setBounds");
	}

	/**
	 * Only one display thread is created; calling this again while it runs does nothing.
	 */
	public void start() {
		if (myThread == null) {
			myThread = new Thread(this, "MoleculeDisplay");
			myThread.start();
		}
	}

	/**
	 * Clearing myThread also ends the run() loop, which tests it on every pass. The interrupt
	 * wakes the thread if it is sleeping.
	 */
	public void stop() {
		myThread.interrupt();
		myThread = null;
		System.out.println("Stopping MoleculeDisplay");
	}

	public void init() {
		Panel picDisplay = new Panel();
		picDisplay.setLayout(new GridLayout(1, 1));

		Container buttonControls = new Panel();
		buttonControls.setLayout(new GridBagLayout());

		Container controlPanel = new Panel();
		controlPanel.setLayout(new GridLayout(1, 2));
		controlPanel.add(picDisplay);
		controlPanel.add(buttonControls);

		setLayout(new BorderLayout());
		add(controlPanel, "Center");

		// Get the panel's toolkit
		theKit = picDisplay.getToolkit();

		// Find the size of the panel
		Dimension dimPicSize = picDisplay.getSize();
		// The size read before layout is replaced by a fixed 300x300. The request asks the server
		// for images of that size.
		dimPicSize.width = 300;
		dimPicSize.height = 300;

		// Initialize PicRequest to base dimensions
		m_picReq.m_iImageWidth = dimPicSize.width;
		m_picReq.m_iImageHeight = dimPicSize.height;

		// Create a image panel to paint the images too
		imagePanel = new ImagePanel(dimPicSize);
		picDisplay.add(imagePanel);

		// Layout the controls for determining the movie
		GridBagConstraints gridc = new GridBagConstraints();
		// Width of each text field, in columns.
		int colSize = 3;
		gridc.anchor = GridBagConstraints.NORTHWEST;

		// Scaling information
		gridc.gridx = GridBagConstraints.RELATIVE;
		gridc.gridy = 0;
		buttonControls.add(new Label("Scale by: "), gridc);
		scaleText = new TextField(Float.toString(SCALING), colSize);
		// Column 2 lines the scale field up under the x fields of the rows below (label, "x:",
		// field).
		gridc.gridx = 2;
		buttonControls.add(scaleText, gridc);

		// Translation information
		gridc.gridx = GridBagConstraints.RELATIVE;
		gridc.gridy++;
		buttonControls.add(new Label("Translate by "), gridc);
		buttonControls.add(new Label("x: "), gridc);
		transxText = new TextField(Float.toString(TRANSX), colSize);
		buttonControls.add(transxText, gridc);
		buttonControls.add(new Label("y: "), gridc);
		transyText = new TextField(Float.toString(TRANSY), colSize);
		buttonControls.add(transyText, gridc);
		buttonControls.add(new Label("z: "), gridc);
		transzText = new TextField(Float.toString(TRANSZ), colSize);
		buttonControls.add(transzText, gridc);

		// Rotation information
		gridc.gridy++;
		buttonControls.add(new Label("Rotate around "), gridc);
		buttonControls.add(new Label("x: "), gridc);
		rotxText = new TextField(Float.toString(ROTATEX), colSize);
		buttonControls.add(rotxText, gridc);
		buttonControls.add(new Label("y: "), gridc);
		rotyText = new TextField(Float.toString(ROTATEY), colSize);
		buttonControls.add(rotyText, gridc);
		buttonControls.add(new Label("z: "), gridc);
		rotzText = new TextField(Float.toString(ROTATEZ), colSize);
		buttonControls.add(rotzText, gridc);

		// Frame information
		gridc.gridy++;
		buttonControls.add(new Label("Frames "), gridc);
		buttonControls.add(new Label("start: "), gridc);
		startText = new TextField(Integer.toString(FRAMESTART), colSize);
		buttonControls.add(startText, gridc);
		buttonControls.add(new Label("end: "), gridc);
		endText = new TextField(Integer.toString(FRAMEEND), colSize);
		buttonControls.add(endText, gridc);
		buttonControls.add(new Label("step: "), gridc);
		stepText = new TextField(Integer.toString(FRAMESTEP), colSize);
		buttonControls.add(stepText, gridc);

		// Representation information
		gridc.gridy++;
		buttonControls.add(new Label("Representation: "), gridc);
		String[] rep = { "bonds", "cpk", "points", "vdw", "dotted", "solvent",
				"trace", "licorice", "ribbons", "tube", "cartoon", "msms",
				"hbonds", "surf" };
		chooseRepresent = new Choice();
		for (int i = 0; i < rep.length; i++)
			chooseRepresent.add(rep[i]);
		// REPRESENT must be one of the rep entries to be preselected.
		chooseRepresent.select(REPRESENT);
		gridc.gridx = 2;
		gridc.gridwidth = 2;
		buttonControls.add(chooseRepresent, gridc);

		// Add the control buttons
		gridc.gridx = 0;
		gridc.gridy++;
		gridc.gridwidth = 7;
		gridc.anchor = GridBagConstraints.CENTER;
		Container buttonPanel = new Panel();
		buttonControls.add(buttonPanel, gridc);
		defaultsButton = new Button("Defaults");
		buttonPanel.add(defaultsButton);
		applyButton = new Button("Request");
		buttonPanel.add(applyButton);
		replayButton = new Button("Replay");
		buttonPanel.add(replayButton);

		// Add some action listeners
		HandleControlButton theHandler = new HandleControlButton();
		defaultsButton.addActionListener(theHandler);
		applyButton.addActionListener(theHandler);
		replayButton.addActionListener(theHandler);
	}

	/**
	 * Display loop. When a request is pending it fetches a whole movie; otherwise it plays the
	 * stored frames. Fetch order: send "NAMD-rimg" with m_picReq; read an Integer port from the
	 * reply; connect to the same host on that port. Then read a char[] info text, and for each
	 * requested frame a boolean marker, followed by a byte[] image only when the marker is true.
	 */
	public void run() {
		Image imgFrame;
		// Delay between frames, and between idle passes of the loop.
		long sleepTime = 700;
		try {
			while (!Thread.interrupted() && myThread != null) {
				if (pendingPicRequest) {
					Socket picSocket = null;
					ObjectInputStream picInput = null;
					int picPort;
					byte Received_Image[];
					boolean bFetched = false;
					try {
						System.out.println("Sending pic request");
						Integer objResponse;
						// the client's own polling must not come between request and answer
						synchronized (m_cClient) {
							m_cClient.sendMessage("NAMD-rimg", m_picReq);
							objResponse = (Integer) m_cClient.getResponse();
						}
						System.out.println("Got response");
						picPort = objResponse.intValue();

						System.out.println("Connecting to port " + picPort);
						picSocket = new Socket(m_cClient.getHost(), picPort);
						System.out.println("Connected");

						picInput = new ObjectInputStream(picSocket
								.getInputStream()) {
							// Any other class name fails with InvalidClassException before an
							// object is built. The catch below reports it.
							protected Class resolveClass(ObjectStreamClass desc)
									throws IOException, ClassNotFoundException {
								// The image stream only carries char[] and byte[]
								String name = desc.getName();
								if (!"[B".equals(name) && !"[C".equals(name)) {
									throw new InvalidClassException(name,
											"Unexpected class in image stream");
								}
								return super.resolveClass(desc);
							}
						};

						// A fresh vector per request, so the previous movie is dropped.
						frameVector = new Vector();
						String info = new String((char[]) picInput
								.readObject());
						System.out.println(info);
						boolean frame;
						// Must read exactly one marker per frame the server walks. Example: start
						// 1, end 10, step 3 gives markers for 1, 4, 7 and 10.
						for (int i = m_picReq.m_iStartFrame; i <= m_picReq.m_iEndFrame; i += m_picReq.m_iFrameStep) {
							// Be sure to pick up the frame marker from the
							// server so we don't get out of sync with it
							frame = picInput.readBoolean();
							if (frame == true) {
								Received_Image = (byte[]) picInput
										.readObject();
								frameVector.addElement(Received_Image);
							}
						}

						picInput.close();
						bFetched = true;

					} catch (Exception E) {
						E.printStackTrace();
						try {
							if (picSocket != null)
								picSocket.close();
						} catch (IOException e2) {
						}
					}
					// Reached even after a failed fetch, so Request is accepted again, even with
					// the same values after a failure. Playback restarts at the first frame.
					pendingPicRequest = false;
					receivedPicRequest = bFetched;
					numberOfFrames = (frameVector == null) ? 0 : frameVector.size();
					frameNumber = 0;
				}
				// numberOfFrames starts at -1, so this message appears only after a fetch that
				// returned no frames.
				if (numberOfFrames == 0) {
					imagePanel.setImageText("Error: No frames available!");
				}
				// The movie plays once. Replay sets frameNumber back to 0 to play it again.
				while (frameNumber < numberOfFrames && receivedPicRequest) {
					imgFrame = theKit
							.createImage((byte[]) frameVector
									.elementAt(frameNumber));
					if (imgFrame != null) {
						// Frame numbers are shown counting from 1.
						imagePanel.setImageText(Integer.toString(frameNumber + 1));
						imagePanel.setImage(imgFrame);
						imagePanel.repaint();
						Thread.sleep(sleepTime);
						frameNumber++;
					} else {
						imagePanel.setImageText("Error: No more frames available!");
					}
				}
				Thread.sleep(sleepTime);
			}
			System.out.println("MoleculeDisplay thread has stopped");
			System.out.flush();
		} catch (InterruptedException E) {
			System.out.println("MoleculeDisplay: InterruptedException!");
		}
	}

	/**
	 * Runs on the AWT event thread and talks to run() only through pendingPicRequest,
	 * receivedPicRequest, frameNumber and m_picReq.
	 */
	class HandleControlButton implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object eventSource = e.getSource();

			if (eventSource == defaultsButton) {
				// Setup the scaling information
				scaleText.setText(Float.toString(SCALING));

				// Setup the transformation information
				transxText.setText(Float.toString(TRANSX));
				transyText.setText(Float.toString(TRANSY));
				transzText.setText(Float.toString(TRANSZ));

				// Setup the rotation information
				rotxText.setText(Float.toString(ROTATEX));
				rotyText.setText(Float.toString(ROTATEY));
				rotzText.setText(Float.toString(ROTATEZ));

				// Set up the frame information
				startText.setText(Integer.toString(FRAMESTART));
				endText.setText(Integer.toString(FRAMEEND));
				stepText.setText(Integer.toString(FRAMESTEP));

				// Set up the representation
				chooseRepresent.select(REPRESENT);
			}

			else if (eventSource == applyButton) {

				// While a request is pending, Request is ignored, so m_picReq is not changed while
				// run() sends it.
				if (!pendingPicRequest) {
					boolean difference = false;

					// Pick up on any new scaling information
					float fScale = (new Float(scaleText.getText()))
							.floatValue();
					if (fScale != m_picReq.m_fScaleFactor) {
						difference = true;
						m_picReq.m_fScaleFactor = fScale;
					}

					// Pick up on any new transformation information
					float fTransX = (new Float(transxText.getText()))
							.floatValue();
					if (fTransX != m_picReq.m_fTranslationX) {
						difference = true;
						m_picReq.m_fTranslationX = fTransX;
					}
					float fTransY = (new Float(transyText.getText()))
							.floatValue();
					if (fTransY != m_picReq.m_fTranslationY) {
						difference = true;
						m_picReq.m_fTranslationY = fTransY;
					}
					float fTransZ = (new Float(transzText.getText()))
							.floatValue();
					if (fTransZ != m_picReq.m_fTranslationZ) {
						difference = true;
						m_picReq.m_fTranslationZ = fTransZ;
					}

					// Pick up on any new rotation information
					float fRotX = (new Float(rotxText.getText())).floatValue();
					if (fRotX != m_picReq.m_fRotationX) {
						difference = true;
						m_picReq.m_fRotationX = fRotX;
					}
					float fRotY = (new Float(rotyText.getText())).floatValue();
					if (fRotY != m_picReq.m_fRotationY) {
						difference = true;
						m_picReq.m_fRotationY = fRotY;
					}
					float fRotZ = (new Float(rotzText.getText())).floatValue();
					if (fRotZ != m_picReq.m_fRotationZ) {
						difference = true;
						m_picReq.m_fRotationZ = fRotZ;
					}

					// Pick up on any new frame information
					int iStart = Integer.parseInt(startText.getText());
					if (iStart != m_picReq.m_iStartFrame) {
						difference = true;
						m_picReq.m_iStartFrame = iStart;
					}
					int iEnd = Integer.parseInt(endText.getText());
					if (iEnd != m_picReq.m_iEndFrame) {
						difference = true;
						m_picReq.m_iEndFrame = iEnd;
					}
					int iStep = Integer.parseInt(stepText.getText());
					if (iStep != m_picReq.m_iFrameStep) {
						difference = true;
						m_picReq.m_iFrameStep = iStep;
					}

					// Pick up on any new representation information
					String sRep = chooseRepresent.getSelectedItem();
					if (sRep != m_picReq.m_strMolecularRep) {
						difference = true;
						m_picReq.m_strMolecularRep = sRep;
					}

					// Only create a pendingPicRequest, if there is something
					// different or
					// there is no current movie to display
					if (difference || !receivedPicRequest) {
						imagePanel.setImageText("Generating Images! Please wait ...");
						imagePanel.repaint();
						pendingPicRequest = true;
					}
				}
			}

			// Restart playback of the current movie
			else if (eventSource == replayButton) {
				// Replay only restarts a movie that has arrived, and not while a new one is being
				// fetched.
				if (!pendingPicRequest && receivedPicRequest)
					frameNumber = 0;
			}
		}

	}

	private ImagePanel imagePanel;
	private PicRequest m_picReq = new PicRequest();
	/**
	 * receivedPicRequest tells whether the last fetch brought a movie. pendingPicRequest is set by
	 * the Request button and cleared by run().
	 */
	private boolean receivedPicRequest = false, pendingPicRequest = false;
	private Vector frameVector;
	Toolkit theKit;
	private Image frame;
	/**
	 * -1 means no movie has been fetched yet.
	 */
	private int numberOfFrames = -1, frameNumber = 0;
	private Thread myThread = null;

	private TextField scaleText;
	private TextField transxText, transyText, transzText;
	private TextField rotxText, rotyText, rotzText;
	private TextField startText, endText, stepText;
	private Choice chooseRepresent;
	private Button defaultsButton, applyButton, replayButton;
}

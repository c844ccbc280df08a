/*
 * Window holding a 24-by-80 text area with a Close button beneath it. setText replaces the whole
 * contents and lays out the frame again. Close only hides the window, so the same frame can be
 * shown again.
 */
package TB.collab.apps.namd;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StdoutFrame extends Frame implements ActionListener {

	StdoutFrame(String title) {
		super();
		setTitle(title);
		p.setLayout(new BorderLayout());
		p.add(text, "Center");

		Container c = new Panel();
		closeButton.addActionListener(this);
		c.add(closeButton);
		p.add(c, "South");

		add(p);
		setSize(text.getSize());
	}

	public void setText(String msg) {
		text.setText(msg);
		validate(); 
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	private Panel p = new Panel();
	private TextArea text = new TextArea(24, 80);
	private Button closeButton = new Button("Close");
}

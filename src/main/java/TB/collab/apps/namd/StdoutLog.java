/*
 * Handles the Show Output button by pulling every message from the client's "out" queue, joining
 * their bytes with a newline after each, and showing the text in one reused window. The parent
 * shows a wait cursor during the fetch. setCommThread must come before the first press, because
 * the fetch uses the client.
 */
package TB.collab.apps.namd;

import TB.collab.pecomm.Message;
import TB.collab.ui.CommThread;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class StdoutLog implements ActionListener {

	private StdoutFrame outFrame;
	private CommThread client;
	private Component parent;

	public StdoutLog(Component parent) {
		client = null;
		outFrame = new StdoutFrame("NAMD Output");
		outFrame.setSize(640, 480);
		this.parent = parent;
	}

	public void setCommThread(CommThread client) {
		this.client = client;

	}

	public void actionPerformed(ActionEvent e) {
		parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		System.out.println("Button pressed");
		String text = new String(getLogInfo());
		System.out.println("Got log info");
		outFrame.setText(text);
		outFrame.setVisible(true);
		parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		outFrame.toFront();
		outFrame.validate();
		outFrame.repaint();
		System.out.println("Displayed log info");

	}

	// Collects all messages of the "out" queue, one per line
	private String getLogInfo() {
		String outText = new String();

		// The client is switched to "out" only for this fetch and is set to "ccs" afterwards, not
		// back to whatever queue was selected before.
		client.setMessageQueue("out");
		Object objMessage;

		objMessage = client.getAllMessageSQ();
		if (objMessage instanceof Message[]) {
			Message messages[] = (Message[]) objMessage;

			int byteLen;
			int sum = 0;
			for (int index = 0; index < messages.length; index++) {
				// One extra byte per message holds its newline: messages of 3 and 5 bytes give a
				// 10-byte buffer.
				sum += messages[index].m_rgbtData.length + 1;
			}
			byte[] data = new byte[sum];
			
			int offset = 0;
			for (int index = 0; index < messages.length; index++) {
				byteLen = messages[index].m_rgbtData.length;
				System.arraycopy( messages[index].m_rgbtData, 0,
						data, offset, byteLen );
				offset += byteLen;
				data[offset] = '\n';
				offset += 1;
			}
			
			outText = new String(data);
		}

		// Switch back to the "ccs" queue
		client.setMessageQueue("ccs");

		return outText;
	}
}

package TB.collab.pecomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import TB.collab.apps.ServerAppCode;

import org.junit.Test;

public class MessagesTest
{
	/**
	 * The texts here are plain ASCII, so texts() reads the same strings back whatever the default
	 * charset.
	 */
	private static Message msg(long time, String type, String text)
	{
		return new Message(time, type, text.getBytes());
	}

	private static String texts(Message[] rgmsg)
	{
		StringBuilder sb = new StringBuilder();
		for (Message m : rgmsg)
			sb.append(new String(m.m_rgbtData)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void wrapArrayKeepsTheNewestAndCopiesAcrossTheWrap()
	{
		WrapArray wa = new WrapArray(4);
		// A WrapArray that holds nothing answers null for any range.
		assertNull(wa.getSubArray(0, 3));
		for (int i = 0; i < 6; i++)
			wa.addMessage(msg(i, "out", "m" + i));
		// Six adds into four slots leave only the messages numbered 2 to 5; 0 and 1 were
		// overwritten.
		assertEquals(2, wa.getFirstIndex());
		assertEquals(5, wa.getLastIndex());
		assertNull(wa.getMsg(1));
		assertEquals(5, wa.getMsg(5).m_iNumber);
		// 3..5 runs over the end of the buffer
		assertEquals("m3 m4 m5", texts(wa.getSubArray(3, 5)));
		// asked for more than is held: clipped to what is held
		assertEquals("m2 m3 m4 m5", texts(wa.getSubArray(0, 10)));
		// A range that starts past the last index gives null, not an empty array.
		assertNull(wa.getSubArray(6, 9));
	}

	@Test
	public void eachClientReadsAtItsOwnPace()
	{
		// Each type keeps at most 3 messages here.
		Messages ms = new Messages(new ServerAppCode(), 3);
		ms.registerClient("a");
		ms.registerClient("b");
		ms.addMessage("out", msg(1, "out", "o1"));
		ms.addMessage("out", msg(2, "out", "o2"));

		// A read with false leaves the read position where it was, so the next read gives o1
		// again.
		assertEquals("o1", new String(ms.getMessage("a", "out", false).m_rgbtData));
		assertEquals("o1", new String(ms.getMessage("a", "out", true).m_rgbtData));
		assertEquals("o2", new String(ms.getMessage("a", "out", true).m_rgbtData));
		assertNull(ms.getMessage("a", "out", true));
		assertEquals("o1", new String(ms.getMessage("b", "out", true).m_rgbtData));

		// b fell behind by more than the queue holds: it goes on at the oldest still held
		for (int i = 3; i <= 6; i++)
			ms.addMessage("out", msg(i, "out", "o" + i));
		// o1 to o6 in three slots leave o4 to o6; b's next message, o2, is gone.
		assertEquals("o4", new String(ms.getMessage("b", "out", true).m_rgbtData));

		// across types, the oldest unread message comes first
		ms.registerClient("c");
		ms.addMessage("err", msg(0, "err", "e0"));
		// c has read nothing; e0 was added last but carries time 0, older than o4's time 4.
		assertEquals("e0", new String(ms.getMessage("c", true).m_rgbtData));
		assertEquals("o4", new String(ms.getMessage("c", true).m_rgbtData));

		ms.removeClient("c");
		assertEquals(2, ms.numClients());
	}

	@Test
	public void messageArraysFromTheStartOrSinceTheLastRead()
	{
		Messages ms = new Messages(new ServerAppCode(), 10);
		ms.registerClient("a");
		ms.addMessage("ccs", msg(1, "ccs", "c1"));
		ms.addMessage("ccs", msg(2, "ccs", "c2"));

		// nothing read yet: "since the last read" is all of them
		assertEquals("c1 c2", texts(ms.getNewMessageArray("a", "ccs", false)));
		// An end of -1 reads up to the last message held, and true moves a's position past c2.
		assertEquals("c1 c2", texts(ms.getMessageArray("a", "ccs", 0, -1, true)));
		ms.addMessage("ccs", msg(3, "ccs", "c3"));
		assertEquals("c3", texts(ms.getNewMessageArray("a", "ccs", true)));
		// With nothing new the answer is null, not an empty array.
		assertNull(ms.getNewMessageArray("a", "ccs", true));
		// the whole list is still there from the start
		assertEquals("c1 c2 c3", texts(ms.getMessageArray("a", "ccs", 0, -1, false)));
	}

	@Test
	public void typesAndClientsThatCameLateOrLeft()
	{
		Messages ms = new Messages(new ServerAppCode(), 10);
		ms.registerClient("a");
		// a type first added after the client registered
		ms.addMessage("NAMD", msg(1, "NAMD", "n1"));
		assertEquals("n1", new String(ms.getMessage("a", "NAMD", true).m_rgbtData));
		ms.addMessage("NAMD", msg(2, "NAMD", "n2"));
		assertEquals("n2", new String(ms.getMessage("a", true).m_rgbtData));
		// a type with no message yet, and a client that was removed: nothing to read
		assertNull(ms.getMessage("a", "outt", true));
		assertNull(ms.getMessageArray("a", "outt", 0, -1, true));
		// After this, every read by a gives null, as for a name never registered.
		ms.removeAllClients();
		assertNull(ms.getMessage("a", "out", true));
		assertNull(ms.getMessage("a", true));
		assertNull(ms.getNewMessageArray("a", "out", true));
	}
}

package TB.collab.pecomm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Client of a parallel program's Converse client-server (CCS) port. Each request opens its own
 * connection: the data length and the processor number (4-byte big-endian integers), the handler
 * name in 32 NUL-padded bytes, then the data. The reply on that connection is its length
 * followed by its bytes.
 */
public class CcsServer
{
	private static final int HANDLER_LENGTH = 32;

	private String m_strHost;
	private int m_iPort;

	/**
	 * @param strServer the program's announcement: "Server IP = <ip>, Server port = <port> $"
	 */
	public CcsServer(String strServer)
	{
		// Splitting on space, '=', ',' and '$' leaves "Server", "IP", the host, "Server", "port",
		// the port number; each value is the token after its keyword.
		StringTokenizer st = new StringTokenizer(strServer, " =,$");
		while (st.hasMoreTokens())
		{
			String strWord = st.nextToken();
			if (strWord.equals("IP"))
				m_strHost = st.nextToken();
			else if (strWord.equals("port"))
				m_iPort = Integer.parseInt(st.nextToken());
		}
		// A port of 0 counts as missing, so an announcement such as "1.0" is refused.
		if (m_strHost == null || m_iPort == 0)
			throw new IllegalArgumentException("No CCS server in \"" + strServer + "\"");
	}

	public Socket sendRequest(String strHandler, int iPe, byte[] rgbtData) throws IOException
	{
		Socket skt = new Socket(m_strHost, m_iPort);
		DataOutputStream dos = new DataOutputStream(skt.getOutputStream());
		byte[] rgbtHandler = new byte[HANDLER_LENGTH];
		byte[] rgbtName = strHandler.getBytes();
		// At most 31 bytes are copied, so the 32-byte field always ends with a NUL; longer names
		// are cut.
		System.arraycopy(rgbtName, 0, rgbtHandler, 0, Math.min(rgbtName.length, HANDLER_LENGTH - 1));
		dos.writeInt(rgbtData.length);
		dos.writeInt(iPe);
		dos.write(rgbtHandler);
		dos.write(rgbtData);
		dos.flush();
		// The socket stays open for the reply; pass it to recvResponse or close.
		return skt;
	}

	public boolean hasResponse(Socket skt) throws IOException
	{
		// Only tells that some bytes arrived; recvResponse still blocks for the rest.
		return skt.getInputStream().available() > 0;
	}

	public byte[] recvResponse(Socket skt) throws IOException
	{
		DataInputStream dis = new DataInputStream(skt.getInputStream());
		byte[] rgbtReply = new byte[dis.readInt()];
		dis.readFully(rgbtReply);
		// One reply per connection, so the socket is done once it is read.
		close(skt);
		return rgbtReply;
	}

	public void close(Socket skt)
	{
		try
		{
			skt.close();
		}
		catch (IOException e)
		{
		}
	}
}

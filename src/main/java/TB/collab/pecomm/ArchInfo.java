/*
 * Pairs an architecture detail with a command line; toString prints the detail, then the command
 * in quotes.
 */
package TB.collab.pecomm;

import java.io.Serializable;

public class ArchInfo implements Serializable
{
public ArchDetail	m_adDetail;
public String	m_strCommandLine;

 public String toString()
 {
 	String strTmp="";

	strTmp = strTmp + m_adDetail + "\n";
	strTmp = strTmp + "Command: \"" + m_strCommandLine + "\"\n";

	return(strTmp);
 }

}

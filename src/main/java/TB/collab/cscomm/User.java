/*
 * Stores a user name and password, filled by setters or by create, which prompts and reads two
 * lines. toString shows only the name and prints a fixed placeholder for the password.
 */
package TB.collab.cscomm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;

public class User implements Serializable
{
private String m_strUserName="";
private String m_strPassword="";


 public void create(BufferedReader in) throws IOException
 {
	System.out.println("What is the user name?");
	// Answers are stored untrimmed, and a null at end of input is stored as is.
	m_strUserName= in.readLine();
	System.out.println("What is the password (THIS IS VIEWABLE WHEN TYPED)?");
	m_strPassword= in.readLine();
 }

 public void setUserName(String str)
 {
	m_strUserName =str;
 }

 public void setPassword(String str)
 {
 m_strPassword = str;
 }

 public String getUserName()
 {
 return(m_strUserName);
 }

 public String getPassword()
 {
 return(m_strPassword);
 }

  public String toString()
  {
  	return("UserName: " + m_strUserName + " Password: <SORRY>");
  }
}

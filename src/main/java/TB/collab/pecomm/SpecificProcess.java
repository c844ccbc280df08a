package TB.collab.pecomm;

import TB.collab.submit.accounts.SshShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import unnamed.Server;

/**
 * Runs a command on a remote host, either through an ssh shell or through the expect helper. The
 * command's output is exposed through m_brOutput.
 */
public class SpecificProcess {
	public PrintWriter m_pwInput;
	public Process m_p = null;
	public BufferedReader m_brOutput;

	public SpecificProcess() {
			m_pwInput = null;
			m_brOutput = null;
	}

	// runs the command over ssh, authenticating with the given private key file
	public int remote(String strHost, String strCommand, String strUserName, File privKeyFile) {
    	System.out.println("remote: start: command='"+strCommand+"'");
		int retval = 0;
    	String cmd="/usr/local/bin/ssh";
    	String [] args= {"-l",strUserName,strHost};
    	SshShell sshshell = new SshShell(cmd,args,privKeyFile);
    	System.out.println("remote: after constructing SshShell");
    	SshShell.Connection connection = sshshell.openConnection();
    	System.out.println("remote: after sshshell.openConnection");
    	// Waits for the connection with no time limit.
    	while (!connection.isConnected()){
    		try {
    		Thread.sleep(1000);
    		}catch (InterruptedException e){
    		    Server.logException(e);
    		}
    	}
    	SshShell.Command command = connection.executeCommand(strCommand);
    	System.out.println("remote: after connection.executeCommand");
    	// Returns 5 if no command could be created and 4 if it has no output stream. Otherwise it
    	// returns 0; the remote exit status is not read.
    	if (null==command) return 5;

    	try {
    		if (command.getInputStream()==null) return 4;
    		m_brOutput = new BufferedReader(new InputStreamReader(command.getInputStream()));
    	}catch (IOException e){
    		return 4;
    	}
    	// Returns once the command reports it has started. The caller reads the output afterwards
    	// through m_brOutput.
    	command.start();
    	while (!command.hasStarted()) {
    		try {
    			Thread.sleep(100);
    		}catch (InterruptedException e){System.out.println(e);}
    		System.out.print(".");
    	}

    	System.out.println("remote:end");

     return retval;

    }
	//uses Expect
	/************************************************************************************************
	 * Starts the remote program through the expect helper script, which reads the connection
	 * details from its standard input.
	 * @param strShellPrg remote shell program
	 * @param strShellOptions the remote shell program's options
	 * @param strMachine remote host
	 * @param strCommand command to run on the remote host
	 * @param strUserName username to use to log into remote machine
	 * @param strPassword password passed to the helper
	 * @return 0 if the helper reports READY, 1 on other output, 4 on an I/O error while
	 *         communicating, 5 if the helper could not be started, otherwise the helper's exit value
	 *************************************************************************************************/
	public int remote(String strShellPrg, String strShellOptions, String strMachine, String strCommand, String strUserName, String strPassword){
        int retval = 0;
            try {
            	// The path is resolved against the working directory.
            	m_p = Runtime.getRuntime().exec("helper_apps/remote_start.expect");
				m_pwInput = new PrintWriter(new OutputStreamWriter(m_p.getOutputStream()), true);
				m_brOutput = new BufferedReader(new InputStreamReader(m_p.getInputStream()));

    			// The helper reads these six lines in this order: shell, options, machine, user,
    			// command, password.
    			m_pwInput.println(strShellPrg);
    			m_pwInput.println(strShellOptions);
    			m_pwInput.println(strMachine);
    			m_pwInput.println(strUserName);
    			m_pwInput.println(strCommand);
    			m_pwInput.println(strPassword);
			} catch (IOException e){
			    Server.logException(e);
				return 5;
			}

		try {
			Thread.sleep(200);
			} catch (InterruptedException e){}

		try {
			//block until shell returns
    		while (true){

			try{
				retval = m_p.exitValue();
				if (retval==0){
				  if (m_brOutput.ready()){

				    String strLine = m_brOutput.readLine();
				    if (strLine.equals("READY"))
				    return 0;
				    return 1;
				  }
				}
				else m_brOutput.close();

				m_pwInput.close();
				System.out.println("got exit value '"+retval+"' running "+strCommand);
				return retval;
			}
			catch (IllegalThreadStateException e){
				if (m_brOutput.ready()){
				  String strLine = m_brOutput.readLine();
				  if (strLine.equals("READY"))
				  return 0;
				  return 1;
				}
			}
    	}	// end while

		}
		catch (IOException e){
			m_pwInput.close();
			return 4;
		}
	}//end remote

	// this is a good thing - have to close io with our _STDIN and _STDOUT
    public void destroy(){
        // Every part is null-checked, so this works whichever remote() was used, or if neither
        // was.
        if (m_p!=null) m_p.destroy();
        try {
            if (m_brOutput != null) m_brOutput.close();
		} catch (IOException e){}
        if (m_pwInput != null) m_pwInput.close();
    }

    // wait for shell's exit code (and no more than iMax milliseconds)
    // then destroy (for sure)
    public int waitclose (int iMax){
        int exitval = 0;
        int iCount;
        for(iCount=0; iCount < iMax; iCount += 1000){
            try{
                if (m_p!=null) {
                    exitval = m_p.exitValue();
                    break;
                } else break;
            } catch (IllegalThreadStateException e){
            // not done yet - exception returned because there is no exitval
            // wait a sec and try again
            try{Thread.sleep(1000);} catch (Exception f){}
        }
    }
    if (iCount >= iMax) exitval = -1;
    destroy();      //this calls close()
	return exitval;
	}
}//end SpecificProcess

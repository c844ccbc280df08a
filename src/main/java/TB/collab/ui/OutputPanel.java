package TB.collab.ui;

import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

// output panel. Anything written to varible out will appear in the output
// panel. A new thread is created to handle the writing in the output panel

public class OutputPanel
        extends Panel
        implements Runnable {
    private Thread outputThread;
    private PipedOutputStream pipeOut;
    private PipedInputStream pipeIn;
    private BufferedReader in;
    private boolean bThRunning = false;
    private TextArea outputTextArea;
    // public variable for other classes to print to
    public PrintStream out;

    public OutputPanel() {
        try {
            // get io for piped streams
            pipeIn = new PipedInputStream();
            in = new BufferedReader(new InputStreamReader(pipeIn));
            // This connects the pipe, so the reader built above gets nothing until this line has
            // run. An IOException here skips the rest of the setup.
            pipeOut = new PipedOutputStream(pipeIn);
            out = new PrintStream(pipeOut);
            // output display
            outputTextArea = new TextArea("", 5, 20, TextArea.SCROLLBARS_VERTICAL_ONLY);
            outputTextArea.setEditable(false);
            outputTextArea.setText("");
            setLayout(new GridLayout(1, 1));
            add(outputTextArea);
            // output writer thread
            outputThread = new Thread(this);
            outputThread.setPriority(Thread.MIN_PRIORITY);
            outputThread.start();
        } catch (IOException e) {
            System.err.println(e);
            e.printStackTrace();
        } // end of catch
    } // constructor

    public PrintStream getPrintStream() {
        return out;
    } // getPrintStream

    public void clear() {
        outputTextArea.setText("");
    } // clear

    // method to write output to panel
    public void run() {
        bThRunning = true;
        while (bThRunning) {
            try {
                // Checking ready() first lets the loop sleep instead of blocking in readLine. That
                // way bThRunning is rechecked about every half second while no output is pending.
                if (in.ready()) {
                    String s = in.readLine();
                    outputTextArea.append(s + "\n");
                    Thread.yield();
                } else {
                    Thread.sleep(500L);
                }
            } catch (InterruptedException e) {
                System.out.println("Someone interupted my nap!");
            } catch (IOException e) {
                // Any read error ends the loop. Only the constructor starts this thread, so lines
                // written to out after this are not displayed.
                bThRunning = false;
                System.err.println(e);
                e.printStackTrace();
            } // end of catch
        } // while
        System.out.println("OutputPanel thread has stopped");
        System.out.flush();
    }

    public void finalize()
            throws Throwable {
        out.flush();
        // Clearing the flag lets run() leave its loop on its next pass, ahead of the streams being
        // closed below.
        bThRunning = false;
        in.close();
        pipeIn.close();
        out.close();
        pipeOut.close();
    }
} // OutputPanel

/*
 * Shows executable programs in the top half of a two-row grid and running jobs in the bottom half,
 * both fetched from the CommThread given to the constructor. The program vector is fetched once,
 * at construction. The job table is fetched at construction and then refreshed every SLEEPTIME
 * milliseconds by a background thread that runs this class's run method. Hiding the panel stops
 * that thread and showing it starts a new one. Action listeners added here are handed to both
 * subpanels, so outer code receives their button commands.
 */
package TB.collab.ui;

import TB.collab.pecomm.RunnableProgram;

import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Hashtable;
import java.util.Vector;

// panel to hold the programs and jobs panels

public class ProgramsPanel
        extends Panel
        implements Runnable, ComponentListener {
    private CommThread client;
    private RunnableProgramsPanel runnablePanel;
    private JobsPanel jobsPanel;
    private ButtonPanel buttonPanel;
    private OutputPanel infoPanel;

    // programs
    private RunnableProgram currentProgram;
    /**
     * Set once in the constructor and never refreshed, so getRunnablePrograms returns the list as
     * it was at construction.
     */
    private Vector vctRunnable;
    // jobs
    private volatile Hashtable htRunning;

    /**
     * Doubles as the run flag: the polling loop continues only while this is non-null, and
     * stopUpdate clears it.
     */
    private Thread updateThread = null;
    /**
     * Milliseconds between job polls.
     */
    private final int SLEEPTIME = 2000;

    public ProgramsPanel(CommThread client) {
        super();

        this.client = client;
        addComponentListener(this);

        setLayout(new GridLayout(2, 1));

        // programs panel
        runnablePanel = new RunnableProgramsPanel();
        add(runnablePanel);

        // get programs from the client
        vctRunnable = this.client.getExecutables();
        runnablePanel.showPrograms(vctRunnable);

        // set up JobsPanel
        jobsPanel = new JobsPanel();
        add(jobsPanel);
        // Initial snapshot, so the jobs list is filled before the first poll.
        htRunning = this.client.getRunning();
        jobsPanel.showJobs(htRunning);

        // start thread to update job information
        startUpdate();
    } // constructor

    // returns vector of programs available
    public Vector getRunnablePrograms() {
        return vctRunnable;
    } // getRunnablePrograms

    // returns runnable program currently selected
    public RunnableProgram getSelectedRunnable() {
        return runnablePanel.getSelectedProgram();
    } // getSelectedRunnable

    // get all running jobs
    public Hashtable getRunning() {
        return htRunning;
    } // getRunning

    // get selected jobID
    public Long getJobID() {
        return jobsPanel.getJobID();
    } // getJobID

    private void startUpdate() {
        System.out.println("ProgramsPanel::startUpdate called\n");
        // The null check stops a second polling thread from starting when componentShown fires
        // while one is already running.
        if (updateThread == null) {
            updateThread = new Thread(this);
            updateThread.start();
        }
    } // startUpdate

    public void stopUpdate() {
        if (updateThread != null) {
            // Interrupting wakes the thread from its sleep, which ends the loop through
            // InterruptedException.
            updateThread.interrupt();
            updateThread = null;
        }
        System.out.println("ProgramsPanel::stopUpdate called\n");
    } // stopUpdate

    public void run() {
        try {
            // Both exit paths are checked here: a cleared updateThread, and an interrupt that
            // arrives while the thread is not sleeping.
            while ((updateThread != null) && (!Thread.interrupted())) {
                // The field is replaced with a new table rather than updated in place, and it is
                // volatile, so callers of getRunning see the latest table.
                htRunning = client.getRunning();
                jobsPanel.showJobs(htRunning);
                Thread.sleep(SLEEPTIME);
            } // while
        } catch (InterruptedException e) {
            System.out.println("ProgramsPanel thread interruped");
        } // end of catch
        System.out.println("ProgramPanel thread done");
    } // run

    public void addActionListener(ActionListener a) {
        jobsPanel.addActionListener(a);
        runnablePanel.addActionListener(a);
    } // addActionListener

    /**
     * ComponentListener Interface functions
     */

    public void componentResized(ComponentEvent e) {

    }

    public void componentMoved(ComponentEvent e) {

    }

    public void componentHidden(ComponentEvent e) {
        System.out.println("ComponentHidden");
        // Polling only runs while the panel is visible.
        stopUpdate();
    }

    public void componentShown(ComponentEvent e) {
        System.out.println("ComponentShown");
        startUpdate();
    }

} // ProgramsPanel

/*
 * Shows the server's running jobs as rows of a list, with an Attach button whose action goes to
 * listeners registered through addActionListener. showJobs rebuilds the rows and a parallel vector
 * of ids together, and getJobID maps the selected row back to its id. Both methods are
 * synchronized, so neither sees the other's half-rebuilt state.
 */
package TB.collab.ui;

import TB.collab.cscomm.JobRequest;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// panel listing the running jobs

public class JobsPanel
        extends Panel {
    // rows in jobList line up by index with the job ids in jobIDs
    private List jobList;
    /**
     * Entry i holds the id of row i in jobList.
     */
    private Vector jobIDs = new Vector();

    private ButtonPanel buttonPanel = new ButtonPanel();
    private Button bAttach;

    public JobsPanel() {
        super();
        setLayout(new BorderLayout());

        add(buttonPanel, BorderLayout.SOUTH);

        Label label = new Label("Running Jobs", Label.CENTER);
        label.setFont(new Font("SansSerif", Font.PLAIN, 18));
        add(label, BorderLayout.NORTH);

        jobList = new List();
        jobList.setBackground(Color.white);
        jobList.setForeground(Color.black);
        jobList.setFont(new Font("SansSerif", Font.PLAIN, 14));
        add(jobList, BorderLayout.CENTER);

        bAttach = new Button("Attach");
        bAttach.setActionCommand("attach");
        buttonPanel.addButton(bAttach);
    } // constructor

    // shows the jobs (job id to JobRequest); the selected job stays selected
    public synchronized void showJobs(Hashtable jobs) {
        // The selected id is read before the rows are cleared and matched while refilling; for
        // example, if job 7 was selected and is still present, its new row is selected again
        // wherever the Hashtable order places it.
        Long selected = getJobID();
        jobList.removeAll();
        jobIDs.removeAllElements();
        // A null table leaves the list and the ids empty.
        if (jobs == null)
            return;

        Enumeration e = jobs.keys();
        while (e.hasMoreElements()) {
            Long id = (Long) e.nextElement();
            JobRequest job = (JobRequest) jobs.get(id);
            jobIDs.addElement(id);
            jobList.add(id + "  " + job.getPrgName() + "  " + job.getUser().getUserName()
                    + "  " + job.getDescription() + "  " + job.getJobStatus());
            if (id.equals(selected))
                jobList.select(jobIDs.size() - 1);
        }
    } // showJobs

    // the selected job's id, null when none
    public synchronized Long getJobID() {
        int i = jobList.getSelectedIndex();
        // With no selection the index is -1, which maps to null.
        return (i < 0 || i >= jobIDs.size()) ? null : (Long) jobIDs.elementAt(i);
    } // getJobID

    public void addActionListener(ActionListener a) {
        buttonPanel.addActionListener(a);
    } // addActionListener

} // JobsPanel

/*
 * Builds a form for a job request: account and SSH host, description, working directory, options,
 * architecture, and then either a DQS queue with a CPU count or hand-picked machines with a
 * processor count. setProgram must be called first, because every refresh and getJobRequest read
 * the stored program. It fills the architecture choice, which cascades to the queue choice and
 * then to the CPU choice, and item events repeat that cascade when the user changes a selection. A
 * checkbox swaps between the DQS and non-DQS cards. getJobRequest reads the widgets and packs them
 * into a JobRequest. The Start and Cancel commands go to listeners added through
 * addActionListener.
 */
package TB.collab.ui;

import TB.collab.cscomm.JobRequest;
import TB.collab.cscomm.User;
import TB.collab.pecomm.ArchDetail;
import TB.collab.pecomm.ArchInfo;
import TB.collab.pecomm.QueueInfo;
import TB.collab.pecomm.RunnableProgram;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

// panel to select the program to run

public class StartPanel
        extends Panel
        implements ItemListener {
    // textfields
    private Label jobDescription;
    private TextField tfUsername, tfPass, tfSSH, tfDescription, tfDir, tfOpts,
            tfPEs;

    // select lists
    private Choice chArch, chQueue, chPEs, chMach;
    /**
     * Machine list for the non-DQS card, created with 5 visible rows and multiple selection on.
     */
    private List lNodes;

    // choice
    private Checkbox cbDQS;

    // card panels
    private Panel cardPanel, dqsPanel, nondqsPanel;
    /**
     * Switches cardPanel between the "dqs" and "nondqs" cards, driven by cbDQS.
     */
    private CardLayout cardLayout;
    // buttons panel
    private ButtonPanel buttonPanel;
    private Button bStart, bCancel;

    // programs
    private RunnableProgram program;
    // hashtable of machines
    private Hashtable machTable;
    private ArchInfo aInfo;


    public StartPanel() {
        System.out.println("Its a new StartPanel");
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every row, so fields keep their last values; each
        // row sets weightx and gridx again and advances gridy.
        c.anchor = GridBagConstraints.NORTHWEST; // default position

        // program label
        c.weightx = 0;
        c.gridx = 0;
        c.gridy = 0;
        add(new Label("Program: "), c);
        c.weightx = 1.0;
        c.gridx = 1;
        jobDescription = new Label();
        add(jobDescription, c);

        // username
        c.weightx = 0;
        c.gridx = 0;
        // Advances one row. The label sits in column 0 with no extra width, and the field in
        // column 1 takes the spare width.
        c.gridy++;
        add(new Label("Username:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        tfUsername = new TextField(20);
        add(tfUsername, c);

        // password
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        add(new Label("Password:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        tfPass = new TextField(20);
        tfPass.setEchoChar('*');
        add(tfPass, c);

        // ssh machine
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        add(new Label("SSH Host:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        tfSSH = new TextField(20);
        add(tfSSH, c);

        // description
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        add(new Label("Description:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        tfDescription = new TextField(20);
        add(tfDescription, c);

        // working directory
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        add(new Label("Working dir:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        tfDir = new TextField(20);
        add(tfDir, c);

        // options
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        add(new Label("Options:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        tfOpts = new TextField("", 20);
        add(tfOpts, c);

        // architecture
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        add(new Label("Architecture:"), c);
        c.weightx = 1.0;
        c.gridx = 1;
        chArch = new Choice();
        chArch.addItemListener(this);
        add(chArch, c);

        // use dqs
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy++;
        cbDQS = new Checkbox("Use DQS", true);
        cbDQS.addItemListener(this);
        add(cbDQS, c);

        // use cards
        c.gridy++;
        c.weightx = 1.0;
        // fill stays BOTH from here on, including for the button panel and the DQS card contents,
        // which reuse c.
        c.fill = GridBagConstraints.BOTH;
        cardPanel = new Panel();
        add(cardPanel, c);
        cardLayout = new CardLayout();
        cardPanel.setLayout(cardLayout);

        // buttons panel
        c.gridy++;
        c.anchor = GridBagConstraints.CENTER;
        buttonPanel = new ButtonPanel();
        add(buttonPanel, c);

        // buttons
        bStart = new Button("Start");
        bStart.setActionCommand("start");
        buttonPanel.addButton(bStart);
        bCancel = new Button("Cancel");
        bCancel.setActionCommand("cancel");
        buttonPanel.addButton(bCancel);

        // DQS card
        dqsPanel = new Panel();
        dqsPanel.setLayout(new GridBagLayout());
        cardPanel.add(dqsPanel, "dqs");
        // DQS card shown first, to match the checkbox's initial checked state.
        cardLayout.show(cardPanel, "dqs");

        // Queue
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        // c is reused inside the DQS card, so gridwidth and anchor are reset here; fill is still
        // BOTH.
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.WEST;
        dqsPanel.add(new Label("Queue:"), c);
        c.gridx = 1;
        c.weightx = 1.0;
        chQueue = new Choice();
        chQueue.addItemListener(this);
        // Placeholder until setProgram loads real queue names; updateQueueChoices removes it.
        chQueue.add("Empty               ");
        dqsPanel.add(chQueue, c);

        // PEs
        c.weightx = 0;
        c.gridx = 0;
        c.gridy++;
        dqsPanel.add(new Label("Num CPUs:"), c);
        c.gridx = 1;
        c.weightx = 1.0;
        chPEs = new Choice();
        chPEs.add("Empty               ");
        dqsPanel.add(chPEs, c);

        // non dqs card
        nondqsPanel = new Panel();
        nondqsPanel.setLayout(new GridBagLayout());
        cardPanel.add(nondqsPanel, "nondqs");
        // The non-DQS card gets its own constraints object, so c's leftover fill and gridwidth do
        // not apply there.
        GridBagConstraints cb = new GridBagConstraints();
        cb.anchor = GridBagConstraints.WEST;

        // machine list
        cb.gridx = 0;
        cb.gridy = 0;
        cb.gridwidth = 2;
        cb.weightx = 1;
        lNodes = new List(5, true);
        nondqsPanel.add(lNodes, cb);
        // pes
        cb.gridwidth = 1;
        cb.gridx = 0;
        cb.gridy = 1;
        cb.weightx = 0;
        nondqsPanel.add(new Label("Processors: "), cb);
        cb.gridx = 1;
        cb.gridy = 1;
        tfPEs = new TextField("", 5);
        nondqsPanel.add(tfPEs, cb);
    } // constructor

    public void reset() {
        // Clears only the password; the other fields keep their text between requests.
        tfPass.setText("");
    } // reset

    public void setProgram(RunnableProgram p) {
        machTable = new Hashtable();
        program = p;
        // Precondition: p must be non-null, since it is dereferenced here and read later by every
        // refresh.
        jobDescription.setText(program.m_strPrgDescription);

        // add architectures
        int i = chArch.getSelectedIndex();
        System.out.println("Selected=" + i);
        if (chArch.getItemCount() != 0)
            chArch.removeAll();
        // Architecture names are the keys of the program's table, added in the Hashtable's
        // enumeration order, which is unspecified.
        Enumeration e = program.m_htArchInfo.keys();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            chArch.add(s);
        }
        if ((i >= 0) && (i < chArch.getItemCount()))
            chArch.select(i);
        else
            chArch.select(0);

        // Rebuilds the queue, machine and CPU lists for the selected architecture.
        updateQueueChoices();

        doLayout();
    } // setProgram

    // method to update queue lists when the architecture selection changes
    private void updateQueueChoices() {
        // As in setProgram, the old index is reused if it still fits the rebuilt list.
        int i = chQueue.getSelectedIndex();
        System.out.println("Queue = " + i);
        if (chQueue.getItemCount() != 0)
            chQueue.removeAll();
        // Looked up by the selected architecture name, so the program must have at least one
        // architecture for this to find an entry.
        ArchInfo ainf = (ArchInfo) program.m_htArchInfo.get(chArch.getSelectedItem());
        Enumeration e = ainf.m_adDetail.m_vctQueue.elements();
        while (e.hasMoreElements()) {
            chQueue.add(((QueueInfo) e.nextElement()).getName());
        }
        // machines
        if (lNodes.getItemCount() != 0)
            lNodes.removeAll();
        // The machine list is also refilled from the selected architecture, so the non-DQS card
        // follows architecture changes too.
        Enumeration e1 = ainf.m_adDetail.m_vctMachines.elements();
        while (e1.hasMoreElements()) {
            lNodes.add((String) e1.nextElement());
        }
        // The "Empty" placeholder keeps the choice non-empty, so select(0) is valid. Its index
        // then lies beyond the queue vector, which updatePEChoices checks.
        if (chQueue.getItemCount() == 0)
            chQueue.add("Empty");
        if ((i >= 0) && (i < chQueue.getItemCount()))
            chQueue.select(i);
        else
            chQueue.select(0);

        // The CPU choices depend on the queue just selected, so they are rebuilt last.
        updatePEChoices();
    } // updateQueueChoices

    // method to update PE list if queue selection changes
    private void updatePEChoices() {
        int i = chPEs.getSelectedIndex();
        System.out.println("PE = " + i);
        if (chPEs.getItemCount() != 0)
            chPEs.removeAll();
        // The queue at index q in the vector matches row q of chQueue, because updateQueueChoices
        // added them in vector order.
        ArchInfo ainf = (ArchInfo) program.m_htArchInfo.get(chArch.getSelectedItem());
        int q = chQueue.getSelectedIndex();
        // the "Empty" placeholder has no queue behind it
        if ((q >= 0) && (q < ainf.m_adDetail.m_vctQueue.size())) {
            QueueInfo qinf = (QueueInfo) ainf.m_adDetail.m_vctQueue.elementAt(q);
            // Offers counts 1 to the queue's PE limit; for a limit of 4 the items are
            // "1","2","3","4", so item j-1 holds j. A limit of 0 or less adds nothing and leaves
            // "Empty".
            for (int j = 1; j <= qinf.getPEs(); j++)
                chPEs.add(Integer.toString(j));
        }
        // Same placeholder rule as the queue choice, so select(0) is always valid.
        if (chPEs.getItemCount() == 0)
            chPEs.add("Empty");
        if ((i >= 0) && (i < chPEs.getItemCount()))
            chPEs.select(i);
        else
            chPEs.select(0);
    } // updatePEChoices

    private void setPEs(int i) {
    } // setPEs

    // returns all information selected by GUI in JobRequest class so it can be sent
    public JobRequest getJobRequest() {
        // get options
        StringTokenizer st = new StringTokenizer(tfOpts.getText().trim());
        // Options are split on whitespace; blank text gives a zero-length array.
        String opts[] = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
            opts[i++] = st.nextToken();
        // build request
        JobRequest req = new JobRequest();
        User u = new User();
        u.setUserName(tfUsername.getText().trim());
        u.setPassword(tfPass.getText().trim());
        req.setUser(u);
        req.setPrgName(program.m_strPrgDescription);
        req.setDescription(tfDescription.getText().trim());
        req.setCmdOptions(opts);
        req.setRemShellMachine(tfSSH.getText().trim());
        req.setWorkingDir(tfDir.getText().trim());
        // Always set to true regardless of form input.
        req.setConverseCcs(true);
        req.setArch(chArch.getSelectedItem());
        // arch detail
        ArchDetail ad = new ArchDetail();
        // The checkbox state, not the visible card, decides the mode: unchecked builds a NOQUEUE
        // request.
        if (!cbDQS.getState()) {
            // non-queueing
            ad.m_iQueueSubmittal = ArchDetail.NOQUEUE;
            // Only the highlighted machines are sent, and none may be selected.
            String s[] = lNodes.getSelectedItems();
            for (int j = 0; j < s.length; j++)
                ad.m_vctMachines.addElement(s[j]);
            int pes = 1;
            try {
                pes = Integer.parseInt(tfPEs.getText());
                // Blank, non-numeric, zero or negative input becomes 1. For example "8" gives 8,
                // while "0" and "abc" both give 1.
                if (0 >= pes) pes = 1;
            } catch (NumberFormatException nfe) {
                pes = 1;
            } // catch
            ad.m_iNonQueueCpus = pes;
        } else {
            // enqueued
            ad.m_iQueueSubmittal = ArchDetail.DQS;
            // May be the "Empty" placeholder when the architecture has no queues.
            String sq = chQueue.getSelectedItem();
            int pes = 0;
            try {
                // The CPU choice holds digits or "Empty"; "Empty" fails to parse, is printed, and
                // becomes 1.
                pes = Integer.parseInt(chPEs.getSelectedItem());
            } catch (NumberFormatException nfe) {
                Output.out.println(nfe);
                pes = 1;
            } // catch

            // Exactly one queue entry is sent, pairing the chosen queue name with the CPU count.
            ad.m_vctQueue.addElement(new QueueInfo(sq, pes));
        } // if
        req.setArchDetail(ad);

        return req;
    } // getJobRequest

    public void itemStateChanged(ItemEvent e) {
        // Routes by source. The checkbox swaps cards, an architecture change rebuilds queues and
        // then CPUs, and a queue change rebuilds only the CPU list.
        if (e.getSource() == cbDQS) {
            // cbDQS was checked. Which is it - DQS or non-DQS?
            if (e.getStateChange() == ItemEvent.SELECTED) {
                cardLayout.show(cardPanel, "dqs");
            } else {
                cardLayout.show(cardPanel, "nondqs");
            } // if
        } else if (e.getSource() == chArch) {
            updateQueueChoices();
        } else if (e.getSource() == chQueue) {
            updatePEChoices();
        } else {
            // Events from any other source are only printed.
            Output.out.println(e);
        } // if
    } // ItemStateChanged

    public void addActionListener(ActionListener a) {
        buttonPanel.addActionListener(a);
    } // addActionListener

} // StartPanel

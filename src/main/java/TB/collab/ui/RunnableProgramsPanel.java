/*
 * Lists the description of each program in a vector, and a button toggles between that list and
 * the selected program's toString text using a card layout. The "info" command is handled here.
 * Listeners added through addActionListener are registered on the same button panel, so they also
 * receive "info" and "startjob". Row i of the list always matches element i of the vector given to
 * showPrograms, and getSelectedProgram depends on that match.
 */
package TB.collab.ui;

import TB.collab.pecomm.RunnableProgram;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

// panel listing the programs

public class RunnableProgramsPanel
        extends Panel
        implements ActionListener {
    private List programList;
    /**
     * The vector last passed to showPrograms, indexed in the same order as the rows of
     * programList.
     */
    private Vector programs;

    // buttons panel
    private ButtonPanel buttonPanel = new ButtonPanel();
    private Vector vButtons;
    private Button bInfo, bStart;

    // component states. ie. info or list
    private CardLayout cards;
    private Panel mainPanel;
    private TextArea infoText;
    /**
     * Tracks which card is visible. Only the "info" command changes it, and it starts false to
     * match the list card that CardLayout shows first.
     */
    private boolean infoshowing;

    // constructor
    public RunnableProgramsPanel() {
        super();
        // panel layout
        setLayout(new BorderLayout());

        // buttons panel
        add(buttonPanel, BorderLayout.SOUTH);

        // heading label
        Label label = new Label("Executable Programs", Label.CENTER);
        label.setFont(new Font("SansSerif", Font.PLAIN, 18));
        add(label, BorderLayout.NORTH);

        // main panel that the info and list will be displayed in
        mainPanel = new Panel();
        cards = new CardLayout();
        mainPanel.setLayout(cards);
        add(mainPanel, BorderLayout.CENTER);

        // List of programs
        programList = new List();
        programList.setBackground(Color.white);
        programList.setForeground(Color.black);
        Font lfont = new Font("SansSerif", Font.PLAIN, 14);
        programList.setFont(lfont);
        // The card names "plist" and "info" must match the strings passed to cards.show in
        // actionPerformed.
        mainPanel.add("plist", programList);

        // info panel
        infoText = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
        infoText.setEditable(false);
        infoText.setBackground(Color.white);
        mainPanel.add("info", infoText);

        // buttons
        bInfo = new Button("Get info");
        // actionPerformed matches this command string to toggle the info card.
        bInfo.setActionCommand("info");
        buttonPanel.addButton(bInfo);
        bStart = new Button("Start program");
        // This panel ignores this command; only external listeners act on it.
        bStart.setActionCommand("startjob");
        buttonPanel.addButton(bStart);
        buttonPanel.addActionListener(this);
    } // constructor

    public void showPrograms(Vector p) {
        // The reference is stored even when it is null, so getSelectedProgram returns null
        // afterwards instead of indexing an old vector.
        programs = p;

        if (programList.getItemCount() != 0) {
            programList.removeAll();
        }

        if (programs == null) {
            Output.err.println("no programs");
            return;
        }

        if (programList.getItemCount() != 0) {
            programList.removeAll();
        }

        Enumeration e = programs.elements();
        while (e.hasMoreElements()) {
            RunnableProgram p1 = (RunnableProgram) e.nextElement();
            // Rows are added in the vector's enumeration order, which keeps list index and vector
            // index the same.
            programList.add(p1.m_strPrgDescription);
        }


        // select first program
        programList.select(0);
    } // showPrograms

    public RunnableProgram getSelectedProgram()
    {
        // This relies on showPrograms adding rows in vector order; null when none is selected.
        int i = programList.getSelectedIndex();
        return (programs == null || i < 0) ? null : (RunnableProgram) programs.elementAt(i);
    } // getSelectedProgram

    public void addActionListener(ActionListener a) {
        buttonPanel.addActionListener(a);
    } // addActionListener

    public void actionPerformed(ActionEvent e) {
        // check for this class it handles
        if (e.getActionCommand().equals("info")) {
            // The button acts as a toggle. When the info card is open, a press returns to the
            // list. Otherwise the info card opens only if a program is selected.
            if (infoshowing) {
                cards.show(mainPanel, "plist");
                bInfo.setLabel("Get Info");
                infoshowing = false;
            } else if (getSelectedProgram() != null) {
                // make new text
                infoText.setText(getSelectedProgram().toString());
                // change cards
                cards.show(mainPanel, "info");
                // The same button is relabelled so it reads as the way back to the list.
                bInfo.setLabel("Back");
                infoshowing = true;
            } // if
        } // if

    } // actionPerformed

} // RunnableProgramsPanel

/*
 * Builds the applet's screen and its one connection to the monitor server, then swaps cards as the
 * panels' buttons fire. init connects a CommThread and adds the lists and the start form only when
 * that succeeds. actionPerformed routes the commands "startjob", "start", "cancel" and "attach"
 * between the cards, and destroy disconnects.
 */
package TB.collab.ui;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

// the collaboratory applet: the output panel above cards holding the program and job lists, the
// start form and the monitor of an attached job. Parameters: host (the code base's host by
// default) and port (1234 by default) of the monitor server.

public class CollabApplet extends Applet implements ActionListener {
    private CommThread client;
    private CardLayout cards = new CardLayout();
    private Panel cardPanel = new Panel(cards);
    private ProgramsPanel programsPanel;
    private StartPanel startPanel;

    public void init() {
        setLayout(new BorderLayout());
        OutputPanel outputPanel = new OutputPanel();
        // Both streams go to the same output panel, so errors appear among ordinary messages for
        // every class that prints through Output.
        Output.out = outputPanel.out;
        Output.err = outputPanel.out;
        add(outputPanel, BorderLayout.NORTH);
        add(cardPanel, BorderLayout.CENTER);

        String host = getParameter("host");
        if (host == null)
            host = getCodeBase().getHost();
        String port = getParameter("port");
        try {
            client = new CommThread(host, (port == null) ? 1234 : Integer.parseInt(port));
        } catch (IOException e) {
            Output.err.println("Can't connect to the server at " + host + ":" + port + ": " + e);
            // Returning here adds no cards, so the applet shows only the output panel with this
            // message.
            return;
        }
        client.sendPort(0);

        programsPanel = new ProgramsPanel(client);
        programsPanel.addActionListener(this);
        cardPanel.add(programsPanel, "lists");
        startPanel = new StartPanel();
        startPanel.addActionListener(this);
        cardPanel.add(startPanel, "start");
        cards.show(cardPanel, "lists");
    } // init

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // "startjob" with no program selected is ignored, and the lists stay shown.
        if (command.equals("startjob") && programsPanel.getSelectedRunnable() != null) {
            startPanel.setProgram(programsPanel.getSelectedRunnable());
            cards.show(cardPanel, "start");
        } else if (command.equals("start")) {
            // startJob gives 0 when no job was started; in both cases the reason is printed, the
            // form is cleared and the lists come back.
            long id = client.startJob(startPanel.getJobRequest());
            if (id != 0)
                Output.out.println("Started job " + id + ": " + client.getStartReason());
            else
                Output.out.println(client.getStartReason());
            startPanel.reset();
            cards.show(cardPanel, "lists");
        } else if (command.equals("cancel")) {
            cards.show(cardPanel, "lists");
        } else if (command.equals("attach")) {
            Long id = programsPanel.getJobID();
            if (id == null) {
                Output.out.println("Select a job to attach to");
                return;
            }
            // Each attach adds a fresh monitor panel under the name "monitor", and show then
            // displays the panel just added under that name.
            cardPanel.add(new AppMonitorPanel(client, id.longValue(), this), "monitor");
            cards.show(cardPanel, "monitor");
        }
    } // actionPerformed

    // the page to go back to after detaching: this applet's own, which shows the lists again
    public String getDoneURL() {
        return getDocumentBase().toString();
    } // getDoneURL

    public void destroy() {
        try {
            // client is still null when the connection failed in init, so there is nothing to
            // disconnect.
            if (client != null)
                client.disconnect();
        } catch (IOException e) {
            System.err.println(e);
        }
    } // destroy

} // CollabApplet

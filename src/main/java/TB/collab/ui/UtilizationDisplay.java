/*
 * Keeps the per-processor busy percentages from the latest "perf" reply and draws them as bars.
 * receiveMessage swaps in a new array only after every count has parsed, and paint reads the field
 * once, so one painting draws the values of a single reply.
 */
package TB.collab.ui;

import TB.collab.pecomm.Message;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.util.StringTokenizer;

// panel showing one bar per processor, from the CCS "perf <numProcs> <util0> ..." replies

public class UtilizationDisplay extends Panel {
    private int[] utilization = new int[0];	// percent busy, per processor

    public UtilizationDisplay() {
        setBackground(Color.white);
    } // constructor

    // takes the perf replies; every other message is ignored
    public void receiveMessage(Message msg) {
        StringTokenizer st = new StringTokenizer(new String(msg.m_rgbtData));
        if (!st.hasMoreTokens() || !st.nextToken().equals("perf"))
            return;
        try {
            // The first number is the count; for example, "perf 2 10 90" gives {10, 90}. A missing
            // or non-numeric token, or a negative count, throws a RuntimeException, and the
            // previous array stays.
            int[] util = new int[Integer.parseInt(st.nextToken())];
            for (int i = 0; i < util.length; i++)
                util[i] = Integer.parseInt(st.nextToken());
            utilization = util;
        } catch (RuntimeException e) {
            Output.err.println("bad perf reply: " + new String(msg.m_rgbtData));
            return;
        }
        repaint();
    } // receiveMessage

    // processor count of the last perf reply, 0 before one
    public int getNumProcs() {
        return utilization.length;
    } // getNumProcs

    public Dimension getPreferredSize() {
        return new Dimension(300, 100);
    } // getPreferredSize

    public void paint(Graphics g) {
        int[] util = utilization;
        Dimension d = getSize();
        g.setColor(Color.black);
        g.drawString("Processor Utilization (" + util.length + " processors)", 5, 15);
        if (util.length == 0)
            return;
        int top = 20, bottom = d.height - 15;
        // Each processor gets an equal slice of the width less the 10-pixel margin, at least 1
        // pixel; for example, 300 wide with 3 processors gives 96 pixels a bar.
        int width = Math.max((d.width - 10) / util.length, 1);
        for (int i = 0; i < util.length; i++) {
            // Clamped to 0..100 so the bar stays inside its frame; for example, a 100-high panel
            // leaves 65 pixels of bar area, and 50 percent fills 32.
            int percent = Math.max(0, Math.min(100, util[i]));
            int height = (bottom - top) * percent / 100;
            g.setColor(Color.green.darker());
            g.fillRect(5 + i * width, bottom - height, Math.max(width - 2, 1), height);
            g.setColor(Color.black);
            g.drawRect(5 + i * width, top, Math.max(width - 2, 1), bottom - top);
            g.drawString(Integer.toString(i), 5 + i * width, d.height - 2);
        }
    } // paint

} // UtilizationDisplay

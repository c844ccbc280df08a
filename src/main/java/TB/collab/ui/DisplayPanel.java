package TB.collab.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

// panel plotting one series, as bars or as a line, scaled between its min and max

public class DisplayPanel extends Panel {
    private static final int POINTS = 50;	// how many recent points are kept
    private Queue values = new Queue(POINTS);
    private String title = "";
    private boolean line = false;	// bars until toggled
    private int lastX = 0;	// x of the newest point

    public DisplayPanel() {
        setBackground(Color.white);
    } // constructor

    public void setTitle(String title) {
        this.title = title;
        repaint();
    } // setTitle

    // switch between bars and a line
    public void ToggleDisplayType() {
        line = !line;
        repaint();
    } // ToggleDisplayType

    // add values[0] as the point at x
    public void setValues(int[] values, int x) {
        // Only the first value is kept; x is only printed.
        this.values.addElement(values[0]);
        lastX = x;
        repaint();
    } // setValues

    public Dimension getPreferredSize() {
        return new Dimension(200, 120);
    } // getPreferredSize

    public void paint(Graphics g) {
        Dimension d = getSize();
        g.setColor(Color.black);
        g.drawString(title, 5, 15);
        int n = values.getLength();
        if (n == 0)
            return;
        int min = values.getMin(), max = values.getMax();
        // At least 1, so a flat series does not divide by zero and sits on the bottom.
        int range = Math.max(max - min, 1);
        int top = 35, bottom = d.height - 5, right = d.width - 5;
        // 200 px wide: 190 / 50 = 3 px a point; never below 1 px.
        int step = Math.max((d.width - 10) / POINTS, 1);
        g.drawString("max " + max + "  min " + min + "  at " + lastX, 5, 30);
        g.setColor(Color.blue);
        // element 0 is the newest, drawn on the right
        int prevX = 0, prevY = 0;
        for (int i = 0; i < n; i++) {
            int x = right - i * step;
            // The long product avoids int overflow over wide ranges. min 0, max 10, value 5, top
            // 35, bottom 115: y = 115 - 5 * 80 / 10 = 75.
            int y = bottom - (int) ((long) (values.getElement(i) - min) * (bottom - top) / range);
            if (line) {
                // The newest point has nothing to join yet.
                if (i > 0)
                    g.drawLine(prevX, prevY, x, y);
            } else
                g.fillRect(x - step + 1, y, Math.max(step - 1, 1), bottom - y);
            prevX = x;
            prevY = y;
        }
    } // paint

} // DisplayPanel

/*
 * Loads the list of collaborative programs from the text file programs/info, one RunnableProgram
 * per entry, with its description, server class name, applet class name and ArchInfo entries keyed
 * by architecture description. getRunnables reparses the whole file on every call, and getRunnable
 * calls it for each lookup, so edits to the file show up on the next lookup. Architecture details
 * are taken from ArchDetail.getArchitectures.
 */
package TB.collab.pecomm;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RunnableProgram.java
 * holds information about a collaborative application
 */

public class RunnableProgram implements Serializable {
    public String m_strPrgDescription;
    public String m_strServerClass;
    public String m_strAppletClass;
    /**
     * Per program the file holds a description line, a server class line, an applet class line, a
     * count N, then N pairs of architecture description and command line. With N = 2 an entry
     * spans 8 lines. A missing file gives an empty Vector.
     */
    static public Vector getRunnables() {
        Vector vecPrograms = new Vector();
        BufferedReader br = null;
        Hashtable htArches = ArchDetail.getArchitectures();

        try {
            br = new BufferedReader(new FileReader("programs/info"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return vecPrograms; // no programs
        }

        try {
            String strLine;
            while ((strLine = br.readLine()) != null) {
                RunnableProgram rp = new RunnableProgram();
                rp.m_strPrgDescription = strLine;
                rp.m_strServerClass = br.readLine();
                rp.m_strAppletClass = br.readLine();
                strLine = br.readLine();

                // A bad or missing count throws NumberFormatException, which is not caught here
                // and reaches the caller.
                int iNumArches = Integer.parseInt(strLine);

                for (int i = 0; i < iNumArches; ++i) {
                    ArchInfo aiArch = new ArchInfo();
                    String strDescription = br.readLine();
                    // An unknown architecture is only printed; its ArchInfo is still stored,
                    // without m_adDetail being set.
                    if (htArches.containsKey(strDescription)) {
                        aiArch.m_adDetail =
                                (ArchDetail) htArches.get(strDescription);
                    } else
                        System.out.println("Architecture requested:" + strDescription);

                    aiArch.m_strCommandLine = br.readLine();
                    // A repeated architecture description in one entry replaces the earlier one.
                    rp.m_htArchInfo.put(strDescription, aiArch);
                }

                vecPrograms.addElement(rp);
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { br.close(); } catch (IOException f) {}
        }

        return vecPrograms;
    }

    /**
     * Factory function that retrieves a particular RunnableProgram object.
     *
     * @param strName Literal string to match against list of program names.
     * @return The matching program; if none matches, the last listed program,
     *         or null if no programs are listed.
     */
    public static RunnableProgram getRunnable(String strName) {
        RunnableProgram existingProgram = null;
        Enumeration en = RunnableProgram.getRunnables().elements();

        while (en.hasMoreElements()) {
            existingProgram = (RunnableProgram) en.nextElement();
            // Match is exact and case-sensitive; a null name throws NullPointerException on the
            // first entry.
            if (strName.equals(existingProgram.m_strPrgDescription)) {
                break;
            }
        }
        return existingProgram;
    }

    public Hashtable m_htArchInfo;
    public RunnableProgram() {
        super();
        m_htArchInfo = new Hashtable();
    }

    public String toString() {
        String strRet = "";
        strRet += "\n\nDescription: \"" + m_strPrgDescription
                + "\"  Server Class: " + m_strServerClass + "  Applet Class: "
                + m_strAppletClass + "\n";
        ArchInfo aiArch;
        // Entries come in Hashtable order, not file order.
        Enumeration e = m_htArchInfo.keys();
        while (e.hasMoreElements()) {
            String strEl = (String) e.nextElement();
            strRet += "Architecture: " + strEl + "\n";
            aiArch = (ArchInfo) m_htArchInfo.get(strEl);
            strRet += aiArch + "\n";
        }
        return strRet;
    }
}

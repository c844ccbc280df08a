/*
 * Holds the settings of one picture request: input and structure files, frame range and step,
 * scale, translation, rotation, molecular representation and image size. create fills the fields
 * by printing a question and reading one answer line for each, in a fixed order. makeCommandLine
 * flattens the same fields into a space-separated argument string, and toString gives a multi-line
 * summary.
 */
package TB.collab.cscomm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;

public class PicRequest implements Serializable
{
  public String m_strInputFile;
  public String m_strStructureFile;
  public int m_iStartFrame;
  public int m_iEndFrame;
  /**
   * For a new object that is not given a DCD input, the frame fields stay at 0, 0 and 1, so the
   * command line carries "0:0:1".
   */
  public int m_iFrameStep = 1;
  public float m_fScaleFactor=1;
  public float m_fTranslationX=0, m_fTranslationY=0, m_fTranslationZ=0;
  public float m_fRotationX=0, m_fRotationY=0, m_fRotationZ=0;
  public String m_strMolecularRep = "bonds";
	public int m_iImageWidth=200;
	public int m_iImageHeight=320;

  public int m_iPort=0;


  public void create(BufferedReader in) throws IOException
 {
	System.out.println("What is the input filename (fully qualified, for now)(.pdb or .dcd)?");
	// At end of input readLine returns null and trim throws NullPointerException, so the reader
	// must supply every answer in the order asked.
	m_strInputFile = in.readLine().trim();
	System.out.println("What is the structure filename (fully qualified, for now)(.pdb or .psf)?");
	m_strStructureFile = in.readLine().trim();

	// The second test has no dot and is case-sensitive, so "run.DCD" matches but "run.Dcd" does
	// not, and that file is then asked no frame questions.
	if (m_strInputFile.endsWith(".dcd") || m_strInputFile.endsWith("DCD"))
		{
		System.out.println("What is the first frame of the dcd file you want?");
		// Integer answers are not trimmed, so " 5" throws NumberFormatException, while
		// Float.parseFloat below accepts surrounding whitespace.
		m_iStartFrame= Integer.parseInt(in.readLine());
		System.out.println("What is the last frame of the dcd file you want?");
		m_iEndFrame= Integer.parseInt(in.readLine());
		System.out.println("How many frames do you want to step over each time?");
		m_iFrameStep= Integer.parseInt(in.readLine());
	  }
	System.out.println("What scale factor do you want?");
	m_fScaleFactor= Float.parseFloat(in.readLine());

	System.out.println("How much to translate in the   X   direction?");
	m_fTranslationX=Float.parseFloat(in.readLine());
	System.out.println("How much to translate in the   Y   direction?");
	m_fTranslationY=Float.parseFloat(in.readLine());
	System.out.println("How much to translate in the   Z   direction?");
	m_fTranslationZ=Float.parseFloat(in.readLine());
	System.out.println("How much to rotate about the   X   axis?");
	m_fRotationX=Float.parseFloat(in.readLine());
	System.out.println("How much to rotate about the   Y   axis?");
	m_fRotationY=Float.parseFloat(in.readLine());
	System.out.println("How much to rotate about the   Z   axis?");
	m_fRotationZ=Float.parseFloat(in.readLine());

	System.out.println("What molecular representation? (bonds, licorice, .etc)");
	m_strMolecularRep = in.readLine().trim();

	System.out.println("Image width?");
	m_iImageWidth = Integer.parseInt(in.readLine());
	System.out.println("Image height?");
	m_iImageHeight = Integer.parseInt(in.readLine());

   }



	/**
	 * Fields are separated by single spaces, and groups inside a field are joined by colons. For
	 * example, frames 1 to 10 with step 2 give "1:10:2". A value containing a space would shift
	 * every later field. The output prefix is always the last field.
	 */
	public String makeCommandLine(String strProgram, String strOutputPrefix)
	{
	// Floats print through Float.toString, so a scale of 1 appears as "1.0" and rotations of 0, 90
	// and 0 appear as "0.0:90.0:0.0".
	return(strProgram + " " + m_strInputFile + " "  +m_strStructureFile + " " +
		 m_iStartFrame + ":" + m_iEndFrame + ":" + m_iFrameStep + " " +
		 m_fScaleFactor + " " + m_fTranslationX + ":" +  m_fTranslationY + ":" +  m_fTranslationZ + " " + m_fRotationX + ":" + m_fRotationY + ":" + m_fRotationZ + " " +
		 m_strMolecularRep + " " +m_iImageWidth + ":" + m_iImageHeight + " " + strOutputPrefix);

	}

  	public String toString()
	{
	String strTmp;

		// Translation and rotation parts are joined with "/" here rather than the colons used in
		// makeCommandLine.
		strTmp = "\nInputFile:" + m_strInputFile + " Struct File:" + m_strStructureFile +  "\n" +
		"Frames:" + m_iStartFrame + ":" + m_iEndFrame + ":" + m_iFrameStep +  "  " +
		"Scale:" + m_fScaleFactor + " Translation:" + m_fTranslationX + "/" +  m_fTranslationY + "/" +  m_fTranslationZ + " Rotation:" + m_fRotationX + "/" + m_fRotationY + "/" + m_fRotationZ + "\n" +
		"Mole. Rep:" + m_strMolecularRep+ "   ImageSize:" + m_iImageWidth+ "x" + m_iImageHeight + "\n";

	return(strTmp);
	}
}

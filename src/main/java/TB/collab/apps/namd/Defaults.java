/*
 * Starting values for the view request: unit scale, no translation or rotation, frames 1 to 1 in
 * steps of 1, and the bonds representation.
 */
package TB.collab.apps.namd;

public interface Defaults {

    public final static float SCALING = 1f;

    public final static float TRANSX = 0f, TRANSY = 0f, TRANSZ = 0f;
    public final static float ROTATEX = 0f, ROTATEY = 0f, ROTATEZ = 0f;

    public final static int FRAMESTART = 1, FRAMEEND = 1, FRAMESTEP = 1;

    public final static String REPRESENT = "bonds";
}

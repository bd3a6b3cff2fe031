/*
 * Stand-in for the StandOut floating-window library's StandOutFlags, which no registry here
 * serves: the two flags LockWindow.getFlags returns.
 */
package wei.mark.standout.constants;

public class StandOutFlags {
    /** The window takes no focus. */
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1;
    /** A drag on the window's body moves the window. */
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
}

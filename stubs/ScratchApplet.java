// Stand-in for the block-language player's applet: the applet that holds the running player's context.
import javax.swing.JApplet;

public class ScratchApplet extends JApplet {
    public LContext lc;
}

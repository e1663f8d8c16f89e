// Stand-in for the player's context: its output, its stage canvas and its names (primitive name to Symbol).
import java.io.PrintStream;
import java.util.Hashtable;

public class LContext {
    public PrintStream tyo = System.out;
    public PlayerCanvas canvas = new PlayerCanvas();
    public Hashtable<String, Symbol> oblist = new Hashtable<String, Symbol>();
    Thread runner;
}

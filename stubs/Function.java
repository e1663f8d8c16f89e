// Stand-in for the player's Function: which Primitives class runs a primitive, and at which case of its dispatch.
public class Function {
    public Primitives instance;
    public int dispatchOffset;
}

// Stand-in for the player's Primitives: a class of primitives, listed as pairs of name and argument count.
public abstract class Primitives {
    public abstract String[] primlist();
    public abstract Object dispatch(int prim, Object[] params, LContext ctx);
}

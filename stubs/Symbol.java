// Stand-in for the player's Symbol: a name in the player's oblist, bound to a Function.
public class Symbol {
    public Function fcn;
}

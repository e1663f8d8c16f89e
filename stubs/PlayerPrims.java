// Stand-in for the block-language player: it registers the primitive classes named in primclasses,
// and runs a plain-text project, one call a line: the primitive's name, then its arguments as words.
import java.awt.Container;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

public class PlayerPrims extends Primitives {
    static String[] primclasses = {"PlayerPrims"};
    @Override
    public String[] primlist() {
        return new String[]{"broadcast:", "1"};
    }
    @Override
    public Object dispatch(int prim, Object[] params, LContext ctx) {
        ctx.tyo.println("broadcast: " + params[0]);
        return null;
    }

    public static LContext startup(String codebase, String file, Container container, boolean inApplet) {
        final LContext lc = new LContext();
        for(String name : primclasses) {
            Primitives prims;
            try {
                prims = (Primitives) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                continue;
            }
            String[] list = prims.primlist();
            for(int i = 0; i < list.length; i += 2) {
                Symbol s = new Symbol();
                s.fcn = new Function();
                s.fcn.instance = prims;
                s.fcn.dispatchOffset = i / 2;
                lc.oblist.put(list[i], s);
            }
        }
        container.add(lc.canvas);
        lc.runner = new Thread(() -> run(lc, codebase, file), "ProjectThread");
        lc.runner.setDaemon(true);
        lc.runner.start();
        return lc;
    }
    private static void run(LContext lc, String codebase, String file) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(new URL(codebase), file).openStream()))) {
            String line;
            while(!Thread.currentThread().isInterrupted() && (line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                Symbol s = lc.oblist.get(words[0]);
                if(s == null) {
                    if(!words[0].isEmpty()) lc.tyo.println("unknown: " + words[0]);
                    continue;
                }
                Object result = s.fcn.instance.dispatch(s.fcn.dispatchOffset, Arrays.copyOfRange(words, 1, words.length), lc);
                if(result != null) lc.tyo.println(result);
                lc.canvas.repaint();
            }
        } catch (IOException ex) {
            lc.tyo.println("Can't read the project: " + ex);
        }
    }
    public static void shutdown(LContext lc) {
        if(lc != null) lc.runner.interrupt();
    }
}

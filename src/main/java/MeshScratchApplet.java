/*
 * Applet that starts the project player with MeshPrims added to its primitive classes and, when
 * server and port parameters are given, joins a Mesh on a background thread. Received broadcasts
 * run the broadcast: primitive through eval, and received sensor values are kept in
 * DefaultMeshListener for MeshPrims to read.
 */
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.Hashtable;

public class MeshScratchApplet extends ScratchApplet {

    private Mesh m;
    public MeshScratchApplet() {
        Dimension s = new Dimension(482, 387);
        setPreferredSize(s);
        setSize(s);
    }
    @Override
    public void init() {

        final String codebase = "http://scratch.mit.edu/";

        String file = getParameter("project");
        if (file == null) {
            file = "http://scratch.mit.edu/static/projects/ExampleUser/2293522.sb";
        }
        final String server = getParameter("server");
        final String port = getParameter("port");

        try {
            // Replaces the static list of primitive classes by reflection before startup, so
            // MeshPrims is loaded along with the rest.
            setStatic(PlayerPrims.class.getDeclaredField("primclasses"), new String[]{
                            "SystemPrims",
                            "MathPrims",
                            "ControlPrims",
                            "DefiningPrims",
                            "WordListPrims",
                            "FilePrims",
                            "PlayerPrims",
                            "SpritePrims",
                            "MeshPrims"
                    }
            );
        } catch (Exception ex) {
            System.err.println(ex);
        }

        try {
            Thread.sleep(50);
        } catch(InterruptedException ex) {}

        lc = PlayerPrims.startup(
                codebase, file, getContentPane(), true);
        lc.tyo = System.out;

        // Connecting runs off the init thread, so a slow or failing connect doesn't hold up the
        // player; both server and port must be given.
        new Thread() {
            public void run() {
                try {
                    if (server != null) {
                        if (m == null || !m.isConnected()) {
                            if (port != null) {
                                m = new Mesh();
                                lc.canvas.mesh = m;
                                m.setListener(new DefaultMeshListener());
                                lc.canvas.message = "Connecting to server...";
                                if (!m.connect(server, Integer.parseInt(port))) {
                                    lc.canvas.message = "Couldn't connect to server!";
                                } else {
                                    lc.canvas.setMessage("Connected!");
                                }
                            }
                        }
                    }
                } catch(NumberFormatException ex) {
                    // A port that isn't a number is only reported on the canvas.
                    lc.canvas.setMessage("Port is not a number!");
                } catch(SecurityException ex) {
                    lc.canvas.setMessage("Security Exception!");
                }
            }
        }.start();
    }
    @Override
    public void destroy() {
        // Closing waits for the mesh thread to finish its cleanup.
        if(m != null && m.isConnected()) m.close();
        if(lc != null && lc.canvas.fullscreen != null && lc.canvas.fullscreen.isVisible())
            lc.canvas.fullscreen.dispose();
        PlayerPrims.shutdown(lc);
    }

    public static Object eval(String name, Object[] args, LContext ctx) {
        // Looks up the named symbol and calls its function's dispatch with that function's offset.
        Function func = ((Symbol) ctx.oblist.get(name)).fcn;
        return func.instance.dispatch(func.dispatchOffset, args, ctx);
    }
    public class DefaultMeshListener implements Mesh.MeshListener {
        /**
         * Hashtable is synchronized; entries are written on the mesh thread and read in MeshPrims
         * dispatch, keyed by sensor name.
         */
        public Hashtable<String, Object> sensors = new Hashtable<String, Object>();
        @Override
        public void onReceiveBroadcast(String msg) {
            // Runs on the mesh thread.
            eval("broadcast:", new Object[]{msg}, lc);
        }

        @Override
        public void onReceiveSensorUpdate(String sensor, Object value) {
            sensors.put(sensor, value);
        }

        @Override
        public void onDisconnect() {
            lc.canvas.setMessage("Disconnected!");
        }
    }
    private static void setStatic(Field field, Object newValue) throws Exception {
        // setAccessible lets a non-public field be set; the null target works because the field is
        // static.
        field.setAccessible(true);
        field.set(null, newValue);
    }
}

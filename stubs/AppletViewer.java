// Stand-in for the applet's host (a browser): shows MeshScratchApplet in a window,
// each name=value argument an applet parameter; closing the window destroys the applet and ends the program.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Properties;
import javax.swing.JFrame;

public class AppletViewer implements AppletStub {
    private final Properties params = new Properties();

    public AppletViewer(String... args) {
        for(String arg : args) {
            String[] pair = arg.split("=", 2);
            params.setProperty(pair[0], pair[1]);
        }
    }
    /**
     * Parameters come only from the name=value arguments; a name that was never given gives null.
     */
    public String getParameter(String name) { return params.getProperty(name); }
    /**
     * isActive is always true here, unlike a browser's stub, where it is true only between start
     * and stop.
     */
    public boolean isActive() { return true; }
    /**
     * The document and code bases are null here, unlike in a browser, which gives the page's URLs.
     */
    public URL getDocumentBase() { return null; }
    public URL getCodeBase() { return null; }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }

    public static void main(String[] args) {
        final MeshScratchApplet applet = new MeshScratchApplet();
        applet.setStub(new AppletViewer(args));
        JFrame frame = new JFrame("MeshScratchApplet");
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                applet.destroy();
                System.exit(0);
            }
        });
        frame.add(applet);
        applet.init();
        applet.start();
        frame.pack();
        frame.setVisible(true);
    }
}

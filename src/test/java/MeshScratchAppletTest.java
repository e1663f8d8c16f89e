/*
 * Tests MeshScratchApplet against a loopback ServerSocket that plays the mesh server. Each test
 * writes a plain-text project to a temp file and starts the applet through AppletViewer with
 * project, server and port parameters. Through connect, each test then accepts the applet's socket
 * and waits for the canvas to show "Connected!". Messages go both ways as a 4-byte big-endian
 * length followed by US-ASCII bytes, and primitives are called directly through
 * MeshScratchApplet.eval on the applet's context. System.out is captured so lines printed by the
 * project and by the player's broadcast primitive can be checked; close destroys the applet before
 * the sockets close and restores System.out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class MeshScratchAppletTest {
    /**
     * Any test still running after 20 seconds fails, so a blocked accept or read ends the test
     * instead of hanging the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream systemOut = System.out;
    private ServerSocket server;
    private Socket peer;
    private MeshScratchApplet applet;

    @Before
    public void listen() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Autoflush makes each println from the project thread reach output at once, so await sees
        // it without further flushing.
        System.setOut(new PrintStream(output, true));
    }
    @After
    public void close() throws IOException {
        // The null checks cover tests that fail before start or connect has set these fields.
        if(applet != null) applet.destroy();
        if(peer != null) peer.close();
        server.close();
        System.setOut(systemOut);
    }

    private void start(String port, String... project) throws Exception {
        File file = File.createTempFile("project", ".txt");
        file.deleteOnExit();
        // Lines are joined with \n because the player runs one call per line.
        Files.write(file.toPath(), String.join("\n", project).getBytes(StandardCharsets.US_ASCII));
        applet = new MeshScratchApplet();
        applet.setStub(new AppletViewer("project=" + file.toURI(), "server=127.0.0.1", "port=" + port));
        applet.init();
    }
    private void connect(String... project) throws Exception {
        start(String.valueOf(server.getLocalPort()), project);
        peer = server.accept();
        // With a 5-second read timeout, receive throws instead of blocking until the rule's
        // timeout.
        peer.setSoTimeout(5000);
        await(() -> "Connected!".equals(applet.lc.canvas.message));
    }
    private Object run(String name, Object... args) {
        return MeshScratchApplet.eval(name, args, applet.lc);
    }
    private String receive() throws IOException {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] msg = new byte[in.readInt()];
        in.readFully(msg);
        return new String(msg, StandardCharsets.US_ASCII);
    }
    private void send(String msg) throws IOException {
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // length() counts chars, which equals the byte count only because every test message is
        // ASCII.
        out.writeInt(msg.length());
        out.write(msg.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, then checks once more so a condition
        // that never held fails the assertion.
        for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startRegistersMeshPrimsRunsTheProjectAndConnects() throws Exception {
        connect("meshSensor never");
        assertTrue(applet.lc.oblist.get("meshSensor").fcn.instance instanceof MeshPrims);
        // The project line prints its result, so "0" shows that a sensor which was never updated
        // reads as 0.
        await(() -> output.toString().equals("0\n"));
    }

    @Test
    public void startSaysWhenThePortIsBadOrNobodyListens() throws Exception {
        // A port value that isn't a number must show the matching message on the canvas.
        start("forty-two");
        await(() -> "Port is not a number!".equals(applet.lc.canvas.message));
        applet.destroy();
        int port = server.getLocalPort();
        // Closing the listener first means the second start is refused on a port known to be free.
        server.close();
        start(String.valueOf(port));
        await(() -> "Couldn't connect to server!".equals(applet.lc.canvas.message));
        assertEquals(false, run("mesh?"));
    }

    @Test
    public void meshIsTrueWhileConnected() throws Exception {
        connect();
        assertEquals(true, run("mesh?"));
    }

    @Test
    public void meshBroadcastSendsTheNameWithQuotesDoubled() throws Exception {
        connect();
        run("meshBroadcast:", "say \"hi\"");
        // Quotes inside the name are doubled, and the whole name is wrapped in quotes: say "hi" is
        // sent as "say ""hi""".
        assertEquals("broadcast \"say \"\"hi\"\"\"", receive());
    }

    @Test
    public void meshSensorUpdateSendsNameAndValue() throws Exception {
        connect();
        run("meshSensorUpdate:", "temp", "21");
        // Each value is followed by a space, so the message ends with one.
        assertEquals("sensor-update \"temp\" \"21\" ", receive());
    }

    @Test
    public void meshSensorReadsQuotedTextAndBareNumbers() throws Exception {
        connect();
        // One message carries a quoted name whose quotes are doubled and an unquoted number.
        send("sensor-update \"name\" \"Ann \"\"A\"\"\" \"temp\" 21");
        // The update arrives on another thread, so the test waits until temp no longer reads 0.
        await(() -> !"0".equals(run("meshSensor", "temp").toString()));
        // The bare 21 comes back as the text "21.0", so it is read as a number.
        assertEquals("21.0", run("meshSensor", "temp"));
        assertEquals("Ann \"A\"", run("meshSensor", "name"));
        assertEquals(0, run("meshSensor", "never"));
    }

    @Test
    public void peerBroadcastRunsThePlayersBroadcast() throws Exception {
        connect();
        send("broadcast \"say \"\"hi\"\"\"");
        await(() -> output.toString().contains("broadcast: say \"hi\"\n"));
    }

    @Test
    public void lostServerShowsDisconnected() throws Exception {
        connect();
        peer.close();
        // The loop broadcasts while polling, so the closed socket is met by writes as well as by
        // reads.
        for(int i = 0; i < 500 && !"Disconnected!".equals(applet.lc.canvas.message); i++) {
            run("meshBroadcast:", "x");
            Thread.sleep(10);
        }
        assertEquals("Disconnected!", applet.lc.canvas.message);
        await(() -> !(Boolean) run("mesh?"));
    }

    @Test
    public void destroyClosesTheConnectionAndLeavesTheJvmRunning() throws Exception {
        connect();
        applet.destroy();
        // -1 means end of stream: destroy closed the applet's side of the socket.
        assertEquals(-1, peer.getInputStream().read());
        assertFalse((Boolean) run("mesh?"));
    }
}

/*
 * Keeps a TCP link to a message server, exchanging frames of a 4-byte big-endian length plus ASCII
 * text: broadcast "text", or sensor-update followed by quoted name and value pairs. connect starts
 * a dedicated thread running run, which is then the only code touching the socket streams.
 * broadcast and sensorupdate just queue frames for that thread. Incoming frames go through handle
 * to the MeshListener, and the thread always ends with onDisconnect and closing the socket.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mesh implements Runnable {
    private Socket sock;
    private DataOutputStream out;
    private MeshListener listener;
    private Thread meshThread;
    private volatile boolean close;
    /**
     * Filled by caller threads and drained by run, hence a concurrent queue.
     */
    private Queue<byte[]> send = new ConcurrentLinkedQueue<byte[]>();
    public Mesh() {

    }
    public interface MeshListener {
        void onReceiveBroadcast(String msg);
        void onReceiveSensorUpdate(String sensor, Object value);
        void onDisconnect();
    }
    public void setListener(MeshListener l) {
        this.listener = l;
    }
    public MeshListener getListener() {
        return listener;
    }
    public boolean connect(String host, int port) {

        if(!this.isConnected()) {
            try {
                // Cleared first, or a flag left by an earlier close would end the new loop at
                // once.
                close = false;
                sock = new Socket(host, port);
                out = new DataOutputStream(sock.getOutputStream());
                meshThread = new Thread(this, "MeshThread");
                meshThread.start();
                return true;
            } catch (IOException io) {
                log("Can't connect!", io);
            }
        }
        return false;
    }
    public void close() {
        try {
            close = true;

            // If the thread has already ended, clean up here; otherwise join waits for run's
            // finally block to do it.
            if(!meshThread.isAlive()) {
                if(listener != null) listener.onDisconnect();
                out.close(); out = null;
                sock.close();
            } else {
                try {
                    meshThread.join();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }

        } catch (IOException io) {
            log("Error on closing Mesh!", io);
        }
    }
    public boolean isConnected() {
        return sock != null && sock.isConnected() && !sock.isClosed();
    }

    private String encode(String text) {
        // Doubles each quote, so a"b becomes a""b.
        return text.replace("\"", "\"\"");
    }
    /**
     * Only queues the frame for the mesh thread; when not connected, the message is dropped.
     */
    public synchronized void broadcast(String m) {
        try {
            if(isConnected()) {

                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(b);
                String msg = "broadcast \"" + encode(m) + "\"";
                dout.writeInt(msg.length());
                dout.write(msg.getBytes("ASCII"));
                send.add(b.toByteArray());
            }
        }
        catch (IOException io) {
            log("Error on broadcast!", io);
        }
    }
    public synchronized void sensorupdate(String sensor, String value) {
        try {
            if(isConnected()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(b);
                String msg = "sensor-update \"" + encode(sensor) + "\" \"" + encode(value) + "\" ";
                dout.writeInt(msg.length());
                dout.write(msg.getBytes("ASCII"));
                send.add(b.toByteArray());
            }
        }
        catch (IOException io) {
            log("Error on sensor-update!", io);
        }
    }
    private void log(String msg, Throwable t) {
        System.err.append("MeshError in Thread " + Thread.currentThread().getName() + ": " + msg + "\n\t" + t.getLocalizedMessage());
    }

    @Override
    public void run() {
        // Only the thread that connect started may run the loop.
        if(!Thread.currentThread().equals(meshThread))
            throw new IllegalAccessError();
        try {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            while(!close) {
                // While no input is waiting, send at most one queued frame, flush, check close and
                // sleep 1 ms; a return here still runs finally.
                while(in.available() <= 0) {
                    byte[] d;
                    if((d = send.poll()) != null) {
                        out.write(d);
                    }
                    out.flush();
                    if(close) return;
                    Thread.sleep(1);
                }
                byte[] data = readMessage(in);
                this.handle(new String(data, "ASCII"));
            }
        } catch (Throwable io) {io.printStackTrace();if(!close)log("Error in MeshThread!", io); } finally {
            try {
                if(listener != null) listener.onDisconnect();
                out.close(); out = null;
                sock.close();
            }catch(IOException ex) {

            }
        }

    }
    private static byte[] readMessage(DataInputStream in) throws IOException {
        // A length of 20000 is read in chunks of at most 8192, e.g. 8192, 8192, 3616; a negative
        // length or an early end of stream throws.
        int len = in.readInt();
        if(len < 0) throw new IOException("Invalid message length: " + len);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] chunk = new byte[8192];
        while(len > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, len));
            if(n < 0) throw new EOFException();
            buf.write(chunk, 0, n);
            len -= n;
        }
        return buf.toByteArray();
    }
    /**
     * Starting just after an opening quote, collects text until a lone quote and turns doubled
     * quotes back into one; returns the closing quote's index and the text.
     */
    private Object[] decode(String msg, int i) {
        StringBuilder sb = new StringBuilder();
        while(i < msg.length() - 2) {
            char c = msg.charAt(i);
            if(c == '"') {
                if(msg.charAt(i+1) == '"') {
                    sb.append('"');
                    i++;
                } else {
                    break;
                }
            }
            else sb.append(msg.charAt(i));
            i++;
        }
        return new Object[]{i, sb};
    }
    private void handle(String msg) {

        if(msg.length() > 0) {

            if(msg.startsWith("broadcast ")) {

                // Index 11 skips broadcast and the opening quote; the closing quote is cut off.
                if(listener != null) listener.onReceiveBroadcast(msg.substring(11, msg.length()-1).replace("\"\"", "\""));
            } else if(msg.startsWith("sensor-update ")) {
                Object key = null;
                if(!msg.endsWith(" ")) msg += " ";
                // 15 is just past the first opening quote; i stays one past each token's first
                // character, so the quote test reads i-1.
                int i = 15;
                int t = 0;
                while(i < msg.length()) {
                    Object[] parts = decode(msg, i);
                    Object o;
                    if(msg.charAt(i-1) == '"') {
                        // For sensor-update "a" "b", decode returns 16 and i becomes 18, then 19
                        // after the i++ below.
                        i = (Integer) parts[0]+2;
                        o = parts[1];
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // Unquoted tokens are numbers read up to a space; non-numeric text throws
                        // and ends the connection.
                        i--;
                        while(msg.charAt(i) != ' ') sb.append(msg.charAt(i++));
                        i++;
                        o = Double.valueOf(sb.toString());
                    }
                    // Tokens alternate name and value.
                    if(t%2 == 0) key = o;
                    else if (listener != null) {
                        listener.onReceiveSensorUpdate(key.toString(), o);
                    }
                    t++;
                    i++;
                }
            }
        }
    }
}

// Stand-in for the mesh server: accepts peers on a port and relays each message from one peer to every other,
// framed as it came (4-byte big-endian length, then the bytes), printing each message it relays.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeshServer {
    private static final List<DataOutputStream> peers = new CopyOnWriteArrayList<DataOutputStream>();

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        while(true) {
            final Socket peer = server.accept();
            final DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            peers.add(out);
            new Thread(() -> relay(peer, out), "Peer " + peer.getRemoteSocketAddress()).start();
        }
    }
    private static void relay(Socket peer, DataOutputStream from) {
        try (DataInputStream in = new DataInputStream(peer.getInputStream())) {
            while(true) {
                byte[] msg = new byte[in.readInt()];
                in.readFully(msg);
                System.out.println(new String(msg, StandardCharsets.US_ASCII));
                for(DataOutputStream out : peers) {
                    if(out == from) continue;
                    try {
                        synchronized(out) {
                            out.writeInt(msg.length);
                            out.write(msg);
                        }
                    } catch (IOException ex) {
                        peers.remove(out);
                    }
                }
            }
        } catch (IOException ex) {
            peers.remove(from);
        }
    }
}

// Stand-in for the player's stage canvas: it paints the message that it is given.
import java.awt.Graphics;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class PlayerCanvas extends JPanel {
    public Mesh mesh;
    public volatile String message;
    public JFrame fullscreen;

    public void setMessage(String message) {
        this.message = message;
        repaint();
    }
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if(message != null) g.drawString(message, 10, 20);
    }
}

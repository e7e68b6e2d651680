import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

// The logo at the top of the window, painted from logo.png on the classpath. w and h are its size.
public class pict extends JComponent {
    BufferedImage image;
    int w, h;

    public pict() {
        try {
            image = ImageIO.read(pict.class.getResource("/logo.png"));
            w = image.getWidth();
            h = image.getHeight();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, null);
    }
}

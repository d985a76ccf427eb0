/*
 * Draws an image region at a screen position. Each constructor copies the given position and
 * bounds into new objects and registers the sprite with SpriteManager, so creating a sprite is
 * enough to add it to the managed set. bounds selects the part of the image to show; paint clips
 * to that region and to SpriteManager.owner through the shared sharedClip, which initSharedClip
 * must create before the first paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public Point position;
    public int frame = 0;
    public int timer = 0;
    public Image image;
    public Rect bounds;
    public int layer = -1;
    public int index = -1;
    public boolean visible = true;
    public static Rect sharedClip;

    /**
     * bounds defaults to the whole image.
     */
    public Sprite(Image image, Point position, int layer) {
        this.image = image;
        this.bounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (position == null) {
            this.position = new Point(0, 0);
        } else {
            this.position = new Point(position);
        }
        this.layer = layer;
        SpriteManager.add(this);
    }

    public Sprite(Image image, Point position, Rect bounds, int layer) {
        this.image = image;
        if (bounds == null) {
            this.bounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        } else {
            this.bounds = new Rect(bounds);
        }
        if (position == null) {
            this.position = new Point(0, 0);
        } else {
            this.position = new Point(position);
        }
        this.layer = layer;
        SpriteManager.add(this);
    }

    public Sprite(Image image, int layer) {
        this.image = image;
        this.position = new Point(0, 0);
        this.bounds = new Rect(0, 0, image.getWidth(), image.getHeight());
        this.layer = layer;
        SpriteManager.add(this);
    }

    public static final void initSharedClip() {
        sharedClip = new Rect();
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (image == null) return;
        sharedClip.setBounds(position.x, position.y, bounds.width, bounds.height);
        if (sharedClip.intersect(SpriteManager.owner)) {
            g.setClip(sharedClip.left, sharedClip.top, sharedClip.width, sharedClip.height);
            // The image is shifted back by the region's origin so the selected region lands at
            // position. With bounds.left at 60, the image is drawn 60 px left of position.x, and
            // the clip hides the rest.
            g.drawImage(image, position.x - bounds.left, position.y - bounds.top, 20);
        }
    }
}

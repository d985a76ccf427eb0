/**
 * Integer rectangle that stores its left, top, right and bottom edges together with its width and
 * height; every constructor and setter keeps right = left + width and bottom = top + height.
 * setPosition moves the rectangle without resizing it and rewrites only the axis whose origin
 * changed. intersect clips this rectangle in place to its overlap with another one and returns
 * true, or returns false and leaves it unchanged when they are apart. Rectangles that only touch
 * still count as overlapping: right 10 against left 10 yields width 0 and true. Hud, Sprite and
 * TextLayout reuse single instances as scratch clips.
 */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;

    public Rect() {
		this.left=0;
		this.top=0;
		this.right=0;
		this.bottom=0;
		this.width=0;
		this.height=0;
    }

    public Rect(int l, int t, int w, int h) {
        this.left  = l;
        this.top  = t;
        this.right = l + w;
        this.bottom = t + h;
        this.width  = w;
        this.height = h;
    }

    public Rect(Rect source) {
		this.left=source.left;
		this.top=source.top;
		this.right=source.right;
		this.bottom=source.bottom;
		this.width=source.width;
		this.height=source.height;
    }

    public final void setPosition(int newLeft, int newTop) {
        if (left != newLeft) {
            left  = newLeft;
            right = newLeft + width;
        }
        if (top != newTop) {
            top   = newTop;
            bottom = newTop + height;
        }
    }

    public final void setBounds(int newLeft, int newTop, int w, int h) {
        this.left    = newLeft;
        this.top    = newTop;
        this.right    = newLeft + w;
        this.bottom  = newTop + h;
        this.width  = w;
        this.height = h;
    }

    public final boolean intersect(Rect otherRect) {
        if (this.right < otherRect.left
            || this.left > otherRect.right
            || this.bottom < otherRect.top
            || this.top > otherRect.bottom) {
            return false;
        } else {
            this.left    = (this.left   > otherRect.left ) ? this.left    : otherRect.left;
            this.top    = (this.top   > otherRect.top  ) ? this.top     : otherRect.top;
            this.right   = (this.right    < otherRect.right ) ? this.right   : otherRect.right;
            this.bottom  = (this.bottom   < otherRect.bottom) ? this.bottom  : otherRect.bottom;
            this.width  = this.right - this.left;
            this.height = this.bottom - this.top;
            return true;
        }
    }
}

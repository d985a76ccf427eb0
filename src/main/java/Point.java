/**
 * Mutable pair of integer coordinates; setPosition, copyFrom and offset change it in place, and
 * the copy constructor takes another point's values, while the default constructor gives the
 * origin.
 */
public class Point {

    public int x = 0;
    public int y = 0;

    public Point() {
        y = 0;
        x = 0;
    }

    public Point(int i_x, int i_y) {
        x = i_x;
        y = i_y;
    }

    public Point(Point pt) {
        x = pt.x;
        y = pt.y;
    }

    public final void setPosition(int i_x, int i_y) {
        x = i_x;
        y = i_y;
    }

    public final void copyFrom(Point pt) {
        x = pt.x;
        y = pt.y;
    }

    public final void offset(int ofs_x, int ofs_y) {
        x += ofs_x;
        y += ofs_y;
    }

}

/**
 * A rectangle in world pixels: the camera's view (top-left, width, height), the view's centre,
 * the scroll range, or TileMap's cell cursor, whose left/top hold a tile or a pixel as set.
 */
public class Cursor {
    int left;
    int top;
    int width;
    int height;

    public Cursor() {
    }

    public Cursor(int x, int y) {
        moveTo(x, y);
    }

    public Cursor(int x, int y, int w, int h) {
        setBounds(x, y, w, h);
    }

    void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    void clear() {
        setBounds(0, 0, 0, 0);
    }

    /** Stores the values as given; callers pass tiles or pixels. */
    void setTile(int x, int y) {
        left = x;
        top = y;
    }

    boolean isAt(int x, int y) {
        return left == x && top == y;
    }

    void moveTo(int x, int y) {
        left = x;
        top = y;
    }
}

/*
 * A tile rectangle whose tests treat the right and bottom edges as exclusive, so contains,
 * approach and intersects agree on which tiles it covers.
 */
package cn.fenvolin.rpg.anheijianxia.geom;

/**
 * A rectangle of tiles: its top-left origin and its size.
 */
public final class TileRect {
    public final Point origin;
    public final Bounds2 size;

    public TileRect(Bounds2 size) {
        this(new Point(), size);
    }

    public TileRect(Point origin, Bounds2 size) {
        this.origin = origin;
        this.size = size;
    }

    public boolean contains(Point p) {
        return p.x >= origin.x && p.x < origin.x + size.width
                && p.y >= origin.y && p.y < origin.y + size.height;
    }

    /** The tile of this rectangle nearest to p. */
    public Point approach(Point p) {
        // Clamps each axis into the rectangle: origin (2,3), size 4x2 and p (10,0) give (5,3).
        return new Point(Math.max(origin.x, Math.min(p.x, origin.x + size.width - 1)),
                Math.max(origin.y, Math.min(p.y, origin.y + size.height - 1)));
    }

    /**
     * Touching edges don't count: x ranges [0,2) and [2,4) give 2 < 2, which is false.
     */
    public boolean intersects(TileRect other) {
        return origin.x < other.origin.x + other.size.width && other.origin.x < origin.x + size.width
                && origin.y < other.origin.y + other.size.height && other.origin.y < origin.y + size.height;
    }
}

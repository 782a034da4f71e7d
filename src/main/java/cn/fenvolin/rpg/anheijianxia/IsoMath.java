package cn.fenvolin.rpg.anheijianxia;

import com.badlogic.gdx.math.Vector2;

/**
 * Isometric helpers for the 64x32 tile maps: Tiled object coordinates to world pixels, facing
 * rows of the hero sprite, and vector length.
 */
public class IsoMath {

    /**
     * Tiled isometric object coordinates (as TmxMapLoader hands them, y flipped) to world pixels:
     * x + y across, half of y - x up. The object point of tile (tx, ty) lands on the top corner of
     * that tile's diamond less 16, which is why callers raise the result by 16.
     */
    public static Vector2 mapToWorld(float x, float y) {
        return new Vector2(x + y, (y - x) / 2f);
    }

    /**
     * Facing row (0..7) of the hero sprite for a look from 'from' toward 'to' (y up), in the order
     * the direction buttons use: 0 up, 1 right, 2 down, 3 left, then the diagonals 4 up-right,
     * 5 down-right, 6 down-left, 7 up-left.
     */
    public static int directionIndex(Vector2 from, Vector2 to) {
        float dx = to.x - from.x;
        float dy = to.y - from.y;
        // Octant of the angle, counted counter-clockwise from the right: 0 right, 2 up, 4 left, 6 down.
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        int octant = (int) Math.round(angle / 45.0) % 8;
        switch (octant) {
            case 0:
                return 1;
            case 1:
                return 4;
            case 2:
                return 0;
            case 3:
                return 7;
            case 4:
                return 3;
            case 5:
                return 6;
            case 6:
                return 2;
            default:
                return 5;
        }
    }

    public static float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }
}

package cn.fenvolin.rpg.anheijianxia.geom;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A size in tiles or pixels: width and height.
 */
public final class Bounds2 {
    public int width;
    public int height;

    public Bounds2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Bounds2(DataInputStream stream, int version) throws IOException {
        width = stream.readInt();
        height = stream.readInt();
    }
}

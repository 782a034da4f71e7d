/*
 * A mutable tile coordinate shared by the battle, map and splash code; because x and y are public,
 * code that keeps a point copies it with the copy constructor, as SplashPlayer does.
 */
package cn.fenvolin.rpg.anheijianxia.geom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A tile position: x and y in whole tiles.
 */
public final class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(Point other) {
        this(other.x, other.y);
    }

    public Point(DataInputStream stream, int version) throws IOException {
        read(stream, version);
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setTo(Point other) {
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Null-safe: a null other gives false, never an exception.
     */
    public boolean sameAs(Point other) {
        return other != null && other.x == x && other.y == y;
    }

    public void read(DataInputStream stream, int version) throws IOException {
        x = stream.readInt();
        y = stream.readInt();
    }

    /**
     * Writes x then y, the order read expects.
     */
    public void write(DataOutputStream stream, int version) throws IOException {
        stream.writeInt(x);
        stream.writeInt(y);
    }
}

package cn.fenvolin.rpg.anheijianxia.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A pool or a range: a maximum and a current (or low) value. As a dice range it rolls between
 * current and max. checksum holds current + "mo" after set/copyFrom/add/change.
 */
public final class Bounds {
    public int max;
    public int current;
    public String checksum;

    public Bounds() {
        checksum = "0mo";
    }

    public Bounds(int max, int current) {
        set(max, current);
    }

    public Bounds(DataInputStream stream, int version) throws IOException {
        read(stream, version);
    }

    public void set(int max, int current) {
        this.max = max;
        this.current = current;
        seal();
    }

    public void copyFrom(Bounds other) {
        set(other.max, other.current);
    }

    /**
     * Adds to current; unless mayExceedMax, current stops at max. True when current changed.
     */
    public boolean add(int value, boolean mayExceedMax) {
        return change(value, true, mayExceedMax);
    }

    public void subtract(int value, boolean mayGoBelowZero) {
        change(-value, mayGoBelowZero, false);
    }

    /**
     * Moves current by value, clamped at 0 unless mayGoBelowZero and at max unless mayExceedMax.
     * True when current changed.
     */
    public boolean change(int value, boolean mayGoBelowZero, boolean mayExceedMax) {
        int old = current;
        current += value;
        if (!mayGoBelowZero && current < 0) {
            current = 0;
        }
        if (!mayExceedMax && current > max && value > 0) {
            current = Math.max(old, max);
        }
        seal();
        return current != old;
    }

    public void addToMax(int value) {
        max += value;
    }

    /**
     * Lowers current to max; true when it had to.
     */
    public boolean capAtMax() {
        if (current <= max) {
            return false;
        }
        current = max;
        seal();
        return true;
    }

    public boolean isMax() {
        return current >= max;
    }

    public void setMax() {
        current = max;
        seal();
    }

    public void setMin() {
        current = 0;
        seal();
    }

    private void seal() {
        checksum = current + "mo";
    }

    /** Used where a range is part of a checksum string. */
    @Override
    public String toString() {
        return max + "/" + current;
    }

    public void read(DataInputStream stream, int version) throws IOException {
        set(stream.readInt(), stream.readInt());
    }

    public void write(DataOutputStream stream, int version) throws IOException {
        stream.writeInt(max);
        stream.writeInt(current);
    }
}

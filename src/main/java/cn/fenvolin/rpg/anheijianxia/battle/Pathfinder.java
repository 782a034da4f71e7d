/*
 * Finds the first step of a shortest route with a breadth-first search over the eight neighbours
 * of each cell. Cells are numbered y * width + x. cameFrom serves both as the visited mark and as
 * the parent link, and the route is recovered by walking those links back from the goal. The two
 * arrays are allocated once and reused by every call, so an instance runs one search at a time.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import cn.fenvolin.rpg.anheijianxia.geom.TileRect;
import cn.fenvolin.rpg.anheijianxia.geom.Point;

import java.util.Arrays;

/**
 * Breadth-first route search on a grid of at most width x height cells. The AreaCheck decides
 * which areas a unit may stand on.
 */
public final class Pathfinder {

    public interface AreaCheck {
        boolean canStandOn(TileRect area);
    }

    private final int width;
    private final int height;
    private final AreaCheck areaCheck;
    /**
     * -1 means unvisited; the start cell points to itself; any other cell holds the index of the
     * cell it was reached from.
     */
    private final int[] cameFrom;
    /**
     * width * height entries are enough, because a cell is marked in cameFrom before it is queued
     * and so is queued at most once.
     */
    private final int[] queue;

    public Pathfinder(int width, int height, AreaCheck areaCheck) {
        this.width = width;
        this.height = height;
        this.areaCheck = areaCheck;
        this.cameFrom = new int[width * height];
        this.queue = new int[width * height];
    }

    /**
     * Looks for a route from from.origin to an area (of from's size) next to destination. When one
     * exists, the first step is written to nextStep.origin and true is returned.
     */
    public boolean canReach(TileRect from, Point destination, TileRect nextStep) {
        int start = index(from.origin.x, from.origin.y);
        // There is no step when the start lies off the grid or the mover already stands next to
        // the destination.
        if (start < 0 || isNextTo(from, destination)) {
            return false;
        }
        Arrays.fill(cameFrom, -1);
        // A start that points to itself is where the backtracking below stops.
        cameFrom[start] = start;
        int head = 0;
        int tail = 0;
        queue[tail++] = start;
        // One rectangle is reused; only its origin moves to each candidate cell.
        TileRect area = new TileRect(new Point(), from.size);
        while (head < tail) {
            int cell = queue[head++];
            for (int dx = -1; dx <= 1; dx++) {
                // Diagonal moves are included; dx = dy = 0 gives the current cell, which is
                // already visited and so is skipped.
                for (int dy = -1; dy <= 1; dy++) {
                    // For width 10, cell 23 decodes to x 3, y 2.
                    int x = cell % width + dx;
                    int y = cell / width + dy;
                    int next = index(x, y);
                    if (next < 0 || cameFrom[next] != -1) {
                        continue;
                    }
                    area.origin.set(x, y);
                    if (!areaCheck.canStandOn(area)) {
                        continue;
                    }
                    cameFrom[next] = cell;
                    // The goal is tested when a cell is first reached, so the route found has the
                    // fewest steps.
                    if (isNextTo(area, destination)) {
                        // For the route start → a → b, b points to a and a points to start, so the
                        // loop stops at a, which is the first step.
                        while (cameFrom[next] != start) {
                            next = cameFrom[next];
                        }
                        nextStep.origin.set(next % width, next / width);
                        return true;
                    }
                    queue[tail++] = next;
                }
            }
        }
        return false;
    }

    private static boolean isNextTo(TileRect area, Point p) {
        // True for any point inside the area grown by one cell on each side; for origin (2,2) and
        // size 1x1 that covers x 1..3 and y 1..3.
        return p.x >= area.origin.x - 1 && p.x <= area.origin.x + area.size.width
                && p.y >= area.origin.y - 1 && p.y <= area.origin.y + area.size.height;
    }

    private int index(int x, int y) {
        // Off-grid cells return -1, which callers treat as blocked.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return -1;
        }
        return y * width + x;
    }
}

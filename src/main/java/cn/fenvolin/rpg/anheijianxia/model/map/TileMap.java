package cn.fenvolin.rpg.anheijianxia.model.map;

/** One tile layer of a map: tile ids by [x][y], 0 = empty. */
public final class TileMap {
    public final int[][] tiles;

    public TileMap(int width, int height) {
        tiles = new int[width][height];
    }
}
